package com.ixsatec.platform.metasearch;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

/**
 * 元搜索中收藏的网页（按关键词保存搜索结果片段）
 * 按时间倒序排列，最近收藏或提升的在前
 */
@Entity
public class FavoritePage implements Comparable<FavoritePage> {

	@PrimaryKey(sequence = "FavoritePageId")
	private Long id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String keyword;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String url;

	// 搜索结果的HTML片段
	private String content;

	// 来源搜索引擎，如g：Google，b：百度
	private String source;

	private long timeStamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int compareTo(FavoritePage o) {
		if (timeStamp == o.timeStamp)
			return 0;
		return timeStamp > o.timeStamp ? -1 : 1;
	}
}
