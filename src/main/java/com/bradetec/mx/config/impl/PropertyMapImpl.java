/*
 * Presents an AttributeMapImpl through a property-style interface. Single-property reads, writes,
 * removals and the name set are passed straight to the superclass attribute methods. The bulk get
 * and remove methods each build a fresh PropertyMapImpl that uses the same m_configServer and fill
 * it with put. toString renders every entry, nesting maps and lists inside braces one indent level
 * deeper.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.INameSet;
import com.bradetec.mx.config.IPropertyMap;

import java.util.Iterator;

/**
 * Specific to MX Properties.
 */
public class PropertyMapImpl extends AttributeMapImpl implements IPropertyMap {

    public PropertyMapImpl( ConfigServer configServer ) {
        super(  configServer );
    }
    
    public PropertyMapImpl( IAttributeSet attrSet, ConfigServer configServer ) {
        super( attrSet, configServer );
    }   

    public String toString() {
        return toString( 0 );
    }
    
    /**
     * Each level of indent adds four spaces; with indent 1, every line of this map starts with
     * four spaces and nested content starts with eight.
     */
    public String toString( int indent ) {    
        StringBuffer msg = new StringBuffer();
        StringBuffer tabsb = new StringBuffer();
        for ( int i=0; i<indent; i++ ) {
            tabsb.append( "    ");
        }
        String tabs = tabsb.toString();
        Iterator i = keySet().iterator();
        while (i.hasNext()) {
            String attrName = (String) i.next();
            Object o = getProperty( attrName );
            String otype = o.getClass().getName();
            // Keeps only the simple class name, so "java.lang.String" becomes "String"; a name
            // with no dot gives lastIndexOf -1, so substring(0) keeps it whole.
            otype = otype.substring( otype.lastIndexOf( "." ) + 1 );
            if ( o instanceof IAttributeMap ) {
                msg.append( tabs ).append( 
                    attrName + "  [" + otype + "] =\n" );
                msg.append( tabs ).append( "{\n" );                
                // The nested map prints one level deeper, between braces at this level's indent;
                // the cast requires the value to be an AttributeMapImpl, not just any
                // IAttributeMap.
                msg.append( ((AttributeMapImpl) o).toString( indent + 1 ) );
                msg.append( tabs ).append( "}\n" );
            } 
            else if ( o instanceof IAttributeList ) {
                msg.append( tabs ).append(
                    attrName + "  [" + otype + "] =\n" );
                msg.append( tabs ).append( "{\n" );                
                msg.append( ((AttributeListImpl) o).toString( indent + 1 ) );
                msg.append( tabs ).append( "}\n" );
            }
            else {
                // Scalar values go through Util.toString, so byte arrays print as hex, dates print
                // as GMT timestamps and references print as their element name.
                msg.append( tabs ).append(
                    attrName + "  [" + otype + "] = "  
                    + Util.toString( o) + "\n" );              
            }
        }
        return msg.toString();
    }
    
    public Object clone() {
        return super.clone();
    }
    
    public Object getProperty(String propName) {
        return getAttribute( propName );
    }
    
    public void setProperty( String propName, Object value ) 
        throws ConfigServiceException {

        setAttribute( propName, value );
    }
    
    public Object removeProperty( String propName ) 
        throws ConfigServiceException {

        return removeAttribute( propName );
    }
    
    /**
     * Values are read with _get and placed with put, so the new map is filled without going
     * through setProperty. A name with no value is left out.
     */
    public IPropertyMap getProperties( INameSet propNames ) {
        IPropertyMap map = new PropertyMapImpl( m_configServer );
        for ( Iterator i = propNames.iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            // _get is the same direct read that get uses below, so a requested name with no value
            // is skipped rather than stored as null.
            Object value = _get( key );
            if ( value != null ) {
                map.put( key, value );
            }
        }
        return map;
    }
    
    public void setProperties( IPropertyMap propertyMap ) 
        throws ConfigServiceException {
            
        setAttributes( (IAttributeMap) propertyMap );
    }
    
    public IPropertyMap removeProperties( INameSet propNames ) 
        throws ConfigServiceException {
            
        IPropertyMap map = new PropertyMapImpl( m_configServer );
        for ( Iterator i = propNames.iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            // The value taken out by remove is put into the result with no null check, unlike
            // getProperties, so every requested name is stored in the returned map.
            Object value = remove( key );
            removeAttribute( key );
            map.put( key, value );
        }
        return map;
    }
            
    public INameSet getPropertyNames() {
        return getAttributeNames();
    }
    
    /**
     * Reads the underlying map directly through _get.
     */
    public Object get(Object key) {
        return super._get(key);
    }
}
