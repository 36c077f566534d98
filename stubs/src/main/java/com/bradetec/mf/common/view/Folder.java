// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.impl.AttributeSet;

import java.util.Collection;
import java.util.LinkedHashMap;

public class Folder implements IFolder
{
    private final String m_name;

    private final LinkedHashMap m_children = new LinkedHashMap();

    Folder(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void unlink(String name) throws ViewException
    {
        if (m_children.remove(name) == null)
        {
            throw new ViewException("No link or folder " + name + " in folder " + m_name);
        }
    }

    public IViewElement getViewElement(String name) throws ViewException
    {
        IViewElement child = (IViewElement)m_children.get(name);
        if (child == null)
        {
            throw new ViewException("No link or folder " + name + " in folder " + m_name);
        }
        return child;
    }

    public IFolder createFolder(String name) throws ViewException
    {
        Folder folder = new Folder(checkFree(name));
        m_children.put(name, folder);
        return folder;
    }

    public ILink link(String linkName, String elementName) throws ViewException
    {
        Link link = new Link(checkFree(linkName), elementName, new AttributeSet());
        m_children.put(linkName, link);
        return link;
    }

    private String checkFree(String name) throws ViewException
    {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0)
        {
            throw new ViewException("Bad view name " + name);
        }
        if (m_children.containsKey(name))
        {
            throw new ViewException("Folder " + m_name + " already holds " + name);
        }
        return name;
    }

    void put(IViewElement child)
    {
        m_children.put(child.getName(), child);
    }

    Collection children()
    {
        return m_children.values();
    }
}
