package com.bradetec.mx.config;

import com.bradetec.mf.common.config.query.Query;

import java.util.Collection;
import java.util.Set;

/**
 * This is the root interface which encapsulates all access to a 
 * configuration server. 
 */
public interface IConfigServer
{
    /**
     * Returns whether this backing store is writeable.
     * @return boolean - true if we are able to save back to the config store.
     */
    public boolean isWriteable();
    
    /**
     * This method returns the URL of the connected server.
     *
     * @return The URL of the server.
     */
    public String getConfigServerURL();

    /**
     * This method stores a configuration element in the configuration server.
     * 
     * @param element The configuration element to be updated in the configuration server.
     * @throws ConfigServiceException
     */
    public void storeConfigElement(IConfigElement element) throws ConfigServiceException;

    /**
     * This method stores a list of configuration elements in the configuration server.
     * The configuration elements passed in must all reside in the same backing store
     * instance.
     * 
     * @param elements - The configuration element to be updated in the configuration server.
     * @param names - the name of the config elements to store in same order of elements.
     * @throws ConfigServiceException
     */
    public void storeConfigElements(IConfigElement[] elements, String[] names) 
        throws ConfigServiceException;

    /**
     * This method returns the configuration element whose name matches the given name.
     *
     * @param name The name of the configuration element to retrieve. 
     *
     * @return The configuration element named by the parameter. 
     *
     * @throws ConfigServiceException
     */
    public IConfigElement loadConfigElement(String name) throws ConfigServiceException;

    /**
     * This method returns a copy of the configuration element whose name matches the given name.
     *
     * @param name The name of the configuration element to retrieve. 
     *
     * @return A configuration element named by the parameter that can be modified without
     * effecting the underlying configuration store.
     *
     * @throws ConfigServiceException
     */
    public IConfigElement loadLocalConfigElement(String name) throws ConfigServiceException;
    
    /**
     * This method returns a set of configuration elements.  Each element in the resulting
     * set is derived from the query parameter in some way.  The exact method by which
     * each element in the set is derived is left up to individual providers to determine.
     *
     * @param query A query which can match zero or more configuration elements.
     *
     * @return A set containing zero or more configuration elements.
     * @throws ConfigServiceException
     */
    public Set loadConfigElements(Query query) throws ConfigServiceException;
    

    /**
     * This method returns a set config element names that match the query.
     *
     * @param query A query which can match zero or more configuration elements by name.
     *
     * @return Set containing zero or more configuration elements names.
     * @throws ConfigServiceException
     */
    public Set listConfigElements(Query query) throws ConfigServiceException;
        
    /**
     * This method returns the configuration type whose name and version match the given parameters.
     *
     * @param name The name of the configuration type to retrieve. 
     * @param version The version of the configuration type.
     *
     * @return The configuration type whose name and version match the given parameters.  
     *
     * @throws ConfigServiceException
     */
    public IConfigType loadConfigType(String name, String version) throws ConfigServiceException;

    /**
     * This method returns a set of configuration types.  Each element in the resulting
     * set is derived from the query parameter in some way.  The exact method by which
     * each element in the set is derived is left up to individual providers to determine.
     *
     * @param query A query which can match zero or more configuration types.
     *
     * @return A set containing zero or more configuration types.
     * @throws ConfigServiceException
     */
    public Set loadConfigTypes(Query query) throws ConfigServiceException;
    
    
    /**
     * This method removes the configuration element from the configuration server backing store.
     *
     * @param name The name of the configuration element to delete. 
     * @throws ConfigServiceException
     */
    public void removeConfigElement(String name) throws ConfigServiceException;

    /**
     * This method removes the configuration elements from the configuration server backing store.
     *
     * @param names The names of the configuration elements to delete. 
     * @throws ConfigServiceException
     */
    public void removeConfigElements(String[] names) throws ConfigServiceException;

    /**
     * This method removes the configuration type whose name and version match the given parameters.
     *
     * @param name The name of the configuration type to remove. 
     * @param version The version of the configuration type.
     *
     * @throws ConfigServiceException
     */
    public void removeConfigType(String name, String version) throws ConfigServiceException;
        
    /**
     * This method closes the connection to the specified server.
     */
    public void disconnect();    
     
    /**
     * This method returns the View Provider for this ConfigServer 
     * 
     * @return IViewProvider
     * */
    public IViewProvider getViewProvider();
    
    /**
     * This method allows the creation of a new ConfigElement
     * Once the config element is created, it needs to be saved.
     * 
     * @param qName of the ConfigElement to create
     * 
     * @return ConfigElement
     * 
     * @throws ConfigServiceException
     */
    public IConfigElement createConfigElement(String qName)
    	throws ConfigServiceException;
    
    /**
     * This method allows the creation of a new ConfigBean
     *  
     * @param typeName the name of the ConfigBean type
     * @param typeVersion the version of the ConfigBean type
     * @param instanceName the name of the new ConfigBean
     * @return IConfigBean
     * @throws ConfigServiceException
     */
    public IConfigBean createConfigBean(String typeName, String typeVersion, String instanceName)
    	throws ConfigServiceException;
    	
    /**
     * Creates a set of IConfigType beans by parsing the specs given.
     * 
     * @param namespace == the namespace for the ConfigType Beans
     * @param schemaPath == the path or URL of the XML schema document that defines one or more config types.
     * 
     * @return Collection of IConfigType.
     * @throws ConfigServiceException
     */
    public Collection parseConfigTypes(String namespace, String schemaPath)
    	throws ConfigServiceException;
    
    /**
     * Instantiates an IConfigBean from an XML document.  
     * 
     * @param url == the URL or path of an XML document specifying a single IConfigBean.
     * 
     * @return The IConfigBean encoded by the specified XML document.
     * @throws ConfigServiceException
     */
    public IConfigBean parseConfigBean(String url)
    	throws ConfigServiceException;
    
    /**
     * This method returns an XML representation of the ConfigBean
     * 
     * @param name == the name of the ConfigBean
     * @return String representation of the ConfigBean
     * @throws ConfigServiceException
     */
    public String exportConfigBean(String name)
    	throws ConfigServiceException;
    	
    /**
     * This method returns an XML representation of the ConfigBean
     * 
     * @param cb == the ConfigBean
     * @return String representation of the ConfigBean
     * @throws ConfigServiceException
     */
    public String exportConfigBean(IConfigBean cb)
    	throws ConfigServiceException;
    	
    /**
     * This method returns the boot file format of a container configuration.
     * 
     * @param cb == the container config element
     * @param instanceName == the container name 
     * @return String representation of container boot file
     * @throws ConfigServiceException
     */
    public String exportContainerBootConfiguration(IConfigElement cb, String instanceName)
    	throws ConfigServiceException;

	/**
	 * Create a directory.
	 * 
	 * @param name
	 *            name of the directory
	 */
	public void createDirectory( String name ) throws ConfigServiceException;
	
	/**
	 * list the children of a directory (sub directories only, no recursive search)
	 * @param name the name of the directory to list.
	 * @return Set containing the subdirectories
	 * @throws ConfigServiceException
	 */
	public Set listDirectories( String name ) throws ConfigServiceException;
	
	
	/**
	 * list the config elements of a directory (not sub directories)
	 * @param name the name of the directory to list.
	 * @return Set containing the configuration elements
	 * @throws ConfigServiceException
	 */
	public Set listConfigElements( String name ) throws ConfigServiceException;
	
	/**
	 * Delete a directory.
	 * @param name the name of the directory to delete
	 */
	public void deleteDirectory( String name ) throws ConfigServiceException;

    
}
