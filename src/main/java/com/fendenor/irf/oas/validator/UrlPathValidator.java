/*
 * Detects URL paths written more than once in the source document. A parsed paths map holds each
 * key only once, so the check reads the raw file named in the constructor instead. For every path
 * key in the model it counts how often that key appears in double quotes, and more than one
 * occurrence adds a PATH_ERROR finding to causes.
 */
package com.fendenor.irf.oas.validator;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is used to validate url-path as it supposed to be unique in swagger.
 * 
 */

public class UrlPathValidator extends Validator {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	Map<String, Path> urlPaths = new HashMap<String, Path>();
	Map<String, PathItem> openApiUrlPaths = new HashMap<String, PathItem>();
	
	private String swaggerPath;
	public UrlPathValidator(String path) {
		this.swaggerPath=path;
	}
	
	@Override
	public List<String> validate(Swagger swagger) {
		File file = new File(swaggerPath);
		try {
			String content = FileUtils.readFileToString(file);
			urlPaths = swagger.getPaths();
			if (urlPaths != null && !urlPaths.isEmpty()) {
				for (String path : urlPaths.keySet()) {
					
					// Example: if "/pets" with its quotes appears twice anywhere in the text,
					// count is 2 and the path is reported; unquoted occurrences are not counted.
					int count = StringUtils.countMatches(content, "\"" + path + "\"");
					if (count > 1) {
						causes.add("PATH_ERROR:Parser Error:" + path);
					}
				}
			}
		} catch (IOException e) {
			// A read failure is logged with code 1004, and the findings gathered so far are
			// returned without this check.
			logger.error(1004, e.getMessage());
		}
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		File file = new File(swaggerPath);
		try {
			String content = FileUtils.readFileToString(file);
			openApiUrlPaths = openApi.getPaths();
			if(openApiUrlPaths != null && !openApiUrlPaths.isEmpty()) {
				for (String path : openApiUrlPaths.keySet()) {
					
					int count = StringUtils.countMatches(content, "\"" + path + "\"");
					if (count > 1) {
						causes.add("PATH_ERROR:Parser Error:" + path);
					}
				}
			}
		} catch (IOException e) {
			logger.error(1004, e.getMessage());
		}
		
		return causes;
	}

}
