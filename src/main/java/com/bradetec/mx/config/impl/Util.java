/*
 * Helpers shared across the package for checking names, converting and validating attribute
 * values, converting dates and formatting values. validateAttributeValue is the main path. It
 * selects the element description, maps the raw value to the stored type (copying arrays and
 * dates, wrapping maps, lists and config elements), then checks the value against the fixed value
 * or the description. Dates move to and from an 8-slot int layout through one GMT calendar that
 * both date methods share under the class lock. The schema helpers walk XML Schema base types to
 * classify a type.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.INameSet;
import com.bradetec.mx.config.util.MessageFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.xerces.impl.xs.psvi.XSTypeDefinition;

/**
 * General utilities shared between classes within this package.
 */
public class Util {
    /**
     * One mutable calendar for the whole class; convertToDate and convertFromDate are static
     * synchronized, so they lock on Util.class and never use it at the same time.
     */
    private final static GregorianCalendar s_calendar = new GregorianCalendar( java.util.TimeZone.getTimeZone( "GMT" ) );
    
    
    /**
     * Any String passes unchanged; null or any other type throws the unchecked ClassCastException,
     * with the text "null" and "na" in place of the value and class name when the input is null.
     */
    public static Object validateAttributeName(Object rawName) 
        throws ConfigServiceException {

        if ( rawName instanceof String ) {
            return  rawName;
        }
        else {
            throw new ClassCastException( "Invalid Attribute Name [" +
                ((rawName == null) ? "null" : rawName.toString()) +
                ", " +
                ((rawName == null) ? "na" : rawName.getClass().getName()) + 
                "]" );
        }
    }
    
    
    public static Object validateAttributeValue( 
        IConfigPath        path, 
        Object             value, 
        IConfigServer      config,
        IAttributeDescription attrDesc ) 
        throws ConfigAttributeException {
            
        // for lists and unenumerated maps, use the description of the single entry;
        // otherwise use the description named by the last path component
        IAttributeDescription listAttrDesc = null;
        IAttributeDescription elemAttrDesc = null;
        // When attrDesc is null or the path ends in "_MF_SYSTEM_ATTRIBUTES", elemAttrDesc stays
        // null, so only the type conversion below runs, with no fixed-value or description check.
        if ( (attrDesc != null) && (!path.getLastComponent().equals( "_MF_SYSTEM_ATTRIBUTES" )) ) {
            if ( attrDesc.getType() == com.bradetec.mx.config.IAttributeList.class || attrDesc.getProperty( IAttributeDescription.UNENUM_MAP_PROPERTY ) != null ) {
                INameSet   attrNames = attrDesc.getAttributeDescriptions().getAttributeDescriptionNames();
                // An empty entry set is an error, while more than one entry only prints a warning
                // to stderr and uses whichever name the iterator yields first.
                if ( attrNames.size() < 1) {
                    throw new ConfigAttributeException(
                        path, "config-attr-desc-invalid",
                            new ConfigTypeException( "no-entry-in-list-desc" ) );
                }
                else if ( attrNames.size() > 1 ){
                    System.err.println( MessageFormatter.formatMessage( 
                        "com.bradetec.mx.config.ConfigTypeErrors",
                        "multi-entry-in-list-desc", new Object[] { path.toString() }) );
                }
                String key = (String) attrNames.iterator().next();
                elemAttrDesc = attrDesc.getAttributeDescriptions().getAttributeDescription( key );
            }
            else {
                elemAttrDesc = attrDesc.getAttributeDescriptions().getAttributeDescription( 
                    path.getLastComponent() );
                if ( elemAttrDesc == null ) {
                    throw new ConfigAttributeException(
                        path, "config-attr-not-defined" );
                }
            }
        }
        
        // The null check comes after the description lookup, so an undefined name is reported
        // before a null value.
        if ( value == null ) {
            throw new ConfigAttributeException( 
                path, "config-attr-val-is-null" );
        }
        Object   obj = null;
        
        // Classes are matched exactly with equals, so a subclass of any listed type falls through
        // to the invalid-type error. Immutable values are kept as given, while mutable byte arrays
        // and Dates are cloned so the caller cannot change the stored value later.
        if ( value.getClass().equals( Boolean.class ) ) {
            obj = value;
        }

        else if ( value.getClass().equals( byte[].class ) ) {
            obj = ((byte[]) value).clone();
        }

        else if ( value.getClass().equals( Integer.class )) {
            obj = value;
        }

        else if ( value.getClass().equals( Long.class )) {
            obj = value;
        }

        else if ( value.getClass().equals( BigDecimal.class )) {
            obj = value;
        }

        else if ( value.getClass().getName().equals( "org.apache.xerces.impl.dv.xs.XDecimal" )) {
            // The Xerces decimal is matched by class name and converted through its string form,
            // so it is stored as a BigDecimal.
            obj = new BigDecimal( value.toString() );       
        }

        else if ( value.getClass().equals( String.class )) {
            obj = value;
        }

        else if ( value.getClass().equals( int[].class )) {
            // An int array is read as the 8-slot date layout and stored as a Date.
            obj = convertToDate( (int[]) value );
        }

        else if ( value.getClass().equals( Date.class )) {
            obj = ((Date) value).clone();
        }

        else if ( value.getClass().getName().equals( "com.bradetec.mf.common.config.impl.AttributeList" )) {
            // Plain list and set values from the common package are wrapped in this package's
            // implementations and given the element description.
            obj = new AttributeListImpl( (IAttributeList) value, elemAttrDesc, (ConfigServer) config );
        }

        else if ( value.getClass().equals( AttributeSet.class )) {
            obj = new AttributeMapImpl( (IAttributeSet) value, elemAttrDesc, (ConfigServer) config );
        }
        
        else if ( value.getClass().equals( ConfigTypeImpl.class ) ||
                  value.getClass().equals( ConfigBeanImpl.class ) ||
                  value.getClass().equals( ConfigElementImpl.class ) ||
                  value.getClass().equals( ConfigBeanPrototype.class ) ||
                  value.getClass().equals( ConfigElementPrototype.class )) {
            
            // Each of these config element classes is stored as a ConfigReference built from the
            // element itself.
            obj = new ConfigReference( (IConfigElement) value );   
        }
        
        else if ( value.getClass().equals( AttributeMapImpl.class )) {
           obj = ((IAttributeMap) value).clone();
        }
        
        else if ( value.getClass().equals( AttributeListImpl.class )) {
            obj = ((com.bradetec.mx.config.IAttributeList) value).clone();
        }
        
        else if ( value.getClass().equals( ConfigReference.class ) ||
                  value.getClass().equals( Reference.class )) {
            
            // Both reference classes are rebuilt from the element name against the given config
            // server; the cast requires both to be Reference types.
            obj = new ConfigReference( ((Reference) value).getElementName(), config );
        }
        
        else {
            throw new ConfigAttributeException( 
                path, "config-attr-val-invalid-type", new Object[] {
                    value, value.getClass().getName() });
        }
        
        // The fixed-value and type checks run only when an element description was found above.
        if ( elemAttrDesc != null ) {
            
            // fixed?
            Object fixed;
            if ((fixed = elemAttrDesc.getProperty( IAttributeDescription.FIXED_PROPERTY )) != null) {
                // areEqual requires the same class, so a fixed Integer 5 does not match a Long 5.
                if ( !areEqual( obj, fixed ) ) {
                    throw new ConfigAttributeException(
                        path, "config-attr-val-no-match-fixed", new Object[] {
                            obj, fixed } );
                }
            }
            
            if ( obj instanceof IAttributeMap ) {
                // Descriptions are compared by identity, so a map carrying a different description
                // object fails even if its content is equal.
                if ( ((AttributeMapImpl) obj).m_attrDescription != elemAttrDesc ) {
                    throw new ConfigAttributeException(
                        path, "config-attr-val-incorrect-map-type" );
                }
            }
            else if ( obj instanceof com.bradetec.mx.config.IAttributeList ) {
                if ( ((AttributeListImpl) obj).m_attrDescription != elemAttrDesc ) {
                    throw new ConfigAttributeException(
                        path, "config-attr-val-incorrect-list-type" );
                }
            }
            else {
                try {
                        // Only scalar values reach validate. A ConfigAttributeException is
                        // rethrown with its attribute name set to the path, and the other failures
                        // are wrapped as config-attr-val-failed-validation together with the
                        // value.
                        elemAttrDesc.validate( obj );
                }
                catch (ConfigTypeException exp) {
                    throw new ConfigAttributeException( path, 
                            "config-attr-val-failed-validation", 
                            new Object[] {obj}, exp );
                }
                catch (ConfigAttributeException exp) {
                    exp.setAttributeName( path );
                    throw exp;
                }
                catch (ConfigServiceException exp) {
                    throw new ConfigAttributeException( path, 
                            "config-attr-val-failed-validation", 
                            new Object[] {obj}, exp );
                }
            }
        }
        return obj;
    }

    
    /**
     * Description names follow the same rule as attribute names: any String passes.
     */
    public static Object validateAttributeDescriptionName( Object rawName )
        throws ConfigServiceException {
        
        return validateAttributeName( rawName );
    }
    
    
    public static Object validateAttributeDescriptionValue( Object value )
        throws ConfigServiceException {

        // null and any non-description fail the instanceof test and throw ClassCastException; the
        // cast to AttributeDescriptionImpl means that description implementations outside this
        // package also fail.
        if ( value instanceof IAttributeDescription ) {
            return ((AttributeDescriptionImpl) value).clone();
        }
        else {
            throw new ClassCastException( "Invalid Attribute Description Value" );
        }
    }
    
    
    /**
     * Slots 0 to 6 are year, month counted from 1, day, hour, minute, second and milliseconds, all
     * in GMT; slot 7 is not read. For example, {2004, 3, 15, 10, 30, 0, 250, 'Z'} gives
     * 2004-03-15T10:30:00.250 GMT.
     */
    public static synchronized Date convertToDate( int [] intVals ) {
        if (intVals.length < 8) {
            throw new ClassCastException( "Invalid Attribute Value: " + intVals.getClass().getName() );
        }
        // s_calendar is shared with convertFromDate, under the class lock; its time zone is GMT
        // from the start.
        s_calendar.clear();
        s_calendar.set( intVals[0], 
                        intVals[1]-1, 
                        intVals[2],
                        intVals[3], 
                        intVals[4], 
                        intVals[5] );
        // Milliseconds are added rather than set, so the default lenient calendar carries values
        // over 999 into the seconds; for example, 1500 adds 1 second and 500 ms.
        s_calendar.add( java.util.GregorianCalendar.MILLISECOND, 
                        intVals[6] );
        return s_calendar.getTime();
    }
      
    
    /**
     * Returns the 8-slot layout that convertToDate takes, with the month counted from 1. Fields
     * are in GMT.
     */
    public static synchronized int [] convertFromDate( Date value ) {
        
        int [] intVals = new int[8];
        s_calendar.setTime( value );
        intVals[0] = s_calendar.get( java.util.GregorianCalendar.YEAR );
        intVals[1] = s_calendar.get( java.util.GregorianCalendar.MONTH ) + 1;
        intVals[2] = s_calendar.get( java.util.GregorianCalendar.DAY_OF_MONTH );
        intVals[3] = s_calendar.get( java.util.GregorianCalendar.HOUR_OF_DAY );
        intVals[4] = s_calendar.get( java.util.GregorianCalendar.MINUTE );
        intVals[5] = s_calendar.get( java.util.GregorianCalendar.SECOND );
        intVals[6] = s_calendar.get( java.util.GregorianCalendar.MILLISECOND );
        // Slot 7 always holds the character code of 'Z', which toString appends literally as the
        // time zone marker.
        intVals[7] = (int) 'Z';
        return intVals;
    }

    
    public static boolean areEqual( Object obj1, Object obj2 ) {
        // Either argument being null gives false, including when both are null.
        if ( (obj1 == null) || (obj2 == null)  ) {
            return false;
        } else if ( obj1.getClass().isInstance( obj2 ) ) {
            if ( obj1 instanceof byte[] ) {
                return Arrays.equals( (byte[]) obj1, (byte[]) obj2 );
            }
            else if ( obj1 instanceof Reference ) {
                return ((Reference)obj1).getElementName().equals( ((Reference)obj2).getElementName() );
            }
            else {
                return obj1.equals( obj2 );
            }
        }
        else {
            return false;
        }
    }
    
    
    /**
     * Walks the base types until null or anyType, comparing names only. Under XML Schema, int
     * derives from long and then integer, so int types also satisfy isLongType and isDecimalType;
     * a caller must test isIntType first to tell them apart.
     */
    public static boolean isIntType( XSTypeDefinition typeDef ) {
        XSTypeDefinition typeDefPtr = typeDef;
        while ( typeDefPtr != null && 
                typeDefPtr.getName().equals( "anyType" ) == false ) {
            if ( typeDefPtr.getName().equals( "int" ) ||
                 typeDefPtr.getName().equals( "unsignedInt" )) {
                return true;
            }

            typeDefPtr = typeDefPtr.getBaseType();
        }
        return false;
    }
    
    
    /**
     * Matches any type derived from integer, which under XML Schema includes long, int, short and
     * the unsigned and non-negative integer types.
     */
    public static boolean isLongType( XSTypeDefinition typeDef ) {
        XSTypeDefinition typeDefPtr = typeDef;
        while ( typeDefPtr != null && 
                typeDefPtr.getName().equals( "anyType" ) == false ) {
            if ( typeDefPtr.getName().equals( "integer" ) ) {
                return true;
            }

            typeDefPtr = typeDefPtr.getBaseType();
        }
        return false;
    }
    
    
    /**
     * True for anyURI and any type restricted from it.
     */
    public static boolean isReferenceType( XSTypeDefinition typeDef ) {
        XSTypeDefinition typeDefPtr = typeDef;
        while ( typeDefPtr != null && 
                typeDefPtr.getName().equals( "anyType" ) == false ) {
            if ( typeDefPtr.getName().equals( "anyURI" ) ) {
                return true;
            }

            typeDefPtr = typeDefPtr.getBaseType();
        }
        return false;
    }
    
    
    /**
     * True for hexBinary and any type restricted from it; base64Binary does not match.
     */
    public static boolean isByteArrayType( XSTypeDefinition typeDef ) {
        XSTypeDefinition typeDefPtr = typeDef;
        while ( typeDefPtr != null && 
                typeDefPtr.getName().equals( "anyType" ) == false ) {
            if ( typeDefPtr.getName().equals( "hexBinary" ) ) {
                return true;
            }

            typeDefPtr = typeDefPtr.getBaseType();
        }
        return false;
    }
    
    
    /**
     * Every XML Schema integer type derives from decimal, so this is true for all of them as well
     * as decimal itself.
     */
    public static boolean isDecimalType( XSTypeDefinition typeDef ) {
        XSTypeDefinition typeDefPtr = typeDef;
        while ( typeDefPtr != null && 
                typeDefPtr.getName().equals( "anyType" ) == false ) {
            if ( typeDefPtr.getName().equals( "decimal" ) ) {
                return true;
            }

            typeDefPtr = typeDefPtr.getBaseType();
        }
        return false;
    }
    
    
    /**
     * Byte arrays print as two uppercase hex digits per byte, with no separators.
     */
    public static String toString( Object obj ) {
        StringBuffer msg = new StringBuffer();
        if ( obj instanceof byte[] ) {
            byte [] b = (byte[])obj;
            for ( int i=0; i<b.length; i++ ) {
                // Masking with 0xFF removes sign extension, so (byte) 0xFF gives k = 255 and
                // prints "FF" rather than a negative value; {0x0A, (byte) 0xFF} prints "0AFF".
                int k = b[i] & 0xFF;
                msg.append( Integer.toHexString( (k >> 4) ).toUpperCase() );
                msg.append( Integer.toHexString( (k & 0x0F) ).toUpperCase() );
            }
        }
        else if ( obj instanceof Date )   {
            // Dates print in GMT with year padded to 4 digits and the other fields to 2, e.g.
            // "2004-03-15T10:30:00.250Z".
            int [] parms = convertFromDate( (Date)obj );
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumIntegerDigits( 4 );
            nf.setGroupingUsed( false );
            msg.append( nf.format( parms[0] ) );
            msg.append( '-' );
            nf.setMinimumIntegerDigits( 2 );
            msg.append( nf.format( parms[1] ) );
            msg.append( '-' );
            msg.append( nf.format( parms[2] ) );
            msg.append( 'T' );
            msg.append( nf.format( parms[3] ) );
            msg.append( ':' );
            msg.append( nf.format( parms[4] ) );
            msg.append( ':' );
            msg.append( nf.format( parms[5] ) );
            msg.append( '.' );
            msg.append( nf.format( parms[6] ) );
            msg.append( (char) parms[7] );
        }
        else if ( obj instanceof Reference ) {
            msg.append(((Reference)obj).getElementName());
        }
        else {
            // Any other object is appended through StringBuffer.append(Object), which writes
            // "null" for a null value.
            msg.append( obj );
        }
        return msg.toString();
    }

    
    public static void validateConfigBeanName( String fullname )
        throws ConfigServiceException {
            
        // MUST be absolute (start with '/')
        if ( fullname != null && fullname.length() > 0 && fullname.charAt( 0 ) != '/' ) {
            throw new ConfigServiceException(
                "config-bean-name-not-abs",
                new Object[] { fullname } );
        }
        
        // rest is same as for type names
        validateConfigName( fullname );
    }

    
    /**
     * Type names get only the general checks, so they need not start with '/'.
     */
    public static void validateConfigTypeName( String fullname )
        throws ConfigServiceException {
     
        validateConfigName( fullname );
    }
    
    
    /**
     * Checks run in this order and the first failure is thrown: null, empty, over 128 characters,
     * then any '$', '\', '::', '.*.', '.#.', '<', '>' or '&'. A name of 128 characters
     * passes, and 129 fails.
     */
    public static void validateConfigName( String fullname )
        throws ConfigServiceException {
     
        // MUST be non-null
        if ( fullname == null ) {
            throw new ConfigServiceException(
                "config-bean-name-is-null",
                new Object[] { fullname } );
        }
        
        // MUST be non-empty string
        if ( fullname.length() == 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-is-empty",
                new Object[] { fullname } );
        }

        // MUST NOT be too long
        if ( fullname.length() > 128 ) {
            throw new ConfigServiceException(
                "config-bean-name-to-long",
                new Object[] { fullname, new Integer( fullname.length() ) } );
        }

        // MUST NOT contain '$'
        if ( fullname.indexOf("$") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-$",
                new Object[] { fullname } );
        }

        // MUST NOT contain '\'
        if ( fullname.indexOf("\\") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-\\",
                new Object[] { fullname } );
        }

        // MUST NOT contain '::'
        if ( fullname.indexOf("::") >= 0 ) {
            // Only the doubled colon is rejected; a single ':' is allowed.
            throw new ConfigServiceException(
                "config-bean-name-contains-::",
                new Object[] { fullname } );
        }

        // MUST NOT contain '.*.'
        if ( fullname.indexOf(".*.") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-.*.",
                new Object[] { fullname } );
        }

        // MUST NOT contain '.#.'
        if ( fullname.indexOf(".#.") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-.#.",
                new Object[] { fullname } );
        }

        // MUST NOT contain '<', '>' or '&'
        if ( fullname.indexOf("<") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-<",
                new Object[] { fullname } );
        }
        if ( fullname.indexOf(">") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains->",
                new Object[] { fullname } );
        }
        if ( fullname.indexOf("&") >= 0 ) {
            throw new ConfigServiceException(
                "config-bean-name-contains-&",
                new Object[] { fullname } );
        }
    }

    
    /**
     * The value is compared with the description's default using equals, not areEqual. A null
     * object or null description gives false.
     */
    public static boolean isDefaultValue( String name, Object obj, IAttributeDescription attrDesc ) {
        Object defaultValue = null;
        if ( obj == null || attrDesc == null ) {
            return false;
        }
        
        IAttributeDescription inner = null;
        // A list or unenumerated map checks its single entry description; with zero or several
        // entries this returns false, where validateAttributeValue would warn and use the first
        // entry.
        if ( attrDesc.getType() == com.bradetec.mx.config.IAttributeList.class || attrDesc.getProperty( IAttributeDescription.UNENUM_MAP_PROPERTY ) != null ) {
            INameSet   attrNames = attrDesc.getAttributeDescriptions().getAttributeDescriptionNames();
            if ( attrNames.size() == 1 ) {
                String key = (String) attrNames.iterator().next();
                inner = attrDesc.getAttributeDescriptions().getAttributeDescription( key );
                if ( inner != null && (defaultValue = inner.getProperty( IAttributeDescription.DEFAULT_PROPERTY )) != null ) {
                    return defaultValue.equals( obj );
                }
            }            
        }
        else {
            // Otherwise the entry description is looked up by name; an unknown name or one with no
            // default gives false.
            inner = attrDesc.getAttributeDescriptions().getAttributeDescription( name );
            if ( inner != null && (defaultValue = inner.getProperty( IAttributeDescription.DEFAULT_PROPERTY )) != null ) {
                return defaultValue.equals( obj );
            }
        }
        return false;
    }
        
}
