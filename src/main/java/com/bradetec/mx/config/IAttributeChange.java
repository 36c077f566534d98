package com.bradetec.mx.config;

/**
 * An attribute change is an indication that an attribute has been removed or
 * added at a specific path. If the value <em>getAttribute() == null</em> then
 * the attribute at the specified path has been removed otherwise it represents
 * the attribute which has been added.
 *
 */

public interface IAttributeChange extends IConfigurationChange
{
    /**
     * @return the attribute value or <em>null</em> if the Configuration aspect has
     * been removed at the path
     */
    public Object getAttribute();

}
