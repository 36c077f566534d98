package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Set;

/**
 *	This is the IConfigElement implementation for the config bean prototype
 *  object.  The concept behind the config element prototype is that it is
 *  a top-level configuration object from which other config beans can be
 *  instantiated.
 */
public class ConfigBeanPrototype
    extends ConfigBeanImpl
    implements IConfigPrototype
{

    /*
     * Constructors
     */

    /**
     * Construct a prototype copy of the given bean
     */
    protected ConfigBeanPrototype(String newElementName, ConfigBeanImpl source)
        throws ConfigServiceException
    {
        // create an element that is a prototype, (the last parm = true)
        super(newElementName, source, true);
    }

    /**
     * Construct a prototype from a datastore element
     */
    protected ConfigBeanPrototype(
        IDirElement dsElement,
        ConfigServer configServer)
        throws ConfigServiceException
    {
        // Prototypes loaded from the datastore are also validated on construction, like any other
        // bean.
        super(dsElement, configServer);    
    }

    /*
     * Public access to prototype objects
     */

    /**
     * @see IConfigPrototype#newInstance
     */
    public IConfigElement newInstance(String elementName)
        throws ConfigServiceException
    {
        // Instances are created through the config server rather than by copying locally.
        return m_configServer.createBeanFromPrototype(this, elementName);
    }

    /*
     * Override methods in ConfigElementImpl
     */

    /**
     * @see IConfigElement#getSubElements
     */
    public Set getSubElements() throws ConfigServiceException
    {
        // The result is the inherited sub-elements plus every bean subclassed from this prototype.
        // Names that fail to load as beans are skipped.
        Set returnedSetOfElements = super.getSubElements();
        
        //add the elements that subclass this one, and
        // return the set containing these objects
        String[] dsChildren = this.m_storedDirElement.getSubclassedList();
        
        for (int i=0; i<dsChildren.length; i++)
        {
            IConfigBean fromConfigServer =
                m_configServer.loadConfigBean(dsChildren[i], true);

            if (fromConfigServer != null)
            {
                returnedSetOfElements.add(fromConfigServer);
            }
        }
        
        //return the element contents
        return returnedSetOfElements;
    }

    /*
     * Public access to instances that have been prototyped
     */

    /**
     * @see IConfigPrototype#getPrototypeInstances
     */
    public Set getPrototypeInstances() throws ConfigServiceException
    {
        // Unlike getSubElements, this returns only the subclassed instances, in a new set on each
        // call. Each loaded element must be an IConfigBean.
        Set foundInstances = new HashSet();
        String[] dsChildren = this.m_storedDirElement.getSubclassedList();
        
        for (int i=0; i<dsChildren.length; i++)
        {
            IConfigBean fromConfigServer =
                (IConfigBean)m_configServer.loadConfigElement(dsChildren[i]);
            
            if (fromConfigServer != null)
            {
                foundInstances.add(fromConfigServer);
            }
        }
        return foundInstances;
    }
    
    protected void refreshFromDSElement(IDirElement dsElement) throws ConfigServiceException
    {
        // Refreshing without an explicit flag always cascades to subclassed elements.
        refreshFromDSElement(dsElement, true);
    }
    /**
     * Apply the contents of the given datastore element to the current instance.
     * @param dsElement the reference from which this component retrieves its
     * properties
     * @param cascade whether to cascade downwards and refresh any components 
     * subclassed off of this component 
     */
    protected void refreshFromDSElement(IDirElement dsElement, boolean cascade) throws ConfigServiceException
    {
        // refresh the attributes in this element via the ConfigElementImpl
        // refresh operation first, before moving on to subclasses
        super.refreshFromDSElement(dsElement);

        // This element's own attributes are refreshed first, and then each subclassed element is
        // refreshed through the server. Elements that cannot be loaded are skipped.
        if(cascade)
        {
            
	        // refresh the attributes in any of the subclasses of this one
	        String[] dsChildren = m_storedDirElement.getSubclassedList();
	        
	        for (int i=0; i<dsChildren.length; i++)
	        {
	            IConfigElement configServerElement = 
	                m_configServer.loadConfigElement(dsChildren[i], true);
	            
	            if (configServerElement != null)
	            {
	                m_configServer.refreshElement(configServerElement);
	            }
	        }
	        
        }
    }

}
