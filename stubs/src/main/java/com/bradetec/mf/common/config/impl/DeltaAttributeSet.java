// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The changes between two versions of an attribute set: new names with their values, modified
 * names with their new value (a plain value, or the delta of a nested set or list), deleted names.
 */
public class DeltaAttributeSet implements IDeltaAttributeSet
{
    private final LinkedHashMap m_new = new LinkedHashMap();
    private final LinkedHashMap m_modified = new LinkedHashMap();
    private final ArrayList m_deleted = new ArrayList();

    /** The changes that turn the values base into current (both name-to-value maps). */
    public static DeltaAttributeSet diff(Map base, Map current)
    {
        DeltaAttributeSet delta = new DeltaAttributeSet();
        for (Iterator iter = current.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object name = entry.getKey();
            Object value = entry.getValue();
            if (!base.containsKey(name))
            {
                delta.m_new.put(name, Values.copy(value, null, false));
            }
            else if (!Values.valuesEqual(base.get(name), value))
            {
                delta.m_modified.put(name, diffValue(base.get(name), value));
            }
        }
        for (Iterator iter = base.keySet().iterator(); iter.hasNext(); )
        {
            Object name = iter.next();
            if (!current.containsKey(name))
            {
                delta.m_deleted.add(name);
            }
        }
        return delta;
    }

    /** The new value of a changed value: the delta of a nested set or list, else a copy of the value. */
    static Object diffValue(Object base, Object current)
    {
        if (base instanceof AttributeSet && current instanceof AttributeSet)
        {
            return diff(((AttributeSet)base).getValues(), ((AttributeSet)current).getValues());
        }
        if (base instanceof AttributeList && current instanceof AttributeList)
        {
            return DeltaAttributeList.diff(((AttributeList)base).getValues(), ((AttributeList)current).getValues());
        }
        return Values.copy(current, null, false);
    }

    /** Applies a new value (see diffValue) to the value it was computed against; returns the value to store. */
    static Object applyValue(Object target, Object newValue)
    {
        if (newValue instanceof DeltaAttributeSet && target instanceof AttributeSet)
        {
            ((DeltaAttributeSet)newValue).applyTo((AttributeSet)target);
            return target;
        }
        if (newValue instanceof DeltaAttributeList && target instanceof AttributeList)
        {
            ((DeltaAttributeList)newValue).applyTo((AttributeList)target);
            return target;
        }
        return Values.copy(newValue, null, false);
    }

    public boolean isEmpty()
    {
        return m_new.isEmpty() && m_modified.isEmpty() && m_deleted.isEmpty();
    }

    /** Applies these changes to a set (no read-only check). */
    public void applyTo(AttributeSet target)
    {
        for (Iterator iter = m_deleted.iterator(); iter.hasNext(); )
        {
            target.removeValue((String)iter.next());
        }
        for (Iterator iter = m_new.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            target.putValue((String)entry.getKey(), Values.copy(entry.getValue(), null, false));
        }
        for (Iterator iter = m_modified.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            String name = (String)entry.getKey();
            target.putValue(name, applyValue(target.getAttribute(name), entry.getValue()));
        }
    }

    public String[] getModifiedAttributesNames()
    {
        return (String[])m_modified.keySet().toArray(new String[0]);
    }

    public String[] getNewAttributesNames()
    {
        return (String[])m_new.keySet().toArray(new String[0]);
    }

    public String[] getDeletedAttributesNames()
    {
        return (String[])m_deleted.toArray(new String[0]);
    }

    public Object getNewValue(String attributeName) throws ConfigException
    {
        if (m_new.containsKey(attributeName))
        {
            return m_new.get(attributeName);
        }
        if (m_modified.containsKey(attributeName))
        {
            return m_modified.get(attributeName);
        }
        throw new ConfigException("No new or modified attribute " + attributeName);
    }

    public String toString()
    {
        return "new " + m_new + ", modified " + m_modified + ", deleted " + m_deleted;
    }
}
