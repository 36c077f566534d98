/*
 * Keeps attribute descriptions in a HashMap keyed by name, optionally mirrored into a backing
 * IAttributeSet store. While the store reference is non-null, each String- or path-based set and
 * remove call also writes it or deletes from it. Path-based calls handle a one-component path here
 * and pass longer paths, minus their first component, to the nested map of the description that
 * component names. The overridden put and putAll validate every key and value through Util and
 * turn checked failures into ConfigServiceRuntimeException. toAttributeSet attaches a store and
 * writes every entry into it; clone detaches the store.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeDescriptionMap;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.INameSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttributeDescriptionMapImpl extends HashMap implements IAttributeDescriptionMap
{
	/**
	 * Backing store for the entries; null means changes stay in memory only, and each mutator
	 * checks it before touching the store. clone clears it and toAttributeSet sets it.
	 */
	protected IAttributeSet		m_attributeDescriptionsDSSet;
	protected ConfigServer m_configServer = null;
// constructors
	public AttributeDescriptionMapImpl (ConfigServer configServer)
	{
		m_configServer = configServer;
	}
    /**
     * Loads every child set of the store, wrapping each one in an AttributeDescriptionImpl under
     * its attribute name.
     */
    public AttributeDescriptionMapImpl (IAttributeSet attributeDescriptionsDSSet, ConfigServer configServer)
    {
		m_configServer = configServer;
		m_attributeDescriptionsDSSet = attributeDescriptionsDSSet;
		
        // we populate our internal HashMap with the descriptions from the config, 
		// so that all our local methods will access the contents

		HashMap attributeDescriptionsHashMap = attributeDescriptionsDSSet.getAttributes();
        for (Iterator itr = attributeDescriptionsHashMap.keySet().iterator(); itr.hasNext(); ) 
        {	
			String attributeName = (String)itr.next();
            IAttributeSet attributeSet = (IAttributeSet)attributeDescriptionsHashMap.get(attributeName);
 
            // Goes through the overridden put, so an invalid name or value makes the constructor
            // throw ConfigServiceRuntimeException.
            put(attributeName, new AttributeDescriptionImpl(attributeSet, this.m_configServer));
        }
    }

// local methods
	public String toString()
	{
		return toString(0);
	}
    /**
     * Indents by four spaces per depth level, so depth 2 puts eight spaces before each key.
     * Entries are joined with no separator, in HashMap iteration order. Every value must be an
     * AttributeDescriptionImpl, or the cast throws ClassCastException.
     */
    public String toString (int depth)
    {
        StringBuffer buf = new StringBuffer();
		StringBuffer indent = new StringBuffer();
				
		for (int i=0; i<depth; i++)
		{
			indent.append("    ");
		}

		String prefix = indent.toString();

        Iterator it = keySet().iterator();

        while (it.hasNext())
        {
          String key = (String) it.next();
          IAttributeDescription value = getAttributeDescription(key);
          String valueString = ((AttributeDescriptionImpl) value).toString(depth);
		  buf.append(prefix).append(key + " " + valueString);
        }

        return buf.toString();
    }
    
    // Clone
    public Object clone ()
    {
        try
        {
            // HashMap.clone gives a shallow copy, so the clone starts with the same description
            // objects as this map.
            AttributeDescriptionMapImpl clone = (AttributeDescriptionMapImpl)super.clone();

			// the clone does not point at the DS, or at least there is no reason to
			// until after the first write
			clone.m_attributeDescriptionsDSSet = null;

            // The store is already null here, so each call only re-puts the existing description
            // through the validating put. The description objects are shared, not copied.
            for (Iterator itr = getAttributeDescriptionNames().iterator(); itr.hasNext();)
            {
                String name = (String)itr.next();
                
                clone.setAttributeDescription(name, getAttributeDescription(name));
            }

            return clone;
        }
        catch (ConfigServiceException x)
        {
            // clone cannot declare a checked exception, so the failure is rethrown unchecked.
            throw new ConfigServiceRuntimeException("adm-clone-failed", x);
        }
    }
    
  // IAttributeDescriptionMap related methods
    public IAttributeDescription getAttributeDescription (String name)
    {
        return (IAttributeDescription)this.get(name);
    }
    /**
     * The store is written before the map, so if createAttributeSet or toAttributeSet throws, the
     * map keeps its old entry. Any exception, including a validation failure from put, comes out
     * as ConfigAttributeException.
     */
    public void setAttributeDescription (String name, IAttributeDescription attributeDescription)
    	throws ConfigAttributeException
    {
        try
        {
            // It is very important that we try and write to the DS first, before we update
            // our internal HashMap of AttributeDescription's

            if (m_attributeDescriptionsDSSet != null)
            {
				IAttributeSet dsAttribute = m_attributeDescriptionsDSSet.createAttributeSet(name);

				attributeDescription.toAttributeSet(dsAttribute);
			}

			// only if this succeeds, put it in our internal HashMap
			this.put(name, attributeDescription);
        } 
        catch (Exception x)
        {
            throw new ConfigAttributeException(new ConfigPathImpl(name), "adm-set-attr-desc-failed", x);
        }
    }
    public IAttributeDescription removeAttributeDescription (String name)
    	throws ConfigAttributeException
    {
		IAttributeDescription attributeDescription = null;
		    
        // The map entry goes first, so if the store delete then fails, the entry is already gone
        // from the map when the exception is thrown.
        attributeDescription = (IAttributeDescription)this.remove(name);

		try
		{
			if (m_attributeDescriptionsDSSet != null)
			{
				m_attributeDescriptionsDSSet.deleteAttribute(name);
			}
		} 
		catch (Exception x)
		{
			throw new ConfigAttributeException(new ConfigPathImpl(name), "adm-remove-attr-desc-failed", x);
		}
            
        return attributeDescription;
	}
    /**
     * Resolves recursively. For components [a, b], a is looked up here, then a's nested map
     * resolves [b]. An empty path or an unknown first component gives null.
     */
    public IAttributeDescription getAttributeDescription (IConfigPath path)
    {
		IAttributeDescription retVal = null;
	
        switch (path.size()) 
        {
			case 0:
				break;
			case 1:
				retVal = 
					(IAttributeDescription)this.get(path.getLastComponent());
				break;
			default:
				IAttributeDescription attributeDescription = 
					getAttributeDescription(path.getFirstComponent());
				
				if (attributeDescription != null)
				{
					retVal = 
						attributeDescription.getAttributeDescriptions().getAttributeDescription(
						path.subPath(1));
				}
				break;
		}

		return(retVal);
    }
    public void setAttributeDescription (IConfigPath path, IAttributeDescription attributeDescription)
    	throws ConfigAttributeException
    {
		try
		{
			// Same recursion as the lookup. An empty path, or a first component that is not
			// present, does nothing. A failure thrown by the inner catch is caught again by the
			// outer catch and wrapped a second time with the same path.
			switch (path.size()) 
			{
				case 0:
					break;
				case 1:
					try
					{
						if (m_attributeDescriptionsDSSet != null)
						{
							IAttributeSet dsAttribute =
								m_attributeDescriptionsDSSet.createAttributeSet(path.getLastComponent());

							attributeDescription.toAttributeSet(dsAttribute);
						}

						// only if this succeeds, put it in our internal HashMap
						this.put(path.getLastComponent(), attributeDescription);
					} 
					catch (Exception x)
					{
						throw new ConfigAttributeException(path, "adm-set-attr-desc-cp-failed", x);
					}
					
					break;
				default:
					IAttributeDescription firstComponentDescription = 
						getAttributeDescription(path.getFirstComponent());
				
					if (firstComponentDescription != null)
					{
						firstComponentDescription.getAttributeDescriptions().setAttributeDescription(
							path.subPath(1), attributeDescription);
					}
					
					break;
			}
		} 
		catch (Exception x)
		{
			throw new ConfigAttributeException(path, "adm-set-attr-desc-cp-failed", x);
		}
    }
    public IAttributeDescription removeAttributeDescription (IConfigPath path)
    	throws ConfigAttributeException
    {
		IAttributeDescription retVal = null;
	
        try
		{
	        switch (path.size()) 
			{
				case 0:
					break;
				case 1:
					// As in the String overload, the map entry is removed before the store delete
					// is tried.
					retVal = (IAttributeDescription)this.remove(path.getLastComponent());
					
					try
					{
						if (m_attributeDescriptionsDSSet != null)
						{
							m_attributeDescriptionsDSSet.deleteAttribute(path.getLastComponent());
						}
					} 
					catch (Exception x)
					{
						throw new ConfigAttributeException(path, "adm-remove-attr-desc-cp-failed", x);
					}
					break;
				default:
					IAttributeDescription attributeDescription = 
						getAttributeDescription(path.getFirstComponent());
						
					if (attributeDescription != null)
					{
						retVal = 
							attributeDescription.getAttributeDescriptions().removeAttributeDescription(
								path.subPath(1));
					}
					
					break;
			} 
		}
		catch (Exception x)
		{
			throw new ConfigAttributeException(path, "adm-remove-attr-desc-cp-failed", x);
		}

		return(retVal);
    }
    /**
     * Builds a new map with no store, so changes to the result never reach the store. Each name is
     * copied with whatever get returns for it.
     */
    public IAttributeDescriptionMap getAttributeDescriptions (INameSet names)
    {
		IAttributeDescriptionMap attributeDescriptionMap = new AttributeDescriptionMapImpl(m_configServer);

		for (Iterator itr = names.iterator(); itr.hasNext();)
		{
			String key = (String)itr.next();
				
			attributeDescriptionMap.put(key, get(key));
		}
 	
        return (attributeDescriptionMap);
    }
	/**
	 * Each entry is written to the store and this map in turn. A failure stops the loop and leaves
	 * the earlier names already written, before the final putAll is reached.
	 */
	public void setAttributeDescriptions (IAttributeDescriptionMap attributeDescriptionMap)
		throws ConfigAttributeException
	{
		// Notice that we duplicate setAttribitueDescription(String, IAttributeDescription())
		// and iterate through not-ours Names and Descriptions
		for (Iterator itr = attributeDescriptionMap.getAttributeDescriptionNames().iterator(); itr.hasNext();)
		{
			String name = (String)itr.next();

			setAttributeDescription(name, attributeDescriptionMap.getAttributeDescription(name));
		}

		// Only if successful above, do we actually update our AttributeDescriptionMap.
		super.putAll(attributeDescriptionMap);
	}
    /**
     * For each name: remove from the map, delete from the store, then record it in the result. A
     * store failure stops the loop, and the names before it stay removed.
     */
    public IAttributeDescriptionMap removeAttributeDescriptions (INameSet names)
    	throws ConfigAttributeException
    {
		IAttributeDescriptionMap attributeDescriptionsRemoved = new AttributeDescriptionMapImpl(m_configServer);

		// Notice that we duplicate removeAttributeDescription(String, IAttributeDescription())
		// and iterate through Names
        for (Iterator itr = names.iterator(); itr.hasNext();)
        {
            String name = (String) itr.next();
            Object attributeDescriptionRemoved = this.remove(name);

			// Remove from the DS
			
			try
			{
				if (m_attributeDescriptionsDSSet != null)
				{
					m_attributeDescriptionsDSSet.deleteAttribute(name);
				}
			}
			catch (Exception x)
			{
				throw new ConfigAttributeException(new ConfigPathImpl(name), "adm-remove-attr-descs-failed", x);
			}

			// only if this succeeds, put it in the returned map
            attributeDescriptionsRemoved.put(name, attributeDescriptionRemoved);
        }

        return attributeDescriptionsRemoved;
    }
    public INameSet getAttributeDescriptionNames ()
    {
        // Builds a fresh NameSetImpl from the current keys on every call.
        INameSet nameSet = new NameSetImpl();
        
		nameSet.addAll(keySet());
		
		return (nameSet);
    }

  // IAttributeMap related methods
    public Object getAttribute (String name)
    {
          return (getAttributeDescription(name));
    }
    /**
     * No metadata is kept for descriptions, so the result is null for every name.
     */
    public IAttributeMetaData getAttributeMetaData (String name)
    	throws ConfigAttributeException
    {
        return null;
    }
    public void setAttribute (String name, Object attribute)
    	throws ConfigAttributeException
    {
        // Only IAttributeDescription values are accepted. Any other object, including null, is
        // rejected before the store is touched.
        if (!(attribute instanceof IAttributeDescription))
            throw new ConfigAttributeException(new ConfigPathImpl(name) , "adm-set-attr-invalid-type");
        setAttributeDescription(name, (IAttributeDescription)attribute);
    }
    public Object removeAttribute (String name)
    	throws ConfigAttributeException
    {
		try
		{
			// Unlike removeAttributeDescription, the store is deleted first here, so a store
			// failure leaves the map entry in place.
			if (m_attributeDescriptionsDSSet != null)
			{
				m_attributeDescriptionsDSSet.deleteAttribute(name);
			}
		} 
		catch (Exception x)
		{
			throw new ConfigAttributeException(new ConfigPathImpl(name), "adm-remove-attr-failed", x);
		}
    	
    	return (this.remove(name));
    }
    /**
     * Returns null for every path; path lookups go through getAttributeDescription(IConfigPath).
     */
    public Object getAttribute (IConfigPath path)
    {
		return null;
    }
    public IAttributeMetaData getAttributeMetaData (IConfigPath path)
    	throws ConfigAttributeException
    {
		return (null);
    }
    public void setAttribute (IConfigPath path, Object attribute)
    	throws ConfigAttributeException
    {
    	// we cant, elements are local attribute descriptions
    }
    public Object removeAttribute (IConfigPath path)
    	throws ConfigAttributeException
    {
		return (null);
    }
    public IAttributeMap getAttributes (INameSet names)
    {
		return getAttributeDescriptions (names);
    }
    public void setAttributes (IAttributeMap attributes)
    	throws ConfigAttributeException
    {
		// The argument must be an IAttributeDescriptionMap, or the cast throws ClassCastException.
		setAttributeDescriptions ((IAttributeDescriptionMap)attributes);
    }
    public IAttributeMap removeAttributes (INameSet names)
    {
        // Unlike removeAttributeDescriptions, the result is a plain AttributeMapImpl and failures
        // are wrapped unchecked. The first failure ends the loop, and the names before it stay
        // removed.
        IAttributeMap attributesRemoved = new AttributeMapImpl(m_configServer);

        try
        {
			for (Iterator itr = names.iterator(); itr.hasNext();)
			{
				String name = (String) itr.next();
				Object o = this.remove(name);
				
				if (m_attributeDescriptionsDSSet != null)
				{
					m_attributeDescriptionsDSSet.deleteAttribute(name);
				}

				attributesRemoved.put(name, o);
			}
		} 
		catch (Exception x)
		{
			throw new ConfigServiceRuntimeException("adm-remove-attrs-failed", x);
		}

        return attributesRemoved;
    }
    public INameSet getAttributeNames ()
    {
        return (getAttributeDescriptionNames());
    }
	
//  implementation related methods
    public IAttributeDescription getAttributeDescription ()
    {
    	// none for this level of containment

        return (null);
    }
    /**
     * No checks are made, so this always completes.
     */
    public void validateComplete()
    	throws ConfigAttributeException
    {
		return;
    }
    
  // IConfigSimpleType
    public void toAttributeSet (IAttributeSet attributeSet)
    {
		// first write into ourselves
		m_attributeDescriptionsDSSet = attributeSet;
		
		// walk our attribute hasmap and set 
		for (Iterator itr = getAttributeDescriptionNames().iterator(); itr.hasNext();)
		{
			// The store was attached before this loop, so later mutators write through to it even
			// if one entry here fails. Each entry gets a child set created under its name and
			// writes itself into it.
			String name = (String)itr.next();
			
			try
			{
				IAttributeSet dsAttributeSet = attributeSet.createAttributeSet(name);
				
				getAttributeDescription(name).toAttributeSet(dsAttributeSet);
			}
			catch (Exception x)
			{
				throw new ConfigServiceRuntimeException("adm-to-attr-set-failed", x);
			}
        }
    }
    public IAttributeMap createAttributeMap (String name)
    	throws ConfigAttributeException
    {
        // The name is ignored; the result is always a new, empty map with no store.
        return new AttributeDescriptionMapImpl(m_configServer);
    }
    public IAttributeList createAttributeList (String name)
    	throws ConfigAttributeException
    {
    	// Always throws, for every name.
    	throw new ConfigAttributeException(new ConfigPathImpl(name), "adm-create-attr-list-not-supported");
    }
    
  // IXMLable 
    public String toXML ()
    {
        return (null);
    }  
    public boolean equals(Object o)
    { 
        // Identity comparison: two distinct maps holding the same entries are not equal.
        return o == this; 
    }
    
    // Map
    
    public Object put(Object name, Object value) throws ConfigServiceRuntimeException
    {
        try
        {
            // The values that Util returns after validating the key and value are the ones stored.
            // The checked exception is rethrown unchecked, as Map.put allows no checked
            // exceptions.
            return super.put(Util.validateAttributeDescriptionName(name), Util.validateAttributeDescriptionValue(value));
        }
        catch (ConfigServiceException x)
        {
            throw new ConfigServiceRuntimeException(x);
        }
    }

    public void putAll(Map map) throws ConfigServiceRuntimeException
    {
        for (Iterator i= map.entrySet().iterator(); i.hasNext(); )
        {
            try
            {
                // Entries are validated one at a time, so an invalid entry stops the loop and the
                // entries before it stay in the map.
                Map.Entry e= (Map.Entry)i.next();
                super.put(Util.validateAttributeDescriptionName(e.getKey()), Util.validateAttributeDescriptionValue(e.getValue()));
            }
            catch (ConfigServiceException x)
            {
                throw new ConfigServiceRuntimeException(x);
            }
        }
    }
}
