/*
 * Holds an untyped header and a list of QueryStructure entries, and converts itself into a
 * JsonNode with header and body properties. getList returns the same list as getBody but is marked
 * JsonIgnore, so it adds no extra property to the JSON.
 */
package com.fendenor.irf.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Query JSON array object structure
 *
 */
public class QueryWrapper implements IWrapper {
	private Object header;
	public Object getHeader() {
		return header;
	}

	public void setHeader(Object header) {
		this.header = header;
	}

	public QueryWrapper()	{
		this.body = new ArrayList<>();
	}
	
	public List<QueryStructure> getBody() {
		return body;
	}

	public void setBody(List<QueryStructure> body) {
		this.body = body;
	}

	private List<QueryStructure> body = new ArrayList<>();
	public JsonNode toJson() {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.convertValue(this, JsonNode.class);
	}
	
	@JsonIgnore
	public Object getList() {
		return body;
	}
}
