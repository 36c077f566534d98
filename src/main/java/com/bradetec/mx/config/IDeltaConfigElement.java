package com.bradetec.mx.config;

/**
 * Interface for Config Elements that support get attributes of configuration delta.
 */

public interface IDeltaConfigElement
{
	/**
	 * Gets the Delta attribute set of this config element.
	 * @return object containing the delta attribute set.
	 */
	public Object getDeltaAttributes();

}
