// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DeltaAttributeSet;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A directory element. It remembers its own values as they were when it was loaded (or last
 * ended an update), so doneUpdate can give the delta of the changes since. Elements the directory
 * service hands out are read-only: their setters throw, but MergeUtil still merges a writable
 * clone into them.
 */
public class DirElement implements IDirElement
{
    private String m_name;
    private String m_type;
    private String m_releaseVersion;
    private long m_version;

    private AttributeSet m_attributes = new AttributeSet();

    /** The own values as last loaded or updated (deep copies). */
    private LinkedHashMap m_base = new LinkedHashMap();

    /** Never stored: doneUpdate gives the element itself. */
    private boolean m_new;

    /** New and not yet through doneUpdate. */
    private boolean m_newDirty;

    private boolean m_readOnly;

    private boolean m_template;
    private String m_superName;
    private ArrayList m_subclassed = new ArrayList();

    /** A new writable element (version 0), as ElementFactory creates it. */
    public DirElement(String name, String type, String releaseVersion, boolean template)
    {
        m_name = name;
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_template = template;
        m_new = true;
        m_newDirty = true;
    }

    // ---- IDirElement

    public IElementIdentity getIdentity()
    {
        return new ElementIdentity(m_name, m_type, m_releaseVersion, m_version);
    }

    public IAttributeSet getAttributes()
    {
        return m_attributes;
    }

    public Object createWritableClone()
    {
        DirElement clone = copy(false);
        clone.m_newDirty = false;
        return clone;
    }

    public String getSuperElementName()
    {
        return m_superName;
    }

    public String[] getSubclassedList()
    {
        return (String[])m_subclassed.toArray(new String[0]);
    }

    public boolean isDirty()
    {
        return m_newDirty || !Values.mapsEqual(m_base, m_attributes.getOwnValues());
    }

    public void setName(String name) throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException("Element " + m_name + " is read-only");
        }
        m_name = name;
    }

    public IBasicElement doneUpdate()
    {
        IBasicElement result;
        if (m_new)
        {
            result = this;
        }
        else
        {
            result = new DeltaDirElement(getIdentity(), DeltaAttributeSet.diff(m_base, m_attributes.getOwnValues()));
        }
        m_newDirty = false;
        m_base = snapshot(m_attributes);
        return result;
    }

    /**
     * Like doneUpdate; afterwards the element counts as stored with the next version, as the
     * directory service's subclassElement stores it (it does not learn the new subclassed name:
     * load the template again for its subclassed list).
     */
    public IBasicElement doneUpdateForSubclassing()
    {
        IBasicElement result = doneUpdate();
        if (m_new)
        {
            result = copy(false);
            m_new = false;
        }
        m_version++;
        return result;
    }

    public IDirElement getNextVersion(INextVersionToken token)
    {
        DirElement next = copy(m_readOnly);
        long version = ((NextVersionToken)token).getVersion(m_name);
        if (version >= 0)
        {
            next.m_version = version;
            next.m_new = false;
        }
        return next;
    }

    // ---- for MergeUtil, ElementFactory and the directory service

    /** A deep copy: same identity, values, template data and state. */
    public DirElement copy(boolean readOnly)
    {
        DirElement copy = new DirElement(m_name, m_type, m_releaseVersion, m_template);
        copy.m_version = m_version;
        copy.m_attributes = m_attributes.copy(readOnly);
        copy.m_base = snapshot(m_attributes);
        copy.m_new = m_new;
        copy.m_newDirty = m_newDirty;
        copy.m_readOnly = readOnly;
        copy.m_superName = m_superName;
        copy.m_subclassed = new ArrayList(m_subclassed);
        return copy;
    }

    /** Takes over the values of a writable clone of this element; the clone is clean afterwards. */
    public void mergeFrom(DirElement clone)
    {
        m_attributes = clone.m_attributes.copy(m_readOnly);
        clone.m_base = snapshot(clone.m_attributes);
        clone.m_newDirty = false;
    }

    private static LinkedHashMap snapshot(AttributeSet attributes)
    {
        LinkedHashMap snapshot = new LinkedHashMap();
        for (Iterator iter = attributes.getOwnValues().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            snapshot.put(entry.getKey(), Values.copy(entry.getValue(), null, false));
        }
        return snapshot;
    }

    /** The element as the directory service keeps it: stored (not new), clean, with this attribute set. */
    public void setStored(AttributeSet attributes, long version, boolean readOnly)
    {
        m_attributes = attributes;
        m_version = version;
        m_base = snapshot(attributes);
        m_new = false;
        m_newDirty = false;
        m_readOnly = readOnly;
    }

    public void setVersion(long version)
    {
        m_version = version;
    }

    public boolean isNew()
    {
        return m_new;
    }

    public boolean isTemplate()
    {
        return m_template;
    }

    public void setTemplate(boolean template)
    {
        m_template = template;
    }

    public void setSuperElementName(String superName)
    {
        m_superName = superName;
    }

    public void setSubclassedList(String[] names)
    {
        m_subclassed = new ArrayList(java.util.Arrays.asList(names));
    }

    public AttributeSet getAttributeSet()
    {
        return m_attributes;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof DirElement))
        {
            return false;
        }
        DirElement o = (DirElement)other;
        return Values.valuesEqual(m_name, o.m_name) && Values.valuesEqual(m_type, o.m_type)
            && Values.valuesEqual(m_releaseVersion, o.m_releaseVersion) && m_version == o.m_version
            && m_template == o.m_template && Values.valuesEqual(m_superName, o.m_superName)
            && m_subclassed.equals(o.m_subclassed) && m_attributes.equals(o.m_attributes);
    }

    public int hashCode()
    {
        return m_name == null ? 0 : m_name.hashCode();
    }

    public String toString()
    {
        return getIdentity() + " " + m_attributes;
    }
}
