/*
 * Carries a list of inventories, starting empty; bulk upload converts request JSON into it and
 * builds one spec per entry.
 */
package com.fendenor.irf.oas.creator.service;

import com.fendenor.irf.inventory.model.Inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Bulk Inventory POJO
 * 
 *
 */
public class BulkInventory {
	private List<Inventory> body = new ArrayList<>();

	public List<Inventory> getBody() {
		return body;
	}

	public void setBody(List<Inventory> body) {
		// Stores the given reference as is, so passing null replaces the empty default list.
		this.body = body;
	}
}
