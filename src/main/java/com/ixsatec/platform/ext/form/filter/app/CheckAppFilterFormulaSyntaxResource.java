/*
 * Takes a POST of a serialized form and checks either a whole app filter group or one formula
 * inside a named filter. It answers with an XML entry whose info element has flag success or fail
 * and the error text in CDATA. The constructor reads and URL-decodes the filterLabel and itemLabel
 * request attributes. acceptRepresentation runs the group check when itemLabel is absent and the
 * single-formula check otherwise.
 */
package com.ixsatec.platform.ext.form.filter.app;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.trigger.process.FilterGroupChecker;
import com.ixsatec.platform.ext.form.trigger.process.SourceFormulaFieldsChecker;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.net.URLDecoder;
import java.util.Map;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class CheckAppFilterFormulaSyntaxResource extends ItemResource {
	private String itemLabel; // 公式的栏目名
	private String filterLabel; // 当前公式所属的筛选条件的名称

	public CheckAppFilterFormulaSyntaxResource(Context context, Request request, Response response) {
		super(context, request, response);
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Form"), new Binding());
		setItemContext(itemContext);
		// If decoding fails the exception is swallowed, and a label keeps its raw, undecoded
		// value.
		try {
			itemLabel = (String) request.getAttributes().get("itemLabel");
			if (itemLabel != null) {
				itemLabel = URLDecoder.decode(itemLabel, "UTF-8");
			}
			filterLabel = (String) request.getAttributes().get("filterLabel");
			if (filterLabel != null) {
				filterLabel = URLDecoder.decode(filterLabel, "UTF-8");
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			// The security context is set before deserializing, and the finally block closes
			// TransactionContext on every path.
			TransactionContext.setSecurityContext(getSecurityContext());
			String xml = streamToString(entity.getStream());
			Form form = (Form) getItemContext().deserialize(xml);
			String flag = "success";
			String info = null; // 成功时输出空串
			if (itemLabel == null)
				info = checkFilterGroup(form);
			else
				info = check(form);
			// An empty string from either checker means no problem was found.
			if (info.length() > 0) {
				flag = "fail";
			}
			info = "<entry><content><info flag=\"" + flag
					+ "\"><![CDATA[" + info + "]]></info></content></entry>";
			Representation result = new StringRepresentation(info,
					MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity(result);
		} catch (Exception ex) {
			handleException("检查公式语法时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	//检查筛选条件组是否存在错误
	private String checkFilterGroup(Form form) {
		return FilterGroupChecker.checkAppFilter(form, filterLabel);
	}

	private String check(Form form) {
		// Field-reference problems found by SourceFormulaFieldsChecker are reported as they are,
		// and the formula is evaluated only when there are none.
		String info = SourceFormulaFieldsChecker.checkAppFilter(form, filterLabel, itemLabel);
		StringBuffer sb = new StringBuffer();
		if (info.length() > 0) {
			sb.append(info);
		} else {
			AppFilterFormulaEval fe = new AppFilterFormulaEval(form);
			EvalError ee = null;
			String flag = "success";
			// ee is still null here, so evaluation always runs on this branch.
			if (ee == null) {
				// The XPath selects the appfilter whose label equals filterLabel;
				// getFilterDataForCheck then records per-item errors that are read back by
				// itemLabel.
				fe.initFilterFormulaForCheck(form.selectSingleNode("/entry/content/form/appfilters/filter[@label='" + filterLabel + "']"));
				fe.getFilterDataForCheck(filterLabel);
				// No error entry for itemLabel leaves flag at success.
				ee = (EvalError) ((Map) fe.getFilterEvalErrors()).get(itemLabel);
			}
			if (ee != null)
				flag = SyntaxErrorTranslator.syntaxCheckFlag(ee);

			// Error text is appended only when syntaxCheckFlag classifies the error as fail.
			if (flag.equals("fail")) {
				String errorInfo = SyntaxErrorTranslator.translate(ee);
				sb.append(errorInfo);
			}
		}
		return sb.toString();
	}

	/**
	 * The resource supports only POST; these other operations throw.
	 */
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}
}
