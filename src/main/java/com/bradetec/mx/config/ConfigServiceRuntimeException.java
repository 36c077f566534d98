package com.bradetec.mx.config;

import com.bradetec.mx.config.util.MessageFormatter;

/**
 * Runtime exception thrown when something fails.
 * It is a runtime exception that can wrap check exception (linked exception).
 *
 */
public class ConfigServiceRuntimeException extends RuntimeException
{
    /**
     * Default config service resource bundle
     */
    public static final String CONFIG_SERVICE_ERRORS = "com.bradetec.mx.config.ConfigServiceErrors";

    /**
     * @param ex
     */
    public ConfigServiceRuntimeException(ConfigServiceException ex) 
    {
        // The bundle, key and arguments are copied, so the message formats the same as the checked
        // exception's. The checked exception becomes the linked exception.
        this(ex.m_errorBundle, ex.m_errorKey, ex.m_errorArgs, ex);        
    }
    
    /**
     * @param errorBundle <em>name of the resource bundle containing the error description</em>
     * @param errorKey <em>reference to error string inside the resource bundle</em>
     * @param errorArgs <em>array of arguments to MessageFormat when formatting the error string</em>
     * @param linkedException <em>optional exception that is linked to the ConfigServiceRuntimeException</em>
     */
    public ConfigServiceRuntimeException(String errorBundle, String errorKey,
                                         Object [] errorArgs, Exception linkedException)
    {
        // No message goes to the superclass. getMessage() formats it from the bundle on every
        // call.
        m_errorBundle = errorBundle;
        m_errorKey = errorKey;
        m_errorArgs = errorArgs;

        setLinkedException(linkedException);
    }

    /**
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param errorArgs <em>array of arguments to MessageFormat when formatting the error string</em>
     * @param linkedException <em>optional exception that is linked to the ConfigServiceRuntimeException</em>
     */
    public ConfigServiceRuntimeException(String errorKey, Object [] errorArgs, Exception linkedException)
    {
        // This uses the default ConfigServiceErrors bundle.
        this(CONFIG_SERVICE_ERRORS, errorKey, errorArgs, linkedException);
    }

    /**
     * shortcut ctor
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param errorArgs <em>array of arguments to MessageFormat when formatting the error string</em>
     */
    public ConfigServiceRuntimeException(String errorKey, Object [] errorArgs)
    {
        // There is no linked exception.
        this(errorKey, errorArgs, null);
    }

    /**
     * shortcut ctor
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param linkedException <em>optional exception that is linked to the ConfigServiceRuntimeException</em>
     */
    public ConfigServiceRuntimeException(String errorKey, Exception linkedException)
    {
        // There are no format arguments.
        this(errorKey, null, linkedException);
    }

    /**
     * shortcut ctor
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     */
    public ConfigServiceRuntimeException(String errorKey)
    {
        // There are neither arguments nor a linked exception.
        this(errorKey, null, null);
    }

    ///////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////


    /**
     * Set the linked exception
     */
    public void setLinkedException(Exception linkedException)
    {
        m_linkedException = linkedException;
    }

    /**
     * @return the linked exception
     */
    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        // The message is formatted on every call, so it follows the bundle lookup at the time of
        // the call.
        return MessageFormatter.formatMessage(m_errorBundle, m_errorKey, m_errorArgs);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The formatted message is used in place of Throwable's stored message, which is never
        // set.
        return getClass().getName() + ": " + getMessage();
    }

    ///////////////////////////////////////////////////////////////////////
    // protected
    ///////////////////////////////////////////////////////////////////////

    protected String m_errorBundle = null;

    protected String m_errorKey = null;

    protected Object [] m_errorArgs = null;

    protected Exception m_linkedException = null;

}
