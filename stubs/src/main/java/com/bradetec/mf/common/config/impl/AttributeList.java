// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/** An ordered list of values. */
public class AttributeList implements IAttributeList, Container
{
    private ArrayList m_items = new ArrayList();

    private Container m_parent = null;

    private boolean m_readOnly = false;

    public AttributeList()
    {
    }

    AttributeList(Container parent, boolean readOnly)
    {
        m_parent = parent;
        m_readOnly = readOnly;
    }

    public int getCount()
    {
        return m_items.size();
    }

    public Object getItem(int index)
    {
        return m_items.get(index);
    }

    public IAttributeMetaData getItemMetaData(int index)
    {
        if (index < 0 || index >= m_items.size())
        {
            return null;
        }
        return (m_parent != null && m_parent.isInheritedChild(this)) ? MetaData.FROM_TEMPLATE : MetaData.OWN;
    }

    public IAttributeSet addNewAttributeSetItem() throws ReadOnlyException
    {
        return insertAttributeSetItem(m_items.size());
    }

    public IAttributeList addNewAttributeListItem() throws ReadOnlyException
    {
        return insertAttributeListItem(m_items.size());
    }

    public void addStringItem(String value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addBooleanItem(Boolean value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addDateItem(Date value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addIntegerItem(Integer value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addLongItem(Long value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addDecimalItem(BigDecimal value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addReferenceItem(Reference value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public void addBytesItem(byte[] value) throws ReadOnlyException
    {
        insert(m_items.size(), value);
    }

    public IAttributeSet insertAttributeSetItem(int index) throws ReadOnlyException
    {
        AttributeSet set = new AttributeSet(this, false);
        insert(index, set);
        return set;
    }

    public IAttributeList insertAttributeListItem(int index) throws ReadOnlyException
    {
        AttributeList list = new AttributeList(this, false);
        insert(index, list);
        return list;
    }

    public void insertStringItem(int index, String value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertBooleanItem(int index, Boolean value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertDateItem(int index, Date value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertIntegerItem(int index, Integer value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertLongItem(int index, Long value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertDecimalItem(int index, BigDecimal value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertReferenceItem(int index, Reference value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public void insertBytesItem(int index, byte[] value) throws ReadOnlyException
    {
        insert(index, value);
    }

    public IAttributeSet setNewAttributeSetItem(int index) throws ReadOnlyException
    {
        AttributeSet set = new AttributeSet(this, false);
        replace(index, set);
        return set;
    }

    public IAttributeList setNewAttributeListItem(int index) throws ReadOnlyException
    {
        AttributeList list = new AttributeList(this, false);
        replace(index, list);
        return list;
    }

    public void setNewStringItem(int index, String value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewBooleanItem(int index, Boolean value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewDateItem(int index, Date value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewIntegerItem(int index, Integer value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewLongItem(int index, Long value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewDecimalItem(int index, BigDecimal value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewReferenceItem(int index, Reference value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void setNewBytesItem(int index, byte[] value) throws ReadOnlyException
    {
        replace(index, value);
    }

    public void deleteAttributeItem(int index) throws ReadOnlyException
    {
        checkWritable();
        m_items.remove(index);
        changed();
    }

    private void insert(int index, Object value) throws ReadOnlyException
    {
        checkWritable();
        checkValue(value);
        m_items.add(index, Values.copyPlain(value));
        changed();
    }

    private void replace(int index, Object value) throws ReadOnlyException
    {
        checkWritable();
        checkValue(value);
        m_items.set(index, Values.copyPlain(value));
        changed();
    }

    private static void checkValue(Object value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("A list item must not be null");
        }
    }

    private void checkWritable() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException("The attribute list is read-only");
        }
    }

    private void changed()
    {
        if (m_parent != null)
        {
            m_parent.childChanged(this);
        }
    }

    // ---- Container

    public void childChanged(Object child)
    {
        changed();
    }

    public boolean isInheritedChild(Object child)
    {
        return m_parent != null && m_parent.isInheritedChild(this);
    }

    // ---- for the element model and the directory service

    /** Appends a value without the read-only check (no copy: the value must not be shared). */
    public void addValue(Object value)
    {
        Values.adopt(value, this);
        m_items.add(value);
    }

    /** Replaces a value without the read-only check (no copy: the value must not be shared). */
    public void setValue(int index, Object value)
    {
        Values.adopt(value, this);
        m_items.set(index, value);
    }

    /** Removes a value without the read-only check. */
    public void removeValue(int index)
    {
        m_items.remove(index);
    }

    /** The items; live values. */
    public ArrayList getValues()
    {
        return new ArrayList(m_items);
    }

    void copyInto(AttributeList target, boolean readOnly)
    {
        for (int i = 0; i < m_items.size(); i++)
        {
            target.m_items.add(Values.copy(m_items.get(i), target, readOnly));
        }
    }

    void setParent(Container parent)
    {
        m_parent = parent;
    }

    public boolean equals(Object other)
    {
        return other instanceof AttributeList && Values.listsEqual(m_items, ((AttributeList)other).m_items);
    }

    public int hashCode()
    {
        return m_items.size();
    }

    public String toString()
    {
        return m_items.toString();
    }
}
