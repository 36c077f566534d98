package com.bradetec.mx.config;

/**
 * Listens for configuration changes.
 */
public interface IConfigurationChangeListener 
{
	/**
	 * This method will be called when a change is made to the configuration.
	 * @param change - the change instance containing the change state information.
	 */
	public void configurationChanged(IConfigurationChange change);
}
