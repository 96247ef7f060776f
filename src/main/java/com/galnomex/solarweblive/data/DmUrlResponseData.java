/*
 * Result of a URL request: whether it succeeded and the realm it reported.
 */
package com.galnomex.solarweblive.data;

public class DmUrlResponseData
{
    public boolean m_success;
    public String m_realm;
}
