/*
 * Finds Swagger 2 JSON files under the directory named by the serviceSearchDirectory property,
 * including its subdirectories, and stores each one as a ServiceDefinition in the shared
 * SERVICE_LOCATOR cache. findServiceDefinition consults the cache through CachedServiceDefinition
 * first and scans only when that returns nothing. It then reads the cache again, so results are
 * filtered the same way on both paths. readSwaggerSpec searches the same tree for one file by
 * exact name. The property reader must be set before any of these calls.
 */
package com.fendenor.irf.catalog.service.locator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.comms.exception.IRFSystemException;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DirectoryBasedServiceLocator implements IServiceLocator{

	private IPropertyReader propertyReader;
	Properties properties = null;
	Logger logger = LoggerFactory.getLogger(DirectoryBasedServiceLocator.class);

	String CACHE_NAME = "SERVICE_LOCATOR";
	
	public DirectoryBasedServiceLocator() { }
	
	public DirectoryBasedServiceLocator(Properties properties) {
		this.properties = properties;
	}
	public IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	public void setPropertyReader(IPropertyReader propertyReader) {
		this.propertyReader = propertyReader;
	}
	
	@Override
	public List<ServiceDefinition> findServiceDefinition(String tag, String resourceName, String baseUrlPath,boolean onlyInternal)
			throws IRFSystemException {		    
		List<ServiceDefinition> serviceDefinitionsList = new ArrayList<ServiceDefinition>();
		tag = (tag == null) ? "" : tag;
			Cache.getInstance();
			Map<String, ServiceDefinition> serviceMap = new HashMap<String, ServiceDefinition>();	
			serviceDefinitionsList = CachedServiceDefinition.getServiceDefinitionFromCache(tag, resourceName, onlyInternal);
		
			if (serviceDefinitionsList.isEmpty()) {
				serviceDefinitionsList = new ArrayList<ServiceDefinition>();
				// The scan is limited to names starting with resourceName, so a later query for a
				// different name misses the cache and runs its own scan.
				serviceDefinitionsList = scanDirectory(getPropertyReader()
						.getProperties().getProperty("serviceSearchDirectory"),
						tag, resourceName, baseUrlPath, serviceDefinitionsList,
						serviceMap);
				// The scan caches what it found; reading the cache again applies the onlyInternal filter.
				serviceDefinitionsList = CachedServiceDefinition.getServiceDefinitionFromCache(tag, resourceName, onlyInternal);
			} 
		return serviceDefinitionsList;
	}

	public List<ServiceDefinition> scanDirectory(String rootDirectory, String tag, String resourceName, String baseUrlPath, List<ServiceDefinition> serviceDefinitionsList, Map<String, ServiceDefinition> serviceMap)
						throws IRFSystemException {
		
		Cache cache = Cache.getInstance();
		File directory = new File(rootDirectory);

		// listFiles returns null when the path is not a readable directory; that case is logged
		// instead of thrown and leaves the list unchanged.
		File[] fList = directory.listFiles();
		if(null!=fList){
		for (File file : fList) {
			// The name test is a case-insensitive prefix match, so resourceName ord matches
			// Orders-swagger.json.
			if (file.isFile() && file.getName().endsWith("-swagger.json") 
								&& (resourceName == null || resourceName.length() <= 0 || file.getName().replace("-swagger.json", "").toLowerCase().startsWith(resourceName.toLowerCase()))) {
				Boolean validEntry = true;
				String url = "";
				String key = "";
				String title ="";
				String[] tagArray = null;
				int i=0;
				// Only Swagger 2 documents are read here; files for which the parser returns null
				// are skipped.
				Swagger swagger = new SwaggerParser().read(file.getAbsolutePath());				
				if(null !=swagger){
					key = file.getName().replace("-swagger.json", "");		
					url = baseUrlPath + "/" + key;
					// Removing .. before turning backslashes into slashes means a baseUrlPath of
					// ..\docs with key orders gives /docs/orders.
					url = url.replace("..", "").replaceAll("\\\\", "/");
				
					title = swagger.getInfo().getTitle();
					List<Tag> tags = swagger.getTags();								
					if (null != tags) {
						tagArray = new String[tags.size()];
						for (Tag t : tags) {
							tagArray[i++] = t.getName().toLowerCase();
						}
					}
					// When a tag is asked for, a file with no tags, or without that tag, is kept
					// out of the cache.
					if (tag != null && !tag.isEmpty()) {
						if(tagArray!=null && ArrayUtils.contains(tagArray, tag.toLowerCase())){
							validEntry = true;
						} else{
							validEntry = false;
						}
					}
					if(validEntry){
						ServiceDefinition definition = new ServiceDefinition(key,title, tagArray, url);
						cache.put(CACHE_NAME, key, definition);
						serviceMap.put(key, definition);	
						serviceDefinitionsList.add(definition);	
					}
				}				
			} else if (file.isDirectory()) {
				// Recursive calls share the caller's list and map, so definitions from all
				// subdirectories collect into one result.
				scanDirectory(file.getPath(), tag, resourceName, baseUrlPath, serviceDefinitionsList, serviceMap);
			}
		}
		   // Each recursive call also caches the tag list with what the map holds so far; the
		   // outermost call finishes last, so its put, holding every match, is the one left in the
		   // cache.
		   if (tag.length() > 0 && (resourceName == null || resourceName.length() ==0 ) && serviceMap.values().size() > 0) {
				List<ServiceDefinition> servicelist = new ArrayList<ServiceDefinition>(serviceMap.values());
				cache.put(CACHE_NAME, tag, servicelist);	
			}
		}
		else{
			logger.error(3004, "File not found at :"+directory.getAbsolutePath());
			
			
		}
		return serviceDefinitionsList;
	}

	@Override
	public String readSwaggerSpec(String serviceName)
			throws JsonProcessingException, IOException {
		File root = new File(getPropertyReader().getProperties()
				.getProperty("serviceSearchDirectory"));
		String fileName = serviceName +"-swagger.json";
		String [] extensions = new String[] {"json" };
		boolean recursive = true;
		String swaggerSpec = null;
		// Every .json file at any depth is listed and then compared by exact, case-sensitive name
		// with serviceName-swagger.json; the first match is returned, or null if there is none.
		Collection files = FileUtils.listFiles(root, extensions, recursive);
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			File file = (File) iterator.next();

			if (file.getName().equals(fileName)) {
				logger.info(file.getName());
				 // readFileToString without a charset reads the file in the platform default
				 // encoding.
				 swaggerSpec = FileUtils.readFileToString(file);
				 
				 break;
			}	
		}	
		return swaggerSpec;
	}
}
