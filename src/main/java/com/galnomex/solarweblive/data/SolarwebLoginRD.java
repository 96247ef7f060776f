/*
 * Data packet for a login response, with its payload in the Data field.
 */
package com.galnomex.solarweblive.data;

public class SolarwebLoginRD extends DataPacket {

    public ResponseData Data;

}
