package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IMFNotificationState;

/**
 *	Implementation class for IConfigBean, which is the object representing a
 *  top-level configuration object.
 */
public class ConfigBeanImpl
    extends ConfigElementImpl
    implements IConfigBean
{

    /// The config type of this bean
    IConfigType m_configType = null;

    /*
     * Construction parms used by ConfigServer
     */

    protected ConfigBeanImpl(
        String beanName,
        String configTypeName,
        String revision,
        ConfigServer configServer) throws ConfigServiceException
    {
        // Java requires super() to run first, so a null type name reaches the base constructor
        // before it is rejected below.
        super(beanName, configTypeName, revision, configServer);
        
        //ConfigBean refuses to accept a null config type
        if (configTypeName == null)
        {
            throw new ConfigServiceException(
                "Config bean construction failed: attempt to construct"
                + " config bean with null config type.");
        }
        
        //obtain the config type for this instance
        m_configType =
            configServer.loadConfigType(configTypeName, revision);
        // loadConfigType returns null for an unknown name or revision, and a bean without a type
        // is refused.
        if (m_configType == null)
        {
            throw new ConfigServiceException(
                "Config bean construction failed: config type "
                + configTypeName
                + " does not exist.");
        }
                
        //set the root attribute description from the type
        m_attrDescription = ((ConfigTypeImpl)m_configType).getMyAttributeDescription();
    }

    /**
     * Construct a new config bean object from a DatastoreElement representing
     * an element in the datastore, and the prototype object from which this
     * bean is linked.
     */
    protected ConfigBeanImpl(
        IDirElement dsElement,
        ConfigBeanPrototype configPrototype,
        ConfigServer configServer) throws ConfigServiceException
    {
        // The prototype link is set only after the delegated constructor has run init and
        // validateComplete, so those steps run without it.
        this(dsElement, configServer);
        m_configPrototype = configPrototype;
    }

    /**
     * Construct a new config bean object from a DatastoreElement representing
     * an element in the datastore.
     */
    protected ConfigBeanImpl(
        IDirElement dsElement,
        ConfigServer configServer) throws ConfigServiceException
    {
        this(dsElement, configServer, null);
    }
    
    /**
     * Construct a new config bean object from a DatastoreElement representing
     * an element in the datastore and a notification state.
     */
    protected ConfigBeanImpl(
        IDirElement dsElement,
        ConfigServer configServer,
        IMFNotificationState configState
        )
        throws ConfigServiceException
    {
        // The base is built with only the server. Its contents are applied by init once the type
        // and the root description are set. Validation comes last, so it checks the loaded values.
        super(configServer);
        
        //obtain the config type for this instance
        //get the config type name and revision parameters from the
        // datastore element
        //if we can't get the type from the datastore element, we throw
        // an exception
        String configTypeName = dsElement.getIdentity().getType();
        String contractVersion = dsElement.getIdentity().getReleaseVersion();
        // The lookup needs both the type name and the release version from the element identity.
        // Either one missing aborts construction.
        if (configTypeName == null || contractVersion == null)
        {
            throw new ConfigServiceException(
                "Config bean construction failed: config type is null.");
        }

        m_configType =
            configServer.loadConfigType(configTypeName, contractVersion);
        if (m_configType == null)
        {
            throw new ConfigServiceException(
                "Config bean construction failed: config type "
                + configTypeName
                + " does not exist.");
        }
                
        //set the root attribute description from the type
        m_attrDescription = ((ConfigTypeImpl)m_configType).getMyAttributeDescription();
        
        //initialize the ConfigElementImpl base class with the DatastoreElement representation
        super.init(dsElement, configState);

        //validate this configuration object and all its subcomponents
        validateComplete();

    }
    
    /*
     * Construction parms used generally
     */
    
    /**
     * Copy constructor for the config bean implementation. Used to construct
     * a new element from its prototype.
     */
    protected ConfigBeanImpl(
        String newElementName,
        ConfigBeanImpl source,
        boolean isPrototype
    )
        throws ConfigServiceException
    {
        // The copy shares the source's config type object rather than loading it again.
        super(
            newElementName,
            source,
            isPrototype
        );

        //obtain the config type for this instance from the source element
        m_configType = source.m_configType;
        
        //set the root attribute description from the type
        m_attrDescription = ((ConfigTypeImpl)m_configType).getMyAttributeDescription();
    }


    /*
     * Public read access to config bean properties
     */
     
     /**
      * @see IConfigBean#getConfigType
      */
    public IConfigType getConfigType()
    {
        return m_configType;
    }

    /**
      * @see IConfigBean#createPrototype
      */
    public IConfigPrototype createPrototype(String prototypeName)
        throws ConfigServiceException
    {
        // The new prototype is a copy of this bean under prototypeName.
        return new ConfigBeanPrototype(prototypeName, this);
    }

    /*
     * Config object writer
     */
     public String toXML()
     {
        //form the XML document here
        StringBuffer doc =
            new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

        // element name
        doc.append("<").append(m_configType.getName());
        
        // add namespace attribute
        doc.append(" xmlns=\"" + getConfigType().getProperty(IAttributeDescription.SCHEMA_NAMESPACE) + "\"");
        
        // schema instance namespace
        doc.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");

        // add schema location
        doc.append(" xsi:schemaLocation=\"http://www.bradetec.com/sonicmq " + getConfigType().getProperty(IConfigType.SCHEMA_LOCATION_HINT) + "\"");
        
        // name
        doc.append(" name=\"").append(m_name).append('\"');

        // version attribute
        doc.append(" version=\"").append(getConfigType().getVersion()).append('\"');

        // The root element uses the type name as its tag and carries 'name' and 'version', the
        // attributes ConfigBeanDocument.parse requires to read the document back.
        doc.append('>').append("\r\n");
        
        // attributes
        doc.append(super.toXML());
        
        // The closing tag must repeat the same type name as the opening tag.
        doc.append("</").append(m_configType.getName()).append('>');

        return doc.toString();

     }

}
