package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IConfigurationChangeListener;
import com.bradetec.mx.config.IRegisterElementListener;
import com.bradetec.mx.config.IViewProvider;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;

/**
 * The configuration server: config types, beans and elements kept in a directory service.
 */
public class ConfigServer implements IConfigServer, IRegisterElementListener
{
    /** When set, attribute values equal to their default are not stored (read by AttributeMapImpl). */
    static boolean m_filterDefaults = false;

    private Cache m_typeCache = new Cache();

    private Cache m_elementCache = new Cache();

    /** Used to parse config types only: no directory service. */
    public ConfigServer()
    {
    }

    public ConfigServer(IDirectoryAdminService ds, boolean serverSideAccess) throws ConfigServiceException
    {
        throw new UnsupportedOperationException("issue 7");
    }

    public ConfigServer(String domain, String user, String password, String url, boolean serverSide)
        throws ConfigServiceException
    {
        throw new UnsupportedOperationException("issue 7");
    }

    public ConfigServer(String domain, String user, String password, String url, boolean serverSide, long idleTimeout)
        throws ConfigServiceException
    {
        throw new UnsupportedOperationException("issue 7");
    }

    Cache getTypeCache()
    {
        return m_typeCache;
    }

    Cache getElementCache()
    {
        return m_elementCache;
    }

    public Collection parseConfigTypes(String namespace, String schemaPath) throws ConfigServiceException
    {
        return ConfigTypeDocument.parse(namespace, schemaPath, this);
    }

    IConfigElement loadConfigElement(String name, boolean local) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    IConfigBean loadConfigBean(String name, boolean local) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    IConfigElement createElementFromPrototype(ConfigElementPrototype prototype, String elementName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    IConfigElement createBeanFromPrototype(ConfigBeanPrototype prototype, String elementName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    void refreshElement(IConfigElement element) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    IDirElement subclassDirElement(ConfigElementImpl prototype, String elementName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    void unshareConfigElement(IConfigElement element) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    InputStream getInputStream(String dsName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }

    public boolean isWriteable() { throw new UnsupportedOperationException("issue 7"); }
    public String getConfigServerURL() { throw new UnsupportedOperationException("issue 7"); }
    public void storeConfigElement(IConfigElement element) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void storeConfigElements(IConfigElement[] elements, String[] names) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public IConfigElement loadConfigElement(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public IConfigElement loadLocalConfigElement(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public Set loadConfigElements(Query query) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public Set listConfigElements(Query query) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public IConfigType loadConfigType(String name, String version) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public Set loadConfigTypes(Query query) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void removeConfigElement(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void removeConfigElements(String[] names) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void removeConfigType(String name, String version) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void disconnect() { throw new UnsupportedOperationException("issue 7"); }
    public IViewProvider getViewProvider() { throw new UnsupportedOperationException("issue 7"); }
    public IConfigElement createConfigElement(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public IConfigBean createConfigBean(String typeName, String typeVersion, String beanName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public IConfigBean parseConfigBean(String url) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public String exportConfigBean(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public String exportConfigBean(IConfigBean bean) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public String exportContainerBootConfiguration(IConfigElement element, String instanceName) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void createDirectory(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public Set listDirectories(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public Set listConfigElements(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void deleteDirectory(String name) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void registerElementChangeListener(String filter, IConfigurationChangeListener listener) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void registerElementChangeListener(IConfigurationChangeListener listener) throws ConfigServiceException { throw new UnsupportedOperationException("issue 7"); }
    public void unregisterElementChangeListener(String filter, IConfigurationChangeListener listener) { throw new UnsupportedOperationException("issue 7"); }
    public void unregisterElementChangeListener(IConfigurationChangeListener listener) { throw new UnsupportedOperationException("issue 7"); }
}
