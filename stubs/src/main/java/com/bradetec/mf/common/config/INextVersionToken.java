// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

/** Returned by the directory service when it stores changes; turns an updated element or view into its stored next version. */
public interface INextVersionToken extends Serializable
{
}
