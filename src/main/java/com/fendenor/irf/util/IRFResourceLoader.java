/*
 * Keeps one Spring pattern resolver for the loader's lifetime and hands each pattern to it.
 */
package com.fendenor.irf.util;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Finds resources by a Spring location pattern, e.g. classpath*:/api-docs/*-swagger.json.
 */
public class IRFResourceLoader {

	private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

	/**
	 * Resolver failures come back as the IOException declared here.
	 */
	public Resource[] loadResources(String pattern) throws IOException {
		return resolver.getResources(pattern);
	}
}
