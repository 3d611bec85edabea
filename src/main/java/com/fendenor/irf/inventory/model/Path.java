/*
 * Mutable Jackson bean for one inventory path. The two enums fix the allowed methods and service
 * kinds, so with Jackson's default settings any other value in the source fails to read.
 */
package com.fendenor.irf.inventory.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One path of an inventory, as Jackson reads it: its URL, method and operation, and the T24
 * resources behind it. Properties hold optional settings such as deprecated, verbosity, isBulk
 * and rules.
 */
public class Path {

	/**
	 * MicroservicesRouteCreator uses the constant's toString, e.g. GET, as the outbound HTTP
	 * method.
	 */
	public enum MethodType {
		GET, POST, PUT, DELETE
	}

	/**
	 * Jackson matches constant names case-sensitively by default, so the source must spell
	 * Standard, Multicast or Orchestrate exactly.
	 */
	public enum ServiceType {
		Standard, Multicast, Orchestrate
	}

	/**
	 * InsightQueryPathCreator splits it on slashes and takes index 1: for /accounts/{id} the parts
	 * are "", accounts and {id}, so accounts is passed to SwaggerPathHelper.createModel.
	 */
	private String url;
	private String companyId;
	private String operationId;
	private String summary;
	private String description;
	private String function;
	private String operationSecurity;
	private String[] tags;
	/**
	 * Starts empty so lookups by key work before any property is set; the setter replaces the map
	 * without copying.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Null until set; MicroservicesRouteCreator calls toString on it, so a path that reaches that
	 * route creator needs a method.
	 */
	private MethodType method;
	private ServiceType type;
	/**
	 * Starts as an empty list, and the getter returns it live, so callers may add resources
	 * directly.
	 */
	private List<Resource> resources = new ArrayList<Resource>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getOperationSecurity() {
		return operationSecurity;
	}

	public void setOperationSecurity(String operationSecurity) {
		this.operationSecurity = operationSecurity;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public MethodType getMethod() {
		return method;
	}

	public void setMethod(MethodType method) {
		this.method = method;
	}

	public ServiceType getType() {
		return type;
	}

	public void setType(ServiceType type) {
		this.type = type;
	}

	public List<Resource> getResources() {
		return resources;
	}

	public void setResources(List<Resource> resources) {
		this.resources = resources;
	}
}
