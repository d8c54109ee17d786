package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.ItemValidator;
import com.ixsatec.platform.model.exception.ValidationException;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 表单定义（老格式MFT，以&lt;entry&gt;开头）的合法性校验
 */
public class FormValidator implements ItemValidator {

	private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	public void validate(String definition) throws ValidationException {
		if (definition == null || definition.trim().length() == 0) {
			throw new ValidationException("表单定义为空");
		}
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(definition.trim())));
		} catch (Exception ex) {
			throw new ValidationException("表单定义不是有效的XML");
		}
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			Element form = (Element) xpath.evaluate("/entry/content/form", doc, XPathConstants.NODE);
			if (form == null) {
				throw new ValidationException("表单定义缺少/entry/content/form节点");
			}
			String label = form.getAttribute("label");
			if (label.trim().length() == 0) {
				label = xpath.evaluate("/entry/label", doc);
			}
			if (label == null || label.trim().length() == 0) {
				throw new ValidationException("表单标识不能为空");
			}
			NodeList fields = (NodeList) xpath.evaluate("/entry/content/form/fields/field", doc, XPathConstants.NODESET);
			Set<String> names = new HashSet<String>();
			Set<String> labels = new HashSet<String>();
			for (int i = 0; i < fields.getLength(); i++) {
				Element field = (Element) fields.item(i);
				String name = field.getAttribute("name");
				String type = field.getAttribute("type");
				String fieldLabel = field.getAttribute("label");
				if (name.length() == 0) {
					throw new ValidationException("第" + (i + 1) + "个字段没有名称");
				}
				if (!FIELD_NAME.matcher(name).matches()) {
					throw new ValidationException("字段名称“" + name + "”只能包含字母、数字和下划线，且不能以数字开头");
				}
				if (type.length() == 0) {
					throw new ValidationException("字段“" + name + "”没有类型");
				}
				if (TableConstants.isSystemField(name) && !"system".equals(type)) {
					throw new ValidationException("字段名称“" + name + "”是系统字段名");
				}
				if (!names.add(name.toLowerCase())) {
					throw new ValidationException("字段名称“" + name + "”重复");
				}
				if (fieldLabel.length() > 0 && !labels.add(fieldLabel)) {
					throw new ValidationException("字段标签“" + fieldLabel + "”重复");
				}
			}
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ValidationException("表单定义格式错误：" + ex.getMessage());
		}
	}
}
