/*
 * Serves the add-record page for a form. It checks a privilege for the request's spaceId and
 * formId against the session's security context; if that check fails, it writes only a script that
 * shows an alert and closes the window. Otherwise it streams an XHTML page whose head links
 * stylesheets and scripts under a session-derived location, each tagged with the configured
 * version. Request parameters are embedded into inline JavaScript variables through
 * escapeJavaScript and into markup through escapeHtml. A second privilege check decides whether
 * the emitted initPage function also hides edit-list elements.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.PageContextImpl;

public final class addRecordService_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by every instance; _jspInit and _jspService both obtain their per-application and
   * per-request objects from it.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Nothing in this class assigns it, so getDependants returns null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Relies on getServletConfig(), so it can run only once the servlet has been initialised with
   * its config.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html; charset=UTF-8");
      // The arguments are: no error page URL, a session is required, an 8192-character output
      // buffer, and auto-flush on.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Because the page context was requested with a session, the later session.getAttribute
      // calls have a session to read from.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");
      // Setting the request encoding only affects parameters read after it, so it must stay ahead
      // of the getParameter calls in the privilege check below.
      request.setCharacterEncoding("UTF-8");

      out.write('\r');
      out.write('\n');

		// The spaceId and formId parameters are passed exactly as received, together with the
		// security context stored in the session by the login filter. A false result ends the
		// response after the alert script.
		if(!PriviledgeChecker.check(request.getParameter("spaceId"),null,request.getParameter("formId"),Integer.valueOf(3),Integer.valueOf(26),(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
	
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权创建记录\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      // Returning inside the try still runs the finally block, so the page context is released on
      // this early exit too.
      return;
}

      out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\r\n<title>添加记录</title>\r\n\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Every asset URL is built the same way: the location returned for this session, a fixed
      // path, and the configured version as a query string. Changing the version therefore changes
      // every URL.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine_");
      // The cssId parameter becomes part of a stylesheet file name inside an href attribute. HTML
      // escaping keeps quotes and angle brackets from ending that attribute.
      out.write(escapeHtml((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.cssId}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write(".css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/coding.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/cmxforms.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ComponentBase.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/MessageBox.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Form.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordPanelService.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/fckeditor.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/AttachmentFunc.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/XmlParse.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FormDesign.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\nvar buttonstatue = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.btnStatue}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("'\r\nvar formCloseFlag = 'close';\r\nvar formId = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar spaceId = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\n//修改页面保存并继续添加带来的参数\r\nvar recordId = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar webpagetitle = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.title}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar webpagefield = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.field}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar webpagetitlefield = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.titlefield}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar webpageurlfield = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.urlfield}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("';\r\nvar webpagecontent = '';\r\n\r\nvar webpageurl = '");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.url}", java.lang.String.class, _jspx_page_context, null, false)));
      // The url parameter is written a second time, inside a single-line JavaScript comment. Its
      // newlines are escaped as well, so the value stays inside that comment line.
      out.write("';\r\n//alert('");
      out.write(escapeJavaScript((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.url}", java.lang.String.class, _jspx_page_context, null, false)));
      // Emits initPage. A btnStatue of "close" hides #btnclose and shows #btncon; any other value
      // does the reverse. It then loads the form by formId, creates an add-type record panel
      // rendered into #recordPanel, and initialises the form designer from the form's XML.
      out.write("');\r\n//var webpageurl = '';\r\n\r\nfunction assertList(){\r\n\tstrDiv = formitem.getcommandlist();\r\n\topendivdetail(strDiv,\"宏命令参考\",700,400,\"assert\",\"define\");\r\n}\r\n\r\nvar form  =  null;\r\nvar formitem = null;\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n\tif(buttonstatue == \"close\"){\r\n\t\t$(\"#btnclose\").css(\"display\",\"none\");\r\n\t\t$(\"#btncon\").css(\"display\",\"\");\r\n\t}else{\r\n\t\t$(\"#btnclose\").css(\"display\",\"\");\r\n\t\t$(\"#btncon\").css(\"display\",\"none\");\r\n\t}\r\n\tform = new Ixsatec.Form();\r\n\tform.load(formId);\r\n\t\r\n\t//定义记录面板\r\n\tpanel = new Ixsatec.RecordPanel(form);\r\n\tpanel.type = 'add';\r\n\tpanel.renderTo = 'recordPanel';\t\r\n\t\r\n\tformitem = new ixsatec.FormDesign();\r\n\tformitem.m_spaceId = spaceId;\r\n\tformitem.initFormbyOutXml(form.xmlText);\r\n");
      // Continues initPage: shows a wait box, loads the record only when recordId is non-empty,
      // then renders the panel.
      out.write("\r\n\t\r\n\tvar msg = new ixsatec.MessageBox();\r\n\tmsg.wait(); \r\n\tif(recordId != '') {\r\n\t   panel.loadRecord(recordId);\r\n\t}\r\n\tpanel.render();\r\n\t");

	// This check passes spaceId twice and formId in a different position than the first check,
	// with different numeric arguments. On failure, its script fragment is written inside
	// initPage, right after panel.render().
	if(!PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("formId"),request.getParameter("spaceId"),Integer.valueOf(2),Integer.valueOf(24),(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
	
      // Runs in the browser after rendering and hides every element whose priviledge attribute is
      // "editList".
      out.write("\r\n\r\n$('[priviledge=\"editList\"]').hide();\r\n");
}

      // Closes initPage. A non-empty urlfield parameter makes the page submit the form
      // automatically with formCloseFlag set to 'close'. unloadpage skips reloading the opener's
      // pager whenever webpageurl is set; closewin always tries that reload before closing the
      // window.
      out.write("\r\n\tjdiclose();\r\n\tif(webpageurlfield !='')\r\n\t{\r\n\t\tformCloseFlag ='close';\r\n\t\t$('#htmlFormId').submit();\r\n\t}\r\n    document.title = form.label +\"-\" +document.title;\r\n    \r\n\t//alert(document.getElementById('id_wangyekuaizhao_content'));\r\n}\r\n\r\n\r\nfunction unloadpage(){\r\n\r\n\tif(webpageurl)\r\n\t\treturn;\r\n    try{\r\n\t\topener.pager.reload();\r\n    }catch(e){\r\n    \r\n    }\r\n}\r\n\r\nfunction closewin(){\r\n    try{\r\n        opener.pager.reload();\r\n    }catch(e){\r\n    \r\n    }\r\n    if(jQuery.browser.msie){\r\n\t    window.opener=null;//如果后面需要用openner，这一行可以去掉\r\n\t    window.open('','_top');\r\n\t    window.top.close();\r\n    }else{\r\n        window.close();   \r\n    }\r\n}\r\n\r\n\r\n</script>\r\n\t    \r\n</head>\r\n\r\n<body onload=\"initPage();\" onunload=\"unloadpage();\">\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\" ><div align=left ><span >添加记录</span></td>\r\n\t<td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n\r\n\r\n<form id=\"htmlFormId\" class=\"cmxform\" method=\"get\" action=\"\" >\r\n");
      out.write("<div align=\"center\">\r\n<XML ID=\"xmldata1\">\r\n<main>\r\n<list><![CDATA[");
      // The htmlpage parameter is written into a CDATA section of the inline XML block, after HTML
      // escaping.
      out.write(escapeHtml((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.htmlpage}", java.lang.String.class, _jspx_page_context, null, false)));
      // The save buttons set formCloseFlag to 'closeweb' or 'unclose' before submitting. The reset
      // buttons call panel.reset().
      out.write("]]></list>\r\n</main>\r\n</XML>\r\n\r\n<input class=\"pw-default-button\" type=\"button\" id=\"btnclose\" onclick=\"formCloseFlag ='closeweb';$('#htmlFormId').submit();\" value=\"保存\">\r\n<input class=\"pw-default-button\" type=\"button\" id=\"btncon\"  onclick=\"formCloseFlag ='unclose';$('#htmlFormId').submit();\" value=\"保存\">\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\"  value=\"重置\">\r\n</div>\r\n<div id=\"recordPanel\"></div>\r\n<br>\r\n<div align=\"center\">\r\n<input class=\"pw-default-button\" type=\"button\" id=\"btnclose\" onclick=\"formCloseFlag ='closeweb';$('#htmlFormId').submit();\" value=\"保存\">\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\"  value=\"重置\">\r\n</div>\r\n</form>\r\n\r\n  <input type=\"hidden\" id=\"userName\" value=\"");
      // If the nickname attribute is absent, escapeHtml returns null, and JspWriter.print writes
      // the text "null".
      out.print( escapeHtml((String) session.getAttribute("CURRENT_USER_NICKNAME")));
      out.write("\">\r\n  <input type=\"hidden\" id=\"userNo\" value=\"");
      out.print( session.getAttribute("CURRENT_USER_DIGITALID"));
      out.write("\">\r\n</body>\r\n    \r\n</html>");
    } catch (final java.lang.Throwable t) {
      // SkipPageException is left alone so that a deliberately skipped page ends quietly; every
      // other throwable goes to error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // A zero-size buffer has nothing to discard. An IOException from clearBuffer, for example
        // after output was already committed, is ignored so that the original throwable is still
        // handled.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (final java.io.IOException e) {}
        // A null page context means the failure happened before getPageContext returned, so the
        // throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on normal completion, on the early return after a failed check, and after exceptions,
      // so every page context taken from the factory goes back to it.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  // Escapes a request value for use inside a quoted JavaScript string literal.
  private static java.lang.String escapeJavaScript(final java.lang.String value) {
    // Null passes through unchanged, which lets callers escape optional values without checking
    // them first.
    if (value == null) {
      return null;
    }
    // The builder starts at the input length and grows as needed, since each escaped character
    // expands to six.
    final java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        // These cover the string delimiters and the backslash, the characters that could open
        // markup or end the script block, and the carriage-return, line-feed and Unicode line and
        // paragraph separators that end a JavaScript string literal.
        case '\\': case '\'': case '"': case '<': case '>': case '&':
        case '\r': case '\n': case '\u2028': case '\u2029':
          sb.append(java.lang.String.format("\\u%04x", (int) c));
          break;
        default:
          // Every other character, including non-ASCII text, is copied as is.
          sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes a request value for use inside an HTML attribute.
  private static java.lang.String escapeHtml(final java.lang.String value) {
    // Null passes through unchanged, like escapeJavaScript.
    if (value == null) {
      return null;
    }
    final java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    // Each character is looked at once and replaced at most once, so an ampersand produced by one
    // replacement is never escaped again. For example, a<b&' becomes a&lt;b&amp;&#39;.
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // The single quote gets a numeric reference, so both single- and double-quoted attributes
        // are covered.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
