/*
 * A spreadsheet formula function that turns a record id and a field label into attachment link
 * paths. It takes the form id from the first sheet's name, checks that the labelled field is an
 * attachment or image field, and loads that field's attachment XML for the record. `extract`
 * parses the XML into one path per entry id. With no position, or position 0, all paths are joined
 * by commas and wrapped as `$V(...)$`. Otherwise only the path at that 1-based position is
 * returned, unwrapped.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.RecordPersister;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 根据记录id、字段名称，获取字段存放的附件地址
 */
public class FileURLFunc implements FreeRefFunction {

	public ValueEval evaluate(ValueEval[] args,OperationEvaluationContext ec) {
		int index = 0; 
		// Two arguments keep index at 0, which means all links; a third argument supplies a
		// 1-based position.
		switch (args.length) {
			case 2:
				break;
			case 3:
				index = 2;
				break;
			default:
				return ErrorEval.VALUE_INVALID;
		}
		
		// A reference argument is replaced by its cell value, and an error value is passed back
		// unchanged.
		ValueEval arg = args[0];
		if (arg instanceof RefEval) {
			RefEval re = (RefEval) arg;
			arg = re.getInnerValueEval();
		}
		if (arg instanceof ErrorEval)
			return arg;
		
		ValueEval arg1 = args[1];
		if (arg1 instanceof RefEval) {
			RefEval re = (RefEval) arg1;
			arg1 = re.getInnerValueEval();
		}
		if (arg1 instanceof ErrorEval)
			return arg1;
		
		if (index == 2) {
			ValueEval arg2 = args[2];
			if (arg2 instanceof RefEval) {
				RefEval re = (RefEval) arg2;
				arg2 = re.getInnerValueEval();
			}
			if (arg2 instanceof ErrorEval)
				return arg2;
			if (arg2 instanceof NumberEval){
				try {
					// The cast truncates the number, so 2.9 selects the second link.
					index = (int) ((NumberEval)arg2).getNumberValue(); 
				} catch (Exception ex) {
					index = 0;
				}
			}
		}
		//id 记录id
		String recordId = null;
		//字段的new_label
		String fieldLabel = null;
		if(arg instanceof NumberEval){
			try {
				// Fractions are truncated, so 12.7 gives "12"; a non-number leaves recordId null.
				recordId = String.valueOf((int)((NumberEval)arg).getNumberValue()); 
			} catch (Exception ex) {
			}
		} 
		
		if (arg1 instanceof StringEval) {
			try {
				fieldLabel = ((StringEval)arg1).getStringValue();
			} catch (Exception ex) {
			}
		}
		String value = null;
		// For "orders#2" the form id becomes "orders"; because index1 must be above 0, a name
		// starting with "#" is kept whole.
		String formId = ec.getWorkbook().getSheetName(0);
		int index1 = -1;
		//去掉sheet名称中#及其后的部分
		if ((index1 = formId.indexOf("#")) > 0)
			formId = formId.substring(0, index1);
		try {
			Form form = Form.loadByTableId(formId);
			String fieldName = form.fieldNameByLabel(fieldLabel);
			if(fieldName == null || fieldName.trim().length() == 0)
				return  ErrorEval.VALUE_INVALID;
			String fieldType = form.fieldType(fieldName);
			// Only fields of type attachment or image yield links; any other type is a value
			// error.
			if(!"attachment".equals(fieldType) && !"image".equals(fieldType))
				return  ErrorEval.VALUE_INVALID; 
			
			Record r = new Record(form);
		 
			r.setId(recordId);
			//获取字段附件的xml数据
			String xml = RecordPersister.loadAttachmentXml(r, fieldName);
			StringBuffer sb = new StringBuffer();	
			
			//解析xml，并获取所有的连接名称
			List<String> list = extract(xml, form, fieldName, recordId);
			if( index != 0){
				// With index 2 and three links, the second link is returned; an index past the
				// list's size is a value error.
				if(index <= list.size())
					return new StringEval(list.get(index-1));
				else
					return ErrorEval.VALUE_INVALID;
			}else{
				for(String v : list){
					sb.append(v + ",");
				}
				value = sb.toString();
				// Drops the trailing separator, so "a,b," becomes "a,b".
				if (value.endsWith(",")) {
					value = value.substring(0, value.length() - 1);
				}
			}
			
		} catch (Exception ex) {
			// Any failure while loading or parsing gives the empty marker rather than an error
			// value.
			return new StringEval("$V()$");
		}
		if (value == null || value.length() == 0)
			return new StringEval("$V()$");
		return new StringEval("$V(" + value + ")$");
	}
	
	/**
	 * 解析附件xml，获取所有的连接
	 * @param xmlValue  附件xml
	 * @param form  附件字段所在的表单
	 * @param fieldName  附件字段名
	 * @param recordId  记录id
	 * @return 附件连接列表，解析失败时为空
	 */
	private List<String> extract(String xmlValue,Form form,String fieldName,String recordId) {
		List<String> list = new ArrayList<String>();
		try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setNamespaceAware(false);
				// Documents that declare a DOCTYPE fail to parse, which leaves the list empty.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(
						new StringReader(xmlValue)));
				NodeList nl = XPathAPI.eval(document,
						"/feed/entry/id").nodelist();
				for (int i = 0; i < nl.getLength(); i++) {
				   // The text of each /feed/entry/id node becomes the last segment of its path,
				   // after the space, form, record and field parts.
				   list.add("/magicflu/service/s/" + form.getSpaceId()  + "/forms/" + form.getId() + "/records/"+recordId+"/"+fieldName+"/attachments/play/"+nl.item(i).getTextContent());
				}
			 
		} catch (Exception ex) {
		}
		// If parsing fails partway, only the paths built so far are returned.
		return list;
	}
}
