package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of IAttributeList.
 */
public class AttributeListImpl
    extends ArrayList
    implements IAttributeList
{
    /**
     * Equality and hashing rest on this private object, not on the contents, so each instance
     * equals only itself. That keeps a child list findable in a parent's HashSet while its
     * contents change. It also lets indexOf(this) in a parent find this exact instance.
     */
    protected Object m_identity = new Object();
    protected com.bradetec.mf.common.config.IAttributeList m_dsList;

    protected IConfigElement m_owner = null; // the ConfigBean that contains this attribute
    protected Object m_parent = null;        // a map or list containing this attribute
    protected String m_attributeName = null; // the attribute name in this map or list

    /**
     * Children held directly by this list. Kept in step with the contents by setOwnership and
     * removeOwnership, and used for owner changes, validation and getSubElements.
     */
    protected HashSet m_lists = new HashSet();
    protected HashSet m_maps = new HashSet();
    protected HashSet m_refs = new HashSet();

    protected HashMap m_metaData = new HashMap();

    /** The description of this list. */
    protected IAttributeDescription m_attrDescription = null;

    /** The config server that created this attribute list. */
    protected ConfigServer m_configServer = null;
    
    /**
     * Constructor.
     *
     * @param   server  The config server that created this attribute list.
     */
    protected AttributeListImpl(ConfigServer server) 
        throws ConfigServiceRuntimeException
    {
        m_configServer = server;
    }

    /**
     * Constructor.
     * 
     * @param   adf  The description for this list.
     */
    protected AttributeListImpl(IAttributeDescription adf) 
        throws ConfigServiceRuntimeException
    {
        m_attrDescription = adf;
        // The config server is taken from the description, so the description must be an
        // AttributeDescriptionImpl.
        m_configServer = ((AttributeDescriptionImpl)adf).m_configServer;
    }

    /**
     * Constructor.
     *
     * @param  list                   The directory service attribute list for this list
     * @param  server                 The config server that created this attribute list.
     * @exception ConfigServiceRuntimeException Thrown if the list is invalid
     */
    protected AttributeListImpl( com.bradetec.mf.common.config.IAttributeList list, ConfigServer server)
        throws ConfigServiceRuntimeException
    {
        this(list, null, server);
    }

    /**
     * Constructor.
     *
     * @param  list                   The directory service attribute list for this list
     * @param  adf                    The description for this list, may be <code>null</code>.
     * @param  server                 The config server that created this attribute list.
     * @exception ConfigServiceRuntimeException Thrown if the list is invalid
     */
    protected AttributeListImpl( com.bradetec.mf.common.config.IAttributeList list,
                                 IAttributeDescription adf,
                                 ConfigServer server)
        throws ConfigServiceRuntimeException
    {
        // m_dsList is set before the loop, so the false flag is what stops each item being written
        // a second time.
        m_dsList = list;
        m_attrDescription = adf; 
        m_configServer = server;
        
        // populate the list
        
        int testCount = list.getCount();
        for (int i = 0; i < testCount; i++)
        {
            // Items already in the directory list are added without writing them back
            // (keepDSinSynch false). The metadata records whether each item came from the template
            // or from the config bean.
            this.add(i, 
                     list.getItem(i), 
                     false,
                     list.getItemMetaData(i).isFromTemplate() ?
                         AttributeMetaData.s_isFromPrototype : AttributeMetaData.s_isFromConfigBean);
        }
    }

    /**
     * Converts this attribute list to a directory service list.
     * 
     * @param  list  The directory service list.
     */
    public void toDSAttributeList(com.bradetec.mf.common.config.IAttributeList list)
        throws ConfigAttributeException
    {
        m_dsList = list;
        for (int i = 0; i < this.size(); i++)
        {
            // _get passes the stored value, so a ConfigReference is not resolved to its element
            // before conversion.
            addDSListItem(_get(i));
        }
    }

    /**
     * Add an item to the directory service list.
     * 
     * @param  o  The item to add.
     */
    private void addDSListItem(Object o) throws ConfigAttributeException
    {
        try
        {
            // Values matching none of these types add no directory item.
            if (o instanceof IAttributeMap)
            {
                ((IAttributeMap)o).toAttributeSet(m_dsList.addNewAttributeSetItem());
            }
            else if (o instanceof IAttributeList)
            {
                ((IAttributeList)o).toDSAttributeList(m_dsList.addNewAttributeListItem());
            }
            else if (o instanceof String)
            {
                m_dsList.addStringItem((String)o);
            }   
            else if (o instanceof Boolean)
            {
                m_dsList.addBooleanItem((Boolean)o);
            }
            else if (o instanceof Date)
            {
                m_dsList.addDateItem((Date)o);
            }   
            else if (o instanceof Integer)
            {
                m_dsList.addIntegerItem((Integer)o);
            }
            else if (o instanceof Long)
            {
                m_dsList.addLongItem((Long)o);
            }
            else if (o instanceof BigDecimal)
            {
                m_dsList.addDecimalItem((BigDecimal)o);
            }
            else if (o instanceof Reference)
            {
                // a new reference is created from the element name
                m_dsList.addReferenceItem(new Reference(((Reference)o).getElementName()));
            }
            else if (o instanceof byte[])
            {
                m_dsList.addBytesItem((byte[])o);
            }
        }
        catch (Exception e)
        {
            // The index in the error path is the current size because this method always appends.
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(this.size())), 
                                               "al-add-ds-list-item-failed",
                                               e);
        }
    }

    /**
     * Insert an item into the directory service list.
     * 
     * @param  pos  The position to insert the item.
     * @param  o    The item to add.
     */
    private void insertDSListItem(int pos, Object o) throws ConfigAttributeException
    {
        try
        {
            if (o instanceof IAttributeMap)
            {
                ((IAttributeMap)o).toAttributeSet(m_dsList.insertAttributeSetItem(pos));
            }
            else if (o instanceof IAttributeList)
            {
                ((IAttributeList)o).toDSAttributeList(m_dsList.insertAttributeListItem(pos));
            }
            else if (o instanceof String)
            {
                m_dsList.insertStringItem(pos, (String)o);
            }   
            else if (o instanceof Boolean)
            {
                m_dsList.insertBooleanItem(pos, (Boolean)o);
            }
            else if (o instanceof Date)
            {
                m_dsList.insertDateItem(pos, (Date)o);
            }   
            else if (o instanceof Integer)
            {
                m_dsList.insertIntegerItem(pos, (Integer)o);
            }
            else if (o instanceof Long)
            {
                m_dsList.insertLongItem(pos, (Long)o);
            }
            else if (o instanceof BigDecimal)
            {
                m_dsList.insertDecimalItem(pos, (BigDecimal)o);
            }
            else if (o instanceof Reference)
            {
                // a new reference is created from the element name
                m_dsList.insertReferenceItem(pos, new Reference(((Reference)o).getElementName()));
            }
            else if (o instanceof byte[])
            {
                m_dsList.insertBytesItem(pos, (byte[])o);
            }
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(pos)), 
                                               "al-insert-ds-list-item-failed",
                                               e);
        }
    }

    /**
     * Set an item in the directory service list.
     * 
     * @param  pos  The position to set the item.
     * @param  o    The item to set.
     */
    private void setDSListAttribute(int pos, Object o) throws ConfigAttributeException
    {
        // null cannot be stored in a directory slot and is rejected before any change.
        if (o == null)
        {
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(pos)), 
                                               "al-set-ds-list-attr-is-null");
        }

        try
        {
            if (o instanceof IAttributeMap)
            {
                ((IAttributeMap)o).toAttributeSet(m_dsList.setNewAttributeSetItem(pos));
            }
            else if (o instanceof IAttributeList)
            {
                ((IAttributeList)o).toDSAttributeList(m_dsList.setNewAttributeListItem(pos));
            }
            else if (o instanceof String)
            {
                m_dsList.setNewStringItem(pos, (String)o);
            }   
            else if (o instanceof Boolean)
            {
                m_dsList.setNewBooleanItem(pos, (Boolean)o);
            }
            else if (o instanceof Date)
            {
                m_dsList.setNewDateItem(pos, (Date)o);
            }   
            else if (o instanceof Integer)
            {
                m_dsList.setNewIntegerItem(pos, (Integer)o);
            }
            else if (o instanceof Long)
            {
                m_dsList.setNewLongItem(pos, (Long)o);
            }
            else if (o instanceof BigDecimal)
            {
                m_dsList.setNewDecimalItem(pos, (BigDecimal)o);
            }
            else if (o instanceof Reference)
            {
                // a new reference is created from the element name
                m_dsList.setNewReferenceItem(pos, new Reference(((Reference)o).getElementName()));
            }
            else if (o instanceof byte[])
            {
                m_dsList.setNewBytesItem(pos, (byte[])o);
            }
            else
            {
                throw new ConfigAttributeException(getAttributeName().append(String.valueOf(pos)),
                                                  "al-set-ds-list-attr-invalid-value",
                                                  new Object[] {o.getClass().getName()});
            }
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(pos)), 
                                               "al-set-ds-list-attr-failed",
                                               e);
        }
    }
    
    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        AttributeListImpl clone = (AttributeListImpl)super.clone();
        // The clone gets its own identity, so it is never equal to the list it was copied from,
        // even with the same contents.
        clone.m_identity = new Object();
        clone.m_owner = null;
        clone.m_dsList = null;
        clone.m_metaData = new HashMap();
        clone.m_lists = new HashSet();
        clone.m_maps = new HashSet();
        clone.m_refs = new HashSet();

        for (int i = 0; i < size(); i++)
        {
            // Each slot goes back through set so that it is validated again and its child maps,
            // lists and references are recorded in the clone's fresh sets. With m_dsList cleared,
            // no directory service item is written. _get keeps a ConfigReference as the raw
            // reference rather than the element it points to.
            clone.set(i, _get(i));
        }

        return clone;
    }

    /**
     * Validates the sub maps and lists of this list and that the number of entries
     * is within the bounds of the description.
     * This is only done when this list has a description.
     *
     * @throws ConfigAttributeException thrown if the list is not valid
     */
    public void validateComplete()
        throws ConfigAttributeException
    {
        // we will only validate against a description, not an old config bean
        
        if (m_attrDescription == null)
        {
            // Without a description nothing is checked, including the child maps and lists.
            return;
        }

        // verify all maps and lists (recursively)

        for (Iterator iterator = m_maps.iterator();
             iterator.hasNext(); )
        {
            ((IAttributeMap)iterator.next()).validateComplete();
        }

        for (Iterator iterator = m_lists.iterator();
             iterator.hasNext(); )
        {
            ((IAttributeList)iterator.next()).validateComplete();
        }

        // lists have 1 and only 1 description

        IAttributeDescription subDesc = null;
        // A list description holds a single sub-description for its items; only the first name is
        // used.
        Iterator iterator = m_attrDescription.getAttributeDescriptions().getAttributeDescriptionNames().iterator();
        if (iterator.hasNext())
        {
            String subDescName = (String)iterator.next();
            subDesc = m_attrDescription.getAttributeDescription(subDescName);
        }
        else
        {

            // shouldn't happen - but you never know

            throw new ConfigAttributeException(getAttributeName(),
                                               "al-validate-complete-invalid-config-type");
        }

        // check min length

        Object descValue = subDesc.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY);
        // Bounds apply only when the property is a Long. For example, minOccurs 2 with 1 item
        // fails and reports 1 and 2.
        if (descValue != null && descValue instanceof Long)
        {
            long testMin = ((Long)descValue).longValue();

            if (this.size() < testMin)
            {
                throw new ConfigAttributeException(getAttributeName(),
                                                   "al-validate-complete-min-entries",
                                                   new Object[] {new Integer(this.size()), new Long(testMin)});
            }
        }

        // check max length

        descValue = subDesc.getProperty(IAttributeDescription.MAX_OCCURS_PROPERTY);
        if (descValue != null && descValue instanceof Long)
        {
            long testMax = ((Long)descValue).longValue();

            // The unbounded marker is checked first so it is never compared as a real maximum.
            if (!descValue.equals(IAttributeDescription.LENGTH_UNBOUNDED) && (this.size() > testMax))
            {
                throw new ConfigAttributeException(getAttributeName(),
                                                   "al-validate-complete-max-entries",
                                                   new Object[] {new Integer(this.size()), new Long(testMax)});
            }
        }
    }

    /**
     * Adds an attribute to the end of the list.
     * 
     * @param  attrValue          The new value.  This cannot be <code>null</code>.
     */
    public void addAttribute(Object attrValue)
        throws ConfigAttributeException
    {
        try
        {
            add(attrValue);
        }
        catch (ConfigServiceRuntimeException e)
        {
            // add only ever wraps a ConfigAttributeException, so this cast unwraps the checked
            // exception that add converted to a runtime one.
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Adds an attribute before the current at the specified position.
     * 
     * @param  position           The position to place the new value.
     * @param  attrValue          The new value.  This cannot be <code>null</code>.
     */
    public void addAttribute(int position, Object attrValue)
        throws ConfigAttributeException
    {
        try
        {
            add(position, attrValue);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Sets the value of an attribute in this list.
     * 
     * @param  position  The position to place the new value.
     * @param  value     The new value.  This cannot be <code>null</code>.
     */
    public void setAttribute(int position, Object value)
        throws ConfigAttributeException
    {
        try
        {
            set(position, value);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Sets the value of an attribute at a path in this list.
     *
     * @param  name               The attribute name in <code>IConfigPath</code> format.
     * @param  value              The new value. 
     * @exception ConfigAttributeException Thrown if the attribute could not be set
     */
    public void setAttribute(IConfigPath name, Object value)
        throws  ConfigAttributeException
    {
        try
        {
            // An empty path changes nothing. One component is an index into this list. A longer
            // path goes into the map or list at that index with the rest of the path, so "2/name"
            // sets name in the map at index 2.
            switch (name.size())
            {
                case 0:
                    return;
                case 1:
                    {
                        int position;
                        try
                        {
                            position = Integer.parseInt(name.getFirstComponent());
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ConfigAttributeException(getAttributeName().append(name),
                                           "al-set-attr-cp-invalid-index",
                                           new Object[] {name.getFirstComponent(), getAttributeName()});
                        }

                        setAttribute(position, value);
                        return;
                    }
                default:
                {
                    int position;
                    try
                    {
                        position = Integer.parseInt(name.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(name),
                                       "al-set-attr-cp-invalid-index",
                                       new Object[] {name.getFirstComponent(), getAttributeName()});
                    }

                    Object component = get(position);
                    // A scalar at an inner position makes the call do nothing. Only a null slot is
                    // an error.
                    if (component != null)
                    {
                        if (component instanceof IAttributeMap)
                        {
                            ((AttributeMapImpl)component).setAttribute(name.subPath(1),
                                                                       value);
                        }
                        else if (component instanceof IAttributeList)
                        {
                            ((AttributeListImpl)component).setAttribute(name.subPath(1),
                                                                        value);
                        }
                    }
                    else
                    {
                        throw new ConfigAttributeException(getAttributeName().append(name),
                                                          "al-set-attr-cp-path-cmpnt-does-not-exist",
                                                          new Object[] {getAttributeName().append(name.getFirstComponent())});
                    }
                    return;
                }
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, including an index out of range from get, are reported as a path
            // failure.
            throw new ConfigAttributeException(getAttributeName().append(name),
                                               "al-set-attr-cp-failed",
                                               new Object[] {getAttributeName().append(name.getFirstComponent())},
                                               e);
        }
    }

    /**
     * Gets an attribute at a specified location in the list.
     * 
     * @param   index The index of the attribute.
     * @return  The attribute value.
     */
    public Object getAttribute(int index)
        throws ConfigAttributeException
    {
        return get(index);
    }

    /**
     * Gets the metadata associated with this attribute.
     * 
     * @param   index  The index of the attribute.
     * @return  The attribute metadata.
     */
    public IAttributeMetaData getAttributeMetaData(int index)
    {
        // Metadata is looked up by the item's position, as an Integer key.
        return (IAttributeMetaData)m_metaData.get(new Integer(index));
    }

    /**
     * Gets an attribute in the list.
     * 
     * @param  name               The attribute name in <code>IConfigPath</code> format.
     */
    public Object getAttribute(IConfigPath name)
    {
        // A path that cannot be resolved yields null, for example one that is empty, has a
        // non-numeric index or runs through a scalar. An index out of range is not turned into
        // null; get throws instead.
        switch (name.size())
        {
            case 0:
                return null;
            case 1:
            {
                int position;
                try
                {
                    position = Integer.parseInt(name.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
                return get(position);
            }
            default:
            {
                int position;
                try
                {
                    position = Integer.parseInt(name.getFirstComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
                Object component = get(position);
                if (component != null)
                {
                    if (component instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)component).getAttribute(name.subPath(1));
                    }
                    else if (component instanceof IAttributeList)
                    {
                        return ((AttributeListImpl)component).getAttribute(name.subPath(1));
                    }
                    else
                    {
                        // attribute is not map or list -- return null

                        return null;
                    }
                }
                else
                {
                    // component is null

                    return null;
                }
            }
        }
    }

    /**
     * Gets the metadata associated with a named attribute in the list.
     * 
     * @param  name  The attribute name in <code>IConfigPath</code> format.
     * @return  The attribute metadata.
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath name)
    {
        switch (name.size())
        {
            case 0:
                return null;
            case 1:
            {
                // special case for list: name is the position in the list
                
                int position;
                try
                {
                    // For a single component, the first and last components are the same.
                    position = Integer.parseInt(name.getLastComponent());
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
                return getAttributeMetaData(position);
            }
            default:
            {
                // The container is resolved from all but the last component, then asked for the
                // last one. For example, "3/4" gives the metadata of item 4 in the list at index
                // 3.
                Object component = getAttribute(name.subPath(0, name.size() - 1));
                if (component != null)
                {
                    if (component instanceof IAttributeMap)
                    {
                        return ((AttributeMapImpl)component).getAttributeMetaData(name.getLastComponent());
                    }
                    else if (component instanceof IAttributeList)
                    {
                        int position;
                        try
                        {
                            position = Integer.parseInt(name.getLastComponent());
                        }
                        catch (NumberFormatException e)
                        {
                            return null;
                        }
                        return ((AttributeListImpl)component).getAttributeMetaData(position);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Removes an attribute from the list.
     * 
     * @param   index The index of the attribute.
     * @return  The removed attribute value.
     */
    public Object removeAttribute(int index)
        throws ConfigAttributeException
    {
        try
        {
            return remove(index);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Removes an attribute in the list.
     * 
     * @param  name               The attribute name in <code>IConfigPath</code> format.
     */
    public Object removeAttribute(IConfigPath name)
        throws ConfigAttributeException
    {
        try
        {
            // As with setAttribute, a scalar at an inner position returns null, while a null slot
            // is an error.
            switch (name.size())
            {
                case 0:
                    return null;
                case 1:
                {
                    int position;
                    try
                    {
                        position = Integer.parseInt(name.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(name),
                                                           "al-remove-attr-cp-invalid-index",
                                                           new Object[] {name.getFirstComponent(), getAttributeName()});
                    }

                    return removeAttribute(position);
                }
                default:
                {
                    int position;
                    try
                    {
                        position = Integer.parseInt(name.getFirstComponent());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ConfigAttributeException(getAttributeName().append(name),
                                                           "al-remove-attr-cp-invalid-index",
                                                           new Object[] {name.getFirstComponent(), getAttributeName()});
                    }
                    Object component = get(position);
                    if (component != null)
                    {
                        if (component instanceof IAttributeMap)
                        {
                            return ((AttributeMapImpl)component).removeAttribute(name.subPath(1));
                        }
                        else if (component instanceof IAttributeList)
                        {
                            return ((AttributeListImpl)component).removeAttribute(name.subPath(1));
                        }
                        else
                        {
                            // attribute is not map or list -- return null

                            return null;
                        }
                    }
                    else
                    {
                        throw new ConfigAttributeException(getAttributeName().append(name),
                                                          "al-remove-attr-cp-path-cmpnt-does-not-exist",
                                                          new Object[] {getAttributeName().append(name.getFirstComponent())});
                    }
                }
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName().append(name),
                                               "al-remove-attr-cp-failed",
                                               new Object[] {getAttributeName().append(name.getFirstComponent())},
                                               e);
        }
    }

    /**
     * Removes an attribute from the list.
     * 
     * @param   attr  The attribute to remove.
     * @return  <code>true</code> if the attr was removed.
     */
    public boolean removeAttribute(Object attr)
        throws ConfigAttributeException
    {
        try
        {
            return remove(attr);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Adds all values from an attribute list to this one.
     * 
     * @param  attrValue          The new list value.  This cannot be <code>null</code>.
     */
    public void addAttributes(IAttributeList attrValue)
        throws ConfigAttributeException
    {
        try
        {
            addAll(attrValue);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Adds all values from an attribute list to this one at the specified position.
     * 
     * @param  position           The position to insert the new values.
     * @param  attrValue          The new list value.  This cannot be <code>null</code>.
     */
    public void addAttributes(int position, IAttributeList attrValue)
        throws ConfigAttributeException
    {
        try
        {
            addAll(position, attrValue);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Removes the attribute values from this that are present in a specified list.
     * 
     * @param  attrValue          The list of values to remove.
     */
    public boolean removeAttributes(IAttributeList attrValue)
        throws ConfigAttributeException
    {
        try
        {
            return removeAll(attrValue);
        }
        catch (ConfigServiceRuntimeException e)
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     * Gets the description for this list.
     *
     * @return  The description of this list. If no description is obtainable <code>null</code>
     *          is returned.
     */
    public IAttributeDescription getAttributeDescription()
    {
        return m_attrDescription;
    }

    /**
     * Creates a new <code>IAttributeMap</code> of a specific type.
     * 
     * @param  type               The type of the new attribute map.
     * @return  A new <code>AttributeMapImpl</code>.
     */
    public IAttributeMap createAttributeMap(String type)
        throws ConfigAttributeException
    {
        try
        {
            // With a description, the type must name one of its sub-descriptions and that one must
            // describe a map. Without one, an untyped map tied to the same config server is made.
            if (m_attrDescription != null)
            {
                // we have a description -- get the description for this element
                if (type == null)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-am-is-null",
                                                       new Object[] {type});
                }
                IAttributeDescription adf = 
                    m_attrDescription.getAttributeDescriptions().getAttributeDescription(type); 
                if (adf == null)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                      "al-create-am-not-defined",
                                                      new Object[] {type});
                }
                if (adf.getType() != IAttributeMap.class)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                      "al-create-am-not-map",
                                                      new Object[] {type});
                }
    
                return new AttributeMapImpl(adf);
            }
            else
            {
                return new AttributeMapImpl(m_configServer);
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName(),
                                              "al-create-am-failed",
                                              new Object[] {type},
                                              e);
        }
    }

    /**
     * Creates a new <code>IAttributeList</code> of a specific type.
     * 
     * @param  type               The type of the new attribute list.
     * @return  A new <code>AttributeListImpl</code>.
     */
    public IAttributeList createAttributeList(String type)
        throws ConfigAttributeException
    {
        try
        {
            // Same rules as createAttributeMap, except the sub-description must describe a list.
            if (m_attrDescription != null)
            {
                // we have a description -- get the description for this element
                if (type == null)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-al-is-null",
                                                       new Object[] {type});
                }
                IAttributeDescription adf = 
                    m_attrDescription.getAttributeDescriptions().getAttributeDescription(type); 
                if (adf == null)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                      "al-create-al-not-defined",
                                                      new Object[] {type});
                }
                if (adf.getType() != IAttributeList.class)
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                      "al-create-al-not-list",
                                                      new Object[] {type});
                }
    
                return new AttributeListImpl(adf);
            }
            else
            {
                return new AttributeListImpl(m_configServer);
            }
        }
        catch (ConfigAttributeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigAttributeException(getAttributeName(),
                                              "al-create-al-failed",
                                              new Object[] {type},
                                              e);
        }
    }

    /**
     * Inserts a validated value, keeping the directory service list in sync.
     */
    public void add(int index, Object element) throws ConfigServiceRuntimeException
    {
        add(index, element, true, AttributeMetaData.s_isFromConfigBean);
    }

    /**
     * Inserts a validated value, optionally keeping the directory service list in sync.
     */
    protected void add(int index, Object element, boolean keepDSinSynch, AttributeMetaData metaData) 
        throws ConfigServiceRuntimeException
    {
        // Every failure reaches the caller as a ConfigServiceRuntimeException wrapping a
        // ConfigAttributeException. The addAttribute, setAttribute and removeAttribute wrappers
        // rely on this when they cast the linked exception.
        try
        {
            // verify that the attribute meets the criteria for this list
            
            Object validatedValue = 
                Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)), 
                                            element, 
                                            m_configServer, 
                                            m_attrDescription);

            // The value is validated before anything changes, so an invalid value leaves both
            // lists untouched. The directory list is updated before the local list, so a directory
            // failure leaves the local list as it was. Appending is chosen when the index equals
            // the current size; for example, index 3 into 3 items appends and index 1 inserts.
            if (m_dsList != null && keepDSinSynch)
	        {
		        if (index == this.size())
		        {
			        addDSListItem(validatedValue);
		        }
		        else
		        {
                    insertDSListItem(index, validatedValue);
                }
	        }
            setOwnership(validatedValue);
	        super.add(index, validatedValue);
            // the metadata of the items after index moves up one place with them
            for (int i = size() - 1; i > index; i--)
                m_metaData.put(new Integer(i), m_metaData.get(new Integer(i - 1)));
            m_metaData.put(new Integer(index), metaData);
        }
        catch (ConfigAttributeException e)
        {
            // throw a runtime exception
            
            throw new ConfigServiceRuntimeException(e);
        }
        catch (Exception e)
        {
            // first wrap in a ConfigAttributeException

            ConfigAttributeException cae = new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), 
                                                                        "al-add-failed", 
                                                                        e);

            // throw a runtime exception

            throw new ConfigServiceRuntimeException(cae);
        }
    }

    /**
     * Appends a validated value to the end of the list.
     */
    public boolean add(Object element) throws ConfigServiceRuntimeException
    {
        this.add(this.size(), element);
        return true;
    }

    /**
     * Inserts all values of a collection starting at a position.
     */
    public boolean addAll(int index, Collection collection) throws ConfigServiceRuntimeException
    {
        for (Iterator iterator = collection.iterator();
             iterator.hasNext(); )
	    {
            // The index advances with each item so the collection keeps its order. For example,
            // inserting [a, b] at 1 into [x, y] gives [x, a, b, y]. A failure part way leaves the
            // earlier items inserted. The method returns true even for an empty collection.
            this.add(index++, iterator.next());
        }
        return true;
    }

    /**
     * Appends all values of a collection.
     */
    public boolean addAll(Collection collection) throws ConfigServiceRuntimeException
    {
        for (Iterator iterator = collection.iterator();
             iterator.hasNext(); )
        {
            this.add(iterator.next());
        }
        return true;
    }

    public void clear()
    {
        // Removing one at a time through remove(0) releases ownership of each child and deletes
        // each directory item. A plain ArrayList clear would skip both.
        while (!isEmpty())
        {
            this.remove(0);
        }
    }

    /**
     * Returns the stored value as it is. A ConfigReference stays a reference here, while get
     * resolves it to its element.
     */
    protected Object _get(int index)
    {
        return super.get(index);
    }

    public Object get(int index)
    {
        try
        {
            Object obj = super.get(index);

            // dereference a ConfigReference objects
            
            if (obj instanceof ConfigReference)
            {
                obj = ((ConfigReference)obj).getConfigElement();
            }
            return obj;
        }
        catch (ConfigServiceException e)
        {
            return null;
        }
        catch (Exception e)
        {
            // first wrap in a ConfigAttributeException

            ConfigAttributeException cae = new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), 
                                                                        "al-get-failed", 
                                                                        e);

            // throw a runtime exception

            throw new ConfigServiceRuntimeException(cae);
        }
    }

    public int indexOf(Object o)
    {
        if (o == null)
        {
            // The search compares dereferenced values through get, so looking up a referenced
            // element matches the slot that holds its reference.
            for (int i = 0; i < size(); i++)
            {
	            if (get(i) == null)
	            {
                    return i;
                }
            }
        }
	    else
        {
            for (int i = 0; i < size(); i++)
            {
	            if (o.equals(get(i)))
	            {
                    return i;
                }
            }
        }

        return -1;
    }

    public int lastIndexOf(Object o)
    {
        if (o == null)
        {
            for (int i = size() - 1; i >= 0; i--)
            {
	            if (get(i) == null)
	            {
                    return i;
                }
            }
        }
	    else
        {
            for (int i = size() - 1; i >= 0; i--)
            {
	            if (o.equals(get(i)))
	            {
                    return i;
                }
            }
        }
        return -1;
    }

    public Object remove(int index) throws ConfigServiceRuntimeException
    {
        try
        {
            // The value is removed locally before the matching directory item at the same index is
            // deleted. The returned value is dereferenced like get, whereas set returns the
            // previous value raw.
            Object removedValue = super.remove(index);
            removeOwnership(removedValue);
            // the metadata of the items after index moves down one place with them
            for (int i = index; i < size(); i++)
                m_metaData.put(new Integer(i), m_metaData.get(new Integer(i + 1)));
            m_metaData.remove(new Integer(size()));
	        if (m_dsList != null)
	        {
		        m_dsList.deleteAttributeItem(index);
	        }

            // dereference ConfigReference objects
            
            if (removedValue instanceof ConfigReference)
            {
                removedValue = ((ConfigReference)removedValue).getConfigElement();
            }
            
            return removedValue;
        }
        catch (Exception e)
        {
            // first wrap in a ConfigAttributeException

            ConfigAttributeException cae = new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), 
                                                                        "al-remove-failed", 
                                                                        e);

            // throw a runtime exception

            throw new ConfigServiceRuntimeException(cae);
        }
    }

    public boolean remove(Object o)
    {
        int index = this.indexOf(o);
        if (index < 0)
        {
            return false;
	    }
        this.remove(index);
        return true;
    }

    public boolean removeAll(Collection collection)
    {
        for (Iterator iterator = collection.iterator();
             iterator.hasNext(); )
	    {
            // Each element of the collection removes at most one matching occurrence, the first
            // one. The result is always true.
            this.remove(iterator.next());
	    }
        return true;
    }

    public boolean retainAll(Collection collection)
    {
        // Not supported by this list.
        throw new UnsupportedOperationException();
    }

    public Object set(int index, Object value) throws ConfigServiceRuntimeException
    {
        return set(index, value, true, AttributeMetaData.s_isFromConfigBean);
    }
    
    /**
     * Replace an existing value in this list.
     *
     * @param  index              The position of the value.
     * @param  value              The new value.
     * @param  keepSync           If true, update the corresponding directory service list item
     * @param  metaData           the metadata for the new value
     * @return  The previous value.
     */
    protected Object set(int index, Object value, boolean keepSync, AttributeMetaData metaData) 
        throws ConfigServiceRuntimeException
    {
        try
        {
            Object validatedValue = 
                Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)), 
                                            value, 
                                            m_configServer, 
                                            m_attrDescription);
	        // As in add, the value is validated and the directory item replaced before the local
	        // slot changes. The new value is registered before the old one is released and
	        // returned.
	        if (m_dsList != null && keepSync)
	        {
                setDSListAttribute(index, validatedValue);
	        }
            setOwnership(validatedValue);
            m_metaData.put(new Integer(index), metaData);
            Object oldValue = super.set(index, validatedValue);            
            // The replaced value loses its owner and parent and leaves the child sets. It is
            // returned raw, without dereferencing.
            removeOwnership(oldValue);
            return oldValue;
        }
        catch (ConfigAttributeException e)
        {
            // throw a runtime exception
            
            throw new ConfigServiceRuntimeException(e);
        }
        catch (Exception e)
        {
            // first wrap in a ConfigAttributeException

            ConfigAttributeException cae = new ConfigAttributeException(getAttributeName().append(String.valueOf(index)), 
                                                                        "al-set-failed", 
                                                                        e);

            // throw a runtime exception

            throw new ConfigServiceRuntimeException(cae);
        }
    }
    
    public Object[] toArray()
    {
        // Filled through get, so references appear as their elements.
        Object[] values = new Object[this.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = this.get(i);
        }
        return values;
    }

    public Object[] toArray(Object[] a)
    {
        if (a.length < size())
        {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size());
        }

        for (int i = 0; i < size(); i++)
        {
            a[i] = this.get(i);
        }
        // One slot past the items is set to null, as the Collection contract requires when the
        // array is larger.
        if (a.length > size())
        {
            a[size()] = null;
        }
        return a;
    }

    // the implementation of equals provided by the super class is not adequate

    public boolean equals(Object obj)
    {
        // Only another instance of exactly the same class can be equal.
        if (obj == null || !obj.getClass().equals(getClass()))
        {
            return false;
        }
        AttributeListImpl test = (AttributeListImpl)obj;

        // compare identities
        
        return (m_identity == test.m_identity);
    }

    /**
     * Each object instance has a unique hashcode.
     *
     * @return the hashcode for this element.
     */
    public int hashCode()
    {
        return m_identity.hashCode();
    }

    /**
     * Accumulates all the elements this one references.
     *
     * @param  set                 An existing set to place the elements in.
     * @exception ConfigServiceException Thrown if a sub element could not be accumulated
     */
    protected void getSubElements(Set set)
        throws ConfigServiceException
    {
        // first collect from the refs

        for (Iterator iterator = m_refs.iterator();
             iterator.hasNext(); )
        {
            ConfigReference ref = (ConfigReference)iterator.next();
            IConfigElement element = ref.getLocalConfigElement();
            // A reference with no local element adds nothing.
            if (element == null)
            {
                continue;
            }
            // The set doubles as a visited set. An element already collected is not descended into
            // again, so reference cycles between elements end.
            if (!set.contains(element))
            {
                set.add(element);
                ((ConfigElementImpl)element).getSubElements(set);
           	}
        }
        // then from maps and lists within this element
        
        for (Iterator iterator = m_maps.iterator();
             iterator.hasNext(); )
        {
            ((AttributeMapImpl)iterator.next()).getSubElements(set);
        }
        for (Iterator iterator = m_lists.iterator();
             iterator.hasNext(); )
        {
            ((AttributeListImpl)iterator.next()).getSubElements(set);
        }
    }

    /**
     * Get this map or list's parent.
     *
     * @return  the parent map or list.
     */
    public Object getParent()
    {
        return m_parent;
    }

    /**
     * Set this list's parent.
     *
     * @param  name  name of this list in it's parent
     * @param  parent  map or list this one belongs to
     * @exception ConfigServiceException Thrown if the change could not be made
     */
    protected void setParent(String name, Object parent)
        throws ConfigServiceException
    {
        // A parent may only be null, an attribute map or an attribute list.
        if (parent != null && !((parent instanceof AttributeMapImpl) || 
                                (parent instanceof AttributeListImpl)))
        {
            // this can only be a list or a map
            
            throw new ConfigAttributeException(getAttributeName().append(name),
                                              "al-set-parent-failed");

        }
        // A list cannot be its own parent; passing this clears the parent instead of creating a
        // self-loop.
        if (parent == this)
        {
            // parent only applies to an attribute in a parent
        
            m_parent = null;
        }
        else
        {
            // Children of a list are given the name "" because getAttributeName locates them by
            // index, not by name.
            m_parent = parent;
            m_attributeName = name;
        }
    }

    /**
     * Gets the owner of this list.
     * This might be <code>null</code>.
     *
     * @return  The owner
     */
    public IConfigElement getOwner()
    {
        return m_owner;
    }

    /**
     * Sets the owner of this list.
     * When this is called, any sub-maps, sub-lists and references are
     * also updated.
     *
     * @param  owner   The new owner
     * @exception ConfigServiceException Thrown if the change could not be made
     */
    void setOwner(IConfigElement owner)
        throws ConfigServiceException
    {
	    if (m_owner != null && owner != null)
	    {
            throw new ConfigServiceException("al-set-owner-already-owned", new Object[] {owner.getName(), m_owner.getName()});
        }

	    // now set the owner of all children

	    for (Iterator iterator = m_maps.iterator();
             iterator.hasNext(); )
	    {
            AttributeMapImpl childMap = (AttributeMapImpl)iterator.next();
            childMap.setOwner(owner);
	    }

	    for (Iterator iterator = m_lists.iterator();
             iterator.hasNext(); )
	    {
            AttributeListImpl childList = (AttributeListImpl)iterator.next();
            childList.setOwner(owner);
	    }
	    for (Iterator iterator = m_refs.iterator();
             iterator.hasNext(); )
	    {
            ConfigReference childRef = (ConfigReference)iterator.next();
            childRef.setOwner(owner);
        }
        
	    // finally, set our owner

	    m_owner = owner;
    }

    /**
     * Sets the ownership of something we've added.
     *
     * @param  o   an object (assumed to be already validated) to setOwnership
     * @exception ConfigServiceException Thrown if the change could not be made
     */
    private void setOwnership(Object o)
        throws ConfigServiceException
    {
	    // An added map or list takes this list's current owner and this list as parent. References
	    // take the owner. Each is tracked so that later owner changes and validation reach it.
	    if (o instanceof AttributeMapImpl)
	    {
            ((AttributeMapImpl)o).setOwner(m_owner);
            ((AttributeMapImpl)o).setParent("", this);
            m_maps.add(o);
	    }
	    else if (o instanceof AttributeListImpl)
	    {
            ((AttributeListImpl)o).setOwner(m_owner);
            ((AttributeListImpl)o).setParent("", this);
            m_lists.add(o);
	    }
	    else if (o instanceof ConfigReference)
	    {
            ((ConfigReference)o).setOwner(m_owner);
            m_refs.add(o);
        }
     }

    /**
     * Clears the ownership of something we've removed.
     *
     * @param  o   an object (assumed to be already validated) to release
     * @exception ConfigServiceException Thrown if the change could not be made
     */
    private void removeOwnership(Object o)
        throws ConfigServiceException
    {
	    // The counterpart of setOwnership: a removed child is detached from owner and parent and
	    // dropped from tracking. A value this list does not hold, such as the original's child
	    // that a clone's set replaces, is left as it is.
	    if (!m_maps.contains(o) && !m_lists.contains(o) && !m_refs.contains(o))
	        return;
	    if (o instanceof AttributeMapImpl)
	    {
            ((AttributeMapImpl)o).setOwner(null);
            ((AttributeMapImpl)o).setParent("", null);
            m_maps.remove(o);
	    }
	    else if (o instanceof AttributeListImpl)
	    {
            ((AttributeListImpl)o).setOwner(null);
            ((AttributeListImpl)o).setParent("", null);
            m_lists.remove(o);
	    }
	    else if (o instanceof ConfigReference)
	    {
            ((ConfigReference)o).setOwner(null);
            m_refs.remove(o);
        }
    }
    
    /**
     * Get a string representation of this list.
     *
     * @return A string representation of this list
     */
    public String toString()
    {
        return toString(0);
    }

    /**
     * Get a string representation of this list at a given indentation level.
     *
     * @param  indent              The indentation level for this string
     * @return A string representation of this list
     */
    public String toString(int indent)
    {
        StringBuffer sb = new StringBuffer();

        // add the current indentation 4 spaces per
        
        StringBuffer indentSB = new StringBuffer();
        // Four spaces per level, so indent 2 prefixes each line with 8 spaces.
        for (int i = 0; i < indent; i++)
        {
            indentSB.append("    ");
        }
        String indentStr = indentSB.toString();

        // display each element with it's index
        
        for (int i = 0; i < this.size(); i++)
        {
            // _get shows a reference as the reference itself, not its element.
            Object o = this._get(i);

            String className = o.getClass().getName();
            String shortClassName = className.substring(className.lastIndexOf(".")+1);
            if (o instanceof IAttributeMap)
            {
                sb.append(indentStr).append(i + "  [" + shortClassName + "] =\n");
                sb.append(indentStr).append("{\n");
                sb.append(((AttributeMapImpl)o).toString(indent+1));
                sb.append(indentStr).append("}\n");
            }
            else if (o instanceof IAttributeList)
            {
                sb.append(indentStr).append(i + "  [" + shortClassName + "] =\n");
                sb.append(indentStr).append("{\n");
                sb.append(((AttributeListImpl)o).toString(indent+1));
                sb.append(indentStr).append("}\n");
            }
            else
            {
                sb.append(indentStr).append(i + "  [" + shortClassName + "] = " + Util.toString(o) + "\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Return the XML representation of this attribute list.
     *
     * @return the XML representation of this attribute list.
     */
    public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        
        String name = null;
        // The single sub-description name is used as the tag around every item. With no
        // sub-description the result is null.
        Iterator iterator = m_attrDescription.getAttributeDescriptions().keySet().iterator();
        if (iterator != null && iterator.hasNext())
        {
            name = (String)iterator.next();
        }
        else
        {
            return null;
        }
        
        for (Iterator it = this.iterator();
             it.hasNext();)
        {
        	Object o = it.next();
        	sb.append(elementToString(name, o));
        }
        return sb.toString();
    }

    private String elementToString(String name, Object o)
    {
    	StringBuffer sb = new StringBuffer();
        sb.append("<").append(name).append(">");
    	// A config bean is written as its name only. A nested map or list starts on a new line.
    	if(o instanceof ConfigBeanImpl)
    	{
    		sb.append(((ConfigBeanImpl)o).getName());
    	}
    	else if(o instanceof AttributeMapImpl)
    	{
    		sb.append("\r\n");
    		sb.append(((AttributeMapImpl)o).toXML());
    	}
    	else if(o instanceof AttributeListImpl)
    	{
    		sb.append("\r\n");
    		sb.append(((AttributeListImpl)o).toXML());
    	}
    	else
    	{
    		sb.append(Util.toString(o));
    	}
        sb.append("</").append(name).append(">\r\n");
    	return sb.toString();
    }

    /**
     * Returns a collatable attribute name for this list.
     * 
     * @return  A collatable name for this attribute list.
     *          Note that the name of <em>this</em> attribute isn't returned,
     *          it's the location of this list in the configuration.
     */
    public IConfigPath getAttributeName()
    {
        // The path is built from the top down. For example, a list at index 2 of a list held under
        // map attribute X ends with X then 2.
        IConfigPath attrName = null;

        if (m_parent != null)
        {
            if (m_parent instanceof AttributeMapImpl)
            {
                attrName = ((AttributeMapImpl)m_parent).getAttributeName();
                attrName.append(m_attributeName);
            }
            else
            {
                attrName = ((AttributeListImpl)m_parent).getAttributeName();
                // The position comes from indexOf(this), which matches by identity, so it is this
                // instance's current index. A path that includes a parent list therefore changes
                // when items before this list are inserted or removed.
                attrName.append(String.valueOf(((AttributeListImpl)m_parent).indexOf(this)));
            }
        }
        else
        {
            // With no parent, a new empty path is made on each call, so callers may append to the
            // result.
            attrName = new ConfigPathImpl();
        }
        return attrName;
    }

}
