/*
 * Static file helpers: read loads a classpath resource as UTF-8 text and returns null after
 * logging any failure, and write stores text in a file, logging an IOException rather than
 * throwing it.
 */
package com.fendenor.irf.pap.transfomer;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ResourceHandler {

    private static final Logger logger = LoggerFactory.getLogger(ResourceHandler.class);

    public static String read(String resource) throws IOException {
        InputStream is = null;
        try {
            is = ResourceHandler.class.getResourceAsStream(resource);
        	return IOUtils.toString(is,"UTF-8");
        	
        }catch (Exception e) {
        	logger.error(e.getMessage());
		}finally{
			if(is != null){
				is.close();
			}
		}
        return null;
    }
    
    public static void write(String content, File file) throws IOException {
		try {
			FileUtils.write(file, content);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}

}
