// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import java.io.Serializable;

/** The changes made to a view, handed to the directory service together with element changes. */
public interface IDeltaView extends Serializable
{
}
