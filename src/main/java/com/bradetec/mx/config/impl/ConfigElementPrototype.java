package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Set;

/**
 * A concrete implementation of {@link IConfigPrototype}.
 * This class extends {@link ConfigElementImpl} by wrapping the concept of a prototype definition.
 * It has a collection of instances of this prototype and methods to work with them.
 */
public class ConfigElementPrototype extends ConfigElementImpl
    implements IConfigPrototype {

    /**
     * Constructs an instance with the specified name and source.
     * Set the isPrototype parameter to True.
     * @param name The name of this object
     * @param source The source element from which this object is derived
     * @throws ConfigServiceException
     * @see com.bradetec.mx.config.impl.ConfigElementImpl#ConfigElementImpl(String, ConfigElementImpl, boolean)
     */
    protected ConfigElementPrototype(String name, ConfigElementImpl source) throws ConfigServiceException {
        // Passing true makes the new stored element a prototype, which the instances later
        // subclass.
        super(name, source, true);
    }

    /**
     * Constructs an instance with the specified IDirElement element and ConfigServer.
     * @param element The configured IDirElement.
     * @param server The specified ConfigServer.
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementPrototype(IDirElement element, ConfigServer server) throws ConfigServiceException {
        super(element, server);
    }

    /**
     * Creates a new instance of this prototype with the specified name.
     *
     * @param elementName The name by which the instantiated prototype should be given
     * @return The newly instantiated prototype
     * @throws ConfigServiceException
     */
    public IConfigElement newInstance(String elementName) throws ConfigServiceException {
        // Creating and storing the instance is left to the config server.
        return m_configServer.createElementFromPrototype(this, elementName);
    }

    /**
     * Returns the collection of subElements for this prototype,
     * including the instances of this prototype.
     * @return A collection of IConfigElement objects.
     * @throws ConfigServiceException
     * @see com.bradetec.mx.config.impl.ConfigElementImpl#getSubElements()
     */
    public Set getSubElements() throws ConfigServiceException {
        // Every instance in the stored element's subclassed list is added, loaded with the same
        // local flag that getLocalConfigElement uses. Names that load as null are skipped.
        Set subElements = super.getSubElements();
        String[] subclassedList = m_storedDirElement.getSubclassedList();
        for (int i = 0; i < subclassedList.length; i++) {
            IConfigElement configElement = m_configServer.loadConfigElement(subclassedList[i], true);
            if (configElement != null) {
                subElements.add(configElement);
            }
        }
        return subElements;
    }
    
    /**
     * Unlike getSubElements, this set holds only the instances, without the base class's
     * sub-elements or the prototype itself.
     */
    public Set getPrototypeInstances()  throws ConfigServiceException {
        Set instances = new HashSet();
        String[] subclassedList = m_storedDirElement.getSubclassedList();
        
        for (int i = 0; i < subclassedList.length; ++i) {
            // loaded without the local-only flag used by getSubElements()
            IConfigElement configElement = m_configServer.loadConfigElement(subclassedList[i]);
            
            if (configElement != null) {
                instances.add(configElement);
            }
        }
        
        return instances;
    }
    
    /**
     * Refreshes this ConfigElementImpl from the directory store, using the specified IDirElement element.
     * @param storedDirElement The specified IDirElement element from which to obtain a refresh.
     * @exception ConfigServiceException If the refresh fails.
     * @see com.bradetec.mx.config.impl.ConfigElementImpl#refreshFromDSElement(IDirElement)
     */
    protected void refreshFromDSElement(IDirElement storedDirElement) throws ConfigServiceException {
        // The one-argument form on a prototype always recurses, so refreshing a prototype
        // refreshes its instances too.
        refreshFromDSElement(storedDirElement, true);
    }
    
    /**
     * Refreshes this ConfigElementImpl from the directory store, using the specified IDirElement element.
     * @param storedDirElement The specified IDirElement element from which to obtain a refresh.
     * @param recurse True if the refresh should be recursive.
     * @exception ConfigServiceException If the refresh fails.
     * @see com.bradetec.mx.config.impl.ConfigElementImpl#refreshFromDSElement(IDirElement, boolean)
     */
    protected void refreshFromDSElement(IDirElement storedDirElement, boolean recurse) throws ConfigServiceException {
        // This must reach the base class's one-argument method. Calling this class's version would
        // loop back here indefinitely.
        super.refreshFromDSElement(storedDirElement);
        if (recurse) {
            String[] subclassedList = m_storedDirElement.getSubclassedList();
            for (int i = 0; i < subclassedList.length; i++) {
                // Only instances that load through the local flag are refreshed; the rest are
                // skipped.
                IConfigElement configElement = m_configServer.loadConfigElement(subclassedList[i], true);
                if (configElement != null) {
                    m_configServer.refreshElement(configElement);
                }
            }
        }
    }

}
