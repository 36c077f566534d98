// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import java.io.Serializable;

public interface IViewElement extends Serializable
{
    String getName();
}
