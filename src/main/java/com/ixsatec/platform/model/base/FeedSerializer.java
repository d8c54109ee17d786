package com.ixsatec.platform.model.base;

/**
 * 把查询结果序列化为feed XML：&lt;feed&gt;&lt;totalCount&gt;n&lt;/totalCount&gt;&lt;entry&gt;...&lt;/feed&gt;
 */
public class FeedSerializer {

	private ItemSerializer serializer;

	public void setSerializer(ItemSerializer serializer) {
		this.serializer = serializer;
	}

	public String serialize(ItemFeed feed) {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed>");
		sb.append("<totalCount>").append(feed.getTotalCount()).append("</totalCount>");
		for (Item item : feed.getItems()) {
			String entry = serializer.serialize(item);
			if (entry.startsWith("<?xml"))
				entry = entry.substring(entry.indexOf("?>") + 2);
			sb.append(entry);
		}
		return sb.append("</feed>").toString();
	}
}
