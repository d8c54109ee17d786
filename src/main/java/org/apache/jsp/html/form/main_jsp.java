/*
 * Renders a main page with a header bar, a tab area and embedded iframes, writing the HTML and
 * inline JavaScript directly to the page writer. _jspService first emits a fixed block of script
 * and stylesheet tags. It then resolves spaceId from the request, runs session and privilege
 * checks that can end the response early, and finally writes script variables holding per-user
 * flags plus the header links and tab layout. Some request and session values are spliced into
 * JavaScript string literals through escapeJs and into HTML attributes through escapeHtml. The
 * finally block releases the page context on every path, including the early returns.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.service.ServiceRegistry;
import com.ixsatec.platform.util.OEMUtil;
import com.ixsatec.platform.util.PlatformUtil;

import java.net.URLEncoder;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.tomcat.InstanceManager;

/**
 * The container calls _jspInit once before serving requests and then calls _jspService per
 * request; getDependants reports the statically included header page so the container can tell
 * when it has changed.
 */
public final class main_jsp extends org.apache.jasper.runtime.HttpJspBase
		implements org.apache.jasper.runtime.JspSourceDependent {

	/**
	 * Shared by all instances; it hands out and takes back the per-request PageContext in
	 * _jspService.
	 */
	private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory
			.getDefaultFactory();

	/**
	 * Maps each statically included resource path to the timestamp recorded at translation; filled
	 * once in the static block and returned as is by getDependants.
	 */
	private static java.util.Map<java.lang.String, java.lang.Long> _jspx_dependants;

	static {
		// Sized for its single entry, the included head page, whose markup is merged into the
		// output written below.
		_jspx_dependants = new java.util.HashMap<java.lang.String, java.lang.Long>(
				1);
		_jspx_dependants.put("/html/form/head.jsp", Long
				.valueOf(1390272522545L));
	}

	/**
	 * Filled in _jspInit from the application's JSP context; it holds no per-request state.
	 */
	private ExpressionFactory _el_expressionfactory;

	private InstanceManager _jsp_instancemanager;

	public java.util.Map<java.lang.String, java.lang.Long> getDependants() {
		return _jspx_dependants;
	}

	public void _jspInit() {
		// Both lookups need the servlet config, so they must run in _jspInit rather than in a
		// field initializer, which would run before the container supplies that config.
		_el_expressionfactory = _jspxFactory.getJspApplicationContext(
				getServletConfig().getServletContext()).getExpressionFactory();
		_jsp_instancemanager = InstanceManagerFactory
				.getInstanceManager(getServletConfig());
	}

	/**
	 * Nothing was acquired in _jspInit that needs explicit release, so the body is empty.
	 */
	public void _jspDestroy() {
	}

	// Escapes a value for use inside a JavaScript string literal.
	static String escapeJs(String value) {
		// Null passes straight through, so callers that print the result with JspWriter.print get
		// the text null in the output.
		if (value == null)
			return null;
		// The input length is only a starting capacity; each escaped character grows to six
		// characters, so the builder expands as needed.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// These six characters could end the surrounding quoted literal, start an escape
			// sequence, or let the HTML parser see markup or an entity inside an inline script
			// block, so they are never emitted literally.
			switch (c) {
			case '\\':
			case '\'':
			case '"':
			case '<':
			case '>':
			case '&':
				sb.append(String.format("\\u%04x", (int) c));
				break;
			default:
				sb.append(c < 0x20 || c == '\u2028' || c == '\u2029' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return sb.toString();
	}

	// Escapes a value for use inside an HTML attribute.
	static String escapeHtml(String value) {
		// As with escapeJs, null is returned unchanged rather than turned into empty text.
		if (value == null)
			return null;
		// Five characters are replaced with entities of up to six characters, so the builder may
		// grow beyond this initial capacity.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Both quote styles are covered, so the result fits inside single- or double-quoted
			// attributes; for example a"b becomes a&quot;b and it's becomes it&#39;s.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				// Every other character, including non-ASCII text, is copied through as is, which
				// the UTF-8 content type declared in _jspService can carry.
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void _jspService(HttpServletRequest request,
			HttpServletResponse response) throws java.io.IOException,
			ServletException {

		PageContext pageContext = null;
		HttpSession session = null;
		JspWriter out = null;
		Object page = this;
		JspWriter _jspx_out = null;
		PageContext _jspx_page_context = null;

		try {
			// Must come before the writer is obtained through getPageContext, because the servlet
			// response only applies the charset if it is set before its writer is first used.
			response.setContentType("text/html; charset=UTF-8");
			// The arguments ask for no error page URL, a session that is created if absent, an
			// 8192-byte output buffer and autoflush; the buffer is what lets the redirects further
			// down still work after header markup has been written.
			pageContext = _jspxFactory.getPageContext(this, request, response,
					null, true, 8192, true);
			_jspx_page_context = pageContext;
			// These two return values are discarded; the calls have no effect on the output.
			pageContext.getServletContext();
			pageContext.getServletConfig();
			// Never null here, because the page context was requested with session support, so
			// later session.getAttribute calls need no null check on the session itself.
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

			out.write("\r\n\r\n\r\n\r\n<html>\r\n<head>\r\n<meta http-equiv=\"X-UA-Compatible\" content=\"chrome=1\"/>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\r\n<title></title>\r\n<script src=\"");
			// Each asset URL is the session-dependent script location prefix, a fixed path and a
			// version query taken from the configuration; when the configured version changes
			// every URL changes, so browsers fetch the files again instead of using cached copies.
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery-1.2.6.pack.js\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/ui.core.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/ui.draggable.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/ui.droppable.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery.dimensions.pack.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery.positionBy.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery.bgiframe.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery.jdMenu.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/Tab.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/bulletin.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/cmxforms.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/ComponentBase.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/MessageBox.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/Pager.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/ResultRender.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery.validate.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/jquery.select.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/jquery-impromptu.1.4.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/HomeTypeList.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/css/userdefine.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" />\r\n<link rel=\"stylesheet\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/css/jquery.jdMenu.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" type=\"text/css\" />\r\n<link rel=\"stylesheet\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/css/tabs.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			// The header CSS and the inputsearch classes are plain literal text and carry no
			// request data.
			out.write("\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n#header{width:100%; height:64px; background:url(../mvm/images/top.jpg) repeat-x; border-bottom:1px solid #D6D6D6;}\r\n\r\n.yui-menu-button em.yui-button-label {\r\n    font-style: normal;\r\n    display: block;\r\n    text-align: left;\r\n    white-space: nowrap;\r\n\r\n    /*  Restrict the width of the label to 5em. */\r\n    width: 5em;\r\n\r\n    /* Hide the overflow if the text label exceeds 5em in width. */\r\n    overflow: hidden;\r\n\r\n    /* \r\n        IE, Safari and Opera support the ability to add ellipsis when the text \r\n        label exceeds 10em in width.\r\n    */\r\n    text-overflow: ellipsis;\r\n    -o-text-overflow: ellipsis;\r\n\r\n}\r\n.inputsearch{width:120px; height:24px; border:1px solid #ccc; line-height:24px; margin-left: -10px; padding:2px 0 0 2px;font-size:14px;}\r\n.inputsearchfocus{width:120px; height:24px; border:2px solid #F1CA80; line-height:24px; margin-left: -10px; padding:1px 0 0 1px;font-size:14px;}   \r\n.inputsearchcr{width:120px; height:24px; border:1px solid #ccc; line-height:24px; margin-left: -10px;margin-top:0px ;padding:2px 0 0 2px;font-size:14px;}\r\n");
			out.write(".inputsearchfocuscr{width:120px; height:24px; border:2px solid #F1CA80; line-height:24px; margin-left: -10px;margin-top:0px ; padding:1px 0 0 1px;font-size:14px;}   \r\n</style>\r\n");

	// Taken from the raw request parameter first; a value with surrounding spaces but other
	// content is kept untrimmed.
	String spaceId = request.getParameter("spaceId");
	
	// A missing or whitespace-only parameter falls back to the request attribute, for example a
	// parameter of three spaces trims to length 0 and the attribute value is used; that attribute
	// may itself be null.
	if(spaceId == null || spaceId.trim().length() == 0)
		spaceId = (String)request.getAttribute("firstSpaceId");
	
	// Session identity checks run before any privilege check, and each branch invalidates the
	// session and redirects instead of rendering the rest of the page.
	try {
	    // The cast throws ClassCastException if the attribute holds a non-String value, which the
	    // catch below turns into a login redirect.
	    String acc = (String)session.getAttribute("CURRENT_USER_DIGITALID");
	    // Applies only when the configuration property is exactly the text true and the account
	    // ends with that fixed suffix; such a session is ended and sent to a conflict page.
	    if("true".equals(SystemConfig.getInstance().getProperty("appstoreMgt")) && acc != null && acc.endsWith("app.platform.example")) {
	        // Invalidation happens before the redirect, so the browser returns with a fresh
	        // session.
	        session.invalidate();
	        response.sendRedirect("http://" + PlatformUtil.getMagicfluServerName(request) + "/magicflu/html/sessionConflict.jsp");
            // Returning here skips all remaining output, but the outer finally still releases the
            // page context.
            return;
	    }
	    else if(acc != null && acc.endsWith(".ext")) {
    	        session.invalidate();
                response.sendRedirect("http://" + PlatformUtil.getMagicfluServerName(request) + "/magicflu/html/login.jsp");
                return;
	    }
	}
	catch(Exception e) {
	    // Any failure in the identity checks, such as a non-String attribute or a session already
	    // invalidated, sends the user to the login page without invalidating again.
	    response.sendRedirect("http://" + PlatformUtil.getMagicfluServerName(request) + "/magicflu/html/login.jsp");
        return;
	}
	
	// Asks the privilege checker, with the space id in two argument positions and the session's
	// security context, whether the user may enter this space; on false the page writes only an
	// alert script and stops, leaving head and body unclosed.
	if(!PriviledgeChecker.check(spaceId, null, spaceId, Integer.valueOf(1), Integer.valueOf(9), (SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){

			out.write("\r\n<script type=\"text/javascript\">\r\nalert('您无权访问该空间！');\r\n</script>\r\n");
			return;

	}	

			// Among other script, installs a keydown handler that cancels Backspace (key code 8)
			// unless the focus is in an editable text input or textarea, so the key does not
			// navigate the browser back; radio and checkbox inputs are treated as non-editable.
			out.write("\r\n<SCRIPT type=\"text/javascript\"> \r\n/*if (typeof document.onselectstart!=\"undefined\") {\r\n  document.onselectstart=new Function (\"return false\");\r\n}\r\nelse{\r\n  document.onmousedown=new Function (\"return false\");\r\n  document.onmouseup=new Function (\"return true\");\r\n}*/\r\n</SCRIPT> \r\n\r\n\r\n<script type=\"text/javascript\">\r\n\r\n$(document).keydown(function(e){\r\n   var target = e.target ;\r\n   var tag = e.target.tagName.toUpperCase();\r\n   if(e.keyCode == 8){\r\n    if((tag == 'INPUT' && !$(target).attr(\"readonly\"))||(tag == 'TEXTAREA' && !$(target).attr(\"readonly\"))){\r\n     if((target.type.toUpperCase() == \"RADIO\") || (target.type.toUpperCase() == \"CHECKBOX\")){\r\n      return false ;\r\n     }else{\r\n      return true ; \r\n     }\r\n    }else{\r\n     return false ;\r\n    }\r\n   }\r\n});\r\n\r\nvar recordPageLoaded = false;\r\nvar spaceId = '");
			// escapeJs keeps quotes in the space id from ending the literal; a null spaceId comes
			// back as null and JspWriter.print then writes the text null.
			out.print(escapeJs(spaceId));
			out.write("';\r\nvar openformId = '");
			// EL coerces a missing openformId parameter to empty text when the target type is
			// String, so write never receives null here and the script variable becomes an empty
			// string.
			out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate(
					"${param.openformId}", java.lang.String.class,
					_jspx_page_context, null, false)));
			out.write("';\r\nvar tabs;\r\nvar bulletinurl = \"");
			// The bulletin page address is built from the configured domain server; the property
			// value is written raw into a double-quoted script string.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/bulletin/ents/bulletin.html");
			out.write("\"\r\nfunction initIFrame() {\r\n   \r\n}\r\nfunction addJS() {\r\n\t// Create a new script node\r\n\t    var element = document.createElement('script');\r\n\t    \r\n\t    // set the 'src' attribute of the element\r\n\t    element.setAttribute('src', '");
			// Inserted as the src of a script element that addJS creates and appends to the body
			// at run time.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/bulletin/ents/bulletin_tmp.js");
			out.write("');\r\n\t    \r\n\t    // insert the new node into the current document\r\n\t    document.body.appendChild(element);\r\n\t    \r\n\t    var checks = document.createElement('script');\r\n\t    checks.setAttribute('src', '");
			// A second script element from the same domain server is added by addJS right after
			// the bulletin script.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/check/isonline.js");
			out.write("');\r\n\t    document.body.appendChild(checks);\r\n}\r\n\r\nfunction ul(){\r\n\t/*if(!islogout) {\r\n\t//closes.Click();\r\n\twindow.top.opener=null;\r\n\twindow.open('','_top');\r\n\twindow.top.close();\r\n\treturn false;\r\n\t}*/\r\n\t\r\n}\r\nvar islogout = false;\r\nwindow.onbeforeunload=function() {\r\n\t//if(!islogout)\r\n    //window.event.returnValue = '刷新页面会导致");
			// The product name lands inside a JavaScript line comment in the onbeforeunload
			// handler, so it has no effect on script behavior.
			out.print(OEMUtil.getProductName());
			out.write("进入非正常状态,请点取消!\\r\\n如果您要关闭游览器，请点确定。';\r\n    \r\n}\r\n</script>\r\n\r\n<script type=\"text/javascript\" src=\"");
			// Loaded after the inline variables above, so main_h.js can read spaceId, openformId
			// and the other globals when it runs.
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/main_h.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n\r\n</head>\r\n<body  onunload=\"ul();\" onload=\"\" style=\"margin-top:0px;OVERFLOW-Y:HIDDEN;OVERFLOW-X:HIDDEN\" class=\" yui-skin-sam\">\r\n");
			// This and the following output come from the statically included head page, merged
			// into this method at translation.
			out.write("\r\n\r\n\r\n\r\n\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/HeadView.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/HeadPanel.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\">\r\nvar headView = new ixsatec.HeadView();\r\nvar headPanel = new ixsatec.HeadPanel();\r\nvar MF_SESSIONKEY = '");
			// The session key from the current transaction's security context is written unescaped
			// into a single-quoted script variable.
			out.print(TransactionContext.getSecurityContext().getSessionKey());
			out.write("';\r\n</script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/layout/assets/skins/sam/layout.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/yahoo-dom-event/yahoo-dom-event.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/element/element-min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/layout/layout-min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/button/button-min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script> \r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/menu/menu-min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/container/container_core-min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/form/dialog.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/i18next-1.6.0.min.js?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/fonts/fonts-min.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/menu/assets/skins/sam/menu.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			out.print(PlatformUtil.getJSLocation(session));
			out.write("/html/js/yui/button/assets/skins/sam/button.css?version=");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write("\" />\r\n\r\n<style type=\"text/css\">\r\n    pre {\r\n        border: solid 1px #000;\r\n        background-color: #ccc;\r\n        padding: 10px;\r\n        margin: 10px;\r\n    }\r\n    \r\n    .yui-menu-button em.yui-button-label {\r\n\r\n        font-style: normal;\r\n        display: block;\r\n        text-align: left;\r\n        white-space: nowrap;\r\n\r\n        /*  Restrict the width of the label to 5em. */\r\n        width: 5em;\r\n\r\n        /* Hide the overflow if the text label exceeds 5em in width. */\r\n        overflow: hidden;\r\n\r\n        /* \r\n            IE, Safari and Opera support the ability to add ellipsis when the text \r\n            label exceeds 10em in width.\r\n        */\r\n        text-overflow: ellipsis;\r\n        -o-text-overflow: ellipsis;\r\n\r\n    }\r\n\r\n    li.yui-button-selectedmenuitem {\r\n        background: url(/magicflu/html/js/yui/button/assets/checkbox.png) left center no-repeat;\r\n    }\r\n\t\r\n\t#sitemap a,#sitemap span{float:left; height:24px; line-height:25px; overflow:hidden; margin:19px 0; padding:0 8px; display:block; text-align:center;}\r\n");
			out.write("\t#sitemap a:hover,.selected{overflow:hidden; color:#f6ff00; background:#c60c03; text-decoration:none;}\r\n\t#sitemap span{color:#0B50C5; font-family:Arial}\t\r\n</style>\r\n<script type=\"text/javascript\">\r\n\r\nString.prototype.trim= function() \r\n{ \r\n    // 用正则表达式将前后空格 \r\n    // 用空字符串替代。 \r\n    return this.replace(/(^\\s*)|(\\s*$)/g, \"\"); \r\n};\r\nfunction genAbout(){\r\n    strForm = '<div id=\"rest\" style=\"padding:10px 5px;text-align:left\">';\r\nstrForm += '<span style=\"width:250px\">';\r\nstrForm += '");
			// The about text is product name, version and database type separated by spaces, with
			// the type in parentheses; for property values P, 3 and db the text reads P 3 (db).
			out.print(SystemConfig.getInstance().getProperty("productName"));
			out.write(" ");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write(" ");
			out.print("(" + SystemConfig.getInstance().getProperty("databaseType") + ")");
			out.write("';\r\nstrForm += '</span><br>';\r\n//strForm += '已安装组件列表<br>';\r\n//strForm += '<textarea>' + $('#installedPlugins').html() + '</textarea>';\r\nstrForm += '</div>';\r\n");

    if(!OEMUtil.isOEM()) {
			out.write("\r\nstrForm += '<div style=\"padding:10px 5px;text-align:left\"><a href=\"http://bbs.vendor.example\" class=\"item_span\" target=\"_blank\">' + i18n.t('app.bbs') + '</a>';\r\nstrForm += '<br>' + i18n.t('app.phone') + '&nbsp;0000 000 000';\r\nstrForm += '<br>' + i18n.t('app.copyright') + '</div>';\r\n");

	}
			// showAbout repeats the same name, version and database text as the dialog title and
			// uses genAbout for the body.
			out.write("\r\n    return strForm;\r\n}\r\n\r\nfunction showAbout() {\r\n\tvar msg = new ixsatec.MessageBox();\r\n    msg.confirm_val('");
			out.print(SystemConfig.getInstance().getProperty("productName"));
			out.write(" ");
			out.print(SystemConfig.getInstance().getProperty("version"));
			out.write(" ");
			out.print("(" + SystemConfig.getInstance().getProperty("databaseType") + ")");
			out.write("', genAbout(), \r\n    function(val) {\r\n    \t\r\n    },function(ck,mg){\r\n        return true;\r\n    });\r\n    \r\n}\r\n\r\nfunction showI18n() {\r\n    var msg = new ixsatec.MessageBox();\r\n    var html = '<div style=\"padding:10px 5px;text-align:left\"><div><input name=\"lang\" type=\"radio\" value=\"en-US\"/>English</div><div><input name=\"lang\" type=\"radio\" value=\"zh-CN\"/><img src=\"/magicflu/html/image/schinese.png\"/></div></div>';\r\n    msg.confirm_val('', html, \r\n    function(val) {        \r\n    },function(ck,mg){\r\n    \tif(ck) {\r\n    \t\ti18n.setLng($('input[name=lang]:checked').val(), function(t) {\r\n    \t\t\tlocation.reload();\r\n            });\r\n    \t}\r\n        return true;\r\n    });\r\n    $('input[name=lang][value=' + i18n.lng() + ']').attr('checked', 'checked');\r\n}\r\n\r\nfunction callConfig(){       \r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n   //location = \"/magicflu/html/config/configindex.jsp\"; \r\n   location =\"/magicflu/html/config/configindex.jsp?spaceId=");
			// Unlike the spaceId variable written earlier, these links read the raw spaceId
			// request parameter through EL, so when the value came from the firstSpaceId attribute
			// the links carry an empty spaceId.
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			// This copy sits inside a JavaScript line comment, yet it is still escaped the same
			// way as the live links.
			out.write("\";\r\n // window.open(\"/magicflu/html/config/configindex.jsp?spaceId=");
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("\", \"\", \"resizable=1,width=1024,height=768\");\r\n} \r\nfunction callImport(){       \r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n    window.open(\"/magicflu/html/form/importformupload.jsp?spaceId=");
			// Opens the import upload page in a new window with the same escaped spaceId
			// parameter.
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("\");\r\n//  window.open(\"importform.jsp?formId=5c420860-ae98-4103-9bb7-7cf2eb7a698f\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");  \r\n} \r\n\r\n\r\nfunction showSpace(){\r\n    \r\n  window.open(\"/magicflu/html/space/space.jsp\");  \r\n} \r\nfunction showManagement(){\r\n    \r\n  window.open(\"/magicflu/html/priviledge/authority.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=1024,height=768\");  \r\n} \r\n\r\nfunction recordbak(){       \r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n  location = \"/magicflu/html/form/recordbackuplist.jsp?spaceId=");
			// recordbak navigates the current window to the backup list for this space.
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("\";\r\n//  window.open(\"importform.jsp?formId=5c420860-ae98-4103-9bb7-7cf2eb7a698f\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");  \r\n} \r\nfunction callUserInfo(userid){\r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n  window.open(\"");
			// The user info URL appends the session's user id attribute as written, with no
			// encoding; a missing attribute gives the text null.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/mfservice/html/userInfo.jsp?userId="
					+ session.getAttribute("CURRENT_USER_DIGITALID"));
			out.write(
					"\" ,\"\",\"title=yes,menubar=yes,toolbar=yes,resizable=yes,scrollbars=yes,width=600,height=400\");  \r\n} \r\nvar maindlg = new ixsatec.Dialog();\r\nfunction callModifyPassword(){       \r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n  window.open(\"/magicflu/html/user/modifyPassword.jsp\" ,\"\",\"title=yes,menubar=yes,toolbar=yes,resizable=yes,scrollbars=yes,width=600,height=400\");  \r\n} \r\nvar touchMode = '");
			// Printed raw into a quoted script variable; isApple treats only the exact text true
			// as forcing touch mode, besides detecting iPhone, iPod and iPad platforms.
			out.print(SystemConfig.getInstance().getProperty("touchMode"));
			out.write("';\r\nfunction isApple(){\r\n    \r\n    return (!$.browser.msie) && (touchMode == 'true' ||\r\n        //Detect iPhone\r\n        (navigator.platform.indexOf(\"iPhone\") != -1) ||\r\n        //Detect iPod\r\n        (navigator.platform.indexOf(\"iPod\") != -1) ||\r\n        //Detect iPad\r\n        (navigator.platform.indexOf(\"iPad\") != -1)\r\n    );\r\n    \r\n}\r\nfunction callLogin(){       \r\n    //window.open(\"importformupload.jsp\",\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=300\");\r\n  //location = \"/magicflu/html/login-all.jsp?spaceId=");
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("\";\r\n    var url = '/magicflu/html/login-all.jsp?spaceId=");
			// callLogin builds a login URL whose spaceId comes from the escaped EL value and whose
			// service parameter is the encoded return address built next.
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("&service=");
			// URLEncoder with UTF-8 turns the return address into one query value, for example :
			// becomes %3A, / becomes %2F, ? becomes %3F and = becomes %3D; the address uses
			// request.getParameter directly, so an absent parameter yields the text null inside
			// it.
			out.print(URLEncoder.encode("http://"
					+ PlatformUtil.getMagicfluServerName(request)
					+ "/magicflu?spaceId=" + request.getParameter("spaceId"),
					"UTF-8"));
			// The desktop path appends a client-side timestamp as t so each login URL is unique;
			// the touch-device branch below builds the same URL without it.
			out.write(
					"&t=' + new Date().getTime();\r\n    if(isApple()) {\r\n    \turl = '/magicflu/html/login-all.jsp?spaceId=");
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("&service=");
			// Identical to the encoding above, so desktop and touch devices return to the same
			// address after login.
			out.print(URLEncoder.encode("http://"
					+ PlatformUtil.getMagicfluServerName(request)
					+ "/magicflu?spaceId=" + request.getParameter("spaceId"),
					"UTF-8"));
			// On both paths the browser ends up navigating the current window to the login URL.
			out.write(
					"';\r\n    \twindow.location = url;\r\n    \treturn;\r\n    }\r\n    //window.open(url);\r\n\t   /*var swidth = 450;\r\n\t    var sheight = 450;\r\n\t    \r\n\t    var html = '<div align=\"center\"><iframe id=\"loginFrame\" frameborder=\"0\" src=\"'+url+' \" width=\"' + (swidth-30) + '\" height=\"' + (sheight-40) + 'px\"></iframe></div>';\r\n\t    maindlg.width = swidth + \"px\";\r\n\t    maindlg.height = sheight + \"px\";\r\n\t    maindlg.Create('logindlg', i18n.t('app.login'), html);\r\n\t    maindlg.onClose = function() {\r\n\t\t    if(currentUserId == 'anonymous') {\r\n\t\t    \t  $('#resetSSO').attr('src','/magicflu/html/resetsso.jsp');\r\n\t\t    }\r\n\t\t    maindlg.onClose = function() {};\r\n\t    };\r\n\t    maindlg.Show();    */\r\n\t    window.location = url;\r\n}\r\n\r\nfunction  newtool(){    \r\n  location = \"/magicflu/html/form/tool/newToolsList.jsp?spaceId=");
			// newtool navigates to the tools list with the same escaped spaceId value.
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write("\";\r\n//window.open(\"/magicflu/html/form/newToolsList.jsp?spaceId=");
			out.write(escapeJs(
					(java.lang.String) org.apache.jasper.runtime.PageContextImpl
							.proprietaryEvaluate("${param.spaceId}",
									java.lang.String.class,
									_jspx_page_context, null,
									false)));
			out.write(
					"\",\"\",\"resizable=yes,scrollbars=yes,width=700,height=600\");       \r\n} \r\nvar showStart = '");
			// Prints the boolean result as the text true or false inside a quoted script variable;
			// checkPriviledge compares it against the string 'true' to decide whether the start
			// link is shown.
			out.print(PriviledgeChecker.check(spaceId,
					null, spaceId,
					Integer.valueOf(2), Integer.valueOf(14),
					(SecurityContext)session
							.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)));
			out.write("';\r\nvar showData = '");
			// Same pattern with different numeric arguments; the result controls only the
			// visibility of the download management link.
			out.print(PriviledgeChecker.check(spaceId,
					null, spaceId,
					Integer.valueOf(5), Integer.valueOf(12),
					(SecurityContext)session
							.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)));
			out.write("';\r\nvar isSuperAdmin = '");
			// The cast result is used without a null check, so a session lacking a security
			// context raises NullPointerException here, which the outer catch passes to the page
			// error handling.
			out.print(((SecurityContext) session
					.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))
					.isSuperAdmin());
			out.write("';\r\nvar isSSOLogin = '");
			// Printed as is, so a missing attribute gives the text null, which checkPriviledge
			// treats like any value other than 'true' and hides the personal and task links.
			out.print(session.getAttribute("enableSSO"));
			out.write("';\r\nvar isAdmin = '");
			// Uses the resolved spaceId, which may come from the firstSpaceId fallback, unlike the
			// EL-based links above.
			out.print(((SecurityContext) session
					.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))
					.isAdmin(spaceId));
			out.write("';\r\nvar isAnonymous = '");
			// equals on the literal handles a missing attribute, giving false instead of failing.
			out.print("anonymous".equals(session.getAttribute("CURRENT_USER_DIGITALID")));
			out.write("';\r\nvar nickName = '");
			out.print(escapeJs(escapeHtml(session.getAttribute("CURRENT_USER_NICKNAME") + "("
					+ session.getAttribute("CURRENT_USER_DIGITALID") + ")")));
			out.write("';\r\nvar pureNickName = '");
			// String.valueOf turns a missing nickname into the text null, so escapeJs never
			// returns null here; this plain form is later URL-encoded in openIM.
			out.print(escapeJs(String.valueOf(session.getAttribute("CURRENT_USER_NICKNAME"))));
			out.write("';\r\nvar currentUserId = '");
			// Written without escaping; a missing attribute prints as null.
			out.print(session.getAttribute("CURRENT_USER_DIGITALID"));
			out.write("';\r\nvar currentPassportId = '");
			// Reads the user name that the CAS client filter stores in the session under this key;
			// it is printed raw and is null when that filter did not set it.
			out.print(session
					.getAttribute("edu.yale.its.tp.cas.client.filter.user"));
			out.write("';\r\nvar domainServer = '");
			out.print(SystemConfig.getInstance().getProperty("domainServer"));
			// checkPriviledge applies the flags written above to the header links: super admins
			// get configuration, system and tab-saving links, space admins get configuration only,
			// non-SSO sessions lose the personal and task links, and anonymous users see login
			// instead of logout.
			out.write(
					"';\r\nfunction checkPriviledge() {\r\n\t\r\n\tif(showStart == 'true'|| isAdmin == 'true') {\r\n\t    $('#startSpan').show();\r\n\t}   \r\n\telse {\r\n\t    //$('#startSpan').hide();\r\n\t}\r\n\t\r\n\tif(showData == 'true') {\r\n\t    $('#dataSpan').show();\r\n\t}\r\n\telse {\r\n\t    $('#dataSpan').hide();\r\n\t}\r\n\tvar personalSpanAdminUrl = \"");
			// The registration link is assembled from the domain server and domain name properties
			// and assigned to personalSpanAdmin at run time, replacing the href written into the
			// markup further down.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/mfservice/html/apps/jsp/modifyRegInfo.jsp?domainName="
					+ SystemConfig.getInstance().getProperty("domainName"));
			out.write(
					"\";\r\n\t\r\n    $('#personalSpanAdmin').attr('href', personalSpanAdminUrl);\r\n\tif(isSuperAdmin == 'true') {\r\n\t    $('#configSpan').show();\r\n\t    $('#systemSpan').show();\r\n\t    //$('#personalSpanAdmin').show();\r\n\t    $('#personalSpan').hide();\r\n\t    $('#passwordSpan').hide();\r\n\t    $('#taskSpan').show();\r\n\t    $('#saveTabState').show();\r\n\t    \r\n\t}\r\n\telse {\r\n\t    $('#configSpan').hide();\r\n\t    $('#systemSpan').hide();\t    \r\n        \r\n        $('#taskSpan').show();\r\n        $('#saveTabState').hide();\r\n\t    $('#personalSpanAdmin').hide();\r\n\t    \r\n\t    \r\n\t    if(isAdmin == 'true') {\r\n\t        $('#configSpan').show();        \r\n\t    }\r\n\t    else {\r\n\t        $('#configSpan').hide();\r\n\t    }\r\n\t}           \r\n    if($('#online').text() == 'YES' && isSuperAdmin == 'true') {\r\n    \t$('#imrobotSpan').show();\r\n    }\r\n    else\r\n    \t$('#imrobotSpan').hide();\r\n    if(isSSOLogin != 'true') {\r\n\t\t$('#personalSpan').hide();\r\n\t\t$('#personalSpanAdmin').hide();\r\n        $('#taskSpan').hide();\r\n        \r\n               \r\n  \t}\r\n\tif(isAnonymous == 'true') {\r\n");
			// The nickname is shown only when it differs from the fixed not-logged-in text, so an
			// anonymous session keeps the span empty; checkPriviledge finishes by calling
			// getMessageCount.
			out.write("\t    $('#loginSpan').show();\r\n\t    $('#logoutSpan').hide();\t    \r\n        $('#passwordSpan').hide();\r\n        $('#messageSpan').hide(); \r\n        //$('#loginTip').show();\r\n\t}\r\n\telse {\r\n\t    $('#loginSpan').hide();\r\n\t    $('#logoutSpan').show();\r\n\t    $('#messageSpan').show(); \r\n\t    if(isSuperAdmin != 'true')\r\n\t    \t$('#passwordSpan').show();\r\n\t}\r\n\tif(nickName != '未登录用户') {\r\n\t\t$('#nickNameSpan').html(nickName);\r\n\t\t$('#nickNameSpan').attr('title', nickName);\r\n\t}\r\n    \r\n    getMessageCount();\r\n    \r\n}\r\n\r\nfunction openIM() {\r\n\tvar w = 800;//$(window).width();\r\n\tvar h = Math.round($(window).height() * 2/3);\r\n\tvar iframeid = 'robot' + new Date().getTime();\r\n\tvar url = 'http://api.vendor.example/solr/imrobot/im.jsp?nickName=' + encodeURIComponent(pureNickName);\r\n    var html = '<iframe id=\"' + iframeid + '\" frameborder=0 width=\"100%\" height=\"' + (h - 60) + 'px\" style=\"overflow-x:hidden;overflow-y:hidden;\" src=\"#\" scrolling=\"no\"></iframe>';\r\n    //html += '<div style=\"text-align:center\"><input value=\"关闭\" type=\"button\" class=\"pw-default-button\" onclick=\"robotdlg.Hide();\"/></div>';\r\n");
			// openIM opens a dialog sized 800 pixels wide and two thirds of the window height,
			// setting the iframe src only after Create so the frame exists first.
			out.write(
					"    robotdlg = new ixsatec.Dialog();\r\n    robotdlg.width = (w) + \"px\";\r\n    robotdlg.height = (h) + \"px\";\r\n    robotdlg.Create('robotdlg', '魔方小m', html);\r\n    $('#' + iframeid).attr('src', url);\r\n    robotdlg.onClose = function() {        \r\n        robotdlg.onClose = function() {};\r\n    };\r\n    robotdlg.Show(); \r\n}\r\n\r\n</script>\r\n<iframe id=\"resetSSO\" src=\"#\" style=\"display:none\"></iframe>\r\n<textarea id=\"installedPlugins\" style=\"display:none\">");
			// Fills the hidden textarea with id installedPlugins with whatever installedServices
			// returns.
			out.print(ServiceRegistry.getInstance().installedServices());
			out.write(
					"</textarea>\r\n<div id=\"header\">\r\n    <div id=\"top\">\r\n        <table width=\"100%\">\r\n        <tr><td width=\"250\">\r\n        <span id=\"logo\"><a href=\"#\" target=\"blank\" onclick=\"return false;\"><img src=\"");
			// The logo image URL is looked up from the raw spaceId request parameter and printed
			// unescaped into the src attribute.
			out.print(MFDSig.getMainpageLogoURL(request
					.getParameter("spaceId")));
			out.write(
					"\" width=\"215\" height=\"62\" border=\"0\" /></a></span>\r\n        </td>\r\n        <td>   \r\n        <span id=\"headPanelContainer\" style=\"display:none\"></span>\r\n        </td>\r\n        <td align=\"right\">\r\n        <span id=\"sitemap\" style=\"float:right;\">\r\n        <a id=\"startSpan\" href=\"/magicflu/html/mvm/myapps.jsp\" class=\"selected\" style=\"color:#f6ff00\">开始</a>\r\n        <a href=\"#\" onclick=\"headView.showHomePage();return false;\">首页</a>\r\n        <font id=\"messageSpan\" style=\"display:none;padding:3px\"><a href=\"#\" onclick=\"showMessageList();return false;\">消息</a></font>\r\n        <a id=\"loginSpan\" style=\"display:none\" href=\"#\" onclick=\"javascript:callLogin();\">登录</a>\r\n        <a id=\"dataSpan\" style=\"display:none\" href=\"#\" onclick=\"headView.goToPage('/magicflu/html/form/recordbackuplist.jsp?spaceId=');return false;\">下载管理</a>\r\n        <a id=\"personalSpanAdmin\" style=\"display:none\" href=\"");
			// Uses a different path than the run-time URL built in checkPriviledge; that script
			// value overrides this href once checkPriviledge runs.
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/mfservice/html/enterprise/modifyRegInfo.jsp?domainName="
					+ SystemConfig.getInstance().getProperty("domainName"));
			// The header links start hidden with display:none and are shown or hidden only by
			// checkPriviledge; the about link is always visible.
			out.write(
					"\"  target=\"_blank\">注册信息</a>\r\n        <a id=\"configSpan\" style=\"display:none\" href=\"#\" onclick=\"headView.goToPage('/magicflu/html/config/configindex.jsp?spaceId=');return false;\">设置</a>\r\n        <a id=\"passwordSpan\" style=\"display:none\" href=\"#\" onclick=\"callModifyPassword();return false;\">修改密码</a>\r\n        <a id=\"systemSpan\" style=\"display:none\" href=\"#\" onclick=\"headView.goToPage('/magicflu/html/system/management.jsp?spaceId=');return false;\">系统</a>\r\n        <a href=\"#\" onclick=\"showAbout();\">关于</a>\r\n        <a id=\"logoutSpan\" style=\"display:none\" href=\"#\" onclick=\"headView.logout();\">注销</a><span style=\"nowrap;overflow:hidden;text-overflow:ellipsis\" id=\"nickNameSpan\" title=\"\"></span>        \r\n        </span>\r\n        </td>\r\n        </tr>\r\n        </table>\r\n    </div>\r\n</div>\r\n");
			// The tab bar has arrow cells on both sides of the navigation area, a save-state link
			// that only super admins see and a dropdown menu cell.
			out.write("\r\n<div id=\"timer\" style=\"display:none\"></div>\r\n<div id=\"online\" style=\"display:none\"></div>\r\n<div align=\"center\">\r\n<table id=\"tabPage\" width=\"100%\" cellpadding=\"0px\" border=\"0px\" cellpadding=0 cellspacing=0>\r\n<tr class=\"menutop\" border=\"0px\" id=\"tabTr\">\r\n\r\n<td border=\"0px\" width=\"4%\"><div id=\"leftArrow\"></div></td>\r\n<td border=\"0px\" width=\"88%\" style=\"text-align:left\">\r\n<div id=\"navigation\" align=\"left\" style=\"text-align:left\"> \r\n</div>\r\n</td>\r\n<td border=\"0px\" width=\"4%\"><div id=\"rightArrow\"></div></td>\r\n\r\n<td border=\"0px\" width=\"2%\" id=\"btnsavetd\" style=\"padding-bottom:5px;vertical-align:bottom;\">\r\n<a style=\"display:none;vertical-align:bottom;\" id=\"saveTabState\" class=\"item_span\" href=\"#\" onclick=\"javascript:tabs.save();\"><img src=\"../image/set_default.gif\" width=\"16px\" height=\"16px\" alt=\"保存当前分页状态\" border=\"0\" style=\"vertical-align:bottom;\"/></a></td>\r\n<td border=\"0px\" width=\"2%\" style=\"padding-bottom:1px;vertical-align:bottom;\"><div id=\"dropdownMenu\" style=\"width:22px;padding-bottom:1px ;\"></div></td>\r\n</tr>\r\n");
			out.write(
					"<tr border=\"0px\"><td colspan=\"5\" border=\"0px\">\r\n<iframe id=\"recordsIFrame1\"  style=\"display:none\" name=\"recordsIFrame1\" width=\"800\" height=\"300\" frameborder=\"0\" style=\"border-width:2px; border-style:solid; border-left-color:#67a5c4;border-right-color:#67a5c4;border-bottom-color:#67a5c4;border-top-width:0px;padding:0;margin:0\" src=\"records2.jsp?spaceId=");
			// This spaceId sits inside a double-quoted src attribute, so escapeHtml is the
			// matching escape; a null spaceId prints as the text null. The first tab frame starts
			// hidden with formId -1, while the second shows loading.html.
			out.print(escapeHtml(spaceId));
			out.write(
					"&formId=-1\" ></iframe>\r\n<iframe id=\"recordsIFrame2\"  name=\"recordsIFrame2\" width=\"800\" height=\"300\" frameborder=\"0\" style=\"border-width:2px; border-style:solid; border-left-color:#67a5c4;border-right-color:#67a5c4;border-bottom-color:#67a5c4;border-top-width:0px;padding:0;margin:0\" src=\"loading.html\" ></iframe>\r\n</td></tr>\r\n</table>\r\n<iframe id=\"recordsIFrame\" style=\"display:none\" name=\"recordsIFrame\" width=\"800\" height=\"300\" frameborder=\"0\" style=\"border-width:0px; padding:0;margin:0\" src=\"../blank.html\" ></iframe>\r\n</div>\r\n\r\n\r\n<div id=\"newnotice\" style=\"z-index:100\">\r\n    <p>\r\n        <span class=\"title\">最新公告</span>\r\n        <span id=\"bts\">\r\n            <!--\r\n            <label class=\"button\" id=\"tomin\" title=\"最小化\"> </label>\r\n            <label class=\"button\" id=\"tomax\" title=\"最大化\"> </label>\r\n            -->\r\n            <label class=\"button\" id=\"toclose\" title=\"关闭\"> </label>\r\n        </span>\r\n    </p>\r\n    <div id=\"noticecon\"><iframe src=\"\" id=\"framebulletin\" width=\"100%\" height=\"100%\" border=\"0px\"></iframe> </div>\r\n");
			// The split closing tag keeps the HTML parser from ending this inline script early;
			// document.write reassembles it into a script tag for the online-check file.
			out.write("</div>\r\n<script type=\"text/JavaScript\">\r\n    document.write('<script src=\"', '");
			out.print("http://"
					+ SystemConfig.getInstance().getProperty("domainServer")
					+ "/check/isonline.js");
			// Closing tags for body and html are written only on this path; the early returns
			// above stop before them.
			out.write("', '\" type=\"text/JavaScript\"><\\/script>');\r\n</script>\r\n</body>\r\n</html>");
		} catch (java.lang.Throwable t) {
			// SkipPageException signals a deliberate stop and is swallowed without error handling.
			if (!(t instanceof javax.servlet.jsp.SkipPageException)) {
				// Restores the original writer in case an included page swapped out the variable.
				out = _jspx_out;
				// Clearing discards buffered but unsent output so an error page does not follow
				// partial markup; an IOException here, thrown once the buffer has already been
				// flushed, is ignored.
				if (out != null && out.getBufferSize() != 0)
					try {
						out.clearBuffer();
					} catch (java.io.IOException e) {
					}
				// Without a page context, for example when getPageContext itself failed, the error
				// is wrapped in ServletException instead.
				if (_jspx_page_context != null)
					_jspx_page_context.handlePageException(t);
				else
					throw new ServletException(t);
			}
		} finally {
			// Runs on every exit, including the returns after redirects and after the denied-space
			// alert, so the pooled page context and its writer are always handed back.
			_jspxFactory.releasePageContext(_jspx_page_context);
		}
	}
}
