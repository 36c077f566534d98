package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Map;

/**
 * Represents a map of properties.
 */
public interface IPropertyMap extends Map , Cloneable 
{
    /**
     * Clones this map to another map.
     *
     */
    public Object clone();
    
    /**
     * Retrieves a property. 
     *
     * @param key The requested key.
     *
     * @return The requested property value, or <b>null</b> if the key does not
     * exist in the property map.
     */
    public Object getProperty(String key);

    /**
     * Sets a property. 
     *
     * This method is provided as a convenience to set property values directly.
     *
     * @param key The key to set.
     * @param value The value to use.
     */
    public void setProperty(String key, Object value)
        throws ConfigServiceException;
    
    /**
     * Removes the property, returning the previous value if it exists.
     *
     * @param key The key to remove.
     *
     * @return The property value.
     */
    public Object removeProperty(String key)
        throws ConfigServiceException;
    
    /**
     * Retrieves all or some of the properties within this map.
     *
     * @param filter A filter indicating which properties to include, or null to
     * include all properties.
     *
     * @return A property map.
     */
    public IPropertyMap getProperties(INameSet filter);
 
    /**
     * Sets all the properties in the provided map. 
     *
     * @param properties The properties to set.
     */
    public void setProperties(IPropertyMap properties)
        throws ConfigServiceException;
    
    /**
     * Removes the set of properties, returning the previous values if they exist.  
     *
     * @param keys The keys to remove.
     *
     * @return The map of properties that were removed.
     */
    public IPropertyMap removeProperties(INameSet keys)
        throws ConfigServiceException;
    
    /**
     * Retrieves all property names within this map.
     *
     * @return The set of property names.
     */
    public INameSet getPropertyNames();
    
    /**
     * Fills the given Attribute Set from this map. 
     *
     * @param attributeSet The Attribute Set to fill.
     */
    public void toAttributeSet(IAttributeSet attributeSet) 
        throws ConfigServiceException;
}
