package com.ixsatec.platform.model.base;

/**
 * 定义类的企业级对象（如表单、工具），其内容是一个XML定义：&lt;content&gt;...&lt;/content&gt;
 */
public class ItemType extends Item {

	private static final long serialVersionUID = 1L;

	private String name;
	private String xmlSchema;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getXmlSchema() {
		return xmlSchema;
	}

	public void setXmlSchema(String xmlSchema) {
		this.xmlSchema = xmlSchema;
	}

	/**
	 * 权限模型中对象类型ID对应的URI模板变量名
	 */
	public static String getItemIdName(Integer itemTypeId) {
		if (itemTypeId == null)
			return null;
		switch (itemTypeId.intValue()) {
		case 1:
			return "spaceId";
		case 2:
			return "formId";
		case 3:
			return "recordId";
		case 5:
			return "areaId";
		default:
			return null;
		}
	}
}
