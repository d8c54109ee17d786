/*
 * Visits htmlparser tags and singles out those named iframe or frame, compared without regard to
 * case.
 */
package com.ixsatec.platform.ext.form.crawl;

import org.htmlparser.Tag;
import org.htmlparser.visitors.NodeVisitor;

public class FrameVistor extends NodeVisitor {

	@Override
	public void visitTag(Tag tag) {
		if("iframe".equalsIgnoreCase(tag.getTagName()) || "frame".equalsIgnoreCase(tag.getTagName())) {
			
		}
	}
}
