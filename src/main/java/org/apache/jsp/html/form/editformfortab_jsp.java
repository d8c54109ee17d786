/*
 * Serves the page for editing one form's design and settings. It first passes spaceId, formId and
 * the session's security context to PriviledgeChecker.check. If the check fails, it writes only a
 * script that alerts and sends the top window back to the main form page. Otherwise it writes a
 * full HTML page. The page pulls in styles and scripts, sets JavaScript globals from the request,
 * and lays out the settings controls, the field list, the field editor and two hidden preview
 * forms. Request values put into the markup pass through escapeJs or escapeHtml, depending on
 * whether they land in script or in an attribute.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.jasper.runtime.PageContextImpl;

/**
 * Built on Jasper's HttpJspBase, so each request reaches _jspService. Implementing
 * JspSourceDependent lets the container learn, through getDependants, which other page this one
 * depends on.
 */
public final class editformfortab_jsp extends HttpJspBase
    implements JspSourceDependent {

  /**
   * Shared by all instances. It creates and releases the per-request page context in _jspService,
   * and supplies the application context that _jspInit reads the expression factory from.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Static and mutable, with room for the single entry that the static block adds. getDependants
   * hands out this same map rather than a copy, so anything that changes it changes it for every
   * caller.
   */
  private static Map<String,Long> _jspx_dependants = new HashMap<String,Long>(1);

  static {
    // The key is a page path, and the long value is stored exactly as given next to it.
    _jspx_dependants.put("/html/form/formpropertyforform.jsp", Long.valueOf(1381288745701L));
  }

  /**
   * Set once in _jspInit from the application's JSP context, before any request is served.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Also set in _jspInit, taken from the servlet config.
   */
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the live static map, not a snapshot.
   */
  public Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once, after the servlet config is in place, since both lines read getServletConfig(). If
   * it had not run, both fields would still be null.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * No resources are acquired in _jspInit that would need releasing here.
   */
  public void _jspDestroy() {
  }

  // Escapes a value for use inside a JavaScript string literal (also safe inside an HTML attribute).
  private static String escapeJs(String value) {
    // A null input gives a null result. Every caller here passes an EL result coerced to String,
    // and EL turns a missing parameter into an empty string, so in practice the input is "" or
    // longer.
    if (value == null) return null;
    // The input length is only a starting capacity, since each escaped character grows to six
    // characters and the builder expands as needed.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Whitelist test: Character.isLetterOrDigit also accepts non-ASCII letters and digits (CJK,
      // for example), so those pass through unchanged. Quotes, backslash, angle brackets, '&',
      // spaces and all other punctuation are replaced by a six-character escape: a backslash, 'u',
      // then four lowercase hex digits of the UTF-16 code unit. For example, the input x'1 becomes
      // x, then a backslash followed by u0027, then 1. A character outside the basic plane is two
      // code units, so it yields two escapes.
      if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') sb.append(c);
      else sb.append(String.format("\\u%04x", (int) c));
    }
    // The output contains only letters, digits, '-', '_', '.' and backslash escapes. So it can sit
    // inside a single- or double-quoted JavaScript string, and inside an HTML attribute, without
    // ending either.
    return sb.toString();
  }

  // Escapes a value for use inside a quoted HTML attribute.
  private static String escapeHtml(String value) {
    // Null passes through as null, like escapeJs.
    if (value == null) return null;
    // '&' must be replaced first; otherwise the '&' in every entity added by the later
    // replacements would be escaped again. For example, a<b&" becomes a&lt;b&amp;&quot;, while the
    // reverse order would turn &lt; into &amp;lt;. Both quote kinds are covered, so the result
    // fits either single- or double-quoted attributes.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Handles every request method the same way and writes the whole response through the page
   * context's buffered writer. The only early exit is the denied-privilege branch. Any Throwable,
   * except SkipPageException, is routed to the page's error handling.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    // These two start as null and are declared outside the try, so the catch and finally blocks
    // can tell whether setup got as far as creating the page context and writer.
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the page context and writer are created, so the writer encodes with UTF-8 and
      // the header is in place before any byte is buffered.
      response.setContentType("text/html; charset=UTF-8");
      // No error page URL, a session is required, an 8192-character buffer, and auto-flush on.
      // Because a session is required, the session local below is non-null for the rest of the
      // method.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Non-null here because getPageContext was asked to create a session. The privilege check
      // and the getJSLocation calls below rely on that.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Written before the privilege check, so both the denied response and the full page begin
      // with these line breaks.
      out.write("\r\n\r\n");

// Uses the raw request parameters, not the escaped ones: spaceId is passed in two argument
// positions and formId in one, and the numeric codes 2 and 24 are passed exactly as written. The
// security context is looked up in the session under LoginSecurityFilter.CURRENT_SECURITYCONTEXT.
// Only a false result takes the denied branch.
if(!PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("formId"),request.getParameter("spaceId"),2,24,(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){

      // The denied response is just a script. It shows an alert, then assigns top.location, so the
      // whole window navigates to main.jsp even when this page is loaded inside a frame. The HTTP
      // status is not changed.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权修改该表单\");\r\ntop.location='/magicflu/html/form/main.jsp?spaceId=");
      // spaceId ends up inside a single-quoted JavaScript string that forms part of a URL, so it
      // is escaped with escapeJs. A missing parameter yields an empty string, giving a URL that
      // ends in "spaceId=".
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n//-->\r\n</script>\r\n");
      // Returning from inside the try still runs the finally block, so the page context is
      // released. Nothing of the normal page is written after the denied script.
      return;

}

      // The colour-picker files use a fixed /magicflu prefix, while most of the later resources
      // take their prefix from PlatformUtil.getJSLocation.
      out.write("\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n<title>修改表单</title>\r\n\r\n<link rel=\"stylesheet\" href=\"/magicflu/html/js/colorpicker/js_color_picker_v2.css?version=");
      // Each resource URL ends with "?version=" plus the configured value, which is read again
      // from SystemConfig for every URL. If the property is absent, JspWriter.print writes the
      // text "null".
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" media=\"screen\"/>\r\n<script src=\"/magicflu/html/js/colorpicker/color_functions.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>      \r\n<script type=\"text/javascript\" src=\"/magicflu/html/js/colorpicker/js_color_picker_v2.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      // The prefix is computed from the session on every call rather than once per request, so all
      // prefixed URLs in this response depend on that method giving the same answer each time.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendarold.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordFilter.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ComponentBase.js?version=");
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
      out.write("/html/js/bulletin.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // Page-wide JavaScript globals. formId and spaceId come from the request through EL and
      // escapeJs, so they cannot end the surrounding single-quoted literal.
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\nvar formId = '");
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("';\r\nvar spaceId = '");
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // spview always starts as the literal 'init'. Nothing on the server side varies it.
      out.write("';\r\nvar spview = 'init';\r\nvar MF_ISENTERPRISEEDITION = '");
      // The boolean is printed inside quotes, so the script holds the string 'true' or 'false'.
      // Both are non-empty and therefore truthy in JavaScript, so a plain if-test on this global
      // always passes; only a text comparison tells them apart.
      out.print((SystemConfig.getInstance().isEnterpriseEdition() || SystemConfig.getInstance().isProfessionalEdition()));
      // The popup URL is assembled in two halves. spaceId is fixed into the string on the server,
      // while formId is appended in the browser from the global declared above. itemTypeId is the
      // constant 2.
      out.write("';\r\nfunction setPriviledge() {\r\n    window.open(\"/magicflu/html/priviledge/priviledge.jsp?spaceId=");
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&itemTypeId=2&itemId=\" + formId,\"\",\"title=no,menubar=no,toolbar=no,scrollbars=yes,width=600,height=400\");  \r\n}\r\n</script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pagerapp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/cmxforms.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("/html/js/form/AttachmentFunc.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordPanel.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // Like the colour-picker files, this script uses the fixed /magicflu prefix instead of
      // getJSLocation.
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"/magicflu/html/js/fckeditor.js?version=");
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
      out.write("/html/js/yui/menu/menu-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script> \r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/button/button-debug.js?version=");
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
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ResultRender.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/editform_h.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/templateprocess.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/editor/editor-debug.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/AppFormFilter.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/uuid.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      // pure_min.js is loaded here, and pure.js is loaded again further down.
      out.write("/html/js/pure_min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/sites/public/js/spry/1.6.1/SpryData.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/tabview/assets/skins/sam/tabview.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/tabview/tabview-min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      // Unlike the other prefixed resources, this URL carries no version query string.
      out.write("/html/js/pure.js\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/menu/assets/skins/sam/menu.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/yui/editor/assets/skins/sam/editor.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n<link href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The style block is split across several write calls only by length; the browser receives
      // it as one continuous stylesheet. The relative ../image URLs resolve against this page's
      // own request URL.
      out.write("\" rel=\"stylesheet\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n\r\n#falist{width:60px}\r\n#macrolist{width:80px}\r\n\r\n#btnsumit{\r\nbackground:url(../image/formulasumit.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmllogic{\r\nbackground:url(../image/formulalogic.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmlfind{\r\nbackground:url(../image/formulafind.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmltext{\r\nbackground:url(../image/formulatext.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmlmath{\r\nbackground:url(../image/formulamath.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmlfac{\r\nbackground:url(../image/formulafac.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmldate{\r\nbackground:url(../image/formuladate.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#btnfmlother{\r\nbackground:url(../image/formulaother.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n");
      out.write("}\r\n\r\n#btnfmlextend{\r\nbackground:url(../image/formulaextend.gif) no-repeat ;\r\nbackground-position: 6px 4px;\r\nwidth:60px;\r\n}\r\n#commentForm { width: auto;}\r\n#commentForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error, #commentForm input.submit { \r\nwidth:200px;\r\nmargin-left: 20px;\r\n\t}\r\n#baseForm { width: auto;}\r\n#baseForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error { \r\ntext-align:left;\r\nwidth:100px;\r\nmargin-left: 5px;\r\n\t}\r\n\r\n#example {height:30em;}\r\nlabel { display:block;float:left;width:45%;clear:left; }\r\n.clear { clear:both; }\r\n#resp { margin:10px;padding:5px;border:1px solid #ccc;background:#fff;}\r\n#resp li { font-family:monospace }\r\n\r\n.inputsearch{width:300px; height:20px; border:1px solid #ccc; line-height:20px; padding:2px 0 0 2px;font-size:14px;margin-left:0px;}\r\n.inputsearchfocus{width:300px; height:20px; border:2px solid #F1CA80; line-height:20px; padding:1px 0 0 1px;font-size:14px;margin-left:0px;}\r\n.buttonsearch{height:28px;width:40px;font-size:12px;margin:0 5px;}\r\n\r\n");
      out.write("\r\nbody{padding:10px; font-size:12px;}\r\nh1{margin:0; padding:10px 0; font-size:10px; font-weight:bold;}\r\n.cbutton{background:url(/magicflu/html/image/buttonbg.gif) no-repeat left 0 ; margin-top:5px; color:#fff; text-decoration:none; height:24px; width:105px; float:left; cursor:hand; }\r\n.cbutton:hover{background:url(/magicflu/html/image/buttonbg.gif) no-repeat left 0px;height:24px; width:105px;margin-top:5px; }\r\n.cbutton span{ text-align:center;  padding:6px 7px 7px 0; margin-left:25px; color:#000; font-size:12px;  float:left; height:16px;}\r\n.cbutton:hover span{ text-align:center;  padding:6px 7px 7px 0; margin-left:23px; color:#000;  height:16px; font-size:12px; }\r\n\r\n\r\n\r\n</style>\r\n<script type=\"text/javascript\">\r\nvar spaceId = '");
      // Declares spaceId a second time with the same escaped request value. With var, the later
      // declaration simply assigns again, so the value does not change.
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // The body runs initpage() on load. In the "view data" button, formId sits in a
      // single-quoted JavaScript string inside a double-quoted onclick attribute. escapeJs output
      // has no quote, '&' or '<', so it cannot close either one. The two save buttons above it
      // only call setsavebq before the baseForm submits.
      out.write("';\r\n</script>\r\n</head>\r\n\r\n<body onload = \"initpage();\" class=\" yui-skin-sam\" style=\"padding:0px;background:#FFFFFF;\">\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"default-table\">\r\n<tr>   \r\n<td width = \"100%\">\r\n<form class=\"cmxform\" id=\"baseForm\" method=\"get\" action=\"\" > \r\n<table style=\"vertical-align:bottom\">\r\n  <tr>\r\n  <td colspan=\"4\"></td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"2\" width=\"400px\"><label>表单名称</label>      \r\n      <input class=\"pw-default-input\" type=\"text\" name=\"formlabel\" id=\"formlabel\" /><span style=\"color: #FF0000\">*</span>\r\n      <br/>\r\n      <label>表单描述<br />\r\n      </label>\r\n      <textarea class=\"pw-default-input-ta\" name=\"formdesc\" id=\"formdesc\" cols=\"45\" rows=\"5\"></textarea>\r\n      <br/>\r\n    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\"  onclick=\"setsavebq(false);\" value=\"保存表单\" /><input class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\" onclick=\"setsavebq(true);\" value=\"保存并查看数据\" /><input class=\"pw-default-button-addrecord\" type=\"button\" name=\"button7\" id=\"button6\" onclick=\"parent.openForm('");
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("');\" value=\"查看数据\" />\r\n    </td>\r\n    <td colspan=\"2\">");
      out.write("\n<script type=\"text/javascript\">\nvar MF_DEFAULT_ACLLEVEL = '");
      // The default access level for the browser side is 0 when the current security context
      // reports an internet request, and 2 otherwise. This comes from TransactionContext, not from
      // the session attribute used in the privilege check.
      out.print(TransactionContext.getSecurityContext().isRequestFromInternet()?0:2);
      // The #(...) markers are written out literally; the server fills in no value for them.
      out.write("';\n</script>\r\n<table>\n<tr><td colspan=\"6\"><div id=\"formAclLevel\"  class=\"item_span\" aclLevel=\"#(content > form > @aclLevel)\">访问控制\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"0\" ");
      // Marks the internet option (value 0) as checked only for internet requests.
      out.print(TransactionContext.getSecurityContext().isRequestFromInternet()?"checked":"");
      out.write(">互联网\r\n          <span  style=\"display:none\"><input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"1\">私有</span>\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"2\" ");
      // Tested separately from the internet flag above, so depending on the two results, zero, one
      // or two radios in the group carry "checked". In HTML, when more than one radio in a group
      // is marked, the last marked one is selected.
      out.print(TransactionContext.getSecurityContext().isRequestFromLocalNetwork()?"checked":"");
      // The two help globals are set just before each include of helpDialog.js. The same script is
      // included once per help spot, and whatever it reads at load time sees the values set right
      // above it.
      out.write(">局域网\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"3\" >本机\r\n          &nbsp;<a href=\"#\" onclick=\"javascript:setPriviledge();\" style=\"display:none\">权限设置</a> \r\n          <select id=\"publick\" class=\"pw-default-input-select\">\r\n        <option value=\"0\">公开</option>\r\n        <option value=\"1\">私有</option>\r\n        </select>\r\n    <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"g_helpobj\";\r\n       magicfluhelp_helpId = \"access_type\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // These display options are written with fixed defaults (for example, list mode selected and
      // switching allowed). No value from the request or from the stored form is printed into them
      // here.
      out.write("\" type=\"text/javascript\"></script>\r\n          </div></td></tr>\r\n          <tr><td>记录查询页显示方式</td><td colspan=\"5\">允许切换&nbsp;<input id=\"displaySwitch\" type=\"checkbox\" checked=\"checked\"/>\n&nbsp;默认显示&nbsp;\r\n<select id=\"showtype\" class=\"pw-default-input-select\">\r\n<option value=\"normal\" selected=\"selected\">列表模式</option>\r\n<option value=\"detail\">细节模式</option>\r\n<option value=\"preview\">快速浏览</option>\n<option value=\"custom\">自定义</option>\r\n</select>\n<input id=\"editQueryHtmlButton\" name=\"editQueryHtmlButton\" type=\"button\" class=\"pw-default-button\" value=\"模板列表\" onclick=\"editQueryHtml();\" style=\"display:none\"/> \r\n</td>\n</tr>\n<tr style=\"display:none\">\n<td colspan=\"6\">\r\n<div class=\"item_span\" style=\"display:none\">默认查询方式\n<select id=\"defaultSearchType\" class=\"pw-default-input-select\">\n<option value=\"fulltext\">全文检索</option>\n<option value=\"database\">高级检索</option>\n</select>\n</div></td></tr>      \r\n\r\n <tr><td>首页显示最新记录摘要</td><td><input id=\"displayRecordInfo\" type=\"checkbox\"/></td>\r\n <td>首页显示表单详细信息</td><td><input id=\"hideProperty\" type=\"checkbox\" checked/></td>\r\n");
      out.write(" <td>展开查询操作面板</td><td><input id=\"expandFilter\" type=\"checkbox\" checked/><script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"g_helpobj1\";\r\n       magicfluhelp_helpId = \"designform_attribute\";\r\n    </script><script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script></td></tr>\r\n <tr><td>显示查询结果次序</td><td><input id=\"displayNumber\" type=\"checkbox\" checked/></td>\r\n\r\n <td>查看记录页面显示表格线</td><td><input id=\"displayLine\" type=\"checkbox\"/></td><td>进行默认查询</td><td><input id=\"enableDefaultQuery\" type=\"checkbox\" checked/></td></tr>\r\n\r\n <tr><td>查看记录自定义模板</td><td><input id=\"enableCurView\" name=\"enableCurView\" type=\"checkbox\"  onclick=\"usedefaultmodel();\" /></td>\r\n\r\n <td><input id=\"edithtmlmodelbutton\" name=\"edithtmlmodelbutton\" type=\"button\" class=\"pw-default-button\" value=\"编辑模板\" onclick=\"editViewHtml();\"/></td><td></td><td></td><td></td></tr>\n \r\n <tr><td>使用汇总行公式</td><td><input id=\"enableSumFormula\" name=\"enableSumFormula\" type=\"checkbox\"  onclick=\"usesumformula();\" /></td>\n\n <td><input id=\"editsumformulabutton\" name=\"editsumformulabutton\" type=\"button\" class=\"pw-default-button\" value=\"编辑汇总行公式\" onclick=\"editsumformula();\"/></td><td></td><td></td><td></td></tr>\n \r\n <tr><td>快速浏览-隐藏记录列表</td><td><input id=\"displayPreviewRecord\" type=\"checkbox\" checked/></td>\r\n");
      out.write("\r\n <td>快速浏览-默认编辑模式</td><td><input id=\"displayEditMode\" type=\"checkbox\"/></td><td></td><td></td></tr>\r\n  <tr><td>查询列表默认记录数</td><td><input class=\"pw-default-input\" size=\"5\"  id=\"defaultrecordcount\" type=\"text\"/></td><td>隐藏默认汇总行</td><td><input id=\"hideSumline\" type=\"checkbox\"/></td><td></td></tr>\n  <tr id=\"enableFieldPriviledgeTr\"><td>启用字段级权限</td><td colspan=\"5\"><input class=\"pw-default-input\" id=\"enableFieldPriviledge\" type=\"checkbox\"/></td></tr>\n  <tr><td>启用快捷操作</td><td><input id=\"enableCustomAction\" name=\"enableCustomAction\" type=\"checkbox\" onclick=\"enableCustomAction();\"/></td>\n  <td><input id=\"editCustomAction\" name=\"editCustomAction\" type=\"button\" class=\"pw-default-button\" value=\"编辑快捷操作\" onclick=\"javascript:formitem.editCustomAction();\" style=\"display:none\"/></td><td></td><td></td><td></td></tr> \n  <tr style=\"display:none\"><td colspan=\"6\"><input class=\"pw-default-input\" id=\"appFormFilterBtn\" type=\"button\" value=\"导航树过滤器\" onclick=\"javascript:formitem.editAppFormFilter();\"/></td></tr>\n </table>\r\n ");
      // The field list is written with only its header row, and the property pane is written
      // empty. Field rows and field details do not come from the server in this response.
      out.write("    \r\n      </td>\r\n  </tr>\r\n\r\n  </table>\r\n   </form>\r\n   </td> \r\n</tr></table>\r\n\r\n \r\n<table  class=\"default-table\">\r\n<tr>\r\n<td class=\"pw-head\"><span class=\"style4\"><strong>字段</strong></span><script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj4\";     \r\n       magicfluhelp_helpId = \"designform_fieldlist\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script></td>\r\n<td class=\"pw-head\"><span class=\"style4\"><strong>属性</strong><script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj5\";     \r\n       magicfluhelp_helpId = \"designform_fielddetail\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // commentForm holds the new field's name and type. Its "add" button is its only submit
      // button; the other buttons run their own click handlers.
      out.write("\" type=\"text/javascript\"></script></span></td>\r\n</tr>\r\n  <tr border=2>\r\n    <td height=\"200\" class=\"pw-grid-cell\"  >\r\n      <div id=\"table-field-list\" class=\"default-table\" style=\"display:block; width:100%; height:200px; overflow-y:scroll\" align=\"center\">\r\n        <table  class=\"default-table\">\r\n          <tr class=\"pw-grid-head\">\r\n            <th >字段序号</th>\r\n            <th>字段标示</th>\r\n            <th>字段名称</th>\r\n            <th>字段类型</th>\r\n          </tr>\r\n        </table>\r\n      </div>\r\n    <label></label></td>\r\n    <td width=\"50%\" class=\"pw-grid-cell\"> \r\n     <div id=\"form-com-info\" class=\"default-table\" style=\"display:block; width:100%; height:200px; overflow-y:auto\" >\r\n    </div>\r\n    </td>\r\n  </tr>\r\n</table>\r\n <table width=\"100%\" border=\"0\"  class=\"default-table\"  >\r\n    <tr>\r\n\t<td colspan=\"1\" >\r\n\t<form class=\"cmxform\" id=\"commentForm\" method=\"get\" action=\"\">    \r\n\t<table >\r\n\t<tr>\r\n\t<td width=\"150px\" style=\"vertical-align:top\">\r\n      字段名称:\r\n      <input class=\"pw-default-input\" type=\"text\" name=\"com_name\" id=\"com_name\" size=\"10\" />\r\n");
      out.write("    </td>\r\n\t<td width=\"180px\" style=\"vertical-align:top\">\r\n      字段类型:\r\n         <select class=\"pw-default-input-select\" name=\"com_type\">\r\n      <option value=\"0\">文本</option>\r\n      <option value=\"1\">多行文本</option>\r\n      <option value=\"2\">日期</option>\r\n      <option value=\"13\">日期时间</option>\r\n      <option value=\"3\">数字</option>\r\n      <option value=\"4\">下拉列表</option>\r\n      <option value=\"4\">复选框</option>\r\n      <option value=\"5\">树</option>\r\n      <option value=\"6\">网址</option>\r\n      <option value=\"7\">注释</option>\r\n      \r\n      <option value=\"9\">网页</option>\r\n      <option value=\"10\">附件</option>\r\n      <option value=\"14\">图片</option>\r\n      <option value=\"11\">引用</option>\r\n      <option value=\"12\">嵌入字段</option>\r\n       <option value=\"13\">编码</option>\r\n      </select>\r\n\t </td>\r\n\t <td  style=\"vertical-align:top\">\r\n\t\r\n    \r\n      <input class=\"pw-default-button-sp\" type=\"submit\" name=\"button\" id=\"button\" value=\"添加\" />\r\n\t  <input class=\"pw-default-button\" type=\"button\" name=\"button3\" id=\"button3\" onclick=\"upcom();\" value=\"上移\" />\r\n");
      out.write("      <input class=\"pw-default-button\" type=\"button\" name=\"button4\" id=\"button4\" onclick=\"downcom();\" value=\"下移\" />\r\n      <input class=\"pw-default-button\" type=\"button\" name=\"button2\" id=\"button2\" onclick=\"delcom();\" value=\"删除\" />\r\n      <input class=\"pw-default-button\" type=\"button\" name=\"button\" id=\"button\" onclick=\"setOrderbyField();\" value=\"设置为默认排序字段\" />\r\n      <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj_1\";     \r\n       magicfluhelp_helpId = \"designform_sortfield\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n      <input class=\"pw-default-button\" type=\"button\" name=\"button2\" id=\"button5\" onclick=\"importfield();\" value=\"从模板导入字段\" />&nbsp;\r\n      <input class=\"pw-default-button\" type=\"button\" name=\"button2\" id=\"button5\" onclick=\"importotherfield();\" value=\"从表单导入字段\" />\r\n\t  <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj2\";     \r\n       magicfluhelp_helpId = \"designform_field\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\t  <input class=\"pw-default-button\" type=\"button\" name=\"button5\" id=\"btnviewpage\" onclick=\"viewpage();\" value=\"预览布局\" />\r\n    <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj6\";     \r\n       magicfluhelp_helpId = \"designform_layout\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // These buttons come after both forms have closed, so their type="submit" has no form to
      // submit. Each click handler therefore calls setsavebq and then saveform directly, unlike
      // the matching buttons inside baseForm.
      out.write("\" type=\"text/javascript\"></script>\r\n    \r\n   </td>\r\n      </tr>\r\n      </table>\r\n      </form> </td>\r\n\r\n  </tr>\r\n</table>\r\n<div class=\"pw-head\" style=\"display:block; width:100%; height:auto ;color: red;font-size: 12px;\" align=\"left\" id=\"errorMessageBox\"></div>\r\n\r\n<div class=\"pw-head-big\" style=\"display:block; width:100%; height:auto\" align=\"center\">\r\n     <a name=\"formpreview\"> \r\n\t\t布局\r\n\t </a>\r\n</div>\r\n\r\n\r\n  <DIV id=\"recordFilter2\" style=\"display:none\">\r\n\r\n</DIV>\r\n\r\n<table style=\"vertical-align:bottom\"  class=\"default-nobord-table\">\r\n<tr>\r\n    <td colspan=\"4\" style=\"vertical-align:bottom\">\r\n\t<div align=\"center\"><input class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\"  onclick=\"setsavebq(false);saveform();\" value=\"保存表单\" /><input class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\" onclick=\"setsavebq(true);saveform();\" value=\"保存并查看数据\" /><input class=\"pw-default-button-addrecord\" type=\"button\" name=\"button7\" id=\"button6\" onclick=\"parent.openForm('");
      // Same single-quoted JavaScript context as the earlier "view data" button, so escapeJs is
      // used again.
      out.write(escapeJs((String)PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // This hidden form posts to customViewFrame.jsp in a new browsing context. Its template and
      // templateId fields are written empty, so their values must be set in the browser before any
      // submit.
      out.write("');\" value=\"查看数据\" />\r\n\t </div>\r\n\t</td>\r\n  </tr>\r\n</table>\r\n<form id=\"previewcustompage\" target=\"_blank\" method=\"post\" action=\"customViewFrame.jsp\">\r\n<input type=\"hidden\" id=\"spaceId\" name=\"spaceId\" value=\"");
      // This value goes into a double-quoted attribute rather than a script string, so it uses
      // HTML entity escaping; a missing parameter gives an empty value.
      out.write(escapeHtml((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\"/>\r\n<input type=\"hidden\" id=\"preview\" name=\"preview\" value=\"true\"/>\r\n<input type=\"hidden\" id=\"formId\" name=\"formId\" value=\"");
      out.write(escapeHtml((String)PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // The second hidden preview form posts to previewQueryCustomView.jsp. It reuses the element
      // ids spaceId and formId from the first form, and its formXml, templateId and template
      // fields are left empty.
      out.write("\"/>\r\n<input type=\"hidden\" id=\"previewcustomcontent\" name=\"template\"/>\r\n<input type=\"hidden\" id=\"previewViewTemplateId\" name=\"templateId\" value=\"\"/>\r\n</form>\r\n<form id=\"previewquerycustompage\" target=\"_blank\" method=\"post\" action=\"previewQueryCustomView.jsp\">\r\n<input type=\"hidden\" id=\"spaceId\" name=\"spaceId\" value=\"");
      out.write(escapeHtml((String)PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("\"/>\r\n<input type=\"hidden\" id=\"formId\" name=\"formId\" value=\"");
      out.write(escapeHtml((String)PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // formlist is written hidden, with repeat="feed > entry" and #(...) markers left as plain
      // text. The server adds no entries to it.
      out.write("\"/>\r\n<input type=\"hidden\" id=\"previewQueryTemplateId\" name=\"templateId\" value=\"\"/>\r\n<input type=\"hidden\" id=\"formXml\" name=\"formXml\" value=\"\"/>\r\n<input type=\"hidden\" id=\"previewquerycustomcontent\" name=\"template\"/>\r\n</form>\r\n\r\n\r\n\r\n<div id=\"formlist\" style=\"display:none; width='100%';  margin-left:30px; margin-top:5px;\" repeat=\"feed > entry\">\r\n<div>\r\n\t<div class=\"item_title\" >#(content > form > @label)</div>\t<div style=\" margin-left:300px; margin-top:-20px; font:12px\"><input type=\"button\" class=\"pw-default-input\" onclick=\"javascript:formitem.selectFormList('#(id)');\" style=\"margin-top:5px\" value=\"选择\"></div>  \r\n\t<div>\r\n\t\t<table border=\"0\">\r\n\t\t  <tr>\r\n\t\t\t  <td colspan=\"2\" class=\"item_spec\"  width=\"50\" >&nbsp;</td>\r\n\t\t\t  <td>\r\n\t\t\t\t  <div class=\"item_content\"><span >#(content > form > desc)</span></div>\r\n\t\t\t\t  <div id=\"formProperty_#(content > form > @hideProperty)\">\r\n\t\t\t\t\t  <div>\r\n\t\t\t\t\t\t  <span  class=\"item_time\">创建时间：#(created) </span>\r\n\t\t\t\t\t\t  <span  class=\"item_time\">更新时间：#(updated) </span>\r\n\t\t\t\t\t  </div>\r\n\t\t\t\t\t  <div>\r\n");
      out.write("\t\t\t\t\t\t  <span class=\"item_time\">创建人：#(creatorname)(#(creatornum))</span>\r\n\t\t\t\t\t\t  <span class=\"item_time\">最后修改人：#(updatorname)(#(updatornum))</span>          \r\n\t\t\t\t\t  </div>\r\n\t\t\t\t  </div>\r\n \r\n\t\t\t  </td>\r\n\t\t   </tr>\r\n\t  </table>\r\n  </div>\r\n</div>\r\n</div>\r\n\r\n\r\n</body>\r\n</html>\r\n");
    } catch (Throwable t) {
      // SkipPageException is swallowed without any handling. Every other Throwable, including
      // errors from the privilege check or from SystemConfig, goes to the page's error handling
      // below.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Clears anything still buffered so that error output does not follow partial page markup.
        // A zero buffer size means there is nothing to clear. An IOException from clearing is
        // ignored so that the original throwable is still handled.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // When the page context exists, the error goes through handlePageException. When it failed
        // before the context was created, the throwable is wrapped in a ServletException and
        // thrown to the container.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs after normal completion, after the early return in the denied branch, and after error
      // handling. So a page context obtained in this call is always handed back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
