/*
 * Generates the Compass core mapping XML that tells the full-text index how to store and analyse
 * the records of one form. The resource alias is the form's table id. It is followed by a fixed
 * id, three bookkeeping properties and then one property per form field, whose index mode and
 * converter are chosen from the field's type. The converter attribute values are names that
 * Compass looks up, so they must match the names under which converters are registered.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;

import java.util.List;

public class ResourceMappingBuilder {

	public String buildResourceMapping(Form form) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>\n");
		sb.append("<!DOCTYPE compass-core-mapping PUBLIC \"-//Compass/Compass Core Mapping DTD 2.2//EN\" \"http://www.compass-project.org/dtd/compass-core-mapping-2.2.dtd\">\n");
		sb.append("<compass-core-mapping>\n");
		// Properties are written in the order of this list.
		List<String> fieldNames = form.getFieldNames();
		sb.append("<resource alias=\"" + form.getTableId() + "\">\n");
		sb.append("<resource-id name=\"id\" />\n");
		// The three bookkeeping properties are stored as single untokenized terms and excluded
		// from the all-fields search, so they can be matched exactly for filtering without
		// matching a plain free-text query.
		sb.append("<resource-property name=\"formTableId\" store=\"yes\" index=\"un_tokenized\" exclude-from-all=\"yes\"/>\n");
		sb.append("<resource-property name=\"spaceIdHashCode\" store=\"yes\" index=\"un_tokenized\" exclude-from-all=\"yes\"/>\n");
		sb.append("<resource-property name=\"formId\" store=\"yes\" index=\"un_tokenized\" exclude-from-all=\"yes\"/>\n");
		// Each field yields at most one property; comment, embed and reference fields yield none,
		// as do system fields other than the six named ones. Example: a text field title and a
		// tree field dept give a plain tokenized title property and a dept property with converter
		// tree.
		for(String fieldName : fieldNames) {
			String fieldType = form.fieldType(fieldName);
			if("comment".equals(fieldType))
				continue;
			// Image fields reuse the attachment converter and datetime fields use the timestamp
			// converter; each other listed type uses a converter of the same name.
			if("dropdown_list".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"dropdown_list\"/>\n");
			else if("checkbox".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"checkbox\"/>\n");
			else if("tree".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"tree\"/>\n");
			else if("webpage".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"webpage\"/>\n");
			else if("webpage2".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"webpage2\"/>\n");
			else if("html".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"html\"/>\n");
			else if("attachment".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"attachment\"/>\n");
			else if("image".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"attachment\"/>\n");
			else if("date".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"date\"/>\n");
			else if("datetime".equals(fieldType))
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"timestamp\"/>\n");
			else if("system".equals(fieldType)) {
				// 系统隐藏字段中只索引创建/更新时间、创建/更新人编号及姓名
				if("created".equals(fieldName) || "updated".equals(fieldName))
					sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" converter=\"timestamp\"/>\n");
				else if("creatornum".equals(fieldName) || "updatornum".equals(fieldName)) 
					sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"un_tokenized\" />\n");
				else if("creatorname".equals(fieldName) || "updatorname".equals(fieldName)) 
					sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" />\n");
			} else if("embed".equals(fieldType) || "reference".equals(fieldType)) {
				// 关联字段与引用字段暂不索引
			} else {
				// Any type not matched above, including a null type, since every equals test is
				// false for it, is indexed as tokenized text with the default conversion.
				sb.append("<resource-property name=\"" + fieldName + "\" store=\"yes\" index=\"tokenized\" />\n");
			}
		}
		sb.append("</resource>\n");
		sb.append("</compass-core-mapping>");
		return sb.toString();
	}
}
