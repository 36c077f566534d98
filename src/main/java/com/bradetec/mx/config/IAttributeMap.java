package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IAttributeSet;

import java.util.Map;

/**
 * A map interface for holding string attribute values accessed by
 * a IConfigPath.
 *
 */
public interface IAttributeMap extends Map, Cloneable
{
    /**
     * Creates a deep clone of this attribute map. Note that all Attribute objects
     * contained in this map must be Cloneable.
     *
     * @return a deep copy clone of this attribute map.
     */
    Object clone();


    /**
     * Find and return a attribute object.
     * @param name the name of the attribute to find.
     * @return the object or null if not found.
     */
    Object getAttribute(String name);

    /**
     * Find and return the meta data of the attribute.
     * @param name the name of the attribute to find.
     * @return the object or null if not found.
     */
    IAttributeMetaData getAttributeMetaData(String name) throws ConfigAttributeException;

    /**
     * Add the specified value to the map associated with the name, this may be a path.
     * @param name the name to add the attribute. The identifier must be a valid
     *            attribute identifier (cannot have '.','/' or '*' chars).
     * @param value the value to add. The value must be a valid attribute type.
     *
     * @throws ConfigAttributeException throws when there is an error adding the value
     */
    void setAttribute(String name, Object value) throws ConfigAttributeException;

    /**
     * Remove the named attribute.
     * @param name the name of the attribute entry
     *
     * @return the attribute removed or null if not found
     *
     * @throws ConfigAttributeException when there is a problem removing the attribute
     */
    Object removeAttribute(String name) throws ConfigAttributeException;

    /**
     * Get an attribute using a Config Path
     *
     * @param attributePath the path of the attribute to get
     *
     * @return the attribute value if found at the path or null if not found
     *
     */
    Object getAttribute(IConfigPath attributePath);

    /**
     * Get the attribute meta Data using a Config Path
     *
     * @param attributePath the path of the attribute meta data to get
     *
     * @return the attribute meta data at the attribute path
     * or null if nothing is set at the attribute
     *
     */
    IAttributeMetaData getAttributeMetaData(IConfigPath attributePath) throws ConfigAttributeException;

    /**
     * Set an attribute value at a config path
     *
     * @param attributePath the path of the attribute
     * @param value the attribute value to set
     *
     * @throws ConfigAttributeException for errors or if the config path is invalid
     * or the path is not created
     */
    void setAttribute(
        IConfigPath attributePath,
            Object value)
            throws ConfigAttributeException;

    /**
     * Remove a attribute value
     *
     * @param attributePath the path of the attribute
     *
     * @return the attribute value removed or null if not found
     *
     * @throws ConfigAttributeException for errors or if the config path is invalid
     * or the path is not created
     */
    Object removeAttribute(IConfigPath attributePath)
            throws ConfigAttributeException;

    /**
     * Get attribute values using a INameSet
     *
     * @param names the set of names of the attribute values to get
     *
     * @return the set of attribute values as a subset of this map
     * or an empty map if no attributes found
     */
    IAttributeMap getAttributes(com.bradetec.mx.config.INameSet names);

    /**
     * Set the attributes.
     * The attributes are added to this map.
     *
     * @param attributes the set of attributes to set
     *
     * @throws ConfigAttributeException for errors or if the map contains paths and the
     * paths are invalid or not created
     */
    void setAttributes(IAttributeMap attributes)
            throws ConfigAttributeException;

    /**
     * Remove attributes
     *
     * @param names the names of the attribute to remove (these do not have to be paths)
     *
     * @return the map of the attributes removed or an empty map if none could be found
     *
     * @throws ConfigAttributeException for errors or if the map contains paths and the
     * paths are invalid or not created
     */
    IAttributeMap removeAttributes(INameSet names)
            throws ConfigAttributeException;

    /**
     * @return a set of all attribute names in this map.
     */
    INameSet getAttributeNames();

    /**
     * @return the AttributeDescription for this Map or null if not available
     */
    IAttributeDescription getAttributeDescription();

    /**
     * factory method to create attribute maps for this map from the attribute description of
     * this map. Sets the attributes default values as well if defined. The return value can then be
     * added to this map using the setAttribute(key, value) method.
     *
     * @param mapName a user level name for the map name that appears in exceptions - this can be null
     *
     * @return an attribute map set with default values created from the attribute description.
     * Note: maximal effort is made to create the attribute from the map descriptions but is it
     * not possible for this method to anticipate all possible failures - therefore it is caller's
     * responsibility to make certain that the map is valid if defaults are not valid values.
     */
    IAttributeMap createAttributeMap(String mapName) throws ConfigAttributeException;

    /**
     * factory method to create attribute lists for this map from the attribute description of
     * this map. Sets the attributes default values as well if defined. The return value can then be
     * added to this map using the setAttribute(key, value) method.
     *
     * @param listName a user level name for the List name that appears in exceptions - this can be null
     *
     * @return an attribute list set with default values created from the attribute description.
     * Note: maximal effort is made to create the attribute from the list descriptions but is it
     * not possible for this method to anticipate all possible failures - therefore it is caller's
     * responsibility to make certain that the list is valid if defaults are not valid values.
     */
    com.bradetec.mx.config.IAttributeList createAttributeList(String listName) throws ConfigAttributeException;

    /**
     * The validateComplete() method for Maps recursively calls validateComplete() for
     * all nested Maps in the Map, then validates this Map object.  Validation of
     * Map Objects used to consist solely of confirming that the destination Map
     * was a legal Object, but the new Attribute Description Schema defines
     * additional constraints on the content of Map Objects.  For example, a
     * Map Object may be defined to include a MinOccurs value greater than 1,
     * which means that this Map Object would not comply with the definition of
     * the Map unless it included at least MinOccurs entries.
     *
     * @throws ConfigAttributeException
     */
    public void validateComplete() throws ConfigAttributeException;

    /**
     * Serialize this object to a DS (MF) aware attribute set. For each Java Map entry in
     * the map, an matching entry is placed into supplied attributeSet.
     *
     * @param attributeSet attribute set to store serialize contents in
     */
    public void toAttributeSet(IAttributeSet attributeSet) throws ConfigAttributeException;

    /**
     * Should print out the XML fragment of a ConfigBean yielding:
     * <attribute name = "<name>" value="<value>"</attribute>
     *
     * <Attribute name="songs">
     *  <MapList>
     *   <Map>
     *    <Attribute name="title" value="Hello"/>
     *    <Attribute name="producer" value="Evil Music Producers Inc."/>
     *   </Map>
     *   <Map>
     *    <Attribute name="title" value="Goodbye"/>
     *    <Attribute name="producer" value="Small Independent Record Label"/>
     *   </Map>
     *  </MapList>
     * </Attribute>
     * @return an XML representation of the attribute tree rooted at this map.
     */
    String toXML();
}
