// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.Reference;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Copying and comparing attribute values. */
public final class Values
{
    private Values()
    {
    }

    /** A plain value as stored: references as plain Reference, dates and bytes copied; sets and lists as they are. */
    static Object copyPlain(Object value)
    {
        if (value instanceof Reference)
        {
            return new Reference(((Reference)value).getElementName());
        }
        if (value instanceof Date)
        {
            return new Date(((Date)value).getTime());
        }
        if (value instanceof byte[])
        {
            return ((byte[])value).clone();
        }
        return value;
    }

    /** A deep copy of a value; nested sets and lists get the parent and the read-only flag. */
    public static Object copy(Object value, Object parent, boolean readOnly)
    {
        if (value instanceof AttributeSet)
        {
            AttributeSet set = new AttributeSet((Container)parent, readOnly);
            ((AttributeSet)value).copyInto(set, readOnly);
            return set;
        }
        if (value instanceof AttributeList)
        {
            AttributeList list = new AttributeList((Container)parent, readOnly);
            ((AttributeList)value).copyInto(list, readOnly);
            return list;
        }
        return copyPlain(value);
    }

    static void adopt(Object value, Container parent)
    {
        if (value instanceof AttributeSet)
        {
            ((AttributeSet)value).setParent(parent);
        }
        else if (value instanceof AttributeList)
        {
            ((AttributeList)value).setParent(parent);
        }
    }

    public static boolean valuesEqual(Object a, Object b)
    {
        if (a instanceof byte[] && b instanceof byte[])
        {
            return Arrays.equals((byte[])a, (byte[])b);
        }
        if (a instanceof Reference && b instanceof Reference)
        {
            String na = ((Reference)a).getElementName();
            String nb = ((Reference)b).getElementName();
            return na == null ? nb == null : na.equals(nb);
        }
        return a == null ? b == null : a.equals(b);
    }

    public static boolean mapsEqual(Map a, Map b)
    {
        if (a.size() != b.size())
        {
            return false;
        }
        for (Iterator iter = a.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)iter.next();
            if (!b.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), b.get(entry.getKey())))
            {
                return false;
            }
        }
        return true;
    }

    static boolean listsEqual(List a, List b)
    {
        if (a.size() != b.size())
        {
            return false;
        }
        for (int i = 0; i < a.size(); i++)
        {
            if (!valuesEqual(a.get(i), b.get(i)))
            {
                return false;
            }
        }
        return true;
    }
}
