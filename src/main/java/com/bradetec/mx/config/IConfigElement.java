package com.bradetec.mx.config;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mx.config.impl.ConfigServer;

import java.io.InputStream;
import java.util.Set;

/**
 * Represents a configuration element.
 * 
 * IConfigElement provides access to the attribute values of a configuration
 * element, its prototype relationships and the config server it belongs to.
 */
public interface IConfigElement extends IAttributeMap {

    /**
     * Determine whether other object is "equal to" this one.
     * @param obj - other object to compare for equality.
     * @return true if the other object is equal to this config element.
     */
	public boolean equals(Object obj);

    /**
     * @return boolean - true if the underlying config element has been removed, false otherwise.
     */
    public boolean isRemoved();
    
    /**
     * @return boolean - true if the underlying config element has been modified, false otherwise.
     */
    public boolean isModified(); 
    
    /**
     * Retrieves the name of this Config Element.
     *
     * @return The name.
     */
    public String getName();

    /**
     * Sets the name of this Config Element.
     *
     * @param name The name.
     *
     * @exception ConfigServiceException Thrown if the name cannot be set.
     */
    public void setName(String name) throws ConfigServiceException;

    /**
     * Returns an InputStream referencing the data associated with this Config Element.
     *
     * @return The underlying data.
     */
    public InputStream getInputStream();
    
    /**
     * Returns an InputStream referencing the data associated with this Config Element.
     * In the case of configuration delta, this method will return the delta data.
     * 
	 * @param configServer == the configServer
	 * @return The underlying data.
	 * @exception ConfigServiceException
	 */
	public InputStream getInputStream( ConfigServer configServer ) throws ConfigServiceException;
    
    /**
     * Sets an InputStream referencing the data associated with this Config Element.
     *
     * @param stream The underlying data.
     */
    public void setInputStream(InputStream stream);     

    /**
     * Returns true if this Config Element is an instance of a prototype. 
     * 
     * Config Elements can be instances of one or more Prototypes.
     * A Config Element being a prototype instance means that it is either an
     * instance of a prototype from the our scope or has an ancestor in its
     * hierarachy that is as instance of a prototyp in our scope.
     * 
     * @return boolean which is true when this is a prototype instance. 
     */
    public boolean isPrototypeInstance();

    /**
     * Gets the prototype for this config element
     * @return IConfigPrototype - the prototype for this config element
     */
    public IConfigPrototype getPrototype();
    
    /**
     * Returns a clone of this config element, severing its ties to prototypes.
     * 
     * Config Elements can be instances of one or more Prototypes.
     * This method will create a clone of this Config Element,
     * where the whole hierarchy of this Config Element is collapsed into
     * one Config Element with the given name.
     *
     * @param name The Name.
     *
     * @return Object The clone.
     */
    public Object clonePrototypeInstance(String name);
    
    /**
     * Unshares this config element make it no longer an instance of a prototype. 
     * @throws ConfigServiceException
     */
    public void unshare()
        throws ConfigServiceException;      

    /**
     * Turn this config element into a prototype of the provided name. 
     * @param newName of the new prototype element 
     * @return IConfigPrototype - the new prototype
     * @throws ConfigServiceException 
     */
    public IConfigPrototype createPrototype(String newName)
        throws ConfigServiceException;      
    
    /**
     * Return the sub elements (containers) of a directory.
     * If this config element is not a directory, it returns null.
     *
     * @return Set of sub elements.
     * @throws ConfigServiceException
     */
    public Set getSubElements()
        throws ConfigServiceException;        
    
    /**
     * Return the config server that this config element is managed by 
     * @return IConfigServer
     */
    public IConfigServer getConfigServer();
    
    /**
     * doneUpdate this instance so the changes are sent back to the backing store
     * @return the updated element
     */
    public IBasicElement doneUpdate() throws ConfigServiceException ;
    
  	/**
	 * @return the DS directory for Config Elements owned by the server directory
	 * or the instance name
	 */
	public String getDSDirectory();

	/**
	 * Refresh this IConfigElement's value from the backingstore.
	 * @throws ConfigServiceException 
	 */
	public void refresh() throws ConfigServiceException;
}
