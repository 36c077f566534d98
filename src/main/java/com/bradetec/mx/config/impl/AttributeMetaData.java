/*
 * Records where an attribute's value came from, as an int code for prototype, config type or
 * config bean, tested by three predicates. Three shared instances cover the fixed origins. A
 * second constructor derives the origin from common-config metadata.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IAttributeMetaData;

public class AttributeMetaData implements IAttributeMetaData 
{
	public static final int IS_FROM_PROTOTYPE = 0;
	public static final int IS_FROM_CONFIG_TYPE = 1;
	public static final int IS_FROM_CONFIG_BEAN = 2;
	
    /**
     * One shared instance per origin, so callers can reuse these instead of constructing new
     * objects.
     */
    public static final AttributeMetaData s_isFromPrototype = new AttributeMetaData(IS_FROM_PROTOTYPE);
    public static final AttributeMetaData s_isFromConfigType = new AttributeMetaData(IS_FROM_CONFIG_TYPE);
    public static final AttributeMetaData s_isFromConfigBean = new AttributeMetaData(IS_FROM_CONFIG_BEAN);

    // through constructor and no other
    protected int m_attributeOrigin;

	protected String m_attributeName;
	protected Object m_attributeValue;

// constructor
    protected AttributeMetaData (int attributeOrigin)
    	throws IllegalArgumentException
    {
		super();
	
		m_attributeOrigin = attributeOrigin;
	}

    protected AttributeMetaData (com.bradetec.mf.common.config.IAttributeMetaData destinationAttributeMetaData)
    {
        // A template attribute maps to prototype and anything else to config bean; this
        // constructor never yields config type.
        m_attributeOrigin = destinationAttributeMetaData.isFromTemplate() ? IS_FROM_PROTOTYPE : IS_FROM_CONFIG_BEAN;
    }

	public boolean isFromPrototype()
    {
        return m_attributeOrigin == IS_FROM_PROTOTYPE;
    }
    public boolean isFromConfigType()
    {
        return m_attributeOrigin == IS_FROM_CONFIG_TYPE;
    }
    public boolean isFromConfigBean()
    {
        return m_attributeOrigin == IS_FROM_CONFIG_BEAN;
    }
}
