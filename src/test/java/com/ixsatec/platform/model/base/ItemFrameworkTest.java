package com.ixsatec.platform.model.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * 企业级对象框架的规则：资源的错误XML、URIInstance的查询条件到查询器
 */
public class ItemFrameworkTest {

	@Test
	public void expectedErrorsAreHandledAndOthersAreNot() throws Exception {
		Session admin = RunningPlatform.admin();
		String handled = admin.post("/magicflu/service/spaces",
				"<entry><content type='xml'><workspace><label></label></workspace></content></entry>", "text/xml");
		assertEquals(500, admin.status);
		assertTrue(handled, handled.startsWith("<errors type = \"handled\"><error><info><![CDATA[空间名称不能为空"));
		String unhandled = admin.post("/magicflu/service/spaces", "<entry><content", "text/xml");
		assertEquals(500, admin.status);
		assertTrue(unhandled, unhandled.startsWith("<errors type = \"unhandled\">"));
	}

	@Test
	public void queryTermsReachTheFinder() throws Exception {
		Session admin = RunningPlatform.admin();
		assertTrue(feed(admin, "(label,eq,默认空间)").contains("<totalCount>1</totalCount>"));
		assertTrue(feed(admin, "(label,noteq,默认空间)and(defaulte,eq,1)").contains("<totalCount>0</totalCount>"));
		assertTrue(feed(admin, "(defaulte,in,0,1)and(orderby,created,desc)").contains("<label>默认空间</label>"));
		String unknown = feed(admin, "(nosuchfield,eq,1)");
		assertEquals(500, admin.status);
		assertTrue(unknown, unknown.contains("type = \"handled\""));
	}

	private static String feed(Session admin, String bq) throws Exception {
		return admin.get("/magicflu/service/spaces/feed?start=0&limit=10&bq=" + URLEncoder.encode(bq, "UTF-8"));
	}
}
