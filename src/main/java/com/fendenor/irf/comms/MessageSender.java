/*
 * JMS sender behind sendMessage. Each send gets the connection factory through ServiceLocator,
 * opens a connection and a non-transacted auto-acknowledge session, and starts the connection. It
 * then builds a producer for the queue from getRequestQueue, builds a text message, sends it and
 * closes the session and connection. The helpers hand the JMS objects to each other through
 * instance fields. Initialisation must therefore run before the producer is created, and closing
 * must run after the send.
 */
package com.fendenor.irf.comms;

import com.fendenor.irf.comms.exception.ErrorConstants;
import com.fendenor.irf.comms.exception.IRFSystemException;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MessageSender extends AbstractConnection {


	private final static int DEFAULT_RETRY_COUNT = 3;
	private final static long DEFAULT_CONNECTION_TIMEOUT = 60000L;
	private static final String ERROR_FAILED_TO_SEND="JTC-001,Failed to send message to T24 via JMS";
	private static final long serialVersionUID = 1L;   
	private static final Logger logger = LoggerFactory.getLogger(MessageSender.class);
	public static final String PARAM_CONNECT_TIMEOUT = "ConnectionTimeout";
    private ServiceLocator _serviceLocator = null;
    public static final String PARAM_NO_OF_RETRIES = "RetryCount";
    public static final String PARAM_NO_OF_RETRYWAIT = "RetryWait";
    /**
     * Static, so it is shared by every instance. It is only read by generateUniqueId to decide
     * whether to log the id.
     */
    private static boolean uniqueIDRequired = false;

	private ConnectionFactory cxf = null;
  	private Connection connection = null;
  	private Session session = null;
  	private Destination replyQueue = null;
  	private MessageProducer producer = null;
  	
   	public MessageSender() 
    { 
    	
    }

    
    /**
     * A locator failure is logged, not thrown. _serviceLocator then stays null, and the first send
     * calls getInstance again.
     */
    public MessageSender(IPropertyReader propertReader){

		setPropertyReader(propertReader);

		try {
			_serviceLocator = ServiceLocator.getInstance();
		} catch (IRFSystemException e) {			
			logger.error("JMS Connector Instantiation failed "+ e.getMessage());
		}
		
   }
   
    /**
     * The property is in seconds and the result is in milliseconds. A missing reader, a missing
     * property or an unparsable value all give 60000.
     */
    public long getTimeout()
	{
		long defaultConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		IPropertyReader propReader = getPropertyReader();
		if (propReader == null)
		{
			return defaultConnectionTimeout;
		}
		String timeout = propReader.getProperty(PARAM_CONNECT_TIMEOUT);
		if (timeout == null)
		{
			return defaultConnectionTimeout;
		}
		try
		{
			// For example, "30" becomes 30 * 1000 = 30000 ms.
			defaultConnectionTimeout = Long.parseLong(timeout)*1000; 
		}
		catch (NumberFormatException e) 
		{
			logger.error("Invalid ConnectTimeout value specified, using default 60 seconds."+ "ConnectionTimeout value. " + e.getMessage());
		}
		
		return defaultConnectionTimeout;
		
	}
    
    
    /**
     * Any exception here falls back to 3. That covers a null property reader
     * (NullPointerException) and a missing property, since parseInt(null) throws
     * NumberFormatException.
     */
    public int getRetryCount(){
	  
		int defaultRetryCount = DEFAULT_RETRY_COUNT;  	
		try{
			return Integer.parseInt(getPropertyReader().getProperty(PARAM_NO_OF_RETRIES));
		}
		catch (Exception ce) {
			
			logger.error("ReEstablishing JMS Connection failed " + ce.getMessage());
			return defaultRetryCount;
		}
    }
    
	/**
	 * Returns false when a JMSException or IRFSystemException occurs and true once the send
	 * completes. The finally block closes the session and connection on every path, including
	 * unchecked exceptions, which still propagate.
	 */
	@Override
	public boolean sendMessage(String msg,String uuid,String TraceType) 
	{

		Message jmsMsg = null;
		String uniqueId = null;
		try 
		{
			uniqueId = uuid;
			jmsMsg = makeConnectionToRequestQueue(msg, uniqueId,TraceType);
			// producer is the field set by makeConnectionToRequestQueue during this same call.
			producer.send(jmsMsg);
		}
		catch(JMSException | IRFSystemException je)
		{
			logger.error("Error sending message to the Queue" + je);
			return false;
		}
		finally
		{
			closeResources();
		}
	
		return true;
	}


   

	/**
	 * The order matters: the session has to exist before the producer and the text message can be
	 * created from it.
	 */
	private Message makeConnectionToRequestQueue(String msg,String uniqueId, String traceType) throws IRFSystemException {
		Message jmsMsg = null;
		try{
			initialiseJMSResourcesforRequestOnly(msg);

			producer = createProducerQueue(session);

			jmsMsg = session.createTextMessage(msg);
			jmsMsg.setStringProperty("UUID", uniqueId);
			jmsMsg.setStringProperty("TraceType", traceType);
			jmsMsg.setJMSReplyTo(replyQueue);
			// false lets the provider assign a JMSMessageID to each sent message.
			producer.setDisableMessageID(false);
			return jmsMsg;

		}catch(JMSException jmsexp){

			logger.error(" Establishing  Queue Connection failed"+jmsexp.getMessage());
			// JMS errors are wrapped with the connectivity error code. An IRFSystemException from
			// below is logged and rethrown unchanged so that its own code survives.
			throw new IRFSystemException(ErrorConstants.ERR_JMS_CONNECTIVITY_ERROR,
					"Establishing  Queue Connection failed",
					jmsexp);
		}
		catch (IRFSystemException irfexception) {
			logger.error("exception in Queue Connection ",irfexception);
			throw irfexception;
		}




	}
    /**
     * Returns a random UUID string, logged at info level only while uniqueIDRequired is set.
     */
    private String generateUniqueId(){
        
    	String uniqueId = UUID.randomUUID().toString();
    	if(uniqueIDRequired)
		logger.info("Request UUID=" + uniqueId);
		return 	uniqueId;
    	
    }
   
    /**
     * The session is closed before its connection. The connection is then closed twice, which JMS
     * allows without error. Each closer catches its own JMSException, so one failure does not skip
     * the next close.
     */
    private void closeResources()
    {
      closeResource(session);
      closeResource(connection);  
      closeConnection(connection);
     
    }
    
private void initialiseJMSResourcesforRequestOnly(String msg) throws IRFSystemException{

		      try {
		    	  
			        // Retries getInstance here when the constructor could not obtain the locator.
			        if (_serviceLocator == null) {
			        	_serviceLocator = ServiceLocator.getInstance();
			        }
			        // The locator caches the factory, so only the first call does a JNDI lookup.
			        cxf = _serviceLocator.lookupJMSConnectionFactory();
			        connection = cxf.createConnection();
			        session = connection.createSession(false , Session.AUTO_ACKNOWLEDGE);
			        connection.start();
		    }		   
		   catch (JMSException jmsexp) {		
			 
			   logger.error(" Establishing JMS Connection failedConnectionTimeout value. " + jmsexp.getMessage());
			   throw new IRFSystemException(ErrorConstants.ERR_JMS_CONNECTIVITY_ERROR,
						" JMS Resources Connection Initiation failed",
						jmsexp);
			}
		   catch (IRFSystemException e) {

			   logger.error(" Establishing JMS Connection failedConnectionTimeout value. " + e.getMessage());

			   throw e;
		   }	     

	}
    
   
    
    /**
     * Stores the id as the JMS correlation id and returns it unchanged.
     */
    private String setCorrelationId(Message jmsMsg, String uniqueId)throws JMSException
    {
        jmsMsg.setJMSCorrelationID(uniqueId);
        return uniqueId;
    }
    
    private void closeConnection(Connection connection) 
	{
		try 
		{
			if (connection != null){
				connection.close();
			}
		} catch (JMSException je2) 
		{		
			logger.error("Unable to close jms connection : " + je2.getMessage());
		}
	}

    /**
     * A new producer is built on each send. The destination is resolved by JNDI on every call,
     * under the java:comp/env/ prefix that lookupDestination adds.
     */
    private MessageProducer createProducerQueue(Session session) throws IRFSystemException, JMSException
    {
    	String queueName = getRequestQueue();
    	
    	Destination destination = this._serviceLocator.lookupDestination(queueName);    	

		MessageProducer producer = session.createProducer(destination);
		return producer;
	}
    
   
    /**
     * Overloads for a connection and a session. Both ignore null and log a close failure instead
     * of throwing it.
     */
    private void closeResource(Connection cx)
    {
        try {
              if(cx!=null) cx.close();
             
        }
        catch(JMSException e) {
                logger.error("Unable to close the JMS Connection Resource execution after connection error: " + e.getMessage());
        }
    }
    private void closeResource(Session s){
        try {
             if(s!=null) s.close();
        }
        catch(JMSException e){
                logger.error("Unable to close the JMS session Resource execution after connection error: " + e.getMessage());
        }
    }
    
}
