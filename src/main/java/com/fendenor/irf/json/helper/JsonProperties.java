/*
 * Holds the property reader for the JSON component and, once the reader is set, a JsonObject whose
 * file directory comes from the directory property. setProperties must run before getProperty or
 * getFileObject give useful results, since properties starts out null.
 */
package com.fendenor.irf.json.helper;

import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

public class JsonProperties {

    private IPropertyReader properties = null;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private JsonObject fileObject = null;
    /**
     * Caches the last value read by getProperty; setProperty changes only this field, never the
     * reader.
     */
    private String property;

    public String getProperty(String key) {
        property = properties.getProperty(key);
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public IPropertyReader getProperties() {
        return properties;
    }

    /**
     * Any failure while reading properties or building the file object is logged as a warning and
     * swallowed, so fileObject may stay null or keep its earlier value.
     */
    public void setProperties(IPropertyReader properties) {
        try {
            this.properties = properties;
            properties.getProperties();
            this.fileObject = initializeFileObject();
            logger.info("Json properties initialized.");
        } catch (Exception e) {
            logger.warn("Json properties not initialized properly: " + e);
        }
    }

    public JsonObject getFileObject() {
        return fileObject;
    }

    public void setFileObject(JsonObject fileObject) {
        this.fileObject = fileObject;
    }

    /**
     * Uses the same directory key that PAPServiceConstants.DIRECTORY names.
     */
    private JsonObject initializeFileObject(){

        JsonObject fileObject = new JsonObject();
        fileObject.setFileDir(properties.getProperty("directory"));

        return fileObject;
    }
}
