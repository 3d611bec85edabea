/*
 * Finds Swagger 2 and OpenAPI 3 JSON documents under api-docs on the classpath, turns each into a
 * ServiceDefinition and stores it in the shared SERVICE_LOCATOR cache, which
 * CachedServiceDefinition then queries. findServiceDefinition asks the cache first. When that
 * yields nothing, it has getServices load every document and then asks the cache again, so the
 * name, tag and internal filters work the same way on both paths. readSwaggerSpec skips the cache
 * and reads one document directly. The resource loader must be set before either lookup is called.
 */
package com.fendenor.irf.catalog.service.locator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.comms.exception.ErrorConstants;
import com.fendenor.irf.comms.exception.IRFSystemException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.IRFResourceLoader;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.core.io.Resource;

public class ClassPathServiceLocator implements IServiceLocator {

	private IRFResourceLoader resourceLoader;
	
    /**
     * Must match the cache name that CachedServiceDefinition reads, or stored definitions would
     * not be found by the lookups.
     */
    String CACHE_NAME = "SERVICE_LOCATOR";

    private final Logger logger = LoggerFactory.getLogger(getClass());
	
	public IRFResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	public void setResourceLoader(IRFResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
	
	public List<ServiceDefinition> getServices(String tag, String resourceName, String baseUrlPath) throws IRFSystemException {
		
		Cache cache = Cache.getInstance();
		Map<String, ServiceDefinition> serviceMap = new HashMap<String, ServiceDefinition>();
		List<ServiceDefinition> serviceDefinitionsList = new ArrayList<ServiceDefinition>();

        Resource[] resources;
		Resource resource = null;
		InputStream inputStream = null;
		
		try {
			// An empty name becomes the wildcard, so the pattern matches every file ending in
			// -swagger.json; the tag list is cached below only for this wildcard scan.
			if (null == resourceName || resourceName.length() == 0)
			{
				resourceName = "*";
			}
			resources = resourceLoader.loadResources("classpath*:/api-docs/" + resourceName + "-swagger.json");
			for (int i = 0; i < resources.length; i++) {
				resource = resources[i];
				inputStream = resource.getInputStream();			
				boolean isOpenApi = false;
				String titleStr = "";
				OpenAPI openAPI = null;				
				StringWriter writer = new StringWriter();					
				IOUtils.copy(inputStream, writer, "UTF-8");			
				inputStream.close();
				// Setting the stream to null after closing it keeps the finally block from closing
				// it again; that block only closes a stream left open when copying failed.
				inputStream = null;
				
				SwaggerParser parser = new SwaggerParser();			
				Swagger result = parser.parse(writer.toString());	
				// A null result means the text is not a Swagger 2 document, so it is retried as
				// OpenAPI 3; files that neither parser accepts are skipped.
				if ( result==null ) {
					openAPI = new OpenAPIV3Parser().readContents(writer.toString()).getOpenAPI();
					if (openAPI == null) {
						continue;
					}
					isOpenApi = true;
				}
				String[] tagArray = null;	
				// Tags are stored lowercase, as the directory locator stores them, for the
				// case-insensitive tag lookups in the cache.
				List<String> tagNames = new ArrayList<String>();
				if (isOpenApi && openAPI.getTags() != null) {
					for (io.swagger.v3.oas.models.tags.Tag t : openAPI.getTags()) {
						tagNames.add(t.getName().toLowerCase());
					}
				} else if (!isOpenApi && result.getTags() != null) {
					for (io.swagger.models.Tag t : result.getTags()) {
						tagNames.add(t.getName().toLowerCase());
					}
				}
				if (!tagNames.isEmpty()) {
					tagArray = tagNames.toArray(new String[0]);
				}
				// With no tag, every parsed document is kept; otherwise the tag must be among the
				// document's lowercased tags, and ArrayUtils.contains returns false when tagArray
				// is null.
				if (tag.length() <= 0 || ArrayUtils.contains(tagArray, tag.toLowerCase())) {
					// For example, orders-swagger.json gives the key orders, and with baseUrlPath
					// api\v1 the url becomes api/v1/orders once backslashes are turned into
					// slashes.
					String fileName = resource.getFilename().replace("-swagger.json", "");		

					if (isOpenApi) {
						titleStr = (openAPI.getInfo().getTitle() != null) ? openAPI.getInfo().getTitle() : "";
					} else {
						titleStr = (result.getInfo().getTitle() != null) ? result.getInfo().getTitle() : "";
					}

					String url = baseUrlPath + "/" + fileName;
					url = url.replaceAll("\\\\", "/");
					ServiceDefinition definition = new ServiceDefinition(fileName, titleStr, tagArray, url);
					cache.put(CACHE_NAME, fileName, definition);
					// The map is keyed by file name, so a name found in several classpath
					// locations keeps only its last definition, while the returned list keeps
					// every one.
					serviceMap.put(fileName, definition);	
					serviceDefinitionsList.add(definition);
				}
			}

			// Storing the combined list under the tag itself lets the cache lookup answer a
			// tag-only query with a single get; it is done only after a full wildcard scan, so the
			// list covers every document.
			if (tag.length() > 0 && resourceName.equals("*")) {
				if (serviceMap.values().size() > 0) {
					List<ServiceDefinition> servicelist = new ArrayList<ServiceDefinition>(
							serviceMap.values());
					cache.put(CACHE_NAME, tag, servicelist);
				}
			}			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own error code.
			throw new IRFSystemException(ErrorConstants.ERR_SERVICE_DEFINITION_NOT_FOUND, "system colud not find the file specified", e);
		} catch (IOException e) {
			throw new IRFSystemException(ErrorConstants.ERR_JSON_FILE_READER, "Signals that an I/O exception of some sort has occurred while reading Json file ", e);
		}	finally{
			try {
				if(inputStream != null){
					inputStream.close();
				}
			} catch(IOException ie){
				logger.error(ie.getMessage());
			}
		}
		
		return serviceDefinitionsList;
	}
	
	

	@Override
	public List<ServiceDefinition> findServiceDefinition(String tag, String resourceName, String baseUrlPath, boolean onlyInternal)
			throws IRFSystemException {
		// A null tag becomes an empty string because both the cache lookup and getServices call
		// length() on it.
		tag = (tag == null) ? "" : tag;
		List<ServiceDefinition> serviceDefinitionsList = new ArrayList<ServiceDefinition>();
		serviceDefinitionsList = CachedServiceDefinition.getServiceDefinitionFromCache(tag, resourceName, onlyInternal);
		// On a cache miss every document is loaded, whatever name was asked for; the return value
		// is ignored because the next cache read applies the name prefix and the internal filter
		// to what was stored.
		if( serviceDefinitionsList.isEmpty()){
			 getServices(tag,null,baseUrlPath);
		} 
		    serviceDefinitionsList = CachedServiceDefinition.getServiceDefinitionFromCache(tag, resourceName, onlyInternal);	
		return serviceDefinitionsList;
	}

	@Override
	public String readSwaggerSpec(String serviceName) throws IOException {
		JsonNode rootNode = null ;
		Resource[] ressourceArray = resourceLoader.loadResources("classpath*:/api-docs/" + serviceName + "-swagger.json");
		// Only the first matching resource is read; null is returned when there is none.
		if ( ressourceArray.length < 1 ) {
			return null;			
		}		
		Resource resource = ressourceArray[0];
		InputStream inputStream = resource.getInputStream();		
		StringWriter writer = new StringWriter();					
		try {
			IOUtils.copy(inputStream, writer, "UTF-8");		
		} finally {
			inputStream.close();
		}

		ObjectMapper objectMapper = new ObjectMapper();
		// Parsing with Jackson and calling toString re-serialises the document as compact JSON,
		// dropping the file's own formatting.
		rootNode = objectMapper.readTree(writer.toString());
		return rootNode.toString();
	}
}
