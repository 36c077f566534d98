package com.bradetec.mx.config;

/**
 * Thrown when an attribute value or an attribute path is not valid. The message names the
 * attribute.
 */
public class ConfigAttributeException extends ConfigServiceException
{
    public ConfigAttributeException(IConfigPath attributeName, String errorKey)
    {
        this(attributeName, errorKey, null, null);
    }

    public ConfigAttributeException(IConfigPath attributeName, String errorKey, Object [] errorArgs)
    {
        this(attributeName, errorKey, errorArgs, null);
    }

    public ConfigAttributeException(IConfigPath attributeName, String errorKey, Exception linkedException)
    {
        this(attributeName, errorKey, null, linkedException);
    }

    public ConfigAttributeException(IConfigPath attributeName, String errorKey, Object [] errorArgs,
                                    Exception linkedException)
    {
        super(errorKey, errorArgs, linkedException);
        m_attributeName = attributeName;
    }

    public IConfigPath getAttributeName()
    {
        return m_attributeName;
    }

    public void setAttributeName(IConfigPath attributeName)
    {
        m_attributeName = attributeName;
    }

    /**
     * The formatted message, followed by the attribute name when there is one.
     */
    public String getMessage()
    {
        String message = super.getMessage();
        return (m_attributeName == null) ? message : message + " [attribute " + m_attributeName + "]";
    }

    protected IConfigPath m_attributeName = null;
}
