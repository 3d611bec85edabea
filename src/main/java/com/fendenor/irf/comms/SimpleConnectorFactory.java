package com.fendenor.irf.comms;

import com.fendenor.irf.config.IPropertyReader;

/**
 * Connector factory creating JMS message sender connections
 * 
 *
 */
public class SimpleConnectorFactory implements IConnectionFactory {

        /**
         * This stays null until setPropertyReader is called. Senders created meanwhile use their
         * default timeout and retry count.
         */
        private IPropertyReader propertyReader = null;
        
        public void setPropertyReader(IPropertyReader propreader){
	        propertyReader = propreader;
        }
        
        public IPropertyReader getPropertyReader(){
	        return propertyReader;
        }
	

	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.comms.IConnectionFactory#createConnection()
	 */
	/**
	 * This method will create a JMS message sender connection
	 */
	
	@Override
	public AbstractConnection createConnection() {
			// Each call returns a new MessageSender holding the reader set at that moment. Set the
			// reader before creating connections.
		return new MessageSender(propertyReader);
	}

	
}
