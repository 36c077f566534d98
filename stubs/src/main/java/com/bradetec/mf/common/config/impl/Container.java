// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

/** What a nested set or list asks of the set or list holding it. */
interface Container
{
    /** A value held by this container (at any depth) was changed. */
    void childChanged(Object child);

    /** True when the child is (part of) a value inherited from a template. */
    boolean isInheritedChild(Object child);
}
