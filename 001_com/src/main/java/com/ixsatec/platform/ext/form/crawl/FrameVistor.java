/*
 * An htmlparser node visitor whose visitTag compares each tag's name, ignoring case, with iframe
 * and frame.
 */
package com.ixsatec.platform.ext.form.crawl;

import org.htmlparser.Tag;
import org.htmlparser.visitors.NodeVisitor;

public class FrameVistor extends NodeVisitor {

	public void visitTag(Tag tag) {
		if("iframe".equalsIgnoreCase(tag.getTagName())) {
			
		} else if("frame".equalsIgnoreCase(tag.getTagName())) {
			
		}
	}

}
