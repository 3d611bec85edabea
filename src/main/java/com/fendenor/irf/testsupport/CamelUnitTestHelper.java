/*
 * Runs a named Camel service against a test connection factory and checks its JSON reply against
 * expected values kept in properties files. The constructor looks up the CamelContext by service
 * name. It then gives the test factory a connection from the t24ConnectionFactory bean and points
 * it at basePath + serviceName + .properties. checkResponse parses the reply and loads the paths
 * file. The last overload builds the path-to-[actual, expected] map that CamelRouteTest.checkPaths
 * asserts.
 */
package com.fendenor.irf.testsupport;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.Predicate;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;

public class CamelUnitTestHelper {
	
    private static Logger logger = LoggerFactory.getLogger(CamelUnitTestHelper.class);	
	private CamelContext camelContext;
	private ProducerTemplate producerTemplate;
	private TestSupportConnectionFactory connectionFactory;
	private String basePath;
	
	public CamelUnitTestHelper(String serviceName, String basePath) {
		this.camelContext = (CamelContext)BeanAccessor.getInstance().getBean(serviceName);
		this.producerTemplate = camelContext.createProducerTemplate();
		this.connectionFactory = (TestSupportConnectionFactory)BeanAccessor.getInstance().getBean("testConnectionFactory");
		IT24ConnectionFactory realConnectionFactory = (IT24ConnectionFactory)BeanAccessor.getInstance().getBean("t24ConnectionFactory");
		// The test factory wraps a connection created from the real factory, so that bean must be
		// resolvable when the helper is built.
		this.connectionFactory.setRealConnection(realConnectionFactory.createConnection());
		this.connectionFactory.setFileName(basePath + serviceName + ".properties");
		this.basePath = basePath;
	}

	public TestSupportConnectionFactory getTestSupportConnectionFactory() {
		return connectionFactory;
	}

	public ProducerTemplate getProducerTemplate() {
		return producerTemplate;
	}

	public Map<String, List<String>> checkResponse(String name, Object result) {
		if (name == null || name.isEmpty() || result == null)
			throw new IllegalArgumentException();

		logger.info(result.toString());
		// SUPPRESS_EXCEPTIONS makes reads of absent paths return null instead of throwing, and the
		// result map records that as a null actual.
		DocumentContext documentContext = JsonPath.parse(result.toString(),Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS));

		// For example, basePath test/ and name getRate give test/getRate-paths.properties, whose
		// keys are JSON paths and whose values are the expected strings.
		String path = basePath + name + "-paths.properties";
		
		Map<String, List<String>> response = checkResponsePathPresence(path, documentContext);
		
		return response;
		
	}

	public Map<String, List<String>> checkResponsePathPresence(String path, DocumentContext documentContext) {
		
		if (path == null || path.isEmpty() || documentContext == null)
			throw new IllegalArgumentException();
		
		StandardPropertyReader standardPropertyReader = new StandardPropertyReader();
		standardPropertyReader.setPath(path);
		Properties properties = standardPropertyReader.getProperties();
		
		return checkResponsePathPresence(properties, documentContext);
		
	}	
	
	public Map<String, List<String>> checkResponsePathPresence(Properties pathsToCheck, DocumentContext documentContext) {

		Map<String, List<String>> response = new HashMap<String, List<String>>();

		if (pathsToCheck == null || pathsToCheck.isEmpty() || documentContext == null) 
			throw new IllegalArgumentException();
		
		
		for(Object sPath:pathsToCheck.keySet()){
			
			String path = sPath.toString();
			
			// Keys may omit the root, so body.id is read as $.body.id, and this normalized path is
			// also the key in the result.
			if (!path.startsWith("$."))
				path = "$." + path;

			String expected = pathsToCheck.getProperty(sPath.toString());
			
			Object object = documentContext.read(path,new Predicate[0]);
			
			String result = null;
			
			// A null read stays null, and any other value is compared in its toString form.
			if (object != null)
				result = object.toString();

			List<String> list = new ArrayList<String>();
			list.add(result);
			list.add(expected);
			// Each list holds the actual value first and the expected value second, the order
			// checkPaths relies on. Entry order follows the HashMap, not the file.
			response.put(path, list);
		}
		
		return response;
		
	}	
	
}
