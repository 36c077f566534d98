// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common;

/** Marker for a component notification state. */
public interface IComponentContext
{
}
