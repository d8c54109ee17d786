/*
 * Converts between node ids, node values and slash-separated node paths of a tree-valued form
 * field. The data comes from the field's comma-separated tree coding, read in groups of four
 * entries. Id "0" stands for the root and maps to the field label. treeNodePath builds a path from
 * treeNodeValue results. treeNodeId first fills the path cache for every node under the root, then
 * searches that cache in reverse. Each lookup is cached per field name, and any exception makes a
 * method return null.
 */
package com.ixsatec.platform.ext.form.relation.exchange;

import com.ixsatec.platform.ext.form.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormView extends Form {
	/**
	 * Per field name, maps node id to node value, filled lazily by treeNodeValue.
	 */
	private transient HashMap<String, HashMap<String, String>> treeNodes = new HashMap<String, HashMap<String, String>>();
	/**
	 * Per field name, maps node id to its built path, filled lazily by treeNodePath.
	 */
	private transient HashMap<String, HashMap<String, String>> treePaths = new HashMap<String, HashMap<String, String>>();

	public String treeNodeId(String fieldName, String nodePath) {
		Iterator iterator;
		try {
			if (nodePath == null)
				return null;
			String fieldLabel = fieldLabel(fieldName);
			// "/", "Label" and "/Label" all name the root, so they return "0" without reading the
			// coding.
			if (("/".equals(nodePath)) || (nodePath.equals(fieldLabel))
					|| (("/" + fieldLabel).equals(nodePath))) {
				return "0";
			}

			String nodeId = null;
			// Every id under the root gets its path built first, so the reverse search below
			// covers the whole tree.
			String nodeString = "0" + getSubNodeString(fieldName, "0");
			String[] parts = nodeString.split(",");
			for (String item : parts) {
				treeNodePath(fieldName, item);
			}
			Map treePath = (Map) this.treePaths.get(fieldName);
			iterator = treePath.keySet().iterator();

			String key;
			// Returns the first cached id whose path equals nodePath, in HashMap order, or null
			// when none matches.
			do {
				if (!iterator.hasNext()) {
					return nodeId;
				}
				key = (String) iterator.next();
			} while (!nodePath.equals(treePath.get(key)));
			nodeId = key;

			return nodeId;
		} catch (Exception ex) {
		}
		return null;
	}

	public String treeNodePath(String fieldName, String nodeId) {
		try {
			if (nodeId == null)
				return null;
			if ("0".equals(nodeId)) {
				return fieldLabel(fieldName);
			}
			HashMap treePath = (HashMap) this.treePaths.get(fieldName);
			String nodePath = "";
			if (treePath == null) {
				this.treePaths.put(fieldName, new HashMap());
				treePath = (HashMap) this.treePaths.get(fieldName);
			}

			nodePath = (String) treePath.get(nodeId);
			// A missing node is cached as "/", and a node whose coding has only one "-" segment
			// ends up as "".
			if (nodePath == null) {
				nodePath = "/";
				// the tree coding holds four comma-separated entries per node: id first, path coding third
				String nodeCoding = treeCoding(fieldName);
				String[] parts = nodeCoding.split(",");
				List list = new ArrayList();
				for (int i = 0; i < parts.length; i += 4) {
					list.add(parts[i]);
				}
				int index = list.indexOf(nodeId);
				if (index > -1) {
					// Example: the path coding "0-3-7" skips the leading segment, giving "/" +
					// value(3) + "/" + value(7) + "/", and the trailing slash is cut to give
					// "/A/B".
					String coding = parts[(index * 4 + 2)];
					String[] cparts = coding.split("-");
					for (int i = 1; i < cparts.length; i++) {
						String item = cparts[i];
						nodePath = nodePath + treeNodeValue(fieldName, item)
								+ "/";
					}
					nodePath = nodePath.substring(0, nodePath.length() - 1);
				}
				treePath.put(nodeId, nodePath);
			}
			if (nodePath == null) {
				nodePath = "";
			}
			return nodePath;
		} catch (Exception ex) {
		}
		return null;
	}

	public String treeNodeValue(String fieldName, String nodeId) {
		try {
			if (nodeId == null)
				return "";
			if ("0".equals(nodeId)) {
				return fieldLabel(fieldName);
			}
			HashMap treeNode = (HashMap) this.treeNodes.get(fieldName);
			String nodeValue = "";
			if (treeNode == null) {
				this.treeNodes.put(fieldName, new HashMap());
				treeNode = (HashMap) this.treeNodes.get(fieldName);
			}
			nodeValue = (String) treeNode.get(nodeId);
			if (nodeValue == null) {
				String nodeCoding = treeCoding(fieldName);
				String[] parts = nodeCoding.split(",");
				// A coding with fewer than two entries finds nothing, so the method returns "".
				for (int i = 0; (i < parts.length) && (parts.length > 1); i += 4) {
					if (parts[i].equals(nodeId)) {
						nodeValue = parts[(i + 1)];
						break;
					}
				}
				if (nodeValue != null) {
					treeNode.put(nodeId, nodeValue);
				} else
					return "";
			}
			return nodeValue;
		} catch (Exception ex) {
		}
		return null;
	}
}
