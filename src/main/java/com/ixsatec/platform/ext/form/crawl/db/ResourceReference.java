/*
 * Persistent link from one form record field, keyed by RecordIdentity, to the set of ResourceIndex
 * ids it uses. The MANY_TO_MANY secondary key makes JE index each row under every id in
 * resourceIndexes, with ResourceIndex as the related entity. The set starts empty, so a new row
 * can be filled directly before it is saved. formId is stored alongside but is not part of any
 * key.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.HashSet;
import java.util.Set;

/**
 * 资源引用类<br>
 * 与{@link ResourceIndex}是多对多的关系 一个ResourceReference中可以有多个ResourceIndexId，一个ResourceIndexId可以被多对记录所引用。
 * PrimaryIndex:{@link RecordIdentity} ResourceId 记录逐渐关联资源id
 * 
 */

@Entity
public class ResourceReference {
	@PrimaryKey
	private RecordIdentity id;
	@SecondaryKey(relate = Relationship.MANY_TO_MANY, relatedEntity = ResourceIndex.class)
	private Set<Long> resourceIndexes = new HashSet<Long>();
	private String formId;

	public Set<Long> getResourceIndexes() {
		return resourceIndexes;
	}

	public void setResourceIndexes(Set<Long> resourceIndexes) {
		this.resourceIndexes = resourceIndexes;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public RecordIdentity getId() {
		return id;
	}

	public void setId(RecordIdentity id) {
		this.id = id;
	}
}
