/*
 * Serves the page that prints a form's record list, after refusing users who lack the needed
 * privilege. Each request first runs the privilege check, which uses the spaceId and formId
 * request parameters and the security context stored in the session. On failure it writes only a
 * short alert-and-close script and stops. On success it writes a full HTML page: asset links
 * carrying a version query string, an inline script that receives formId, spaceId and queryUrl
 * through escapeJs, and the button and grid markup. In the browser, initPage then loads the
 * records through a pager into a grid and wires up the print and preview buttons.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

/**
 * Request-handling class for the print page. The container calls _jspInit once, then _jspService
 * for each request, and finally _jspDestroy; instances hold no per-request state in fields.
 */
@SuppressWarnings({"unused","serial"})
public final class recordsprint_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  // Shared by all requests: it hands out a PageContext at the start of each request and takes it
  // back in the finally block, so every get must be matched by a release.
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  // Returned as-is by getDependants; the container reads it to learn which files this page depends
  // on.
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  // Both fields are filled once in _jspInit from the servlet config and never change afterwards,
  // so concurrent requests only read them.
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  // Called by the container, not by page code; it exposes the static dependency map unchanged.
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  // Runs before the first request is served, because it needs getServletConfig(); it looks up the
  // application-wide expression factory and instance manager once instead of doing so on every
  // request.
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  // Left empty because this page holds no resources beyond what the container itself releases.
  public void _jspDestroy() {
  }

  // Escapes a value for use inside a quoted JavaScript string literal within an HTML script block
  private static java.lang.String escapeJs(java.lang.String value) {
    // Null maps to an empty string, so the value written between the quotes in the script is never
    // the text "null".
    if (value == null) {
      return "";
    }
    // Capacity is the input length because most characters are copied once; each escaped character
    // adds five more, and the builder grows to fit them.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Quotes and backslash would end or bend the string literal. '<', '>' and '&' are escaped so
      // a value such as "</script>" cannot close the surrounding script element. Control
      // characters below 0x20, U+2028 and U+2029 can act as line breaks inside a literal.
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(java.lang.String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Handles one request from start to finish. The page context is obtained inside the try, so the
  // finally block releases it on every path, including the early return taken when permission is
  // denied.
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
      // The content type and charset are set before the writer is obtained, so the page's Chinese
      // text and any non-ASCII parameters are encoded as UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments ask for a session, an 8192-character buffer and auto-flush. Because of the
      // buffer, output written before an exception can still be discarded in the catch block,
      // unless it was already flushed.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The session is requested when the page context is created, so it is not null here; the
      // privilege check below reads the security context from it.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // The blank lines are written before the privilege check, so even the denial response begins
      // with them.
      out.write("\r\n\r\n");
      
	// Only the raw spaceId and formId request parameters and the session's security context are
	// passed, together with two fixed integer arguments; this code gives those integers no
	// meaning. When check returns false, none of the page markup below is written.
	if (!PriviledgeChecker.check(request.getParameter("spaceId"),
			null,
			request.getParameter("formId"),
			Integer.valueOf(3), 
			Integer.valueOf(29),
			(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)))
	{// 无权限
		
      // The denial response is just a script that shows an alert and closes the top window; it has
      // no html or body element.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权查询记录\");\r\ntop.close();\r\n//-->\r\n</script>\r\n");
		// Leaves the method straight away; the finally block still releases the page context.
		return;
	}	
	

      // Starts the real page. Every asset URL that follows is built from the same session-based
      // prefix plus a path, with the configured version value appended as a query string.
      out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>打印记录列表</title>\r\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // The prefix is read again for each asset instead of once, so each URL uses whatever value
      // getJSLocation returns at that moment.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine_print.css?version=");
      // When the version property changes, every asset URL changes too, so browsers fetch new
      // copies instead of reusing cached ones.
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
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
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
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pager.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Form.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FormExtend.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/XmlParse.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordFilter.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordGrid.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/bulletin.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/connection/connection-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/datatable/assets/skins/sam/datatable.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/reset-fonts-grids/reset-fonts-grids.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/container/assets/skins/sam/container.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/resize/assets/skins/sam/resize.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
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
      out.write("/html/js/yui/datasource/datasource-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/datatable/datatable-debug.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/tabview/assets/skins/sam/tabview.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/tabview/tabview-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/element/element-min.js?version=");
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
      out.write("/html/js/yui/resize/resize-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/layout/layout-debug.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RelationForm.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/dialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/menu/menu-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/button/button-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/utilities/utilities.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/editor/editor-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/menu/assets/skins/sam/menu.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/editor/assets/skins/sam/editor.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/LeftPanel.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/LeftPanelSp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/js/TreeView.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/js/context-menu.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/js/drag-drop-folder-tree.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/HomeView.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FulltextSearchView.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/SpacePanel.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialogClass.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pagerapp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ResultRender.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-ui-1.6.custom.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // These two tree stylesheets use a fixed absolute path instead of the session-based prefix,
      // so they load from the same place whatever getJSLocation returns.
      out.write("\"></script>\r\n<link rel=\"stylesheet\" href=\"/magicflu/html/tree/css/context-menu.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/css\"></link>\r\n<link rel=\"stylesheet\" href=\"/magicflu/html/tree/css/drag-drop-folder-tree.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The print-media rule hides all four print and preview buttons when the page is printed, so
      // they do not appear on paper. The opening quote written here is closed by the next write,
      // around the escaped formId.
      out.write("\" type=\"text/css\"></link>\r\n\r\n<style type=\"text/css\">\r\n.yui-skin-sam .yui-dt tbody td {  \r\n     border: 1px solid #000000;   \r\n} \r\n\r\n.yui-skin-sam .yui-dt thead th {  \r\n    border: 1px solid #000000;   \r\n}  \r\n</style>\r\n\r\n<style type=\"text/css\">\r\n@media print {\r\n\t#btnprint1, #btnprint2, #btnprintview1, #btnprintview2 {\r\n\t    display:none;\r\n\t}\r\n}\r\n</style>\n<script type=\"text/javascript\">\r\nvar previewFlag = false;\r\nvar formId = '");
      // The EL expression reads the formId request parameter, and EL turns a missing parameter
      // into an empty string. escapeJs keeps the value inside the single-quoted literal.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\nvar spaceId = '");
      // Escaped the same way as formId. The browser uses spaceId only to build the default feed
      // URL.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\nvar printstr = \"无法加载打印控件 请您检查IE设置或直接点击<a href='/magicflu/html/form/PrintSetup.msi'>下载控件安装</a> 如果还不能正常使用请联系我们。\"\r\nvar queryUrl = '");
      // When queryUrl is missing, EL gives an empty string, and the script then treats it as
      // false. For example, with queryUrl empty, spaceId "s1" and formId "f2", the pager's base
      // URL ends in /service/s/s1/forms/f2/records/feed? under the fixed prefix.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.queryUrl}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // initPage runs from the body's onload handler. It sets up translations, shows a wait box
      // during each ajax call, and loads the form definition before creating the pager and the
      // grid. refreshPage is the pager's callback: each batch of data it receives is loaded into
      // the grid and rendered in print layout. maxPageSize is 50.
      out.write("';\r\n\r\nfunction refreshPage(data) {\r\n\tgrid.loadData(data);\r\n\tgrid.renderprint();\r\n\t//filter.pager.render();\r\n}\r\n\r\nfunction initPage() {\r\n\tvar option = {\r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['record','messagebox','form'],\r\n                defaultNs: 'record'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $('body').i18n();\r\n        document.title = t('record.printRecordList')\r\n    });\r\n  \t$(document).ajaxStart(function(){\r\n\t\tvar msg = new ixsatec.MessageBox();\r\n\t\tmsg.wait(); \r\n\t});\r\n\t$(document).ajaxStop(function(){\r\n\t\tjdiclose();\r\n\t});\r\n\t\r\n\tvar form = new ixsatec.Form();\r\n\tform.initFormbyXml(formId,'unit');\r\n    \r\n\tpager = new Ixsatec.PagerNew();\r\n\tpager.baseUrl = queryUrl ? queryUrl : '/magicflu/service/s/' + spaceId + '/forms/' + formId + '/records/feed?';\r\n\tpager.searchType = 'database';\r\n\tpager.refreshPage = refreshPage;\r\n\tpager.pageType = 'records';\r\n\tpager.maxPageSize = 50;\r\n");
      // The pager fields (pageSize -1, pageNo 0, empty bq, empty orderBy) are all set before
      // pager.load(), which is the call that fetches the records. In Internet Explorer the print
      // object is set up three seconds later by initobj; in other browsers the loading notice is
      // hidden at once. The print buttons call window.print.
      out.write("\tpager.minPageSize = 1;\r\n\t//pager.loadPageSize();\r\n\tpager.pageSize = -1;\r\n    pager.pageNo = 0;\r\n    pager.bq = \"\";\r\n    pager.orderBy = [];\r\n\t//定义分页时刷新回调函数\r\n\t//定义Grid对象\r\n\tgrid = new Ixsatec.RecordGrid(form, pager);\r\n\tgrid.renderTo = 'records-grid';\t\r\n\tpager.load();\r\n    if(jQuery.browser.msie){\r\n        setTimeout(initobj, 3000);\r\n    }else{\r\n        $(\"#printinfo\").css(\"display\",\"none\");\r\n    }\r\n    $('#btnprint1, #btnprint2').click(function() {\r\n    \t//$(\"#btnprint1\").hide();\r\n        //$(\"#btnprint2\").hide();\r\n        //$(\"#btnprintview1\").hide();\r\n        //$(\"#btnprintview2\").hide();            \r\n        window.print();\r\n        //$(\"#btnprint1\").show();\r\n        //$(\"#btnprint2\").show();\r\n        //$(\"#btnprintview1\").show();\r\n        //$(\"#btnprintview2\").show(); \r\n    });\r\n    $('#btnprintview1, #btnprintview2').click(function() {\r\n        if($.browser.msie) {\r\n        \tprintpreview();\r\n        }\r\n        else {\r\n        \t//$(\"#btnprint1\").hide();\r\n            //$(\"#btnprint2\").hide();\r\n            //$(\"#btnprintview1\").hide();\r\n");
      // In browsers other than Internet Explorer, preview simply opens the browser's own print
      // dialog. initobj inserts the print object into #printx and sets its margins and page size.
      // Only when that succeeds does it show the four buttons and hide the notice; on any error,
      // the notice shows the download message instead.
      out.write("            //$(\"#btnprintview2\").hide();            \r\n        \twindow.print();\r\n        \t//$(\"#btnprint1\").show();\r\n            //$(\"#btnprint2\").show();\r\n            //$(\"#btnprintview1\").show();\r\n            //$(\"#btnprintview2\").show();    \r\n        }\r\n    });\r\n}\r\n\r\nfunction initobj(){\r\n    try{\r\n    $(\"#printx\").html('<object id=\"PrintActiveX\" classid=\"clsid:3ede745c-4adb-42a6-ab25-5621edbdfd6b\" codebase=\"QWPrint.cab#version=1,3,8,2\" height=0 width=0 > </object>');\r\n    PrintActiveX.paddingTop=120;\r\n    PrintActiveX.paddingRight=0;\r\n    PrintActiveX.paddingBottom=0;\r\n    PrintActiveX.paddingLeft=170;\r\n    PrintActiveX.header=\"\";\r\n    PrintActiveX.pageWidth=2000;\r\n    PrintActiveX.pageHeight=800;\r\n    PrintActiveX.orientation=1; \r\n    $(\"#btnprint1\").css(\"display\",\"\");\r\n    $(\"#btnprint2\").css(\"display\",\"\");\r\n    $(\"#btnprintview1\").css(\"display\",\"\");\r\n    $(\"#btnprintview2\").css(\"display\",\"\");\r\n    $(\"#printinfo\").css(\"display\",\"none\");\r\n    }catch(e){\r\n    $(\"#printinfo\").html(printstr);\r\n    }\r\n}\r\n\r\nfunction qwprint(){\r\n");
      // qwprint and printpreview hide every input element while the print object runs and then
      // show them again. If the object throws, both show the download message and hide all four
      // buttons, so the user cannot retry with an object that failed.
      out.write("\t$(\"input\").css('display','none');\r\n\t//wb.execwb(6,6); \r\n\t//ReYoPrint.PrintDirect();\r\n    try{\r\n\t   PrintActiveX.print();\r\n\t}catch(e){\r\n\t    $(\"#printinfo\").html(printstr);\r\n\t    $(\"#btnprint1\").css(\"display\",\"none\");\r\n\t    $(\"#btnprint2\").css(\"display\",\"none\");\r\n\t    $(\"#btnprintview1\").css(\"display\",\"none\");\r\n\t    $(\"#btnprintview2\").css(\"display\",\"none\");\r\n\t    $(\"#printinfo\").css(\"display\",\"\");\r\n    }\r\n\t$(\"input\").css('display','');\r\n}\r\n\r\nfunction printpreview(){\r\n\t$(\"input\").css('display','none');\r\n\t//wb.execwb(7,1); \t\r\n    try{\r\n       PrintActiveX.PrintView();\r\n    }catch(e){\r\n        $(\"#printinfo\").html(printstr);\r\n        $(\"#btnprint1\").css(\"display\",\"none\");\r\n        $(\"#btnprint2\").css(\"display\",\"none\");\r\n        $(\"#btnprintview1\").css(\"display\",\"none\");\r\n        $(\"#btnprintview2\").css(\"display\",\"none\");\r\n        $(\"#printinfo\").css(\"display\",\"\");\r\n    }\r\n\t//ReYoPrint.PrintPreview();\r\n\t$(\"input\").css('display','');\r\n}\r\n\r\nfunction closewin(){\r\n\twindow.open('','_parent','');\r\n\twindow.close();\r\n}\r\n");
      // The element ids here must match those used by the script above: records-grid is the grid's
      // renderTo target, printx holds the print object, and printinfo shows the loading or error
      // text. data-i18n keys let the translation step replace the default Chinese labels on the
      // buttons.
      out.write("\r\n\r\n\n</script>\n    \r\n</head>\n\n<body onload=\"initPage();\">\r\n<div id=\"printinfo\" >正在加载打印控件请稍候。。。</div>\r\n<div align=\"center\">\r\n<button class=\"pw-default-button\"  type=\"button\" id=\"btnprint1\" value=\"打印\" data-i18n=\"record.print\">打印</button>\r\n<button class=\"pw-default-button\"  type=\"button\" id=\"btnprintview1\" value=\"打印预览\" data-i18n=\"record.printPreview\">打印预览</button>\r\n</div>\r\n<br>\r\n<div align=left ></div>\r\n<div id=\"records-grid\">\r\n</div>\r\n<div align=\"center\">\r\n<button class=\"pw-default-button\"  type=\"button\" id=\"btnprint2\" value=\"打印\" data-i18n=\"record.print\">打印</button>\r\n<button class=\"pw-default-button\"  type=\"button\" id=\"btnprintview2\" value=\"打印预览\" data-i18n=\"record.printPreview\">打印预览</button>\r\n</div>\r\n\r\n<div id=\"pagerContainer\"></div>\r\n<div id=\"printx\"></div>\n</body>\n  \r\n\r\n<script type=\"text/javascript\">\r\n\r\n</script>\r\n\r\n\n</html>\r\n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException means the rest of the page was meant to be skipped, so it is ignored
      // here rather than reported as an error.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // The buffer is cleared only if a writer exists and is buffered, so half-written markup is
        // not sent in front of the error output.
        if (out != null && out.getBufferSize() != 0)
          try {
            // If part of the buffer has already been flushed to the client, clearing throws an
            // IOException; it is ignored so that the original error is still the one handled.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // handlePageException passes the error to the configured error page or rethrows it.
        // Without a page context, which happens when it could not be obtained, the error is
        // wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early denial return. It returns the page context to the
      // factory, which also finishes the request's output.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
