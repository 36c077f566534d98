// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

/** A failure of the element model or the directory service. */
public class ConfigException extends Exception
{
    public ConfigException(String message)
    {
        super(message);
    }
}
