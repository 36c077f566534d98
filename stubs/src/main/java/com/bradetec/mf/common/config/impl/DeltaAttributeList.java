// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IDeltaAttributeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The changes between two versions of a list: items changed in place (by Integer item number, a
 * plain value or the delta of a nested set or list), item numbers deleted (from the end), and
 * items appended. Applied in that order.
 */
public class DeltaAttributeList implements IDeltaAttributeList
{
    private final HashMap m_modified = new HashMap();
    private int[] m_deleted = new int[0];
    private Object[] m_new = new Object[0];

    public static DeltaAttributeList diff(List base, List current)
    {
        DeltaAttributeList delta = new DeltaAttributeList();
        int common = Math.min(base.size(), current.size());
        for (int i = 0; i < common; i++)
        {
            if (!Values.valuesEqual(base.get(i), current.get(i)))
            {
                delta.m_modified.put(Integer.valueOf(i), DeltaAttributeSet.diffValue(base.get(i), current.get(i)));
            }
        }
        delta.m_deleted = new int[base.size() - common];
        for (int i = common; i < base.size(); i++)
        {
            delta.m_deleted[i - common] = i;
        }
        delta.m_new = new Object[current.size() - common];
        for (int i = common; i < current.size(); i++)
        {
            delta.m_new[i - common] = Values.copy(current.get(i), null, false);
        }
        return delta;
    }

    /** Applies these changes to a list (no read-only check). */
    public void applyTo(AttributeList target)
    {
        for (Iterator iter = m_modified.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            int index = ((Integer)entry.getKey()).intValue();
            target.setValue(index, DeltaAttributeSet.applyValue(target.getItem(index), entry.getValue()));
        }
        for (int i = m_deleted.length - 1; i >= 0; i--)
        {
            target.removeValue(m_deleted[i]);
        }
        for (int i = 0; i < m_new.length; i++)
        {
            target.addValue(Values.copy(m_new[i], null, false));
        }
    }

    public HashMap getModifiedItems()
    {
        return new HashMap(m_modified);
    }

    public int[] getDeletedItemNumbers()
    {
        return (int[])m_deleted.clone();
    }

    public Object[] getNewItems()
    {
        return (Object[])m_new.clone();
    }

    public String toString()
    {
        ArrayList deleted = new ArrayList();
        for (int i = 0; i < m_deleted.length; i++)
        {
            deleted.add(Integer.valueOf(m_deleted[i]));
        }
        return "modified " + m_modified + ", deleted " + deleted + ", new " + java.util.Arrays.asList(m_new);
    }
}
