package com.ixsatec.platform.runtime.formula;

import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;

/**
 * 公式服务：计算一个不属于任何表单的公式（工作表名为 "0"）
 * 与表单公式使用同一个计算引擎
 */
public class FormulaEval extends com.ixsatec.platform.ext.form.formula.FormulaEval {

	public static final String FORMULASERVICE = "FORMULASERVICE";

	private String spaceId;

	public FormulaEval() {
		super(null, "0");
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	/**
	 * 计算公式的值：String、Boolean、Double、Blank，出错时为已翻译的 EvalError
	 */
	public Object getValue(String formula) {
		reset();
		Object val = evaluateText(FORMULASERVICE, formula);
		if (val instanceof EvalError) {
			SyntaxErrorTranslator.translate((EvalError) val);
		}
		return val;
	}
}
