package com.bradetec.mx.config;

/**
 * Tells where the value of an attribute comes from.
 */
public interface IAttributeMetaData
{
    public boolean isFromPrototype();

    public boolean isFromConfigType();

    public boolean isFromConfigBean();
}
