/*
 * Writes each CamelService to disk: its route XML goes under services/<key>. Unless the service is
 * generic, each recorded mock response is also written as its own JSON file in a per-version mock
 * folder under the same key.
 */
package com.fendenor.irf.oas.importer;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class OutputWriter {

    private static Logger logger = LoggerFactory.getLogger(OutputWriter.class);
    public static final Boolean WRITE_MOCK = true;
    
	private OutputWriter() {
    }
    
    public static void writeOutput(Map<String, CamelService> camelServices, String basePath, String serviceId) {

        for (Iterator<Map.Entry<String, CamelService>> it = camelServices.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, CamelService> entry = it.next();
            String key = entry.getKey();

            CamelService service = entry.getValue();

            // The service id gets -service only if it lacks it, so key orders, id shop and version
            // 1.0.0 give orders-shop-service-1.0.0.xml, then lowercased.
            String tmp = serviceId;
			if (!tmp.endsWith("-service")) {
				tmp = tmp + "-service";
			}
            String servicePath = key + '-' + tmp + '-' + service.getVersion() + ".xml";
            servicePath = servicePath.toLowerCase();
            writeStringToFile(basePath + "/services/" + key, servicePath, service.getCamelContext());
            
            if (!service.getisGeneric()) {
 
         for(Iterator<Map.Entry<String, String>> it2 = service.getMockResponses().entrySet().iterator(); it2.hasNext();) {
                Map.Entry<String, String> entry2 = it2.next();

            	String mockPath = getMockPath(key, entry2.getKey(), service.getVersion());
                writeStringToFile(basePath + "/services/", mockPath, entry2.getValue());
            }
         
            }
        }
    }

    public static String getMockPath(String resource, String key, String version) {
        // Slashes in the mock key become underscores so it stays one file name, e.g. orders, /list
        // and 1.0.0 give orders/orders_mock_1.0.0/_list-mock-1.0.0.json.
        return resource + '/' + resource + "_mock_" + version + '/' + key.replaceAll("/", "_") + "-mock-" + version + ".json";
    }

    private static void writeStringToFile(String basePath, String path, String output) {
        try {
            File file = new File(basePath + '/' + path);
            FileUtils.writeStringToFile(file, output);
        } catch (IOException e) {
            // A failed write is logged and not rethrown, so the remaining files are still
            // attempted.
            logger.error(5008, "unable to write file", e);
        }
    }
}
