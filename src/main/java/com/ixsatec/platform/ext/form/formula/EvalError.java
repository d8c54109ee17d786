package com.ixsatec.platform.ext.form.formula;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * 一次公式解析或计算的错误
 * errorInfo 为 Excel 错误代码（#VALUE! 等）或解析器的出错信息，翻译后为中文提示
 */
@Entity
public class EvalError implements Serializable {
	private static final long serialVersionUID = 1L;

	@PrimaryKey
	private EvalErrorIdentity id;

	private String errorInfo;

	// 出错的字段名或公式名
	private String fieldName;

	// 出错的公式
	private String formula;

	// 是否已经翻译成中文
	private boolean translated = false;

	// 解析或计算时的异常，为空表示只是计算值的错误
	private transient Throwable exception;

	public EvalError() {
	}

	public EvalError(String fieldName, String formula, String errorInfo, Throwable exception) {
		this.fieldName = fieldName;
		this.formula = formula;
		this.errorInfo = errorInfo;
		this.exception = exception;
	}

	public EvalErrorIdentity getId() {
		return id;
	}

	public void setId(EvalErrorIdentity id) {
		this.id = id;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean isTranslated() {
		return translated;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		return errorInfo;
	}
}
