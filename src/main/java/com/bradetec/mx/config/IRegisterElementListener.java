package com.bradetec.mx.config;

/**
 * Interface to register element listener.
 *
 */

public interface IRegisterElementListener
{
   	/**
    * Method registers another listener.
    */
 	public void registerElementChangeListener(String filter, IConfigurationChangeListener aListener)
 		throws ConfigServiceException;

   	/**
    * Method registers another listener.
    */
 	public void registerElementChangeListener(IConfigurationChangeListener aListener)
 		throws ConfigServiceException;
 		
	/**
	 * Unregisters a listener that was added previously with a filter.
	 */
	public void unregisterElementChangeListener(String filter, IConfigurationChangeListener aListener);
	
	/**
	 * Unregisters a listener that was added previously.
	 */
	public void unregisterElementChangeListener(IConfigurationChangeListener aListener);
	 		
}
