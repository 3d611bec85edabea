/*
 * Reads a Java properties file from either the classpath or the file system and keeps the loaded
 * Properties for reuse. setPath must be called first. A path that starts with classpath: is loaded
 * through the class loader with that prefix removed. Any other path is read as a file, with the
 * irfconfig.base.path system property put in front of it when that property is set. Load errors
 * are logged and leave the cache empty, so callers get null and the next call tries to load again.
 */
package com.fendenor.irf.config;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.error.ErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @Description : Used for loading the properties from a given file. Path argument has to be
 * provided for the reader to locate the file. {@code StandardPropertyReader} is a
 * generic reader authorized to read from any configuration file irrespective of
 * the dependency.
 */

public class StandardPropertyReader implements IPropertyReader{
	private final String ERROR_PATH_NOTSET = "SPR-001, path argument must be set";
	private final Logger  logger  = LoggerFactory.getLogger(this.getClass());
	private Properties properties;
	private final String ENV_CONFIG_BASE_PATH = "irfconfig.base.path";
	private String derivedPath = null;
	private String path;
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.config.IPropertyReader#getPath()
	 */
	@Override
	public String getPath() {
		return path;
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.config.IPropertyReader#getProperties()
	 */
	@Override
	public Properties getProperties() {
		// Only getProperties checks for a missing or empty path; it throws before any load is
		// attempted.
		if (path == null || path.equals("")) {
			throw new IllegalStateException(ERROR_PATH_NOTSET);
		}
		return this.loadProperties();
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.config.IPropertyReader#getProperty(java.lang.String)
	 */
	@Override
	public String getProperty(String key) {
		Properties loaded = this.loadProperties();
		// Returns null both when the file could not be loaded and when the key is absent.
		return loaded == null ? null : loaded.getProperty(key);
	}
	
	/**
	 * Loads the properties once, from the classpath when the path starts with
	 * "classpath:", otherwise from the file system relative to the base path.
	 */
	private Properties loadProperties() {
		if (this.properties == null) {
			if (this.path.startsWith("classpath:")) {
				// For example, classpath:irf-config/a.properties becomes irf-config/a.properties,
				// the resource name passed to the class loader.
				String pathToread = this.path.substring("classpath:".length());
				InputStream inputStream = StandardPropertyReader.class
						.getClassLoader().getResourceAsStream(pathToread);
				if (inputStream == null) {
					logger.error(
							ErrorCodes.FILE_NOT_FOUND,
							"Can't load properties file from,"
									+ pathToread
									);
					return null;
				}
				Properties p = new Properties();
				try {
					p.load(inputStream);
					this.properties = p;
				} catch (IOException e) {
					logger.error(
							3004,
							"Can't load properties file from,"+this.path,
							e);
				} finally {
					// The stream is closed whether or not loading succeeded; a failure to close is
					// only logged at info level.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							logger.info("Could not close the stream,"+this.path);
						}
					}
				}

			} else {
				String fullPath="";
				FileInputStream fileInput = null;
				try {
					// The derived path is stored in the field, so later loads reuse the first
					// base-path result even if the system property changes.
					this.derivedPath = getDerviedPath();
					File file = new File(this.derivedPath);
					fullPath = file.getAbsolutePath();
					fileInput = new FileInputStream(file);
					Properties p = new Properties();
					p.load(fileInput);
					this.properties = p;
				} catch (FileNotFoundException e) {
					logger.error(
							ErrorCodes.FILE_NOT_FOUND,
							"Can't load properties file from,"+this.path+","+fullPath,
							e);
				} catch (IOException e) {
					logger.error(
							3004,
							"Can't load properties file from,"+this.path+","+fullPath,
							e);
				} finally {
					if (fileInput != null) {
						try {
							fileInput.close();
						} catch (IOException e) {
							logger.info("Couldnot close the stream,"+this.path);
						}
					}
				}

			}

		}
		return this.properties;
	}

	private String getDerviedPath() {
		String basePath = getBasepath();
		if(this.derivedPath!=null){
			return this.derivedPath;
		}
		
		 if (basePath != null) {
             // Plain concatenation with no separator added: base /etc/conf/ and path
             // irf.properties give /etc/conf/irf.properties, so either the base path must end with
             // a separator or the path must start with one.
             derivedPath = basePath+path;
		 } else {
             derivedPath = path;
		 }
		return derivedPath;
	}

	private String getBasepath() {
		String basepath =null;
		basepath = System.getProperty(this.ENV_CONFIG_BASE_PATH);
		return basepath;
	}
	
	/* (non-Javadoc)
	 * @see com.fendenor.irf.config.IPropertyReader#setPath(java.lang.String)
	 */
	@Override
	public void setPath(String path) {
		this.path = path;
	}
        
}
