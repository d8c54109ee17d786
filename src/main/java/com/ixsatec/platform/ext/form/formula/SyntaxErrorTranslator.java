package com.ixsatec.platform.ext.form.formula;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.eval.NotImplementedException;

/**
 * 把公式解析器和计算器的出错信息翻译成中文
 */
public class SyntaxErrorTranslator {

	public static final String CIRCULAR_REF = "~CIRCULAR~REF~";

	private static final Pattern NAMED_RANGE = Pattern.compile("Specified named range '(.*)' does not exist.*", Pattern.DOTALL);

	private static final Pattern UNKNOWN_NAME = Pattern.compile("Name '(.*)' is completely unknown.*", Pattern.DOTALL);

	private static final Pattern PARSE_ERROR = Pattern.compile("Parse error near char (\\d+) '(.*)' in specified formula '(.*)'\\. Expected (.*)", Pattern.DOTALL);

	private static final Pattern ARG_COUNT = Pattern.compile("Too (few|many) arguments to function '([^']*)'.*", Pattern.DOTALL);

	private static final Pattern UNUSED_INPUT = Pattern.compile(".*Unused input \\[(.*)\\] after attempting to parse the formula \\[(.*)\\].*", Pattern.DOTALL);

	private static final Pattern NOT_IMPLEMENTED = Pattern.compile(".*?([A-Za-z_][A-Za-z0-9_.]*)$", Pattern.DOTALL);

	/**
	 * 语法检查结果：fail 表示公式本身有错误，success 表示公式正确（空数据下的计算值错误不算语法错误）
	 */
	public static String syntaxCheckFlag(EvalError ee) {
		if (ee == null) {
			return "success";
		}
		if (ee.getException() != null) {
			return "fail";
		}
		String info = ee.getErrorInfo();
		if (info == null || info.trim().length() == 0) {
			return "success";
		}
		if (info.startsWith("#") || CIRCULAR_REF.equals(info)) {
			if ("#NAME?".equals(info) || "#REF!".equals(info) || CIRCULAR_REF.equals(info)) {
				return "fail";
			}
			return "success";
		}
		// 已翻译或其他非 Excel 代码的错误信息
		if (ee.isTranslated()) {
			String code = codeOf(info);
			if (code != null && !"#NAME?".equals(code) && !"#REF!".equals(code)) {
				return "success";
			}
		}
		return "fail";
	}

	/**
	 * 翻译错误信息，翻译结果写回 ee.errorInfo 并返回
	 */
	public static String translate(EvalError ee) {
		if (ee == null) {
			return "";
		}
		if (ee.isTranslated()) {
			return ee.getErrorInfo() == null ? "" : ee.getErrorInfo();
		}
		String info = null;
		Throwable ex = ee.getException();
		if (ex != null) {
			info = translateException(ex);
		}
		if (info == null) {
			info = translateMessage(ee.getErrorInfo());
		}
		ee.setErrorInfo(info);
		ee.setTranslated(true);
		return info;
	}

	private static String translateException(Throwable ex) {
		Throwable t = ex;
		while (t != null) {
			if (t instanceof FormulaParseException) {
				return translateMessage(t.getMessage());
			}
			if (t instanceof NotImplementedException) {
				String name = t.getMessage();
				Matcher m = NOT_IMPLEMENTED.matcher(name == null ? "" : name.trim());
				if (m.matches()) {
					name = m.group(1);
				}
				return "不支持函数“" + name + "”";
			}
			if (t.getCause() == t) {
				break;
			}
			t = t.getCause();
		}
		return translateMessage(ex.getMessage());
	}

	private static String codeOf(String info) {
		String[] codes = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
		for (String code : codes) {
			if (info.indexOf(code) > -1) {
				return code;
			}
		}
		return null;
	}

	/**
	 * 翻译一条英文出错信息或 Excel 错误代码
	 */
	public static String translateMessage(String msg) {
		if (msg == null || msg.trim().length() == 0) {
			return "公式计算出现未知错误";
		}
		msg = msg.trim();
		if ("#NULL!".equals(msg)) {
			return "#NULL!（引用的区域没有交集）";
		}
		if ("#DIV/0!".equals(msg)) {
			return "#DIV/0!（除数为零）";
		}
		if ("#VALUE!".equals(msg)) {
			return "#VALUE!（参数或运算对象的数据类型不正确，或者数据为空）";
		}
		if ("#REF!".equals(msg)) {
			return "#REF!（引用无效）";
		}
		if ("#NAME?".equals(msg)) {
			return "#NAME?（无法识别的字段名或函数名）";
		}
		if ("#NUM!".equals(msg)) {
			return "#NUM!（数值无效或者数据为空）";
		}
		if ("#N/A".equals(msg)) {
			return "#N/A（数值不可用）";
		}
		if (CIRCULAR_REF.equals(msg)) {
			return "公式之间存在循环引用";
		}
		Matcher m = NAMED_RANGE.matcher(msg);
		if (m.matches()) {
			return "字段或名称“" + m.group(1) + "”不存在";
		}
		m = UNKNOWN_NAME.matcher(msg);
		if (m.matches()) {
			return "函数“" + m.group(1) + "”不存在";
		}
		m = PARSE_ERROR.matcher(msg);
		if (m.matches()) {
			String c = m.group(2);
			boolean atEnd = c.trim().length() == 0 || c.charAt(0) < ' ';
			if (atEnd) {
				return "公式“" + m.group(3) + "”不完整，" + expected(m.group(4));
			}
			return "公式“" + m.group(3) + "”在第" + m.group(1) + "个字符“" + c + "”处有语法错误，" + expected(m.group(4));
		}
		m = ARG_COUNT.matcher(msg);
		if (m.matches()) {
			return "函数“" + m.group(2) + "”的参数" + ("few".equals(m.group(1)) ? "太少" : "太多");
		}
		m = UNUSED_INPUT.matcher(msg);
		if (m.matches()) {
			return "公式“" + m.group(2) + "”的末尾有多余的内容“" + m.group(1) + "”";
		}
		if ("too far".equals(msg) || msg.indexOf("Unterminated") > -1 || msg.indexOf("missing quote") > -1) {
			return "公式中的引号“\"”不匹配";
		}
		if (msg.indexOf("Invalid unquoted sheet name") > -1 || msg.indexOf("does not exist") > -1) {
			return "公式引用了不存在的字段或名称：" + msg;
		}
		if (msg.startsWith("不") || msg.startsWith("公式") || msg.startsWith("字段") || msg.startsWith("函数")) {
			return msg;
		}
		return "公式有语法错误：" + msg;
	}

	private static String expected(String what) {
		if (what == null) {
			return "请检查公式";
		}
		what = what.trim();
		if (what.endsWith(".")) {
			what = what.substring(0, what.length() - 1);
		}
		if (what.startsWith("cell ref or constant literal")) {
			return "此处应为字段、常量或函数";
		}
		if (what.startsWith("')'")) {
			return "缺少右括号“)”";
		}
		if (what.startsWith("',' or ')'")) {
			return "缺少逗号“,”或右括号“)”";
		}
		if (what.startsWith("','")) {
			return "缺少逗号“,”";
		}
		if (what.startsWith("'\"'")) {
			return "缺少引号“\"”";
		}
		return "此处应为 " + what;
	}
}
