package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;

/**
 * 根据记录id、字段名称，获取字段存放的附件的下载地址（同FileURLFunc，地址为下载而不是播放）
 */
public class FileURL4DownloadFunc extends FileURLFunc {

	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		ValueEval value = super.evaluate(args, ec);
		if (value instanceof StringEval)
			return new StringEval(((StringEval) value).getStringValue().replace("/attachments/play/", "/attachments/download/"));
		return value;
	}
}
