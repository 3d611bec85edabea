/*
 * Holds one API path, the JSON nodes for its GET, POST, PUT and DELETE operations, and a resource
 * name taken from the path.
 */
package com.fendenor.irf.api.importer;

import com.fasterxml.jackson.databind.JsonNode;

public class APIPath {

	private String path;
	private JsonNode get;
	private JsonNode post;
	private JsonNode put;
	private JsonNode delete;
	private String resource;

	/**
	 * The arguments come in the order post, get, put, delete, which is not the field order, so
	 * callers must pass them that way. A null path throws NullPointerException when the resource
	 * is derived.
	 */
	public APIPath(String path, JsonNode post, JsonNode get ,JsonNode put, JsonNode delete){
		setPath(path);
		this.post = post;
		this.get = get;
		this.delete = delete;
		this.put=put;
		// The resource is the first segment, ignoring a leading slash, so "/accounts/{id}" gives "accounts".
		setResource(path.replaceFirst("^/", "").split("/", -1)[0]);
	}	
	
	
	
	public JsonNode getGet() {
		return get;
	}

	public void setGet(JsonNode get) {
		this.get = get;
	}

	public JsonNode getPost() {
		return post;
	}

	public void setPost(JsonNode post) {
		this.post = post;
	}

	/**
	 * For example, this gives "accounts:/accounts/{id}".
	 */
	@Override
	public String toString(){
		return getResource()+":"+getPath();
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}



	public JsonNode getPut() {
		return put;
	}



	public void setPut(JsonNode put) {
		this.put = put;
	}



	public JsonNode getDelete() {
		return delete;
	}



	public void setDelete(JsonNode delete) {
		this.delete = delete;
	}
	
	
	
}
