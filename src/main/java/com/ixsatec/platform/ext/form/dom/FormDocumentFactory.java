package com.ixsatec.platform.ext.form.dom;

import com.ixsatec.platform.ext.form.Form;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 表单DOM对象池的工厂：以表单为键，解析表单内容得到DOM（/entry/content/form/...）
 */
public class FormDocumentFactory extends BaseKeyedPoolableObjectFactory {

	@Override
	public Object makeObject(Object key) throws Exception {
		Form form = (Form) key;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader("<entry>" + form.getContent() + "</entry>")));
	}

	@Override
	public boolean validateObject(Object key, Object obj) {
		return obj instanceof Document;
	}
}
