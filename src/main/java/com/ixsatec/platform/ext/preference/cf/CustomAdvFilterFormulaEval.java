package com.ixsatec.platform.ext.preference.cf;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;

/**
 * 高级自定义查询（内容为带 adv="true" 的筛选条件，条件的值都是公式）的公式计算
 * initFilterFormula(内容) 后用 getFilterData / getFilterEvalErrors 得到各条件的值和错误
 */
public class CustomAdvFilterFormulaEval extends FilterFormulaEval {

	public CustomAdvFilterFormulaEval(Form form) {
		super(form, form.getTableId() + "#高级查询");
	}

	@Override
	public void initFilterFormula(String content) {
		super.initFilterFormula(content);
	}
}
