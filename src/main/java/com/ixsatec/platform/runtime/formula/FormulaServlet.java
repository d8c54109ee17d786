/*
 * Answers a POST that evaluates one formula for a space with a small JSON object holding the value
 * and a type tag. It binds the session's security context to the thread and borrows a FormulaEval
 * from the shared pool under the FORMULASERVICE key. It always returns that instance and clears
 * the thread's transaction state afterwards.
 */
package com.ixsatec.platform.runtime.formula;

import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class FormulaServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	/**
	 * GET requests get an empty response; only POST evaluates.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// 1 设置上下文参数
			SecurityContext securityContext = (SecurityContext) request.getSession().getAttribute(
					LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
			// Set before evaluation so the formula runs under the logged-in user; the final block
			// clears it so the next request on this thread does not inherit it.
			TransactionContext.setSecurityContext(securityContext);
			// 2 计算公式的值
			String formula = request.getParameter("formula");
			String spaceId = request.getParameter("spaceId");
			response.setCharacterEncoding("UTF-8");
			if (formula == null || formula.trim().length() == 0)
			{
				// A blank formula answers at once without borrowing from the pool.
				response.getWriter().write("{\"val\" : null, \"type\" : \"null\"}");
				return;
			}

			Object val = null;

			if (val == null)
			{
				FormulaEval fe = FormulaEvalPoolFactory.borrowFormulaEval(FormulaEval.FORMULASERVICE);
				try
				{
					// The space id is set on every borrow because pooled instances are reused and
					// may still hold an earlier request's space.
					fe.setSpaceId(spaceId);
					val = fe.getValue(formula);
				}
				finally
				{
					// Returned in finally even when getValue throws, since the pool has no per-key
					// cap and unreturned instances would never be reused.
					FormulaEvalPoolFactory.returnFormulaEval(FormulaEval.FORMULASERVICE, fe);
				}
			}

			// 3 处理计算结果
			if (val instanceof String)
				response.getWriter().write(
						"{\"val\" : \"" + StringEscapeUtils.escapeJavaScript((String) val) + "\", \"type\" : \"string\"}");
			else if (val instanceof Boolean)
				response.getWriter().write("{\"val\" : " + val + ", \"type\" : \"bool\"}");
			else if (val instanceof Date)
				response.getWriter().write("{\"val\" : " + ((Date) val).getTime() + ", \"type\" : \"date\"}");
			else if (val instanceof Number)
				response.getWriter().write("{\"val\" : " + val + ", \"type\" : \"number\"}");
			else if (val instanceof FormulaEval.Blank)
				response.getWriter().write("{\"val\" : null, \"type\" : \"null\"}");
			else if (val instanceof EvalError)
				response.getWriter().write("{\"val\" : \"" + ((EvalError) val).getErrorInfo() + "\", \"type\" : \"error\"}");
			else
				response.getWriter().write("{\"val\" : null, \"type\" : \"null\"}");
		}
		finally
		{
			// Runs whether evaluation or writing the response succeeds or fails.
			TransactionContext.clearThreadLocal();
			TransactionContext.close();
		}
	}
}
