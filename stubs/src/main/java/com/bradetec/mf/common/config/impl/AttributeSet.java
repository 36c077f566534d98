// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, in the order they were set. The attribute set of a subclassed element also holds
 * copies of the template's values it has not overridden (its inherited names); changing such a
 * value, at any depth, makes it the element's own.
 */
public class AttributeSet implements IAttributeSet, Container
{
    private LinkedHashMap m_values = new LinkedHashMap();

    /** Names whose values come from the template (top-level set of a subclassed element only). */
    private HashSet m_inherited = null;

    private Container m_parent = null;

    private boolean m_readOnly = false;

    public AttributeSet()
    {
    }

    AttributeSet(Container parent, boolean readOnly)
    {
        m_parent = parent;
        m_readOnly = readOnly;
    }

    // ---- IAttributeSet

    public HashMap getAttributes()
    {
        return new HashMap(m_values);
    }

    public Object getAttribute(String name)
    {
        return m_values.get(name);
    }

    public IAttributeMetaData getAttributeMetaData(String name)
    {
        if (!m_values.containsKey(name))
        {
            return null;
        }
        boolean fromTemplate = (m_parent == null) ? (m_inherited != null && m_inherited.contains(name)) : m_parent.isInheritedChild(this);
        return fromTemplate ? MetaData.FROM_TEMPLATE : MetaData.OWN;
    }

    public IAttributeSet createAttributeSet(String name) throws ReadOnlyException
    {
        AttributeSet set = new AttributeSet(this, false);
        set(name, set);
        return set;
    }

    public IAttributeList createAttributeList(String name) throws ReadOnlyException
    {
        AttributeList list = new AttributeList(this, false);
        set(name, list);
        return list;
    }

    public void setStringAttribute(String name, String value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setIntegerAttribute(String name, Integer value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setLongAttribute(String name, Long value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setDecimalAttribute(String name, BigDecimal value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setDateAttribute(String name, Date value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setReferenceAttribute(String name, Reference value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setBytesAttribute(String name, byte[] value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void setAttribute(String name, String value) throws ReadOnlyException
    {
        set(name, value);
    }

    public void deleteAttribute(String name) throws ReadOnlyException
    {
        checkWritable();
        if (m_values.containsKey(name))
        {
            m_values.remove(name);
            changed(name);
        }
    }

    private void set(String name, Object value) throws ReadOnlyException
    {
        checkWritable();
        if (name == null)
        {
            throw new IllegalArgumentException("Attribute name must not be null");
        }
        if (value == null)
        {
            // a null value leaves the attribute unset
            deleteAttribute(name);
            return;
        }
        m_values.put(name, Values.copyPlain(value));
        changed(name);
    }

    private void checkWritable() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException("The attribute set is read-only");
        }
    }

    private void changed(String name)
    {
        if (m_parent != null)
        {
            m_parent.childChanged(this);
        }
        else if (m_inherited != null)
        {
            m_inherited.remove(name);
        }
    }

    // ---- Container

    public void childChanged(Object child)
    {
        if (m_parent != null)
        {
            m_parent.childChanged(this);
        }
        else if (m_inherited != null)
        {
            m_inherited.remove(nameOf(child));
        }
    }

    public boolean isInheritedChild(Object child)
    {
        if (m_parent != null)
        {
            return m_parent.isInheritedChild(this);
        }
        return m_inherited != null && m_inherited.contains(nameOf(child));
    }

    private String nameOf(Object child)
    {
        for (Iterator iter = m_values.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() == child)
            {
                return (String)entry.getKey();
            }
        }
        return null;
    }

    // ---- for the element model and the directory service

    /** Sets a value without the read-only check (no copy: the value must not be shared). */
    public void putValue(String name, Object value)
    {
        Values.adopt(value, this);
        m_values.put(name, value);
        if (m_inherited != null)
        {
            m_inherited.remove(name);
        }
    }

    /** Removes a value without the read-only check. */
    public void removeValue(String name)
    {
        m_values.remove(name);
        if (m_inherited != null)
        {
            m_inherited.remove(name);
        }
    }

    /** Adds a value inherited from the template (no copy: the value must not be shared). */
    public void putInheritedValue(String name, Object value)
    {
        Values.adopt(value, this);
        m_values.put(name, value);
        if (m_inherited == null)
        {
            m_inherited = new HashSet();
        }
        m_inherited.add(name);
    }

    /** The values that are the element's own (not inherited), in order; live values. */
    public LinkedHashMap getOwnValues()
    {
        LinkedHashMap own = new LinkedHashMap(m_values);
        if (m_inherited != null)
        {
            own.keySet().removeAll(m_inherited);
        }
        return own;
    }

    /** All values, in order; live values. */
    public LinkedHashMap getValues()
    {
        return new LinkedHashMap(m_values);
    }

    /** A deep copy (inherited names included). */
    public AttributeSet copy(boolean readOnly)
    {
        return (AttributeSet)Values.copy(this, null, readOnly);
    }

    void copyInto(AttributeSet target, boolean readOnly)
    {
        for (Iterator iter = m_values.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            target.m_values.put(entry.getKey(), Values.copy(entry.getValue(), target, readOnly));
        }
        if (m_inherited != null && m_parent == null)
        {
            target.m_inherited = new HashSet(m_inherited);
        }
    }

    void setParent(Container parent)
    {
        m_parent = parent;
    }

    public boolean equals(Object other)
    {
        return other instanceof AttributeSet && Values.mapsEqual(m_values, ((AttributeSet)other).m_values);
    }

    public int hashCode()
    {
        return m_values.keySet().hashCode();
    }

    public String toString()
    {
        return m_values.toString();
    }
}
