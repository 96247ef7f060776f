/*
 * Authentication reply that adds token data to the inherited success and error fields.
 */
package com.galnomex.solarweblive.data;

public class Authentication extends DataPacket
{
    public AuthenticationRD Data;
}
