// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

/** Thrown on an attempt to change an element, set, list or view that is read-only. */
public class ReadOnlyException extends ConfigException
{
    public ReadOnlyException(String message)
    {
        super(message);
    }
}
