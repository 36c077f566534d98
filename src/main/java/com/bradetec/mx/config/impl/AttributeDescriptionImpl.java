/*
 * Models one configuration attribute: its description text, its Java type, a property map and a
 * map of nested attribute descriptions, optionally mirrored into an IAttributeSet. While an
 * attribute set is bound, each setter for description, type, properties or nested descriptions
 * also writes the new value into that set; toAttributeSet writes everything and binds the set.
 * Validation compiles an XML Schema simple type from the properties (a built-in type name plus
 * optional facets) on first use and caches it. setProperties, setProperty and removeProperty clear
 * that cache, so the next validate call rebuilds it from the current properties.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeDescriptionMap;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IPropertyMap;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeFacetException;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSFacets;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.impl.xs.psvi.XSConstants;

public class AttributeDescriptionImpl implements IAttributeDescription
{	
	protected String 						        m_description;
	protected Class 						        m_type;
	protected IPropertyMap 					        m_properties = null;
	protected IAttributeDescriptionMap 		        m_attributeDescriptions = null;
	
	/**
	 * Attribute set this description is bound to, or null when unbound (first constructor,
	 * clones); when non-null, setters write their changes through to it.
	 */
	protected IAttributeSet                         m_descrSet; 
	/**
	 * Cached compiled schema type; null means validate must rebuild it with buildSimpleType before
	 * checking a value.
	 */
	protected XSSimpleType                          m_xsSimpleType = null;
	protected ConfigServer                          m_configServer = null;
	
	/**
	 * Constructs an empty description that is not bound to an attribute set.
	 */
	protected AttributeDescriptionImpl(ConfigServer configServer)
    {
        // Both maps start empty so the getters return non-null maps; description and type stay
        // null until set.
        m_configServer = configServer;    
        m_attributeDescriptions = new AttributeDescriptionMapImpl(m_configServer);
        m_properties = new PropertyMapImpl(m_configServer);
    }
	/**
	 * Constructs the AttributeDescriptionImpl object from an attribute set.
	 */
	protected AttributeDescriptionImpl(IAttributeSet descrSet, ConfigServer configServer)
	{
		// Any failure here, such as a ClassNotFoundException for an unknown type name or a
		// ClassCastException from a child of the wrong kind, is wrapped as the runtime error
		// "ad-init-failed".
		try
		{
			m_configServer = configServer;
			m_attributeDescriptions = new AttributeDescriptionMapImpl(m_configServer);
			// These empty maps are defaults, replaced below only when the set has a "properties"
			// or "attributeDescriptions" child.
			m_properties = new PropertyMapImpl(m_configServer);
			m_descrSet = descrSet;
			// load description
			m_description = (String) descrSet.getAttribute("description");

			// load type
			String type = (String) descrSet.getAttribute("type");
			// The stored type must be a fully qualified class name that Class.forName can load;
			// when it is absent, m_type stays null.
			if (type != null)
				m_type = Class.forName(type);
			
			// load  properties
			if (descrSet.getAttribute("properties") != null)
				m_properties = new PropertyMapImpl((IAttributeSet) descrSet.getAttribute("properties"),m_configServer);
			
			// load nexted descriptions
			IAttributeSet attrDescrsSet = (IAttributeSet) descrSet.getAttribute("attributeDescriptions");
			if (attrDescrsSet != null)
				m_attributeDescriptions = new AttributeDescriptionMapImpl(attrDescrsSet,m_configServer);
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException("ad-init-failed", e);
		}
	}
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return toString(0);
    }
    /**
     * Method toString returns string representation for debug purposes.
     * 
     * @param level - indentation level.
     * @return ASCII string representation.
     */
    public String toString(int level)
    {
        // Each level adds four spaces of indent; nested maps print at level + 2, one step deeper
        // than their "properties =" or "attributes =" heading. Example at level 0 with type
        // java.lang.String and a description: "[String] =\n{\n    description = ...\n}\n".
        StringBuffer result = new StringBuffer();
        StringBuffer indentBuffer = new StringBuffer();
        
        for (int i = 0; i < level; i++)
            indentBuffer.append("    ");
        String indent = indentBuffer.toString();
        
        // Needs a non-null type; the short name is the text after the last dot, e.g.
        // "java.lang.Integer" gives "Integer", and a name without a dot stays whole because
        // lastIndexOf returns -1.
        String fullTypeName = getType().getName();
        String typeName = fullTypeName.substring(fullTypeName.lastIndexOf(".") + 1);
        result.append("[" + typeName + "] =\n");
        
        result.append(indent).append("{\n");
        
        if (getDescription() != null)
        {
            result.append(indent).append("    ")
                  .append("description = " + getDescription() + "\n");
        }
        
        // dump properties
        if (getProperties().size() > 0)
        {
            result.append(indent).append("    ").append("properties =\n");
            result.append(indent).append("    ").append("{\n");
            // The casts rely on the maps being this package's implementations, which supply the
            // indented toString(int).
            result.append( ((PropertyMapImpl) getProperties()).toString(level + 2));
            result.append(indent).append("    ").append("}\n");            
        }
        
        // dump nested attribute descriptions
        if (getAttributeDescriptions().size() > 0)
        {
            result.append(indent).append("    ").append("attributes =\n");
            result.append(indent).append("    ").append("{\n");
            result.append( ((AttributeDescriptionMapImpl) getAttributeDescriptions()).toString(level + 2));
            result.append(indent).append("    ").append("}\n");            
        }
        result.append(indent).append("}\n");
        
        return result.toString();
    }
	/**
	 * Creates a copy of this object. All objects are cloned excluding attribute
	 * set that descriptors can be bound to.
	 */
	public Object clone()
	{
		try
		{
			// clone simple fields
			AttributeDescriptionImpl clone = (AttributeDescriptionImpl) super.clone();

			// the attribute set is not copied
			clone.m_descrSet = null;

			// clone nexted objects
			clone.m_properties = (IPropertyMap) m_properties.clone();
			// The nested maps are cloned so that edits through the clone do not reach this
			// object's maps; the clone is unbound, so its setters write to no attribute set.
			clone.m_attributeDescriptions = (IAttributeDescriptionMap) m_attributeDescriptions.clone();
			
			// m_xsType can not be cloned so set it to null 
			// and let it to be lazy init
			clone.m_xsSimpleType = null;

			// The clone's cached schema type is null, so its first validate call rebuilds the type
			// from its own properties.
			return clone;
		}
		catch (CloneNotSupportedException ecnse)
		{
			throw new ConfigServiceRuntimeException("ad-clone-failed", ecnse);
		}
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;

		// if this is bound to a node, update the node
		if (m_descrSet != null)
		{
			try
			{
				// Write-through keeps the bound attribute set in step with the field.
				m_descrSet.setStringAttribute("description", description);
			}
			catch (Exception enmsae)
			{
				throw new ConfigServiceRuntimeException("ad-set-desc-failed", enmsae);
			}
		}
	}

	public Class getType()
	{
		return m_type;
	}

	public void setType(Class type)
	{
		// Null is rejected before any state changes, so a failed call leaves the old type in
		// place.
		if (type == null)
			throw new ConfigServiceRuntimeException("ad-set-type-is-null");

		m_type = type;

		// if this is bound to a node, update the node
		if (m_descrSet != null)
		{
			try
			{
				// Only the class name is stored, which the constructor later reloads with
				// Class.forName.
				m_descrSet.setStringAttribute("type", type.getName());
			}
			catch (Exception enmsae)
			{
				throw new ConfigServiceRuntimeException("ad-set-type-failed", enmsae);
			}
		}
	}

	public IPropertyMap getProperties()
	{
		return m_properties;
	}

	public void setProperties(IPropertyMap properties)
	{
		if (properties == null)
			throw new ConfigServiceRuntimeException("ad-set-props-is-null");

		m_properties = properties;
		// Facets come from the properties, so the compiled type is dropped and rebuilt on the next
		// validate call.
		m_xsSimpleType = null;

		// if this is bound to a node, update the node
		if (m_descrSet != null)
		{
			try
			{
				// The whole new map is serialized into a "properties" child of the bound set.
				IAttributeSet propertiesSet = m_descrSet.createAttributeSet("properties");
				m_properties.toAttributeSet(propertiesSet);
			}
			catch (Exception enmsae)
			{
				throw new ConfigServiceRuntimeException("ad-set-props-failed", enmsae);
			}
		}
	}

	public Object getProperty(String key)
	{
		if (m_properties != null)
			return m_properties.getProperty(key);
		else
			return null;
	}

	public void setProperty(String key, Object value) throws ConfigServiceException
	{
		if (m_properties != null)
			m_properties.setProperty(key, value);
		// The cache is cleared after the change so the next validate call builds the type from the
		// updated properties.
		m_xsSimpleType = null;
	}

	public Object removeProperty(String key) throws ConfigServiceException
	{
		// The cache is cleared before the removal, so it stays cleared even when the removal
		// throws.
		m_xsSimpleType = null;
		if (m_properties != null)
			return m_properties.removeProperty(key);
		else
			return null;
	}

	public IAttributeDescriptionMap getAttributeDescriptions()
	{
		return m_attributeDescriptions;
	}

	public void setAttributeDescriptions(IAttributeDescriptionMap descriptions)
	{
		if (descriptions == null)
			throw new ConfigServiceRuntimeException("ad-set-attr-descs-is-null");

		m_attributeDescriptions = descriptions;

		// if this is bound to a node, update the node
		if (m_descrSet != null)
		{
			try
			{
				IAttributeSet descriptionsSet = m_descrSet.createAttributeSet("attributeDescriptions");
				m_attributeDescriptions.toAttributeSet(descriptionsSet);
			}
			catch (Exception enmsae)
			{
				throw new ConfigServiceRuntimeException("ad-set-attr-descs-failed", enmsae);
			}
		}
	}

	/**
	 * Both the string-path and IConfigPath lookups and edits are passed straight to the nested
	 * description map.
	 */
	public IAttributeDescription getAttributeDescription(String localPath)
	{
		return m_attributeDescriptions.getAttributeDescription(localPath);
	}

	public void setAttributeDescription(String localPath, IAttributeDescription description) throws ConfigServiceException
	{
		m_attributeDescriptions.setAttributeDescription(localPath, description);
	}

	public IAttributeDescription removeAttributeDescription(String localPath) throws ConfigServiceException
	{
		return m_attributeDescriptions.removeAttributeDescription(localPath);
	}

	public IAttributeDescription getAttributeDescription(IConfigPath configPath)
	{
		return m_attributeDescriptions.getAttributeDescription(configPath);
	}

	public void setAttributeDescription(IConfigPath configPath, IAttributeDescription description) throws ConfigServiceException
	{
		m_attributeDescriptions.setAttributeDescription(configPath, description);
	}

	public IAttributeDescription removeAttributeDescription(IConfigPath configPath) throws ConfigServiceException
	{
		return m_attributeDescriptions.removeAttributeDescription(configPath);
	}

	/**
	 * Validates an attribute value object.
	 */
	public void validate(Object value) throws ConfigServiceException
	{
		// init the xs type
		if(m_xsSimpleType==null)
			m_xsSimpleType = buildSimpleType();
		
		// The schema type is built before this check, so a description without a simple type name
		// fails with "ad-build-simple-type-failed" (its cause is
		// "ad-build-simple-type-not-atomic") even for a null value.
		if (value == null)
		{
			throw new ConfigAttributeException(null, "config-attr-val-is-null");
		}

		// no validation for collections
		if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
		{
			// Map- and list-typed attributes have no schema type to check against, so any value
			// for them is rejected.
			throw new ConfigAttributeException(null, "config-attr-val-can-not-validate", new Object[] {value, m_type.getName()});
		}
		
		// first check if it's IConfigElement
		if (value instanceof ConfigReference)
		{
			// A ConfigReference is accepted only when the declared type is IConfigElement; it
			// skips the isInstance check below.
			if (m_type != IConfigElement.class)
			{
				throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", new Object[] {value, IConfigElement.class.getName(), m_type.getName()});
			}
		}
		else
		{
			// validate type
			if (!m_type.isInstance(value))
			{
				// isInstance accepts subclasses; e.g. a Long value against type Integer fails here
				// before the facets are checked.
				throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", new Object[] {value, value.getClass().getName(), m_type.getName()});
			}
		}

		// validate value against facets
		try
		{
			ValidatedInfo vI = new ValidatedInfo();
			// The value is turned into its string form and checked against the facets; the
			// ValidatedInfo result is ignored, so only a thrown exception matters.
			m_xsSimpleType.validate(Util.toString(value), new ValidationState(), vI);

		}
		catch (InvalidDatatypeValueException e)
		{
			// The schema error key and arguments are passed on so callers see the original message
			// data.
			throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
		}
	}

	/**
	 * Validates an attribute value given as a string and converts it to the attribute type.
	 */
	public Object validate(String content) throws ConfigServiceException
	{
		// init the xs type
		if(m_xsSimpleType == null)
			m_xsSimpleType = buildSimpleType();
		
		// The schema type is built before this check as well, so type-building errors take
		// precedence over a null content.
		if (content == null)
		{
			throw new ConfigServiceException("ad-validate-content-is-null", new Object[] {content});
		}

		// no validation for collections
		if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
		{
			throw new ConfigServiceException("ad-validate-content-invalid-type");
		}

		try
		{
			// The schema validator returns its own value object; the chain below converts it to
			// the declared Java type, and any other type gets it unchanged.
			Object result = m_xsSimpleType.validate(content, new ValidationState(), new ValidatedInfo());

			// coerce value to specific primitive type if required
			if (getType() == Integer.class)
				result = new Integer(new BigDecimal(result.toString()).intValue());
			else if (getType() == Long.class)
				result = new Long(new BigDecimal(result.toString()).longValue());
			else if (getType() == BigDecimal.class)
				result = new BigDecimal(result.toString());
			else if (getType() == IConfigElement.class)
				result = new ConfigReference((String)result,  m_configServer);
			else if (getType() == byte[].class)
				result = ((String) result).getBytes("8859_1");
			else if (getType() == Date.class)
				result = Util.convertToDate((int[]) result);

			return result;
		}
		catch (InvalidDatatypeValueException e)
		{
			throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
		}
		catch (UnsupportedEncodingException ee)
		{
			// Raised only if the JVM lacks the 8859_1 charset used for byte[] conversion.
			throw new ConfigServiceException("unsupported-encoding", ee);
		}
	}

	/**
	 * Writes this object into the given attribute set and binds it to that set.
	 */
	public void toAttributeSet(IAttributeSet descrSet)
	{
		// The object is bound before anything is written, so it stays bound to the set even if a
		// later write throws.
		m_descrSet = descrSet;
		try
		{
			// conver description
			descrSet.setStringAttribute("description", getDescription());

			// convert type
			if (getType() != null)
				descrSet.setStringAttribute("type", getType().getName());

			// convert properties
			IAttributeSet propertiesSet = descrSet.createAttributeSet("properties");
			// Properties and nested descriptions are always written, even when empty, so the
			// constructor finds both children when reading the set back.
			getProperties().toAttributeSet(propertiesSet);

			// convert nested descriptions
			IAttributeSet descriptionsSet = descrSet.createAttributeSet("attributeDescriptions");
			m_attributeDescriptions.toAttributeSet(descriptionsSet);
		}
		catch (Exception enmsae)
		{
			throw new ConfigServiceRuntimeException("ad-to-attr-set-failed", enmsae);
		}
	}

	/**
	 * Compiles XML Schema simple type based on this AttributeDescription
	 * 
	 */
	protected XSSimpleType buildSimpleType() throws ConfigServiceException
	{
		try
		{
			// determine attribute atomic type
			IPropertyMap properties = getProperties();
			// The simple type name must name an XML Schema built-in type; without it no type can
			// be derived.
			Object simpleTypeName = properties.getProperty(SIMPLE_TYPE_NAME);
			if (simpleTypeName == null)
			{
				// This error is thrown inside the try, so the generic catch at the end rewraps it
				// as "ad-build-simple-type-failed".
				throw new ConfigServiceException("ad-build-simple-type-not-atomic");
			}
			XSSimpleType builtInType = SchemaDVFactory.getInstance().getBuiltInType((String) simpleTypeName);

			// create simple type content and derive it from built in one
			XSSimpleType result = SchemaDVFactory.getInstance().createTypeRestriction(null, null, XSConstants.DERIVATION_NONE, builtInType);

			// collect facet restrictions
			Object memValue = null;
			XSFacets facets = new XSFacets();
			// Bit mask of facets present; each block runs at most once and each constant is a
			// distinct flag, so += acts as a bitwise OR, e.g. length plus pattern gives
			// FACET_LENGTH + FACET_PATTERN.
			short definedFacets = 0;

			// whitespase
			if ((memValue = properties.getProperty(WHITESPACE_FACET)) != null)
			{
				// Whitespace and the length and digit facets are expected as Long; any other type
				// raises ClassCastException, which ends up as "ad-build-simple-type-failed".
				facets.whiteSpace = ((Long) memValue).shortValue();
				definedFacets += XSSimpleType.FACET_WHITESPACE;
			}

			// length
			if ((memValue = properties.getProperty(LENGTH_FACET)) != null)
			{
				facets.length = ((Long) memValue).intValue();
				definedFacets += XSSimpleType.FACET_LENGTH;
			}

			// minLength
			if ((memValue = properties.getProperty(MIN_LENGTH_FACET)) != null)
			{
				facets.minLength = ((Long) memValue).intValue();
				definedFacets += XSSimpleType.FACET_MINLENGTH;
			}

			// maxLength
			if ((memValue = properties.getProperty(MAX_LENGTH_FACET)) != null)
			{
				facets.maxLength = ((Long) memValue).intValue();
				definedFacets += XSSimpleType.FACET_MAXLENGTH;
			}

			// totalDigits
			if ((memValue = properties.getProperty(TOTAL_DIGITS_FACET)) != null)
			{
				facets.totalDigits = ((Long) memValue).intValue();
				definedFacets += XSSimpleType.FACET_TOTALDIGITS;
			}

			// fractionDigits
			if ((memValue = properties.getProperty(FRACTION_DIGITS_FACET)) != null)
			{
				facets.fractionDigits = ((Long) memValue).intValue();
				definedFacets += XSSimpleType.FACET_FRACTIONDIGITS;
			}

			// pattern
			if ((memValue = properties.getProperty(PATTERN_FACETS)) != null)
			{
				// Each list entry is an attribute map whose PATTERN_REGEX entry holds one regular
				// expression.
				AttributeListImpl patterns = (AttributeListImpl) memValue;
				for(ListIterator it = patterns.listIterator(); it.hasNext();)
				{
				    AttributeMapImpl pattern = (AttributeMapImpl) it.next();
				    if(facets.pattern == null)
				    {
				        facets.pattern = (String)pattern.getAttribute(PATTERN_REGEX);
				    }
				    else
				    {
				        // Several patterns become one string joined by "|", e.g. "[0-9]+" and
				        // "none" give "[0-9]+|none".
				        facets.pattern += "|" + (String)pattern.getAttribute(PATTERN_REGEX);
				    }
				}
				definedFacets += XSSimpleType.FACET_PATTERN;
			}

			// enumeration
			if ((memValue = properties.getProperty(EMUMERATION_FACET)) != null)
			{
				// Enumeration entries must be strings; they are added in list order, and
				// duplicates are kept.
				AttributeListImpl enumVals = (AttributeListImpl) memValue;
				for(ListIterator it = enumVals.listIterator(); it.hasNext();)
				{
				    String enumVal = (String) it.next();
				    if(facets.enumeration == null)
				    {
				       facets.enumeration = new Vector();
				    }
				    facets.enumeration.add(enumVal);

				}
				definedFacets += XSSimpleType.FACET_ENUMERATION;
			}

			// maxInclusive
			if ((memValue = properties.getProperty(MAX_INCLUSIVE_FACET)) != null)
			{
			    // Bounds are passed as strings, so a number or a string property works alike; the
			    // schema library parses them against the built-in type.
			    facets.maxInclusive = memValue.toString();
				definedFacets += XSSimpleType.FACET_MAXINCLUSIVE;
			}

			// maxExclusive
			if ((memValue = properties.getProperty(MAX_EXCLUSIVE_FACET)) != null)
			{
			    facets.maxExclusive = memValue.toString();
				definedFacets += XSSimpleType.FACET_MAXEXCLUSIVE;
			}

			// minExclusive
			if ((memValue = properties.getProperty(MIN_EXCLUSIVE_FACET)) != null)
			{
			    facets.minExclusive = memValue.toString();
				definedFacets += XSSimpleType.FACET_MINEXCLUSIVE;
			}

			// minInclusive
			if ((memValue = properties.getProperty(MIN_INCLUSIVE_FACET)) != null)
			{
			    facets.minInclusive = memValue.toString();
				definedFacets += XSSimpleType.FACET_MININCLUSIVE;
			}
			
			// No facet is marked fixed; an invalid facet or an invalid combination of facets for
			// the base type raises InvalidDatatypeFacetException.
			result.applyFacets(facets, definedFacets, XSSimpleType.FACET_NONE, new ValidationState());
			return result;
		}
		catch (InvalidDatatypeFacetException e)
		{
			// Facet errors keep their schema key and arguments, unlike the generic wrapping below.
			throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
		}
		catch (Exception e)
		{
			// Everything else, including cast errors and the missing type name error, is reported
			// under one key, with the original exception as the cause.
			throw new ConfigServiceException("ad-build-simple-type-failed", e);
		}
	}
}
