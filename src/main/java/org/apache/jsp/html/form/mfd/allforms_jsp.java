/*
 * Builds an HTML page where a user names and describes an MFD export of several forms, reviews the
 * forms that will be exported, and submits the export. `_jspService` writes fixed markup mixed
 * with script and stylesheet URLs and with request parameters. The URLs come from the session's JS
 * location plus the configured version. Each parameter goes through `escapeJs` when it lands in a
 * script string literal, or `escapeHtml` when it lands in an attribute value. On load, the page's
 * browser script posts the form ids to the space's export service and fills the form and the form
 * list from the XML feed that comes back. `_jspInit` sets the per-instance fields, and each
 * request's page context is released in `finally`.
 */
package org.apache.jsp.html.form.mfd;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

@SuppressWarnings("unused")
public final class allforms_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {


  /**
   * Shared by all requests; it hands out the page context at the start of `_jspService` and takes
   * it back in `finally`.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * `getDependants` returns this map as is, and nothing in this class assigns it, so it stays
   * null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Set once per servlet instance in `_jspInit` from the servlet context's JSP application
   * context.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Fills both instance fields from the servlet config, so `getServletConfig()` must already be
   * available when this runs.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Nothing to release, because the only per-request resource, the page context, is returned at
   * the end of each `_jspService` call.
   */
  public void _jspDestroy() {
  }

  // Escapes a value for use inside a single- or double-quoted JavaScript string literal.
  private static java.lang.String escapeJs(final java.lang.String value) {
    // Null passes through unchanged instead of raising an exception here.
    if (value == null) return null;
    // The backslash is replaced first; otherwise the backslashes added in front of quotes would be
    // doubled again, e.g. a'b must become a\'b and not a\\'b, which would end the literal early.
    // The angle brackets become \x3c and \x3e, so a value holding </script> cannot close the
    // enclosing script block. CR and LF become \r and \n because a quoted JS literal cannot span
    // lines.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
        .replace("<", "\\x3c").replace(">", "\\x3e").replace("\r", "\\r").replace("\n", "\\n");
  }

  // Escapes a value for use inside a quoted HTML attribute.
  private static java.lang.String escapeHtml(final java.lang.String value) {
    // Null passes through unchanged.
    if (value == null) return null;
    // The ampersand goes first so entities made by the later replacements are not escaped twice: <
    // yields &lt;, not &amp;lt;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Writes the whole page in one pass. Each parameter is escaped for the context it is written
   * into: the same spaceId is JS-escaped inside the script and HTML-escaped inside the form
   * action.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

final javax.servlet.jsp.PageContext pageContext;
javax.servlet.http.HttpSession session = null;
final javax.servlet.ServletContext application;
final javax.servlet.ServletConfig config;
javax.servlet.jsp.JspWriter out = null;
final java.lang.Object page = this;
// These are declared before the try so the catch and finally blocks can reach the writer and page
// context even when setup fails part way.
javax.servlet.jsp.JspWriter _jspx_out = null;
javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type is set before the writer is obtained, so the UTF-8 charset applies to the
      // Chinese text written below.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments mean no error page URL, a session is required, an 8192-character buffer, and
      // autoflush. The buffer is what lets the catch block discard partial output.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The session is needed because `PlatformUtil.getJSLocation` takes it to build every script
      // and stylesheet URL.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<title>所有将被导出的表单</title>\r\n<script src=\"");
      // Each asset URL is the JS location, a fixed path, and ?version= followed by the configured
      // version, so a new version value gives browsers a new URL to fetch.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("/html/js/form/Pagerapp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ResultRenderJ.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script type=\"text/javascript\">\r\nvar exportType = '");
      // exportType is written between single quotes of a JS literal, hence `escapeJs`.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.exportType}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // Client-side rules require formlabel, cap it at 20 characters and cap formdesc at 500. Both
      // fields also use the unknchar rule, whose message comes from `ERRORINFO`. Once the rules
      // pass, `submitHandler` submits the form natively.
      out.write("';\r\n$(document).ready(function() {\r\n    \r\n    $(\"#baseForm\").validate({\r\n        rules: {\r\n            formlabel: {\r\n                required: true,\r\n                unknchar: true,\r\n                maxlength: 20\r\n            },\r\n            formdesc: {\r\n                maxlength: 500,\r\n                unknchar: true\r\n            }\r\n        },\r\n        messages: {\r\n            formlabel: {\r\n                required: \"名称不能为空\",\r\n                unknchar: ERRORINFO.unknchar,\r\n                maxlength: \"名称不能超过20个字符\"\r\n            },\r\n            formdesc: {\r\n                maxlength: \"描述不能超过500个字符\",\r\n                unknchar: ERRORINFO.unknchar\r\n            }\r\n        },\r\n        submitHandler: function(form) {\r\n            \r\n            form.submit();\r\n            \r\n        }\r\n    });\r\n    \r\n});\r\nvar error = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.error}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // In the browser, `initPage` sets up i18n for the messagebox namespace. A non-empty error
      // parameter shows an alert, and closing the alert closes the window. It then builds the
      // export request whose URL path contains the space id.
      out.write("';\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n\tif(error !=''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('信息', error, function() {window.close();});\r\n    }\r\n\r\n    var options = {\r\n        url: '/magicflu/service/s/");
      // spaceId becomes a path segment of the service URL inside a JS literal, so it is JS-escaped
      // here; the same value is HTML-escaped for the form action below.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("/export/forms/multiple/inpost',\r\n        type: \"POST\",\r\n        data: 'formIds=");
      // Only the exact string "true" selects -1 as formIds; a missing parameter or "TRUE" falls
      // through to the formIds parameter. Putting the literal first keeps a null parameter from
      // throwing.
      if ("true".equals(request.getParameter("exportSpace"))) { out.write('-');out.write('1'); }
      else { out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formIds}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false))); }
      // Because the call is made with async false, `$.ajax` returns only after process has run. In
      // process, the first entry whose productId is not '0' copies its product id, label,
      // description and instance id into the form. It then checks and disables protectMFD,
      // disables the product fields and hides the valid-days choice; returning false stops the
      // loop after that entry.
      out.write("',\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n            \r\n            process(data);\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n            \r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n\r\n    \r\n}\r\n\r\nvar render = new Ixsatec.ResultRenderJ();\r\nrender.renderTo = 'result';\r\n\r\nfunction process(data) {    \r\n    render.xmlDoc = data;\r\n    $(\"feed > entry\", data).each(function() {\r\n        if($('productId', this).text() != '0') {\r\n        \t$('#productId').val($('productId', this).text());\r\n        \t$('#formlabel').val($('productLabel', this).text());\r\n        \t$('#formdesc').val($('productDesc', this).text());\r\n        \t$('#productInstanceId').val($('productInstanceId', this).text());        \t\r\n        \t$('#protectMFD').attr('checked', true);\r\n        \t$('#protectMFD').attr('disabled', true);\r\n        \t$('#productId').attr('disabled', true);\r\n");
      // Entry ids are joined with a trailing comma that is then cut off, e.g. ids 3 and 7 give
      // "3,7," and then "3,7". With no entries the string stays empty. When totalCount is below 1
      // the list body stays hidden; otherwise the renderer fills it from the feed.
      out.write("        \t$('#formlabel').attr('disabled', true);\r\n        \t$('#formdesc').attr('disabled', true);\r\n        \t$('#validDays').hide();\r\n        \t$('#validDaysSpan').hide();        \t\r\n        \treturn false;\r\n        }\r\n    });\r\n    var totalRecords = $(\"feed > totalCount\", data).text();\r\n    var formIds = '';\r\n    $(\"feed > entry > id\", data).each(function() {\r\n        formIds += $(this).text() + ',';\r\n    });\r\n    formIds = formIds.substring(0, formIds.length - 1);\r\n    $('#formIds').val(formIds);\r\n    $(\"#totalRecords\").text(totalRecords);  \r\n    if(totalRecords < 1) {\r\n        $(\"#result\").hide();            \r\n    }\r\n    else {\r\n       $(\"#result\").show();\r\n       render.render();\r\n    }\r\n    \r\n}\r\n\r\n\r\n</script>\r\n\r\n\r\n</head>\r\n<body onload=\"javascript:initPage();\">\r\n\r\n<form id=\"baseForm\" method=\"POST\" action=\"/magicflu/service/s/");
      // Here spaceId sits inside a double-quoted attribute, so HTML escaping applies instead of JS
      // escaping.
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("/export/mfd/multiple\">\r\n\r\n<input id=\"formIds\" name=\"formIds\" type=\"hidden\" value=\"\">\r\n<input id=\"productInstanceId\" name=\"productInstanceId\" type=\"hidden\" value=\"\">\r\n<input id=\"appId\" name=\"appId\" type=\"hidden\" value=\"");
      // The space before the closing brace is inside the EL expression and does not change which
      // parameter is read.
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.appId }", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("\">\r\n<input id=\"exportSpace\" name=\"exportSpace\" type=\"hidden\" value=\"");
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.exportSpace }", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("\">\r\n<table class=\"default-table\">\r\n<thead>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">请输入MFD文件名称，确认导出的表单列表</td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">名称：<input id=\"formlabel\" name=\"formlabel\" type=\"text\" class=\"pw-default-input\" size=\"30\"><span style=\"color: #FF0000\">*</span></td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">描述：<textarea id=\"formdesc\" name=\"formdesc\" class=\"pw-default-input-ta\" cols=\"30\" rows=\"3\"></textarea></td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">&nbsp;</td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><input id=\"exportAsAnonymous\" name=\"exportAsAnonymous\" type=\"checkbox\" value=\"1\" class=\"pw-default-input\"/>匿名导出&nbsp;&nbsp;<input id=\"includeAttachment\" name=\"includeAttachment\" type=\"checkbox\" checked=\"checked\" value=\"1\" class=\"pw-default-input\"/>包含附件</td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><input id=\"exportPriviledge\" name=\"exportPriviledge\" type=\"checkbox\" value=\"1\" class=\"pw-default-input\"/>导出用户、用户组及权限信息&nbsp;&nbsp;<input id=\"exportSpaceUser\" name=\"exportSpaceUser\" type=\"checkbox\" value=\"1\" class=\"pw-default-input\"/>仅导出该空间中的用户</td></tr>\r\n");
      out.write("<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><hr/></td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><input id=\"protectMFD\" name=\"protectMFD\" type=\"checkbox\" value=\"1\"class=\"pw-default-input\" />MFD保护&nbsp;&nbsp;</td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><span style=\"display:none\">产品ID：<input id=\"productId\" name=\"productId\" type=\"text\" value=\"");
      // Each request writes a new random UUID as the default product id, inside a hidden span.
      // process replaces it when the feed carries a product id other than '0'.
      out.print(java.util.UUID.randomUUID().toString());
      out.write("\" class=\"pw-default-input\"  size=\"36\"/>&nbsp;&nbsp;</span><span id=\"validDaysSpan\">有效天数：</span><select id=\"validDays\" name=\"validDays\" class=\"pw-default-input\"><option value=\"30\">30天</option><option value=\"60\">60天</option><option value=\"90\">90天</option></select></td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><hr/></td></tr>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">即将导出的表单列表（包括关联表单）：</td></tr>\r\n</thead>\r\n<tbody id=\"result\" style=\"display:none\" repeat=\"feed > entry\">\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\">#(title)</td></tr>\r\n</tbody>\r\n<tfoot>\r\n<tr class=\"pw-grid-row\"><td class=\"pw-grid-cell-unshowgrid\" colspan=\"2\"><input class=\"pw-default-button\" type=\"submit\" value=\"导出\">&nbsp;<input class=\"pw-default-button\" type=\"button\" value=\"取消\" onclick=\"javascript:window.close();\"></td></tr>\r\n</tfoot>\r\n</table>\r\n</form>\r\n</body>\r\n</html>");
    } catch (final java.lang.Throwable t) {
      // SkipPageException marks a deliberate early end of the page, so it is swallowed without
      // error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Buffered partial markup is cleared so the error output does not follow half a page. An
        // IOException here, e.g. when the buffer is already flushed, is ignored.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (final java.io.IOException e) {}
        // If setup failed before a page context existed, the throwable is wrapped in a
        // ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // This runs on success and on failure alike, so every page context obtained at the top is
      // returned to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
