/*
 * Serves the HTML page for creating an application instance in a space, after checking the current
 * user's privilege for the spaceId request parameter. _jspService first runs
 * PriviledgeChecker.check against the SecurityContext held in the session. If the check refuses,
 * it writes only an alert-and-close script and returns. Otherwise it streams a head that loads
 * scripts and stylesheets from PlatformUtil.getJSLocation, with the configured version appended to
 * each URL. It then copies the toolId, spaceId and hasConfig parameters into JavaScript variables
 * through escapeJs and writes a form whose access-control defaults depend on where the request
 * came from. The page context obtained at the start is released in the finally block on every exit
 * path.
 */
package org.apache.jsp.html.form.tool;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

/**
 * HttpJspBase calls _jspInit once before serving and then calls _jspService for each request, so
 * the fields set in _jspInit are ready before any request is handled.
 */
public final class newToolDetail_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * A static factory shared by all instances; it supplies the page context at the start of each
   * request, takes it back in finally, and gives _jspInit the application context.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(1);
    // The map holds a single entry: a path relative to this page's folder, paired with a Long
    // stamp.
    _jspx_dependants.put("/html/form/tool/../formproperty.jsp", Long.valueOf(1381288745785L));
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the static map itself rather than a copy, so every instance and every caller sees the
   * same object.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    // Both values come from this servlet's own config and are stored per instance; they stay null
    // until this method has run.
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for a single-quoted JavaScript string; the \\uXXXX form is also safe inside an HTML attribute
  private static java.lang.String escapeJs(java.lang.String value) {
    // A null input comes back as null rather than as an empty string. Every other input yields a
    // string at least as long as the input, because each escaped char becomes six chars.
    if (value == null) return null;
    // Sized to the input length, which is exact when nothing needs escaping; each escape adds five
    // chars, so the builder grows as needed.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
        // %04x gives four lowercase hex digits. Four always suffice, because a Java char is 16
        // bits, so its value never exceeds 0xffff.
        sb.append(java.lang.String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the page context and its writer are obtained, so the output
      // is encoded as UTF-8, matching the meta tag written below.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments: no error page, a session is required, an 8192-char buffer and autoflush.
      // Because a session is requested, session is non-null from the line below onward.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

// spaceId is passed in both the first and third positions, with null between them and two fixed
// integer levels after them. The security context comes from the session attribute named by
// LoginSecurityFilter.CURRENT_SECURITYCONTEXT, and a refusal here stops all further output.
if(!PriviledgeChecker.check(request.getParameter("spaceId"),null,request.getParameter("spaceId"),Integer.valueOf(2),Integer.valueOf(14),(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){

      out.write("\r\n<script type=\"text/javascript\">\r\nalert(\"您无权创建应用实例\");\r\nwindow.close();\r\n</script>\r\n");
      // Returning inside try still runs the finally block, so the page context is released even
      // though no HTML document follows the script.
      return;
}
      out.write("\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n<title>创建应用实例</title>\r\n\r\n<script src=\"");
      // Each asset URL is built as JS location plus path plus ?version= plus the configured
      // version. A new version value therefore gives every asset a new URL and bypasses cached
      // copies.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ComponentBase.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/XmlParse.js?version=");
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
      out.write("/html/js/form/RecordFilter.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/newtooldetail_h.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\nvar toolId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.toolId}", java.lang.String.class, _jspx_page_context, null,false)));
      out.write("';\r\nvar spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null,false)));
      out.write("';\r\nvar hasConfig = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.hasConfig}", java.lang.String.class, _jspx_page_context, null,false)));
      out.write("';\r\n</script>\r\n\r\n<link href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The body writes a header table and then the baseForm form. Its action is empty, so a plain
      // submit would send a GET to the current page URL.
      out.write("\" rel=\"stylesheet\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n#commentForm { width: auto;}\r\n#commentForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error, #commentForm input.submit { \r\nwidth:200px;\r\nmargin-left: 20px;\r\n\t}\r\n#baseForm { width: auto;}\r\n#baseForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error { \r\ntext-align:left;\r\nwidth:100px;\r\nmargin-left: 5px;\r\n\t}\r\n\r\n</style>\r\n\r\n</head>\r\n\r\n<body onload = \"initpage();\" style=\"margin-top:1px;OVERFLOW:SCROLL;OVERFLOW-Y:HIDDEN;OVERFLOW-X:HIDDEN\">\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\" ><div align=left ><span >创建应用实例</span></div></td>\r\n\t<td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n\r\n<form class=\"cmxform\" id=\"baseForm\" method=\"get\" action=\"\" > \r\n<table width=\"100%\" border=\"0\"  class=\"default-table\">\r\n<tr>   \r\n<td width = \"100%\">\r\n<table style=\"vertical-align:bottom\">\r\n  <tr>\r\n");
      // Two rows share the id extendedInfo. The attribute selector [id=extendedInfo] matches both,
      // whereas #extendedInfo would match only the first. The two buttons toggle each other
      // through next() and prev(), so they must stay adjacent siblings in this order.
      out.write("  <td colspan=\"4\"></td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"2\"><label>应用名称</label>      \r\n      <input class=\"pw-default-input\" type=\"text\" name=\"formlabel\" id=\"formlabel\" /><span style=\"color: #FF0000\">*</span>\r\n    </td>\r\n    <td colspan=\"2\"><input class=\"pw-default-button\" type=\"button\" name=\"btnadv\" id=\"btnadv\" onclick =\"$('[id=extendedInfo]').show();$(this).hide();$(this).next().show();\" value=\"高级设置\" /><input class=\"pw-default-button\" style=\"display:none\" type=\"button\" name=\"btnadv\" id=\"btnadv\" onclick =\"$('[id=extendedInfo]').hide();$(this).hide();$(this).prev().show();\" value=\"简单设置\" /></td>\r\n  </tr>\r\n  \r\n  <tr id=\"extendedInfo\" style=\"display:none\"><td colspan=\"4\">\r\n  ");
      out.write("\n<script type=\"text/javascript\">\nvar MF_DEFAULT_ACLLEVEL = '");
      // Evaluates to 0 for a request from the internet and 2 otherwise, written as a quoted
      // string. These match the values of the first and third aclLevel radios.
      out.print(TransactionContext.getSecurityContext().isRequestFromInternet()?0:2);
      out.write("';\n</script>\r\n<table>\n<tr><td colspan=\"6\"><div id=\"formAclLevel\"  class=\"item_span\" aclLevel=\"#(content > form > @aclLevel)\">访问控制\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"0\" ");
      // Preselects the internet radio (value 0) for internet requests.
      out.print(TransactionContext.getSecurityContext().isRequestFromInternet()?"checked":"");
      out.write(">互联网\r\n          <span  style=\"display:none\"><input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"1\">私有</span>\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"2\" ");
      // Preselects the local-network radio (value 2). When neither this predicate nor the internet
      // one holds, no aclLevel radio starts checked.
      out.print(TransactionContext.getSecurityContext().isRequestFromLocalNetwork()?"checked":"");
      // magicfluhelp_objId and magicfluhelp_helpId are assigned just before each helpDialog.js
      // tag. The second tag below uses different values, so each assignment must precede its own
      // script tag.
      out.write(">局域网\r\n          <input id=\"aclLevel\" name=\"aclLevel\" type=\"radio\" value=\"3\" >本机\r\n          &nbsp;<a href=\"#\" onclick=\"javascript:setPriviledge();\" style=\"display:none\">权限设置</a> \r\n          <select id=\"publick\" class=\"pw-default-input-select\">\r\n        <option value=\"0\">公开</option>\r\n        <option value=\"1\">私有</option>\r\n        </select>\r\n    <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"g_helpobj\";\r\n       magicfluhelp_helpId = \"access_type\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The displaySwitch, hideProperty, expandFilter, displayNumber, enableDefaultQuery and
      // displayPreviewRecord checkboxes start checked; the others start unchecked.
      out.write("\" type=\"text/javascript\"></script>\r\n          </div></td></tr>\r\n          <tr><td>记录查询页显示方式</td><td>允许切换</td><td><input id=\"displaySwitch\" type=\"checkbox\" checked=\"checked\"/></td>\n<td>默认显示</td>\n<td>\r\n<select id=\"showtype\" class=\"pw-default-input-select\">\r\n<option value=\"normal\">列表模式</option>\r\n<option value=\"detail\">细节模式</option>\r\n<option value=\"preview\">快速浏览</option>\n<option value=\"custom\">自定义</option>\r\n</select>\r\n  \r\n</td><td>\r\n <div class=\"item_span\" style=\"display:none\">默认查询方式\r\n<select id=\"defaultSearchType\" class=\"pw-default-input-select\">\r\n<option value=\"fulltext\">全文检索</option>\r\n<option value=\"database\">高级检索</option>\r\n</select>\r\n</div>   \r\n</td><td colspan=\"2\">&nbsp;</td></tr>      \r\n\r\n <tr><td>首页显示最新记录摘要</td><td><input id=\"displayRecordInfo\" type=\"checkbox\"/></td>\r\n <td>首页显示表单详细信息</td><td><input id=\"hideProperty\" type=\"checkbox\" checked/></td>\r\n <td>展开查询操作面板</td><td><input id=\"expandFilter\" type=\"checkbox\" checked/><script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"g_helpobj1\";\r\n       magicfluhelp_helpId = \"designform_attribute\";\r\n");
      out.write("    </script><script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The enableCustomAction checkbox calls enableCustomAction() on every click. The edit button
      // written next starts hidden.
      out.write("\" type=\"text/javascript\"></script></td></tr>\r\n <tr><td>显示查询结果次序</td><td><input id=\"displayNumber\" type=\"checkbox\" checked/></td>\r\n\r\n <td>查看记录页面显示表格线</td><td><input id=\"displayLine\" type=\"checkbox\"/></td><td>进行默认查询</td><td><input id=\"enableDefaultQuery\" type=\"checkbox\" checked/></td></tr>\r\n<tr><td>查看记录自定义模板</td><td><input id=\"enableCurView\" name=\"enableCurView\" type=\"checkbox\"/></td></tr>\r\n <tr><td>快速浏览-隐藏记录列表</td><td><input id=\"displayPreviewRecord\" type=\"checkbox\" checked/></td>\r\n\r\n <td>快速浏览-默认编辑模式</td><td><input id=\"displayEditMode\" type=\"checkbox\"/></td><td></td><td></td></tr>\n  <tr><td>查询列表默认记录数</td><td><input size=\"5\" class=\"pw-default-input\" id=\"defaultrecordcount\" type=\"text\"/></td><td>隐藏默认汇总行</td><td><input id=\"hideSumline\" type=\"checkbox\"/></td><td></td></tr>\n  <tr id=\"enableFieldPriviledgeTr\"><td>启用字段级权限</td><td colspan=\"5\"><input class=\"pw-default-input\" id=\"enableFieldPriviledge\" type=\"checkbox\"/></td></tr>\n  <tr><td>启用快捷动作</td><td><input id=\"enableCustomAction\" name=\"enableCustomAction\" type=\"checkbox\" onclick=\"enableCustomAction();\"/></td>\n");
      out.write("  <td><input id=\"editCustomAction\" name=\"editCustomAction\" type=\"button\" class=\"pw-default-button\" value=\"编辑快捷动作\" onclick=\"javascript:formitem.editCustomAction();\" style=\"display:none\"/></td><td></td><td></td><td></td></tr>\n </table>\r\n ");
      out.write("\r\n  </td></tr>\r\n  <tr id=\"extendedInfo\" style=\"display:none\">\r\n    <td colspan=\"1\" style=\"vertical-align:top\">    \r\n      <label>描述<br />\r\n      </label>\r\n      <textarea class=\"pw-default-input-ta\" name=\"formdesc\" id=\"formdesc\" cols=\"45\" rows=\"5\"></textarea></td>\r\n    <td colspan=\"3\" style=\"vertical-align:bottom\"></td>\r\n  </tr>\r\n  </table>\r\n   \r\n   </td> \r\n</tr>\r\n<tr><td><input class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\"  value=\"提交\" />\r\n&nbsp;<input class=\"pw-default-button\" type=\"button\" name=\"button7\" id=\"button6\" onclick=\"location='main.jsp?spaceId=");
      // The trailing space inside the expression is ignored by EL, so this is the same spaceId
      // parameter. Here it sits in a single-quoted JavaScript string inside a double-quoted
      // onclick attribute, and the Cancel button goes to main.jsp for that space.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId }", java.lang.String.class, _jspx_page_context, null,false)));
      out.write("';\" value=\"取消\" /></td></tr>\r\n</table>\r\n</form>\r\n</body>\r\n</html>\r\n");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the request quietly. For any other failure, output still in the
      // buffer is discarded first, so the error handling does not follow a half-written form.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // out is null if the failure happened before the writer was obtained. A zero-size buffer
        // has nothing to clear.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // When no page context was obtained, the throwable is wrapped in a ServletException
        // instead, so the container still sees the failure.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs after normal completion, after the early return on a refused privilege check, and
      // after exceptions.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
