// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.jmx.server.DirectoryServer;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A socket connection to the stand-in directory server (see DirectoryServer for the protocol). One
 * call runs at a time; a reader thread takes the responses and the pushed change events, which a
 * dispatcher thread hands to the subscribed handlers in order (so a handler may call the server).
 */
public class JMSConnectorClient
{
    private JMSConnectorAddress m_address;
    private Socket m_socket;
    private DataOutputStream m_out;
    private final Object m_callLock = new Object();
    private boolean m_waiting;
    private Object[] m_response;
    /** subscription id -> { filter, handler } */
    private Map m_subscriptions = new HashMap();
    private int m_lastSubscription;
    private ExecutorService m_dispatcher;

    public JMSConnectorClient()
    {
    }

    public void connect(JMSConnectorAddress address) throws IOException
    {
        synchronized (this)
        {
            dropConnection(new IOException("Reconnected"));
            m_address = address;
            open();
        }
    }

    /** Closes the connection and drops the subscriptions; calls fail until the next connect. */
    public synchronized void disconnect()
    {
        m_address = null;
        m_subscriptions.clear();
        dropConnection(new IOException("Disconnected"));
        if (m_dispatcher != null)
        {
            m_dispatcher.shutdown();
            m_dispatcher = null;
        }
    }

    /** Runs the method on the DS of the domain; the result, or ProxyRuntimeException with the server's exception. */
    Object call(String domain, String method, Class[] types, Object[] args)
    {
        synchronized (m_callLock)
        {
            synchronized (this)
            {
                try
                {
                    if (m_address == null)
                    {
                        throw new IOException("Not connected");
                    }
                    if (m_socket == null)
                    {
                        open();
                    }
                    m_response = null;
                    m_waiting = true;
                    DirectoryServer.writeFrame(m_out, new Object[] {domain, method, types, args});
                    while (m_response == null)
                    {
                        wait();
                    }
                }
                catch (IOException e)
                {
                    dropConnection(e);
                    throw new ProxyRuntimeException(e);
                }
                catch (InterruptedException e)
                {
                    dropConnection(e);
                    throw new ProxyRuntimeException(e);
                }
                finally
                {
                    m_waiting = false;
                }
                if ("E".equals(m_response[0]))
                {
                    throw new ProxyRuntimeException((Throwable)m_response[1]);
                }
                return m_response[1];
            }
        }
    }

    void subscribe(String domain, String filter, IElementChangeHandler handler)
    {
        Integer id;
        synchronized (this)
        {
            id = Integer.valueOf(++m_lastSubscription);
            m_subscriptions.put(id, new Object[] {filter, handler});
        }
        try
        {
            call(domain, "subscribe", null, new Object[] {filter, id});
        }
        catch (RuntimeException e)
        {
            synchronized (this)
            {
                m_subscriptions.remove(id);
            }
            throw e;
        }
    }

    void unsubscribe(String domain, String filter, IElementChangeHandler handler)
    {
        Integer id = null;
        synchronized (this)
        {
            for (Iterator it = m_subscriptions.entrySet().iterator(); it.hasNext() && id == null; )
            {
                Map.Entry entry = (Map.Entry)it.next();
                Object[] subscription = (Object[])entry.getValue();
                if (subscription[1] == handler && (filter == null ? subscription[0] == null : filter.equals(subscription[0])))
                {
                    id = (Integer)entry.getKey();
                    it.remove();
                }
            }
        }
        if (id != null)
        {
            call(domain, "unsubscribe", null, new Object[] {id});
        }
    }

    /** Called holding this. */
    private void open() throws IOException
    {
        // try each address of the host: the server listens on 127.0.0.1 only
        IOException failure = null;
        InetAddress[] addresses = InetAddress.getAllByName(m_address.getHost());
        for (int i = 0; i < addresses.length && m_socket == null; i++)
        {
            Socket socket = new Socket();
            try
            {
                socket.connect(new InetSocketAddress(addresses[i], m_address.getPort()));
                m_socket = socket;
            }
            catch (IOException e)
            {
                socket.close();
                failure = new IOException("Cannot reach the directory server at " + m_address.getHost() + ":"
                    + m_address.getPort() + ": " + e.getMessage());
            }
        }
        if (m_socket == null)
        {
            throw failure;
        }
        m_socket.setTcpNoDelay(true);
        m_out = new DataOutputStream(new BufferedOutputStream(m_socket.getOutputStream()));
        final Socket socket = m_socket;
        final int idleTimeout = (int)Math.min(Integer.MAX_VALUE, m_address.getIdleTimeout());
        Thread reader = new Thread(() -> read(socket, idleTimeout), "directory-client-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Called holding this; wakes a waiting call with the failure. */
    private void dropConnection(Exception failure)
    {
        if (m_socket != null)
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
            }
            m_socket = null;
            m_out = null;
        }
        if (m_waiting && m_response == null)
        {
            m_response = new Object[] {"E", failure};
            notifyAll();
        }
    }

    private void read(Socket socket, int idleTimeout)
    {
        try
        {
            BufferedInputStream buffered = new BufferedInputStream(socket.getInputStream());
            DataInputStream in = new DataInputStream(buffered);
            while (true)
            {
                if (idleTimeout > 0)
                {
                    // wait for the start of a frame at most the idle time
                    socket.setSoTimeout(idleTimeout);
                    try
                    {
                        buffered.mark(1);
                        buffered.read();
                        buffered.reset();
                    }
                    catch (SocketTimeoutException e)
                    {
                        synchronized (this)
                        {
                            if (m_socket == socket && !m_waiting && m_subscriptions.isEmpty())
                            {
                                dropConnection(null);
                                return;
                            }
                        }
                        continue;
                    }
                    socket.setSoTimeout(0);
                }
                Object[] frame = (Object[])DirectoryServer.readFrame(in);
                if ("N".equals(frame[0]))
                {
                    dispatch((Integer)frame[1], (IElementChange)frame[2]);
                }
                else
                {
                    synchronized (this)
                    {
                        m_response = frame;
                        notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            synchronized (this)
            {
                if (m_socket == socket)
                {
                    dropConnection(new IOException("Connection to the directory server lost: " + e));
                }
            }
        }
    }

    private synchronized void dispatch(Integer id, final IElementChange change)
    {
        Object[] subscription = (Object[])m_subscriptions.get(id);
        if (subscription == null)
        {
            return;
        }
        final IElementChangeHandler handler = (IElementChangeHandler)subscription[1];
        if (m_dispatcher == null)
        {
            m_dispatcher = Executors.newSingleThreadExecutor(r ->
            {
                Thread thread = new Thread(r, "directory-client-events");
                thread.setDaemon(true);
                return thread;
            });
        }
        m_dispatcher.execute(() -> handler.handleElementChange(change));
    }
}
