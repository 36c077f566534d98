package com.bradetec.mx.config;

/**
 * Interface for registering list element listener.
 *
 */

public interface IRegisterListListener extends IRegisterListener
{
   	/**
     * Method registers another listener to a specific index of the list
     */
	public void registerAttributeChangeListener(int aIndex, IConfigurationChangeListener aChangeListener ) 
		throws ConfigServiceException ;
   	
   	/**
     * Method unsubscribes a specific index from having another listener
     */
	public void unregisterAttributeChangeListener(int aIndex);

}
