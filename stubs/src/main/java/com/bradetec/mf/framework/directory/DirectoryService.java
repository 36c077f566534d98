// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DeltaAttributeSet;
import com.bradetec.mf.common.config.impl.ElementChange;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.Values;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DeltaDirElement;
import com.bradetec.mf.common.dirconfig.DirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.XMLForm;
import com.bradetec.mf.common.view.DeltaView;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The directory service: directories and elements kept in memory and, when it has a store folder,
 * written as a whole (in the XML form of the exports) to the file &lt;domain&gt;.xml of that folder
 * after each change. Elements are kept with their own values only; a subclassed element is handed
 * out with the values of its template it does not override. Change handlers are called after
 * each change is stored, in the caller's thread.
 */
public class DirectoryService implements IDirectoryAdminService
{
    public static final String VIEW_ELEMENT = "/_MFSchema/view";

    public static final String VIEW_TYPE = "MF_VIEW";

    public static final String DEFAULT_DOMAIN = "Domain1";

    private String m_domain;

    private File m_storeFile = null;

    private final TreeSet m_directories = new TreeSet();

    private final TreeMap m_elements = new TreeMap();

    private final List m_subscriptions = new ArrayList();

    /** An empty in-memory directory service (the root directory and an empty view). */
    public DirectoryService(String domain)
    {
        m_domain = domain;
        m_directories.add("/");
        ensureView();
    }

    /**
     * A directory service kept in the file &lt;domain&gt;.xml of the store folder: read when it exists,
     * else created (with the folder).
     */
    public DirectoryService(String domain, File storeFolder) throws ConfigException
    {
        this(domain);
        m_storeFile = new File(storeFolder, domain + ".xml");
        if (m_storeFile.exists())
        {
            try
            {
                load(new String(Files.readAllBytes(m_storeFile.toPath()), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new ConfigException("Cannot read the directory store " + m_storeFile + ": " + e);
            }
        }
        else
        {
            storeFolder.mkdirs();
            save();
        }
    }

    /** Replaces the content with that of a document in the XML form; takes its domain when this has none. */
    protected synchronized void load(String xml) throws ConfigException
    {
        XMLForm.Content content = XMLForm.read(xml);
        if (m_domain == null)
        {
            m_domain = content.domain == null ? DEFAULT_DOMAIN : content.domain;
        }
        m_directories.clear();
        m_directories.add("/");
        m_elements.clear();
        importContent(content, new ArrayList());
        ensureView();
    }

    private void ensureView()
    {
        if (!m_elements.containsKey(VIEW_ELEMENT))
        {
            DirElement view = new DirElement(VIEW_ELEMENT, VIEW_TYPE, "1.0", false);
            view.setStored(new AttributeSet(), 1, false);
            ensureDirectory(parentOf(VIEW_ELEMENT));
            m_elements.put(VIEW_ELEMENT, view);
        }
    }

    public String getDomain()
    {
        return m_domain;
    }

    // ---- directories

    public void createDirectory(String dirName) throws ConfigException
    {
        synchronized (this)
        {
            String dir = normalize(dirName);
            if (m_directories.contains(dir))
            {
                throw new ConfigException("Directory " + dir + " exists");
            }
            ensureDirectory(dir);
        }
        save();
    }

    public void deleteDirectory(String dirName) throws ConfigException
    {
        synchronized (this)
        {
            String dir = requireDirectory(dirName);
            if (dir.equals("/"))
            {
                throw new ConfigException("The root directory cannot be deleted");
            }
            if (childDirectories(dir).length > 0 || childElements(dir).length > 0)
            {
                throw new ConfigException("Directory " + dir + " is not empty");
            }
            m_directories.remove(dir);
        }
        save();
    }

    public synchronized String[] listDirectories(String dirName) throws ConfigException
    {
        return childDirectories(requireDirectory(dirName));
    }

    public synchronized String[] listElements(String dirName) throws ConfigException
    {
        return childElements(requireDirectory(dirName));
    }

    // ---- elements

    public synchronized IDirElement getElement(String name) throws ConfigException
    {
        DirElement stored = (DirElement)m_elements.get(normalize(name));
        return stored == null ? null : handOut(stored);
    }

    public synchronized IDirElement[] getElements(Query query) throws ConfigException
    {
        if (query == null || query.getFrom() == null)
        {
            throw new ConfigException("The query has no FromDirectory");
        }
        String[] names = childElements(requireDirectory(query.getFrom().getDirectory()));
        IDirElement[] result = new IDirElement[names.length];
        for (int i = 0; i < names.length; i++)
        {
            result[i] = handOut((DirElement)m_elements.get(names[i]));
        }
        return result;
    }

    public INextVersionToken setElement(IBasicElement element, IDeltaView view) throws ConfigException
    {
        return setElements(new IBasicElement[] {element}, null, view);
    }

    public INextVersionToken setElements(IBasicElement[] elements, String[] deleteNames, IDeltaView view)
        throws ConfigException
    {
        ArrayList changes = new ArrayList();
        NextVersionToken token = new NextVersionToken();
        synchronized (this)
        {
            // check everything before changing anything
            TreeSet deleting = new TreeSet();
            for (int i = 0; deleteNames != null && i < deleteNames.length; i++)
            {
                deleting.add(normalize(deleteNames[i]));
            }
            TreeSet creating = new TreeSet();
            for (int i = 0; elements != null && i < elements.length; i++)
            {
                String name = normalize(elements[i].getIdentity().getName());
                boolean exists = m_elements.containsKey(name) && !deleting.contains(name);
                if (elements[i] instanceof IDeltaElement)
                {
                    if (!exists)
                    {
                        throw new ConfigException("No element " + name + " to update");
                    }
                }
                else if (elements[i] instanceof DirElement)
                {
                    if (exists || !creating.add(name))
                    {
                        throw new ConfigException("Element " + name + " exists");
                    }
                }
                else
                {
                    throw new ConfigException("Cannot store " + elements[i]);
                }
            }
            for (Iterator iter = deleting.iterator(); iter.hasNext(); )
            {
                deleteStored((String)iter.next(), changes);
            }
            for (int i = 0; elements != null && i < elements.length; i++)
            {
                store(elements[i], token, changes);
            }
            applyView(view, token, changes);
        }
        save();
        notify(changes);
        return token;
    }

    public void deleteElement(String name, IDeltaView view) throws ConfigException
    {
        setElements(null, new String[] {name}, view);
    }

    public void deleteElements(String[] names) throws ConfigException
    {
        setElements(null, names, null);
    }

    public IDirElement subclassElement(IBasicElement template, String newName) throws ConfigException
    {
        ArrayList changes = new ArrayList();
        DirElement child;
        synchronized (this)
        {
            String templateName = normalize(template.getIdentity().getName());
            String name = normalize(newName);
            if (m_elements.containsKey(name))
            {
                throw new ConfigException("Element " + name + " exists");
            }
            boolean exists = m_elements.containsKey(templateName);
            if (template instanceof IDeltaElement ? !exists : exists)
            {
                throw new ConfigException(exists ? "Element " + templateName + " exists" : "No element " + templateName + " to update");
            }
            store(template, new NextVersionToken(), changes);
            DirElement stored = (DirElement)m_elements.get(templateName);
            stored.setTemplate(true);
            ArrayList subclassed = new ArrayList(Arrays.asList(stored.getSubclassedList()));
            subclassed.add(name);
            stored.setSubclassedList((String[])subclassed.toArray(new String[0]));

            child = new DirElement(name, stored.getIdentity().getType(), stored.getIdentity().getReleaseVersion(), false);
            child.setSuperElementName(templateName);
            child.setStored(new AttributeSet(), 1, false);
            ensureDirectory(parentOf(name));
            m_elements.put(name, child);
            changes.add(new ElementChange(IElementChange.ELEMENT_ADDED, handOut(child)));
        }
        save();
        notify(changes);
        return getElement(child.getIdentity().getName());
    }

    public IDirElement unsubclassElement(String name) throws ConfigException
    {
        ArrayList changes = new ArrayList();
        String elementName = normalize(name);
        synchronized (this)
        {
            DirElement stored = (DirElement)m_elements.get(elementName);
            if (stored == null || stored.getSuperElementName() == null)
            {
                throw new ConfigException("No element " + elementName + " subclassed from a template");
            }
            AttributeSet own = new AttributeSet();
            for (Iterator iter = handOut(stored).getAttributeSet().getValues().entrySet().iterator(); iter.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)iter.next();
                own.putValue((String)entry.getKey(), Values.copy(entry.getValue(), null, false));
            }
            DirElement template = (DirElement)m_elements.get(stored.getSuperElementName());
            if (template != null)
            {
                ArrayList subclassed = new ArrayList(Arrays.asList(template.getSubclassedList()));
                subclassed.remove(elementName);
                template.setSubclassedList((String[])subclassed.toArray(new String[0]));
                replaceValues(template, template.getAttributeSet(), changes);
            }
            stored.setSuperElementName(null);
            replaceValues(stored, own, changes);
        }
        save();
        notify(changes);
        return getElement(elementName);
    }

    // ---- XML

    public synchronized String exportDirectoryToXML(String dirName) throws ConfigException
    {
        String dir = requireDirectory(dirName);
        String prefix = dir.equals("/") ? "/" : dir + "/";
        ArrayList directories = new ArrayList();
        for (Iterator iter = m_directories.iterator(); iter.hasNext(); )
        {
            String d = (String)iter.next();
            if (!d.equals("/") && (d.equals(dir) || d.startsWith(prefix)))
            {
                directories.add(d);
            }
        }
        ArrayList elements = new ArrayList();
        for (Iterator iter = m_elements.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (((String)entry.getKey()).startsWith(prefix))
            {
                elements.add(entry.getValue());
            }
        }
        return XMLForm.writeDocument(m_domain, directories, elements);
    }

    public synchronized String exportElementToXML(String name) throws ConfigException
    {
        DirElement stored = (DirElement)m_elements.get(normalize(name));
        if (stored == null)
        {
            throw new ConfigException("No element " + name);
        }
        return XMLForm.writeElementDocument(stored);
    }

    public void importFromXML(String xml) throws ConfigException
    {
        XMLForm.Content content = XMLForm.read(xml);
        ArrayList changes = new ArrayList();
        synchronized (this)
        {
            importContent(content, changes);
        }
        save();
        notify(changes);
    }

    private void importContent(XMLForm.Content content, List changes) throws ConfigException
    {
        for (Iterator iter = content.directories.iterator(); iter.hasNext(); )
        {
            ensureDirectory(normalize((String)iter.next()));
        }
        for (Iterator iter = content.elements.iterator(); iter.hasNext(); )
        {
            DirElement element = (DirElement)iter.next();
            String name = normalize(element.getIdentity().getName());
            DirElement old = (DirElement)m_elements.get(name);
            if (old != null)
            {
                old.setTemplate(element.isTemplate());
                old.setSuperElementName(element.getSuperElementName());
                old.setSubclassedList(element.getSubclassedList());
                replaceValues(old, element.getAttributeSet(), changes);
            }
            else
            {
                DirElement stored = element.copy(false);
                stored.setStored(ownCopy(element), element.getIdentity().getVersion(), false);
                ensureDirectory(parentOf(name));
                m_elements.put(name, stored);
                changes.add(new ElementChange(IElementChange.ELEMENT_ADDED, handOut(stored)));
            }
        }
    }

    // ---- view

    public synchronized IView getView() throws ConfigException
    {
        DirElement stored = (DirElement)m_elements.get(VIEW_ELEMENT);
        return new View(stored == null ? new AttributeSet() : stored.getAttributeSet().copy(false));
    }

    private void applyView(IDeltaView view, NextVersionToken token, List changes) throws ConfigException
    {
        if (view == null)
        {
            return;
        }
        AttributeSet state = ((DeltaView)view).getState().copy(false);
        DirElement stored = (DirElement)m_elements.get(VIEW_ELEMENT);
        if (stored == null)
        {
            stored = new DirElement(VIEW_ELEMENT, VIEW_TYPE, "1.0", false);
            stored.setStored(state, 1, false);
            ensureDirectory(parentOf(VIEW_ELEMENT));
            m_elements.put(VIEW_ELEMENT, stored);
            changes.add(new ElementChange(IElementChange.ELEMENT_ADDED, handOut(stored)));
        }
        else
        {
            replaceValues(stored, state, changes);
        }
        token.put(VIEW_ELEMENT, stored.getIdentity().getVersion());
    }

    // ---- change notification

    public synchronized void subscribe(String filter, IElementChangeHandler handler) throws ConfigException
    {
        m_subscriptions.add(new Object[] {filter, handler});
    }

    public synchronized void unsubscribe(String filter, IElementChangeHandler handler) throws ConfigException
    {
        for (Iterator iter = m_subscriptions.iterator(); iter.hasNext(); )
        {
            Object[] subscription = (Object[])iter.next();
            if (Values.valuesEqual(subscription[0], filter) && subscription[1] == handler)
            {
                iter.remove();
                return;
            }
        }
    }

    private void notify(List changes)
    {
        Object[] subscriptions;
        synchronized (this)
        {
            subscriptions = m_subscriptions.toArray();
        }
        for (Iterator iter = changes.iterator(); iter.hasNext(); )
        {
            IElementChange change = (IElementChange)iter.next();
            String name = change.getElement().getIdentity().getName();
            for (int i = 0; i < subscriptions.length; i++)
            {
                String filter = (String)((Object[])subscriptions[i])[0];
                if (filter == null || name.startsWith(filter))
                {
                    try
                    {
                        ((IElementChangeHandler)((Object[])subscriptions[i])[1]).handleElementChange(change);
                    }
                    catch (RuntimeException e)
                    {
                        System.err.println("Directory service: a change handler failed on " + name + ": " + e);
                    }
                }
            }
        }
    }

    // ---- storage

    public void close() throws ConfigException
    {
        save();
    }

    private synchronized void save() throws ConfigException
    {
        if (m_storeFile == null)
        {
            return;
        }
        String xml = exportDirectoryToXML("/");
        try
        {
            File temp = new File(m_storeFile.getPath() + ".new");
            Files.write(temp.toPath(), xml.getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), m_storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ConfigException("Cannot write the directory store " + m_storeFile + ": " + e);
        }
    }

    // ---- helpers (called holding the lock)

    /** Stores a new element or applies a delta, recording its new version and the change. */
    private void store(IBasicElement element, NextVersionToken token, List changes) throws ConfigException
    {
        String name = normalize(element.getIdentity().getName());
        DirElement stored;
        if (element instanceof IDeltaElement)
        {
            stored = (DirElement)m_elements.get(name);
            long version = stored.getIdentity().getVersion();
            Object delta = ((IDeltaElement)element).getDeltaAttributes();
            if (delta instanceof IAttributeSet)
            {
                replaceValues(stored, (AttributeSet)delta, changes);
            }
            else
            {
                ((DeltaAttributeSet)delta).applyTo(stored.getAttributeSet());
                stored.setVersion(version + 1);
                changes.add(new ElementChange(IElementChange.ELEMENT_UPDATED,
                    new DeltaDirElement(identity(stored, version), (DeltaAttributeSet)delta)));
            }
        }
        else
        {
            DirElement element0 = (DirElement)element;
            stored = element0.copy(false);
            stored.setStored(ownCopy(element0), element0.getIdentity().getVersion() + 1, false);
            stored.setName(name);
            ensureDirectory(parentOf(name));
            m_elements.put(name, stored);
            DirElement template = stored.getSuperElementName() == null ? null : (DirElement)m_elements.get(stored.getSuperElementName());
            if (template != null && !Arrays.asList(template.getSubclassedList()).contains(name))
            {
                ArrayList subclassed = new ArrayList(Arrays.asList(template.getSubclassedList()));
                subclassed.add(name);
                template.setSubclassedList((String[])subclassed.toArray(new String[0]));
            }
            changes.add(new ElementChange(IElementChange.ELEMENT_ADDED, handOut(stored)));
        }
        token.put(name, stored.getIdentity().getVersion());
    }

    /** Gives a stored element new own values (next version), recording the change as a delta. */
    private void replaceValues(DirElement stored, AttributeSet values, List changes)
    {
        long version = stored.getIdentity().getVersion();
        AttributeSet own = new AttributeSet();
        for (Iterator iter = values.getOwnValues().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            own.putValue((String)entry.getKey(), Values.copy(entry.getValue(), null, false));
        }
        DeltaAttributeSet delta = DeltaAttributeSet.diff(stored.getAttributeSet().getOwnValues(), own.getOwnValues());
        stored.setStored(own, version + 1, false);
        changes.add(new ElementChange(IElementChange.ELEMENT_UPDATED, new DeltaDirElement(identity(stored, version), delta)));
    }

    private void deleteStored(String name, List changes) throws ConfigException
    {
        DirElement stored = (DirElement)m_elements.get(name);
        if (stored == null)
        {
            return;
        }
        DirElement asWas = handOut(stored);
        m_elements.remove(name);
        DirElement template = stored.getSuperElementName() == null ? null : (DirElement)m_elements.get(stored.getSuperElementName());
        if (template != null)
        {
            ArrayList subclassed = new ArrayList(Arrays.asList(template.getSubclassedList()));
            subclassed.remove(name);
            template.setSubclassedList((String[])subclassed.toArray(new String[0]));
        }
        changes.add(new ElementChange(IElementChange.ELEMENT_DELETED, asWas));
    }

    /** A read-only copy of a stored element, with the template values it does not override. */
    private DirElement handOut(DirElement stored)
    {
        AttributeSet values = stored.getAttributeSet().copy(false);
        addInherited(values, stored.getSuperElementName(), 0);
        DirElement copy = stored.copy(true);
        copy.setStored(values.copy(true), stored.getIdentity().getVersion(), true);
        return copy;
    }

    private void addInherited(AttributeSet values, String templateName, int depth)
    {
        DirElement template = templateName == null ? null : (DirElement)m_elements.get(templateName);
        if (template == null || depth > 16)
        {
            return;
        }
        for (Iterator iter = template.getAttributeSet().getOwnValues().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (values.getAttribute((String)entry.getKey()) == null)
            {
                values.putInheritedValue((String)entry.getKey(), Values.copy(entry.getValue(), null, false));
            }
        }
        addInherited(values, template.getSuperElementName(), depth + 1);
    }

    private static AttributeSet ownCopy(DirElement element)
    {
        AttributeSet own = new AttributeSet();
        for (Iterator iter = element.getAttributeSet().getOwnValues().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            own.putValue((String)entry.getKey(), Values.copy(entry.getValue(), null, false));
        }
        return own;
    }

    private static ElementIdentity identity(DirElement element, long version)
    {
        return new ElementIdentity(element.getIdentity().getName(), element.getIdentity().getType(),
            element.getIdentity().getReleaseVersion(), version);
    }

    private void ensureDirectory(String dir)
    {
        if (!m_directories.contains(dir))
        {
            ensureDirectory(parentOf(dir));
            m_directories.add(dir);
        }
    }

    private String requireDirectory(String dirName) throws ConfigException
    {
        String dir = normalize(dirName);
        if (!m_directories.contains(dir))
        {
            throw new ConfigException("No directory " + dir);
        }
        return dir;
    }

    private String[] childDirectories(String dir)
    {
        ArrayList result = new ArrayList();
        for (Iterator iter = m_directories.iterator(); iter.hasNext(); )
        {
            String d = (String)iter.next();
            if (!d.equals("/") && parentOf(d).equals(dir))
            {
                result.add(d);
            }
        }
        return (String[])result.toArray(new String[0]);
    }

    private String[] childElements(String dir)
    {
        ArrayList result = new ArrayList();
        for (Iterator iter = m_elements.keySet().iterator(); iter.hasNext(); )
        {
            String name = (String)iter.next();
            if (parentOf(name).equals(dir))
            {
                result.add(name);
            }
        }
        return (String[])result.toArray(new String[0]);
    }

    /** A path without trailing slashes ("/" stays). */
    static String normalize(String path) throws ConfigException
    {
        if (path == null || !path.startsWith("/"))
        {
            throw new ConfigException("Bad directory or element name " + path + ": it must start with '/'");
        }
        while (path.length() > 1 && path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    static String parentOf(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }
}
