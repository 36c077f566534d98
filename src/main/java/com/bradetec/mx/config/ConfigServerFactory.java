package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mx.config.impl.ConfigServer;

/**
 * Factory for <em>IConfigServer</em>s
 *
 */
public class ConfigServerFactory
{
    /**
     * Connect to a configuration server using the supplied directory proxy.
     * @param ds A IDirectoryAdminService. 
     * @param serverSideAccess a value of true allows lazy loading of server
     * side plugins.
     * @exception ConfigServiceException.
     * @return IConfigServer
     */
    public static IConfigServer connectConfigServer(IDirectoryAdminService ds, boolean serverSideAccess)
            throws ConfigServiceException
    {
        // The proxy is passed through unchanged. Any connection failure surfaces as the
        // ConfigServiceException thrown by the ConfigServer constructor.
        return new ConfigServer(ds, serverSideAccess);
    }

    /**
     * Connect to a configuration server using the domain, username, password, and 
     * connection url specified.
     * @param domain The domain to connect to.
     * @param username The credential username for connecting to the domain.
     * @param password The credential password for connecting to the domain.
     * @param connectionUrl The connection url for connecting to the domain.
     * @param serverSideAccess a value of true allows lazy loading of server
     * side plugins.
     * @exception ConfigServiceException.
     * @return IConfigServer
     */
    public static IConfigServer connectConfigServer(String domain, String username, String password
                                            , String connectionUrl, boolean serverSideAccess)
            throws ConfigServiceException
    {
        // The credentials go straight to ConfigServer. This form gives no idle timeout.
        return new ConfigServer(domain, username, password, connectionUrl, serverSideAccess);
    }
    
    /**
     * Connect to a configuration server using the domain, username, password and
     * connection url specified.
     * @param domain The domain to connect to.
     * @param username The credential username for connecting to the domain.
     * @param password The credential password for connecting to the domain.
     * @param connectionUrl The connection url for connecting to the domain.
     * @param serverSideAccess a value of true allows lazy loading of server
     * side plugins.
     * @param idleTimeout the idle timeout for the underlying proxy connection
     * @exception ConfigServiceException.
     * @return IConfigServer
     */
     public static IConfigServer connectConfigServer(String domain, String username, String password
                                                     , String connectionUrl, boolean serverSideAccess
                                                     , long idleTimeout)
             throws ConfigServiceException
     {
         // This is the same as the five-argument form, plus the idle timeout for the underlying
         // proxy connection.
         return new ConfigServer( domain, username, password
                                , connectionUrl, serverSideAccess, idleTimeout );
     }

}
