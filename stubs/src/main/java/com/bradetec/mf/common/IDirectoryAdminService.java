// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common;

import com.bradetec.mf.framework.directory.IDirectoryService;

/** A directory service as a client holds it: a local one or a proxy to a remote one. */
public interface IDirectoryAdminService extends IDirectoryService
{
    /** The domain whose directory service this is. */
    String getDomain();
}
