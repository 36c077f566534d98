package com.bradetec.mx.config;

/**
 * A config element whose attributes are typed and validated by a config type.
 */
public interface IConfigBean extends IConfigElement
{
    /**
     * @return the config type of this bean.
     */
    public IConfigType getConfigType();
}
