/*
 * Serves the modify-record page: it checks the requester's privilege for the space, record and
 * form named by request parameters, and on failure writes only a script that alerts and closes the
 * window. Otherwise it writes a full HTML page whose head links stylesheets and scripts under the
 * session's script location. An inline script seeds JavaScript variables from escaped request
 * parameters, builds the form and record panel, and loads the record when the body loads. A second
 * privilege check decides whether a line hiding privilege-marked elements goes into that load
 * routine. The page context taken at the start is released on every exit path.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

/**
 * A servlet page class; the container calls _jspInit once, then _jspService for each request, and
 * the two escape helpers are static so they share no instance state.
 */
public final class modifyRecord_jsp extends org.apache.jasper.runtime.HttpJspBase
                  implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all requests; it hands out the per-request page context in _jspService and takes it
   * back in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns whatever the static map holds; nothing in this class assigns it, so callers get null
   * here.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request, reading the servlet context from the servlet config, so both
   * fields are set before _jspService is first called.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a quoted JavaScript string literal within a script block.
  private static java.lang.String escapeJs(java.lang.String value) {
    // A null input stays null rather than becoming an empty string; the parameter values passed in
    // from the EL lookups are coerced to "" when the parameter is absent, so they never take this
    // branch.
    if (value == null) return null;
    // Sized to the input length as a starting capacity; escaped characters grow it past that.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        // Backslash is doubled first in its own case so that the escapes added for other
        // characters are not escaped again, e.g. a\b becomes a\\b.
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        // Raw line breaks would end the single-line string literal, so they become the
        // two-character sequences \r and \n.
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes a value for use inside a double-quoted HTML attribute.
  private static java.lang.String escapeHtml(java.lang.Object value) {
    // String.valueOf turns a null attribute into the four letters null, so a missing session value
    // shows as that text rather than failing.
    java.lang.String s = java.lang.String.valueOf(value);
    // Ampersand must be replaced first; if it came later, the & inside &lt; and the other entities
    // would be escaped again. Example: Tom & <Jerry> becomes Tom &amp; &lt;Jerry&gt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Writes either the short denial script or the whole page into a buffered writer; any throwable
   * is routed through the page context's error handling.
   */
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
      // Set before the page context and writer are obtained so the writer encodes the Chinese text
      // as UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // Requests a session (true), an 8192-character buffer and auto-flush; because a session is
      // always requested, the later session.getAttribute calls have a session to read.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

			// First check takes spaceId, recordId and formId straight from the request together
			// with two fixed numeric codes and the security context stored in the session under
			// the login filter's key.
			if (!com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"),
					request.getParameter("formId"), Integer.valueOf(3),Integer.valueOf(27),
					(SecurityContext) session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {

		
      // The alert text says the user has no permission to modify the record; the window then
      // closes.
      out.write("\r\n<script type=\"text/javascript\">\n<!--\r\nalert(\"您无权修改该记录\");\nwindow.close();\n//-->\n</script>\r\n");
      // Stops before any page markup is written; the finally block still releases the page
      // context.
      return;

			}
		
      // Head markup begins here; each linked resource below follows the same pattern of script
      // location, path and a version query.
      out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>修改记录</title>\r\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Every resource URL starts with the session's script location, so the location decides
      // where all stylesheets and scripts below are fetched from.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      // Appending the configured version as a query string gives each release its own URL, so
      // browsers fetch the files again after the version changes.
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
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/cmxforms.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\n<script type=\"text/javascript\" src=\"");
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
      out.write("\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Form.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FormExtend.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pager.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordGrid.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordPanel.js?version=");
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
      out.write("/html/js/jquery.attachmentupload.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.flash.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/XmlParse.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FormDesign.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/button/assets/skins/sam/button.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/container/assets/skins/sam/container.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/yahoo-dom-event/yahoo-dom-event.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/connection/connection-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/element/element-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/button/button-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/dragdrop/dragdrop-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/container/container-debug.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/dialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // Library scripts load in order here because the inline script further down uses jQuery, the
      // form and panel classes, the dialog and i18next as soon as it runs.
      out.write("\"></script>\r\n\r\n\r\n\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/datatable/assets/skins/sam/datatable.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/element/element-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/datasource/datasource-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/datatable/datatable-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // formCloseFlag defaults to 'close'; the save buttons in the body change it before
      // submitting.
      out.write("\"></script>\r\n\r\n\r\n\n<script type=\"text/javascript\">\r\nvar formCloseFlag = 'close';\r\nvar formId = '");
      // The formId request parameter goes through escapeJs because it lands inside a single-quoted
      // JavaScript literal; an absent parameter gives an empty literal.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\r\nvar spaceId = '");
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\r\nvar locationurl = \"http://");
      out.print(PlatformUtil.getLocalAddr() + PlatformUtil.getLocalPort());
      // The form object is created and initialised from XML while the head is parsed, before the
      // body exists; the record itself loads later in initPage.
      out.write("\";\r\nvar rendertype = 'normal';\r\nformitem = new ixsatec.Form();\r\nformitem.m_spaceId = spaceId;\r\nformitem.initFormbyXml(formId,'unit');\r\nvar maindlg = new ixsatec.Dialog();\r\nvar recordId = '");
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\r\nvar rformId = '");
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rformId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\r\nvar rrecordId = '");
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rrecordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // renderTo names the recordPanel div written in the body, which exists by the time initPage
      // runs at body load and renders the panel.
      out.write("';\r\n//定义记录面板\r\nvar panel = new Ixsatec.RecordPanel(formitem);\r\npanel.type = 'modify';\r\npanel.renderTo = 'recordPanel';\r\nattachmentadd = '");
      // The attach parameter is escaped the same way as the ids and assigned to a global without
      // var.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.attach}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // initPage runs on body load: it starts i18next with the messagebox namespace, shows a wait
      // box, loads the record by recordId, renders the panel, and then closes the wait box and
      // prefixes the title with the form label; the privilege line below is inserted between
      // render and that close.
      out.write("';\r\n\r\n\r\nfunction assertList(){\r\n\tstrDiv = formitem.getcommandlist();\r\n\topendivdetail(strDiv,\"宏命令参考\",700,400,\"assert\",\"define\");\r\n}\r\n\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n//alert(\"OK\");\r\n\tvar msg = new ixsatec.MessageBox();\r\n\tmsg.wait(); \r\n\tformitem.loadRecord(recordId);\n\tpanel.render();\r\n\t");

		// Second check uses different fixed numeric codes and the same session security context;
		// its result only changes the script text, not whether the page is served.
		if (!com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("formId"), request.getParameter("spaceId"), Integer.valueOf(2),Integer.valueOf(24),
									(SecurityContext) session
											.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
		
      // Written inside initPage after panel.render(), so the elements carrying a priviledge
      // attribute already exist when they are hidden on the client.
      out.write("\r\n\r\n$('[priviledge]').hide();\r\n");

			}
		
      out.write("\r\n\tjdiclose();\r\n\tdocument.title = formitem.m_label +\"-\" +document.title;\r\n\r\n\r\n\t//setTimeout(addJS, 1000);\r\n    //setTimeout(initIFrame, 3000);\r\n}\r\nfunction addJS() {\r\n\r\n    var checks = document.createElement('script');\r\n    checks.setAttribute('src', '");
      // addJS builds its script URL from the configured domainServer value and appends the script
      // to the body when called.
      out.print( "http://" + SystemConfig
					.getInstance().getProperty("domainServer") + "/check/isonline.js");
      // unloadpage and closewin both try to reload the opener's pager and ignore errors, so a
      // window opened without an opener still closes; in Internet Explorer closewin clears the
      // opener and reopens itself as _top before closing.
      out.write("');\r\n    document.body.appendChild(checks);\r\n}\r\nfunction initIFrame() {\r\n    \r\n    if($('#googlead') && $(\"#online\").html() == 'YES'){\r\n        $('#googlead').attr('src',\"/magicflu/html/form/googledawide.html\");\r\n    }\r\n}\r\nfunction unloadpage(){\r\n\r\n    try{\r\n    opener.pager.reload();\r\n    }catch(e){\r\n    \r\n    }\r\n}\r\nfunction closewin(){\r\n    try{\r\n    opener.pager.reload();\r\n        }catch(e){\r\n    \r\n    }\r\n    if(jQuery.browser.msie){\r\n        window.opener=null;//如果后面需要用openner，这一行可以去掉\r\n        window.open('','_top');\r\n        window.top.close();\r\n    }else{\r\n        window.close();   \r\n    }\r\n}\n</script>\n\t    \r\n</head>\n\n<body onload=\"initPage();\"  onunload=\"unloadpage();\" class=\"yui-skin-sam\">\r\n<div id=\"online\" style=\"display:none\"></div>\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\" ><div align=left ><span >修改记录</span></td>\r\n\t<td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n");
      // Two identical button rows sit above and below the record panel; the save-and-close and
      // save-and-continue buttons set formCloseFlag first and then submit the form by its id.
      out.write("</table>\r\n<form id=\"htmlFormId\" class=\"cmxform\" method=\"get\" action=\"\" >\r\n<div align=\"center\">\r\n<input class=\"pw-default-button\" type=\"submit\" value=\"保存\"/>\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"formCloseFlag ='closeweb';$('#htmlFormId').submit();\" value=\"保存并关闭\"/>\r\n<input class=\"pw-default-button\" type=\"button\" value=\"保存并继续添加\" onclick=\"formCloseFlag ='continueAdd';$('#htmlFormId').submit();\"/>\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\" value=\"重置\"/>\r\n<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onclick=\"javascript:closewin();\"/>\r\n</div>\r\n<div id=\"recordPanel\"></div>\r\n<br/>\r\n<div align=\"center\">\r\n<input class=\"pw-default-button\" type=\"submit\" value=\"保存\"/>\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"formCloseFlag ='closeweb';$('#htmlFormId').submit();\" value=\"保存并关闭\"/>\r\n<input class=\"pw-default-button\" type=\"button\" value=\"保存并继续添加\" onclick=\"formCloseFlag ='continueAdd';$('#htmlFormId').submit();\"/>\r\n<input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\"  value=\"重置\"/>\r\n");
      out.write("<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onclick=\"javascript:closewin();\"/>\r\n</div>\r\n</form>\r\n<div style=\"display:none\">\r\n<img src=\"#\" alt=\"MagicFlu是一款快速构造动态网页应用的软件，而且是完全免费的。你可以用它管理自己的数据，收藏你喜欢的网页，协调组织的工作。magicflu提供积木，你来搭建应用。5分钟创造你自己的动态数据库网站。magicflu比excel更强大，比access更简单！\"/>\r\n</div>\r\n<br>\r\n  <input type=\"hidden\" id=\"userName\" value=\"");
      // Session values go into double-quoted attributes, so they pass through escapeHtml; a
      // missing attribute is written as the text null.
      out.print( escapeHtml(session.getAttribute("CURRENT_USER_NICKNAME")));
      out.write("\">\r\n  <input type=\"hidden\" id=\"userNo\" value=\"");
      out.print( escapeHtml(session.getAttribute("CURRENT_USER_DIGITALID")));
      out.write("\">\r\n</body>\n    \r\n\n</html>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly; every other throwable gets the handling below.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Discards the partly written page so error output is not mixed into it; a failure while
        // clearing is ignored so the original throwable is still handled.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // With a page context the throwable goes to its error handling; if the failure came before
        // the context existed, it is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on success, on the early return after a failed privilege check, and on error.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
