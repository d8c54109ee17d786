/*
 * Reads a CSV source, checks its header row, scans every data row to guess a type for each column,
 * and renders the columns and sample values as XML-like text. process() must run first, calling
 * extractValidHeads, checkHead and extractType in that order, because each later step reads
 * csvHead and the column arrays set by the earlier ones; buildStringOut then reads csvHeadType,
 * csvExample and csvlength. buildStringOutForm fills the $tree_…$ and $dropdownlist_…$
 * placeholders in formDes, rereading the file at csvfilename once per placeholder. The shared
 * reader is used up by each full pass, so every later pass first rebuilds it through readerReset.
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

	// CSV数据源
	private CSVDataSource dataSource;

	// 目标表单
	private Form targetForm;

	
	// CSV读取
	private CsvMapReader reader;

	// CSV表头
	private String[] csvHead;
	
	//是否保留time
	protected boolean keepTime = false;

	public boolean isKeepTime() {
		return keepTime;
	}

	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	/**
	 * Guessed type per column, at the same index as csvHead.
	 */
	private String[] csvHeadType;
	private String[] generalHead;
	private String[] treeField;
	private String[] dropdownField;
	/**
	 * Sample cell values, maxcsvlength rows by one slot per header column; slots for blank headers
	 * stay null.
	 */
	private String[][] csvExample;
	/**
	 * Caps how many data rows are kept as samples in csvExample and emitted by buildStringOut.
	 */
	private int maxcsvlength = 3;
	/**
	 * Total number of data rows counted by extractType, including rows beyond the sample cap.
	 */
	private int csvlength;

	// 每列的单元格处理器
	private CellProcessor[] processors;

	// 数据库连接
	private Connection con;

	// 用户名
	private String user;
	
	// CSV文件名
	private String csvfilename;

	// 用户编号
	private String userNo;

	// 表单描述
	private String formDes;

	public Map<String, CellProcessor> getCustomProcessors() {
		return customProcessors;
	}

	// 重复数据是否忽略，默认为true
	private boolean ignoreUnqiue = true;

	private boolean force = false;

	// 是否没有用户字段 |用户字段|登陆名|员工编号
	private boolean noUserFields = false;

	
	// 进度设置
	private Progress progress;
	
	// 是否取消
	private boolean canceled = false;

	// 是否暂停
	private boolean pause = true;

	// 日志记录
	private Logger logger;

	// 附件导入监听器
	private AttachmentImportListener beforeInsertListener;

	// 是否忽略系统字段
	private boolean ignoreSystemFields = true;

	// 是否忽略表单中已有的checker
	private boolean ignoreCheckers = false;

	// 自定义的Processors
	private Map<String, CellProcessor> customProcessors = new HashMap<String, CellProcessor>();

	// 忽略的字段
	private List<String> ignoredFields = new ArrayList<String>();

	private MappingResult mappingResult;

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

	public void setBeforeInsertListener(
			AttachmentImportListener beforeInsertListener) {
		this.beforeInsertListener = beforeInsertListener;
	}

	/**
	 * @return the pause
	 */
	public boolean isPause() {
		return pause;
	}

	/**
	 * @param pause
	 *            the pause to set
	 */
	public void setPause(boolean pause) {
		this.pause = pause;
	}

	/**
	 * @param dataSource
	 *            CSV数据源
	 * @param user
	 *            用户名
	 * @param userNo
	 *            用户编号
	 */
	public CSVFormGen(CSVDataSource dataSource,

	String user, String userNo) {
		this.dataSource = dataSource;
		this.targetForm = targetForm;
		this.con = con;
		this.user = user;
		this.userNo = userNo;
		try {
			// A null encoding throws on purpose so that the catch below builds the reader with the
			// platform default charset; an unsupported encoding name ends up on the same fallback
			// path.
			if (dataSource.getEncoding() == null) {// 编码为null
				throw new RuntimeException("Unknown Encoding");

			} else {// 编码不为null
				reader = new CsvMapReader(new InputStreamReader(
						dataSource.getInputStream(), dataSource.getEncoding()),
						CsvPreference.EXCEL_PREFERENCE);
			}
		} catch (Exception ex) {// 编码未知或不可用时使用默认编码
			reader = new CsvMapReader(new InputStreamReader(
					dataSource.getInputStream()), CsvPreference.EXCEL_PREFERENCE);
		}

	}

	/**
	 * 进程处理
	 */
	public void process() {
		// Elapsed milliseconds are printed to standard output at the end.
		long start = System.currentTimeMillis();
		try {

			extractValidHeads();
			
			// checkHead and extractType both read the csvHead array that the previous call sets.
			checkHead();
			extractType();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Every failure reaches the caller as an ItemException carrying the original message,
			// and the finally block still notifies the listener and closes the data source.
			throw new ItemException(ex.getMessage());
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

	/**
	 * 取消处理
	 */
	public void cancel() {
		canceled = true;
	}

	/**
	 * 是否忽略唯一性的验证
	 * 
	 * @return
	 */
	public boolean isIgnoreUnqiue() {
		return ignoreUnqiue;
	}

	public void setIgnoreUnqiue(boolean ignoreUnqiue) {
		this.ignoreUnqiue = ignoreUnqiue;
	}

	/**
	 * 有效表头处理
	 */
	protected void extractValidHeads() {
		try {
			
				// Reads the header row at the data source's configured start line; rows after it
				// are treated as data.
				csvHead = reader
						.getCSVHeader(dataSource.getStartLine());
				if (csvHead == null) {
					throw new ItemException("无法找到CSV表头，请确保CSV有表头或者开始行设置正确");
				}
				if (csvHead.length < 1) {
					throw new ItemException("无法找到对应列");
				}
			
		} catch (Exception ex) {
			// Any exception thrown in the block is replaced by one generic message about
			// unsupported spreadsheet layouts.
			throw new ItemException(
					"本系统只支持基本样式的Excel,您输入的Excel的内容不符合规范，请检查您的内容后再尝试，可能导致问题的原因有：使用了隐藏列，合并单元格，复合表头等等");
		}
	}

	/**
	 * Rejects duplicate, oversized or restricted-character headers; blank headers may repeat
	 * because the duplicate test skips names that trim to empty.
	 */
	protected void checkHead() {
		try {
			for (int i = 0; i < csvHead.length; i++) {
				// Pairwise check: for headers "a","b","a", i=0 and j=2 match and the method
				// throws.
				for (int j = i + 1; j < csvHead.length; j++) {
					if (csvHead[i].equals(csvHead[j])
							&& !csvHead[i].trim().equals("")) {
						throw new ItemException(
								"数据表头有重复的字段，不能进行操作，请处理后再尝试操作。");
					}
				}
				
					String value = csvHead[i];
					// Rejects the header if it contains any character whose code appears in this
					// list.
					if (value.indexOf(37) != -1 || value.indexOf(94) != -1
							|| value.indexOf(33) != -1 || value.indexOf(64) != -1
							|| value.indexOf(35) != -1 || value.indexOf(44) != -1
							|| value.indexOf(40) != -1 || value.indexOf(41) != -1
							|| value.indexOf(34) != -1 || value.indexOf(38) != -1
							|| value.indexOf(60) != -1 || value.indexOf(62) != -1
							|| value.indexOf(39) != -1 || value.indexOf(36) != -1
							|| value.indexOf(92) != -1 || value.indexOf(63) != -1
							|| value.indexOf(123) != -1 || value.indexOf(125) != -1
							|| value.indexOf(91) != -1 || value.indexOf(93) != -1
							|| value.indexOf(96) != -1 || value.indexOf(61) != -1
							|| value.indexOf(126) != -1 || value.indexOf(10) != -1
							|| value.indexOf(58) != -1 || value.indexOf(39) != -1) {
						throw new ItemException(
								"数据表头不能包含特殊字符" + " ，请处理后再尝试操作。");
					}

					// Length is counted in Java chars, so a 20-character header passes and a
					// 21-character one fails.
					if (value.length() > 20) {
						throw new ItemException("数据表头长度不能超过20个字符。");
					}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ItemException(ex.getMessage());
		}

	}

	/**
	 * 类型处理
	 */
	protected void extractType() {
		try {
			// Every column starts as "normal", meaning no non-blank value has been seen yet.
			csvHeadType = new String[csvHead.length];
			csvExample = new String[maxcsvlength][csvHead.length];
			for (int i = 0; i < csvHead.length; i++) {
				csvHeadType[i] = "normal";
			}
			Map<String, ? super Object> line = null;

			makeProcessors();
			int iCount = 0;
			// processors holds one null per header, so each cell is returned without conversion
			// and keyed by its header name.
			while ((line = reader.read(csvHead, processors)) != null) {
				for (int i = 0; i < csvHead.length; i++) {
					// Blank-header columns are neither typed nor sampled, matching buildStringOut,
					// which skips them.
					if (!csvHead[i].trim().equals("")) {
						String strValue = line.get(csvHead[i]).toString();
						// The column type is refined row by row; see buildProcessors for how a new
						// value combines with the type so far.
						csvHeadType[i] = buildProcessors(strValue,
								csvHeadType[i]);
						if (iCount < maxcsvlength) {
							csvExample[iCount][i] = strValue;
						}
					}
				}
				iCount++;
			}
			// Counts rows processed, so buildStringOut can emit fewer samples when the file is
			// short.
			csvlength = iCount;
			for (int i = 0; i < csvHead.length; i++) {
				// Columns with no non-blank value at all become "text"; the == test works because
				// every type stored here is one of the string literals in this class.
				if (csvHeadType[i] == "normal") {
					csvHeadType[i] = "text";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ItemException(
					"本系统只支持基本样式的Excel,您输入的Excel的内容不符合规范，请检查您的内容后再尝试，可能导致问题的原因有：使用了隐藏列，合并单元格，复合表头等等");
		}

	}

	/**
	 * Builds one null processor per header; the array must be as long as csvHead for reader.read
	 * to map each column.
	 */
	protected void makeProcessors() {
		List<CellProcessor> tmp = new ArrayList<CellProcessor>();
		for (String fieldLabel : csvHead) {

			CellProcessor p = null;
			tmp.add(p);
		}
		processors = tmp.toArray(new CellProcessor[0]);
	}

	/**
	 * Combines a new cell value with the type found so far: "multiline_text" and blank values keep
	 * the previous type, "multiline_text" and "tree" win outright, and a conflict becomes "text".
	 * Trace: "12" on "normal" gives "number"; then "abc" gives "normal" against "number", so
	 * "text"; after that, "5" gives "number" against "text", which is still "text".
	 */
	protected String buildProcessors(String strValue, String strSource) {
		String strType = "normal";
		if (strSource.equals("multiline_text")) {
			return strSource;
		}
		if (strValue.trim().equals("")) {
			return strSource;
		}
		// Checks run in this order, so "2020" counts as a number before the date test and a long
		// URL counts as a webpage before the length test.
		if (isNumber(strValue)) {
			strType = "number";
		} else if (isDate(strValue)) {
			strType = "date";
		} else if (isUrl(strValue)) {
			strType = "webpage";
		} else if (isTextArea(strValue)) {
			return "multiline_text";
		} else if (isTree(strValue)) {
			return "tree";
		}
		// The != tests compare identity, which holds here because both operands are always
		// literals returned by this class.
		if ((strSource != "normal") && (strType != strSource)) {
			return "text";
		}
		return strType;

	}

	private boolean isTree(String strValue) {
		// A value such as "a/b/c" is a tree path, but anything containing "//" is not.
		if (strValue.indexOf("//") > -1) {
			return false;
		}
		return (strValue != null && strValue.indexOf("/") > -1);
	}

	public String buildStringOut() {
		String strReturn = "<itemlist>";
		// Emits min(csvlength, maxcsvlength) samples per column; with 2 data rows only 2 itemvalue
		// elements appear.
		int exampleint = csvlength > maxcsvlength ? maxcsvlength : csvlength;
		for (int i = 0; i < csvHead.length; i++) {

			if (!csvHead[i].trim().equals("")) {

				strReturn += "<item type='" + csvHeadType[i] + "' value='"
						+ exchangeForWrite(csvHead[i]) + "'>";
				for (int j = 0; j < exampleint; j++) {
					strReturn += "<itemvalue value ='"
							+ exchangeForWrite(csvExample[j][i]) + "'/>";
				}
				strReturn += "</item>";
			}

		}
		strReturn += "</itemlist>";
		return strReturn;
	}

	public String exchangeForWrite(String strIn) {
		// The "&#44;" sequence is first turned back into a comma, so "a&#44;b<c" ends up as
		// "a,b&lt;c".
		String strReturn = strIn.replaceAll("&#44;", ",");
		// & 须先转义，否则会把后面生成的实体再次转义
		strReturn = strReturn.replaceAll("&", "&amp;");
		strReturn = strReturn.replaceAll("\"", "&quot;");
		strReturn = strReturn.replaceAll("'", "&apos;");
		strReturn = strReturn.replaceAll("<", "&lt;");
		strReturn = strReturn.replaceAll(">", "&gt;");
		return strReturn;
	}

	

	public String buildStringOutForm() {

		int iLen = 0;
		// Markers are searched for in the unchanged formDes while replacements go into a copy, so
		// text inserted by a replacement is never rescanned.
		String strFormReturn = formDes;
		while (formDes.indexOf("$tree_", iLen) != -1) {
			int iLeft = formDes.indexOf("$tree_", iLen);
			int iRight = formDes.indexOf("$", iLeft + 6);
			// The name runs from after the prefix to the next "$": "$tree_Dept$" gives "Dept", and
			// scanning resumes just after that closing "$".
			String strName = formDes.substring(iLeft + 6, iRight);
			String strReplace = getTreeString(strName);
			strFormReturn = strFormReturn.replace("$tree_" + strName + "$",
					strReplace);
			iLen = iRight + 1;
		}
		iLen = 0;
		while (formDes.indexOf("$dropdownlist_", iLen) != -1) {
			int iLeft = formDes.indexOf("$dropdownlist_", iLen);
			int iRight = formDes.indexOf("$", iLeft + 14);
			String strName = formDes.substring(iLeft + 14, iRight);
			String strReplace = getDropDownString(strName);
			strFormReturn = strFormReturn.replace("$dropdownlist_" + strName
					+ "$", strReplace);
			iLen = iRight + 1;
		}
		return strFormReturn;
	}

	public void readerReset() {
		try {
			
				File filecvstmp = new File(csvfilename);
				InputStream iscsvtmp = new FileInputStream(filecvstmp);
				CSVDataSource loader = new CSVDataSource(iscsvtmp);
				loader.setStartLine(1);
				loader.setEncoding("UTF-8");
				dataSource.close();
				dataSource = loader;
			
			if (dataSource.getEncoding() == null) {// 编码为null
				throw new RuntimeException("Unknown Encoding");

			} else {// 编码不为null
				reader = new CsvMapReader(new InputStreamReader(
						dataSource.getInputStream(), dataSource.getEncoding()), CsvPreference.EXCEL_PREFERENCE);
			}
		} catch (Exception ex) {// 出错时使用默认编码读取当前数据源
			// On any failure the reader is rebuilt over whatever dataSource is current at that
			// point, using the platform default charset.
			reader = new CsvMapReader(
					new InputStreamReader(dataSource.getInputStream()), CsvPreference.EXCEL_PREFERENCE);
		}

	}

	public String getDropDownString(String strFieldName) {
		// Each call rereads the header so csvHead matches the fresh reader before rows are read.
		readerReset();
		extractValidHeads();
		String strReturn = "<option id=\"0\" value=\"请选择...\"/>";
		List<String> strlistField = new ArrayList<String>();
		int iCount = 0;
		try {
			Map<String, ? super Object> line = null;
			makeProcessors();
			while ((line = reader.read(csvHead, processors)) != null) {
				// strFieldName must equal a header exactly, because rows are keyed by header text.
				String strValue = line.get(strFieldName).toString();
				if(strValue.length()>=51){
					throw new ItemException("超过最大长度50，无法导入。");
				}
				// Keeps distinct values in first-seen order; values "A","B","A" give options id 0
				// placeholder, "A" id 1 marked default, and "B" id 2.
				int fieldId = strlistField.indexOf(strValue);
				if(fieldId==-1){
					strlistField.add(strValue);
				}

			}
			iCount = 0;
			for (String strValue : strlistField) {
			if(iCount==0){
				strReturn += "<option value =\"" + exchangeForWrite(strValue)+"\" id=\""+String.valueOf(iCount+1)+"\"  default=\"true\"/>";
			}else{
				strReturn += "<option value =\"" + exchangeForWrite(strValue)+"\" id=\""+String.valueOf(iCount+1)+"\" />";
			}
				iCount++;
			}
			return strReturn;
		} catch (Exception ex) {
			// Every failure, including the length check above, reaches the caller as this single
			// message naming the field.
			throw new ItemException("字段 " + strFieldName
					+ " 有部分数据不符合下拉列表字段的要求或超过最大长度50，无法导入。");
		} finally {
			dataSource.close();
		}
	}

	/**
	 * Builds the tree as two parallel lists: labels, and each node's parent coding path. Index 0
	 * is the root, labelled with the field name and given parent "-1". iCount always equals the
	 * index of the last node added, so a node's coding is its parent path plus "-" plus its index.
	 */
	public String getTreeString(String strFieldName) {
		readerReset();
		extractValidHeads();
		String strReturn = "";
		String strCode = "";
		String strDef = "";
		List<String> strlistField = new ArrayList<String>();
		List<String> strlistParent = new ArrayList<String>();

		strlistField.add(strFieldName);
		strlistParent.add("-1");
		int iCount = 0;
		try {
			Map<String, ? super Object> line = null;
			makeProcessors();
			while ((line = reader.read(csvHead, processors)) != null) {
					String strValue = line.get(strFieldName).toString();
					if (strValue.startsWith("/"))
						strValue = strValue.substring(1);
					String[] strValueList = strValue.split("/");
					// strParent is the coding path of the node reached so far in this row; it
					// restarts at the root "0" for each row.
					String strParent = "0";

					for (int i = 0; i < strValueList.length; i++) {
						if (!strValueList[i].trim().equals("")) {
							int fieldId = strlistField
									.indexOf(strValueList[i]);
									

							// Trace: row "A/B" adds A at index 1 (parent "0", path "0-1") and B at
							// 2 (parent "0-1"); a later row "A/C" finds A with parent "0", follows
							// "0-1", and adds C at 3.
							if (fieldId == -1) {
								strlistField.add(strValueList[i]);
								strlistParent.add(strParent);
								iCount++;
								strParent = strParent + "-" + iCount;
							} else {
								// A segment equal to the root label jumps back to the root path
								// "0".
								if (strlistParent.get(fieldId).equals("-1")) {
									strParent = "0";
								} else if (strlistParent.get(fieldId).equals(strParent)) {
									strParent = strlistParent.get(fieldId)
											+ "-" + fieldId;
								} else {
									// 在同名节点中查找父节点相同的那一个
									int tempfieldId = fieldId;
									// Looks at later nodes with the same label for one under the
									// current path; if none is found, a separate node with that
									// label is added under this parent.
									for(int ni=fieldId;ni<strlistField.size();ni++){
										if(strValueList[i].equals(strlistField.get(ni))){
											if(strlistParent.get(ni).equals(strParent)){
												tempfieldId = ni;
											}
										}
									}
									if(tempfieldId!=fieldId){
										strParent = strlistParent.get(tempfieldId)
												+ "-" + tempfieldId;	
									}else{
										strlistField.add(strValueList[i]);
										strlistParent.add(strParent);
										iCount++;
										strParent = strParent + "-" + iCount;
									}
								}
							}
						}
					}
			}
			iCount = 0;
			// The coding list is depth-first triples of index, label and coding after the root
			// entry; the trace above gives "0,Field,0,1,A,0-1,2,B,0-1-2,3,C,0-1-3".
			strCode += "<coding><![CDATA[0," + escapeCdata(strlistField.get(0)) + ",0";
			strCode += getChildCode("0", strlistField, strlistParent);
			strCode += "]]></coding>";
			// The root list item is flagged so it cannot be dragged, renamed, deleted or given
			// siblings; children nest in ul elements below it.
			strDef += "<definition><![CDATA[<li nodeId=\"0\" coding=\"0\" noDrag=\"true\" noSiblings=\"true\" noDelete=\"true\" noRename=\"true\"><a class=\"\" href=\"#\">"
					+ exchangeForWrite(strlistField.get(0)) + "</a><ul>";
			strDef += getChildDef("0", strlistField, strlistParent);
			strDef += "</ul></li>]]></definition>";
			strReturn += strCode + strDef;
			return strReturn;
		} catch (Exception ex) {
			throw new ItemException("字段 " + strFieldName
					+ " 不符合树形字段的要求，无法导入。");
		} finally {
			dataSource.close();
		}
	}

	/**
	 * Scans every node for ones whose parent equals strParent and recurses into each, so children
	 * appear in index order and the node id is the list index.
	 */
	private String getChildDef(String strParent, List<String> strlistField,
			List<String> strlistParent) {

		int iCount = 0;
		String strReturn = "";

		for (String strValue : strlistParent) {
			if (strValue.equals(strParent)) {

				strReturn += "<li coding=\"" + strParent + "-" + iCount
						+ "\" nodeid=\"" + iCount
						+ "\"><a class=\"\" href=\"#\">"
						+ exchangeForWrite(strlistField.get(iCount)) + "</a><ul>";
				strReturn += getChildDef(strParent + "-" + iCount,
						strlistField, strlistParent);
				strReturn += "</ul></li>";
			}

			iCount++;
		}
		return strReturn;
	}

	/**
	 * Produces the coding text in the same depth-first, index order as getChildDef, so both
	 * outputs list nodes identically.
	 */
	private String getChildCode(String strParent, List<String> strlistField,
			List<String> strlistParent) {

		int iCount = 0;
		String strReturn = "";

		for (String strValue : strlistParent) {
			if (strValue.equals(strParent)) {

				strReturn += "," + iCount + "," + escapeCdata(strlistField.get(iCount))
						+ "," + strParent + "-" + iCount;
				strReturn += getChildCode(strParent + "-" + iCount,
						strlistField, strlistParent);
			}

			iCount++;
		}
		return strReturn;
	}

	private static String escapeCdata(String strIn) {
		// Splits any "]]>" inside a label across two CDATA sections, so the label cannot end the
		// enclosing section early.
		return strIn.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * 判断是否文本区
	 * 
	 * @param value
	 * @return
	 */
	private Boolean isTextArea(String value) {
		// Values longer than 30 chars count as multi-line text.
		if (value.length() > 30) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是网址
	 * 
	 * @param value
	 * @return
	 */
	private Boolean isUrl(String value) {
		try {
			if (value.trim().substring(0, 4).toLowerCase().equals("http")) {
				return true;
			}
		} catch (Exception ex) {

			return false;
		}

		return false;
	}

	/**
	 * 判断是否数字
	 * 
	 * @param value
	 * @return
	 */
	private Boolean isNumber(String value) {
		try {
			// parseDouble also accepts forms such as "1e3", "NaN" and surrounding whitespace, so
			// these count as numbers.
			Double.parseDouble(value);
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}

	/**
	 * 判断是否日期
	 * 
	 * @param value
	 * @return
	 */
	private Boolean isDate(String value) {
		try {
			
				SimpleDateFormat df = new SimpleDateFormat("yyyy-mm-dd",
						Locale.ENGLISH);
				// The default SimpleDateFormat is lenient and parse(String) reads only a leading
				// match, so "2020-5-1 extra" is accepted as a date.
				df.parse(value);
			
		} catch (ParseException ex) {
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
