/*
 * Fills placeholders written as <!(MF(label/option))> or $MF(label/option)$ in an HTML template
 * with values taken from a Record. Both setTemplate and setRecord must be called before check or
 * process. Each of those methods scans the template with the shared pattern p and rewrites matches
 * through appendReplacement. check only flags placeholders whose label matches no form field,
 * while process chooses the output by field type, reads raw values through getValue and escapes
 * plain text with escapeHtml. A blank template or an outer exception yields an empty string.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class HtmlTemplate {
	// 模板标志: <!(MF(1/2))> 或 $MF(1/2)$
	// 分组1为整个标记, 分组2为字段标签, 分组3为选项
	public static final String START_TAG = "(?:<!\\(|\\$)MF\\(";
	public static final String END_TAG = "\\)(?:\\)>|\\$)";
	/**
	 * Group 1 is the whole marker, group 2 is the label (no slash, angle bracket or dollar) and
	 * group 3 is the option after an optional slash, so "$MF(Name/input)$" gives "Name" and
	 * "input"; group 3 is an empty string rather than null when no option is given, and matching
	 * ignores case.
	 */
	public static final Pattern p = Pattern.compile("((?:<!\\(|\\$)MF\\(([^/<>\\$]+)/?([^<>\\$]*)\\)(?:\\)>|\\$))",Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);

	private String template;
	private Record record;

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Wraps each unknown-label marker in a red span whose title names the label ($1 and $2 refer
	 * to the pattern groups); markers with known labels get no appendReplacement call, so
	 * appendTail copies them unchanged.
	 */
	public String check() {
		try {
			if (this.template != null && !this.template.trim().equals("")) {
				Matcher m = p.matcher(this.template);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					String fieldLabel = m.group(2);
					String fieldName = this.record.getForm().fieldNameByLabel(fieldLabel);
					if (fieldName == null) {
						m.appendReplacement(sb, "<span title=\"$2不存在\" style=\"background-color:red\">$1</span>");
					} 
				}
				m.appendTail(sb);
				return sb.toString();
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";

	}

	public String process(boolean ignoreHtmlField) {
		try {
			if (this.template != null && !this.template.trim().equals("")) {
				// 处理特殊字符
				template = template.replaceAll("&lt;", "<");
				template = template.replaceAll("&gt;", ">");
				Matcher m = p.matcher(this.template);
				StringBuffer sb = new StringBuffer();
				while (m.find()) {
					try {
						String fieldLabel = m.group(2);
						String xpath = m.group(3);
						String fieldName = this.record.getForm().fieldNameByLabel(fieldLabel);
						if (fieldName == null) {
							m.appendReplacement(sb, "");
							continue;
						}
						// An option ending in "label" or "input" emits a div placeholder naming
						// the label or the field, whatever the field type.
						if (xpath != null) {
							if (xpath.endsWith("label")) {
								m.appendReplacement(sb, new StringBuilder("<div type=\"label\" value=\"").append(fieldLabel).append("\"/>").toString());
								continue;
							} else if (xpath.endsWith("input")) {
								m.appendReplacement(sb, new StringBuilder("<div name=\"").append(fieldName).append("\"/>").toString());
								continue;
							}
						}
						String fieldType = this.record.getForm().fieldType(fieldName);
						if ("webpage".equals(fieldType) ||"webpage2".equals(fieldType)|| "comment".equals(fieldType)) {
							m.appendReplacement(sb, "");
							continue;
						}
						if ("html".equals(fieldType)) {
							if (ignoreHtmlField) {
								m.appendReplacement(sb, "");
								continue;
							}
							// The "url" option emits a view path built from the space id, form id,
							// record id and field name instead of the stored content.
							if (xpath != null && xpath.endsWith("url")) {
								String value = new StringBuilder("/magicflu/service/s/").append(this.record.getForm().getSpaceId()).append("/forms/").append(this.record.getForm().getId())
								.append("/records/").append(this.record.getId()).append("/view/").append(fieldName).toString();
								m.appendReplacement(sb, value);
								continue;
							}
							// Otherwise the stored attachment text for the field is emitted,
							// quoted so that any $ or backslash in it stays literal.
							m.appendReplacement(sb, this.record.getAttachments().get(fieldName)==null?"":Matcher.quoteReplacement(this.record.getAttachments().get(fieldName)));
							continue;
						}
						// Attachment values are XML feeds, parsed with DOCTYPE declarations
						// refused; a parse or XPath failure blanks the marker.
						if ("attachment".equals(fieldType)) {
							if (xpath != null) {
								try {
									String value = this.getValue(fieldName);
									DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
									factory.setNamespaceAware(false);
									factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
									DocumentBuilder builder = factory.newDocumentBuilder();

									Document document = builder.parse(new InputSource(
											new StringReader(value)));
									value = "";
									// For example, "/feed/attachment[2]/url" becomes the XPath
									// "/feed/entry[2]/id", and that id ends a play link;
									// "url4download" gives a download link, and any other option
									// is evaluated directly as XPath.
									if (xpath.endsWith("url")|| xpath.endsWith("url4download")) {
										String context = xpath.endsWith("url")?"play":"download";
										String[] parts = xpath.split("/");
										xpath = new StringBuilder("/feed/").append(parts[parts.length-2].replaceFirst("attachment", "entry")).append("/id").toString();
										value = new StringBuilder("/magicflu/service/s/").append(this.record.getForm().getSpaceId()).append("/forms/").append(this.record.getForm().getId())
										.append("/records/").append(this.record.getId()).append("/").append(fieldName)
										.append("/attachments/").append(context).append("/").append(XPathAPI.eval(document, xpath).str()).toString();
									} else {
										value = XPathAPI.eval(document, xpath).str();
									}
									m.appendReplacement(sb, value);
									continue;
								} catch (Exception ex) {
									m.appendReplacement(sb, "");
									continue;
								}
							}
							m.appendReplacement(sb, "");
							continue;
						}
						if ("dropdown_list".equals(fieldType)) {
							Integer value = 0;
							try {
								// Integer.decode also accepts hex forms such as "0x1F"; an
								// unparsable value keeps 0 before the option text is looked up.
								value = Integer.decode(this.getValue(fieldName));
							} catch (Exception ex) {
							}
							m.appendReplacement(sb, this.record.getForm().dropdownOption(fieldName, value));
							continue;
						}
						if ("tree".equals(fieldType)) {
							String value = this.getValue(fieldName);
							// Tree fields show the full node path when expansion is set, or else
							// the single node value; a null result becomes empty.
							if (this.record.getForm().treeExpand(fieldName)) {
								value = this.record.getForm().treeNodePath(fieldName, value);
							} else {
								value = this.record.getForm().treeNodeValue(fieldName, value);
							}
							if(value == null)value = "";
							m.appendReplacement(sb, value);
							continue;
						}
						if ("number".equals(fieldType)) {
							//计算列显示小数点位数不正确，输出值中根据字段属性中的设置剪裁小数点后字符
							String value = this.getValue(fieldName);
							// Truncates to the "pointnum" attribute without rounding. For
							// "3.14159" with pointnum 2, pp is 1 and the substring ends at index
							// 4, giving "3.14"; with pointnum 0 it gives "3", without the dot;
							// "3.1" with pointnum 2 is left as it is.
							if("0E-10".equals(value)){
								value="0";
							}
							String pointNum = this.record.getForm().fieldAttr(fieldName, "pointnum");
							int pn = Integer.parseInt(pointNum);
							int pp = value.indexOf(".");
							if(pp > -1 && (pp+pn) < value.length()){
								value = value.substring(0,value.indexOf(".")+(pn==0?-1:pn)+1);
							}
							m.appendReplacement(sb, value);
							continue;
						}
						m.appendReplacement(sb, Matcher.quoteReplacement(escapeHtml(this.getValue(fieldName))));
					} catch (Exception ex) {
						m.appendReplacement(sb, "");
					}
				}
				m.appendTail(sb);
				String r = sb.toString();
				return r;
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";

	}

	/**
	 * Looks up the record data under the table column name for the field; any exception, such as a
	 * null entry, yields an empty string.
	 */
	protected String getValue(String fieldName) {
		try {
			return this.record.getData().get(TableConstants.tableFieldName(fieldName)).toString();
		} catch (Exception ex) {
		}
		return "";

	}

	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b"; null gives "".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
