package com.bradetec.mx.config.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Formats messages from property bundles, caching one formatter per bundle and locale in a static
 * map for the life of the class.
 */
public class MessageFormatter
{
    /**
     * Perform a MessageFormat.format using the bundle name.
     *
     * @param bundleName the message bundle name
     * @param key the key identifying the message text
     * @param arguments an array of arguments
     *
     * @return the formatted message
     */
    public static String formatMessage( final String bundleName, final String key, final Object[] arguments ) throws IllegalArgumentException
    {
        return formatMessage( null, bundleName, key, arguments );
    }


    /**
     * Perform a MessageFormat.format using the bundle name.
     *
     * @param locale The locale to use; can be null to use default VM locale
     * @param bundleName the message bundle name
     * @param key the key identifying the message text
     * @param arguments an array of arguments
     *
     * @return the formatted message
     */
    public static synchronized String formatMessage( final Locale locale, final String bundleName, final String key, final Object[] arguments ) throws IllegalArgumentException
    {
        // Check all the arguments
        if ( bundleName == null )
        {
            // A null bundle name or key gives an empty string rather than an exception.
            return "";
        }
        if ( key == null )
        {
            return "";
        }

        // Match the given locale
        MessageFormatter messageFormatter = null;
        String formatterKey = null;

        if ( locale == null )
        {
            formatterKey = bundleName;
        }
        else
        {
            // The cache key is the bundle name followed by the locale text, e.g. "msgs" with en_US
            // gives "msgsen_US". A null locale uses the bare bundle name.
            formatterKey = new StringBuffer().append( bundleName ).append( locale.toString() ).toString();
        }

        // Lookup the formatter
        messageFormatter = ( MessageFormatter )MessageFormatter.s_messageFormatters.get( formatterKey );
        // A formatter is cached even when its bundle failed to load, so the load is not retried
        // for that key.
        if ( messageFormatter == null )
        {
            // Create a new formatter
            messageFormatter = new MessageFormatter( locale, bundleName );

            // Save the formatter in the cache
            MessageFormatter.s_messageFormatters.put( formatterKey, messageFormatter );
        }

        // Use the formatter to return the resource text
        return messageFormatter.format( key, arguments );

    } // end of formatMessage( Locale, String, String, Object[] )


    /**
     * Perform a MessageFormat.format
     *
     * @param key the key identifying the message text
     * @param arguments an array of arguments
     *
     * @return the formatted message
     */
    public String format( final String key, final Object[] arguments )
    {
        // The key itself is returned when the bundle failed to load or lacks the key. With
        // arguments the fallback is key?arg&arg, e.g. "err" with {"a", 5} gives "err?a&5".
        String text = null;

        if ( this.m_loadFailed == false )
        {
            try
            {
                // Get the text by key
                text = this.m_resourceBundle.getString( key );

                // Try to format it if the arguments != null
                if ( arguments != null )
                {
                    try
                    {
                        // If formatting throws, the unformatted bundle text is returned.
                        text = MessageFormat.format( text, arguments );
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch ( MissingResourceException mrex )
            {
                // ignore this exception
            }
        }

        if ( text == null )
        {
            if ( arguments == null || arguments.length <= 0 )
            {
                text = key;
            }
            else
            {
                StringBuffer buffer = new StringBuffer( key );
                buffer.append( '?' );
                for ( int i = 0 ; i < arguments.length ; i++ )
                {
                    if ( i > 0 )
                    {
                        buffer.append( '&' );
                    }
                    // A null argument appears as "null".
                    buffer.append( String.valueOf( arguments[i] ) );
                }
                text = buffer.toString();
            }
        }

        return text;

    } // end of format( String, Object[] )


    public MessageFormatter( final Locale locale, final String bundleName )
    {
        // Try to load a resource bundle using the passed in locale
        try
        {
            // getBundle throws rather than returning null, so the default-locale lookup below runs
            // only when locale is null. A missing bundle in the locale lookup goes straight to the
            // catch.
            if ( locale != null )
            {
                this.m_resourceBundle = PropertyResourceBundle.getBundle( bundleName, locale );
                this.m_locale = locale;
            }

            // Use the default locale
            if ( this.m_resourceBundle == null )
            {
                this.m_resourceBundle = PropertyResourceBundle.getBundle( bundleName );
            }
        }
        catch ( MissingResourceException mrex )
        {
            mrex.printStackTrace();
            // Once this is set, format never reads the bundle and always returns the fallback
            // text.
            this.m_loadFailed = true;

        }

    } // end of MessageFormatter( Locale, String )


    protected static HashMap s_messageFormatters = new HashMap();

    protected Locale m_locale = null;
    protected ResourceBundle m_resourceBundle = null;
    protected boolean m_loadFailed = false;

} // end of class MessageFormatter
