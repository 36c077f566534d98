package com.bradetec.mx.config;

/**
 * Provides the state information of an MF notification view.
 */
public interface IMFNotificationState {
	
	
	/** Retrieve the state information for this view.
	 * 
	 * @return the state information
	 */
	public Object getState();
}
