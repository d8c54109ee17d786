/*
 * Wraps a DOM NodeList and gives either the first node's value as a string or the list itself.
 */
package com.ixsatec.platform.ext.form;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathObject {
	private NodeList nl;

	public XPathObject(NodeList nl) {
		this.nl = nl;
	}

	public String str() {
		try {
			// A null list, an empty list or any exception gives ""; a first node whose value is
			// null, such as an element, returns null.
			if( nl == null ) return "";
			Node n = nl.item(0);
			return n.getNodeValue();
		} catch(Exception ex) {
			
		}
		return "";
	}
	
	public NodeList nodelist() {
		return nl;
	}
}
