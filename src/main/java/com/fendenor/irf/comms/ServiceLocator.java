/*
 * Process-wide singleton around a JNDI InitialContext. It caches the JMS connection factory in a
 * synchronized map, keyed by the factory's fixed JNDI name, until removeJMSConnectionFactory
 * evicts it. Destinations are looked up in JNDI on every call. Naming failures are logged and
 * turned into IRFSystemException with the configuration error code.
 */
package com.fendenor.irf.comms;

import com.fendenor.irf.comms.exception.ErrorConstants;
import com.fendenor.irf.comms.exception.IRFSystemException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceLocator {
    
    /**
     * Full JNDI name of the factory, also used as its cache key.
     */
    public static final String JMS_CONNECTION_FACTORY_JNDI_NAME
     = "java:comp/env/jms/jmsConnectionFactory";
    public static final String JNDI_PREFIX = "java:comp/env/";
    private static final Logger LOGGER = LoggerFactory
                    .getLogger(ServiceLocator.class);

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static ServiceLocator _instance = null;

    /**
     * Context
     */

    private InitialContext _context = null;
    
    /**
     * JMSConnectionFactory
     */
    private Map<String, ConnectionFactory> _cacheJMSConnectionFactory = null;
    
    /**
     * Destination
     */
    private Map<String, Destination> _cacheDestination = null;
    
    private ServiceLocator() throws IRFSystemException
    {
        try 
        {
            // If the context cannot be built the constructor throws, _instance stays null and the
            // next getInstance tries again.
            _context = new InitialContext();
            } 
        catch (NamingException e) 
        {
            LOGGER.error("com.fendenor.irf.comms.jms.ServiceLocator Initial Context Construction Failed"+e.getMessage());
            throw new IRFSystemException(ErrorConstants.ERR_JMS_CONFIGURATION_ERROR, "Configuration error", e);
            } 
        _cacheJMSConnectionFactory = Collections
                .synchronizedMap(new HashMap<String, ConnectionFactory>());
        // Wrapped so that single get, put and remove calls are thread-safe.
        _cacheDestination = Collections
                .synchronizedMap(new HashMap<String, Destination>());
    }
    /*
     * Instantiate only if does not exist
     */
    public synchronized static ServiceLocator getInstance() throws IRFSystemException 
    {
        // synchronized on the class, so concurrent first callers construct only one instance.
        if (_instance == null) 
        {
                _instance = new ServiceLocator();
           }
        return _instance;
    }
    
    /**
     * Return the JMSConnectionFactory for T24 context 
     * @throws IRFSystemException 
     */
    
    public ConnectionFactory lookupJMSConnectionFactory() throws IRFSystemException 
    {
        ConnectionFactory cxFactory = null;
        Object factoryObj = null;
        try 
        {
            // The first call does the JNDI lookup and caches the result. Later calls return the
            // cached factory without touching JNDI.
            if (_cacheJMSConnectionFactory
                    .containsKey(JMS_CONNECTION_FACTORY_JNDI_NAME)) {

                cxFactory = _cacheJMSConnectionFactory
                        .get(JMS_CONNECTION_FACTORY_JNDI_NAME);                
            }
            else
            {
                factoryObj = _context
                        .lookup(JMS_CONNECTION_FACTORY_JNDI_NAME);
                LOGGER
                        .debug("jms connection factory  lookup successfull for"
                                + JMS_CONNECTION_FACTORY_JNDI_NAME);
                
                // If the bound object is not a ConnectionFactory, this cast throws
                // ClassCastException, which is neither caught nor cached.
                cxFactory = (ConnectionFactory) factoryObj;
                _cacheJMSConnectionFactory
                        .put(JMS_CONNECTION_FACTORY_JNDI_NAME, cxFactory);
            }
            
        } 
        catch (NamingException e) 
        {
            LOGGER.error("JMS Connection factory Lookup Failed: {"
                    + JMS_CONNECTION_FACTORY_JNDI_NAME + "} :" + e.getMessage());
            throw new IRFSystemException(ErrorConstants.ERR_JMS_CONFIGURATION_ERROR,
                    "Configuration error ["
                            + JMS_CONNECTION_FACTORY_JNDI_NAME
                            + "] ", e);
        }
        
        return cxFactory;

    }

    public void removeJMSConnectionFactory() 
    {
        // After eviction, the next lookupJMSConnectionFactory queries JNDI again and caches the
        // fresh result.
        _cacheJMSConnectionFactory.remove(JMS_CONNECTION_FACTORY_JNDI_NAME);
    }
    /**
     * Return the Destination for given JNDI name 
     * @throws IRFSystemException 
     */
    public Destination lookupDestination(String name) throws IRFSystemException 
    {

        Destination destination = null;
        Object obj = null;
        try {

                // The name is appended to the prefix; for example "jms/q" is looked up as
                // "java:comp/env/jms/q". The result is not cached.
                obj = _context.lookup(JNDI_PREFIX + name);
                LOGGER.debug("jms destination lookup successfull for"+name);
                destination = (Destination) obj;
            }
        catch (NamingException e) 
        {
            LOGGER.error("Destination Lookup Failed: {" + name + "} :"
                            + e.getMessage());
            throw new IRFSystemException(ErrorConstants.ERR_JMS_CONFIGURATION_ERROR, "Configuration error ["
                            + name + "] ", e);
            }

        return destination;
        }
    
    public void removeOFSDestination(String name) 
    {        
        // Removes the entry from the destination map, which lookupDestination does not read.
        _cacheDestination.remove(name);
        
    }

}
