/*
 * Holds the two lists of a service-messages response: maintenance notices and general messages.
 */
package com.galnomex.solarweblive.data;

import java.util.ArrayList;

public class ServiceMessagesRD {
    public ArrayList<MaintenanceMsg> Maintenance;
    public ArrayList<Message> Messages;
}
