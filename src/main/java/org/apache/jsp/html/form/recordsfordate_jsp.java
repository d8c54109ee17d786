/*
 * Serves an HTML page where a user picks a day on a month calendar and then adds or edits the form
 * record for that day. _jspService first asks PriviledgeChecker whether the security context
 * stored in the session may act on the requested space and form. If it may not, the page writes a
 * script that alerts and closes the window, and stops. Otherwise it writes a head that loads
 * stylesheets and scripts from the base location PlatformUtil gives for the session, each tagged
 * with the configured version. It then writes a body whose inline script receives request
 * parameters passed through jsEscape; in the browser, that script builds a YUI layout, draws the
 * calendar and loads a record when a day is clicked.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

/**
 * The container normally runs one instance and may call _jspService from many threads at once, so
 * all per-request state is kept in locals; the instance fields are only written in _jspInit.
 */
public final class recordsfordate_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {


  /**
   * Shared JSP factory; _jspService uses it to obtain each request's PageContext at the start and
   * to release it in the finally block.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Nothing in this class assigns the map, so it stays null and getDependants hands that null to
   * the container.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Both fields are set once in _jspInit, before the container routes any request to this
   * instance.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Required by JspSourceDependent; returns the static map as it is, with no copy.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once when the container initialises the servlet; getServletConfig is only usable from
   * this point on, which is why these lookups are not done in field initialisers.
   */
  public void _jspInit() {
    // The expression factory comes from the JSP application context bound to this servlet context,
    // so every page in the same web application gets the same one.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Instance manager obtained from the servlet config for this page.
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * No resources are held, so destruction has nothing to release.
   */
  public void _jspDestroy() {
  }

  // Escapes a request value so it stays inside a JavaScript string literal within a script block.
  private static java.lang.String jsEscape(java.lang.String value) {
    // Null input returns null; the callers in this page pass EL results coerced to String, where a
    // missing parameter already arrives as an empty string.
    if (value == null) {
      return null;
    }
    // Each output is at least as long as its input, so the input length is a starting capacity;
    // escaped characters simply grow the builder.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        // Each character is handled once, left to right, so a backslash added for one character is
        // never escaped again; the three input characters a, backslash, quote come out as a, two
        // backslashes, then backslash-quote.
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '&': sb.append("\\u0026"); break;
        // Every other character, including non-ASCII text, is copied unchanged; the response is
        // declared as UTF-8.
        default: sb.append(c);
      }
    }
    // The escaped text is returned without surrounding quotes; the page writes the quotes around
    // it.
    return sb.toString();
  }

  /**
   * Handles every request in three stages: privilege check, page output, cleanup. Both the early
   * return on denial and any thrown exception still reach the finally block that releases the
   * PageContext.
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
      // The content type is set before the PageContext and its writer exist, so the UTF-8 charset
      // applies to everything written afterwards.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments mean no error page URL, a session is required and created if absent, an
      // 8192-byte buffer, and auto-flush on. Because a session is requested, session is not null
      // when the privilege check reads its attribute.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Each print call below uses this session to look up the asset base location, and the
      // privilege check reads its security context from it.
      session = pageContext.getSession();
      out = pageContext.getOut();
      // A second reference to the original writer is kept so the catch block can return to it even
      // if out has been reassigned.
      _jspx_out = out;

      out.write("\r\n\r\n");
      // The request encoding only affects parameters read after this call; the first getParameter
      // call is in the privilege check just below, so this call must stay ahead of it.
      request.setCharacterEncoding("UTF-8");
      out.write("\r\n");

	// object type 3, privilege 26: permission to create records in the form
	if(!PriviledgeChecker.check(request.getParameter("spaceId"), null, request.getParameter("formId"), 
						Integer.valueOf(3), Integer.valueOf(26),
						(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){
 		 
// On denial the entire response is a short script that shows an alert and closes the window; no
// head or body is written.
out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权创建记录\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
		// Returning inside the try block still runs finally, so the PageContext is released on
		// this path too.
		return;

	}

      out.write("\r\n");
      // From here on, each asset URL is built as the session base location, a fixed path and
      // ?version= followed by the configured version, so changing that setting gives every asset a
      // new URL that browsers have not cached.
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\r\n<title>添加记录</title>\r\n<link rel=\"stylesheet\" href=\"");
      // Neither the base location nor the version is stored in a local; both are looked up again
      // for every asset, so each value is read fresh per tag.
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/tree/css/context-menu.css?version=");
      // JspWriter.print writes a null String as the text null, so a missing version property
      // yields URLs ending in ?version=null.
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/css\"></link>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/cmxform.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      // This script path is fixed from the server root rather than built from getJSLocation, so it
      // does not change with the session's base location.
      out.write("\" />\r\n\r\n\r\n\r\n    <script type=\"text/javascript\" src=\"/magicflu/html/tree/js/context-menu.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/userdefine.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/css/cmxform.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/coding.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/jquery.validate.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/cmxforms.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/ComponentBase.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/MessageBox.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/Form.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/FormExtend.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/RecordPanel.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/jquery.select.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/CustomVal.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/fckeditor.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/AttachmentFunc.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/XmlParse.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/button/assets/skins/sam/button.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/container/assets/skins/sam/container.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/yahoo-dom-event/yahoo-dom-event.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/connection/connection-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/element/element-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/button/button-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/dragdrop/dragdrop-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/container/container-debug.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/dialog.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/tree/css/drag-drop-folder-tree.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" \r\ntype=\"text/css\"></link>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/FormDesign.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/calenderview.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      // These inline classes are the ones the calendar script toggles: todyacolor marks today's
      // cell and filtercolor marks the selected day.
      out.write("\"></script>\r\n<STYLE>\r\n.todyacolor {\r\n\tBACKGROUND-COLOR: aqua\r\n}\r\n.filtercolor {\r\n    BACKGROUND-COLOR: aquamarine\r\n}\r\n</STYLE>\r\n<style type=\"text/css\">\r\n/*margin and padding on body element\r\n  can introduce errors in determining\r\n  element position and are not recommended;\r\n  we turn them off as a foundation for YUI\r\n  CSS treatments. */\r\nbody {\r\n\tmargin:0;\r\n\tpadding:0;\r\n}\r\n\r\n#demo .yui-resize-handle-br {\r\n    height: 11px;\r\n    width: 11px;\r\n    background-position: -20px -60px;\r\n    background-color: transparent;\r\n}\r\n\r\n</style>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/reset-fonts-grids/reset-fonts-grids.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/container/assets/skins/sam/container.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/resize/assets/skins/sam/resize.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/layout/assets/skins/sam/layout.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/button/assets/skins/sam/button.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/menu/assets/skins/sam/menu.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/editor/assets/skins/sam/editor.css?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/yahoo/yahoo-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/event/event-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/dom/dom-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/element/element-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/dragdrop/dragdrop-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/container/container-debug.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/resize/resize-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/animation/animation-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/layout/layout-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/container/container_core-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/menu/menu-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/button/button-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/utilities/utilities.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/yui/editor/editor-min.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session) );
      out.write("/html/js/form/calendarview.js?version=");
      out.print( SystemConfig.getInstance().getProperty("version"));
      // The body holds one empty div that the YUI layout fills; the inline script that follows
      // takes its starting values from request parameters.
      out.write("\"></script>\r\n\r\n</head><body class=\" yui-skin-sam\">\r\n\r\n<div id=\"layout\" style=\"width:100px;height:700px\"></div>\r\n\r\n<script>\r\n\r\n\tvar formId = '");
      // Each ${param.name} is evaluated through EL with String as the target type, so a missing
      // parameter becomes an empty string and the JavaScript variable is ''. jsEscape then keeps
      // any value inside its single-quoted literal.
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar spaceId = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\r\n\tvar recordId = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagetitle = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.title}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagefield = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.field}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagetitlefield = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.titlefield}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpageurlfield = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.urlfield}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // fieldName holds the id of the form field that initCalender looks up and that initRecord
      // uses to build its date query.
      out.write("';\r\n\tvar webpagecontent = '';\r\n\tvar rformId = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rformId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar rrecordId = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rrecordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar fieldName = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.fieldName}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpageurl = '");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.url}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // The left unit holds the toolbar and the calendar. The center unit holds a GET form in
      // which the save and reset buttons appear both above and below the record panel, hidden
      // until initRecord shows them. Save sets formCloseFlag and submits the form; reset calls
      // panel.reset. The layout size is the viewport size measured when this script runs.
      out.write("';\r\n\r\n\tvar leftc = '<div class=\"yui-editor-container\"><div id=\"toolbar\"></div></div><div id=\"calenderview\" style=\"width:100%;height :100%\"></div>';\r\n\tvar men = '<div align=\"center\" type=\"action_button\" style=\"display:none\"><input class=\"pw-default-button\" type=\"button\" onclick=\"formCloseFlag =\\'closeweb\\';$(\\'#htmlFormId\\').submit();\" value=\"保存\"><input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\"  value=\"重置\"></div>';\r\n\r\n\tvar centerc ='<form id=\"htmlFormId\" class=\"cmxform\" method=\"get\" action=\"\" >'  + men + '<div id=\"recordPanel\" style=\"width:100%;\"></div>' + men + '</form>';\r\n\r\n\tvar sHeight = (document.documentElement.clientHeight || document.body.clientHeight);\r\n\tvar sWidth = (document.documentElement.clientWidth || document.body.clientWidth);\r\n    var Dom = YAHOO.util.Dom,\r\n        Event = YAHOO.util.Event,\r\n        layout = null,\r\n        resize = null;\r\n\r\n    Event.onDOMReady(function() {\r\n\t\t\tlayout = new YAHOO.widget.Layout('layout', {\r\n                    height: sHeight,\r\n                    width: sWidth,\r\n");
      // The left unit starts 300 pixels wide and can be resized between 150 and 600. layout.render
      // runs on DOM ready, and the onAvailable handlers below wait for the toolbar, calendar and
      // record panel ids that render inserts.
      out.write("                    units: [\r\n                        { position: 'left', width: 300, resize: true, body: leftc, gutter: '0 5 0 2', minWidth: 150, maxWidth: 600 },\r\n                        { position: 'center', body: centerc, gutter: '0 2 0 0' }\r\n                    ]\r\n                });\r\n\r\n            layout.render();\r\n\r\n    });\r\n\r\n\r\n\r\n\tEvent.onAvailable('toolbar', function() {\r\n\t\tvar tbar = new YAHOO.widget.Toolbar('toolbar', { \r\n\t        buttonType: 'advanced', \r\n\t        buttons: [ \r\n\t            { group: '', label: '', \r\n\t                buttons: [ \r\n\t                    { type: 'push', label: '导出数据', value: 'btnexportdate', id: 'btnexportdate' }, \r\n\t                    { type: 'push', label: '导入数据', value: 'btnimportdate', id: 'btnimportdate' }, \r\n\t                    { type: 'push', label: '导出表单', value: 'btnexportform', id: 'btnexportform' }, \r\n\t                    { type: 'push', label: '修改表单', value: 'btnmodifyform', id: 'btnmodifyform' }, \r\n\t                    { type: 'separator' }, \r\n\t                    { type: 'push', label: '状态切换', value: 'btnchangestatue', id: 'btnchangestatue' }\r\n");
      // Of the toolbar buttons, only the form-edit button gets a handler here; clicking it sends
      // the window to the form editor with the current formId and spaceId.
      out.write("\t                ] \r\n\t            } \r\n\t        ] \r\n\t    }); \r\n        tbar.subscribe(\"buttonClick\", function(e){\r\n\t\t\tif(e.button.id == 'btnmodifyform'){\r\n\t\t\t\tlocation = \"/magicflu/html/form/editformfortab.jsp?formId=");
      // These values go into a double-quoted JavaScript string, and jsEscape escapes double quotes
      // as well, so a value cannot end that literal.
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("&spaceId=");
      out.write(jsEscape((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // initCalender builds the Form from formId and spaceId, wraps it in a RecordPanel, inserts
      // the calendar markup and selects the current year and month; the year index is tY-1900, so
      // year 1900+n selects option n. setFilter(v) reads the day number in cell SD v and clears
      // the previous highlight. If the cell is not blank, it builds a yyyy-MM-dd date with zero
      // padding, so month 5 and day 7 become 05 and 07, then marks the cell and calls initRecord.
      out.write("\";\r\n\t\t\t}\r\n\t\t});\r\n    });\r\n\r\n\tEvent.onAvailable('calenderview', function() {\r\n\t\tinitCalender();\r\n    });\r\n\r\n\tEvent.onAvailable('recordPanel', function() {\r\n\t\t//initRecord();\r\n    });\r\n\r\n\tvar Today = new Date();\r\n\tvar tY = Today.getFullYear();\r\n\tvar tM = Today.getMonth();\r\n\tvar tD = Today.getDate();\r\n\r\n\r\n\tfunction closewin(){\r\n\t\tinitRecord($('#id_nodeValue').val());\r\n\t}\r\n\r\n\tfunction initCalender() {\r\n\t\tformitem = new ixsatec.Form();\r\n\t\tformitem.m_spaceId = spaceId;\r\n\t\tformitem.initFormbyXml(formId,'unit');\r\n\t\tpanel = new Ixsatec.RecordPanel(formitem);\r\n\t\tvar field = formitem.getFieldbyId(fieldName);     \r\n\t\t$('#calenderview').html(getMainHtml());\r\n\t\tdstyle = $('#detail');\r\n\t\t//alert(window.CLD.SY.selectedIndex);\r\n\t\t$('select[name=SY]').setSelectedIndex(tY-1900);\r\n\t\t$('select[name=SM]').setSelectedIndex(tM);\r\n\t\tdrawCld(tY, tM);\r\n\t}\r\n\r\n\tfieldValue = null;\r\n\tfunction setFilter(v) {\t\r\n\t\tvar sObj=$('#SD'+ v);    \r\n\t\tvar d=parseInt(sObj.html())-1;\r\n\t\tclearFilter();\r\n\t\tcurrentGNum = v;\r\n\r\n\t\tif(sObj.html().trim()!='') {\r\n");
      // clearFilter acts only while a date is selected: it restores todyacolor on today's cell or
      // removes the class, then resets fieldValue to null and currentGNum to -1. initRecord
      // queries by fieldName, the text (between): and the date twice, so field f and date D give
      // f(between):D,D, and shows the buttons. A result of -1 means no record, so the panel
      // renders in add mode with an empty recordId; any other result renders it in modify mode.
      out.write("\t\t\tvar year = cld[d].sYear + '';\r\n\t\t\tvar month = cld[d].sMonth + ''; \r\n\t\t\tvar day = cld[d].sDay + '';\r\n\t\t\tif(month.length == 1) month = '0' + month;\r\n\t\t\tif(day.length == 1) day = '0' + day;\r\n\t\t\tfieldValue = year + '-' + month + '-' + day;\r\n\t\t\tsObj.parent().attr('class','filtercolor');\r\n\t\t\t//设置查询页面条件 并查询\r\n\t\t\tinitRecord(fieldValue);\r\n\t\t}\r\n\t}\r\n\t\r\n\tfunction clearFilter() {\r\n\t\tif(fieldValue != null) {\r\n\t\t\t\r\n\t\t\t\r\n\t\t\tvar sObj=$('#SD'+ currentGNum);\r\n\t\t\tvar d=parseInt(sObj.html())-1;\r\n\t\t\tvar today = new Date()\r\n\t\t\tif(cld[d].isToday) sObj.parent().attr('class','todyacolor');\r\n\t\t\telse\r\n\t\t\t\tsObj.parent().attr('class','');\r\n\t\t\t//清除查询页面条件 并查询\r\n\t\t\tfieldValue = null;\r\n\t\t\tcurrentGNum = -1;\r\n\t\t}\r\n\t}\r\n\t\r\n\t\r\n\tfunction initRecord(strNode){\r\n\t\trecordId = formitem.loadRecordbybq(fieldName+\"(between):\" + strNode + \",\" + strNode);\r\n\t\t$('div[type=action_button]').css('display','block')\r\n\t\tif(recordId == -1){\r\n\t\t\trecordId = '';\r\n\t\t\tpanel.type = 'add';\r\n\t\t\tpanel.renderTo = 'recordPanel';\r\n\t\t\tpanel.render();\r\n\t\t}else{\r\n\t\t\tpanel.type = 'modify';\r\n");
      // drawCld fills a fixed grid of 42 cells, six rows of seven. Cell i shows day i - firstWeek
      // + 1 when that day falls inside the month: with firstWeek 3 and a 30-day month, cells 3 to
      // 32 show days 1 to 30 and the rest are blanked. On the first lunar day of a month, the
      // lunar cell shows the month name with a leap marker, plus the small mark for a 29-day month
      // or the big mark otherwise.
      out.write("\t\t\tpanel.renderTo = 'recordPanel';\r\n\t\t\tpanel.render();\r\n\t\t}\r\n\t}\r\n\r\n\r\n\r\n\r\nvar cld;\r\n\r\nfunction drawCld(SY,SM) {\r\n\tvar i,sD,s,size;\r\n\tcld = new calendar(SY,SM);\r\n\t\r\n\tif(SY>1874 && SY<1909) yDisplay = '光绪' + (((SY-1874)==1)?'元':SY-1874);\r\n\tif(SY>1908 && SY<1912) yDisplay = '宣统' + (((SY-1908)==1)?'元':SY-1908);\r\n\tif(SY>1911 && SY<1949) yDisplay = '民国' + (((SY-1911)==1)?'元':SY-1911);\r\n\tif(SY>1948) yDisplay = '建国' + (((SY-1948)==1)?'元':SY-1949);\r\n\t\r\n\t$('#GZ').html(/*yDisplay +'年 */'农历 ' + cyclical(SY-1900+36) + '年');//'【'+Animals[(SY-4)%12]+'年】'\r\n\t\r\n\tfor(i=0;i<42;i++) {\r\n\t\r\n\t\tsObj=$('#SD'+ i);\r\n\t\tlObj=$('#LD'+ i);\r\n\t\t\r\n\t\tsObj.attr('class', '');\r\n\t\t\r\n\t\tsD = i - cld.firstWeek;\r\n\t\t\r\n\t\tif(sD>-1 && sD<cld.length) { //日期内\r\n\t\t\tsObj.html(sD+1);\r\n\t\t\tif(cld[sD].isToday) \r\n\t\t\t\tsObj.parent().attr('class','todyacolor'); //今日颜色\r\n\t\t\tsObj.css('color',cld[sD].color); //法定假日颜色\r\n\t\t\tif(cld[sD].lDay==1) //显示农历月\r\n\t\t\t\tlObj.html( '<b>'+(cld[sD].isLeap?'闰':'') + cld[sD].lMonth + '月' + (monthDays(cld[sD].lYear,cld[sD].lMonth)==29?'小':'大')+'</b>');\r\n");
      // A lunar festival replaces the lunar cell's text in red, cut to its first 4 characters plus
      // ... when it is longer than 6. For a solar festival the cut length is 8 if the first
      // character is ASCII and 4 otherwise, applied when the name exceeds that length plus 2. A
      // 7-character non-ASCII name, for example, exceeds 6 and becomes its first 4 characters plus
      // ....
      out.write("\t\t\telse //显示农历日\r\n\t\t\t\tlObj.html(cDay(cld[sD].lDay));\r\n\t\t\r\n\t\t\ts=cld[sD].lunarFestival;\r\n\t\t\tif(s.length>0) { //农历节日\r\n\t\t\t\tif(s.length>6) s = s.substr(0, 4)+'...';\r\n\t\t\t\ts = s.fontcolor('red');\r\n\t\t\t\t//2009-06-19 WANGWU\r\n\t\t\t\t//仅显示农历节日\r\n\t\t\t\tlObj.html(s);\r\n\t\t\t}\r\n\t\t\telse { //公历节日\r\n\t\t\t\ts=cld[sD].solarFestival;\r\n\t\t\t\tif(s.length>0) {\r\n\t\t\t\t\tsize = (s.charCodeAt(0)>0 && s.charCodeAt(0)<128)?8:4;\r\n\t\t\t\t\tif(s.length>size+2) s = s.substr(0, size)+'...';\r\n\t\t\t\t\ts=(s=='黑色星期五')?s.fontcolor('black'):s.fontcolor('blue');\r\n\t\t\t\t}\r\n\t\t\t\telse { //廿四节气\r\n\t\t\t\t\ts=cld[sD].solarTerms;\r\n\t\t\t\t\tif(s.length>0) s = s.fontcolor('limegreen');\r\n\t\t\t\t}\r\n\t\t\t}\r\n\t\t\r\n\t\t\tif(cld[sD].solarTerms=='清明') s = '清明节'.fontcolor('red');\r\n\t\t\tif(cld[sD].solarTerms=='芒种') s = '芒种节'.fontcolor('red');\r\n\t\t\tif(cld[sD].solarTerms=='夏至') s = '夏至节'.fontcolor('red');\r\n\t\t\tif(cld[sD].solarTerms=='冬至') s = '冬至节'.fontcolor('red');\r\n\t\t\t//2009-06-19 WANGWU \r\n\t\t\t//不显示节日 \r\n\t\t\t//if(s.length>0) lObj.innerHTML = s;\r\n\t\t}\r\n\t\telse { //非日期\r\n\t\t\tsObj.html('');\r\n\t\t\tlObj.html('');\r\n\t\t}\r\n\t\r\n\t}\r\n}\r\n\r\n</script>\r\n");
      // These hidden inputs close the page; closewin reads id_nodeValue and reloads the record for
      // the date held there.
      out.write("<div id=\"tempTree\" style=\"display:none\"></div>\r\n<input type=\"text\" id=\"id_nodeValue\" style=\"display:none\">\r\n<input type=\"text\" id=\"id_nodeLabel\" style=\"display:none\">\r\n\r\n\r\n\r\n\r\n\r\n\r\n</body>\r\n</html>");
    } catch (java.lang.Throwable t) {
      // SkipPageException marks a deliberate stop and is ignored; every other throwable goes on to
      // error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        // Error output is written through the writer saved at the start, not through any writer
        // the page body may have switched to.
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            // Output that is still buffered is discarded so the error response does not follow a
            // partial page; an IOException here is ignored so the original throwable still gets
            // handled.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // If getPageContext failed, no page context exists to handle the error, so the throwable
        // is wrapped in a ServletException and rethrown to the container.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the denial return and errors, so each request's PageContext
      // goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
