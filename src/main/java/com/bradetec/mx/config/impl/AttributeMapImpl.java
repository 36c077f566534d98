package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.INameSet;

import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class represents an Attribute Map.  It contains named attributes, which may be
 * simple values, references, nested Attribute Maps or Attribute Lists.
 * <p>
 * An Attribute Map may have an Attribute Description.  Unless the description is marked
 * as an unenumerated map, missing attributes are supplied from the description
 * (fixed or default values, or empty nested maps and lists).
 * <p>
 * An Attribute Map may also be backed by an underlying Attribute Set, in which case
 * changes are written through to that set.
 */
public class AttributeMapImpl extends HashMap implements IAttributeMap {
	/**
	 * Identity of this attribute map. Used by <code>equals</code> and <code>hashCode</code>.
	 */
	protected Object m_identity = new Object();

	/**
	 * Underlying Attribute Set backing this Attribute Map.
	 */
    protected IAttributeSet   m_mapSet = null;

    /**
     * Owning element.
     */
	protected IConfigElement  m_owner = null;
	
	/**
	 * Parent element.
	 */
	protected Object   m_parent = null;

    /**
     * This Attribute Map's name within its parent.
     */
    protected String   m_attributeName = null;

    /**
     * This Attribute Map's collection of Attribute Lists.
     */
	protected HashSet  m_lists = new HashSet();
	
    /**
     * This Attribute Map's collection of Attribute Maps.
     */
	protected HashSet  m_maps = new HashSet();
	
    /**
     * This Attribute Map's collection of References.
     */
	protected HashSet  m_refs = new HashSet();
	
    /**
     * Map of metadata.
     */
	protected HashMap m_metaData = new HashMap();

    /**
     * The Attribute Map's description.
     */
    protected IAttributeDescription  m_attrDescription = null;

    /**
     * The backreference to the instance of the ConfigServer.
     */
    protected ConfigServer m_configServer = null;

    Values m_values = null;

    /**
     * Create an empty AttributeMapImpl without a description.
     */
    protected AttributeMapImpl(ConfigServer server) throws ConfigServiceRuntimeException {
    	m_configServer = server;
    }

    /**
     * create an AttributeMapImpl based on a template
     *
     * @param attrDescription - the type-description of this attribute map
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeMapImpl(IAttributeDescription attrDescription) throws ConfigServiceRuntimeException {
    	// The server back-reference is taken from the description, which must therefore be an
    	// AttributeDescriptionImpl.
    	m_attrDescription = attrDescription;
    	m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
    }

    /**
     * Construct an AttributeMapImpl from a DS AttributeSet.
     * @param attrSet - The underlying DS AttributeSet
     * @param server - backreference to ConfigServer instance
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeMapImpl(IAttributeSet attrSet, ConfigServer server) throws ConfigServiceRuntimeException {
        this(attrSet, null, server);
    }    

    /**
     * Construct an AttributeMapImpl from a DS AttributeSet.
     * @param attrSet - The underlying DS AttributeSet
     * @param attrDescription - the type-description of this attribute map
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeMapImpl(IAttributeSet attrSet, IAttributeDescription attrDescription, ConfigServer server) throws ConfigServiceRuntimeException {
        // m_mapSet is assigned before the loop, but the puts below pass false, so loading never
        // writes back into attrSet.
        m_mapSet = attrSet;
        m_attrDescription = attrDescription;
    	m_configServer = server;
        // add all the attributes from the attrset to itself
        HashMap attrs = attrSet.getAttributes();
        Iterator iter = attrs.keySet().iterator();
        String attrName = null;
        while (iter.hasNext()) {
            attrName = (String)iter.next();
            // Every attribute gets metadata that records whether it came from the template
            // (prototype) or from the config bean.
            boolean fromTemplate = attrSet.getAttributeMetaData(attrName).isFromTemplate();
            // attributes are taken as coming from the config bean unless
            // the attribute set's metadata marks them as coming from the template
            AttributeMetaData attributeMetaData = fromTemplate ? AttributeMetaData.s_isFromPrototype : AttributeMetaData.s_isFromConfigBean;
            this.put(attrName, attrs.get(attrName), false, attributeMetaData);
        }
    }    
    
    
    public void toAttributeSet(IAttributeSet mapSet) throws ConfigAttributeException{
    	String key = null;
    	// The new set becomes the backing set before copying. Each value is written into it, and
    	// later puts write through to it as well.
    	m_mapSet = mapSet;
    	Iterator iter = this.keySet().iterator();
        try {
        	while (iter.hasNext()) {
        		key = (String)iter.next();
        		setDSAttribute(key, _get(key));
        	}
        } catch (ConfigAttributeException e) {
            throw e;
        } catch (Exception e) {
            // Failures are reported with the key being copied when the error occurred. A null
            // value raises its own exception in setDSAttribute.
            throw new ConfigAttributeException(this.getAttributeName().append(key), "am-to-attr-set-failed", e);
        }
    }
    
    /**
     * Nested maps and lists are copied into new child sets and lists created under the same key.
     * Scalars are stored by Java type, and references by element name. A null value, or any type
     * not listed, raises an exception.
     */
    private void setDSAttribute(String key, Object value) throws ConfigAttributeException {
        if (value == null) {
            throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-is-null");
        } else {
            try {
                if (value instanceof IAttributeMap) {
                    ((IAttributeMap)value).toAttributeSet(m_mapSet.createAttributeSet(key));
                } else if (value instanceof IAttributeList) {
                    ((IAttributeList)value).toDSAttributeList(m_mapSet.createAttributeList(key));
                } else if (value instanceof String) {
                    m_mapSet.setStringAttribute(key, (String)value);
                } else if (value instanceof Integer) {
                    m_mapSet.setIntegerAttribute(key, (Integer)value);
                } else if (value instanceof Long) {
                    m_mapSet.setLongAttribute(key, (Long)value);
                } else if (value instanceof BigDecimal) {
                    m_mapSet.setDecimalAttribute(key, (BigDecimal)value);
                } else if (value instanceof Date) {
                    m_mapSet.setDateAttribute(key, (Date)value);
                } else if (value instanceof Boolean) {
                    m_mapSet.setBooleanAttribute(key, (Boolean)value);
                } else if (value instanceof ConfigReference) {
                    m_mapSet.setReferenceAttribute(key, new Reference(((ConfigReference)value).getElementName()));
                } else if (value instanceof byte[]) {
                    m_mapSet.setBytesAttribute(key, (byte[])value);
                } else {
                    throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-invalid-value", new Object[] {value.getClass().getName()} );
                }
            } catch (ConfigAttributeException e) {
                throw e;
            } catch (Exception e) {
                throw new ConfigAttributeException(this.getAttributeName().append(key), "am-set-ds-attr-failed", e);
            }
        }
    }    


    /**
     * Copy Constructor
     *
     * @param rhs - another instance of AttributeMapImpl to copy
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeMapImpl(AttributeMapImpl rhs) throws ConfigServiceRuntimeException {
    	m_configServer = rhs.m_configServer;

    	// put all the attributes into itself
        this.putAll(rhs);
    }

    /**
     * clone an instance of AttributeMapImpl
     * @return Object
     */
    public Object clone() throws ConfigServiceRuntimeException {
		// super.clone copies the entries shallowly. Identity, owner, backing set, metadata, view
		// and child sets are then replaced so the copy shares none of them with this map. The copy
		// keeps the description and parent.
		AttributeMapImpl copy = (AttributeMapImpl)super.clone();
		
		copy.m_identity = new Object();
		copy.m_owner = null;
		copy.m_mapSet = null;
		copy.m_metaData = new HashMap();
		copy.m_values = null;

		// The child sets must be empty before putAll, which refills them through put and
		// setOwnership; the children of this map that the copy's entries still hold are not in
		// them, so put leaves them as they are. Because m_mapSet is null, the copy writes nothing
		// into this map's backing set.
		copy.m_lists = new HashSet();
		copy.m_maps = new HashSet();
		copy.m_refs = new HashSet();

        // putAll reads the raw entries, so references are stored as ConfigReference rather than as
        // their resolved elements.
        copy.putAll(this);

        return copy;
    }
    
    /**
     * Before saving, validate that the AttributeMap is complete.
     */
    public void validateComplete() throws ConfigAttributeException {
        // without an Attribute Description there is nothing to validate against
        if (m_attrDescription == null) {
        	return;
        } else {
	    	// validate maps
	    	Iterator iterator;
	       	for (iterator = m_maps.iterator(); iterator.hasNext(); ) 
	    	{
	    		((IAttributeMap)iterator.next()).validateComplete();
	    	}
	    
	    	// validate lists
	       	for (iterator = m_lists.iterator(); iterator.hasNext(); ) 
	    	{
	    		((IAttributeList)iterator.next()).validateComplete();
	    	}
	    
	    	// add missing required sub maps, sub lists and fixed values to the structure
	    	if (m_attrDescription.getProperty(IAttributeDescription.UNENUM_MAP_PROPERTY) == null) {
	    		// iterate through all of the attribute description
	    		IAttributeDescription childDesc;
	   	        for (Iterator nameIter = m_attrDescription.getAttributeDescriptions().getAttributeDescriptionNames().iterator(); nameIter.hasNext(); ) {
					// check if the attribute exists in the data
	   	        	String name = (String)nameIter.next();
	   	        	childDesc = m_attrDescription.getAttributeDescription(name);
	    			// super.get is used so the check does not trigger get's automatic insertion of
	    			// empty maps and lists.
	    			if (super.get(name) == null) {
						// check if the attribute is required
						Object minOccursValObj = childDesc.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY);
	    				if (minOccursValObj!=null && minOccursValObj instanceof Long && ((Long)minOccursValObj).longValue()>0) {
							// add an empty supporting structure
	    					// or initialize with fixed value
	    					if (childDesc.getType() == IAttributeMap.class) {
	    		    			setAttribute(name, this.createAttributeMap(name));
								((IAttributeMap)this._get(name)).validateComplete();
	    					} else if (childDesc.getType() == IAttributeList.class) {
	    		    			setAttribute(name, this.createAttributeList(name));
								((IAttributeList)this._get(name)).validateComplete();
	    					} else {
								// fixed
								Object fixedVal = childDesc.getProperty(IAttributeDescription.FIXED_PROPERTY);
	    		    			if (fixedVal != null) {
	    		    				this.setAttribute(name, fixedVal);
	    		    			} else {
									// default
		    						Object defaultVal = childDesc.getProperty(IAttributeDescription.DEFAULT_PROPERTY);
		    		    			if (defaultVal != null) {
		    		    				// not set here; the get method supplies the default from the attribute description
		    		    			} else {
										throw new ConfigAttributeException(this.getAttributeName(), "am-validate-complete-req-attr-missing", new Object[] { name } );
		    		    			}
	    		    			}
							}
						}
	    			}
				}
	    	} else {
				Iterator iter = m_attrDescription.getAttributeDescriptions().getAttributeDescriptionNames().iterator();
				// An unenumerated map is checked by entry count against its first child
				// description only. For example, minOccurs 2 with 1 entry fails, and maxOccurs 3
				// with 4 entries fails unless maxOccurs equals LENGTH_UNBOUNDED. With no child
				// description at all, validation fails.
				if (iter.hasNext()) {
					String key = (String)iter.next();
					IAttributeDescription childDesc = m_attrDescription.getAttributeDescription(key);
					Object minOccursValObj = childDesc.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY);
					if (minOccursValObj!=null && minOccursValObj instanceof Long) {
						long minOccurs = ((Long)minOccursValObj).longValue();
						if (this.size()<minOccurs) {	
							throw new ConfigAttributeException(this.getAttributeName(), "am-validate-complete-min-entries", new Object[] { new Integer(this.size()), new Long(minOccurs) } );
						}
					}
					Object maxOccursValObj = childDesc.getProperty(IAttributeDescription.MAX_OCCURS_PROPERTY);
					if (maxOccursValObj!=null && maxOccursValObj instanceof Long) {
						long maxOccurs = ((Long)maxOccursValObj).longValue();
						// unbounded is allowed
						if (!maxOccursValObj.equals(IAttributeDescription.LENGTH_UNBOUNDED)
							         && this.size()>maxOccurs) {	
							throw new ConfigAttributeException(this.getAttributeName(), "am-validate-complete-max-entries", new Object[] { new Integer(this.size()), new Long(maxOccurs) } );
						}
					}
	    		} else {
					throw new ConfigAttributeException(this.getAttributeName(), "am-validate-complete-invalid-config-type");
	    		}
	    	}
    	}
    }
    
    /**
     * Generate a human-readable string of this Attribute Map.
     * Nested Attribute Maps and Lists are indented one level further.
     * 
     * @param indent number of indentations
     * @see java.lang.Object#toString()
     */
    public String toString(int indent) {
        StringBuffer dbgStr = new StringBuffer();
        StringBuffer spaces = new StringBuffer();
        Iterator iter;
        for (int i=0; i<indent; ++i) {
            spaces.append("    ");
        }
        String indentation = spaces.toString();
        iter = this.keySet().iterator();
        String key = null;
        Object value = null;
        String valueClassName = null;
        while (iter.hasNext()) {
            key = (String)iter.next();
            value = this._get(key);
            // A stored null value would fail here, since every value's class is read.
            valueClassName = value.getClass().getName();
            valueClassName = valueClassName.substring(valueClassName.lastIndexOf(".")+1);
            if (value instanceof IAttributeMap) {
                dbgStr.append(indentation).append(key+"  ["+valueClassName+"] =\n");
                dbgStr.append(indentation).append("{\n");
                dbgStr.append(((AttributeMapImpl)value).toString(indent+1));
                dbgStr.append(indentation).append("}\n");
            } else if (value instanceof IAttributeList) {
                dbgStr.append(indentation).append(key+"  ["+valueClassName+"] =\n");
                dbgStr.append(indentation).append("{\n");
                dbgStr.append(((AttributeListImpl)value).toString(indent+1));
                dbgStr.append(indentation).append("}\n");
            } else {
                dbgStr.append(indentation).append(key + "  ["+valueClassName+"] = "+Util.toString(value)+"\n");
            }
        }
        return dbgStr.toString();
    }

    public String toString() { return toString(0); }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttribute(java.lang.String)
     */
    public Object getAttribute(String key) {
        return this.get(key);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttributeMetaData(java.lang.String)
     */
    public IAttributeMetaData getAttributeMetaData(String key) {
        // Attributes with no recorded metadata that still have a value, such as those supplied by
        // the description, are reported as coming from the config type. A key with no value gets
        // null.
        IAttributeMetaData meta = (IAttributeMetaData)m_metaData.get(key);
        if (meta == null) {
            if (this.get(key) != null) {
                // it wasn't saved off as part of metadata, but it must have come from the config type
                meta = AttributeMetaData.s_isFromConfigType;
            }
        }
        return meta;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttribute(com.bradetec.mx.config.IConfigPath)
     */
    public Object getAttribute(IConfigPath path) {
        // An empty path yields null. A single component uses get, so defaults, fixed values and
        // automatic insertion apply. A longer path descends through nested maps and lists. A
        // scalar in the middle of the path yields null.
        Object result = null;
        switch(path.size()) {
            case 0:
                result = null;
                break;
            case 1:
                result = this.get(path.getLastComponent());
                break;
            default:
                result = this.get(path.getFirstComponent());
                // if it's an AM or AL recurse into it with the rest of the path;
                // any other value has no subattributes
                if (result != null) {
                    if (result instanceof IAttributeMap) {
                    	result = ((AttributeMapImpl)result).getAttribute(path.subPath(1));                	
                    } else if (result instanceof IAttributeList) {
                    	result = ((AttributeListImpl)result).getAttribute(path.subPath(1));                	
                    } else {
                    	result = null;
                    }
                } else if (m_attrDescription != null && m_attrDescription.getProperty(IAttributeDescription.UNENUM_MAP_PROPERTY) == null) {
                    // the attribute wasn't explicitly put into the map;
                    // it may still have a fixed or default value in the description
                    IAttributeDescription desc = m_attrDescription.getAttributeDescription(path);
				    if (desc != null) {
					    Object required = desc.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY);
						if (required!=null && required instanceof Long && ((Long)required).longValue()<1) {
							// the attribute is not required
							return null;			
						}
						Object fixedVal = desc.getProperty(IAttributeDescription.FIXED_PROPERTY);
						if (fixedVal != null) {
							// the attribute is fixed yet not set explicitly in the map
							result = fixedVal;			
						} else {
							Object defaultVal = desc.getProperty(IAttributeDescription.DEFAULT_PROPERTY);
						    if (defaultVal != null) {
						    	result = defaultVal;
						    }
						}
				    }
                }
                break;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttributeMetaData(com.bradetec.mx.config.IConfigPath)
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath attrName) {
        // get the last attribute name in this path, then ask for its metadata
        // however if "this" attribute isn't in the map, we should return null
        IAttributeMetaData result = null;
        // Metadata is looked up on the container named by all but the last component. Under a
        // list, the last component must parse as an integer index, otherwise null is returned. If
        // the container is missing but a value is still supplied by the description, the metadata
        // reports it as coming from the config type.
        switch(attrName.size()) {
            case 0:
                result = null;
                break;
            case 1:
                result = this.getAttributeMetaData(attrName.getLastComponent());
                break;
            default:
                IConfigPath subPath = attrName.subPath(0, attrName.size() - 1);
                Object attr = this.getAttribute(subPath);
                if (attr != null) {
                    if (attr instanceof IAttributeMap) {
                    	result = ((AttributeMapImpl)attr).getAttributeMetaData(attrName.getLastComponent());                	
                    } else if (attr instanceof IAttributeList) {
                    	int lastCmpntVal;
                    	try { 
                    		lastCmpntVal = Integer.parseInt(attrName.getLastComponent());
                    	} catch (NumberFormatException nfe) {
                    		// not a list index
                    		return null;
                    	}
                    	result = ((AttributeListImpl)attr).getAttributeMetaData(lastCmpntVal);                	                        
                    }
                } else {
                    // if the attribute wasn't explicitly put into the map, it could exist from the prototype
                    if (this.getAttribute(attrName) != null) {
                        result = AttributeMetaData.s_isFromConfigType;
                    }
                }
                break;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String key, Object attr) throws ConfigAttributeException {
        // put always wraps a ConfigAttributeException, so the linked exception is rethrown as the
        // declared checked type.
        try {
            this.put(key, attr);
        } catch (ConfigServiceRuntimeException csre) {
            throw (ConfigAttributeException)csre.getLinkedException();
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#setAttribute(com.bradetec.mx.config.IConfigPath, java.lang.Object)
     */
    public void setAttribute(IConfigPath attrName, Object attr) throws ConfigAttributeException {
        // An empty path is ignored. A longer path descends into an existing nested map or list. If
        // the first component is missing and the description names it as a map or list, an empty
        // one is created, inserted and then descended into. A scalar at an intermediate step is
        // silently skipped.
        try {
            switch(attrName.size()) {
                case 0:
                    // an empty path names no attribute
                    break;
                case 1:
                    this.setAttribute(attrName.getLastComponent(), attr);
                    break;
                default:
                    Object rcvr = this.get(attrName.getFirstComponent());
                    if (rcvr != null) {
                        if (rcvr instanceof IAttributeMap) {
                            ((AttributeMapImpl)rcvr).setAttribute(attrName.subPath(1), attr);                	
                        } else if (rcvr instanceof IAttributeList) {
                            ((AttributeListImpl)rcvr).setAttribute(attrName.subPath(1), attr);                	
                        }
                    }
                    // the path points into a complex attribute that doesn't exist yet
                    else if (m_attrDescription != null && m_attrDescription.getProperty(IAttributeDescription.UNENUM_MAP_PROPERTY) == null) {
                        IAttributeDescription compDesc = m_attrDescription.getAttributeDescription(attrName.getFirstComponent());
                        if (compDesc != null) {
                            if (compDesc.getType() == IAttributeMap.class) {
                                IAttributeMap subMap = this.createAttributeMap(attrName.getFirstComponent());
                                this.setAttribute(attrName.getFirstComponent(), subMap);
                                ((IAttributeMap)this._get(attrName.getFirstComponent())).setAttribute(attrName.subPath(1), attr);
                            } else if (compDesc.getType() == IAttributeList.class) {
                                IAttributeList subList = this.createAttributeList(attrName.getFirstComponent());
                                this.setAttribute(attrName.getFirstComponent(), subList);
                                ((IAttributeList)this._get(attrName.getFirstComponent())).setAttribute(attrName.subPath(1), attr);
                            } else {
                                // throw an exception if the compDesc was neither a map or a list
                                throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-set-attr-cp-path-cmpnt-not-collection", new Object[] {getAttributeName().append(attrName.getFirstComponent())});
                            }
                        } else {
                            // the first path component is not described
                            throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-set-attr-cp-invalid-attr-name", new Object[] { attrName.getFirstComponent(), this.getAttributeName() });
                        }
                    } else {
                            // Without an enumerated description there is no way to tell what kind
                            // of container to create.
                            throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-set-attr-cp-path-cmpnt-does-not-exist", new Object[] {getAttributeName().append(attrName.getFirstComponent())});
                    }
                    break;
            }
        } catch (ConfigAttributeException cae) {
            throw cae;
        } catch (Exception e) {
            throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-set-attr-cp-failed", new Object[] {getAttributeName().append(attrName.getFirstComponent())}, e);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#removeAttribute(java.lang.String)
     */
    public Object removeAttribute(String key) throws ConfigAttributeException {
        try {
            return this.remove(key);
        } catch (ConfigServiceRuntimeException csre) {
            throw (ConfigAttributeException)csre.getLinkedException();
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#removeAttribute(com.bradetec.mx.config.IConfigPath)
     */
    public Object removeAttribute(IConfigPath attrName) throws ConfigAttributeException {
        // Removing through a scalar, or through a missing first component, returns null and
        // changes nothing.
        Object result = null;
        try {
            switch (attrName.size()) {
                case 0:
                    result = null;
                    break;
                case 1:
                    result = this.removeAttribute(attrName.getLastComponent());
                    break;
                default:
                    result = this.get(attrName.getFirstComponent());
                    if (result != null) {
                        if (result instanceof IAttributeMap) {
                            result = ((AttributeMapImpl)result).removeAttribute(attrName.subPath(1));                	
                        } else if (result instanceof IAttributeList) {
                            result = ((AttributeListImpl)result).removeAttribute(attrName.subPath(1));                	
                        } else {
                            result = null;
                        }
                    }
                    break;
            }
            return result;
        } catch (ConfigAttributeException cae) {
            throw cae;
        } catch (Exception e) {
            throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-remove-attr-cp-failed", new Object[] {getAttributeName().append(attrName.getFirstComponent())}, e);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttributes(com.bradetec.mx.config.INameSet)
     */
    public IAttributeMap getAttributes(INameSet names) {
        // The result has no description and no backing set. Values come from get, so references
        // are resolved and missing keys may take default values. A name with no value is left out.
        IAttributeMap attrMap = new AttributeMapImpl(m_configServer);
        Iterator iter = names.iterator();
        String key = null;
        Object value = null;
        while (iter.hasNext()) {
            key = (String)iter.next();
            value = this.get(key);
            if (value != null) {
                attrMap.put(key, value);
            }
        }
        return attrMap;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#setAttributes(com.bradetec.mx.config.IAttributeMap)
     */
    public void setAttributes(IAttributeMap attrMap) throws ConfigAttributeException {
        try {
            this.putAll(attrMap);
        } catch (ConfigServiceRuntimeException csre) {
            throw (ConfigAttributeException)csre.getLinkedException();
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#removeAttributes(com.bradetec.mx.config.INameSet)
     */
    public IAttributeMap removeAttributes(INameSet names) throws ConfigAttributeException {
        try {
            // Each removed value is stored in the result under its name. References are already
            // resolved to elements by remove.
            IAttributeMap attrMap = new AttributeMapImpl(m_configServer);
            Iterator iter = names.iterator();
            String key = null;
            while (iter.hasNext()) {
                key = (String)iter.next();
                attrMap.put(key, this.remove(key));
            }
            return attrMap;
        } catch (ConfigServiceRuntimeException csre) {
            throw (ConfigAttributeException)csre.getLinkedException();
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttributeNames()
     */
    public INameSet getAttributeNames() {
        INameSet names = new NameSetImpl();
        names.addAll(this.keySet());
        return names;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#getAttributeDescription()
     */
    public IAttributeDescription getAttributeDescription() {
        return m_attrDescription;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#createAttributeMap(java.lang.String)
     */
    public IAttributeMap createAttributeMap(String attributeName) throws ConfigAttributeException {
        // With a description, the name must be non-null and described as a map, and the new map
        // takes that child description. Without a description, an undescribed map bound to the
        // same server is returned. The new map is not inserted here.
        try {
            if (m_attrDescription != null) {
                if (attributeName != null) {
                    IAttributeDescription am_def = m_attrDescription.getAttributeDescriptions().getAttributeDescription(attributeName);
                    if (am_def != null) {
                        if (am_def.getType() == IAttributeMap.class) {
                            return new AttributeMapImpl(am_def);
                        } else {
                            throw new ConfigAttributeException(this.getAttributeName(), "am-create-am-not-map", new Object[] {attributeName,});
                        }
                    } else {
                        throw new ConfigAttributeException(this.getAttributeName(), "am-create-am-not-defined", new Object[] {attributeName,});
                    }
                } else {
                    throw new ConfigAttributeException(this.getAttributeName(), "am-create-am-is-null", new Object[] {attributeName,});
                }
            } else {
                return new AttributeMapImpl(this.m_configServer);
            }
        } catch (ConfigAttributeException cae) {
            throw cae;
        } catch (Exception e) {
            throw new ConfigAttributeException(this.getAttributeName(), "am-create-am-failed", new Object[] {attributeName,}, e);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeMap#createAttributeList(java.lang.String)
     */
    public IAttributeList createAttributeList(String attributeName) throws ConfigAttributeException {
        // Same rules as createAttributeMap, except that the described type must be a list.
        try {
            if (m_attrDescription != null) {
                if (attributeName != null) {
                    IAttributeDescription al_def = m_attrDescription.getAttributeDescriptions().getAttributeDescription(attributeName);
                    if (al_def != null) {
                        if (al_def.getType() == IAttributeList.class) {
                            return new AttributeListImpl(al_def);
                        } else {
                            throw new ConfigAttributeException(this.getAttributeName(), "am-create-al-not-list", new Object[] {attributeName,});
                        }
                    } else {
                        throw new ConfigAttributeException(this.getAttributeName(), "am-create-al-not-defined", new Object[] {attributeName,});
                    }
                } else {
                    throw new ConfigAttributeException(this.getAttributeName(), "am-create-al-is-null", new Object[] {attributeName,});
                }
            } else {
                return new AttributeListImpl(this.m_configServer);
            }
        } catch (ConfigAttributeException cae) {
            throw cae;
        } catch (Exception e) {
            throw new ConfigAttributeException(this.getAttributeName(), "am-create-al-failed", new Object[] {attributeName,}, e);
        }
    }

    //////////////////////////////////////////////////////////////
    // map override methods - language-level containers overrides
    //////////////////////////////////////////////////////////////

    /**
     * Retrieval in the simplest form
     * Leveled retrieval should use <code>getAttribute</code> methods instead
     * @param key - the name of the attribute evaluated
     * @return Object
     * @see com.bradetec.mx.config.impl.AttributeMapImpl#getAttribute(String)
     * @see com.bradetec.mx.config.impl.AttributeMapImpl#getAttribute(IConfigPath)
     */
    protected Object _get(Object key) {
    	return super.get(key);
    }

    /**
     * Get Java entity representing attribute, subject to the attrDesc's minOccurs, and type
     * Extracts reference into its element
     * Leveled retrieval should use <code>getAttribute()</code> methods instead
     */
	public Object get(Object key) {
		try {
			Object result = super.get(key);
            // an implicit value is only provided if there is an attribute description
            // in place, and the description is not for an unenumerated map
            if (result == null && key instanceof String && m_attrDescription != null && m_attrDescription.getProperty(IAttributeDescription.UNENUM_MAP_PROPERTY) == null) {
				IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription((String)key);
			    if (attrDesc != null) {
				    Object required = attrDesc.getProperty(IAttributeDescription.MIN_OCCURS_PROPERTY);
					// A minOccurs of 0 marks the attribute optional, so nothing is supplied. A
					// missing or non-Long minOccurs is treated as required.
					if (required!=null && required instanceof Long && ((Long)required).longValue()<1) {
						// the attribute is not required
						result = null;			
					} else {
						// if the attribute is of type list or map create and insert an empty one
						if (attrDesc.getType() == IAttributeMap.class) {
	                		try {
	                			IAttributeMap newMap = createAttributeMap((String)key);
								setAttribute((String)key, newMap); 
								result = this._get(key);
							} catch (ConfigServiceException cse) {
								throw new InternalError(cse.getMessage());
							}
						} else if (attrDesc.getType() == IAttributeList.class) {
				    		try {
	                			IAttributeList newList = this.createAttributeList((String)key);
								setAttribute((String)key, newList); 
								result = this._get(key);
							} catch (ConfigServiceException cse) {
								throw new InternalError(cse.getMessage());
							}
						} else {
							Object fixedVal = attrDesc.getProperty(IAttributeDescription.FIXED_PROPERTY);
							if (fixedVal != null) {
								// The fixed value is returned directly and skips reference
								// resolution below.
								return fixedVal;			
							} else {
								Object defaultVal = attrDesc.getProperty(IAttributeDescription.DEFAULT_PROPERTY);
							    if (defaultVal != null) {
							    	result = defaultVal;
							    }
							}
						}
			    	}
			    }
            } 
            
            // resolve references into their elements
			if (result instanceof ConfigReference) {
				// A stored ConfigReference is returned as its element. If resolution throws
				// ConfigServiceException, the reference object itself is returned. _get skips both
				// resolution and the description lookup.
				try {
					result = ((ConfigReference)result).getConfigElement();
				} catch (ConfigServiceException e) {
				}
			}

			return result;
		} catch (Exception csre) {
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-get-failed", csre));
		}
	}

	/**
	 * Clear the entire map with all attribute values
	 */
	public void  clear ()
	{
		// The keys are copied to an array first because remove changes the key set during the
		// loop. Going through remove, rather than HashMap.clear, releases ownership and deletes
		// each key from the backing set.
		Object[] keys = keySet().toArray();

		for(int i = 0; i<keys.length; i++) {
			remove(keys[i]);
		}
	}
    
	/**
	 * Does this map have an attribute equivalent to this value?
	 */
	public boolean containsValue(Object value)
	{
		Iterator iter = values().iterator();
		if (value == null) {
			while (iter.hasNext())
				if (iter.next() == null)
					return true;
		} else {
			while (iter.hasNext())
				if (iter.next().equals(value))
					return true;
		}
		return false;
    }

    
	/**
	 * Add a named attribute with either Java beans conforming to IConfigBean interface
	 * or other scalar types and native composites (Set, List, Map, etc)
	 *
	 * @return old value matching the key
	 */
    public Object put(Object key, Object value) 
	throws ConfigServiceRuntimeException
	{
    	return put(key, value, true, AttributeMetaData.s_isFromConfigBean);
	}
    
	/**
	 * Core store path used by every write. A ConfigAttributeException is wrapped in a
	 * ConfigServiceRuntimeException, so callers that declare ConfigAttributeException recover it
	 * through getLinkedException. The value is validated against the description first and may
	 * come back converted, and the converted value is what gets stored.
	 */
	protected Object put(Object key, Object value, boolean setInAttributeSet, AttributeMetaData attributeMetaData) 
	throws ConfigServiceRuntimeException
	{
		try {
            Util.validateAttributeName(key);
			Object ret;
            Object newValue = Util.validateAttributeValue(this.getAttributeName().append((String)key), value, m_configServer, m_attrDescription);

            // if we've been asked to filter default values, it's done here
            if (m_configServer.m_filterDefaults && Util.isDefaultValue((String)key,newValue,m_attrDescription)) {
                // a default value is not stored; any explicit value is removed instead
                this.removeAttribute((String)key);
                ret = newValue;
            } else {
            
                // The backing set is written before the in-memory map changes. If that write
                // fails, this map keeps its old value. The attribute-set constructor passes
                // setInAttributeSet false so values are not written back into the set they were
                // read from.
                if (m_mapSet != null && setInAttributeSet) {
                    this.setDSAttribute((String)key, newValue);
                }

                // The new value is attached to this map's owner and parent, and metadata is
                // recorded, before the entry replaces the old one. The old value is detached
                // afterwards.
                this.setOwnership((String)key, newValue);
                m_metaData.put(key, attributeMetaData);

                Object old = super.put(key, newValue);
                // ownership of the replaced value is released if this map holds it
                removeOwnership(old);
                ret = old;
            }
            return ret;
		} catch (ConfigAttributeException cae) {
			// converting to runtime, which frees the user from try-catch;
			// the original exception is available as the linked exception
			throw new ConfigServiceRuntimeException(cae);
		} catch (Exception e) {
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)key), "am-put-failed", e));
		}
   	}
        
	/**
	 * Copies all the mapping in the specified Map into the map.
	 * 
	 * @param m mappings to be stored into this map
	 * @see #put(Object, Object)
	 */
    public void putAll(Map m) 
	throws ConfigServiceRuntimeException
	{
		Iterator iter = m.entrySet().iterator();
        Map.Entry e = null;
        while (iter.hasNext()) {
            e = (Map.Entry)iter.next();
			this.put(e.getKey(), e.getValue());
        }
    }

   	/**
	 * Removes the mapping for this key from this map if it is still there
	 *
     * @param o The key for which attrs in this map are queried
     * @return The object matching the key.
     */
    public Object remove(Object o) 
	throws ConfigServiceRuntimeException
	{
		try {
			// Ownership is released and the backing-set attribute deleted before a reference is
			// resolved. The caller receives the element, not the ConfigReference.
			Object old = super.remove(o);
			this.removeOwnership(old);
			m_metaData.remove(o);

			// Non-String keys are only removed from memory, since the backing set is keyed by
			// name.
			if (m_mapSet != null && o instanceof String) {
				m_mapSet.deleteAttribute((String)o);
			}
			if (old instanceof ConfigReference) {
				old = ((ConfigReference)old).getConfigElement();
			}
			return old;
	    } catch (Exception e) {
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(this.getAttributeName().append((String)o), "am-remove-failed", e));
		}
	}

	///////////////////////////////
	// map override - identities
	///////////////////////////////

	/**
	 * Compares one Attribute Map with another
	 * 
	 * @param rhs
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object rhs) 
	{
		if (rhs == null || !rhs.getClass().equals(this.getClass())) {
			return false;
		} else {
			// Equality is by instance identity, never by contents. Two maps holding the same
			// attributes are unequal. This keeps the hash stable while contents change, which the
			// m_maps, m_lists and m_refs hash sets of a parent depend on.
			return m_identity == ((AttributeMapImpl)rhs).m_identity;
		}
	}
	
	public int hashCode()
	{
		return m_identity.hashCode();
	}

	/**
	 * Values view that resolves each value through <code>get</code>.
	 */
	public Collection values() {
		// Created on first use and reused afterwards. The view reads through get, while its size
		// counts only stored keys.
		if (m_values == null) {
			m_values = new Values(this);
		}
		return m_values;
	}

	///////////////////////////////
	// accessors - ownership
	///////////////////////////////

	public Object getParent() {
		return m_parent;
	}

	/**
	 * Only null, a map or a list can be a parent. Passing this map as its own parent clears the
	 * parent instead, which keeps getAttributeName from recursing into itself. Clearing with
	 * (null, null) also clears the attribute name.
	 */
	protected void setParent(String attrName, Object parent) throws ConfigAttributeException {
		if (parent == null  ||  parent instanceof AttributeMapImpl  ||  parent instanceof AttributeListImpl) {
			if (parent == this) {
				this.m_parent = null;
			} else {
				this.m_parent 		= parent;
				this.m_attributeName = attrName;
			}
		} else {
			throw new ConfigAttributeException(this.getAttributeName().append(attrName), "am-set-parent-failed");
		}
	}

	public IConfigElement getOwner() {
		return m_owner;
	}

	/**
	 * Collects the local elements reachable through references, including those in nested maps and
	 * lists. An element already in subElements is not descended into again, which stops cycles
	 * between elements.
	 */
	protected void getSubElements(Set subElements) throws ConfigServiceException {
    
        Iterator containerIter = m_refs.iterator();
        ConfigReference ref = null;
        IConfigElement elem = null;

        // for each reference in the map
        while(containerIter.hasNext()) {
            ref = (ConfigReference)containerIter.next();
            elem = ref.getLocalConfigElement();
            if (elem != null && !subElements.contains(elem)) {
                subElements.add(elem);
                ((ConfigElementImpl)elem).getSubElements(subElements);
            }
        }

		// iterate over the maps and lists contained in this map
		for (containerIter = m_maps.iterator(); containerIter.hasNext(); ) {
			((AttributeMapImpl)containerIter.next()).getSubElements(subElements);
		}
		for (containerIter = m_lists.iterator(); containerIter.hasNext(); ) {
			((AttributeListImpl)containerIter.next()).getSubElements(subElements);
		}
	}

	/**
	 * The new owner is pushed down to nested maps, lists and references before it is set here, so
	 * the whole subtree stays consistent. Passing null detaches the subtree.
	 */
	void setOwner(IConfigElement owner) throws ConfigServiceException {
		if ((m_owner != null) && (owner != null)) {
			// the exception is created but not thrown; re-owning is allowed
			new ConfigServiceException("am-set-owner-already-owned", new Object[] { owner.getName(), m_owner.getName() });
		}

        // iterate over all the attribute sets to keep them consistent
		for (Iterator sets = m_maps.iterator(); sets.hasNext(); ) {
			((AttributeMapImpl)sets.next()).setOwner(owner);
		}

		for (Iterator sets = m_lists.iterator(); sets.hasNext(); ) {
			((AttributeListImpl)sets.next()).setOwner(owner);
		}

		for (Iterator refs = m_refs.iterator(); refs.hasNext(); ) {
			((ConfigReference)refs.next()).setOwner(owner);
		}

		// finally, set the owner
		m_owner = owner;
	}

    /**
     * Adds owner and parent to the complex objects: List, Map and Reference
     * @param key - attribute name for this object in this Attribute Map
     * @param value - the object instance to be added
     * @throws ConfigServiceException
     */ 
    private void setOwnership(String key, Object value) throws ConfigServiceException {
        // The owner and parent are attached, and the child is tracked, so that setOwner,
        // getSubElements and validateComplete can reach it later. Scalars are not tracked.
        if (value instanceof AttributeMapImpl) {
			((AttributeMapImpl)value).setOwner(m_owner);
			((AttributeMapImpl)value).setParent(key, this);
            m_maps.add(value);
        } else if (value instanceof AttributeListImpl) {
			((AttributeListImpl)value).setOwner(m_owner);
			((AttributeListImpl)value).setParent(key, this);
            m_lists.add(value);
        } else if (value instanceof ConfigReference) {
            ((ConfigReference)value).setOwner(m_owner);
            m_refs.add(value);
        }
        // any other value needs no ownership
    }

    /**
     * Removes owner and parent from the complex objects: List, Map and Reference
     * @param value - the object instance to be dropped
     * @throws ConfigServiceException
     */ 
    private void removeOwnership(Object value) throws ConfigServiceException {
        // a value this map does not hold, such as the original's child that a clone's put
        // replaces, is left as it is
        if (!m_maps.contains(value) && !m_lists.contains(value) && !m_refs.contains(value)) return;
        if (value instanceof AttributeMapImpl) {
			((AttributeMapImpl)value).setOwner(null);
			((AttributeMapImpl)value).setParent(null, null);
            m_maps.remove(value);
        } else if (value instanceof AttributeListImpl) {
			((AttributeListImpl)value).setOwner(null);
			((AttributeListImpl)value).setParent(null, null);
            m_lists.remove(value);
        } else if (value instanceof ConfigReference) {
            ((ConfigReference)value).setOwner(null);
            m_refs.remove(value);
        }
        // any other value needs no ownership
    }

    /**
     * Values come from get, so references appear as their elements.
     */
    public String toXML() {
        StringBuffer strBuffer = new StringBuffer();
        Iterator iter = this.keySet().iterator();
        String key = null;
        while (iter.hasNext()) {
            key = (String)iter.next();
            Object value = this.get(key);
            strBuffer.append(elementToString(key, value));
        }
        return strBuffer.toString();        
    }
    
    /**
     * A key is written under its own name. An undescribed key inside a map whose description has
     * exactly one child is written under that child's element name, with the key as a name
     * attribute. For example, key "a" with the single description "item" gives <item name="a">.
     */
    private String elementToString(String key, Object value) {
        StringBuffer strBuffer = new StringBuffer();
        String elemName = key;
        Set complexDescList = (m_attrDescription == null) ? new HashSet() : m_attrDescription.getAttributeDescriptions().keySet();
        if (complexDescList.contains(elemName) ) {
            strBuffer.append("<").append(elemName).append(">");
        } else {
            // if it's an anonymous substructure
            if (complexDescList.size() == 1) {
                // substitute the name by the single described element name
                elemName = ((String[])complexDescList.toArray(new String[complexDescList.size()]))[0];
                // set its name value
                strBuffer.append("<").append(elemName).append(" name=\"").append(key).append("\">");
            } else {
                // other substructures are written under their key
                strBuffer.append("<").append(elemName).append(">");
            }
        }
        // A bean is written by name only. Nested maps and lists start on a new line and are
        // expanded recursively.
        if (value instanceof ConfigBeanImpl) {
            strBuffer.append(((ConfigBeanImpl)value).getName());
        } else if (value instanceof AttributeMapImpl) {
            strBuffer.append("\r\n");
            strBuffer.append(((AttributeMapImpl)value).toXML());
        } else if (value instanceof AttributeListImpl) {
            strBuffer.append("\r\n");
            strBuffer.append(((AttributeListImpl)value).toXML());
        } else {
            strBuffer.append(Util.toString(value));
        }
        strBuffer.append("</").append(elemName).append(">\r\n");        
        return strBuffer.toString();        
    }

    /**
     * Builds the path from the root down. Under a map, this map's attribute name is used. Under a
     * list, its position from indexOf is used, so the name changes if earlier list entries are
     * removed. A map with no parent has an empty path.
     */
    public IConfigPath getAttributeName() {
        IConfigPath attrName = null;
        Object parent = this.m_parent;
		if (parent != null) 
		{
			if (parent instanceof AttributeMapImpl) {
	            attrName = ((AttributeMapImpl)parent).getAttributeName();
	            attrName.append(this.m_attributeName);
	        } else {
	        	// the ordinal position is used as the name within a list
	            attrName = ((AttributeListImpl)parent).getAttributeName();
	            attrName.append(String.valueOf(((AttributeListImpl)parent).indexOf(this)));
	        }
	    } else {
			attrName = new ConfigPathImpl();
		}
        return attrName;
    }

    /**
     * Iterator over the attribute names of this map.
     */
    private abstract class MapIterator implements Iterator {
        /**
         * Iterates a copy of the raw key set, so names are only those explicitly stored, and
         * remove through this iterator does not end the iteration.
         */
        MapIterator() {
            m_names = new HashSet(AttributeMapImpl.this.keySet()).iterator();
        }
        Iterator m_names = null;
        Object m_current = null;
        public boolean hasNext() {
            return m_names.hasNext();
        }
        public void remove() {
            if (m_current == null) {
                throw new IllegalStateException();
            }
            AttributeMapImpl.this.remove(m_current);
            m_current = null;
        }
    }
  
    private class ValueIterator extends MapIterator {
        /**
         * Each value is resolved through get, the same as a direct lookup.
         */
        public Object next() {
            // the name iterator will throw the no such element exception; remove takes the name
            return AttributeMapImpl.this.get(m_current = m_names.next());
        }
    }

    /**
     * Static holder around the owning map. Its iterator creates the inner ValueIterator from that
     * map.
     */
    private static class Values extends AbstractCollection {
        private final AttributeMapImpl outer;
        private Values(AttributeMapImpl outer) {
            this.outer = outer;
        }
        public Iterator iterator() {
            return outer.new ValueIterator();
        }
        public int size() {
            return outer.size();
        }
        public boolean contains(Object v) {
            return  outer.containsValue(v);
        }
        public void clear() {
            outer.clear();
        } 
    }    
}
