// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A writable view. As an attribute set (how the directory service stores it at /_MFSchema/view),
 * each folder is a set of its children by name: a child folder is a set {folder: set of its
 * children}, a link a set {link: reference to the element, attributes: set}.
 */
public class View implements IView
{
    private final Folder m_root;

    /** The view held in a state set (empty set: an empty view). */
    public View(AttributeSet state)
    {
        m_root = new Folder("/");
        read(m_root, state);
    }

    private static void read(Folder folder, AttributeSet children)
    {
        for (Iterator iter = children.getValues().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            AttributeSet child = (AttributeSet)entry.getValue();
            if (child.getAttribute("link") != null)
            {
                AttributeSet attributes = (AttributeSet)child.getAttribute("attributes");
                folder.put(new Link(name, ((Reference)child.getAttribute("link")).getElementName(),
                    attributes == null ? new AttributeSet() : attributes.copy(false)));
            }
            else
            {
                Folder sub = new Folder(name);
                read(sub, (AttributeSet)child.getAttribute("folder"));
                folder.put(sub);
            }
        }
    }

    /** The state of the view as an attribute set (a copy). */
    public AttributeSet toAttributeSet()
    {
        return write(m_root);
    }

    private static AttributeSet write(Folder folder)
    {
        AttributeSet children = new AttributeSet();
        for (Iterator iter = folder.children().iterator(); iter.hasNext(); )
        {
            IViewElement child = (IViewElement)iter.next();
            AttributeSet entry = new AttributeSet();
            if (child instanceof Link)
            {
                entry.putValue("link", new Reference(((Link)child).getElementName()));
                entry.putValue("attributes", ((Link)child).getAttributeSet().copy(false));
            }
            else
            {
                entry.putValue("folder", write((Folder)child));
            }
            children.putValue(child.getName(), entry);
        }
        return children;
    }

    public String[] lookupLink(String elementName)
    {
        ArrayList paths = new ArrayList();
        lookup(m_root, "", elementName, paths);
        return (String[])paths.toArray(new String[0]);
    }

    private static void lookup(Folder folder, String path, String elementName, ArrayList paths)
    {
        for (Iterator iter = folder.children().iterator(); iter.hasNext(); )
        {
            IViewElement child = (IViewElement)iter.next();
            String childPath = path + "/" + child.getName();
            if (child instanceof Link)
            {
                if (((Link)child).getElementName().equals(elementName))
                {
                    paths.add(childPath);
                }
            }
            else
            {
                lookup((Folder)child, childPath, elementName, paths);
            }
        }
    }

    public IFolder getRootFolder()
    {
        return m_root;
    }

    public IViewElement getElement(String path) throws ViewException
    {
        IViewElement current = m_root;
        for (StringTokenizer tokens = new StringTokenizer(path, "/"); tokens.hasMoreTokens(); )
        {
            if (!(current instanceof Folder))
            {
                throw new ViewException("No view element " + path);
            }
            current = ((Folder)current).getViewElement(tokens.nextToken());
        }
        return current;
    }

    /** The whole new state of the view; the view stays usable. */
    public IDeltaView doneUpdate()
    {
        return new DeltaView(toAttributeSet());
    }

    /** The view as stored by the call that gave the token (the state this view holds). */
    public IView getNextVersion(INextVersionToken token)
    {
        return new View(toAttributeSet());
    }
}
