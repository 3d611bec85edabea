/*
 * Holds an untyped header and a list of VersionStructure entries, and converts itself into a
 * JsonNode with header and body properties. getList returns the same body list but is marked
 * JsonIgnore, so it is not written as a separate property.
 */
package com.fendenor.irf.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * T24 versions JSON array object structure
 * 
 */
public class VersionWrapper implements IWrapper {
	private Object header;
	public Object getHeader() {
		return header;
	}

	public void setHeader(Object header) {
		this.header = header;
	}

	private List<VersionStructure> body = new ArrayList<>();
	
	public List<VersionStructure> getBody() {
		return body;
	}

	public void setBody(List<VersionStructure> body) {
		this.body = body;
	}

	public JsonNode toJson() {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(this, JsonNode.class);
	}
	
	@JsonIgnore
	@Override
	public Object getList() {
		return body;
	}
}
