/*
 * Mutable Jackson bean for one API inventory, filled through its setters and read field by field
 * when OpenAPISpecCreator builds a spec. No method here checks or derives a value, so each getter
 * returns exactly what was last set.
 */
package com.fendenor.irf.inventory.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An inventory of APIs, as Jackson reads it: the API's identity and location, and its paths.
 */
public class Inventory {

	private String key;
	private String title;
	private String description;
	private String version;
	private String host;
	private String basepath;
	/**
	 * Starts as an empty list, so getSchemes is not null unless a null list is set; the getter
	 * returns this same list, so changes made through it change the inventory.
	 */
	private List<String> schemes = new ArrayList<String>();
	private String companyId;
	private String inventoryType;
	/**
	 * False unless the source sets it, because a primitive boolean has no absent state.
	 */
	private boolean createDynamicRoute;
	/**
	 * Starts empty, like schemes, and the getter returns the live list, so callers may add paths
	 * directly.
	 */
	private List<Path> paths = new ArrayList<Path>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getBasepath() {
		return basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	public List<String> getSchemes() {
		return schemes;
	}

	public void setSchemes(List<String> schemes) {
		this.schemes = schemes;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getInventoryType() {
		return inventoryType;
	}

	public void setInventoryType(String inventoryType) {
		this.inventoryType = inventoryType;
	}

	public boolean isCreateDynamicRoute() {
		return createDynamicRoute;
	}

	public void setCreateDynamicRoute(boolean createDynamicRoute) {
		this.createDynamicRoute = createDynamicRoute;
	}

	public List<Path> getPaths() {
		return paths;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show here.
	 */
	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}
}
