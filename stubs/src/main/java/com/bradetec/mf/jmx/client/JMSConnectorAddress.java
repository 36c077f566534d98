// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.jmx.server.DirectoryServer;

import java.util.Hashtable;

/**
 * Where a JMSConnectorClient connects: "BrokerURL" (localhost, host:port or tcp://host:port; without a
 * port the stand-in server's default port) and "IdleTimeout" (Long, milliseconds; the connection is
 * dropped after that long without calls and reopened by the next call; 0 or none: never).
 * "DefaultUser" and "DefaultPassword" are accepted; the stand-in server checks no credentials.
 */
public class JMSConnectorAddress
{
    private String m_host;
    private int m_port;
    private long m_idleTimeout;

    public JMSConnectorAddress(Hashtable props)
    {
        String url = (String)props.get("BrokerURL");
        url = (url == null) ? "localhost" : url.trim();
        if (url.startsWith("tcp://"))
        {
            url = url.substring("tcp://".length());
        }
        int colon = url.lastIndexOf(':');
        m_host = (colon < 0) ? url : url.substring(0, colon);
        try
        {
            m_port = (colon < 0) ? DirectoryServer.DEFAULT_PORT : Integer.parseInt(url.substring(colon + 1));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid broker URL " + props.get("BrokerURL"));
        }
        Object timeout = props.get("IdleTimeout");
        m_idleTimeout = (timeout == null) ? 0 : ((Number)timeout).longValue();
    }

    String getHost()
    {
        return m_host;
    }

    int getPort()
    {
        return m_port;
    }

    long getIdleTimeout()
    {
        return m_idleTimeout;
    }
}
