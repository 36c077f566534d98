package com.bradetec.mx.config;

/**
 * This interface represents the configuration element added/updated/deleted.
 */
public interface IConfigElementChange extends IConfigurationChange
{
    /**
     * Gets the configuration element associated with the change.
     * @return The relevant change element. { IConfigElement/AttributeSet/Object }
     */
    public Object getElement();
    
    /**
     * Checks if the element was refreshed and should be reloaded from source.
     * @return a boolean representing if the element was refreshed and should be reloaded from source
     */
    public boolean isRefreshed();
}
