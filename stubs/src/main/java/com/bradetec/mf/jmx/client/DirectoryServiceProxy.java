// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

import javax.management.ObjectName;

/**
 * The directory service of a domain, reached through a JMSConnectorClient: each call runs on the
 * server's DS of the domain the name gives ("<domain>.DIRECTORY SERVICE:ID=DIRECTORY SERVICE").
 * A failure throws ProxyRuntimeException holding the server's exception.
 */
public class DirectoryServiceProxy implements IDirectoryAdminService
{
    private static final String DS_SUFFIX = ".DIRECTORY SERVICE";

    private JMSConnectorClient m_client;
    private String m_domain;

    public DirectoryServiceProxy(JMSConnectorClient client, ObjectName name)
    {
        m_client = client;
        m_domain = name.getDomain();
        if (m_domain.endsWith(DS_SUFFIX))
        {
            m_domain = m_domain.substring(0, m_domain.length() - DS_SUFFIX.length());
        }
    }

    private Object call(String method, Class[] types, Object[] args)
    {
        return m_client.call(m_domain, method, types, args);
    }

    public String getDomain()
    {
        return (String)call("getDomain", new Class[0], new Object[0]);
    }

    public void createDirectory(String dirName)
    {
        call("createDirectory", new Class[] {String.class}, new Object[] {dirName});
    }

    public void deleteDirectory(String dirName)
    {
        call("deleteDirectory", new Class[] {String.class}, new Object[] {dirName});
    }

    public String[] listDirectories(String dirName)
    {
        return (String[])call("listDirectories", new Class[] {String.class}, new Object[] {dirName});
    }

    public String[] listElements(String dirName)
    {
        return (String[])call("listElements", new Class[] {String.class}, new Object[] {dirName});
    }

    public IDirElement getElement(String name)
    {
        return (IDirElement)call("getElement", new Class[] {String.class}, new Object[] {name});
    }

    public IDirElement[] getElements(Query query)
    {
        return (IDirElement[])call("getElements", new Class[] {Query.class}, new Object[] {query});
    }

    public INextVersionToken setElement(IBasicElement element, IDeltaView view)
    {
        return (INextVersionToken)call("setElement", new Class[] {IBasicElement.class, IDeltaView.class},
            new Object[] {element, view});
    }

    public INextVersionToken setElements(IBasicElement[] elements, String[] deleteNames, IDeltaView view)
    {
        return (INextVersionToken)call("setElements",
            new Class[] {IBasicElement[].class, String[].class, IDeltaView.class},
            new Object[] {elements, deleteNames, view});
    }

    public void deleteElement(String name, IDeltaView view)
    {
        call("deleteElement", new Class[] {String.class, IDeltaView.class}, new Object[] {name, view});
    }

    public void deleteElements(String[] names)
    {
        call("deleteElements", new Class[] {String[].class}, new Object[] {names});
    }

    public IDirElement subclassElement(IBasicElement template, String newName)
    {
        return (IDirElement)call("subclassElement", new Class[] {IBasicElement.class, String.class},
            new Object[] {template, newName});
    }

    public IDirElement unsubclassElement(String name)
    {
        return (IDirElement)call("unsubclassElement", new Class[] {String.class}, new Object[] {name});
    }

    public String exportDirectoryToXML(String dirName)
    {
        return (String)call("exportDirectoryToXML", new Class[] {String.class}, new Object[] {dirName});
    }

    public String exportElementToXML(String name)
    {
        return (String)call("exportElementToXML", new Class[] {String.class}, new Object[] {name});
    }

    public void importFromXML(String xml)
    {
        call("importFromXML", new Class[] {String.class}, new Object[] {xml});
    }

    public IView getView()
    {
        return (IView)call("getView", new Class[0], new Object[0]);
    }

    /** The handler hears the changes made on the server by any client, on the client's event thread. */
    public void subscribe(String filter, IElementChangeHandler handler)
    {
        m_client.subscribe(m_domain, filter, handler);
    }

    public void unsubscribe(String filter, IElementChangeHandler handler)
    {
        m_client.unsubscribe(m_domain, filter, handler);
    }

    /** The server's DS stays open for its other clients; JMSConnectorClient.disconnect() ends the connection. */
    public void close()
    {
    }
}
