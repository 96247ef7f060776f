/*
 * Reply that carries only the inherited success flag and error.
 */
package com.galnomex.solarweblive.data;

public class PNSRegistration extends DataPacket
{
}
