package com.ixsatec.platform.ext.form.copy;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveMFTImporter;
import com.ixsatec.platform.model.exception.ItemException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 复制表单：按原表单的定义在空间中新建一个表单（名称加“副本”），不复制记录
 */
public class CopyForm {

	public static String copy(String formId, String spaceId, String creatorName, String creatorNum) {
		Form source = Form.load(formId);
		if (source == null || source.getId() == null) {
			throw new ItemException("要复制的表单不存在");
		}
		if (source.isContentLock()) {
			throw new ItemException("表单内容受保护，不能复制");
		}
		String targetSpaceId = spaceId == null || spaceId.trim().length() == 0 ? source.getSpaceId() : spaceId;
		Form form = new Form();
		form.setContent(source.getCurrentContent());
		// 其他表单对原表单的引用不属于副本
		NodeList nl = form.evaluateXpath("/entry/content/form/relations/relation[@type='onetomany' and not(@embedFieldName)]") == null ? null
				: form.evaluateXpath("/entry/content/form/relations/relation[@type='onetomany' and not(@embedFieldName)]").nodelist();
		List<Node> incoming = new ArrayList<Node>();
		for (int i = 0; nl != null && i < nl.getLength(); i++) {
			incoming.add(nl.item(i));
		}
		for (Node n : incoming) {
			n.getParentNode().removeChild(n);
		}
		String sourceLabel = source.getLabel();
		if (sourceLabel == null || sourceLabel.trim().length() == 0) {
			Node attr = source.selectSingleNode("/entry/content/form/@label");
			sourceLabel = attr == null ? "" : attr.getNodeValue();
		}
		String label = RecursiveMFTImporter.uniqueLabel(targetSpaceId, sourceLabel + "副本");
		form.setLabel(label);
		form.setDesc(source.getDesc());
		form.setName(source.getName());
		form.setXmlSchema(source.getXmlSchema());
		form.setClassId(source.getClassId());
		form.setVersion(1);
		form.setSpaceId(targetSpaceId);
		form.setAclLevel(source.getAclLevel());
		form.setPublick(source.getPublick());
		form.setType(source.getType());
		form.setCreatorname(creatorName);
		form.setCreatornum(creatorNum);
		form.setUpdatorname(creatorName);
		form.setUpdatornum(creatorNum);
		form.setLock(0);
		form.setProductId("0");
		form.setKeepRefConstraint(true);
		form.setContent(form.getCurrentContent());
		Form created = (Form) form.getContext().create(form);
		if (created == null) {
			created = form;
		}
		form.getContext().commit();
		// 指向原表单自身的引用改为指向新表单
		String content = created.getContent();
		Map<String, String> mapping = new HashMap<String, String>();
		mapping.put(source.getId(), created.getId());
		String replaced = replace(content, mapping);
		if (content != null && !content.equals(replaced)) {
			created.setContent(replaced);
			created.getContext().partialUpdate(created, "content");
			created.getContext().commit();
		}
		LatestForm.remove(created.getId());
		return created.getId();
	}

	private static String replace(String content, Map<String, String> mapping) {
		if (content == null) {
			return null;
		}
		String result = content;
		for (Map.Entry<String, String> e : mapping.entrySet()) {
			result = result.replace("\"" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
		}
		return result;
	}
}
