package com.bradetec.mx.config;

import com.bradetec.mx.config.util.MessageFormatter;

/**
 * Checked exception thrown when a config service operation fails.
 * The message is looked up by error key in a resource bundle and formatted with the error
 * arguments; a key that the bundle lacks is shown as it is.
 */
public class ConfigServiceException extends Exception
{
    /**
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     */
    public ConfigServiceException(String errorKey)
    {
        this(errorKey, null, null);
    }

    /**
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param errorArgs <em>array of arguments to MessageFormat when formatting the error string</em>
     */
    public ConfigServiceException(String errorKey, Object [] errorArgs)
    {
        this(errorKey, errorArgs, null);
    }

    /**
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param linkedException <em>optional exception that is linked to the ConfigServiceException</em>
     */
    public ConfigServiceException(String errorKey, Exception linkedException)
    {
        this(errorKey, null, linkedException);
    }

    /**
     * @param errorKey <em>reference to error string inside the DEFAULT resource bundle</em>
     * @param errorArgs <em>array of arguments to MessageFormat when formatting the error string</em>
     * @param linkedException <em>optional exception that is linked to the ConfigServiceException</em>
     */
    public ConfigServiceException(String errorKey, Object [] errorArgs, Exception linkedException)
    {
        this(ConfigServiceRuntimeException.CONFIG_SERVICE_ERRORS, errorKey, errorArgs, linkedException);
    }

    /**
     * @param errorBundle <em>name of the resource bundle containing the error description</em>
     */
    protected ConfigServiceException(String errorBundle, String errorKey,
                                     Object [] errorArgs, Exception linkedException)
    {
        super(null, linkedException);
        m_errorBundle = errorBundle;
        m_errorKey = errorKey;
        m_errorArgs = errorArgs;
        m_linkedException = linkedException;
    }

    public String getErrorKey()
    {
        return m_errorKey;
    }

    public Object [] getErrorArgs()
    {
        return m_errorArgs;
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
        return MessageFormatter.formatMessage(m_errorBundle, m_errorKey, m_errorArgs);
    }

    protected String m_errorBundle = null;

    protected String m_errorKey = null;

    protected Object [] m_errorArgs = null;

    protected Exception m_linkedException = null;
}
