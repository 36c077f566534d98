package com.bradetec.mx.config;

/**
 * Represents a highly-structured configuration element used to model configuration 
 * beans.
 */
public interface IConfigType extends IConfigElement, IAttributeDescriptionMap {

	// Config related items
	public static final String SCHEMA_LOCATION_HINT = "mx.config.schemaLocationHint";

	 /**
     * Retrieves the super type of this type
     *
     * @return the super Type 
     */
	public IConfigType getSuper();
	
	 /**
     * Retrieves the version of this type
     *
     * @return The version
     */
    public String getVersion();
	
    /**
     * Retrieves the description of this type.
     *
     * @return The description.
     */
    public String getDescription();    
    
    /**
     * Retrieves the properties of this type.
     *
     * @return The properties.
     */
    public IPropertyMap getProperties();    
       
    /**
     * Retrieves a property of this type.
     *
     * @param key The requested key.
     *
     * @return The requested property value, or <b>null</b> if the key does not
     * exist in the property map.
     */
    public Object getProperty(String key);
    
}
