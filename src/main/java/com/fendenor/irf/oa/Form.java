package com.fendenor.irf.oa;

import com.fendenor.irf.inventory.screen.VersionModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One form (OA.FORM) of an application definition as a role and method may use it: its parent
 * (the form catalog's DOMAIN.TYPE), its owner (FORM.OWNER, "NOROLE" when none) and the version
 * models of its formlets, in the order of the form.
 */
public class Form implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private String parentId;
	private String owner = "";
	private final List<VersionModel> formlets = new ArrayList<VersionModel>();

	public Form(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void addFormlet(VersionModel formlet) {
		formlets.add(formlet);
	}

	public List<VersionModel> getFormlets() {
		return formlets;
	}
}
