// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;

import java.io.File;
import java.util.Hashtable;

/**
 * Makes file-system directory services. Properties: STORAGE_TYPE_ATTRIBUTE (must be FS_STORAGE),
 * HOST_DIRECTORY_ATTRIBUTE and/or FS_HOST_DIRECTORY_ATTRIBUTE. The store folder is
 * FS_HOST_DIRECTORY_ATTRIBUTE when that is absolute (or alone), that folder under
 * HOST_DIRECTORY_ATTRIBUTE when it is relative, else HOST_DIRECTORY_ATTRIBUTE.
 */
public class DirectoryServiceFactory
{
    private Hashtable m_props;

    public DirectoryServiceFactory(Hashtable props)
    {
        m_props = props;
    }

    public IDirectoryService createDirectoryService(String domain) throws ConfigException
    {
        if (domain == null || domain.length() == 0)
        {
            throw new ConfigException("No domain name");
        }
        if (!"FS_STORAGE".equals(m_props.get("STORAGE_TYPE_ATTRIBUTE")))
        {
            throw new ConfigException("STORAGE_TYPE_ATTRIBUTE must be FS_STORAGE");
        }
        String host = (String)m_props.get("HOST_DIRECTORY_ATTRIBUTE");
        String fsHost = (String)m_props.get("FS_HOST_DIRECTORY_ATTRIBUTE");
        File folder;
        if (fsHost != null)
        {
            folder = (new File(fsHost).isAbsolute() || host == null) ? new File(fsHost) : new File(host, fsHost);
        }
        else if (host != null)
        {
            folder = new File(host);
        }
        else
        {
            throw new ConfigException("Neither HOST_DIRECTORY_ATTRIBUTE nor FS_HOST_DIRECTORY_ATTRIBUTE is given");
        }
        return new DirectoryService(domain, folder);
    }
}
