package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

/**
 * ConfigReference is the base class for external references to configuration elements.<br>
 * It provides operations for getting and resolving references to configuration elements.<br>
 * To represent a reference, ConfigReference keeps track of the name of the configuration element and maintains a pointer to the configuration element itself.
 */
public class ConfigReference extends Reference {

    protected IConfigServer    m_configServer = null;
    protected IConfigElement   m_owner = null;
    protected IConfigElement   m_configElement = null;

    /**
     * Constructor.
     * @param elementName - The name of the configuration element.
     * @param configServer - A reference to the configuration server.
     */
    protected ConfigReference(String elementName, IConfigServer configServer) {
        super(elementName);
        if (configServer == null) {
            throw new IllegalArgumentException("Failed to create reference to config element: null config server reference.");
        }
        m_configServer = configServer;
    }

    /**
     * Constructor.
     * @param configElement - The configuration element.
     */
    protected ConfigReference(IConfigElement configElement) {
        // Config types are referenced by their directory name, and all other elements by their
        // element name.
        super((configElement == null) ? null: (configElement instanceof IConfigType) ? ((ConfigTypeImpl)configElement).getDSName() : configElement.getName());
        m_configElement = configElement;
        m_configServer = configElement.getConfigServer();
    }

    /**
     * Resolves the reference to the configuration element.
     * @return The configuration element referred to.<br>
     * If a reference to the configuration element is held by the ConfigReference, the reference to the configuration element is returned.
     * Otherwise, the reference to the configuration element is resolved using the configuration server to which the ConfigReference is connected.
     * @throws ConfigServiceException
     */
    public IConfigElement getConfigElement() throws ConfigServiceException {
        if (m_configElement == null) {
            // The name has the form /mx/configTypes/<version>/<name>. Searching back from ctNameidx -
            // 2 skips the slash just before the name. For example, "/mx/configTypes/1.0/Queue"
            // gives version "1.0" and name "Queue".
            if (getElementName().startsWith("/mx/configTypes/")) {
                int ctNameidx = getElementName().lastIndexOf('/') + 1;
                int ctVersionIdx = getElementName().lastIndexOf('/', ctNameidx - 2) + 1;
                String ctName = getElementName().substring(ctNameidx);
                String ctVersion = getElementName().substring(ctVersionIdx, ctNameidx - 1);
                m_configElement = m_configServer.loadConfigType(ctName, ctVersion);
            }
            else {
                m_configElement = m_configServer.loadConfigElement(getElementName());
            }
        }
        // Only a non-null result is kept, so a lookup that returns null is tried again on the next
        // call.
        return m_configElement;
    }

    /**
     * Resolves the reference to the configuration element using only the local configuration elements.
     * @return The configuration element referred to.<br>
     * If a reference to the configuration element is held by the reference, the reference to the configuration element is returned.
     * Otherwise, the reference to the configuration element is resolved using the configuration server to which the reference is connected.
     * @throws ConfigServiceException
     */
    public IConfigElement getLocalConfigElement() throws ConfigServiceException {
        if (m_configElement == null) {
            // The cast requires the server to be a ConfigServer for the local-only lookup.
            m_configElement = ((ConfigServer)m_configServer).loadConfigElement(getElementName(), true);
        }
        return m_configElement;
    }

    /**
     * Returns the configuration element holding this reference.
     */
    public IConfigElement getOwner() {
        return m_owner;
    }

    /**
     * Sets the owner of this reference.
     * @param elem The configuration element holding this reference.
     * @throws ConfigServiceException
     */
    void setOwner(IConfigElement elem) throws ConfigServiceException {
        // A reference can belong to only one element. Passing null clears the owner, but replacing
        // an existing owner, even with the same one, throws.
        if (m_owner != null && elem != null) {
            throw new ConfigServiceException("Reference to config element can not be added to " + elem.getName() + ": " + "reference is already contained within " + m_owner.getName() + ".");
        }
        else if (elem != null && elem.getConfigServer() != m_configServer){
            // The owner must use the same config server, compared by identity.
            throw new ConfigServiceException("Reference to config element can not be added to " + elem.getName() + ": " + "config element is stored in a different config server.");
        }
        m_owner = elem;
    }
    
    /**
     * Returns the String representation of the reference.
     */
    public String toString() {
        return getElementName();
    }
}
