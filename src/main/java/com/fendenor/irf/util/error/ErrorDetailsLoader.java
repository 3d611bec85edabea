/*
 * Loads an error-details properties file from the classpath on first use and answers lookups by
 * error code. getProperties and getProperty call loadProperties while the static cache is null. A
 * successful load stores the result, so later calls read the cache. If the resource is missing or
 * unreadable, null is returned and the cache stays empty, so the next call tries again.
 */
package com.fendenor.irf.util.error;

import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ErrorDetailsLoader {

    private static Properties properties;
	private static final String pathToRead = "irf-resources/errors/errordetails.properties";
    private static Object lock = new Object();
    public static final String ERROR_INPUTSTREAM_CLOSURE = "Error while closing inputStream";
	private final static Logger logger = LoggerFactory.getLogger(ErrorDetailsLoader.class);
    
    public static Properties getProperties() {
        if (properties == null) {
            synchronized (lock) {
                return loadProperties();
            }
        }
        return properties;
    }

    public static String getProperty(String errorCode) {
        if (properties == null) {
            Properties p = getProperties();
            // Guards against a failed load, returning null instead of dereferencing a null
            // Properties.
            return p == null ? null : p.getProperty(errorCode);
        }
        return properties.getProperty(errorCode);
    }


	private static Properties loadProperties() {
		// The resource path is resolved through StandardPropertyReader's class loader, relative to
		// the classpath root.
		ClassLoader loader = StandardPropertyReader.class.getClassLoader();
		InputStream inputStream = loader.getResourceAsStream(pathToRead);
		if (inputStream == null) {
			logger.debug("inputStream is null"); // $NON-NLS-1$
			return null;
		} else {
			Properties p = new Properties();

			try {
				p.load(inputStream);
				// The cache is assigned only after load completes, so a partial read never becomes
				// visible.
				properties = p;
				return properties;
			} catch (IOException e) {
				logger.debug("Error in loading properties"); // $NON-NLS-1$
				return null;
			} finally {
				// Runs after both success and failure; a failure to close is only logged and does
				// not change the returned value.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					logger.debug("Couldnot close the stream");
				}
			}
		}

	}

}
