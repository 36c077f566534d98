package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mf.framework.directory.LocalDirectoryServiceProxy;
import com.bradetec.mx.config.impl.ConfigBeanDocument;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility to import/export config beans/view beans/types from/to the directory.
 * This utility is not thread-safe.
 *
 */
public class ConfigServerUtility
{

    /**
     * No args constructor
     */
    public ConfigServerUtility()
    {
        super();
    }

    /**
     * Connect to a directory server.
     * @param domain The domain to connect.
     * @param clientID An ASCII string representation of this clients id.
     * @param password password for the clientID to authenticate against the Directory Service.
     * @param connectionUrl The connection url for connecting to the domain.
     * @param serverSideAccess a value of true allows lazy loading of config elements
     * @throws ConfigServiceException
     */
    public void connect(String domain, String clientID, String password, String connectionUrl,
                        boolean serverSideAccess) throws ConfigServiceException
    {
        // This variant never sets m_dsProxy, so disconnect() only disconnects the config server.
        m_configServer = ConfigServerFactory.connectConfigServer(domain, clientID, password,
                connectionUrl, serverSideAccess);
        // The domain is taken from the argument, while the proxy-based variants ask the proxy for
        // it.
        m_domain = domain;
    }

    /**
     * Connect to a directory server by taking an existing Directory Service proxy.
     * @param dsProxy An IDirectoryAdminService proxy.
     * @param serverSideAccess a value of true allows lazy loading of config elements
     * @throws ConfigServiceException
     */
    public void connect(IDirectoryAdminService dsProxy, boolean serverSideAccess) throws ConfigServiceException
    {
        // The proxy is kept so disconnect() can release it. Only a LocalDirectoryServiceProxy is
        // closed there, and any other proxy stays owned by the caller.
        m_dsProxy = dsProxy;
        m_configServer = ConfigServerFactory.connectConfigServer(dsProxy, serverSideAccess);
        m_domain = dsProxy.getDomain();
    }

    /**
     * Connect to an XML file representation of a Directory Service
     * @param fileName  A path to a XML file representation of a Directory Service
     * @param serverSideAccess a value of true allows lazy loading of config elements
     * @throws ConfigServiceException
     */
    public void connect(String fileName, boolean serverSideAccess) throws ConfigServiceException
    {
        FileInputStream inputstream = null;
        byte[] buff = null;

        // read the contents of the specified file
        try
        {
            // A missing file and a read failure map to different error keys.
            inputstream = new FileInputStream(fileName);
            try
            {
                buff = new byte[inputstream.available()];
                inputstream.read(buff);
            }
            finally
            {
                inputstream.close();
            }
        }
        catch (FileNotFoundException e)
        {
            throw new ConfigServiceException("csu-connect-file-not-found", new Object [] {fileName}, e);
        }
        catch (IOException e)
        {
            throw new ConfigServiceException("csu-connect-file-no-read", new Object [] {fileName}, e);
        }

        // create a directory service proxy from the contents
        try
        {
            // new String(byte[]) decodes with the platform default charset.
            String config = new String(buff);
            IDirectoryAdminService dsProxy = new LocalDirectoryServiceProxy(config);
            // Delegating to the proxy variant stores the local proxy in m_dsProxy, so disconnect()
            // will close it.
            this.connect(dsProxy, serverSideAccess);
            m_domain = dsProxy.getDomain();
        }
        catch (Exception e)
        {
            // Any failure while building the local proxy or connecting is reported as
            // csu-connect-failed.
            throw new ConfigServiceException("csu-connect-failed", e);
        }
    }

    /**
     * Each field is nulled after release, so a second call does nothing. finalize() also calls
     * this.
     */
    public void disconnect() throws ConfigServiceException
    {
        if (null != m_dsProxy)
        {
            // Only proxies created from a file are closed here. A proxy supplied by a caller is
            // just dropped.
            if (m_dsProxy instanceof LocalDirectoryServiceProxy)
            {
                ((LocalDirectoryServiceProxy) m_dsProxy).close();                
            }
            m_dsProxy = null;
        }
        
        if (null != m_configServer)
        {
            // After this, every operation fails with csu-not-connected until connect is called
            // again.
            m_configServer.disconnect();
            m_configServer = null;
        }
    }

    /**
     * @return The config server
     */
    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    /**
     * @return The SonicMX domain connected to.
     */
    public String getDomain()
    {
        return m_domain;
    }

    /**
     * Imports a config bean from an xml string.
     * @param xmlString the xml string
     * @param overwrite if true, overwrite existing attributes, otherwise ignore existing attributes
     *                  DOES NOT TOUCH ANY VIEWS
     * @return type config bean that was imported
     * @throws ConfigServiceException
     */
    public IConfigBean importBean(String xmlString, boolean overwrite) throws ConfigServiceException
    {
        // Every public operation starts with this check, so nothing runs before a connect.
        checkConnected();
        // Any exception, including a ConfigServiceException, is rewrapped below as
        // csu-import-bean-failed with the XML as its argument.
        try
        {
            // Create a new config element, else throw exception
            IConfigBean bean = ConfigBeanDocument.parse(xmlString, m_configServer);

            // With overwrite, the bean's own name is the single name passed for overwriting.
            // Otherwise null is passed.
            String name = bean.getName();
            // Store it in directory
            m_configServer.storeConfigElements(new IConfigElement[] {bean},
                                               (overwrite ? new String[] {name} : null));

            // Return the bean so caller can display it
            return bean;
        }
        catch (Exception e)
        {
            // Save exception details
            throw new ConfigServiceException("csu-import-bean-failed", new Object [] { xmlString }, e);
        }

    }

    /**
     * Imports a view bean from an xml string. Presumes that views exist
     * @param xmlString the xml string
     * @param viewPath the path as '/' separated folder names, the last name
     *                 being the name of the link to the bean
     * @param overwrite if true, overwrite existing attributes, otherwise ignore existing attributes
     *                  if view bean exists, it just deletes all links to it and creates
     *                  a link at the specified view path
     * @return view bean that was imported
     * @throws ConfigServiceException
     */
    public IConfigBean importViewBean(String xmlString, String viewPath, boolean overwrite)
            throws ConfigServiceException
    {
        checkConnected();
        try
        {
            // Create the config bean, else throw exception if there is a problem
            IConfigBean bean = ConfigBeanDocument.parse(xmlString, m_configServer);

            // Placeholders such as {0} in the bean name become GUIDs. The result is null if they
            // are out of sequence.
            String name = ConfigFactory.generateDSName(bean.getName());
            bean.setName(name);
            
            String type = bean.getConfigType().getName();
            String version = bean.getConfigType().getVersion();

            IViewProvider provider = m_configServer.getViewProvider();
            IView view = provider.getView();

            // Remove all of the links for the BeanName.
            if (overwrite)
            {
                // With overwrite, every existing link to the bean is removed first, so the bean
                // ends up linked only at viewPath.
                String[] links = view.lookupLink(name);
                for (int i = 0; i < links.length; i++)
                {
                    try
                    {
                        // Check to see if the link is a folder instead of an object.
                        int fslash = links[i].lastIndexOf('/');
                        // The parent is everything before the last '/'. "/A/B/x" gives "/A/B", and
                        // "/x" gives "", which getPathElement maps to the root folder.
                        String parentPath = links[i];
                        if (fslash != -1)
                        {
                            parentPath = parentPath.substring(0, fslash);
                        }

                        IViewElement parent = this.getPathElement(view, parentPath);
                        IViewElement child = this.getPathElement(view, links[i]);

                        // Only a folder can unlink a child. Other cases are logged, and the loop
                        // goes on with the next link.
                        if (parent instanceof IFolder && child != null)
                        {
                            ((IFolder)parent).unlink(child.getName());
                        }
                        else
                        {
                            System.err.println("Warning: failed to delete link from a non-folder "+links[i]);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure on any one link aborts the whole import.
                        throw new ConfigServiceException("csu-import-vbean-cant-delete-link"
                                           , new Object [] { xmlString, links[i], name }, e);
                    }
                }
            }

            // Pull apart the input string into folder names and link name
            StringTokenizer strTok = new StringTokenizer(viewPath, "/\\");
            // Both '/' and '\' separate segments, and empty segments are skipped. "A//B\c" gives
            // folders A and B and the link c. If viewPath has no segments, linkName stays null.
            String linkName = null;
            IFolder parentFolder = view.getRootFolder();
            String curFolderName;

            while (strTok.hasMoreTokens())
            {
                try
                {
                    // Every segment except the last names a folder. The last one names the link.
                    curFolderName = strTok.nextToken();

                    // if this is the final token, then it is the link name
                    if (strTok.hasMoreTokens())
                    {
                        // there are more tokens, so this is a folder

                        // If folder exists use it, else create it
                        IViewElement foundFolder = null;
                        try
                        {
                            // getViewElement throws when the name is absent, and that case is
                            // treated as not found.
                            foundFolder = parentFolder.getViewElement(curFolderName);
                        }
                        catch (Exception ignore)
                        {
                            // thrown if not found
                        }

                        // An existing folder is reused and a missing one is created. An existing
                        // element that is not a folder aborts the import.
                        if (foundFolder != null && foundFolder instanceof IFolder)
                        {
                            parentFolder = (IFolder) foundFolder;
                        }
                        else if (foundFolder != null)
                        {
                            throw new ConfigServiceException("csu-import-vbean-view-name-is-folder"
                                       , new Object [] { xmlString, viewPath, name });
                        }
                        else
                        {
                            parentFolder = parentFolder.createFolder(curFolderName);
                        }

                    }
                    else
                    {
                        // This is the link name
                        linkName = curFolderName;
                    }
                }
                catch (Exception e)
                {
                    // The exception thrown just above is also caught here and rewrapped as
                    // csu-import-vbean-cant-create-folder.
                    throw new ConfigServiceException("csu-import-vbean-cant-create-folder"
                                                     , new Object [] { xmlString, viewPath, linkName, name }, e);
                }

            } // over all folder names

            // If link exists, remove it
            if (overwrite)
            {
                try
                {
                    // This clears any old link at the target name. A failure, such as no such
                    // link, is ignored.
                    parentFolder.unlink(linkName);
                }
                catch (Exception ignore)
                {
                    // thrown if not found
                }
            }

            ILink link;
            try
            {
                // The link points to the generated directory name, not to the template name.
                link = parentFolder.link(linkName, name);
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("csu-import-vbean-cant-link-bean"
                                     , new Object [] { xmlString, viewPath, name }, e);
            }

            try
            {
                // There is a problem: The link is created and the attributes on the
                // link are created from the abstract Element values. But the link
                // attributes then cannot have any values set on them.  The only
                // means to set values is via a delta view, which I then push back up.

                link.getAttributes().setAttribute(ATTR_PLUGIN_TYPE, type);
                // The link records the bean's type name and version.
                link.getAttributes().setAttribute(ATTR_PLUGIN_VERSION, version);

                // The delta view stays set across storeConfigElements below and is cleared only
                // after it.
                provider.setDeltaView(view.doneUpdate());
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("csu-import-vbean-cant-set-link-attr"
                        , new Object [] { xmlString, viewPath, name }, e);
            }

            // Commit the created bean
            m_configServer.storeConfigElements(new IConfigElement[] {bean},
                    (overwrite ? new String[] {name} : null));
           
            // Unset the delta view
            provider.setDeltaView(null);

            // Return the bean so caller can display it
            return bean;
        }
        catch (Exception e)
        {
            // Save exception details
            throw new ConfigServiceException("csu-import-vbean-failed", new Object [] { xmlString }, e);
        }

    }

    /**
     * Export a config bean to an xml string.
     * @param configBeanName is the directory representation of the name of the bean to export
     * @throws ConfigServiceException
     * @return A String that is the XML representation of the bean.
     */
    public String exportBean(String configBeanName) 
            throws ConfigServiceException
    {
        checkConnected();
        // The name is validated before the server is asked for anything.
        Util.validateConfigBeanName(configBeanName);
        
        return m_configServer.exportConfigBean(configBeanName);
    }

    /**
     * Export a bean to an xml string then store it to a file.
     * @param configBeanName is the directory representation of the name of the bean to export
     * @param outputPath the path of the output file
     * @throws ConfigServiceException
     * @return A String that is the XML representation of the bean.
     */
    public String exportBean(String configBeanName, String outputPath) 
            throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(configBeanName);
        
        // The path is checked before exporting, so a bad path never reaches the server.
        if(null == outputPath || outputPath.length() == 0)
            throw new ConfigServiceException("csu-export-filename-invalid",
                                             new Object[] {configBeanName, outputPath});

        String xmlString = m_configServer.exportConfigBean(configBeanName);

        // Write an xml string to a file
        try
        {
            File outputFile = new File(outputPath);
            // FileWriter replaces any existing file and encodes with the platform default charset.
            FileWriter writer = new FileWriter(outputFile);
            try
            {
                writer.write(xmlString);
                writer.flush();
            }
            finally
            {
                writer.close();
            }
            return xmlString;
        }
        catch(IOException e)
        {
            throw new ConfigServiceException("csu-export-cant-write-file",
                                new Object[] {configBeanName, outputPath}, e);
        }
    }


    /**
     * Export a container boot config xml.
     * @param element - the container element
     * @param outputPath the path to the output
     * @throws ConfigServiceException
     * @return A String that is the XML representation of the boot configuration.
     */
    public String exportContainerBootConfiguration(IConfigElement element, String outputPath)
    		throws ConfigServiceException
    {
        checkConnected();

        // The element and path are passed through, and the config server does the writing.
        return m_configServer.exportContainerBootConfiguration(element,outputPath);
    }
    
    /**
     * Delete a config bean from directory.
     * @param configBeanName is the directory representation of the name of the bean to delete.
     * @throws ConfigServiceException
     */
    public void deleteBean(String configBeanName) throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(configBeanName);
        
        // This removes only the bean. Links to it in the view stay, while deleteViewBean also
        // removes them.
        m_configServer.removeConfigElement(configBeanName);
    }

    /**
     * Deletes a view bean and all links to it from directory.
     * @param configBeanName the directory name of the bean
     * @throws ConfigServiceException
     */
    public void deleteViewBean(String configBeanName) throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(configBeanName);
        
        // Get the view and remove the bean in local copy of view
        IViewProvider provider = m_configServer.getViewProvider();
        IView view = provider.getView();

        // Remove all of the links for the BeanName.
        String[] links = view.lookupLink(configBeanName);
        // This repeats the link removal done in importViewBean's overwrite branch.
        for (int i = 0; i < links.length; i++)
        {
            try
            {
                // Check to see if the link is a folder instead of an object.
                int fslash = links[i].lastIndexOf('/');
                String parentPath = links[i];
                if (fslash != -1)
                {
                    parentPath = parentPath.substring(0, fslash);
                }

                IViewElement parent = this.getPathElement(view, parentPath);
                IViewElement child = this.getPathElement(view, links[i]);

                if (parent instanceof IFolder && child != null)
                {
                    ((IFolder)parent).unlink(child.getName());
                }
                else
                {
                    System.err.println("Warning: failed to delete link from a non-folder "+links[i]);
                }
            }
            catch (Exception e)
            {
                throw new ConfigServiceException("csu-deletevb-cant-delete-link"
                                   , new Object [] { configBeanName, links[i] }, e);
            }
        }
        
        // Store the modified view
        try
        {
            // View changes are pushed before the bean is removed. A read-only view aborts here,
            // and the bean is left in place.
            provider.setDeltaView(view.doneUpdate());
        }
        catch (ReadOnlyException e)
        {
            throw new ConfigServiceException("csu-deletevb-view-ro"
                           , new Object [] { configBeanName }, e);
        }

        // Delete the bean
        m_configServer.removeConfigElement(configBeanName);
    }

    /**
     * Imports a type from an xml string.
     * @param domain the domain
     * @param xmlString the xml string
     * @param overwrite if true, overwrite existing attributes, otherwise add new config types
     * intelligently, if there are already config elements if types that inherit from this type
     * @return types array of config type imported
     * @throws ConfigServiceException
     */
    public IConfigType[] importType(String domain, String xmlString, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();

        try
        {
            // One document can yield several types. Each is stored on its own, so a failure
            // partway through comes after earlier types have already been passed to
            // storeConfigElements.
            Iterator iter = ConfigTypeDocument.parse(xmlString, domain,
                    (ConfigServer)m_configServer).iterator();
            ArrayList types = new ArrayList();
            while (iter.hasNext())
            {
                IConfigType type = (IConfigType) iter.next();
                String name = type.getName();
                // The overwrite key is the directory name derived from the name and the version.
                String version = type.getVersion();
                
                // Commit it to the directory
                m_configServer.storeConfigElements(new IConfigElement[] {type}, 
                        (overwrite ? new String[] {ConfigTypeImpl.convertTypeName2DSName(name, version)} : null));
                
                types.add(type);
            }

            // Return the type so caller can display it
            return (IConfigType[]) types.toArray(new IConfigType[types.size()]);
        }
        catch (Exception e)
        {
            // Save exception details
            throw new ConfigServiceException("csu-import-type-failed", new Object [] { domain }, e);
        }

    }

    /**
     * Delete a config type from directory.
     * @param configTypeName is the directory representation of the name of the type to delete.
     * @param configTypeVersion is the directory representation of the version of the type to delete.
     * @throws ConfigServiceException
     */
    public void deleteType(String configTypeName, String configTypeVersion) throws ConfigServiceException
    {
        checkConnected();
        // Only the name is validated. The version is passed as is.
        Util.validateConfigTypeName(configTypeName);
        
        m_configServer.removeConfigType(configTypeName, configTypeVersion);
    }

    /**
     * List the children of a folder path.
     * @param configDSName is the directory representation of the folder to list.
     * @throws ConfigServiceException
     * @return the list of ConfigElements in an array.
     */
    public String[] listConfigElements(String configDSName)
            throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(configDSName);
        
        // The query lists the directory's children. An empty result gives an empty array.
        Query query = new Query();
        query.setFrom(new FromDirectory(configDSName));
        Set results = m_configServer.listConfigElements(query);
        return (String[]) results.toArray(new String[results.size()]);
    }

    /**
     * @param view
     * @param path the path as '/' separated folder names, null or an empty string
     *             means the root view
     * @return the view element at the path
     */
    private IViewElement getPathElement(IView view, String path)
            throws ViewException, ConfigException
    {
        // A null, empty or blank path means the root folder.
        IViewElement retElement = null;

        // If no name, use root folder
        if (path == null || path.trim().length() == 0)
        {
            retElement = view.getRootFolder();
        }
        else
        {
            retElement = view.getElement(path);
        }
        return retElement;
    }

    // Private method: check we're connected
    private void checkConnected() throws ConfigServiceException
    {
        if (null == m_configServer)
        {
            // Without a connection, every operation fails with this key.
            throw new ConfigServiceException("csu-not-connected");
        }
    }

    ///////////////////////////////////////////////////////
    // private class fields
    ///////////////////////////////////////////////////////

    private static final String ATTR_PLUGIN_TYPE = "ELEMENT_TYPE";

    /**
     * These attribute names are set on every link that importViewBean creates.
     */
    private static final String ATTR_PLUGIN_VERSION = "RELEASE_VERSION";

    ///////////////////////////////////////////////////////
    // protected class fields
    ///////////////////////////////////////////////////////

    protected IConfigServer m_configServer;

    /**
     * This is set only by the proxy-based and file-based connect variants.
     */
    protected IDirectoryAdminService m_dsProxy;

    protected String m_domain;

    /**
     * Release here depends on garbage collection timing, so callers should call disconnect()
     * themselves.
     */
    protected void finalize() throws Throwable
    {
        // make sure we clean up so we release
        // the directory proxy and config server
        disconnect();
    }
}
