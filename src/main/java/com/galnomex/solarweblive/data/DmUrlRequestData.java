/*
 * Immutable request for a URL, paired with the listener that receives the result, plus an optional
 * host and credentials.
 */
package com.galnomex.solarweblive.data;

import com.galnomex.solarweblive.main.DmUrlResponseListener;

public class DmUrlRequestData
{
    public final String m_host;
    public final String m_url;
    public final String m_user;
    public final String m_password;
    public final DmUrlResponseListener m_receiver;

    /**
     * Leaves host, user and password null, for requests that need no separate host or credentials.
     */
    public DmUrlRequestData(DmUrlResponseListener receiver, String url)
    {
        m_receiver = receiver;
        m_url = url;
        m_host = null;
        m_user = null;
        m_password = null;
    }

    public DmUrlRequestData(DmUrlResponseListener receiver, String url, String host, String user, String password)
    {
        m_receiver = receiver;
        m_url = url;
        m_host = host;
        m_user = user;
        m_password = password;
    }
}
