package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IConfigurationChangeListener;
import com.bradetec.mx.config.IRegisterElementListener;
import com.bradetec.mx.config.IViewProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * The configuration server: config types, config beans and plain config elements kept in a
 * directory service. Elements loaded here are shared through the element cache (types through the
 * type cache), so each name has one local instance.
 */
public class ConfigServer implements IConfigServer, IRegisterElementListener
{
    /**
     * When set, attribute values equal to their default are not stored. Static because
     * AttributeMapImpl reads it through a reference that may be null.
     */
    static boolean m_filterDefaults = false;

    private Cache m_typeCache = new ReplacingCache();

    private Cache m_elementCache = new ReplacingCache();

    /** The directory service; null for a server that only parses types, or once disconnected. */
    private IDirectoryAdminService m_ds = null;

    /** The connector built by the credential constructors; a proxy handed in is the caller's. */
    private JMSConnectorClient m_connector = null;

    private String m_url = null;

    private ViewProvider m_viewProvider = null;

    /** [filter, listener] -> the DSChangeHandler subscribed for them. */
    private HashMap m_changeHandlers = new HashMap();

    /**
     * A config server without a directory service: it parses config types only.
     */
    public ConfigServer()
    {
    }

    /**
     * A config server over the given directory service (a local one or a proxy).
     */
    public ConfigServer(IDirectoryAdminService ds, boolean serverSideAccess) throws ConfigServiceException
    {
        init(ds);
    }

    public ConfigServer(String domain, String user, String password, String url, boolean serverSide)
        throws ConfigServiceException
    {
        this(domain, user, password, url, serverSide, null);
    }

    public ConfigServer(String domain, String user, String password, String url, boolean serverSide, long idleTimeout)
        throws ConfigServiceException
    {
        this(domain, user, password, url, serverSide, Long.valueOf(idleTimeout));
    }

    /**
     * Connects to the directory service of the domain through a connector, the way DSDumper does.
     */
    private ConfigServer(String domain, String user, String password, String url, boolean serverSide, Long idleTimeout)
        throws ConfigServiceException
    {
        IDirectoryAdminService ds = null;
        try
        {
            Hashtable addrProps = new Hashtable();
            addrProps.put("BrokerURL", url);
            addrProps.put("DefaultUser", user);
            addrProps.put("DefaultPassword", password);
            if (idleTimeout != null)
            {
                addrProps.put("IdleTimeout", idleTimeout);
            }
            m_connector = new JMSConnectorClient();
            m_connector.connect(new JMSConnectorAddress(addrProps));
            ObjectName name = new ObjectName(domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE");
            ds = new DirectoryServiceProxy(m_connector, name);
            // a first call, so that a wrong domain fails here
            ds.getDomain();
        }
        catch (Exception e)
        {
            closeConnector();
            throw new ConfigServiceException("cs-connect-failed", new Object[] { url, domain }, e);
        }
        m_url = url;
        init(ds);
    }

    /**
     * serverSideAccess (lazy loading of server-side plugins) changes nothing here: elements are
     * loaded when asked for.
     */
    private void init(IDirectoryAdminService ds) throws ConfigServiceException
    {
        if (ds == null)
        {
            throw new ConfigServiceException("cs-no-directory-service");
        }
        m_ds = ds;
        m_viewProvider = new ViewProvider(ds);
    }

    // --------------------------------------------------------------------------
    // connection
    // --------------------------------------------------------------------------

    public boolean isWriteable()
    {
        return m_ds != null;
    }

    public String getConfigServerURL()
    {
        return m_url;
    }

    /**
     * Stops the change listeners and closes the connector this server built; a directory service
     * handed in by the caller stays open.
     */
    public void disconnect()
    {
        if (m_ds != null)
        {
            Iterator iter = m_changeHandlers.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                try
                {
                    m_ds.unsubscribe((String)((List)entry.getKey()).get(0), (DSChangeHandler)entry.getValue());
                }
                catch (Exception e)
                {
                    // the connection may be gone already
                }
            }
        }
        m_changeHandlers.clear();
        closeConnector();
        m_ds = null;
    }

    private void closeConnector()
    {
        if (m_connector != null)
        {
            try
            {
                m_connector.disconnect();
            }
            catch (Exception e)
            {
                // nothing more to release
            }
            m_connector = null;
        }
    }

    public IViewProvider getViewProvider()
    {
        return m_viewProvider;
    }

    // --------------------------------------------------------------------------
    // caches and local lookups (used by the impl classes)
    // --------------------------------------------------------------------------

    Cache getTypeCache()
    {
        return m_typeCache;
    }

    Cache getElementCache()
    {
        return m_elementCache;
    }

    /**
     * With local set: the instance already loaded here (types included), or null; no DS call.
     * Otherwise the same as loadConfigElement(name).
     */
    IConfigElement loadConfigElement(String name, boolean local) throws ConfigServiceException
    {
        if (!local)
        {
            return loadConfigElement(name);
        }
        if (name != null && name.startsWith(ConfigTypeImpl.TYPE_NAME_PREFIX))
        {
            int slash = name.lastIndexOf('/');
            String version = name.substring(ConfigTypeImpl.TYPE_NAME_PREFIX.length(), Math.max(slash, ConfigTypeImpl.TYPE_NAME_PREFIX.length()));
            return (IConfigElement)m_typeCache.lookup(name.substring(slash + 1), version);
        }
        return (IConfigElement)m_elementCache.lookup(name, "");
    }

    IConfigBean loadConfigBean(String name, boolean local) throws ConfigServiceException
    {
        IConfigElement element = loadConfigElement(name, local);
        return (element instanceof IConfigBean) ? (IConfigBean)element : null;
    }

    // --------------------------------------------------------------------------
    // types
    // --------------------------------------------------------------------------

    public Collection parseConfigTypes(String namespace, String schemaPath) throws ConfigServiceException
    {
        return ConfigTypeDocument.parse(namespace, schemaPath, this);
    }

    /**
     * The type of that name and version: from the type cache, else from the directory service;
     * null when there is none.
     */
    public IConfigType loadConfigType(String name, String version) throws ConfigServiceException
    {
        IConfigType type = (IConfigType)m_typeCache.lookup(name, version);
        if (type != null || m_ds == null)
        {
            return type;
        }
        IDirElement dirElement = getDSElement(ConfigTypeImpl.convertTypeName2DSName(name, version));
        return (dirElement == null) ? null : new ConfigTypeImpl(dirElement, this);
    }

    public Set loadConfigTypes(Query query) throws ConfigServiceException
    {
        Set types = new HashSet();
        IDirElement[] dirElements = queryDS(query);
        for (int i = 0; i < dirElements.length; i++)
        {
            if (ConfigTypeImpl.IDENTITY_ELEMENT_TYPE_STRING.equals(dirElements[i].getIdentity().getType()))
            {
                types.add(toConfigElement(dirElements[i]));
            }
        }
        return types;
    }

    public void removeConfigType(String name, String version) throws ConfigServiceException
    {
        removeConfigElements(new String[] { ConfigTypeImpl.convertTypeName2DSName(name, version) });
    }

    // --------------------------------------------------------------------------
    // elements and beans
    // --------------------------------------------------------------------------

    public IConfigElement createConfigElement(String name) throws ConfigServiceException
    {
        return new ConfigElementImpl(name, this);
    }

    public IConfigBean createConfigBean(String typeName, String typeVersion, String beanName)
        throws ConfigServiceException
    {
        return new ConfigBeanImpl(beanName, typeName, typeVersion, this);
    }

    public void storeConfigElement(IConfigElement element) throws ConfigServiceException
    {
        storeConfigElements(new IConfigElement[] { element }, null);
    }

    /**
     * Sends the changes of the elements (new elements whole, loaded ones as deltas), the names to
     * overwrite and the view provider's delta view in one directory call, then moves each element
     * to its stored version.
     */
    public void storeConfigElements(IConfigElement[] elements, String[] names) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        List updates = new ArrayList();
        List updated = new ArrayList();
        for (int i = 0; i < elements.length; i++)
        {
            IBasicElement update = elements[i].doneUpdate();
            if (update != null)
            {
                updates.add(update);
                updated.add(elements[i]);
            }
        }
        IDeltaView deltaView = m_viewProvider.getDeltaView();
        INextVersionToken token;
        try
        {
            token = ds.setElements((IBasicElement[])updates.toArray(new IBasicElement[updates.size()]), names, deltaView);
        }
        catch (Exception e)
        {
            // the view changes sent with the refused call are dropped
            m_viewProvider.resetView();
            // elements the directory service did not take are not loaded here
            for (int i = 0; i < updated.size(); i++)
            {
                if (!(updates.get(i) instanceof IDeltaElement))
                {
                    uncache(updated.get(i));
                }
            }
            throw new ConfigServiceException("cs-store-failed", new Object[] { namesOf(elements) }, e);
        }
        for (int i = 0; i < updated.size(); i++)
        {
            Object element = updated.get(i);
            if (element instanceof ConfigTypeImpl)
            {
                ConfigTypeImpl type = (ConfigTypeImpl)element;
                type.refreshFromDSElement(type.getNextVersion(token), this);
                m_typeCache.add(type.getName(), type.getVersion(), type);
            }
            else
            {
                ConfigElementImpl ce = (ConfigElementImpl)element;
                ce.refreshFromDSElement(ce.getNextVersion(token), false);
                // the stored instance is the one loaded here, also over one it overwrote
                m_elementCache.add(ce.getName(), "", ce);
            }
        }
        updateView(deltaView, token);
    }

    /**
     * The shared instance of the element: the one loaded here, else loaded from the directory
     * service; null when there is no such element.
     */
    public IConfigElement loadConfigElement(String name) throws ConfigServiceException
    {
        IConfigElement element = loadConfigElement(name, true);
        if (element != null)
        {
            return element;
        }
        checkConnected();
        IDirElement dirElement = getDSElement(name);
        return (dirElement == null) ? null : toConfigElement(dirElement);
    }

    public IConfigElement loadLocalConfigElement(String name) throws ConfigServiceException
    {
        return loadConfigElement(name, true);
    }

    public Set loadConfigElements(Query query) throws ConfigServiceException
    {
        Set elements = new HashSet();
        IDirElement[] dirElements = queryDS(query);
        for (int i = 0; i < dirElements.length; i++)
        {
            elements.add(toConfigElement(dirElements[i]));
        }
        return elements;
    }

    public Set listConfigElements(Query query) throws ConfigServiceException
    {
        Set names = new HashSet();
        IDirElement[] dirElements = queryDS(query);
        for (int i = 0; i < dirElements.length; i++)
        {
            names.add(dirElements[i].getIdentity().getName());
        }
        return names;
    }

    public void removeConfigElement(String name) throws ConfigServiceException
    {
        removeConfigElements(new String[] { name });
    }

    /**
     * Deletes the elements (with the view provider's delta view, when one is set) and marks the
     * instances loaded here as removed.
     */
    public void removeConfigElements(String[] names) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        IDeltaView deltaView = m_viewProvider.getDeltaView();
        INextVersionToken token;
        try
        {
            token = ds.setElements(new IBasicElement[0], names, deltaView);
        }
        catch (Exception e)
        {
            // the view changes sent with the refused call are dropped
            m_viewProvider.resetView();
            throw new ConfigServiceException("cs-remove-failed", new Object[] { Arrays.asList(names) }, e);
        }
        for (int i = 0; i < names.length; i++)
        {
            IConfigElement element = loadConfigElement(names[i], true);
            if (element instanceof ConfigTypeImpl)
            {
                ((ConfigTypeImpl)element).setRemoved();
            }
            else if (element != null)
            {
                ((ConfigElementImpl)element).setRemoved();
            }
        }
        updateView(deltaView, token);
    }

    /**
     * Rereads the element from the directory service; a missing element gives the null-element
     * error of its refreshFromDSElement, which refresh() takes as removal.
     */
    void refreshElement(IConfigElement element) throws ConfigServiceException
    {
        checkConnected();
        if (element instanceof ConfigTypeImpl)
        {
            ConfigTypeImpl type = (ConfigTypeImpl)element;
            type.refreshFromDSElement(getDSElement(type.getDSName()), this);
        }
        else
        {
            ConfigElementImpl ce = (ConfigElementImpl)element;
            ce.refreshFromDSElement(getDSElement(ce.getName()));
        }
    }

    /**
     * The element's XML export as a stream.
     */
    InputStream getInputStream(String dsName) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            return new ByteArrayInputStream(ds.exportElementToXML(dsName).getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-export-element-failed", new Object[] { dsName }, e);
        }
    }

    // --------------------------------------------------------------------------
    // prototypes
    // --------------------------------------------------------------------------

    /**
     * Stores the prototype and a new element subclassed from it; returns the new element. The
     * prototype is refreshed so that its list of instances includes the new one.
     */
    IDirElement subclassDirElement(ConfigElementImpl prototype, String elementName) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        IDirElement subclassed;
        try
        {
            // the prototype's edits live in its writable clone, as for doneUpdate
            MergeUtil.mergeModifications(prototype.m_storedDirElement, prototype.m_clonedDirElement);
            IBasicElement template = prototype.doneUpdateForSubclassing();
            subclassed = ds.subclassElement(template, elementName);
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-subclass-failed", new Object[] { prototype.getName(), elementName }, e);
        }
        prototype.refreshFromDSElement(getDSElement(prototype.getName()), false);
        return subclassed;
    }

    IConfigElement createElementFromPrototype(ConfigElementPrototype prototype, String elementName)
        throws ConfigServiceException
    {
        ConfigElementImpl.validateName(elementName);
        return new ConfigElementImpl(subclassDirElement(prototype, elementName), this);
    }

    IConfigElement createBeanFromPrototype(ConfigBeanPrototype prototype, String elementName)
        throws ConfigServiceException
    {
        ConfigElementImpl.validateName(elementName);
        return new ConfigBeanImpl(subclassDirElement(prototype, elementName), prototype, this);
    }

    /**
     * Makes the prototype instance a standalone element holding the inherited values as its own.
     */
    void unshareConfigElement(IConfigElement element) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        ConfigElementImpl ce = (ConfigElementImpl)element;
        IDirElement unshared;
        try
        {
            unshared = ds.unsubclassElement(ce.getName());
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-unshare-failed", new Object[] { ce.getName() }, e);
        }
        IConfigPrototype prototype = ce.m_configPrototype;
        ce.m_configPrototype = null;
        ce.refreshFromDSElement(unshared, false);
        if (prototype instanceof ConfigElementImpl)
        {
            ConfigElementImpl proto = (ConfigElementImpl)prototype;
            proto.refreshFromDSElement(getDSElement(proto.getName()), false);
        }
    }

    // --------------------------------------------------------------------------
    // XML
    // --------------------------------------------------------------------------

    public IConfigBean parseConfigBean(String url) throws ConfigServiceException
    {
        return ConfigBeanDocument.parse(url, this);
    }

    public String exportConfigBean(String name) throws ConfigServiceException
    {
        IConfigElement element = loadConfigElement(name);
        if (!(element instanceof IConfigBean))
        {
            throw new ConfigServiceException("cs-export-bean-not-found", new Object[] { name });
        }
        return exportConfigBean((IConfigBean)element);
    }

    public String exportConfigBean(IConfigBean bean) throws ConfigServiceException
    {
        return ((ConfigBeanImpl)bean).toXML();
    }

    /**
     * The element with its current values, in the directory XML form, under the instance name.
     */
    public String exportContainerBootConfiguration(IConfigElement element, String instanceName)
        throws ConfigServiceException
    {
        ConfigElementImpl ce = (ConfigElementImpl)element;
        try
        {
            IDirElement bootElement = (IDirElement)ce.m_clonedDirElement.createWritableClone();
            bootElement.setName(instanceName);
            return ElementFactory.exportToXML(bootElement);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-export-boot-failed", new Object[] { ce.getName(), instanceName }, e);
        }
    }

    // --------------------------------------------------------------------------
    // directories
    // --------------------------------------------------------------------------

    public void createDirectory(String name) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            ds.createDirectory(name);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-create-directory-failed", new Object[] { name }, e);
        }
    }

    public Set listDirectories(String name) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            return new HashSet(Arrays.asList(ds.listDirectories(name)));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-list-directory-failed", new Object[] { name }, e);
        }
    }

    public Set listConfigElements(String name) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            return new HashSet(Arrays.asList(ds.listElements(name)));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-list-directory-failed", new Object[] { name }, e);
        }
    }

    public void deleteDirectory(String name) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            ds.deleteDirectory(name);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-delete-directory-failed", new Object[] { name }, e);
        }
    }

    // --------------------------------------------------------------------------
    // change notification
    // --------------------------------------------------------------------------

    /**
     * The listener hears adds, updates and deletes of the elements whose names start with the
     * filter (null: all), through a DSChangeHandler subscribed with the directory service.
     */
    public void registerElementChangeListener(String filter, IConfigurationChangeListener listener)
        throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        DSChangeHandler handler = new DSChangeHandler(listener, this);
        try
        {
            ds.subscribe(filter, handler);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-register-listener-failed", new Object[] { filter }, e);
        }
        m_changeHandlers.put(Arrays.asList(new Object[] { filter, listener }), handler);
    }

    public void registerElementChangeListener(IConfigurationChangeListener listener) throws ConfigServiceException
    {
        registerElementChangeListener(null, listener);
    }

    public void unregisterElementChangeListener(String filter, IConfigurationChangeListener listener)
    {
        DSChangeHandler handler = (DSChangeHandler)m_changeHandlers.remove(Arrays.asList(new Object[] { filter, listener }));
        if (handler != null && m_ds != null)
        {
            try
            {
                m_ds.unsubscribe(filter, handler);
            }
            catch (Exception e)
            {
                throw new ConfigServiceRuntimeException("cs-unregister-listener-failed", new Object[] { filter }, e);
            }
        }
    }

    public void unregisterElementChangeListener(IConfigurationChangeListener listener)
    {
        unregisterElementChangeListener(null, listener);
    }

    // --------------------------------------------------------------------------
    // helpers
    // --------------------------------------------------------------------------

    private IDirectoryAdminService checkConnected() throws ConfigServiceException
    {
        if (m_ds == null)
        {
            throw new ConfigServiceException("cs-not-connected");
        }
        return m_ds;
    }

    private IDirElement getDSElement(String name) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            return ds.getElement(name);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-load-element-failed", new Object[] { name }, e);
        }
    }

    private IDirElement[] queryDS(Query query) throws ConfigServiceException
    {
        IDirectoryAdminService ds = checkConnected();
        try
        {
            return ds.getElements(query);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("cs-query-failed", e);
        }
    }

    /**
     * The local instance for a directory element: the one loaded here already, else a new one of
     * the class the element calls for (a type, a prototype, a bean of a stored type, or a plain
     * element).
     */
    private IConfigElement toConfigElement(IDirElement dirElement) throws ConfigServiceException
    {
        String name = dirElement.getIdentity().getName();
        String type = dirElement.getIdentity().getType();
        String version = dirElement.getIdentity().getReleaseVersion();
        if (ConfigTypeImpl.IDENTITY_ELEMENT_TYPE_STRING.equals(type))
        {
            IConfigType cached = (IConfigType)m_typeCache.lookup(ConfigTypeImpl.convertDSName2TypeName(name, version), version);
            return (cached != null) ? cached : new ConfigTypeImpl(dirElement, this);
        }
        IConfigElement cached = loadConfigElement(name, true);
        if (cached != null)
        {
            return cached;
        }
        boolean isBean = (type != null && version != null && loadConfigType(type, version) != null);
        if (dirElement.isTemplate())
        {
            return isBean ? new ConfigBeanPrototype(dirElement, this) : new ConfigElementPrototype(dirElement, this);
        }
        return isBean ? new ConfigBeanImpl(dirElement, this) : new ConfigElementImpl(dirElement, this);
    }

    private void uncache(Object element)
    {
        if (element instanceof ConfigTypeImpl)
        {
            ConfigTypeImpl type = (ConfigTypeImpl)element;
            if (m_typeCache.lookup(type.getName(), type.getVersion()) == type)
            {
                m_typeCache.remove(type.getName(), type.getVersion());
            }
        }
        else if (m_elementCache.lookup(((IConfigElement)element).getName(), "") == element)
        {
            m_elementCache.remove(((IConfigElement)element).getName(), "");
        }
    }

    private void updateView(IDeltaView deltaView, INextVersionToken token) throws ConfigServiceException
    {
        if (deltaView != null)
        {
            try
            {
                m_viewProvider.updateView(token);
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("cs-update-view-failed", e);
            }
        }
    }

    private static List namesOf(IConfigElement[] elements)
    {
        List names = new ArrayList();
        for (int i = 0; i < elements.length; i++)
        {
            names.add(elements[i].getName());
        }
        return names;
    }

    /**
     * A cache in which a new instance of a name takes the place of the one cached before (an
     * instance built to overwrite a stored element, or one whose object is collected but not yet
     * dropped from the cache).
     */
    private static class ReplacingCache extends Cache
    {
        public void add(String name, String version, Object handle) throws ConfigServiceException
        {
            remove(name, version);
            super.add(name, version, handle);
        }
    }
}
