/*
 * Serves a page for editing a tree-shaped form field, with the record tied to each tree node shown
 * beside it. _jspService first checks the caller's security context, taken from the session, and
 * on refusal answers only with a script that alerts and closes the window. Otherwise it writes an
 * HTML head of stylesheets and scripts, copies request parameters into JavaScript variables
 * through escapeJs, and emits client script that lays out a resizable tree pane next to a record
 * form. A second privilege check, made while that script is being written, decides whether tree
 * editing is switched off before the tree is initialised.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

/**
 * The servlet container creates the page instance and calls _jspInit once, then _jspService for
 * each request and _jspDestroy at shutdown. Only the static factory and two instance fields set in
 * _jspInit are shared between requests; all other request state lives in locals of _jspService.
 */
public final class recordsfortree_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * A single process-wide factory hands out the PageContext for each request and takes it back in
   * the finally block of _jspService, so every getPageContext call must be matched by
   * releasePageContext.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the dependency map as it stands; nothing in this class assigns _jspx_dependants, so
   * the value seen here is whatever the static field holds.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request is served and caches the EL expression factory and the instance
   * manager for this servlet's context, so requests do not look them up each time.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a quoted JavaScript string within a script block
  private static java.lang.String escapeJs(java.lang.String value) {
    // A null input comes back as null rather than as an empty string, so a caller can still tell a
    // missing value from an empty one.
    if (value == null) {
      return null;
    }
    // The initial capacity equals the input length, which fits exactly when nothing needs
    // escaping; each escaped character adds one to five extra characters and the builder grows as
    // needed.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Each character is checked on its own and copied unchanged unless it is listed below. For
      // example, the input a'<b becomes a\'\x3cb: the quote gets a backslash and the angle bracket
      // becomes a hex escape, while a and b pass through. Backslash is handled first in the list
      // only for readability; because each input character is mapped once, an escape that was just
      // produced is never escaped again.
      switch (c) {
        // A backslash is doubled so that it cannot combine with the next character into an escape
        // inside the emitted JavaScript string.
        case '\\': sb.append("\\\\"); break;
        // Both quote kinds are escaped because the page places values inside single-quoted strings
        // and, for the edit link, inside a double-quoted string.
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        // A raw carriage return or newline would end a JavaScript string literal early, so they
        // become their two-character escapes.
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        // Angle brackets become hex escapes so that a value containing the text of a closing
        // script tag cannot end the surrounding script block, which the HTML parser closes on that
        // text before any JavaScript is read.
        case '<': sb.append("\\x3c"); break;
        case '>': sb.append("\\x3e"); break;
        // U+2028 and U+2029 act as line terminators inside string literals in older JavaScript
        // engines, so they are written as escapes like the newline.
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Handles one request. It sets the content type and request encoding, runs the create-record
   * privilege check, then writes the page head, the parameter variables and the client script,
   * with a second privilege check placed inside that script. Errors are routed to the page's
   * exception handling and the page context is released in every case.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    // These two copies sit outside the try so that the catch and finally blocks can still reach
    // the writer and page context; _jspx_page_context stays null until getPageContext returns.
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type and charset are set before the page context, and with it the writer, is
      // obtained, because a charset set after the writer exists no longer changes how the response
      // is encoded.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments ask for a page with a session, an 8192-character output buffer and automatic
      // flushing when that buffer fills; requiring a session is what lets the session lookups
      // below run without a separate existence check.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

// The request encoding is set before any getParameter call below, because parameters are decoded
// only once, on first access; setting it later would leave non-ASCII spaceId or formId values
// decoded with the default charset.
request.setCharacterEncoding("UTF-8");

      out.write("\r\n");

					// The create-record check runs before any page markup is written. It takes
					// spaceId and formId straight from the request, passes the numeric codes 3 and
					// 26 through unchanged, and uses the security context that the login filter
					// keeps in the session under its CURRENT_SECURITYCONTEXT key.
					if (!PriviledgeChecker.check(request.getParameter("spaceId"),
							null, request.getParameter("formId"), Integer.valueOf(3),
							Integer.valueOf(26),(SecurityContext) session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
						
      // On refusal the response holds only a script that shows an alert and closes the window. The
      // return skips every later write, but the finally block still releases the page context.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权创建记录\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      return;

				}
			
      // Every stylesheet and script link in the head is built the same way: a prefix from
      // PlatformUtil.getJSLocation for the session, a fixed path, then a version query taken from
      // the system configuration. Changing the configured version changes every link at once. A
      // few script links instead start with a fixed /magicflu path and ignore the prefix.
      out.write("\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>添加记录</title>\r\n<link rel=\"stylesheet\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/css/context-menu.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/css\"></link>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // These two script tags are written in this order because the comment placed in the page
      // asks for the context menu script to load before the drag and drop tree script.
      out.write("\" />\r\n\r\n\r\n\r\n    <script type=\"text/javascript\" src=\"/magicflu/html/tree/js/context-menu.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n    <!-- IMPORTANT! INCLUDE THE context-menu.js FILE BEFORE drag-drop-folder-tree.js -->\r\n    <script type=\"text/javascript\" src=\"/magicflu/html/tree/js/drag-drop-folder-treeforonly.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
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
      out.write("\" type=\"text/javascript\"></script>\n\r\n<script src=\"");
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
      out.write("/html/js/form/FormExtend.js?version=");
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
      out.write("/html/js/form/XmlParse.js?version=");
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
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/css/drag-drop-folder-tree.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" \r\ntype=\"text/css\"></link>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/FormDesign.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The inline style removes body margin and padding and sets the images of the export and
      // import toolbar buttons. Its image URLs are relative, so they resolve against the path of
      // this page rather than the script prefix.
      out.write("\"></script>\r\n<style type=\"text/css\">\r\n/*margin and padding on body element\r\n  can introduce errors in determining\r\n  element position and are not recommended;\r\n  we turn them off as a foundation for YUI\r\n  CSS treatments. */\r\nbody {\r\n\tmargin:0;\r\n\tpadding:0;\r\n}\r\n\r\n#demo .yui-resize-handle-br {\r\n    height: 11px;\r\n    width: 11px;\r\n    background-position: -20px -60px;\r\n    background-color: transparent;\r\n}\r\n#exportdate .first-child {\r\n\tbackground:url(../image/listexport.png) center no-repeat ;\r\n}\r\n#importdate .first-child {\r\n\tbackground:url(../image/listimport.png) center no-repeat ;\r\n}\r\n</style>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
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
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/button/assets/skins/sam/button.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/fonts/fonts-min.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/menu/assets/skins/sam/menu.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/editor/assets/skins/sam/editor.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/yahoo/yahoo-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/event/event-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/dom/dom-min.js?version=");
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
      out.write("/html/js/yui/animation/animation-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/layout/layout-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/container/container_core-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("\"></script>\r\n<link rel=\"stylesheet\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/css/drag-drop-folder-tree.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The layout div starts at a token size; the client script below resizes the layout to the
      // window's client height and width when the DOM is ready.
      out.write("\" type=\"text/css\"></link>\r\n\r\n</head><body class=\" yui-skin-sam\">\r\n\r\n<div id=\"layout\" style=\"width:100px;height:700px\"></div>\r\n\r\n<script>\r\n\r\n\tvar formId = '");
      // Each request parameter is read through an EL expression, passed through escapeJs and
      // written between single quotes, so the browser sees it as a plain string literal. Under
      // EL's string coercion a missing parameter is expected to evaluate to an empty string, which
      // makes the variable ''.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\r\n\tvar recordId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagetitle = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.title}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagefield = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.field}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpagetitlefield = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.titlefield}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpageurlfield = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.urlfield}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // rformId, rrecordId, fieldName and url follow the same pattern; fieldName in particular
      // picks the tree field that initTree and the save functions work on.
      out.write("';\r\n\tvar webpagecontent = '';\r\n\tvar rformId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rformId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar rrecordId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.rrecordId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar fieldName = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.fieldName}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\tvar webpageurl = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.url}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // The left unit holds the toolbar and the tree and can be collapsed and resized between 150
      // and 600 pixels from a starting width of 300. The center unit holds the record form, whose
      // save and reset buttons appear both above and below the record panel and start hidden until
      // a node's record is loaded. The layout is rendered and initTree is called only after the
      // DOM is ready, so the tree and form containers exist when initTree looks them up.
      out.write("';\r\n\r\n\tvar leftc = '<div class=\"yui-editor-container\"><div id=\"toolbar\"></div></div><div id=\"dhtmlgoodies_tree\" class=\"dhtmlgoodies_tree\"  style=\"width:100%;height :100%\"></div>';\r\n\tvar men = '<div align=\"center\" type=\"action_button\" style=\"display:none\"><input class=\"pw-default-button\" type=\"button\" onclick=\"formCloseFlag =\\'closeweb\\';$(\\'#htmlFormId\\').submit();\" value=\"保存\"><input class=\"pw-default-button\" type=\"button\" onclick=\"panel.reset();\"  value=\"重置\"></div>';\r\n\r\n\tvar centerc ='<form id=\"htmlFormId\" class=\"cmxform\" method=\"get\" action=\"\" >'  + men + '<div id=\"recordPanel\" style=\"width:100%;\"></div>' + men + '</form>';\r\n\r\n\tvar sHeight = (document.documentElement.clientHeight || document.body.clientHeight);\r\n\tvar sWidth = (document.documentElement.clientWidth || document.body.clientWidth);\r\n    var Dom = YAHOO.util.Dom,\r\n        Event = YAHOO.util.Event,\r\n        layout = null,\r\n        resize = null;\r\n\r\n    Event.onDOMReady(function() {\r\n\t\tlayout = new YAHOO.widget.Layout('layout', {\r\n\t\t\t\theight: sHeight,\r\n");
      // The toolbar is built once its container element exists. Five push buttons are defined, and
      // the click handler below acts only on the one that edits the form.
      out.write("\t\t\t\twidth: sWidth,\r\n\t\t\t\tunits: [\r\n\t\t\t\t\t{ position: 'left', width: 300, collapse: true, resize: true, body: leftc, gutter: '0 5 0 2', minWidth: 150, maxWidth: 600 },\r\n\t\t\t\t\t{ position: 'center', body: centerc, gutter: '0 2 0 0' }\r\n\t\t\t\t]\r\n\t\t\t});\r\n\r\n\t\tlayout.render();\r\n\t\tinitTree();\r\n   });\r\n\r\n\tEvent.onAvailable('toolbar', function() {\r\n\t\tvar tbar = new YAHOO.widget.Toolbar('toolbar', { \r\n\t        buttonType: 'advanced', \r\n\t        buttons: [ \r\n\t            { group: '', label: '', \r\n\t                buttons: [ \r\n\t                    { type: 'push', label: '导出数据', value: 'btnexportdate', id: 'btnexportdate' }, \r\n\t                    { type: 'push', label: '导入数据', value: 'btnimportdate', id: 'btnimportdate' }, \r\n\t                    { type: 'push', label: '导出表单', value: 'btnexportform', id: 'btnexportform' }, \r\n\t                    { type: 'push', label: '修改表单', value: 'btnmodifyform', id: 'btnmodifyform' }, \r\n\t                    { type: 'separator' }, \r\n\t                    { type: 'push', label: '状态切换', value: 'btnchangestatue', id: 'btnchangestatue' }\r\n");
      // The edit link is placed inside a double-quoted JavaScript string, so formId and spaceId go
      // through escapeJs, which also escapes double quotes. They are not URL-encoded, so
      // characters such as & in a value become part of the query string as they are.
      out.write("\t                ] \r\n\t            } \r\n\t        ] \r\n\t    }); \r\n        tbar.subscribe(\"buttonClick\", function(e){\r\n\t\t\tif(e.button.id == 'btnmodifyform'){\r\n\t\t\t\tlocation = \"/magicflu/html/form/editformfortab.jsp?formId=");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("&spaceId=");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // saveMyTree and saveMyTree1 have the same body: each copies the tree's markup string and
      // coding from treeObj into the tree field of formitem and saves the whole form. Both rely on
      // initTree having already set the page-wide formitem and treeObj variables. closewin reloads
      // the record panel for the node value held in the hidden id_nodeValue input.
      out.write("\";\r\n\t\t\t}\r\n\t\t});\r\n\r\n    });\r\n\tEvent.onAvailable('dhtmlgoodies_tree', function() {\r\n\t//\tinitTree();\r\n    });\r\n\r\n\tEvent.onAvailable('recordPanel', function() {\r\n\t\t//initRecord();\r\n    });\r\n\r\n\r\n\r\n    function saveMyTree()\r\n    {\r\n        var saveString = treeObj.getTreeString();\r\n        var saveCoding = treeObj.getTreeCoding();\r\n        //alert(saveString);\r\n        \r\n\t\tvar _field = formitem.getFieldbyId(fieldName);\r\n\t\t_field.m_nodeString = saveString;\r\n\t\t_field.m_nodeCoding = saveCoding;\r\n\t\t\r\n\t\tformitem.directSave();\r\n\t\t//getForm();\r\n    }\r\n\r\n    function saveMyTree1()\r\n    {\r\n        var saveString = treeObj.getTreeString();\r\n        var saveCoding = treeObj.getTreeCoding();\r\n        //alert(saveString);\r\n        \r\n\t\tvar _field = formitem.getFieldbyId(fieldName);\r\n\t\t_field.m_nodeString = saveString;\r\n\t\t_field.m_nodeCoding = saveCoding;\r\n\t\t\r\n\t\tformitem.directSave();\r\n\t\t//getForm();\r\n    }\r\n\r\n\r\n\tfunction closewin(){\r\n\t\tinitRecord($('#id_nodeValue').val());\r\n\t}\r\n\r\n\tfunction initTree() {\r\n\r\n\t\tformitem = new ixsatec.Form();\r\n");
      // initTree loads the form definition, builds the record panel, and fills the tree from the
      // field's stored node markup. If the field has no stored markup, it creates a single root
      // node with nodeId 0 that cannot be dragged, renamed, deleted or given siblings. Each li
      // then gets its nodeId copied into its id attribute, and the root node's link text is
      // replaced by the field label.
      out.write("\t\tformitem.m_spaceId = spaceId;\r\n\t\tformitem.initFormbyXml(formId,'unit');\r\n\t\tpanel = new Ixsatec.RecordPanel(formitem);\r\n\t\tvar field = formitem.getFieldbyId(fieldName);            \r\n\t\trootLabel = field.m_fieldLable;\r\n\t\tnodeString = field.m_nodeString;\r\n\t\tif(!nodeString) {\r\n        nodeString = '<li nodeId=\"0\" coding=\"0\" noDrag=\"true\" noSiblings=\"true\" noDelete=\"true\" noRename=\"true\"><a href=\"#\">'+fieldName+'</a></li>';\r\n        }\r\n        $('#dhtmlgoodies_tree').html(nodeString);\r\n        $('li', document.getElementById('dhtmlgoodies_tree')).each(function(i) {\r\n              \r\n              $(this).attr('id',$(this).attr('nodeId'));\r\n             \r\n          });\r\n        //设置根节点值\r\n        $(\"li[nodeId='0']\", document.getElementById('dhtmlgoodies_tree')).children('a:last').text(rootLabel);\r\n        $(\"li[nodeId='0']\", document.getElementById(fieldName)).children('a:last').css(\"font-size\", \"14px\");\r\n        $(\"li[nodeId='0']\", document.getElementById(fieldName)).children('a:last').css(\"font-weight\", \"bold\");\r\n\t    treeObj = new JSDragDropTree();\r\n");
      // The tree allows at most seven levels of depth, and maxNodeLength is set to 20 as a
      // page-wide variable. Whatever is written between these settings and the initTree call below
      // becomes part of the initTree function body in the page.
      out.write("\t    maxNodeLength = 20;\r\n\t    treeObj.setTreeId('dhtmlgoodies_tree');\r\n\t    treeObj.setMaximumDepth(7);\r\n\t    treeObj.setMessageMaximumDepthReached('Maximum depth reached'); // If you want to show a message when maximum depth is reached, i.e. on drop.\r\n\t    ");

		// Without a form id the privilege is checked against the space, otherwise against the form
		String formId = request.getParameter("formId");
		if(formId == null || formId.equals("") || formId.equals("null")){
			// In the space branch, spaceId is passed as both the first and the third argument with
			// the codes 2 and 14, and the form argument is null.
			if(!PriviledgeChecker.check(request.getParameter("spaceId"),
					null, request.getParameter("spaceId"), Integer.valueOf(2),
					Integer.valueOf(14),(SecurityContext) session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){
			
      // This script fragment turns off renaming, deleting, adding and dragging on the tree object.
      // It is written before the treeObj.initTree call that follows, so the flags are already set
      // when that call runs in the browser.
      out.write("\r\n\t        treeObj.renameAllowed = false;\r\n\t        treeObj.deleteAllowed = false;\r\n\t        treeObj.addAllowed = false;\r\n\t        treeObj.dragAllowed = false;\r\n\t    ");

			}
		}else{
			// In the form branch, formId fills the second argument and the code is 24 instead of
			// 14. The result only controls whether the same four editing flags are written; either
			// way the page continues.
			if(!PriviledgeChecker.check(request.getParameter("spaceId"),
				request.getParameter("formId"),request.getParameter("spaceId"), Integer.valueOf(2),
				Integer.valueOf(24),(SecurityContext) session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){
					
      out.write("\r\n\t    treeObj.renameAllowed = false;\r\n        treeObj.deleteAllowed = false;\r\n        treeObj.addAllowed = false;\r\n        treeObj.dragAllowed = false;\r\n\t    ");

			}
		}
	
      // After the tree is initialised and fully expanded, initRecord looks up the record whose
      // tree field equals the given node value, using the query text fieldName(eq):value. A result
      // of -1 clears recordId and renders the panel in add mode; any other result renders it in
      // modify mode. In both cases the save and reset buttons are shown first.
      out.write("\r\n\t    treeObj.initTree();\r\n\t    treeObj.expandAll();\r\n\t}\r\n\r\n\tfunction initRecord(strNode){\r\n\t\trecordId = formitem.loadRecordbybq(fieldName+\"(eq):\" + strNode);\r\n\t\t$('div[type=action_button]').css('display','block')\r\n\t\tif(recordId == -1){\r\n\t\t\trecordId = '';\r\n\t\t\tpanel.type = 'add';\r\n\t\t\tpanel.renderTo = 'recordPanel';\r\n\t\t\tpanel.render();\r\n\t\t}else{\r\n\t\t\tpanel.type = 'modify';\r\n\t\t\tpanel.renderTo = 'recordPanel';\r\n\t\t\tpanel.render();\r\n\t\t}\r\n\t}\r\n\r\n\r\n\r\n</script>\r\n<div id=\"tempTree\" style=\"display:none\"></div>\r\n<input type=\"text\" id=\"id_nodeValue\" style=\"display:none\">\r\n<input type=\"text\" id=\"id_nodeLabel\" style=\"display:none\">\r\n</body>\r\n</html>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly. Any other throwable discards whatever output is
      // still buffered, so partial markup does not come before the error output. Text already
      // flushed because of automatic flushing has been sent and cannot be withdrawn.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // If the page context was created, the throwable is passed to the page's own exception
        // handling. If the failure happened before the page context existed, the throwable is
        // wrapped in a ServletException and handed to the container.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit path, including the early return after a failed privilege check, and
      // hands the page context back to the factory. _jspx_page_context is still null here if
      // getPageContext failed.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
