// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;

/**
 * An in-memory directory service loaded from a document in the XML form of the exports; its
 * domain is the document's (else DirectoryService.DEFAULT_DOMAIN).
 */
public class LocalDirectoryServiceProxy extends DirectoryService
{
    public LocalDirectoryServiceProxy(String xml) throws ConfigException
    {
        super(null);
        load(xml);
    }

    /** Nothing to write: the content lives in memory only. */
    public void close()
    {
    }
}
