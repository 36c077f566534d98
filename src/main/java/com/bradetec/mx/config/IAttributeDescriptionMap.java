package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * A map interface for holding string attribute description values accessed by
 * a IConfigPath.
 *
 */
public interface IAttributeDescriptionMap extends IAttributeMap
{

    /**
     * Find and return a attribute object.
     * @param name the name of the attribute to find.
     * @return the object or null if not found.
     */
    IAttributeDescription getAttributeDescription(String name);

    /**
     * Add or set the named attribute value.
     * @param name the name of the attribute to set value.
     * @param value the value of the attribute
     *
     * @throws ConfigServiceException when there is a problem adding the attribute
     */
    void setAttributeDescription(String name, IAttributeDescription value)
            throws ConfigServiceException;

    /**
     * Remove the named attribute.
     * @param name the name of the attribute entry
     *
     * @return the attribute removed or null if not found
     *
     * @throws ConfigServiceException when there is a problem removing the attribute
     */
    IAttributeDescription removeAttributeDescription(String name)
            throws ConfigServiceException;

    /**
     * Get an attribute description using a Config Path
     *
     * @param attributePath the path of the attribute
     *
     * @return the attribute value if found at the path or null if not found
     *
     */
    IAttributeDescription getAttributeDescription(IConfigPath attributePath);

    /**
     * Set an attribute value at a config path
     *
     * @param attributePath the path of the attribute
     * @param value the attribute value to set
     *
     * @throws ConfigServiceException for errors or if the config path is invalid
     * or the path is not created
     */
    void setAttributeDescription(
        IConfigPath attributePath,
            IAttributeDescription value)
            throws ConfigServiceException;

    /**
     * Remove a attribute value
     *
     * @param attributePath the path of the attribute
     *
     * @return the attribute value removed or null if not found
     *
     * @throws ConfigServiceException for errors or if the config path is invalid
     * or the path is not created
     */
    IAttributeDescription removeAttributeDescription(IConfigPath attributePath)
            throws ConfigServiceException;

    /**
     * Get attribute values using a INameSet
     *
     * @param names the set of names of the attribute values to get
     *
     * @return the set of attribute values as a subset of this map
     * or an empty map if no attributes found
     */
    IAttributeDescriptionMap getAttributeDescriptions(com.bradetec.mx.config.INameSet names);

    /**
     * Set the attribute descriptions. The attribute descriptions are added to this map.
     *
     * @param descriptions the set of attributes to set
     *
     * @throws ConfigServiceException for errors or if the map contains paths and the
     * paths are invalid or not created
     */
    void setAttributeDescriptions(IAttributeDescriptionMap descriptions)
            throws ConfigServiceException;

    /**
     * Remove attributes
     *
     * @param names the names of the attribute to remove (these do not have to be paths)
     *
     * @return the map of the attributes removed or an empty map if none could be found
     *
     * @throws ConfigServiceException for errors or if the map contains paths and the
     * paths are invalid or not created
     */
    IAttributeDescriptionMap removeAttributeDescriptions(INameSet names)
            throws ConfigServiceException;

    /**
     * @return a set of all attribute names in this map.
     */
    INameSet getAttributeDescriptionNames();

    /**
     * Serialize all description objects to the equivalent property representation. For each
     * description a equivalent attribute is added to the supplied (empty)
     * attributeSet.
     * @param attributeSet attribute set to store properties in for serialization
     */
    void toAttributeSet(IAttributeSet attributeSet);
}
