/*
 * Reads a CSV file with a header row, checks the header names, and infers a field type for each
 * column from its values so a form can be generated from it. process() must run first: it reads
 * the header, validates it, then scans every row to settle each column's type and keep up to three
 * sample values, closing the data source when done. buildStringOut() then renders those types and
 * samples as an <itemlist> XML string. buildStringOutForm() fills $tree_…$ and $dropdownlist_…$
 * placeholders in the form description, and each placeholder reopens the file named by csvfilename
 * and rereads it in full.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.exchange.importe.MappingResult;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.exception.ItemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class CSVFormGen {

	/**
	 * Source of the CSV stream; process() closes it and readerReset() swaps in a new one opened
	 * from csvfilename.
	 */
	private CSVDataSource dataSource;

	private Form targetForm;
	private CsvMapReader reader;
	/**
	 * Header names; every per-column array below is indexed the same way as this one.
	 */
	private String[] csvHead;
	/**
	 * Inferred type per column, parallel to csvHead: normal (only while scanning), text, number,
	 * date, webpage, multiline_text or tree.
	 */
	private String[] csvHeadType;
	private String[] generalHead;
	private String[] treeField;
	private String[] dropdownField;
	/**
	 * Sample values as [row][column], holding at most maxcsvlength rows.
	 */
	private String[][] csvExample;
	private int maxcsvlength = 3; // 表单输出数据实例数
	/**
	 * Count of data rows read by extractType(), used to cap how many samples buildStringOut()
	 * writes.
	 */
	private int csvlength;

	private CellProcessor[] processors;

	private Connection con;
	private String user;
	private String csvfilename;
	private String userNo;
	private String formDes;
	private boolean ignoreUnqiue = true;
	private boolean force = false;
	private boolean noUserFields = false;
	private Progress progress;
	private boolean canceled = false;
	private boolean pause = true;
	private Logger logger;

	protected boolean keepTime = false;
	private AttachmentImportListener beforeInsertListener;
	private boolean ignoreSystemFields = true;
	private boolean ignoreCheckers = false;
	private Map<String, CellProcessor> customProcessors = new HashMap<>();
	private List<String> ignoredFields = new ArrayList<>();
	private MappingResult mappingResult;

	public boolean isKeepTime() {
		return keepTime;
	}

	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	public Map<String, CellProcessor> getCustomProcessors() {
		return customProcessors;
	}

	public void setCustomProcessors(Map<String, CellProcessor> customProcessors) {
		this.customProcessors = customProcessors;
	}

	public boolean isNoUserFields() {
		return noUserFields;
	}

	public void setNoUserFields(boolean noUserFields) {
		this.noUserFields = noUserFields;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public MappingResult getMappingResult() {
		return mappingResult;
	}

	public void setMappingResult(MappingResult mappingResult) {
		this.mappingResult = mappingResult;
	}

	public List<String> getIgnoredFields() {
		return ignoredFields;
	}

	public void setIgnoredFields(List<String> ignoredFields) {
		this.ignoredFields = ignoredFields;
	}

	public boolean isIgnoreSystemFields() {
		return ignoreSystemFields;
	}

	public void setIgnoreSystemFields(boolean ignoreSystemFields) {
		this.ignoreSystemFields = ignoreSystemFields;
	}

	public boolean isIgnoreCheckers() {
		return ignoreCheckers;
	}

	public void setIgnoreCheckers(boolean ignoreCheckers) {
		this.ignoreCheckers = ignoreCheckers;
	}

	public AttachmentImportListener getBeforeInsertListener() {
		return beforeInsertListener;
	}

	public void setBeforeInsertListener(AttachmentImportListener beforeInsertListener) {
		this.beforeInsertListener = beforeInsertListener;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	/**
	 * Opens the reader with the data source's declared encoding; if none is set or the reader
	 * cannot be built with it, it falls back to the platform default charset.
	 */
	public CSVFormGen(CSVDataSource dataSource,  String user,
					  String userNo) {
		this.dataSource = dataSource;
		this.targetForm = targetForm;
		this.con = con;
		this.user = user;
		this.userNo = userNo;
		try {
			if (dataSource.getEncoding() == null) {
				throw new RuntimeException("Unknown Encoding");
			}
			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream(), dataSource.getEncoding()),
					CsvPreference.EXCEL_PREFERENCE);

		} catch (Exception e) {
			// try default encoding for any exception
			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream()),
					CsvPreference.EXCEL_PREFERENCE);
		}
	}

	/**
	 * Runs header extraction, header checks and type inference in that order, since each step
	 * reads what the one before filled in. Any failure is rethrown as an ItemException with the
	 * same message, and the finally block notifies the listener and closes the data source on
	 * success and failure alike. The elapsed time in milliseconds is printed to standard output.
	 */
	public void process() {
		long start = System.currentTimeMillis();
		try {
			extractValidHeads();
			checkHead();
			extractType();
		} catch (Exception e) {
			e.printStackTrace();
			throw new ItemException(e.getMessage());
		} finally {
			if (beforeInsertListener != null) {
				beforeInsertListener.finish();
			}
			dataSource.close();
		}
		System.out.println(System.currentTimeMillis() - start);

	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Progress getProcess() {
		return progress;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isIgnoreUnqiue() {
		return ignoreUnqiue;
	}

	public void setIgnoreUnqiue(boolean ignoreUnqiue) {
		this.ignoreUnqiue = ignoreUnqiue;
	}

	protected void extractValidHeads() {
		try {
			csvHead = reader.getCSVHeader(dataSource.getStartLine());
			// Rejects both a missing header and a header with no columns.
			if (csvHead == null) {
				throw new ItemException("无法找到CSV表头，请确保CSV有表头或者开始行设置正确");
			}
			if (csvHead.length < 1) {
				throw new ItemException("无法找到对应列");
			}

		} catch (Exception e) {
			throw new ItemException("本系统只支持基本样式的Excel,您输入的Excel的内容不符合规范，请检查您的内容后再尝试，可能导致问题的原因有：使用了隐藏列，合并单元格，复合表头等等");
		}
	}

	/**
	 * Rejects the header if two names are equal, if a name contains any of the listed punctuation
	 * or a line break, or if a name is longer than 20 characters. Equality is exact and
	 * case-sensitive, and blank names may repeat: two columns both named Price fail, while two
	 * empty or space-only names pass. Failures are reported as an ItemException carrying the
	 * original message.
	 */
	protected void checkHead() {
		try {
			// check duplicate fields
			for (int i = 0; i < csvHead.length; i++) {
				for (int j = i + 1; j < csvHead.length; j++) {
					if (csvHead[i].equals(csvHead[j]) && (!csvHead[i].trim().equals(""))) {
						throw new ItemException("数据表头有重复的字段，不能进行操作，请处理后再尝试操作。");
					}
				}
					String value = csvHead[i];
					if (value.indexOf('%') != -1 || value.indexOf('^') != -1 || value.indexOf('!') != -1 || value.indexOf('@') != -1
							|| value.indexOf('#') != -1 || value.indexOf(',') != -1 || value.indexOf('(') != -1 || value.indexOf(')') != -1
							|| value.indexOf('\"') != -1 || value.indexOf('&') != -1 || value.indexOf('<') != -1 || value.indexOf('>') != -1
							|| value.indexOf('\'') != -1 || value.indexOf('$') != -1 || value.indexOf('\\') != -1 || value.indexOf('?') != -1
							|| value.indexOf('{') != -1 || value.indexOf('}') != -1 || value.indexOf('[') != -1 || value.indexOf(']') != -1
							|| value.indexOf('`') != -1 || value.indexOf('=') != -1 || value.indexOf('~') != -1 || value.indexOf('\n') != -1
							|| value.indexOf(':') != -1 || value.indexOf('\'') != -1
							) {
						throw new ItemException("数据表头不能包含特殊字符 ，请处理后再尝试操作。");
					}
					// Length counts UTF-16 chars, so a 21-character name fails whatever its
					// script.
					if (value.length() > 20) {
						throw new ItemException("数据表头长度不能超过20个字符。");
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ItemException(e.getMessage());
		}
	}

	/**
	 * Sets each column's type by folding buildProcessors() over every value in that column, row by
	 * row, and records the first maxcsvlength rows as samples. Columns with a blank header are
	 * skipped, so their type stays at the initial value and ends up as text. For example, a column
	 * holding 12 then 3.5 stays number, while 12 then abc turns into text.
	 */
	protected void extractType() {
		try {
			csvHeadType = new String[csvHead.length];
			// Sized for the full sample count even if the file has fewer rows; unused rows stay
			// null and are never written because buildStringOut() stops at csvlength.
			csvExample = new String[maxcsvlength][csvHead.length];
			for (int i = 0; i < csvHead.length; i++) {
				csvHeadType[i] = "normal";
			}

			Map<String, ? super Object> line = null;
			makeProcessors();
			int iCount = 0;
			while ((line = reader.read(csvHead, processors)) != null) {
				for (int i = 0; i < csvHead.length; i++) {
					if (!csvHead[i].trim().equals("")) {
						// A missing or null cell is treated as an empty string, which leaves the
						// column's type unchanged.
						String strValue = line.get(csvHead[i]) == null ? "" : line.get(csvHead[i]).toString();
						csvHeadType[i] = buildProcessors(strValue, csvHeadType[i]);
						if (iCount < maxcsvlength) {
							csvExample[iCount][i] = strValue;
						}
					}

				}
				iCount++;
			}
			csvlength = iCount;
			// A column still at normal saw only blank values, and is reported as text.
			for (int i = 0; i < csvHead.length; i++) {
				if (csvHeadType[i] == "normal") {
					csvHeadType[i] = "text";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ItemException(
					"本系统只支持基本样式的Excel,您输入的Excel的内容不符合规范，请检查您的内容后再尝试，可能导致问题的原因有：使用了隐藏列，合并单元格，复合表头等等");
		}
	}

	/**
	 * Builds one null entry per header column so the processor array lines up with csvHead.
	 */
	protected void makeProcessors() {
		// No cell processor is set for any column; values are read as they are

		List<CellProcessor> tmp = new ArrayList<>();
		for (String fieldLabel : csvHead) {

			tmp.add(null);

		}
		processors = tmp.toArray(new CellProcessor[tmp.size()]);

	}

	/**
	 * Merges the type suggested by one value with the column's type so far (strSource).
	 * multiline_text is final, and a blank value changes nothing. The checks run in a fixed order,
	 * so a value matching several tests takes the first: a 40-character value starting with http
	 * is webpage, not multiline_text. multiline_text and tree are returned at once whatever the
	 * column was before. Otherwise a column still at normal takes the new type, a matching type is
	 * kept, and any conflict yields text; for example number then date gives text.
	 */
	protected String buildProcessors(String strValue, String strSource) {
		String strType = "normal";

		if (strSource.equals("multiline_text")) {
			return strSource;
		} else if (strValue.trim().equals("")) {
			return strSource;
		} else if (isNumber(strValue)) {
			strType = "number";
		} else if (isDate(strValue)) {
			strType = "date";
		} else if (isUrl(strValue)) {
			strType = "webpage";
		} else if (isTextArea(strValue)) {
			return "multiline_text";
		} else if (isTree(strValue)) {
			return "tree";
		} else {
			strType = "normal";
		}
		if (strSource == "normal") {
			return strType;
		} else if (strType == strSource) {
			return strType;
		} else {
			return "text";
		}

	}

	/**
	 * A value containing // is never a tree, so URL-like text does not count; any other value with
	 * a slash, such as A/B, does.
	 */
	private boolean isTree(String strValue) {
		if (strValue.indexOf("//") > -1) {
			return false;
		}
		if (strValue != null && strValue.indexOf("/") > -1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Emits one <item> per column with a non-blank header, carrying its type and name, with up to
	 * min(csvlength, maxcsvlength) <itemvalue> samples; with 2 data rows each item gets 2 samples.
	 * Needs process() to have run. Names and samples go through exchangeForWrite() and then
	 * escapeXml(), so they cannot close the single-quoted attributes.
	 */
	public String buildStringOut() {

		String strReturn = "<itemlist>";
		int exampleint = (int) (csvlength > maxcsvlength ? maxcsvlength : csvlength);
		for (int i = 0; i < csvHead.length; i++) {
			if (!csvHead[i].trim().equals("")) {
				strReturn += "<item type='" + csvHeadType[i] + "' value='" + escapeXml(exchangeForWrite(csvHead[i])) + "'>";
				for (int j = 0; j < exampleint; j++) {
					strReturn += "<itemvalue value ='" + escapeXml(exchangeForWrite(csvExample[j][i])) + "'/>";

				}
				strReturn += "</item>";
			}
		}
		strReturn += "</itemlist>";
		return strReturn;
	}

	/**
	 * Turns the &#44; entity back into a comma and replaces every apostrophe with a space; neither
	 * pattern holds a regex metacharacter, so replaceAll matches them literally.
	 */
	public String exchangeForWrite(String strIn) {
		String strReturn = strIn.replaceAll("&#44;", ",");
		strReturn = strReturn.replaceAll("'", " ");
		return strReturn;
	}

	/**
	 * Replaces the five XML special characters with entities so the text can sit inside an
	 * attribute or element; every other character passes unchanged.
	 */
	private static String escapeXml(String strIn) {
		StringBuilder sb = new StringBuilder(strIn.length());
		for (int i = 0; i < strIn.length(); i++) {
			char c = strIn.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits each ]]> across two CDATA sections so the value cannot end the enclosing section
	 * early.
	 */
	private static String escapeCData(String strIn) {
		return strIn.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Replaces each $tree_NAME$ and $dropdownlist_NAME$ placeholder in formDes with markup built
	 * from column NAME, the name being the text between the prefix and the next $. Searching runs
	 * over the unchanged formDes while replacements go into a copy, so inserted markup is never
	 * scanned again, and replace() swaps every occurrence of a token at once. formDes and
	 * csvfilename must be set first. For example, $tree_Region$ gives iLeft at the first $, skips
	 * the six-character prefix and takes Region as the name.
	 */
	public String buildStringOutForm() {
		int iLen = 0;
		String strFormReturn = formDes;
		while (formDes.indexOf("$tree_", iLen) != -1) {
			int iLeft = formDes.indexOf("$tree_", iLen);
			// A closing $ is required after the name; the search resumes just past it.
			int iRight = formDes.indexOf("$", iLeft + 6);
			String strName = formDes.substring(iLeft + 6, iRight);
			String strReplace = getTreeString(strName);
			strFormReturn = strFormReturn.replace("$tree_" + strName + "$", strReplace);
			iLen = iRight + 1;
		}
		iLen = 0;
		while (formDes.indexOf("$dropdownlist_", iLen) != -1) {
			int iLeft = formDes.indexOf("$dropdownlist_", iLen);
			// The dropdown prefix is fourteen characters long.
			int iRight = formDes.indexOf("$", iLeft + 14);
			String strName = formDes.substring(iLeft + 14, iRight);
			String strReplace = getDropDownString(strName);
			strFormReturn = strFormReturn.replace("$dropdownlist_" + strName + "$", strReplace);
			iLen = iRight + 1;
		}
		return strFormReturn;
	}

	public void readerReset() {
		try {
		File filecvstmp = new File(csvfilename);
		InputStream iscsvtmp = new FileInputStream(filecvstmp);
		dataSource.close();
		dataSource = new CSVDataSource(iscsvtmp);
		dataSource.setStartLine(1);
		dataSource.setEncoding("UTF-8");
		dataSource = dataSource;
			if (dataSource.getEncoding() == null) {
				throw new RuntimeException("Unknown Encoding");
			}

			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream(), dataSource.getEncoding()),
					CsvPreference.EXCEL_PREFERENCE);

		} catch (Exception e) {
			// try default encoding for any exception
			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream()),
					CsvPreference.EXCEL_PREFERENCE);
		}
	}

	/**
	 * Collects the distinct values of one column in first-seen order and renders them as <option>
	 * elements after a leading placeholder with id 0. Ids run from 1 in that order and the first
	 * value is marked default; values A, B, A give A as id 1 (default) and B as id 2. Missing
	 * cells count as an empty value and become an option too.
	 */
	public String getDropDownString(String strFieldName) {
		readerReset();
		extractValidHeads();
		String strReturn = "<option id=\"0\" value=\"请选择...\"/>";
		List<String> strlistField = new ArrayList<>();
		int iCount = 0;
		try {
			Map<String, ? super Object> line = null;
			makeProcessors();
			while ((line = reader.read(csvHead, processors)) != null) {
				String strValue = line.get(strFieldName) == null ? "" : line.get(strFieldName).toString();
				// Values of 51 characters or more are rejected, so 50 is the longest accepted.
				if (strValue.length() >= 51) {
					throw new ItemException("超过最大长度50，无法导入。");
				}
				// indexOf keeps the list free of duplicates, at a linear scan per row.
				int fieldId = strlistField.indexOf(strValue);
				if (fieldId == -1) {
					strlistField.add(strValue);
				}

			}
			iCount = 0;
			for (String strValue : strlistField) {
				if (iCount == 0) {
					strReturn += "<option value =\"" + escapeXml(strValue) + "\" id=\"" + String.valueOf(iCount + 1)
							+ "\"  default=\"true\"/>";
				} else {
					strReturn += "<option value =\"" + escapeXml(strValue) + "\" id=\"" + String.valueOf(iCount + 1) + "\" />";
				}
				iCount++;
			}
			return strReturn;
		} catch (Exception e) {
			throw new ItemException("字段 " + strFieldName + " 有部分数据不符合下拉列表字段的要求或超过最大长度50，无法导入。");
		} finally {
			// Closes the reopened source whether or not the scan succeeded.
			dataSource.close();
		}

	}

	// Builds the tree field's <coding> and <definition> blocks from the column's slash-separated paths
	public String getTreeString(String strFieldName) {
		// Nodes live in two parallel lists: index 0 is the field name as root with parent -1 and
		// coding 0, and each later entry stores its parent's coding. A node's own coding is its
		// parent's coding plus - and its list index, and iCount always equals the index of the
		// last entry added.
		readerReset();
		extractValidHeads();
		String strReturn = "";
		String strCode = "";
		String strDef = "";
		List<String> strlistField = new ArrayList<>();
		List<String> strlistParent = new ArrayList<>();
		strlistField.add(strFieldName);
		strlistParent.add("-1");
		int iCount = 0;
		try {
			Map<String, ? super Object> line = null;
			makeProcessors();
			while ((line = reader.read(csvHead, processors)) != null) {
				String strValue = line.get(strFieldName) == null ? "" : line.get(strFieldName).toString();
				// Each row's value is a path; a leading slash is dropped, blank segments are
				// skipped, and strParent, the coding of the current node, starts at the root.
				if (strValue.startsWith("/")) {
					strValue = strValue.substring(1);
				}
				String[] strValueList = strValue.split("/");
				String strParent = "0";
				for (int i = 0; i < strValueList.length; i++) {
					if (!strValueList[i].trim().equals("")) {
						int fieldId = strlistField.indexOf(strValueList[i]);
						// For field Area with rows A/B and A/C: A gets index 1 under 0, B index 2
						// under 0-1, then row two finds A with parent 0, moves to 0-1, and adds C
						// as index 3 under 0-1.
						if (fieldId == -1) {
							strlistField.add(strValueList[i]);
							strlistParent.add(strParent);
							iCount++;
							strParent = strParent + "-" + String.valueOf(iCount);
						} else {
							// A segment equal to the field name maps back to the root.
							if (strlistParent.get(fieldId).equals("-1")) {
								strParent = "0";
							} else {
								// The first entry with this name sits under another parent, so
								// later entries are searched for the same name under the current
								// one; the last match is reused, otherwise a new node is added
								// here. For example, A/X then B/X gives two separate X nodes.
								if (!strlistParent.get(fieldId).equals(strParent)) {
									int tempfieldId = fieldId;
									for (int ni = fieldId; ni < strlistField.size(); ni++) {
										if (strValueList[i].equals(strlistField.get(ni))
												&& strlistParent.get(ni).equals(strParent)) {
											tempfieldId = ni;
										}
									}
									if (tempfieldId != fieldId) {
										strParent = strlistParent.get(tempfieldId) + "-" + String.valueOf(tempfieldId);
									} else {
										strlistField.add(strValueList[i]);
										strlistParent.add(strParent);
										iCount++;
										strParent = strParent + "-" + String.valueOf(iCount);
									}
								} else {
									strParent = strlistParent.get(fieldId) + "-" + String.valueOf(fieldId);
								}
							}
						}
					}
				}
			}
			iCount = 0;
			// The coding block is a flat comma-separated list of index, name, coding triples
			// starting with the root as 0, name, 0; the Area example gives
			// 0,Area,0,1,A,0-1,2,B,0-1-2,3,C,0-1-3.
			strCode += "<coding><![CDATA[0," + escapeCData(strlistField.get(0)) + ",0";
			strCode += getChildCode("0", strlistField, strlistParent);
			strCode += "]]></coding>";
			// The definition block nests the same nodes as <li>/<ul> markup, with the root marked
			// against drag, delete and rename.
			strDef += "<definition><![CDATA[<li nodeId=\"0\" coding=\"0\" noDrag=\"true\" noSiblings=\"true\" noDelete=\"true\" noRename=\"true\"><a class=\"\" href=\"#\">"
					+ escapeXml(strlistField.get(0)) + "</a><ul>";
			strDef += getChildDef("0", strlistField, strlistParent);
			strDef += "</ul></li>]]></definition>";
			strReturn += strCode + strDef;
			return strReturn;
		} catch (Exception e) {
			throw new ItemException("字段 " + strFieldName + " 不符合树形字段的要求，无法导入。");
		} finally {
			dataSource.close();
		}

	}

	/**
	 * Writes every entry whose stored parent equals strParent as an <li> with its coding and
	 * index, then recurses with that coding, so the output follows the tree depth-first in list
	 * order. Each node visited costs a full scan of the parent list.
	 */
	private String getChildDef(String strParent, List<String> strlistField, List<String> strlistParent) {
		int iCount = 0;
		String strReturn = "";
		for (String strValue : strlistParent) {
			if (strValue.equals(strParent)) {
				strReturn += "<li coding=\"" + strParent + "-" + String.valueOf(iCount) + "\" nodeid=\""
						+ String.valueOf(iCount) + "\"><a class=\"\" href=\"#\">" + escapeXml(strlistField.get(iCount))
						+ "</a><ul>";
				strReturn += getChildDef(strParent + "-" + String.valueOf(iCount), strlistField, strlistParent);
				strReturn += "</ul></li>";
			}
			iCount++;
		}
		return strReturn;
	}

	/**
	 * Same depth-first walk as getChildDef(), appending ,index,name,coding for each child instead
	 * of markup.
	 */
	private String getChildCode(String strParent, List<String> strlistField, List<String> strlistParent) {
		int iCount = 0;
		String strReturn = "";
		for (String strValue : strlistParent) {
			if (strValue.equals(strParent)) {
				strReturn += "," + String.valueOf(iCount) + "," + escapeCData(strlistField.get(iCount)) + "," + strParent + "-"
						+ String.valueOf(iCount);
				strReturn += getChildCode(strParent + "-" + String.valueOf(iCount), strlistField, strlistParent);
			}
			iCount++;
		}
		return strReturn;
	}

	/**
	 * Values longer than 30 characters count as multi-line text; a 31-character value qualifies, a
	 * 30-character one does not.
	 */
	private Boolean isTextArea(String value) {
		if (value.length() > 30) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the first four characters of the trimmed value with http ignoring case, so https
	 * and HTTP also match; values shorter than four characters make substring throw and are
	 * answered false.
	 */
	private Boolean isUrl(String value) {
		try {
			if (value.trim().substring(0, 4).toLowerCase().equals("http")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Anything Double.parseDouble accepts counts, including surrounding whitespace, exponents such
	 * as 1e3, NaN and Infinity.
	 */
	private Boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
			return false;
		}

		return true;
	}

	/**
	 * A new formatter is built per call; parse only needs the start of the value to match the
	 * pattern, so trailing text after a matching prefix still counts as a date.
	 */
	private Boolean isDate(String value) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd", Locale.ENGLISH);
			df.parse(value);
		} catch (ParseException e) {
			return false;
		}
		return true;
	}

	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}

	public String getFormDes() {
		return formDes;
	}

	public void setFormDes(String formDes) {
		this.formDes = formDes;
	}

	public String getCsvfilename() {
		return csvfilename;
	}

	public void setCsvfilename(String csvfilename) {
		this.csvfilename = csvfilename;
	}

}
