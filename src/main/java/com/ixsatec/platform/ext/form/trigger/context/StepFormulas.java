package com.ixsatec.platform.ext.form.trigger.context;

import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.trigger.context.FormulaBook.Formula;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.workspace.Variables;
import com.ixsatec.platform.workspace.Workspace;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 执行步骤（enter 进入、beforeop 操作前、afterop 操作后、leave 离开）中的变量赋值。
 * 变量是线程内的全局变量（TransactionContext.getGlobalVars()），在公式中写作 变量.变量名；
 * 变量包括空间定义的变量（&lt;variables&gt;&lt;variable name="..."/&gt;&lt;/variables&gt;）和步骤中赋值的变量。
 * 
 * <pre>
 * &lt;steps&gt;
 *     &lt;step name="enter"&gt;&lt;assign variable="计数"&gt;0&lt;/assign&gt;&lt;invoke formId="..." groupId="h1"/&gt;&lt;/step&gt;
 *     &lt;step name="afterop"&gt;&lt;assign variable="计数"&gt;变量.计数+1&lt;/assign&gt;&lt;/step&gt;
 * &lt;/steps&gt;
 * </pre>
 */
public class StepFormulas {

	public static final String[] STEPS = { "enter", "leave", "beforeop", "afterop" };

	private FormulaBook book;

	private Node stepsNode;

	private Set<String> variables = new LinkedHashSet<String>();

	private Map<String, List<String>> stepVariables = new HashMap<String, List<String>>();

	private Map<String, List<Formula>> stepFormulas = new HashMap<String, List<Formula>>();

	private Map<String, EvalError> parseErrors = new HashMap<String, EvalError>();

	/**
	 * 定义变量的名字（在编译其他公式之前）
	 */
	public StepFormulas(FormulaBook book, Node stepsNode, String spaceId) {
		this.book = book;
		this.stepsNode = stepsNode;
		variables.addAll(spaceVariables(spaceId));
		for (Node step : XmlNodes.children(stepsNode, "step")) {
			for (Node assign : XmlNodes.children(step, "assign")) {
				String var = XmlNodes.attr(assign, "variable").trim();
				if (var.length() > 0) {
					variables.add(var);
				}
			}
		}
		for (String var : variables) {
			book.defineName(ValueConverter.VARIABLE + var);
		}
	}

	/**
	 * 编译步骤中的赋值公式（在全部名字定义之后）
	 */
	public void compile() {
		for (String name : STEPS) {
			stepVariables.put(name, new ArrayList<String>());
			stepFormulas.put(name, new ArrayList<Formula>());
		}
		for (Node step : XmlNodes.children(stepsNode, "step")) {
			String name = XmlNodes.attr(step, "name").trim();
			if (!stepVariables.containsKey(name)) {
				continue;
			}
			for (Node assign : XmlNodes.children(step, "assign")) {
				String var = XmlNodes.attr(assign, "variable").trim();
				if (var.length() == 0) {
					continue;
				}
				Formula f = book.compile(XmlNodes.text(assign));
				stepVariables.get(name).add(var);
				stepFormulas.get(name).add(f);
				if (f.getParseError() != null) {
					parseErrors.put(name + "#" + var, f.getParseError());
				}
			}
		}
	}

	public Map<String, EvalError> getParseErrors() {
		return parseErrors;
	}

	public Set<String> getVariables() {
		return variables;
	}

	/**
	 * 空间定义的变量名
	 */
	static List<String> spaceVariables(String spaceId) {
		List<String> list = new ArrayList<String>();
		if (spaceId == null || spaceId.trim().length() == 0) {
			return list;
		}
		try {
			String xml = Workspace.load(spaceId).getVariables();
			if (xml == null || xml.trim().length() == 0) {
				return list;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList nl = doc.getElementsByTagName("variable");
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				String name = XmlNodes.attr(n, "name").trim();
				if (name.length() == 0) {
					name = XmlNodes.attr(n, "label").trim();
				}
				if (name.length() > 0 && !list.contains(name)) {
					list.add(name);
				}
			}
		} catch (Exception ex) {
		}
		return list;
	}

	/**
	 * 把全局变量的当前值放入工作簿
	 */
	public void bindVariables() {
		Variables vars = TransactionContext.getGlobalVars();
		for (String var : variables) {
			book.setValue(ValueConverter.VARIABLE + var, vars.get(var));
		}
	}

	/**
	 * 计算一个步骤的变量赋值
	 */
	public void compute(String step) {
		bindVariables();
		List<String> vars = stepVariables.get(step);
		if (vars == null) {
			return;
		}
		List<Formula> formulas = stepFormulas.get(step);
		EvalError[] err = new EvalError[1];
		for (int i = 0; i < vars.size(); i++) {
			Object val = book.evaluate(formulas.get(i), err);
			if (err[0] != null) {
				continue;
			}
			TransactionContext.getGlobalVars().set(vars.get(i), val);
			book.setValue(ValueConverter.VARIABLE + vars.get(i), val);
		}
	}
}
