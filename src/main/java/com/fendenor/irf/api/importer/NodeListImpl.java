package com.fendenor.irf.api.importer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The element children of a DOM NodeList, in document order. Text and comment nodes are left out,
 * so every item can be cast to Element. The items are taken when it is created, so the callers may
 * remove nodes from the document while they iterate.
 */
public class NodeListImpl implements Iterable<Node> {

	private final List<Node> elements = new ArrayList<Node>();

	public NodeListImpl(NodeList nodeList) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add(nodeList.item(i));
			}
		}
	}

	@Override
	public Iterator<Node> iterator() {
		return elements.iterator();
	}
}
