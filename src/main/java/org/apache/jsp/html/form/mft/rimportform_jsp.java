/*
 * Renders an HTML page that previews a form package before importing it, then starts the import
 * when the user confirms. _jspService writes the whole page in one pass. First come script and
 * stylesheet tags, each URL built from PlatformUtil.getJSLocation(session) plus the configured
 * "version" property. Then comes inline JavaScript that loads the package XML on page load, shows
 * its title, description and form labels, and posts an import request from the confirm button. The
 * request parameters fileId and spaceId go into JavaScript strings through jsString, and toolId
 * goes into an HTML attribute through htmlAttr.
 */
package org.apache.jsp.html.form.mft;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.PageContextImpl;

public final class rimportform_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * One factory shared by all instances; _jspInit and _jspService get their application context
   * and per-request page contexts from it.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Takes the EL expression factory from the application context of this servlet's context, and
   * the instance manager for this servlet's config.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  /**
   * Escapes a value so it can sit inside a JavaScript string literal with either quote style; null
   * becomes the empty string.
   */
  private static java.lang.String jsString(java.lang.String value) {
    if (value == null) return "";
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only letters, digits, '-', '_' and '.' pass through, so quotes, backslashes, '<', '/' and
      // line breaks can never end the string or the surrounding script block.
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
        sb.append(c);
      } else {
        sb.append(java.lang.String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Escapes for a quoted HTML attribute, for example a"b&c becomes a&quot;b&amp;c; null becomes
   * the empty string.
   */
  private static java.lang.String htmlAttr(java.lang.String value) {
    if (value == null) return "";
    // '&' is replaced first so the entities added by the later replacements are not escaped again;
    // otherwise "<" would end up as "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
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
      // Set before the page context obtains its writer, so the output is encoded as UTF-8; per the
      // Servlet API a charset set after getWriter has no effect.
      response.setContentType("text/html; charset=UTF-8");
      // Passes no error page URL, requests a session, and uses an 8192-byte buffer with auto-flush
      // on.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The session is needed because every asset URL below comes from
      // PlatformUtil.getJSLocation(session).
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

out.write("\r\n\r\n\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<title>创建表单</title>\r\n<script src=\"");
// Each asset URL ends with ?version= and the configured version, so a new version value gives
// every script and stylesheet a new URL.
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
out.write("/html/js/i18next-1.6.0.min.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/css/userdefine.css?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
// initPage sets up i18next with the messagebox namespace, and then begins an options object whose
// URL fetches the uploaded file synchronously.
out.write("\" />\r\n\r\n<script type=\"text/javascript\">\r\n\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n\tparent.homePageType = '0';\r\n\tvar options = {\r\n\t\t\t\r\n        url: '/magicflu/upload/form/");
// The fileId parameter is evaluated as EL to a String and then passed through jsString, because it
// lands inside a single-quoted JavaScript URL.
out.write(jsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.fileId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
// On success the response text is parsed as XML (an ActiveX DOM document in IE, DOMParser
// elsewhere) and passed to process, which reads the feed title and description.
out.write("',\r\n        type: \"GET\",\r\n        async: false,\r\n        success: function(data, textStatus) {        \t\r\n        \tvar doc = null;\r\n            if($.browser.msie){\r\n                doc = new ActiveXObject(\"Msxml2.FreeThreadedDOMDocument\");\r\n                doc.async=false;\r\n                doc.resolveExternals = false;\r\n                doc.loadXML(data); \r\n             }\r\n             else{\r\n                doc = (new DOMParser()).parseFromString(data, \"text/xml\");\r\n             }\r\n        \tprocess(doc);\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n            \r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n    \r\n    \r\n}\r\n\r\nvar render = new Ixsatec.ResultRenderJ();\r\nrender.renderTo = 'result';\r\n\r\nfunction process(data) {    \r\n\t\r\n\trender.xmlDoc = data;\r\n\t//var totalRecords = $(\"entry > content > tool> feed > totalCount\", data).text();\r\n\tvar formlabel = $(\"feed > title\", data).text();\r\n");
// process shows the result body and lets ResultRenderJ repeat its row for each "feed > entry";
// importForm then starts an options object for a synchronous POST.
out.write("\tvar formdesc = $(\"feed > description\", data).text();\t\r\n\t$(\"#formlabel\").text(formlabel);\t\r\n\t$(\"#formdesc\").text(formdesc);\r\n\t//if(totalRecords < 1) {\r\n        //$(\"#result\").hide();            \r\n    //}\r\n    //else {\r\n    $(\"#result\").show();\r\n\trender.render();\r\n    //}\r\n\t\r\n}\r\nfunction importForm() {\r\n    \r\n    var options = {\r\n        url: '/magicflu/service/s/");
// The POST URL is built from spaceId and fileId, both escaped with jsString, because they sit in a
// single-quoted JavaScript string.
out.write(jsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
out.write("/import/forms/multiple/");
out.write(jsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.fileId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
// On success the browser goes to the progress page, with the response body as taskId and spaceId
// added from the request.
out.write("',\r\n        type: \"POST\",\r\n        data: 'abc',\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n        \twindow.location=\"/magicflu/html/form/mft/importprogress.jsp?taskId=\" + data + \"&spaceId=");
out.write(jsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
out.write("\";\r\n           \r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n            \r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n    \r\n    \r\n}\r\n\r\n</script>\r\n\r\n\r\n</head>\r\n<body onload = \"initPage();\" style=\"margin-top:1px\">\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n    <td  class=\"pw-head\" ><div align=left ><span >创建应用实例</span></div></td>\r\n    <td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n\r\n<br/>\r\n<input name=\"toolId\" type=\"hidden\" value=\"");
// toolId goes into a double-quoted value attribute, so it is HTML-escaped rather than
// JavaScript-escaped.
out.write(htmlAttr((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.toolId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
out.write("\">\r\n<table>\r\n<thead>\r\n<tr><td class=\"item_span\">&nbsp;</td></tr>\r\n<tr><td class=\"item_span\">模板名称：<span id=\"formlabel\"></span></td></tr>\r\n<tr><td class=\"item_span\">描述：<span id=\"formdesc\"></span></td></tr>\r\n<tr><td class=\"item_span\">&nbsp;</td></tr>\r\n<tr><td class=\"item_span\">即将导入的表单列表：</td></tr>\r\n</thead>\r\n<tbody id=\"result\" style=\"display:none\" repeat=\"feed > entry\">\r\n<tr><td class=\"item_span\">#(content > form > @label)</td></tr>\r\n</tbody>\r\n<tfoot>\r\n<tr><td class=\"item_span\" style=\"color:red\">注：如果系统已经存在同名表单，系统会在表单名称后补“1”</td></tr>\r\n<tr><td class=\"item_span\"><input class=\"pw-default-button\" type=\"button\" value=\"确定\" onclick=\"javascript:importForm();\">&nbsp;<input class=\"pw-default-button\" type=\"button\" value=\"取消\" onclick=\"window.location='newToolList.jsp?spaceId=");
// The cancel link's spaceId sits in a single-quoted JavaScript string inside a double-quoted
// onclick attribute; jsString output holds only letters, digits, '-', '_', '.' and backslash
// escapes, so it cannot break either layer.
out.write(jsString((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,true)));
out.write("';\"></td></tr>\r\n</tfoot>\r\n</table>\r\n\r\n</body>\r\n</html>");
    } catch (java.lang.Throwable t) {
      // SkipPageException means the page was ended on purpose, so it is neither reported nor
      // rethrown.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Any buffered partial HTML is discarded before error handling, so the error output is not
        // appended to a half-written page; an IOException while clearing is ignored.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // If getPageContext itself failed there is no page context to handle the error, so the
        // throwable is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on success and on failure, so each request's page context is handed back to the
      // factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
