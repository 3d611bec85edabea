/*
 * Plain pair of query id and display name, held as one entry of QueryWrapper's body; Jackson
 * serializes it through its two getters as queryId and displayName.
 */
package com.fendenor.irf.model.json;

/**
 * Query object structure
 *
 */
public class QueryStructure {
	private String queryId; 
	private String displayName;
	
	public QueryStructure(String queryId, String displayName)	{
		this.queryId = queryId;
		this.displayName = displayName;
	}
	
	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
