/*
 * Looks up one field's values across the records of a form chosen by label, optionally filtered by
 * equality on a second field, and returns them as a comma-joined list inside a "$V(...)$" marker.
 * The arguments are the form label, the selected field label, and optionally a condition field
 * label and a condition value. The current form comes from the first sheet's name, or failing that
 * a space id read from a cell, and it fixes the space in which the target form is looked up by
 * label. A QueryRecordSqlBuilder builds the SQL from "bq", "formId" and "limit" parameters. That
 * SQL runs at once on the transaction's connection, and the rows are formatted according to the
 * selected field's type.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 向量查询处理，条件里是字段
 *
 */
public class FormFieldLookupCFunc implements FreeRefFunction {

	/**
	 * Arguments are positional. The condition pair is read only when four or more arguments are
	 * given, so a three-argument call takes the unfiltered branch and its third argument is
	 * ignored.
	 */
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if(args.length < 2)
			return ErrorEval.VALUE_INVALID;
		//form label
		ValueEval arg = args[0];
		// Cell references are unwrapped to their value, so each argument may be a literal or a
		// cell holding it.
		if (arg instanceof RefEval) {
			RefEval re = (RefEval) arg;
			arg = re.getInnerValueEval();
		}
		if (arg instanceof ErrorEval)
			return ErrorEval.VALUE_INVALID;
		String formLabel = ((StringEval)arg).getStringValue();
		
		//查询字段label 
		arg = args[1];
		if (arg instanceof RefEval) {
			RefEval re = (RefEval) arg;
			arg = re.getInnerValueEval();
		}
		if (arg instanceof ErrorEval)
			return ErrorEval.VALUE_INVALID;
		
		// A blank selected-field argument returns an empty "$V()$" marker without any database
		// access.
		if(arg instanceof  BlankEval)
			return new StringEval("$V()$");
		
		
		String fieldLabel = ((StringEval)arg).getStringValue();
		
		//过滤字段label，可以为空
		String conditionFieldLabel = null;
		String conditionValue = null;
		if(args.length >= 4){
			arg = args[2];
			if (arg instanceof RefEval) {
				RefEval re = (RefEval) arg;
				arg = re.getInnerValueEval();
			}
			if (arg instanceof ErrorEval)
				return ErrorEval.VALUE_INVALID;
			// A blank condition label becomes "MF_BLANK", which is then resolved as a field label
			// at 121.
			conditionFieldLabel = arg instanceof  BlankEval ? "MF_BLANK" : ((StringEval)arg).getStringValue();
			//过滤字段值，可以为空
			arg = args[3];
			if (arg instanceof RefEval) {
				RefEval re = (RefEval) arg;
				arg = re.getInnerValueEval();
			}
			if (arg instanceof ErrorEval)
				return ErrorEval.VALUE_INVALID;
			// A numeric value such as 45000 is kept as its string form, and the date branches
			// parse it back as a spreadsheet date serial.
			if(arg instanceof NumberEval){
				conditionValue = ((NumberEval)arg).getStringValue(); 
			}else
				conditionValue = arg instanceof  BlankEval ? "MF_BLANK" : ((StringEval)arg).getStringValue();   
		}
		// Empty or whitespace values become "MF_BLANK". With fewer than four arguments
		// conditionFieldLabel stays null, so no filter is applied.
		if(conditionValue == null || conditionValue.trim().length() == 0)
			conditionValue = "MF_BLANK";
		StringBuffer sb = new StringBuffer(); 
		// The first sheet's name identifies the current form's table, with any "#" suffix cut off,
		// for example "T1#2" becomes "T1". Because the test is index > 0, a leading "#" is kept.
		String formId = ec.getWorkbook().getSheetName(0);
		int index = -1;
		//去掉sheet名称中#及其后的部分
		if ((index = formId.indexOf("#")) > 0)
			formId = formId.substring(0, index);
		Form form = null;
		// A load failure is swallowed and leaves form null, which selects the cell fallback below.
		try{
			form = Form.loadByTableId(formId);	
		}catch(Exception ex){			
		}  
		 
		String spaceId = null;
		if(form == null){
			try{
				// Fallback space id, read as text from cell (0, 1) of the first sheet. If that
				// read fails, spaceId stays null.
				spaceId = ec.getWorkbook().getSheet(0).getCell(0, 1).getStringCellValue(); 
			}catch(Exception ex){
			}
		}
		form = LatestForm.findOneByLabel(form != null ? form.getSpaceId() : spaceId, formLabel);	
		if(form != null){
			String fieldName = form.fieldNameByLabel(fieldLabel);
			if(fieldName == null || fieldName.trim().length() == 0)
				return  ErrorEval.VALUE_INVALID;
			
			String fieldType = form.fieldType(fieldName);
			
			QueryRecordSqlBuilder qrsb = null;
			//查询排序条件
			String bq = form.getDefaultOrderbyField() + "(orderby):" + form.getDefaultOrderbyType();
		 
			if(conditionFieldLabel != null && conditionValue != null){
				String conditionFieldName = form.fieldNameByLabel(conditionFieldLabel);
				if(conditionFieldName == null) 
					return ErrorEval.VALUE_INVALID; 
				qrsb = new QueryRecordSqlBuilder();
				qrsb.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS); 
				qrsb.getSelectFields().add(fieldName);
				//设置查询sql用于公式查询
				qrsb.setUsedInFormula(true);
				URIInstance inst = new URIInstance();
				inst.addParam("formId", form.getId());
				try {
					//过滤的字段类型
					String conditionFieldType = form.fieldType(conditionFieldName); 
					 
					// Text-like condition values are Base64-encoded from UTF-8 and prefixed with
					// "_" in the eq clause, so "A" becomes "_QQ==".
					if("text".equals(conditionFieldType) || "multiline_text".equals(conditionFieldType) || "url".equals(conditionFieldType) || "serial".equals(conditionFieldType) || "dropdown_list".equals(conditionFieldType) || "tree".equals(conditionFieldType)){
						conditionValue = new String(Base64.encodeBase64(conditionValue.getBytes("UTF-8")), "UTF-8");
						inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):_" + conditionValue);	
					}else if("date".equals(conditionFieldType)){	
						// A date condition must be a numeric serial. Parsing a non-number throws,
						// and the catch at 164 then uses the raw value.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + sdf.format(DateUtil.getJavaDate(Double.parseDouble(conditionValue))));	   
					}else if("datetime".equals(conditionFieldType)){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + sdf.format(DateUtil.getJavaDate(Double.parseDouble(conditionValue))));	
					}else if("reference".equals(conditionFieldType)){ 
						// For reference fields the encoding follows the source field's type, read
						// from the sourceFieldType attribute.
						conditionFieldType = form.fieldAttr(conditionFieldName, "sourceFieldType");
						Form.load(form.fieldAttr(conditionFieldName, "sourceFormId"));
						form.fieldAttr(conditionFieldName, "sourceFieldName"); 
						if("text".equals(conditionFieldType) || "multiline_text".equals(conditionFieldType) || "url".equals(conditionFieldType) || "serial".equals(conditionFieldType) || "dropdown_list".equals(conditionFieldType) || "tree".equals(conditionFieldType)){
							conditionValue = new String(Base64.encodeBase64(conditionValue.getBytes("UTF-8")), "UTF-8");
							inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):_" + conditionValue);	
						}
						else if("date".equals(conditionFieldType)){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + sdf.format(DateUtil.getJavaDate(Double.parseDouble(conditionValue))));		
						}else if("datetime".equals(conditionFieldType)){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + sdf.format(DateUtil.getJavaDate(Double.parseDouble(conditionValue))));	
						}else
							inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + conditionValue);	
					}else{
						inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + conditionValue);	
					}
				} catch (Exception ex) {  
					// Any failure in encoding, parsing or loading falls back to the unencoded
					// value in the clause.
					inst.addParam("bq",bq + "&&" + conditionFieldName + "(eq):" + conditionValue);	 
				} 
				// The row limit comes from the mfvlookupcMaxRecords property and defaults to 1000.
				// This call is outside any try, so a non-numeric property escapes evaluate as an
				// exception.
				String mfvlookupcMaxRecords = SystemConfig.getInstance().getProperty("mfvlookupcMaxRecords"); 
				inst.addParam("limit",mfvlookupcMaxRecords != null && mfvlookupcMaxRecords.trim().length() != 0 ? Integer.parseInt(mfvlookupcMaxRecords) :1000);
				//生成查询sql
				sb.append(qrsb.build(inst));
			}else{
				qrsb = new QueryRecordSqlBuilder();
				qrsb.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS); 
				qrsb.getSelectFields().add(fieldName);
				//设置查询sql用于公式查询
				qrsb.setUsedInFormula(true);
				URIInstance inst = new URIInstance();
				inst.addParam("formId", form.getId());
				inst.addParam("bq",bq );
				
				String mfvlookupcMaxRecords = SystemConfig.getInstance().getProperty("mfvlookupcMaxRecords"); 
				inst.addParam("limit",mfvlookupcMaxRecords != null && mfvlookupcMaxRecords.trim().length() != 0 ? Integer.parseInt(mfvlookupcMaxRecords) :1000);
				sb.append(qrsb.build(inst)); 
			} 
			StringBuffer sb1 = new StringBuffer();
			 
			try{
				// The builder's parameters are bound in list order, starting at position 1.
				PreparedStatement pstmt = TransactionContext.getConnection().prepareStatement(sb.toString());
			 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			 	// The output format follows the selected field's type: date fields print
			 	// yyyy-MM-dd and datetime fields also print the time.
			 	if("datetime".equals(fieldType)){
			 		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 	}
			 	int index1 = 1;
			 	List<Object> whereParameters = qrsb.getParameters();
			 	for(Object param : whereParameters){
			 		pstmt.setObject(index1++, param);
			 	}
			 	ResultSet rs = pstmt.executeQuery();
			 	int limit = 1000;
			 	String mfvlookupcMaxRecords = SystemConfig.getInstance().getProperty("mfvlookupcMaxRecords"); 
				if(mfvlookupcMaxRecords != null && mfvlookupcMaxRecords.trim().length() != 0)
					limit = Integer.parseInt(mfvlookupcMaxRecords);  
			 	
				int counter = 0;  
				// rs.next() runs before the post-increment check. With limit 2 the counter tests 0
				// and 1 pass and 2 fails, so two rows are appended. A limit of 0 appends none, and
				// a negative limit never matches.
				while(rs.next() && counter++ != limit){
					if("date".equals(fieldType)){
						Date d = rs.getDate(1);
						if(d != null)
							sb1.append(sdf.format(d)+ ",");
						else
							sb1.append(","); 
					}else if("datetime".equals(fieldType)){
						Timestamp t = rs.getTimestamp(1);
						if(t != null)
							sb1.append(sdf.format(t)+ ",");
						else
							sb1.append(","); 
					}else
						sb1.append(rs.getString(1)+ ","); 
				}
				rs.close();
				pstmt.close();
			}catch(Exception ex){
				// Query errors are swallowed, and any values appended before the failure are still
				// returned.
				if(SystemConfig.getInstance().isDebug())
					ex.printStackTrace();
			}	
			String value = sb1.toString();
			// Only the final comma is removed, so "a,b," becomes "a,b" and a trailing null date
			// "a,," becomes "a,".
			if (value.endsWith(",")) {
				value = value.substring(0, value.length() - 1);
			}		 
			// An empty result gives "$V()$", the same marker a blank field argument yields.
			return new StringEval("$V(" + value + ")$"); 
		}else
			return ErrorEval.VALUE_INVALID;
	}	 
}
