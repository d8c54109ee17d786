/*
 * Renders the data-import page: an HTML shell with two jQuery tabs, each holding an iframe that
 * loads another import page carrying the same five request parameters (spaceId, formId,
 * mainFormId, mainRecordId, referenceFieldName). Every parameter value is passed through
 * encodeParam before it is written into either the inline script or the iframe src attribute. The
 * first tab's iframe gets its URL when the page is rendered, while the second tab's iframe starts
 * empty and is filled in by the tabsshow handler. Labels are translated in the browser by i18next,
 * and frame heights are recomputed on load, on tab change and on window resize.
 */
package org.apache.jsp.html.import_;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

/**
 * The container calls _jspInit once, then _jspService for each request, then _jspDestroy when the
 * page is taken out of service.
 */
public final class importindex_jsp extends HttpJspBase implements JspSourceDependent {

  /**
   * Shared by every instance; supplies the page context for each request and the application
   * context used in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Nothing in this class assigns this map, so it stays null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the static map as is, which here is null.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before the first request; both values come from the servlet config of this page.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Request parameter values are URL-encoded so they cannot break out of the surrounding script or attribute.
  private static java.lang.String encodeParam(java.lang.String value) throws java.io.UnsupportedEncodingException {
    // A null value is passed through unchanged; the EL calls below coerce a missing parameter to
    // an empty string, so in practice they yield an empty query value.
    if (value == null) return value;
    // URLEncoder turns spaces into '+' and quotes into percent escapes, e.g. "a b'c" becomes
    // "a+b%27c".
    return java.net.URLEncoder.encode(value, "UTF-8");
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // Set before the writer is obtained so that the UTF-8 charset applies to everything written
      // below.
      response.setContentType("text/html; charset=UTF-8");
      // No error page, session required, an 8192-byte buffer and auto-flush; the finally block
      // releases this context.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      // Session is needed because each asset URL below is prefixed with
      // PlatformUtil.getJSLocation(session).
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<title>导入数据</title>\r\n\r\n<link rel=\"stylesheet\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/flora.tabs.css?version=");
      // Appending the configured version to each asset URL changes the URL whenever that property
      // changes, so browsers fetch the new file.
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/css\"></link>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/ui.core.packed.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/ui.tabs.packed.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // initPage loads the record, messagebox and importe namespaces synchronously (getAsync
      // false), then sets the title and translates every data-i18n element; the static Chinese
      // labels show until that callback runs.
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['record', 'messagebox', 'importe'], \r\n                defaultNs: 'record'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n    \tdocument.title = t('importe:importData');\r\n        $(\"body\").i18n();        \r\n    });\r\n    $('#progress').hide();\r\n    $('#container').show();\r\n    $('#container > ul').tabs({fx: {opacity: 'toggle' }});        \r\n    $('#container > ul').bind('tabsshow', function(event, ui) {\r\n        try {\r\n\t        var id = ui.tab + '';\r\n\t        \r\n\t        id = id.substring(id.lastIndexOf('#') + 1);\r\n\t        if(id == 'importFile' && $('#importFileFrame').attr('src') == '') {\r\n\t            $('#importFileFrame').attr('src', 'directimportrecord.jsp?spaceId=");
      // The parameter values are spliced into a single-quoted JavaScript string, so they must not
      // contain raw quotes.
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&formId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainFormId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainRecordId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&referenceFieldName=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // Reached whenever the first condition fails and the second iframe still has an empty src,
      // so its URL is set at most once per page load.
      out.write("');\r\n\t        }\r\n\t        else if($('#importAreaFrame').attr('src') == ''){\r\n\t            \r\n\t            $('#importAreaFrame').attr('src', 'selectdatafile.jsp?spaceId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&formId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainFormId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainRecordId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&referenceFieldName=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // setFrameSize makes an element fill the viewport below its top edge, e.g. an 800px-high
      // window with an element at top 40 gives height 760; it skips elements whose top offset is
      // 0.
      out.write("');\r\n\t        }\r\n\t        resize();\r\n        }\r\n        catch(e) {}\r\n    });\r\n    resize();\r\n    \r\n    //$('#container > ul').tabs(\"select\", 0);\r\n}\r\nwindow.onresize = function (){\r\n    resize();    \r\n};\r\nfunction resize(){\r\n    //alert('OK');\r\n    $('#importFile').css('padding', '0px');\r\n    $('#importArea').css('padding', '0px');\r\n    setFrameSize('#importFile');\r\n    setFrameSize('#importArea');\r\n    \r\n    setFrameSize('#importFileFrame');\r\n    setFrameSize('#importAreaFrame');\r\n    \r\n}\r\nfunction setFrameSize(iframeId){\r\n    //var frmForSH =  document.getElementById(iframeId);\r\n    var cmdheight = window.innerHeight || (window.document.documentElement.clientHeight || window.document.body.clientHeight)\r\n    iframex = $(iframeId).offset(\"top\").top;\r\n    if(iframex > 0)\r\n        $(iframeId).css(\"height\", cmdheight-iframex);\r\n    //alert(cmdheight);\r\n    //alert(iframex);\r\n}\r\n</script>\r\n</head>\r\n<body onload=\"initPage();\" style=\"margin:0px;OVERFLOW:SCROLL;OVERFLOW-Y:HIDDEN;OVERFLOW-X:HIDDEN\">\r\n<div id=\"progress\" data-i18n=\"importe:loading\">\r\n");
      // The importFile div starts hidden and the tabs widget decides which panel is shown.
      out.write("正在加载 请稍候...\r\n</div>\r\n<div id=\"container\" style=\"display:none;width:100%\">\r\n     <ul>\r\n         <li><a href=\"#importFile\"><span data-i18n=\"importe:importFile\">从文件导入数据</span></a></li>\r\n         <li><a href=\"#importArea\"><span data-i18n=\"importe:importFromStorage\">从下载管理导入数据</span></a></li>\r\n     </ul>\r\n</div>\r\n<div id=\"frames\" style=\"width:100%\">\r\n<div id=\"importFile\" style=\"display:none;width:100%\">\r\n<iframe id=\"importFileFrame\" src=\"directimportrecord.jsp?spaceId=");
      // This iframe's URL is written at render time with the same parameters as the script's copy,
      // so both stay in step only if edited together.
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&formId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainFormId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&mainRecordId=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("&referenceFieldName=");
      out.write(encodeParam((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // The empty src is what the tabsshow handler tests before loading selectdatafile.jsp.
      out.write("\" width=\"100%\" frameborder=\"0\"></iframe>\r\n</div>\r\n<div id=\"importArea\" style=\"width:100%\">\r\n<iframe id=\"importAreaFrame\" src=\"\" width=\"100%\"  frameborder=\"0\">\r\n</iframe></div>\r\n</div>\r\n</body>\r\n</html>");
    } catch (Throwable t) {
      // SkipPageException means the page was ended on purpose, so it is dropped without error
      // handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Buffered partial HTML is discarded so that the error output does not follow a
        // half-written page.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // Without a page context there is nothing to forward to, so the error is wrapped and
        // rethrown.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on success and on failure alike, so the page context from getPageContext is returned
      // for reuse.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
