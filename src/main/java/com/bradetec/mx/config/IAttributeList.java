package com.bradetec.mx.config;

import java.util.List;

/**
 *  This interface contains a list of attribute objects.
 *
 */

public interface IAttributeList extends List, Cloneable
{

    /**
     * Creates a deep clone of this attribute list. Note that all Attribute objects
     * contained in this list must be Cloneable.
     *
     * @return a deep copy clone of this attribute list.
     */
    Object clone();

    /**
     * Add the specified value to the end of the list
     * @param value the value to add. The value must be a valid attribute type.
     *
     * @throws ConfigAttributeException throws when there is an error adding the value
     */
    void addAttribute(Object value) throws ConfigAttributeException;

    /**
     * Add the specified value to the list at the index
     * @param index the index to place the value at in the list (shifts existing
     * to the right).
     * @param value the attribute to place in the list
     *
     * @throws ConfigAttributeException throws when there is an error adding the value
     */
    void addAttribute(int index, Object value) throws ConfigAttributeException;

    /**
     * Set the list attribute at the the given index with a value.
     * The existing value is discarded irreversibly.
     * @param index the index to place the value
     * @param value the value to set
     */
    void setAttribute(int index, Object value) throws ConfigAttributeException;

    /**
     * Get the attribute value at the specified index
     *
     * @param index the index of the attribute to get
     *
     * @return the attribute value at the index of the value
     *
     * @throws ConfigAttributeException for errors
     */
    public Object getAttribute(int index) throws ConfigAttributeException;

    /**
     * Get the attribute meta data at the specified index
     *
     * @param index the index of the attribute meta data to get
     *
     * @return the attribute meta data at the index
     * or null if none was set
     *
     * @throws ConfigAttributeException for errors
     */
    public IAttributeMetaData getAttributeMetaData(int index) throws ConfigAttributeException;

    /**
     * Remove the attribute value at the specified index
     * @param index the index to remove the map from.
     *
     * @return the value of the removed attribute at the index.
     *
     * @throws ConfigAttributeException when there is an error getting the map
     */
    Object removeAttribute(int index) throws ConfigAttributeException;

    /**
     * Remove the attribute value from the list of attributes.
     * @param value the value to remove from the list
     *
     * @return true if an instance of the value was found and removed
     *
     * @throws ConfigAttributeException when there is an error getting the map
     */
    boolean removeAttribute(Object value) throws ConfigAttributeException;


    /**
     * Setting an attribute using this object type is not allowed
     */
    void setAttribute(IConfigPath configPath, Object value) throws ConfigAttributeException;


    /**
     * Get an attribute using a Config Path
     *
     * @param configPath the path of the attribute to get
     *
     * @return the attribute value if found at the path or null if not found
     *
     */
    Object getAttribute(IConfigPath configPath) throws ConfigAttributeException;

    /**
     * Get the attribute meta data using a Config Path
     *
     * @param configPath the path of the attribute meta data to get
     *
     * @return the attribute meta data at the attribute path
     * or null if nothing is set at the attribute
     *
     */
    IAttributeMetaData getAttributeMetaData(IConfigPath configPath) throws ConfigAttributeException;

    /**
     * Remove an attribute value
     *
     * @param configPath the path of the attribute to remove
     *
     * @return the attribute value removed or null if not found
     *
     * @throws ConfigAttributeException for errors or if the config path is invalid
     */
    Object removeAttribute(IConfigPath configPath) throws ConfigAttributeException;


    /**
     * Add any attributes in the supplied list to this list.
     * The added list is appended to the end of this list.
     */
    void addAttributes(IAttributeList otherList) throws ConfigAttributeException;

    /**
     * Add any attributes in the supplied list to this list.
     * The added list is inserted at the supplied index
     */
    void addAttributes(int index, IAttributeList otherList) throws ConfigAttributeException;

    /**
     * Remove any of the attributes in the supplied list from this list if they
     * are present.
     */
    boolean removeAttributes(IAttributeList otherList) throws ConfigAttributeException;
    
    /**
     * @return the AttributeDescription for this list or null if not available
     */
    IAttributeDescription getAttributeDescription();

    /**
     * factory method to create attribute maps for this list from the attribute description of
     * the list. Sets the attributes default values as well if defined. The return value can then be
     * added to this list using the addAttribute(value) method.
     *
     * @param mapName a user level name for the Map name that appears in exceptions - this can be null
     *
     * @return an attribute map set with default values created from the attribute description.
     * Note: maximal effort is made to create the attribute from the map descriptions but is it
     * not possible for this method to anticipate all possible failures - therefore it is caller's
     * responsibility to make certain that the map is valid if defaults are not valid values.
     */
    IAttributeMap createAttributeMap(String mapName) throws ConfigAttributeException;

    /**
     * factory method to create attribute lists for this list from the attribute description of
     * the list. Sets the attributes default values as well if defined. The return value can then be
     * added to this list using the addAttribute(value) method.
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
     * Validates that this list contains at least as many values as defined in its metadata
     * "minOccurs" Property if it has been defined, else just returns.
     *
     * @throws ConfigAttributeException if there are an insufficient number of values
    */
    void validateComplete() throws ConfigAttributeException;

    /**
     * Serialize this object to a DS (MF) aware attribute list. For each Java List entry in
     * the list, an matching entry is placed into supplied attributelist.
     * Deeply copies the elements to the AttributeList.
     *
     * @param attributeList attribute list to store serialize contents in
     */
    public void toDSAttributeList(com.bradetec.mf.common.config.IAttributeList attributeList) throws ConfigAttributeException;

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
     * @return an XML representation of the attribute tree rooted at this list.
     */
    String toXML();

}
