/*
 * Represents a configuration type as a map of attribute descriptions that is mirrored into a
 * directory element, so setters update both the fields and that element's attribute sets. One
 * constructor builds a fresh element named "/mx/configTypes/<version>/<name>" and registers the
 * type in the server's type cache; the other rebuilds every field from a stored element through
 * refreshFromDSElement. Lookups of descriptions and description names fall back to the super type,
 * so inherited descriptions are found without being copied. doneUpdate needs a non-empty name and
 * hands off to the element, while setRemoved, which refresh can reach, takes the type out of the
 * cache.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeDescriptionMap;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.INameSet;
import com.bradetec.mx.config.IPropertyMap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConfigTypeImpl 
extends AttributeDescriptionMapImpl 
implements IConfigType
{
	// --------------------------------------------------------------------------
	// properties
	// --------------------------------------------------------------------------
	protected String m_name                     = "" ;
	/**
	 * Super type, loaded from the "super" and "superVersion" attributes; consulted by
	 * getAttributeDescription and getAttributeDescriptionNames.
	 */
	protected IConfigType m_super = null;
	protected String m_description              = "" ;
	protected IPropertyMap m_properties         = null ; // propertyName to Object mapping
	protected InputStream m_inputStream         = null ;
	/**
	 * Describes this type as an attribute of type IAttributeMap whose descriptions are this map;
	 * it is rebuilt in each constructor and in clone, so it always points at its own instance.
	 */
	protected IAttributeDescription m_myAttrDesc = null ;
	protected boolean m_isRemoved               = false ;
	/**
	 * Backing directory element; its identity supplies the version used by getVersion, getDSName
	 * and the cache keys, so most methods need it to be non-null.
	 */
	protected IDirElement m_configTypeDSElement =  null ;
	protected IAttributeSet m_configTypeAttributesDSSet =  null ;

	// attributes supporting config server treatment of IConfigType as IConfigElement
	protected static final String TYPE_NAME_PREFIX = "/mx/configTypes/" ;

	// directory attribute names supporting this unit  	
	protected static final String ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE  = "attributeDescriptions";
	protected static final String DESCRIPTION_ATTRIBUTE = "description";
	protected static final String SUPER_ATTRIBUTE = "super";
	/**
	 * refreshFromDSElement loads a super type only when both "super" and "superVersion" are
	 * present.
	 */
	protected static final String SUPER_VERSION_ATTRIBUTE = "superVersion";
	protected static final String PROPERTIES_ATTRIBUTE = "properties";

	/**
	 * Element type given to ElementFactory when a new type element is created.
	 */
	protected static final String IDENTITY_ELEMENT_TYPE_STRING = "MAConfigBeanTypeType" ;

	// --------------------------------------------------------------------------
	// constructors
	// --------------------------------------------------------------------------

  	// component construction from factory only
  	protected ConfigTypeImpl ( String name, String typeVersion, ConfigServer configServer ) throws ConfigServiceException
  	{
		// Sets m_configServer, which the property map on the next line needs.
		super(configServer);
		// Keeps m_properties non-null before the directory element exists; it is replaced below by
		// a map backed by the element.
		m_properties = new PropertyMapImpl(m_configServer);

		// fix up the provided name
		String localName = name;
		// Leading slashes are stripped, e.g. "//Broker" becomes "Broker"; a name of only slashes
		// becomes "".
		while (localName.length() > 0 && localName.charAt(0) == '/')
		{
			localName = localName.substring(1);
		}
		m_name = localName;

		// An empty name is not cached, and such a type fails doneUpdate until setName gives it a
		// name.
		if ( !m_name.equals("") )
		{
			m_configServer.getTypeCache().add(m_name, typeVersion, this);
		}
   
		try
		{
			// Element name for name "Broker" and version "1.0" is "/mx/configTypes/1.0/Broker".
			m_configTypeDSElement = ElementFactory.createElement(
			convertTypeName2DSName(m_name, typeVersion), // name
			IDENTITY_ELEMENT_TYPE_STRING, // type
			typeVersion); // version
			m_configTypeAttributesDSSet = m_configTypeDSElement.getAttributes();
			// Fresh empty sets for descriptions and properties are created inside the element's
			// attributes, so later puts and property writes land in the element.
			m_attributeDescriptionsDSSet = 
			m_configTypeAttributesDSSet.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
			m_properties = new PropertyMapImpl(
			m_configTypeAttributesDSSet.createAttributeSet(PROPERTIES_ATTRIBUTE), m_configServer);
			// do the next two so that we add them to the actual directory element instead of only
			// to this instance
			setDescription(m_description);
			m_myAttrDesc = new AttributeDescriptionImpl( m_configServer );
			// m_myAttrDesc describes this type as an IAttributeMap whose descriptions are this map.
			m_myAttrDesc.setType(IAttributeMap.class);
			m_myAttrDesc.setAttributeDescriptions ( this ) ;
      	}
      	catch (Exception sce)
      	{
      		// Any failure while building the element is wrapped with the error key
      		// "ct-init-failed".
      		throw new ConfigServiceException("ct-init-failed", sce);
      	}
   	}

  	// component deserialization from directory service  	
  	protected ConfigTypeImpl ( IDirElement configTypeDSElement, ConfigServer configServer ) throws ConfigServiceException
  	{
		super(configServer);
		m_properties = new PropertyMapImpl(m_configServer);
		// Name and super type come from the element, so caching has to wait until this call has
		// set m_name.
		refreshFromDSElement(configTypeDSElement,configServer);
		if ( !m_name.equals("") )
		{
			m_configServer.getTypeCache().add(m_name, getVersion(), this);
		}
    
		// Built only after the descriptions are loaded.
		m_myAttrDesc = new AttributeDescriptionImpl( m_configServer );
    	m_myAttrDesc.setType(IAttributeMap.class);
    	m_myAttrDesc.setAttributeDescriptions ( this ) ;
   	}

	/**
	 * Replaces all state with that of the given element; a null element throws with the key
	 * "ct-refresh-from-dse-ce-is-null", which refresh() treats as removal.
	 */
	void refreshFromDSElement ( IDirElement configTypeDSElement,  ConfigServer configServer )
		throws ConfigServiceException
	{
		if ( configTypeDSElement == null )
		{
			throw new ConfigServiceException("ct-refresh-from-dse-ce-is-null") ;
		}
    
		m_configTypeDSElement = configTypeDSElement ;
		m_configTypeAttributesDSSet = m_configTypeDSElement.getAttributes();
		m_attributeDescriptionsDSSet = 
		(IAttributeSet) m_configTypeAttributesDSSet.getAttribute(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
		// Name is the element name minus prefix and version, e.g. "/mx/configTypes/1.0/Broker"
		// with version "1.0" gives "Broker".
		m_name = convertDSName2TypeName(m_configTypeDSElement.getIdentity().getName(), m_configTypeDSElement.getIdentity().getReleaseVersion()); 

		m_description = (String)(m_configTypeAttributesDSSet.getAttribute(DESCRIPTION_ATTRIBUTE));

		String superName;
		String superVersion;
      	// The && short-circuits, so "superVersion" is read only when "super" is present.
      	if ((superName = (String) (m_configTypeAttributesDSSet.getAttribute(SUPER_ATTRIBUTE))) != null &&
			(superVersion = (String) (m_configTypeAttributesDSSet.getAttribute(SUPER_VERSION_ATTRIBUTE))) != null)
		{
			m_super = configServer.loadConfigType(superName, superVersion);
		}

		// When the element has no properties set, the map created in the constructor is kept.
		if (m_configTypeAttributesDSSet.getAttribute(PROPERTIES_ATTRIBUTE) != null)
		{
			m_properties = new PropertyMapImpl(((IAttributeSet) m_configTypeAttributesDSSet.getAttribute(PROPERTIES_ATTRIBUTE)), m_configServer);
		}

		// Own descriptions are cleared before reloading so that descriptions gone from the element
		// do not linger.
		super.clear();
		// Every entry except the "_MF_SYSTEM_ATTRIBUTES" key is cast to IAttributeSet and wrapped
		// as a description under the same name.
		HashMap mapSet = m_attributeDescriptionsDSSet.getAttributes();
		Iterator iter = mapSet.keySet().iterator();
		String attrName;
		Object obj;
		while ( iter.hasNext() )
		{
			attrName = (String)(iter.next());
			// skip the SYSTEM_ATTRIBUTES namespace.
			if(attrName.equals("_MF_SYSTEM_ATTRIBUTES"))
				continue;
			else
			{
				obj = mapSet.get(attrName);
				put(attrName, new AttributeDescriptionImpl((IAttributeSet)obj,  m_configServer));
			}

		}
	}

	// --------------------------------------------------------------------------
	// Object overrides
	// --------------------------------------------------------------------------
	public String toString()
	{
		// Output is a header "name:version  [ConfigTypeImpl] =" followed by the body inside
		// braces.
		final StringBuffer sb = new StringBuffer();

		final String fullName = this.getClass().getName();
		// E.g. "com.bradetec.mx.config.impl.ConfigTypeImpl" gives "ConfigTypeImpl".
		final String typeName = fullName.substring(fullName.lastIndexOf(".")+1);
	
		sb.append(getName()+ ":"+ getVersion() + "  [" + typeName+ "] =\n");
		sb.append("{\n");
		// The body comes from the inherited toString(int) overload, called with 1.
		sb.append(toString(1));
		sb.append("}\n");
	
		return sb.toString();
	}

	/**
	*  Deep clone an IConfigType instance.
	* @return A Deeply cloned IConfigType instance.
	*/
	public Object clone()
	{
		try
		{
			// super.clone copies the description map; the steps below give the copy its own
			// properties, element and self description.
			ConfigTypeImpl impl = (ConfigTypeImpl)super.clone();
			impl.m_properties = (IPropertyMap)this.m_properties.clone();
			impl.m_inputStream = null ;
			// The clone has an empty name and its element is created with a null name, so it is
			// not in the type cache and must get a name through setName before doneUpdate.
			impl.m_name = "" ;
			// Same element type and release version as the original, so getVersion on the clone
			// returns the original's version.
			impl.m_configTypeDSElement = ElementFactory.createElement(null, this.m_configTypeDSElement.getIdentity().getType(), this.m_configTypeDSElement.getIdentity().getReleaseVersion());
			impl.m_configTypeAttributesDSSet = impl.m_configTypeDSElement.getAttributes();
			// Descriptions and properties are written into new sets of the clone's own element, so
			// the clone shares no directory sets with the original.
			impl.toAttributeSet( impl.m_configTypeAttributesDSSet.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE));
			impl.m_properties.toAttributeSet( impl.m_configTypeAttributesDSSet.createAttributeSet(PROPERTIES_ATTRIBUTE));
			impl.m_myAttrDesc = new AttributeDescriptionImpl( m_configServer );
			impl.m_myAttrDesc.setType(IAttributeMap.class);
			impl.m_myAttrDesc.setAttributeDescriptions ( impl ) ;
			return impl ;
		}
		catch( Exception ex )
		{
			// clone cannot declare checked exceptions, so failures are rethrown as
			// ConfigServiceRuntimeException.
			throw new ConfigServiceRuntimeException("ct-clone-failed", ex);
		}
	}

	public Object clonePrototypeInstance(String prefix) { return null; }

	public boolean isRemoved() { return m_isRemoved; }

	/**
	 * Only the first call has an effect; it drops the cache entry for a non-empty name and sets
	 * the removed flag.
	 */
	protected void setRemoved()
		throws ConfigServiceException
	{
		if(isRemoved())
		return;
		if ( !m_name.equals("") )
		{
			m_configServer.getTypeCache().remove(m_name, getVersion());
		}
		// remove from type cache
		m_isRemoved = true; 
	}

	/**
	 * Tracks the element's dirty flag, so a change counts only once it has been written to the
	 * element.
	 */
	public boolean isModified() { return m_configTypeDSElement.isDirty(); }

	public String getName() { return m_name; }

	/**
	 * The version lives only in the element identity; there is no separate field.
	 */
	public String getVersion() { return m_configTypeDSElement.getIdentity().getReleaseVersion(); }
    
	public String getDSName() { return convertTypeName2DSName(m_name, getVersion()); }

	public void refresh()
		throws ConfigServiceException
	{
		try
		{
			m_configServer.refreshElement(this);

		}
		catch (ConfigServiceException cse)
		{
			// The same error key that refreshFromDSElement throws for a null element marks the
			// type removed instead of failing; other errors are rethrown.
			if (cse.getErrorKey().equals("ct-refresh-from-dse-ce-is-null") )
			setRemoved();
			else
			throw cse;
		}
	}
 
	/**
	 * The new name is cached before the element is renamed, and the old name is dropped only after
	 * the rename succeeds. If renaming fails, m_name is unchanged and the new name is dropped again.
	 */
	public void setName ( String name ) throws ConfigServiceException
	{
		// Localize name
		String localName = name;
		// Same slash stripping as in the constructor.
		while (localName.length() > 0 && localName.charAt(0) == '/')
		{
			localName = localName.substring(1);
		}

		if ( !localName.equals("") )
		{
			m_configServer.getTypeCache().add(localName, getVersion(), this);
		}
		try
		{
			if (m_configTypeDSElement != null)
			{
				m_configTypeDSElement.setName(convertTypeName2DSName(localName, getVersion()));
			}
		}
		catch (Exception e)
		{
			// The new entry is dropped only when it differs from the current name, so a failed
			// rename to the same name keeps the existing cache entry.
			if (!localName.equals(m_name))
				m_configServer.getTypeCache().remove(localName, getVersion());
			throw new ConfigServiceException("ct-set-name-failed", e);
		}
		// When the new name is "" and the old one was "Broker", "Broker" is dropped from the cache
		// and nothing new is added.
		if (!localName.equals(m_name))
			m_configServer.getTypeCache().remove(m_name, getVersion());
		m_name = localName;
	}
   
	public InputStream getInputStream() { return m_inputStream ; }

	public InputStream getInputStream(ConfigServer configServer)
		throws ConfigServiceException
	{
		if (m_name != null)
		{
			// The stream is fetched from the server by the type's directory name.
			return configServer.getInputStream(convertTypeName2DSName(m_name, getVersion()));
		}
		else
		{
			throw new ConfigServiceException("ct-get-input-stream-failed") ;
		}
	}

	public void setInputStream ( InputStream inputStream ) { m_inputStream = inputStream ; }

	public IConfigType getSuper () { return m_super ; }

	protected void setSuper ( IConfigType superCT ) throws ConfigServiceException
	{
		m_super = superCT ;
		try
		{
			if (m_configTypeDSElement != null)
			{
				// Both name and version are stored so that refreshFromDSElement can load that
				// exact super type again.
				m_configTypeAttributesDSSet.setStringAttribute(SUPER_ATTRIBUTE, m_super.getName());
				m_configTypeAttributesDSSet.setStringAttribute(SUPER_VERSION_ATTRIBUTE, m_super.getVersion());

			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("ct-set-super-failed", e);
		}

	}

	public String getDescription () { return m_description ; }

	/**
	 * The value is written to the element only once its attribute set exists; the first
	 * constructor calls this after creating that set.
	 */
	protected void setDescription ( String description ) throws ConfigServiceException
	{
		m_description = description ;
		if (m_configTypeAttributesDSSet != null)
		{
			try
			{
				m_configTypeAttributesDSSet.setStringAttribute(DESCRIPTION_ATTRIBUTE, description);
			}
			catch (Exception e)
			{
				throw new ConfigServiceException("ct-set-description-failed", e);
			}
		}
	}

	public Object getProperty ( String propertyName )
	{
		// Returns null when there is no property map.
		return (m_properties != null? m_properties.getProperty (propertyName) : null) ;
  	}

  	protected void setProperty (String propertyName, Object propertyValue )
	throws ConfigServiceException
  	{
		if (m_properties != null)
		{
			m_properties.setProperty(propertyName, propertyValue);
		}
  	}

  	protected Object removeProperty (String propertyName)
	throws ConfigServiceException
  	{
		if (m_properties != null)
		{
			return m_properties.removeProperty(propertyName);
		}
		return null;
   	}

  	public IPropertyMap getProperties() { return m_properties; }

  	/**
  	 * A null map is rejected with "ct-set-props-is-null"; otherwise the map's contents are written
  	 * into a new "properties" set of the element.
  	 */
  	protected void setProperties(IPropertyMap pm) throws ConfigServiceException
  	{
		if(pm == null)
		{
			throw new ConfigServiceException("ct-set-props-is-null");
		}
    	
		m_properties = pm;
		if (m_configTypeDSElement != null)
		{
			try
			{
				m_properties.toAttributeSet(m_configTypeAttributesDSSet.createAttributeSet(PROPERTIES_ATTRIBUTE));
			}
			catch (Exception e)
			{
				throw new ConfigServiceException("ct-set-props-failed", e);
			}
		}
	}

  	public IConfigPrototype getPrototype() { return null; }
  	public boolean isPrototypeInstance() { return false; }
  	public void unshare() {}
  	public IConfigPrototype createPrototype(String prefix) throws ConfigServiceException { return null; }

  	public IAttributeDescription getAttributeDescription(String name)
  	{
		// Own descriptions take precedence; the super type is asked only when this map has no
		// entry for the name.
		IAttributeDescription value = super.getAttributeDescription(name);

		if(value != null)
	  		return value;

		if(m_super != null)
	  		value = m_super.getAttributeDescription(name);

		return value;
  	}

  	public IAttributeDescriptionMap getAttributeDescriptions(INameSet names)
  	{
		IAttributeDescriptionMap result = new AttributeDescriptionMapImpl(m_configServer);

		Iterator iter = names.iterator();
		while(iter.hasNext())
		{
	  		String name = (String)iter.next();
	  		// Names with no description here or in the super type are put with a null value.
	  		result.put(name, getAttributeDescription(name));
		}
		return result;
  	}

  	/**
  	 * Names from the super type, its own supers' included, are added first, then own names.
  	 */
  	public INameSet getAttributeDescriptionNames()
  	{
		INameSet answer = new NameSetImpl();

		if(m_super != null)
			answer.addAll(m_super.getAttributeDescriptionNames());

		answer.addAll(super.keySet());

		return answer;
  	}

	public IBasicElement doneUpdate() throws ConfigServiceException
	{
		try
		{
			// This check is inside the try, so "ct-done-update-no-name" reaches the caller as the
			// cause of a "ct-done-update-failed" exception.
			if(m_name == null || m_name.length() == 0)
				throw new ConfigServiceException("ct-done-update-no-name");

			return m_configTypeDSElement.doneUpdate();
		}
		catch(Exception e)
		{
			throw new ConfigServiceException("ct-done-update-failed", e);
		}
	}
	protected IDirElement getNextVersion(INextVersionToken token)
	{
		return m_configTypeDSElement.getNextVersion(token);
	}

	public Set getSubElements()
		throws ConfigServiceException
	{
		// A new empty set on every call.
		return new HashSet();
	}

	public String getDSDirectory ()
	{
		// For version "1.0" this gives "/mx/configTypes/1.0/".
		StringBuffer sb = new StringBuffer(); 
		sb.append (TYPE_NAME_PREFIX);
		sb.append (getVersion());
		sb.append ("/");
		return sb.toString();
	}

	public static String convertTypeName2DSName(String name,  String releaseVersion )
	{
		StringBuffer sb = new StringBuffer();
		sb.append(TYPE_NAME_PREFIX);
		sb.append(releaseVersion);
		sb.append("/");
		sb.append(name);
		return sb.toString() ;
	}
	/**
	 * Inverse of convertTypeName2DSName; only the length of prefix plus version plus "/" is used,
	 * so DSName must begin with exactly that text.
	 */
	public static String convertDSName2TypeName(String DSName, String releaseVersion )
	{
		return DSName.substring((TYPE_NAME_PREFIX+releaseVersion+"/").length());
	}

	public IConfigServer getConfigServer()
	{
		return this.m_configServer ;
	}

	// --------------------------------------------------------------------------
	// package private helper methods
	// --------------------------------------------------------------------------
	IAttributeDescription getMyAttributeDescription() { return m_myAttrDesc; }
}
