/*
 * Reply that carries service messages in Data, next to the inherited success and error.
 */
package com.galnomex.solarweblive.data;

public class ServiceMessages extends DataPacket
{
    public ServiceMessagesRD Data;
}
