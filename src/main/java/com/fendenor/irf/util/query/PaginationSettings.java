/*
 * Reads paging headers from a Camel message and turns them into start, size and token values,
 * falling back to defaults for missing or invalid input. The property reader is static and shared
 * by every instance. It must be set through setPropertyReader before createPaginationSettings
 * runs, because the default page size is read from it. A page token may carry a page size after
 * its last comma, which then overrides the page_size header. The remaining fields are plain state
 * that callers set and read.
 */
package com.fendenor.irf.util.query;

import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.apache.camel.Message;

public class PaginationSettings {

	/**
	 * Leaves the numbers at zero and the token null until createPaginationSettings fills them.
	 */
	public PaginationSettings() {

	}

	private int pageStart;
	private int pageSize;
	private String pageToken;
	private int lastItems;
	private int totalSize = 0;

	/**
	 * Static, so setting it on one instance changes it for all of them.
	 */
	private static IPropertyReader propertyReader;

	private static String defaultPageStart = "1";

	boolean addToCache = false;
	
	boolean disablePagaination = false;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public PaginationSettings(int pageSize, int pageStart, String pageToken) {
		this.pageSize = pageSize;
		this.pageStart = pageStart;
		this.pageToken = pageToken;
		this.lastItems = 0;
	}

	public void createPaginationSettings(Message message) {
		String start = null;
		String limit = null;
		String pageToken = null;

		// Each header must be a String or absent; any other type fails this cast outside the try
		// blocks.
		start = (String) message.getHeader("page_start");
		limit = (String) message.getHeader("page_size");
		pageToken = (String) message.getHeader("page_token");

		// Page start
		if (start == null || "0".equals(start)) {
			// A missing start and a start of "0" both become page 1.
			start = defaultPageStart;
		}
		try {
			this.setPageStart(Integer.parseUnsignedInt(start));
		} catch (Exception ex) {
			// Any parse failure, such as "abc" or "-3", resets the start to 1.
			logger.warn("page_start is alphanumeric/negative integer which is invalid,so defaulting to 1 ");
			this.setPageStart(Integer.parseUnsignedInt(defaultPageStart));
		}

		// Page token
		if (pageToken == null || pageToken.isEmpty()) {
			this.setPageToken("New");
		} else {
			this.setPageToken(pageToken);
			// If page_token contain comma, extract previous token and
			// page_size
			int index = pageToken.lastIndexOf(",");
			// The comma must be at index 2 or later. For example, "abc,20" gives token "abc" and
			// page size "20", while "a,20" keeps the whole string as the token and leaves the
			// header size in place.
			if (index > 1) {
				limit = pageToken.substring(index + 1);
				this.setPageToken(pageToken.substring(0, index));
			}
		}

		// Page size
		if (limit == null || limit.contains("-")) {
			limit = propertyReader.getProperty("default_page_size");
		}

		try {
			this.setPageSize(Integer.parseUnsignedInt(limit));
		} catch (Exception ex) {
			// If its lesser than 0 or not integer
			String defaultPageSize = propertyReader.getProperty("default_page_size");
			logger.warn("page_size is alphanumeric/negative integer which is invalid,so defaulting to "
					+ defaultPageSize + " from property file ");
			// If default_page_size itself is not an unsigned integer, this parse throws out of the
			// method.
			this.setPageSize(Integer.parseUnsignedInt(defaultPageSize));
		}

	}

	public int getPageStart() {
		return pageStart;
	}

	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getPageToken() {
		return pageToken;
	}

	public void setPageToken(String pageToken) {
		this.pageToken = pageToken;
	}

	public int getLastItems() {
		return lastItems;
	}

	public void setLastItems(int lastItems) {
		this.lastItems = lastItems;
	}
	

    public boolean getcache() {
        return addToCache;
    }
	
	public void setcache(boolean addToCache) {
		this.addToCache = addToCache;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	public void setPropertyReader(IPropertyReader propReader) {
		propertyReader = propReader;
		propertyReader.getProperties();
	}

	public boolean getDisablePagination() 
	{
		return disablePagaination;
	}
	
	public void setDisablePagination(boolean disablePagaination)
	{
		this.disablePagaination = disablePagaination;
	}
}
