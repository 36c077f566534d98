package com.bradetec.mx.config;

import java.util.Set;

/**
 * A config element that other elements are instances of: they share its values until they
 * override or unshare them.
 */
public interface IConfigPrototype extends IConfigElement
{
    /**
     * Creates and stores a new instance of this prototype.
     * @param elementName the name of the new instance.
     */
    public IConfigElement newInstance(String elementName) throws ConfigServiceException;

    /**
     * @return the elements this prototype refers to, with its instances.
     */
    public Set getSubElements() throws ConfigServiceException;

    /**
     * @return the instances of this prototype.
     */
    public Set getPrototypeInstances() throws ConfigServiceException;
}
