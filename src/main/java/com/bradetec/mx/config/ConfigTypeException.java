package com.bradetec.mx.config;

/**
 * Thrown when a config type, or a value checked against its type definition, is not valid.
 * Messages come from the config type error bundle.
 */
public class ConfigTypeException extends ConfigServiceException
{
    public static final String CONFIG_TYPE_ERRORS = "com.bradetec.mx.config.ConfigTypeErrors";

    public ConfigTypeException(String errorKey)
    {
        this(errorKey, null, null);
    }

    public ConfigTypeException(String errorKey, Object [] errorArgs, Exception linkedException)
    {
        super(CONFIG_TYPE_ERRORS, errorKey, errorArgs, linkedException);
    }
}
