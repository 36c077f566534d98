// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.jmx.server;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The stand-in directory server: serves a file-system directory service for one domain on
 * 127.0.0.1 until killed. Arguments: port, domain, store folder.
 * <p>
 * Protocol (JMSConnectorClient): frames of a length and a serialized object. A request is
 * { domain, method name, parameter types, arguments } and runs on the DS (one call at a time); the
 * response is { "R", result } or { "E", exception }. "subscribe" { filter, id } makes the server push
 * { "N", id, element change } for each change of the DS until "unsubscribe" { id } or the end of the
 * connection.
 */
public class DirectoryServer
{
    public static final int DEFAULT_PORT = 24001;

    private String m_domain;
    private IDirectoryService m_ds;

    private DirectoryServer(String domain, IDirectoryService ds)
    {
        m_domain = domain;
        m_ds = ds;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.err.println("Usage: " + DirectoryServer.class.getName() + " port domain storeFolder");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        Hashtable props = new Hashtable();
        props.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        props.put("HOST_DIRECTORY_ATTRIBUTE", args[2]);
        final IDirectoryService ds = new DirectoryServiceFactory(props).createDirectoryService(args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            synchronized (ds)
            {
                try
                {
                    ds.close();
                }
                catch (ConfigException e)
                {
                }
            }
        }));

        final DirectoryServer server = new DirectoryServer(args[1], ds);
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Directory server for domain " + args[1] + " listening on 127.0.0.1:" + port
            + ", store " + args[2]);
        while (true)
        {
            final Socket socket = serverSocket.accept();
            new Thread(() -> server.serve(socket), "directory-server-connection").start();
        }
    }

    private void serve(Socket socket)
    {
        // subscription id -> { filter, handler }
        Map subscriptions = new HashMap();
        try
        {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true)
            {
                Object[] request = (Object[])readFrame(in);
                Object[] response;
                try
                {
                    response = new Object[] {"R", invoke(request, out, subscriptions)};
                }
                catch (InvocationTargetException e)
                {
                    response = new Object[] {"E", e.getCause()};
                }
                catch (Exception e)
                {
                    response = new Object[] {"E", e};
                }
                try
                {
                    writeFrame(out, response);
                }
                catch (ObjectStreamException e)
                {
                    // the result or exception cannot be serialized
                    writeFrame(out, new Object[] {"E", e});
                }
            }
        }
        catch (Exception e)
        {
            // the client is gone
        }
        finally
        {
            synchronized (m_ds)
            {
                for (Iterator it = subscriptions.values().iterator(); it.hasNext(); )
                {
                    Object[] subscription = (Object[])it.next();
                    try
                    {
                        m_ds.unsubscribe((String)subscription[0], (IElementChangeHandler)subscription[1]);
                    }
                    catch (ConfigException e)
                    {
                    }
                }
            }
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private Object invoke(Object[] request, final DataOutputStream out, Map subscriptions) throws Exception
    {
        String domain = (String)request[0];
        String method = (String)request[1];
        Object[] args = (Object[])request[3];
        if (!m_domain.equals(domain))
        {
            throw new ConfigException("Unknown domain '" + domain + "': this directory server serves domain '"
                + m_domain + "'");
        }
        if (method.equals("getDomain"))
        {
            return m_domain;
        }
        if (method.equals("subscribe"))
        {
            final Integer id = (Integer)args[1];
            IElementChangeHandler handler = change ->
            {
                try
                {
                    writeFrame(out, new Object[] {"N", id, change});
                }
                catch (IOException e)
                {
                    // the client is gone, or the change cannot be serialized
                }
            };
            synchronized (m_ds)
            {
                m_ds.subscribe((String)args[0], handler);
            }
            subscriptions.put(id, new Object[] {args[0], handler});
            return null;
        }
        if (method.equals("unsubscribe"))
        {
            Object[] subscription = (Object[])subscriptions.remove(args[0]);
            if (subscription != null)
            {
                synchronized (m_ds)
                {
                    m_ds.unsubscribe((String)subscription[0], (IElementChangeHandler)subscription[1]);
                }
            }
            return null;
        }
        Method target = IDirectoryService.class.getMethod(method, (Class[])request[2]);
        synchronized (m_ds)
        {
            return target.invoke(m_ds, args);
        }
    }

    /** Writes one frame: the length, then the serialized object. */
    public static void writeFrame(DataOutputStream out, Object frame) throws IOException
    {
        // serialized first, so that a failure writes nothing
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
        objectOut.writeObject(frame);
        objectOut.close();
        synchronized (out)
        {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    public static Object readFrame(DataInputStream in) throws IOException, ClassNotFoundException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }
}
