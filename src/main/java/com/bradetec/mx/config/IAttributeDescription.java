package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * Objects implementing this interface encapsulate information about an attributes data
 * type, descriptive documentation and validation rules used in to determine whether
 * an attribute is valid.<p>
 *
 * IAttributeDescription instances are used by IConfigType instances to contain
 * information about each of the types attributes.<p>
 *
 * The attribute description elements are esssentially the SOAP XML schema "simpleType"
 * elements broken out into a composition of simple objects instead of just string values.
 * However, the schema elements are converted to and from the XML Schema string representation
 * when the object is {@link com.bradetec.mx.config.IConfigType serialized} as an {@link com.bradetec.mx.config.IConfigBean instance}
 *
 */
public interface IAttributeDescription extends Cloneable
{

    /**
     * Deep clone the object description.
     * All of the attribute maps are cloned but the stored classes and property values
     * are not (i.e. they are not Cloneable)
     * @return a deep clone of the description.
     */
    Object clone();

    /**
     * @return a description of the attribute or null if not set
     * This represents the XMLSchema "documentation" element for a type.
     */
    String getDescription();

    /**
     * Set the class description of the attribute.
     * @param description the attribute description
     */
    void setDescription(String description);

    /**
     * @return the java class of the attribute value.
     */
    Class getType();

    /**
     * Set the java class type of the attribute
     *
     * @param type the java class type.
     *
     */
    void setType(Class type);

    /**
     * @return a snapshot clone of the current properties.
     */
    IPropertyMap getProperties();

    /**
     * Set the property map.
     * @param otherMap the map to substitute for the existing properties
     */
    void setProperties(IPropertyMap otherMap);

    /**
     * Find and return a property object.
     * @param name the name of the property to find.
     * @return the property object or null if not found.
     */
    Object getProperty(String name);

    /**
     * Add or set the internal property name to value.
     * @param name the property name
     * @param value the property value
     *
     * @throws ConfigServiceException when there is a problem adding the property
     */
    void setProperty(String name, Object value) throws ConfigServiceException;

    /**
     * Remove the name property entry
     * @param name the property to be removed
     *
     * @return the value of the property removed or null if not found
     *
     * @throws ConfigServiceException for errors
     */
    Object removeProperty(String name) throws ConfigServiceException;

    /**
     * @return a snapshot clone of the current attribute descriptions.
     */
    IAttributeDescriptionMap getAttributeDescriptions();

    /**
     * Set the attribute description map.
     * @param otherMap the map to substitute for the existing attribute descriptions
     */
    void setAttributeDescriptions(IAttributeDescriptionMap otherMap);

    /**
     * Find and return a attribute description object.
     * @param name the name of the attribute description object to find.
     * @return the attribute description object or null if not found.
     */
    IAttributeDescription getAttributeDescription(String name);

    /**
     * Add or set the internal attribute name to description.
     * @param name the attribute name
     * @param attributeDescription the attribute description
     *
     * @throws ConfigServiceException when there is a problem adding the attribute description
     */
    void setAttributeDescription(String name, IAttributeDescription attributeDescription)
            throws ConfigServiceException;

    /**
     * Remove the name attribute description entry
     * @param name the attribute description to be removed
     *
     * @return the value of the attribute description removed or null if not found
     *
     * @throws ConfigServiceException for errors
     */
    IAttributeDescription removeAttributeDescription(String name)
            throws ConfigServiceException;

    /**
     * Get an attribute description using a Config Path
     * @param configPath the path of the attribute description
     * @return the attribute description at the config path
     *
     */
    IAttributeDescription getAttributeDescription(IConfigPath configPath);

    /**
     * Set an attribute description at a config path
     * @param configPath the path of the attribute description
     * @param attributeDescription the attribute description to set
     *
     * @throws ConfigServiceException for errors or if the config path is invalid
     */
    void setAttributeDescription(IConfigPath configPath, IAttributeDescription attributeDescription)
            throws ConfigServiceException;

    /**
     * Remove a attribute description
     * @param configPath the path of the attribute description
     *
     * @return the value of the attribute description removed or null if not found
     *
     * @throws ConfigServiceException for errors or if the config path is invalid
     */
    IAttributeDescription removeAttributeDescription(IConfigPath configPath)
            throws ConfigServiceException;

    /**
     * Validate the attribute value represented by the String conforms to this type.
     * The validation is performed by converting the string to the description type via
     * xml schema conversions and then checking the value via {@link #validate(Object)}
     *
     * @param value the value as a String to validate against this types schema definition
     * @returns the value as the type defined by getType() if it validated otherwise
     * an exception is thrown with a description of the error
     *
     * @throws ConfigServiceException raised if the string can't be validated
     */
    Object validate(String value) throws ConfigServiceException;

    /**
     * Validates the Object Value set of this instance.
     *
     * @throws ConfigServiceException raised if the attribute value isn't valid
     */
    void validate(Object value) throws ConfigServiceException;

    /**
     * Serialize this object description to the equivalent property representation.
     * For each property in the description, an equivalent attribute is added to the
     * supplied (empty) attributeSet.
     *
     * @param attributeSet - place to store serialized properties - might already contain other att
     */
    void toAttributeSet(IAttributeSet attributeSet);


    ////////////////////////////////////////////////////////////////////////////////////////
    // Property constants and accessors.
    //
    // These are the internal XML schema type hierarchy values caught in the description.
    //
    // The Properties have the following classes and are set by the XMLSchema values
    // contained in the given property
    // Property                     Java Class                      Example
    // mx.config.unenumMap          String []                       "##any"
    // mx.config.nillable           Boolean
    // mx.config.fixed              String                          "value"
    // mx.config.default            String                          "value"
    // mx.config.minOccurs          Long                            1234
    // mx.config.maxOccurs          Long                            1234 | LENGTH_UNBOUNDED (-1L)
    // mx.config.whiteSpace         Long                            WHITESPACE_PRESERVE (0L) |
    //                                                              WHITESPACE_REPLACE (1L)  |
    //                                                              WHITESPACE_COLLAPSE (2L)
    // mx.config.length             Long                            1234
    // mx.config.minLength          Long                            1234
    // mx.config.maxLength          Long                            1234
    // mx.config.totalDigits        Long                            1234
    // mx.config.fractionDigits     Long                            1234
    // mx.config.pattern            IConfigPath                     (".")
    // mx.config.regex.pattern      String                          "A(B|C)"
    // mx.config.regex.options      String                          "i"
    // mx.config.enumeration        String[]                        ("one","two")
    // mx.config.maxInclusive       Object (same type as attribute) 74.6
    // mx.config.maxExclusive       Object (same type as attribute) 74.6
    // mx.config.minExclusive       Object (same type as attribute) 74.6
    // mx.config.minInclusive       Object (same type as attribute) 74.6
    ////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Property definition
     * {@link #UNENUM_MAP_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>String[]</em>
     * <p>
     * A map of unregistered enum values that are acceptable values for the attribute. If this map is
     * not specified then only those explicity enum values listed for the attribute in the
     * ConfigTypeDef will be allowed.
     */
    static public final String UNENUM_MAP_PROPERTY = "mx.config.unenumMap";

    /**
     * Property definition
     * {@link #NILLABLE_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>Boolean</em> <br>
     * <br>
     * Whether an instance may have a nil value if the type is Object
     *
     */
    static public final String NILLABLE_PROPERTY = "mx.config.nillable";

    /**
     * Property definition
     * {@link #FIXED_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>Object (Attribute type)</em>
     * <p>
     * The value the attribute must be
     */
    static public final String FIXED_PROPERTY = "mx.config.fixed";

    /**
     * Property definition
     * {@link #DEFAULT_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>Object (Attribute type)</em>
     * <p>
     * The default value for the attribute - used when a value isn't provided.
     */
    static public final String DEFAULT_PROPERTY = "mx.config.default";

    /**
     * Property definition
     * {@link #MIN_OCCURS_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>Long</em> <br>
     * <br>
     * The minimum number of child elements of the type.
     * The values specified by the constraining facets maxOccurs and a minOccurs must not conflict,
     * i.e. minOccurs must not be greater than maxOccurs.
     */
    static public final String MIN_OCCURS_PROPERTY = "mx.config.minOccurs";

    /**
     * Property definition
     * {@link #MAX_OCCURS_PROPERTY}<br>
     * <br>
     * <b>class</b> - <em>Long</em> <br>
     * <br>
     * The maximum number of child elements of the type.
     * The values specified by the constraining facets maxOccurs and a minOccurs must not conflict,
     * i.e. minOccurs must not be greater than maxOccurs.
     */
    static public final String MAX_OCCURS_PROPERTY = "mx.config.maxOccurs";

    /** A minLength or maxLength value of unbounded. */
    final static public Long LENGTH_UNBOUNDED = new Long(-1);

    /**
     * Property definition
     * {@link #WHITESPACE_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * Whether white space should be preserved or normalized to space characters, or
     * whether contiguous sequences of them also need to be converted to a single space.
     */
    static public final String WHITESPACE_FACET = "mx.config.whiteSpace";
    /**
     * Values for WHITESPACE_FACET. They are built with new Long, so they are separate objects from
     * any Long.valueOf result. Compare facet values with equals() and never with ==.
     */
    static final public Long WHITESPACE_PRESERVE = new Long(0);
    /**
     * In XML Schema terms, each tab, line feed or carriage return becomes a single space.
     */
    static final public Long WHITESPACE_REPLACE = new Long(1);
    /**
     * This replaces as above, then collapses runs of spaces to one and drops leading and trailing
     * spaces.
     */
    static final public Long WHITESPACE_COLLAPSE = new Long(2);

    /**
     * Property definition
     * {@link #LENGTH_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * The exact number of units of length. For example, the Specifies the number of characters.
     */
    static final public String LENGTH_FACET = "mx.config.length";

    /**
     * Property definition
     * {@link #MIN_LENGTH_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * The minimum number of units of length. For example, the minLength constraining facet specifies
     * that a value must contain at least the specified number of characters (or bytes for binary types).
     */
    static final public String MIN_LENGTH_FACET = "mx.config.minLength";

    /**
     * Property definition
     * {@link #MAX_LENGTH_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * The maximum number of units of length. For example, maxLength specifies that a value can have
     * at most the specified number of characters (or bytes for binary types).
     */
    static final public String MAX_LENGTH_FACET = "mx.config.maxLength";

    /**
     * Property definition
     * {@link #TOTAL_DIGITS_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * Specifies the number of digits in any value for a numeric type. It represents an upper limit
     * for the total number of integer and decimal digits in the attribute value. You must specify a
     * positive non-zero integer for the value for totalDigits.
     */
    static final public String TOTAL_DIGITS_FACET = "mx.config.totalDigits";

    /**
     * Property definition
     * {@link #FRACTION_DIGITS_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * The maximum number of digits in the fractional part of a numeric quantity;
     * For example, sets the maximum number of digits in the decimal portion of a float.
     */
    static final public String FRACTION_DIGITS_FACET = "mx.config.fractionDigits";

    /**
     * Property definition
     * {@link #PATTERN_FACETS}<br>
     * <br>
     * <b>class</b> Contains attribute description names of sub properties
     * of the individual pattern properties
     * {@link #PATTERN_REGEX}, {@link #PATTERN_OPTION}<br>
     * <br>
     * Contains a pattern description for the POSIX pattern consisting of the expression
     * and its options.
     *
     * Pattern value specified by a
     * {@link javax.xml.soap.Name} Regular expression language used is the POSIX Pattern
     * language defined by <br>
     * <br>
     * {@link java.util.regex.Pattern#compile(java.lang.String)},
     * <br>
     * Note that the matching algorithm follows a Leftmost longest semantics which differs from the XMLSchema match semantics.
     * <br>
     * Example:
     * <pre>
     *         Property[0] =
     *          PATTERN_REGEX = "( .{};|\\p{NoName})*"
     *          PATTERN_OPTIOS = "xi"
     * </pre>
     *   would disallow any space (' '), '{', '}', etc... also does a case insensitive comparison <br>
     *   <br>
     *   So the value "tires:type":"Steel" would be rejected (since two spaces occur)
     *      the value "tires:type":"STEEL" is accepted.
     */
    static final public String PATTERN_FACETS = "mx.config.pattern";
        /**
         * This name and PATTERN_OPTION are sub-property names inside each PATTERN_FACETS entry,
         * not top-level properties. The indentation has no meaning to Java, since both are
         * ordinary interface constants. The value is the regular expression string, for example
         * "A(B|C)".
         */
        static final public String PATTERN_REGEX = "mx.config.regex.pattern";
        /**
         * The value is the options string for the pattern, for example "i".
         */
        static final public String PATTERN_OPTION = "mx.config.regex.options";


    /**
     * Property definition
     * {@link #EMUMERATION_FACET}<br>
     * <br>
     * <b>class</b> - <em>Long</em>
     * <br>
     * The values of the attribute HAVE to be of the appropriate type to match the attribute it enumerates.
     * <br>
     * <br>
     * The Enumeration is represented as an array of multiple enumerated values/
     */
    static final public String EMUMERATION_FACET = "mx.config.enumeration";

    /**
     * Property definition
     * {@link #MAX_INCLUSIVE_FACET}<br>
     * <br>
     * <b>class</b> - <em>same class as the attribute</em>
     * <br>
     * A fixed upper limit for values of type integer, float, and double.
     * The property value type must be the same as the attribute type.
     *
     */
    static final public String MAX_INCLUSIVE_FACET = "mx.config.maxInclusive";

    /**
     * Property definition
     * {@link #MAX_EXCLUSIVE_FACET}<br>
     * <br>
     * <b>class</b> - <em>same class as the attribute</em>
     * <br>
     * The exclusive upper limit for values of type integer, float, and double; maxInclusive is the
     * lower limit. The property value type must be the same as the attribute type.
     */
    static final public String MAX_EXCLUSIVE_FACET = "mx.config.maxExclusive";

    /**
     * Property definition
     * {@link #MIN_EXCLUSIVE_FACET}<br>
     * <br>
     * <b>class</b> - <em>same class as the attribute</em>
     * <br>
     * The exclusive lower limit for values of type integer, float, and double; minInclusive is
     * its corresponding inclusive lower limit. The property value type must be the same as the attribute type.
     */
    static final public String MIN_EXCLUSIVE_FACET = "mx.config.minExclusive";

    /**
     * Property definition
     * {@link #MIN_INCLUSIVE_FACET}<br>
     * <br>
     * <b>class</b> - <em>same class as the attribute</em>
     * <br>
     * The lower limit for integer, float, and double types. This limit is inclusive,
     * and is called minInclusive. The exclusive lower limit is called minExclusive.
     * The property value type must be the same as the attribute type.
     */
    static final public String MIN_INCLUSIVE_FACET = "mx.config.minInclusive";

    /**
     * Property definition
     * {@link #SCHEMA_TYPE_NAME}<br>
     * <br>
     * <b>class</b> - <em>String</em>
     * <br>
     * The schema/XML type description. This must be specified if the attribute type is a custom type
     * in order to map this attribute
     * description to the fully qualified schema type name.
     * The property value type must be the same as the attribute type.
     */
    static final public String SCHEMA_TYPE_NAME = "mx.config.schemaTypeName";

    /**
     * Property definition
     * {@link #SCHEMA_NAMESPACE}<br>
     * <br>
     * <b>class</b> - <em>String</em>
     * <br>
     * The schema/XML namespace of the attribute.
     */
    static final public String SCHEMA_NAMESPACE = "mx.config.schemaNamespace";

    /**
     * Property definition
     * {@link #SIMPLE_TYPE_NAME}<br>
     * <br>
     * <b>class</b> - <em>String</em>
     * <br>
     * The java type name of the java type of the attribute. This must be specified if the
     * attribute type is a custom type in order to map this attribute
     * description to a fully qualified java class of the attribute.
     * The property value type must be the same as the attribute type.
     */
    static final public String SIMPLE_TYPE_NAME = "mx.config.simpleTypeName";
}
