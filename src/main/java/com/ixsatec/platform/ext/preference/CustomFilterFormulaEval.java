package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.filter.FilterFormulaEval;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 自定义查询中值公式的计算
 * 
 * 自定义查询的内容为筛选条件（格式见 FilterFormulaEval）；条件的值以“=”开头或条件有 formula="true" 属性时为公式，
 * 在当前用户的环境中计算（如 =MFUSER()、=TODAY()）。
 */
public class CustomFilterFormulaEval extends FilterFormulaEval {

	private static final String CHECK_KEY = "_CHECK_";

	public CustomFilterFormulaEval(Form form) {
		super(form, form.getTableId() + "#自定义查询");
	}

	/**
	 * 检查一个公式，正确时返回 null
	 */
	public EvalError checkFormula(String formula) {
		reset();
		Object val = evaluateText(CHECK_KEY, formula);
		if (val instanceof EvalError) {
			return (EvalError) val;
		}
		return null;
	}

	/**
	 * 计算自定义查询中的值公式，返回内容已替换为计算结果的副本（原公式保存在条件的 expr 属性中）
	 */
	public Item evalFilterData(Item customFilter) {
		if (customFilter == null || customFilter.getContent() == null) {
			return customFilter;
		}
		Node filter = parseFilterNode(customFilter.getContent());
		if (filter == null) {
			return customFilter;
		}
		try {
			NodeList children = filter.getChildNodes();
			int counter = 0;
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE || !"item".equals(node.getNodeName())) {
					continue;
				}
				counter++;
				Element item = (Element) node;
				String text = item.getTextContent() == null ? "" : item.getTextContent().trim();
				boolean isFormula = "true".equals(item.getAttribute("formula")) || text.startsWith("=");
				if (!isFormula || text.length() == 0) {
					continue;
				}
				reset();
				Object val = evaluateText(CHECK_KEY + counter, text);
				item.setAttribute("expr", text);
				item.setAttribute("formula", "true");
				while (item.getFirstChild() != null) {
					item.removeChild(item.getFirstChild());
				}
				if (val instanceof EvalError) {
					item.setAttribute("error", ((EvalError) val).getErrorInfo());
				} else {
					item.appendChild(item.getOwnerDocument().createTextNode(FormulaEval.toText(val)));
				}
			}
			CustomFilter result = new CustomFilter();
			result.setId(customFilter.getId());
			result.setTitle(customFilter.getTitle());
			result.setCreated(customFilter.getCreated());
			result.setUpdated(customFilter.getUpdated());
			if (customFilter instanceof CustomFilter) {
				CustomFilter cf = (CustomFilter) customFilter;
				result.setFormId(cf.getFormId());
				result.setUserId(cf.getUserId());
				result.setDefaulte(cf.getDefaulte());
				result.setPublick(cf.isPublick());
			}
			result.setContent(toXml(filter));
			return result;
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return customFilter;
		}
	}

	private static String toXml(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(sw));
		return sw.toString();
	}
}
