/*
 * Replaces field markers in an HTML template with content from a form record. A marker is written
 * either as <!(MF(label/path))> or as $MF(label/path)$, and MF matches in any letter case. check()
 * only highlights markers whose label the record's form cannot resolve. process() replaces each
 * marker with output chosen by the field's type and the path. Both methods need setRecord and
 * setTemplate to have been called first.
 */
package com.ixsatec.platform.ext.form.html;

import com.ixsatec.platform.ext.form.Record;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * HTML模板处理
 */
public class HtmlTemplate {
	public static final String START_TAG = "(?:<!\\(|\\$)MF\\(";
	public static final String END_TAG = "\\)(?:\\)>|\\$)";

	/**
	 * Group 1 is the whole marker, group 2 is the label (no slash, angle bracket or dollar), and
	 * group 3 is whatever follows an optional slash, up to the closing delimiter.
	 */
	public static final Pattern p = Pattern.compile("((?:<!\\(|\\$)MF\\(([^/<>\\$]+)/?([^<>\\$]*)\\)(?:\\)>|\\$))",
			Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	/**
	 * process() writes the unescaped text back here, so later calls see the already unescaped
	 * template.
	 */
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
	 * 检测模板 将未知字段标出
	 **/
	public String check() {
		try {
			if (template == null || template.trim().equals("")) {
				return "";
			}

			Matcher m = p.matcher(template);

			StringBuffer sb = new StringBuffer();

			// Known markers are not replaced; appendReplacement and appendTail copy their text
			// unchanged along with the text that surrounds them.
			while (m.find()) {
				String fieldLabel = m.group(2);
				String fieldName = record.getForm().fieldNameByLabel(fieldLabel);

				if (fieldName == null || fieldName.trim().length() == 0) {
					// 未知字段 标记
					m.appendReplacement(sb, "<span title=\"$2不存在\" style=\"background-color:red\">$1</span>");
					continue;
				}
			}

			m.appendTail(sb);

			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 处理模板
	 */
	public String process(boolean ignoreHtmlField) {
		try {
			if (template == null || template.trim().equals("")) {
				return "";
			}

			// Turns escaped markers such as &lt;!(MF(x))&gt; back into real angle brackets so the
			// pattern can match them.
			template = template.replaceAll("&lt;", "<");
			template = template.replaceAll("&gt;", ">");
			
			Matcher m = p.matcher(template);
			StringBuffer sb = new StringBuffer();

			while (m.find()) {
				try {
					String fieldLabel = m.group(2);
					String xpath = m.group(3);
					String fieldName = record.getForm().fieldNameByLabel(fieldLabel);

					if (fieldName == null || fieldName.trim().length() == 0) {
						// 未知字段 输出空
						m.appendReplacement(sb, "");
						continue;
					}

					// A path ending in label or input emits a placeholder div instead of the field
					// value, whatever the field type.
					if (xpath != null) {
						/* MF(标签名称/input) 输出 <div name=\""+字段名称+"\"/> */
						if (xpath.endsWith("label")) {
							m.appendReplacement(sb, "<div type=\"label\" value=\"" + fieldLabel + "\"/>");
							continue;
						} else if (xpath.endsWith("input")) {
							m.appendReplacement(sb, "<div name=\"" + fieldName + "\"/>");
							continue;
						}
					}

					// 字段值处理
					String fieldType = record.getForm().fieldType(fieldName);

					if ("webpage".equals(fieldType) || "webpage2".equals(fieldType)
							|| "comment".equals(fieldType)) {
						// 以下几种字段的内容不处理
						m.appendReplacement(sb, "");
						continue;
					} else if ("html".equals(fieldType)) {
						// When ignoreHtmlField is true, it takes precedence over a url path.
						if (ignoreHtmlField == true) {
							// html分键字段不处理
							m.appendReplacement(sb, "");
							continue;
						} else if (xpath != null
								&& xpath.endsWith("url")) {
							// html分键字段地址
							String value = "/magicflu/service/s/"
									+ record.getForm().getSpaceId() + "/forms/"
									+ record.getForm().getId() + "/records/"
									+ record.getId() + "/view/"
									+ fieldName;

							m.appendReplacement(sb, value);
							continue;
						}
						m.appendReplacement(
								sb,
								record.getAttachmentContent(fieldName) == null ? ""
										: Matcher.quoteReplacement(record.getAttachmentContent(fieldName)));
						continue;
					} else if ("attachment".equals(fieldType)
							|| "image".equals(fieldType)) {
						// 根据附件类型处理
						if (xpath != null) { // 只处理带路径的附件标签
							// The stored value is parsed as XML, and the path is then evaluated
							// against it as an XPath expression.
							try {
								String value = getValue(fieldName);
								DocumentBuilderFactory factory = DocumentBuilderFactory
										.newInstance();
								factory.setNamespaceAware(false);
								factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								DocumentBuilder builder = factory
										.newDocumentBuilder();
								Document document = builder
										.parse(new InputSource(new StringReader(
												value)));

								value = "";
								// 取附件下载地址或播放地址
									if (xpath.endsWith("url")
											|| xpath.endsWith("url4download")) {
									
									// A path ending in url4download also ends in download, so only
									// a path ending in exactly url gets the play context.
									String context = xpath.endsWith("url") ? "play"
											: "download";
									
									// Example: for the path files/attachment2/url the
									// second-to-last segment becomes entry2, so the XPath
									// /feed/entry2/id is evaluated.
									String[] parts = xpath.split("/");
									xpath = "/feed/"
													+ parts[parts.length - 2]
															.replaceFirst(
																	"attachment",
																	"entry")
													+ "/id";
									value = "/magicflu/service/s/"
											+ record.getForm().getSpaceId()
											+ "/forms/"
											+ record.getForm().getId()
											+ "/records/" + record.getId()
											+ "/" + fieldName + "/attachments/"
											+ context + "/"
											+ XPathAPI.eval(document, xpath).str();
								} else {
									value = XPathAPI.eval(document, xpath)
											.str();
								}
								
								m.appendReplacement(sb, value);
								continue;
							} catch (Exception ex) {
								// Any parse or XPath error blanks only this marker.
								m.appendReplacement(sb, "");
								continue;
							}
						} else {
							m.appendReplacement(sb, "");
							continue;
						}
					} else if ("dropdown_list".equals(fieldType)) {
						// 下拉框 输出文本字段内容
						Integer value = 0;
						// If the stored value is missing or not an integer, option 0 is looked up.
						try {
							value = Integer.decode(getValue(fieldName));
						} catch (Exception ex) {
							
						}
						m.appendReplacement(sb,
								record.getForm().dropdownOption(fieldName, value));
						continue;
					} else if ("tree".equals(fieldType)) {
						// 数级结构字段 输出文本字段内容
						String value = getValue(fieldName);
						if ("true".equals(record.getForm().fieldAttr(
								fieldName, "fullpath"))) {
							value = record.getForm().treeNodePath(fieldName,
									value);
						} else {
							value = record.getForm().treeNodeValue(fieldName,
									value);
						}
						
						if(value == null) {
							value = "";
						}

						m.appendReplacement(sb, value);
						continue;
					} else if ("number".equals(fieldType)) {
						// 数字字段 输出文本字段内容
						String value = getValue(fieldName);
						// Maps this exact zero notation to 0 before truncation.
						if ("0E-10".equals(value)) {
							value = "0";
						}

						String pointNum = record.getForm().fieldAttr(fieldName,
								"pointnum");
						int pn = Integer.parseInt(pointNum);

						// 去除多余小数
						int pp = value.indexOf(".");
						// Example: with value 12.3456 and pointnum 2, pp is 2 and the cut is at 5,
						// giving 12.34. With pointnum 0 the cut is at 2, giving 12 with no dot.
						if (pp > -1 && pp + pn < value.length()) {
							value = value.substring(0,
									value.indexOf(".")
											+ (pn == 0 ? -1 : pn) + 1);
						}

						m.appendReplacement(sb, value);

						continue;
					}

					// 输出文本字段内容
					m.appendReplacement(sb, Matcher.quoteReplacement(getValue(fieldName)));
				} catch (Exception ex) {
					// An error inside one marker blanks that marker, and processing continues with
					// the next one.
					m.appendReplacement(sb, "");
				}
			}

			m.appendTail(sb);
			
			String r = sb.toString();
			return r;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Maps the form field to its table column in the record data; a missing entry or any error
	 * yields an empty string.
	 */
	protected String getValue(String fieldName) {
		try {
			return record.getData()
					.get(record.getForm().tableFieldName(fieldName)).toString();
		} catch (Exception ex) {
			return "";
		}
	}
}
