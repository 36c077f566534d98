package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IMFNotificationState;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A concrete implementation of {@link IConfigElement}.
 * This class extends {@link AttributeMapImpl} and keeps its attributes in a stored directory element
 * and a writable clone of it, which are kept in step by {@link ConfigServer}.
 */
public class ConfigElementImpl extends AttributeMapImpl
    implements IConfigElement {

    /** The element name. */
    protected String                    m_name = null;
    
    /** The stream containing XML representing the element. */
    protected InputStream               m_inputStream = null;
    
    /** The prototype definition for this element. */
    protected IConfigPrototype          m_configPrototype = null;
    
    /** Flag indicating if element has been removed from the server directory. */
    protected boolean                   m_isRemoved = false;
    
    /** The stored configuration element. */
    protected IDirElement               m_storedDirElement = null;

    /** The cloned working element. */
    protected IDirElement               m_clonedDirElement = null;

    /** The notification state. */
    protected IMFNotificationState      m_state = null;
    
    /** The element identity type. */
    protected static final String IDENTITY_ELEMENT_TYPE_STRING = "ConfigElement";
        
    /** The element's release version. */
    protected static final String IDENTITY_ELEMENT_RELEASE_VERSION_STRING = "1.0";
    
    /**
     * Constructs an empty instance with the specified ConfigServer.
     * @param server The specified ConfigServer.
     */
    protected ConfigElementImpl(ConfigServer server) {
        super(server);
    }
    
    /**
     * Constructs an instance with the specified name and ConfigServer.
     * @param name The name of the element.
     * @param server The specified ConfigServer.
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementImpl(String name, ConfigServer server) throws ConfigServiceException {
        this(name, IDENTITY_ELEMENT_TYPE_STRING, IDENTITY_ELEMENT_RELEASE_VERSION_STRING, server);  
    }
    
    /**
     * Constructs an instance with the specified name, ConfigServer, and IDirElement type.
     * @param name The name of the element.
     * @param type The specified IDirElement type.
     * @param releaseVersion The specified IDirElement version.
     * @param configServer The specified ConfigServer.
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementImpl(String name, String type, String releaseVersion, ConfigServer configServer) throws ConfigServiceException {
        // The name is validated before anything else, so an invalid name throws before the element
        // is placed in the server's element cache.
        super(configServer);
        
        m_name = validateName(name);
        if (configServer == null) throw new ConfigServiceException("ce-init-cs-is-null");
        m_configServer = configServer;
        // The element is registered in the cache under its name with an empty second key;
        // setRemoved and setName remove it with the same pair.
        m_configServer.getElementCache().add(m_name, "", this);
        m_storedDirElement = ElementFactory.createElement(name, type, releaseVersion);
        // All edits go to this writable clone. The stored element changes only when doneUpdate
        // merges the clone's modifications into it.
        m_clonedDirElement = (IDirElement)m_storedDirElement.createWritableClone();
        m_owner = this;
        // The attribute map is the clone's attribute set, so puts through this map land on the
        // clone and not on the stored element.
        m_mapSet = m_clonedDirElement.getAttributes();
    }

    /**
     * Constructs an instance with the specified name and source ConfigElementImpl, setting the isPrototype flag.
     * @param name The name of the ConfigElement.
     * @param source The source ConfigElementImpl.
     * @param isPrototype The isPrototype flag setting.
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementImpl(String name, ConfigElementImpl source, boolean isPrototype) throws ConfigServiceException {
        // This is called with isPrototype true by ConfigElementPrototype.
        super(source);
    
        m_name = validateName(name);
        m_configServer = source.m_configServer;
        m_configServer.getElementCache().add(m_name, "", this);
        m_state = source.m_state;
        setOwner(this);     
        // The new directory element takes its type and release version from the source's stored
        // element. The isPrototype flag decides whether it is created as a prototype.
        m_storedDirElement = ElementFactory.createElement(m_name, source.m_storedDirElement.getIdentity().getType(), source.m_storedDirElement.getIdentity().getReleaseVersion(), isPrototype);
        m_clonedDirElement = (IDirElement)m_storedDirElement.createWritableClone();
        toAttributeSet(m_clonedDirElement.getAttributes());
    }
    
    /**
     * Constructs an instance with the specified IDirElement element and ConfigServer.
     * @param element The configured IDirElement.
     * @param server The specified ConfigServer.
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementImpl(IDirElement element, ConfigServer server) throws ConfigServiceException {
        this(element, null, server);
    }

    /**
     * Constructs an instance with the specified IDirElement element, IMFNotificationState, and ConfigServer
     * @param element The configured IDirElement.
     * @param state The specified IMFNotificationState.
     * @param server The specified ConfigServer
     * @exception ConfigServiceException If the setup fails.
     */
    protected ConfigElementImpl(IDirElement element, IMFNotificationState state, ConfigServer server) throws ConfigServiceException {
        super(server);

        init(element, state);
    }
    
    /**
     * The owner, state and name are set before the super element is loaded. A super element that
     * is not an IConfigPrototype is rejected with "ce-init-super-is-not-proto".
     */
    protected void init(IDirElement element, IMFNotificationState state) throws ConfigServiceException {
        m_owner = this;
        m_state = state;
        m_name = element.getIdentity().getName();
        
        if (element.getSuperElementName() != null) {
            IConfigElement superElement = m_configServer.loadConfigElement(element.getSuperElementName());
            if (!(superElement instanceof IConfigPrototype))
                throw new ConfigServiceException("ce-init-super-is-not-proto");
            m_configPrototype = (IConfigPrototype)superElement;
        }
        
        // The refresh replaces the name with the stored element's identity name. Cache
        // registration therefore follows it, and happens only when that name is not null.
        refreshFromDSElement(element);
        if (m_name != null) {
            m_configServer.getElementCache().add(m_name, "", this);
        }
    }
    
    /**
     * Refreshes this ConfigElementImpl from the directory store, using the specified IDirElement element.
     * @param storedDirElement The specified IDirElement element from which to obtain a refresh.
     * @exception ConfigServiceException If the refresh fails.
     */
    protected void refreshFromDSElement(IDirElement storedDirElement) throws ConfigServiceException {
        // refresh() matches this error key to mark the element as removed, so the key must stay
        // identical in both places.
        if (storedDirElement == null)
            throw new ConfigServiceException("ce-refresh-from-dse-ce-is-null");
            
        try {    
            // A refresh discards any edits still held in the previous clone, because a fresh
            // writable clone replaces it.
            m_storedDirElement = storedDirElement; 
            m_clonedDirElement = (IDirElement)m_storedDirElement.createWritableClone();
            m_mapSet = m_clonedDirElement.getAttributes();
            m_name = m_storedDirElement.getIdentity().getName();
            // attributes (and their metadata) the stored element no longer has are dropped
            Set storedNames = m_mapSet.getAttributes().keySet();
            keySet().retainAll(storedNames);
            m_metaData.keySet().retainAll(storedNames);
            
            // The system attribute entry is skipped. Each attribute is tagged as coming from the
            // prototype when the stored element marks it as from a template, and as from the
            // config bean otherwise.
            for (String attrName : (Set<String>)m_mapSet.getAttributes().keySet()) {
                if (attrName.equals("_MF_SYSTEM_ATTRIBUTES")) continue;
                put(attrName, m_mapSet.getAttribute(attrName), false, m_storedDirElement.getAttributes().getAttributeMetaData(attrName).isFromTemplate() ? AttributeMetaData.s_isFromPrototype : AttributeMetaData.s_isFromConfigBean);      
            }
        }
        catch(ConfigServiceRuntimeException csre) {
            // This unwraps the checked exception carried by the runtime wrapper. The linked
            // exception must be a ConfigServiceException or the cast fails.
            throw (ConfigServiceException)csre.getLinkedException();
        }
    }    

    /**
     * The base class ignores recurse. ConfigElementPrototype overrides this method to also refresh
     * its instances.
     */
    protected void refreshFromDSElement(IDirElement storedDirElement, boolean recurse) throws ConfigServiceException {
        refreshFromDSElement(storedDirElement);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // The clone starts unnamed and unregistered in the cache, with a new stored element of the
        // same type and version. clone() cannot throw checked exceptions, so failures are wrapped
        // in a runtime exception.
        try {
            ConfigElementImpl clonedElement = null;
            clonedElement = (ConfigElementImpl)(super.clone());
            clonedElement.m_name = null;
            clonedElement.m_inputStream = null;
            clonedElement.m_configPrototype = null;
            clonedElement.m_isRemoved = false;
            clonedElement.setOwner(clonedElement);
            // A clone of a prototype gets a prototype directory element, keeping the kind of
            // element the same.
            boolean isPrototype = (this instanceof IConfigPrototype) ? true : false;
            clonedElement.m_storedDirElement = ElementFactory.createElement(null, this.m_storedDirElement.getIdentity().getType(), this.m_storedDirElement.getIdentity().getReleaseVersion(), isPrototype);
            clonedElement.m_clonedDirElement = (IDirElement)clonedElement.m_storedDirElement.createWritableClone();
            clonedElement.toAttributeSet(clonedElement.m_clonedDirElement.getAttributes());
            return clonedElement;
        }
        catch (ConfigServiceException e) {
            throw new ConfigServiceRuntimeException("ce-clone-failed", e);
        }
    }

    /**
     * Clones the specified IConfigElement instance, using the specified name.
     * @param elementName The specified name.
     * @return The object clone.
     */
    public Object clonePrototypeInstance(String elementName) {
        // Only elements with a prototype can be cloned this way, because the new stored element is
        // subclassed from that prototype.
        if (!isPrototypeInstance()) {
           throw new ConfigServiceRuntimeException("ce-clone-pi-not-pi");
        }
        try {
            // The cache add, the subclassing and the store run under the server's lock, so they
            // form one step for any other code that locks the same server.
            synchronized (m_configServer) {
                ConfigElementImpl clonedElement = null;
                clonedElement = (ConfigElementImpl)(super.clone());
                clonedElement.m_name = elementName;
                m_configServer.getElementCache().add(elementName, "", clonedElement);
                clonedElement.m_inputStream = null;
                clonedElement.m_configPrototype = m_configPrototype;
                clonedElement.m_isRemoved = false;
                clonedElement.setOwner(clonedElement);
                // The new stored element is a subclass of this element's prototype under the new
                // name, so the clone is a sibling instance of the same prototype.
                clonedElement.m_storedDirElement = m_configServer.subclassDirElement((ConfigElementImpl)m_configPrototype, elementName);
                clonedElement.m_clonedDirElement = (IDirElement)clonedElement.m_storedDirElement.createWritableClone();
                clonedElement.toAttributeSet(clonedElement.m_clonedDirElement.getAttributes());
                m_configServer.storeConfigElement(clonedElement);
                return clonedElement;
            }
        }
        catch (ConfigServiceException e) {
            throw new ConfigServiceRuntimeException("ce-clone-pi-failed", e);
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        String className = getClass().getName();
        // lastIndexOf returns -1 for a class with no package, and +1 then keeps the whole name.
        className = className.substring(className.lastIndexOf(".")+1);
        sb.append(getName() + "  [" + className + "] =\n");
        sb.append("{\n");
        sb.append(toString(1));
        sb.append("}\n");
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IConfigElement#isRemoved()
     */
    public boolean isRemoved() {
        return m_isRemoved;
    }

    /**
     * Sets the removed flag on this ConfigElementImpl.
     * @exception ConfigServiceException If removal fails.
     */
    protected void setRemoved() throws ConfigServiceException {
        // Repeated calls do nothing, so the cache entry is removed at most once.
        if (isRemoved()) return;
        if (m_name != null) {
            m_configServer.getElementCache().remove(m_name, "");
        }
        m_isRemoved = true;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IConfigElement#isModified()
     */
    public boolean isModified() {
        // The element counts as modified when either the stored element or the working clone is
        // dirty.
        return ((m_storedDirElement.isDirty() || m_clonedDirElement.isDirty()) ? true : false);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IConfigElement#getName()
     */
    public String getName() {
        return m_name;
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IConfigElement#setName(java.lang.String)
     */
    public void setName(String name) throws ConfigServiceException {
        // The new name is cached before the old entry is removed, so the element stays reachable
        // under some name throughout; a failed rename drops the new name again. A null name only
        // drops the old entry.
        try {
            if (name != null)
                m_configServer.getElementCache().add(name, "", this);
            if (m_storedDirElement != null) 
                m_storedDirElement.setName(name);
            if (m_name != null && !m_name.equals(name))
                m_configServer.getElementCache().remove(m_name, "");
            m_name = name;
        }
        catch(Exception e) {
            if (name != null && !name.equals(m_name))
                m_configServer.getElementCache().remove(name, "");
            throw new ConfigServiceException("ce-set-name-failed", e);
        }
    }

    /**
     * Returns the input stream set on this element.
     */
    public InputStream getInputStream() {
        return m_inputStream;
    }
    
    /**
     * Returns the input stream for this element from the specified ConfigServer.
     */
    public InputStream getInputStream(ConfigServer configServer) throws ConfigServiceException {
        // A name is required; an unnamed element throws "ce-get-input-stream-failed".
        if (m_name != null)
            return configServer.getInputStream(m_name);
        throw new ConfigServiceException("ce-get-input-stream-failed");
    }

    /**
     * Sets the input stream of this element.
     */
    public void setInputStream(InputStream inputStream) {
        m_inputStream = inputStream;
    }

    /**
     * Returns the prototype of this element, or null if there is none.
     */
    public IConfigPrototype getPrototype() {
        return m_configPrototype;
    }

    /**
     * Returns true if this element is an instance of a prototype.
     */
    public boolean isPrototypeInstance() {
        return (m_configPrototype != null) ? true : false;
    }

    /**
     * Unshares this prototype instance from its prototype.
     */
    public void unshare() throws ConfigServiceException {
        if (this.isPrototypeInstance()) {
            m_configServer.unshareConfigElement(this);
        }
        else {
            throw new ConfigServiceException("ce-unshare-failed");
        }
    }

    /* ************************
     * Other Methods
     * ************************/

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IConfigElement#createPrototype(java.lang.String)
     */
    public IConfigPrototype createPrototype(String elementName) throws ConfigServiceException {
        return new ConfigElementPrototype(elementName, this);
    }
       
    /**
     * Merges the modifications into the stored element, marks it as ready to be committed
     * and returns the resulting {@link IBasicElement}.
     * @return The IBasicElement, or null if there is no stored element.
     * @exception ConfigServiceException If the element has no name or the update fails.
     */
    public IBasicElement doneUpdate() throws ConfigServiceException {
        IBasicElement rval = null;
        // A null or empty name is rejected before any merge is attempted.
        if (m_name == null || m_name.length() == 0) {
            throw new ConfigServiceException("ce-done-update-no-name");
        }
        if (m_storedDirElement != null) {
           try {
                // The clone's modifications must be merged into the stored element before its
                // doneUpdate, otherwise the edits would not be part of the result.
                MergeUtil.mergeModifications(m_storedDirElement, m_clonedDirElement);
                rval = m_storedDirElement.doneUpdate();
           } catch (Exception e) {
               throw new ConfigServiceException("ce-done-update-failed", e);
           }
        }
        return rval;       
    }

    public void refresh() throws ConfigServiceException {
        try {
            m_configServer.refreshElement(this);
        } catch (ConfigServiceException cse) {
            // A null-element refresh means the element no longer exists in the directory, so it is
            // marked removed instead of failing. Any other error propagates.
            if (cse.getErrorKey().equals("ce-refresh-from-dse-ce-is-null"))
                setRemoved();
            else throw cse;
        }
    }

    /**
     * Returns the next version of the stored element for the specified token.
     * @param  theToken - the token used to store reference and disseminate it
     */
    protected IDirElement getNextVersion(INextVersionToken theToken) {
        return m_storedDirElement.getNextVersion(theToken);
    }    

    protected IBasicElement doneUpdateForSubclassing() 
        throws ConfigServiceException {
        try {
            // A read-only stored element gets its own error key, separate from other failures.
            return m_storedDirElement.doneUpdateForSubclassing();
        }
        catch (ReadOnlyException re) {
            throw new ConfigServiceException("ce-done-update-for-subclass-is-ro",re);
        }
        catch (Exception ge) {
            throw new ConfigServiceException("ce-done-update-for-subclass-failed",ge);
        }
    }    

    public Set getSubElements() throws ConfigServiceException {
        HashSet subElements = new HashSet();
        super.getSubElements(subElements);
        // For a prototype instance, the set also holds the prototype itself and all of its
        // sub-elements.
        if (m_configPrototype != null) {
            subElements.add(m_configPrototype);
            subElements.addAll(m_configPrototype.getSubElements());
        }
        return subElements;
    }
    
    public String getDSDirectory() {
        if (m_name != null) {
            // For example, "/a/b/c" gives "/a/b/". A name without '/' gives "", since lastIndexOf
            // returns -1.
            return m_name.substring(0, m_name.lastIndexOf("/") + 1);
        }
        return null;
    }

    public IConfigServer getConfigServer() {
        return m_configServer;
    }
    
    /**
     * Validates the specified element name.
     * This methd throws an exception if any portions of the name are invalid.
     * @param name
     * @return The valid name
     * @exception ConfigServiceException If the name is invalid.
     */
    protected static String validateName(String name) throws ConfigServiceException {
        String invalidReason = null;
        // A null name is rejected here, before charAt and indexOf can be called on it. Lengths
        // from 1 to 128 are accepted.
        if (name == null || name.length() <= 0 || name.length() > 128) invalidReason = "Length is not valid";
        if (invalidReason != null) throw new ConfigServiceException("Name is invalid: "+invalidReason);
        // Each later check overwrites invalidReason, so when several checks fail, only the last
        // failing one is reported.
        if (name.charAt(0) != '/') invalidReason = "Name does not begin with a '/'";
        if (name.indexOf("$") >= 0) invalidReason = "Cannot contain '$'";
        if (name.indexOf("\\") >= 0) invalidReason = "Cannot contain '\\'";
        if (name.indexOf("::") >= 0) invalidReason = "Cannot contain '::'";
        if (name.indexOf(".*.") >= 0) invalidReason = "Cannot contain '.*.'";
        if (name.indexOf(".#.") >= 0) invalidReason = "Cannot contain '.#.'";
        if (name.indexOf("<") >= 0) invalidReason = "Cannot contain '<'";
        if (name.indexOf(">") >= 0) invalidReason = "Cannot contain '>'";
        if (name.indexOf("&") >= 0) invalidReason = "Cannot contain '&'";
        if (invalidReason != null) {
            throw new ConfigServiceException("Name is invalid: "+invalidReason);
        }
        return name;
    }

	/**
	 * Returns the element name as a config path.
	 */
	public IConfigPath getAttributeName() {
		// ConfigPathImpl splits on '.', so the slashes of the name stay inside components. A null
		// name gives an empty path.
		return new ConfigPathImpl(m_name);
	}
}
