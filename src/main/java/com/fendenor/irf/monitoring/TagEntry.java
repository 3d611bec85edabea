/*
 * Immutable key/value pair for one audit tag; the value is any object, and the one-argument
 * constructor leaves the key null.
 */
package com.fendenor.irf.monitoring;

public class TagEntry {
    private final String key;
    private final Object value;
    
    public TagEntry(String key, Object value) { 
    	this.key = key;
        this.value = value;
    }
    
    public TagEntry(Object value) {
    	this.key = null;
        this.value = value;
    }
    
    public String getKey() {
    	return key;
    }
    
    public Object getValue() { 
    	return value; 
    }
}
