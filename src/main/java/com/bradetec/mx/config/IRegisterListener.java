package com.bradetec.mx.config;

/**
 * Interface to register listener.
 *
 */

public interface IRegisterListener
{
   	/**
     * Method registers another listener.
     */
	public void registerAttributeChangeListener( IConfigurationChangeListener aChangeListener ) 
		throws ConfigServiceException ;
   	
   	/**
    * Method unsubscribes.
    */
	public void unregisterAttributeChangeListener();

}
