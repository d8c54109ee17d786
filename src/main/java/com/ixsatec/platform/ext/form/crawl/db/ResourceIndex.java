package com.ixsatec.platform.ext.form.crawl.db;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

/**
 * 网页快照资源索引<br>
 * 每个下载的资源（图片、样式、脚本等）一条，按url建二级索引；
 * 内容相同（md5相同）的资源只保存一份，refCount记录被多少条记录引用，为0时删除。
 * 小于1M的资源直接保存在data中，否则保存在savePath指向的文件里。
 */
@Entity
public class ResourceIndex {

	@PrimaryKey(sequence = "ResourceIndexId")
	private long id;

	@SecondaryKey(relate = Relationship.MANY_TO_ONE)
	private String url;

	private int refCount;

	private long timeStamp;

	private String savePath;

	private String md5;

	private byte[] data;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
