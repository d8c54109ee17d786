/*
 * Renders a read-only view of one form record as an HTML page, served through _jspService. Each
 * request first passes the spaceId, recordId and formId parameters, with the security context held
 * in the session, to the privilege checker. If that check fails, the page writes a script that
 * alerts and closes the window, then stops. Otherwise it writes a head that loads stylesheets and
 * scripts, then inline script that hands the three parameters, escaped by jsEscape, to client code
 * that loads and draws the record. A second check decides whether edit buttons appear beside the
 * print and close buttons.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

/**
 * Serial warnings are suppressed because the servlet superclass is Serializable and no
 * serialVersionUID is declared here.
 */
@SuppressWarnings({"serial"})
public final class viewRecordCurView_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  // Shared factory that supplies the PageContext for each request; _jspService gets one at the
  // start and gives it back in its finally block.
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  // Both fields are set once in _jspInit from this servlet's config, before the container routes
  // requests here.
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a request value for use inside a quoted JavaScript string, also within an HTML attribute.
  private static java.lang.String jsEscape(java.lang.String value) {
    if (value == null) return null;
    // Sized to the input length; each escaped character adds five more, so the builder may grow.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Backslash and both quotes could end the JavaScript string, the angle brackets and
      // ampersand matter to the HTML parser around it, and characters below 0x20 plus U+2028 and
      // U+2029 include line breaks that cannot stand raw in a string literal.
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(java.lang.String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the page context and its writer exist, so output is encoded as UTF-8, matching
      // the meta tag written later.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments ask for no error page, a session, an 8192-character buffer and auto-flush;
      // requesting a session makes the session lookups below work even on a first visit.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");
   // Gate for the whole page: the parameters are read raw, the security context comes from the
   // session attribute named by the login filter's constant, and the two numeric codes are passed
   // as they stand.
   boolean __result = com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"),request.getParameter("formId"),3,38, (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(com.ixsatec.platform.runtime.filter.LoginSecurityFilter.CURRENT_SECURITYCONTEXT)); if (!__result) { 
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权查看该记录\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      // Returning here still runs the finally block, so the page context is released; no page
      // markup after this point is sent.
      return;
      }
      // Each asset URL below joins the session-specific base from getJSLocation, a path, and the
      // configured version value as query string, so changing that value changes every URL and
      // makes browsers fetch the files again.
      out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>查看记录</title>\r\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/Form.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/RecordPanel.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/ComponentBase.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/AttachmentFunc.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/MessageBox.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\n<script type=\"text/javascript\">\r\nvar formId = '");
      // ${param.formId} yields the request parameter, and coercion to String turns a missing one
      // into an empty string, so the script gets ''. jsEscape is applied because the value lands
      // between single quotes.
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\r\nvar spaceId= '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // form.load(formId) runs while the script is parsed, before recordId is set; the panel built
      // on that form is used later by initPage when the body loads.
      out.write("';\r\nvar form = new Ixsatec.Form();\r\nform.load(formId);\r\nvar recordId = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // initPage loads and renders the record. When parent is set, it maps key codes 87, 83, 65
      // and 68 (W, S, A, D) to previous or next item and page in the frame named list. wholepage
      // toggles the top frameset's columns between 0 and 100 on double-click, tracked by pagaflag.
      // printweb opens the print page with the same three parameters plus the grid checkbox state.
      out.write("';\r\n//定义记录面板\r\nvar panel = new Ixsatec.RecordPanel(form);\r\npanel.type = 'curview';\r\npanel.renderTo = 'recordPanel';\r\n\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n    if(!parent)\r\n    {\t\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t\tmsg.wait(); \r\n\t}\r\n\tpanel.loadRecord(recordId);\n\tpanel.renderCurView();\r\n    if(!parent)\r\n    {   \r\n    \tjdiclose();\r\n\t}\r\n\tif(parent)\r\n\t{\r\n\t\r\n\t    $(document).keydown(function(keyvalue){\r\n\t        if(keyvalue.keyCode == 87)\r\n\t        {\r\n\t            top.frames['list'].setPrevItem();\r\n\t        }else if(keyvalue.keyCode == 83)\r\n\t        {\r\n\t            top.frames['list'].setNextItem();\r\n\t        }else if(keyvalue.keyCode == 65)\r\n\t        {\r\n\t            top.frames['list'].pager.previousPage();\r\n\t        }else if(keyvalue.keyCode == 68)\r\n\t        {\r\n\t            top.frames['list'].pager.nextPage();\r\n\t        }\r\n\t    });\r\n    }\r\n\r\n\t//if($('#pcFrame')){\r\n       //$('#pcFrame').attr('src','/magicflu/html/form/pageCount.jsp');\r\n    //}\r\n    \r\n    document.title = form.label +\"-\" +document.title;\r\n    if(form.displayLine)\r\n    {\r\n        $('#bgrid1').attr('checked',true);\r\n    }\r\n    showgrid(1);   \r\n    //setTimeout(addJS, 1000);\r\n    //setTimeout(initIFrame, 3000);\r\n}\n\r\n\r\n\r\nvar pagaflag = 1;\r\n\r\nfunction wholepage() {\r\n\tif(parent)\r\n\t{\r\n\t    try {\r\n\t\t\tif(pagaflag == 1)\r\n\t\t\t{\r\n\t\t\t\ttop.document.getElementById('top_frame').cols=\"0,*\";\r\n\t\t\t\tpagaflag = 0;\r\n\t\t\t}else{\r\n\t\t\t\ttop.document.getElementById('top_frame').cols=\"100,*\";\r\n\t\t\t\tpagaflag = 1;\r\n\t\t\t}\r\n\t\t}\r\n\t\tcatch(e) {\r\n\t\t}\r\n\t}\r\n}\r\nfunction printweb(){\r\nstrUrl = '/magicflu/html/form/printRecordCurView.jsp?formId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&recordId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&spaceId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&showgrid='+$('#bgrid1').attr('checked');\r\nwindow.open(strUrl);\r\n\r\n\r\n}\r\n\r\n\r\n\r\nfunction addJS() {\r\n\r\n    var checks = document.createElement('script');\r\n    checks.setAttribute('src', '");
      // Builds the script URL for addJS from the domainServer setting with an http prefix; addJS
      // runs only if some script calls it.
      out.print("http://"+SystemConfig.getInstance().getProperty("domainServer")+"/check/isonline.js");
      out.write("');\r\n    document.body.appendChild(checks);\r\n}\r\nfunction initIFrame() {\r\n    if($('#pcFrame')){\r\n       $('#pcFrame').attr('src','/magicflu/html/form/pageCount.jsp');\r\n    }\r\n    \r\n    if($('#googlead') && $(\"#online\").html() == 'YES'){\r\n        $('#googlead').attr('src',\"/magicflu/html/form/googledawide.html\");\r\n    }\r\n}\r\n</script>\n\t    \r\n</head>\n\n<body onload=\"initPage();\" ondblclick= \"wholepage();\">\r\n<div id=\"online\" style=\"display:none\"></div>\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\" ><div align=left ><span >查看记录</span></td>\r\n\t<td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n<div align=\"center\"  style=\"font-size:12px\">\r\n");
   // A check with a different code decides whether the edit button is shown; unlike the first
   // check, a false result only leaves the button out.
   boolean __result_1 = com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"),request.getParameter("formId"),3,27, (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(com.ixsatec.platform.runtime.filter.LoginSecurityFilter.CURRENT_SECURITYCONTEXT)); if (__result_1) { 
      // The button's handler navigates to the modify page with the same three parameters, escaped
      // for the JavaScript string and the attribute around it.
      out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"修改\"  onClick=\"javascript:location='modifyRecord.jsp?formId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&recordId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&spaceId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\">\r\n");
      }
      out.write("\r\n\r\n\r\n<input class=\"pw-default-button\" type=\"button\" value=\"打印...\"  onClick=\"printweb();\">\r\n<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onClick=\"javascript:top.close();\">\r\n</div>\r\n<div id=\"recordPanel\"></div>\r\n<br>\r\n<div align=\"center\"  style=\"font-size:12px\">\r\n");
   // Repeats the check with identical arguments for the copy of the buttons below the record
   // panel.
   boolean __result_2 = com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"),request.getParameter("formId"),3,27, (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(com.ixsatec.platform.runtime.filter.LoginSecurityFilter.CURRENT_SECURITYCONTEXT)); if (__result_2) { 
      out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"修改\"  onClick=\"javascript:location='modifyRecord.jsp?formId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&recordId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("&spaceId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("';\">\r\n");
      }
      // Closing markup: the lower print and close buttons and a hidden image with fixed alt text.
      out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"打印...\"  onClick=\"printweb();\">\r\n<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onClick=\"javascript:top.close();\">\r\n</div>\r\n<div style=\"display:none\">\r\n<img src=\"#\" alt=\"MagicFlu是一款快速构造动态网页应用的软件，而且是完全免费的。你可以用它管理自己的数据，收藏你喜欢的网页，协调组织的工作。magicflu提供积木，你来搭建应用。5分钟创造你自己的动态数据库网站。magicflu比excel更强大，比access更简单！\"/>\r\n</div>\r\n<br>\r\n\n    \n</html>");
    } catch (java.lang.Throwable t) {
      // SkipPageException signals a deliberate stop, so it is passed over without clearing output
      // or reporting.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Clears whatever is still buffered so a partial page does not precede the error output; a
        // failure to clear is ignored.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // handlePageException passes the error to the page context's handling. If getPageContext
        // itself failed, the throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including the early return and errors, handing the context back to the
      // factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
