package com.fendenor.irf.config;

import java.util.Properties;

/**
 * @Description : Interface to be used in reading properties. Implementing components need not 
 * bother if the properties where accessed within or outside the JEE container.
 */

public interface IPropertyReader{


	public abstract String getPath();
        
	public abstract Properties getProperties();

	public abstract String getProperty(String key);

	/**
	 * Callers set the path first, because the getters resolve the properties file from it.
	 */
	public abstract void setPath(String path);

}
