/*
 * Builds, but does not run, the SQL that selects one field of a form chosen by label, with an
 * optional equality filter on another field. It returns that SQL and its Base64-encoded parameters
 * inside a "$Q(sql:params)$" marker. The form label is resolved within the space of the form named
 * by the first sheet. With a condition, the builder's own SQL and parameters are used. Without
 * one, the SELECT, FROM and a where clause rebuilt by FilterWhereBuilder are concatenated instead.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.FilterWhereBuilder;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.formula.eval.BlankEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

/**
 * 向量查询处理，条件里是字段
 *
 */
public class FormFieldLookupFunc implements FreeRefFunction {

	/**
	 * The arguments are laid out as form label, field label, then an optional condition label and
	 * value. The condition pair is read only when there are four or more arguments.
	 */
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if(args.length < 2)
			return ErrorEval.VALUE_INVALID;
		//form label
		ValueEval arg = args[0];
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
		
		// A blank field argument returns "$Q(:)$", an empty SQL part and an empty parameter part.
		if(arg instanceof  BlankEval)
			return new StringEval("$Q(:)$");
 	 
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
			// A blank condition label becomes "MF_BLANK" and is then looked up as a field label at
			// 334.
			conditionFieldLabel = arg instanceof  BlankEval ? "MF_BLANK" : ((StringEval)arg).getStringValue();
			//过滤字段值，可以为空
			arg = args[3];
			if (arg instanceof RefEval) {
				RefEval re = (RefEval) arg;
				arg = re.getInnerValueEval();
			}
			if (arg instanceof ErrorEval)
				return ErrorEval.VALUE_INVALID;
			if(arg instanceof NumberEval){
				conditionValue = ((NumberEval)arg).getStringValue(); 
			}else
				conditionValue = arg instanceof  BlankEval ? "MF_BLANK" : ((StringEval)arg).getStringValue();   
		}
		// Empty values and three-argument calls normalize to "MF_BLANK". Only a non-null
		// conditionFieldLabel selects the filtered branch.
		if(conditionValue == null || conditionValue.trim().length() == 0)
			conditionValue = "MF_BLANK";
		 
		StringBuffer sb = new StringBuffer(); 
		StringBuffer sb1 = new StringBuffer();  
		// The sheet name, truncated at the first "#" when it is past position 0, is used as the
		// current form's table id.
		String formId = ec.getWorkbook().getSheetName(0);
		int index = -1;
		//去掉sheet名称中#及其后的部分
		if ((index = formId.indexOf("#")) > 0)
			formId = formId.substring(0, index);
		// The form is loaded with no fallback, and its space scopes the label lookup of the target
		// form.
		Form form = Form.loadByTableId(formId);	
		form = LatestForm.findOneByLabel(form.getSpaceId(), formLabel);	
				
		if(form != null){ 
			String fieldName = form.fieldNameByLabel(fieldLabel);
			if(fieldName == null || fieldName.trim().length() == 0)
				return  ErrorEval.VALUE_INVALID;
			 
			if(conditionFieldLabel != null && conditionValue != null){
				String conditionFieldName = form.fieldNameByLabel(conditionFieldLabel);
				if(conditionFieldName == null || conditionFieldName.trim().length() == 0)
					return ErrorEval.VALUE_INVALID; 
				QueryRecordSqlBuilder qrsb = new QueryRecordSqlBuilder();
				//不用分页
				qrsb.setKeepPaging(false);
				qrsb.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS); 
				qrsb.getSelectFields().add(fieldName);
				//设置查询sql用于公式查询
				qrsb.setUsedInFormula(true);
				URIInstance inst = new URIInstance();
				inst.addParam("formId", form.getId());
				try {
					//过滤值用base64编码
					conditionValue = new String(Base64.encodeBase64(conditionValue.getBytes("UTF-8")), "UTF-8");
					inst.addParam("bq",conditionFieldName + "(eq):_" + conditionValue);	 
				} catch (Exception ex) {
					inst.addParam("bq",conditionFieldName + "(eq):" + conditionValue);	
				} 
				//生成查询sql
				sb.append(qrsb.build(inst));
				// Each bound parameter is encoded separately and joined with commas, so commas
				// inside values cannot split the list. For example, "A" and "B" become
				// "QQ==,Qg==".
				List<Object> params = qrsb.getParameters();  
				try {
					for(Object param : params){
						sb1.append(new String(Base64.encodeBase64(param.toString().getBytes("UTF-8")), "UTF-8") + ",");
					}
				} catch (Exception ex) {
					if(SystemConfig.getInstance().isDebug())
						ex.printStackTrace();
				} 
			}else{
				QueryRecordSqlBuilder qrsb = new QueryRecordSqlBuilder();
				qrsb.setKeepPaging(false);
				qrsb.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS); 
				qrsb.getSelectFields().add(fieldName);
				//设置查询sql用于公式查询
				qrsb.setUsedInFormula(true);
				URIInstance inst = new URIInstance();
				inst.addParam("formId", form.getId());
				// build is called first so that getSelect, getFrom, getWhere and
				// getAccessoryParameters can be read afterwards. The list, seeded with the
				// accessory parameters, is passed to FilterWhereBuilder.build together with the
				// builder's where.
				String querySql = qrsb.build(inst);
				List<Object> params = new ArrayList<Object>(); 
				params.addAll(qrsb.getAccessoryParameters());
				
			
				String where = qrsb.getWhere();
				where = FilterWhereBuilder.build(form, where, params); 
				querySql = qrsb.getSelect() + qrsb.getFrom() + where; 
				
				sb.append(querySql); 
				try {
					for(Object param : params){
						// Null or empty parameters are sent as "MF_BLANK", so no slot in the comma
						// list is empty.
						String paramValue = param == null ? "" : param.toString();
						if(paramValue.equals(""))
							paramValue = "MF_BLANK";
						sb1.append(new String(Base64.encodeBase64(paramValue.getBytes("UTF-8")), "UTF-8") + ",");
					}
				} catch (Exception ex) {
					if(SystemConfig.getInstance().isDebug())
						ex.printStackTrace();
				} 
			} 
			// A trailing comma is removed from the SQL text. If nothing remains, the call returns
			// an error instead of a marker.
			String value = sb.toString();
			if (value.endsWith(",")) {
				value = value.substring(0, value.length() - 1);
			}
			if(value.length() == 0)
				return  ErrorEval.VALUE_INVALID;
			
			String params = sb1.toString();
			if (params.endsWith(",")) {
				params = params.substring(0, params.length() - 1);
			}
			
			// The colon separates the SQL from the encoded parameters, as in "$Q(SELECT
			// ...:QQ==)$".
			return new StringEval("$Q(" + value +":" + params + ")$"); 
		}else
			return ErrorEval.VALUE_INVALID;
	}	 
}
