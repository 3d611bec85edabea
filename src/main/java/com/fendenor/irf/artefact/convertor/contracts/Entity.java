package com.fendenor.irf.artefact.convertor.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the tree a parser builds from an artefact file: its kind, name and raw text, the
 * entities found inside it, and any further name/value pairs. The root has no parent and is its
 * own root.
 */
public class Entity {

	private String type;
	private String name;
	private String data;
	private Entity parent;
	private Entity root;
	private final List<Entity> entities = new ArrayList<Entity>();
	private final Map<String, String> properties = new HashMap<String, String>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Entity getParent() {
		return parent;
	}

	public void setParent(Entity parent) {
		this.parent = parent;
	}

	public Entity getRoot() {
		return root;
	}

	public void setRoot(Entity root) {
		this.root = root;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
