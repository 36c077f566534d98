package com.bradetec.mx.config;

/**
 * Interface to register map listener.
 *
 */

public interface IRegisterMapListener extends IRegisterListener
{
   	/**
     * Method registers another listener to a specific key
     */
	public void registerAttributeChangeListener( String aKey, IConfigurationChangeListener aChangeListener ) 
		throws ConfigServiceException ;
   	
   	/**
     * Method unsubscribes a specific key from having another listener
     */
	public void unregisterAttributeChangeListener(String aKey);

}
