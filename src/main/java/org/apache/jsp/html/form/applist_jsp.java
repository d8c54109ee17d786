/*
 * Renders the home page of one space. It lists that space's forms, offers keyword or full-text
 * search over records, and adds a side panel with share addresses and a space switcher.
 * _jspService writes one HTML document in order: versioned script and style includes, browser
 * functions for paging and searching, the body with search controls and result templates, then the
 * side panel. Server-side privilege checks choose which script fragments are written, so the
 * browser only receives the branch the current user passed. The spaceId request parameter is
 * escaped and placed into several script literals, URLs and attribute values. The page context
 * taken at the start is released in the finally block on every path.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.OEMUtil;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

/**
 * Servlet for this page. The container runs _jspInit once and then _jspService for each request;
 * no per-request state is kept in fields.
 */
public final class applist_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all requests: it hands out the page context at the start of _jspService and takes it
   * back in the finally block.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Resolves the expression factory and instance manager once from the servlet's context, before
   * the first request is served.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes request values before they are written into markup or script literals.
  private static String escapeHtml(String value) {
    // A null input comes back as null instead of an empty string, so a caller that concatenates
    // the result gets whatever its own code does with null.
    if (value == null) {
      return null;
    }
    // The input length is only the starting capacity, because each escaped character grows the
    // output. For example "a<b" is 3 characters in and "a&lt;b", 6 characters, out.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only the six listed characters are replaced and every other character is copied unchanged.
      // For example O'Hara\x becomes O&#39;Hara&#92;x, so neither quote kind nor a backslash
      // survives to end a quoted attribute or script string.
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case '\\': sb.append("&#92;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Streams the page top to bottom through one buffered writer; the conditional branches below
   * only change which text is written, never the order of the sections.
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
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // The content type and charset are set before the page context and its writer exist, so the
      // writer obtained below encodes the Chinese text as UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // No error page URL, a session is required (one is created if absent), an 8192-byte buffer,
      // and autoflush when the buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      // Stays null if getPageContext throws, which is why the catch block tests it before
      // delegating exception handling.
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Keeps the page's top writer so the catch block can clear exactly this buffer even if out
      // was reassigned.
      _jspx_out = out;

      // Every versioned include is built the same way: the JS location prefix for this session,
      // then a fixed path, then "?version=" and the configured version. For example, prefix "/res"
      // and version "5" give "/res/html/js/jquery-1.2.6.pack.js?version=5", so changing the
      // version property changes every such URL at once.
      out.write("\r\n\r\n\r\n\r\n<html>\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n<title>首页</title>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/bulletin.js?version=");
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
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pagerapp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ResultRender.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/space.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      // This include carries no version query, unlike the resources around it.
      out.write("/html/js/form/buyservice.jsp\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The rules for the apDiv2 panel and the xb1 to xb4 strips style the rounded side box that
      // is written at the end of the body.
      out.write("\"></script>\r\n<style type=\"text/css\">\r\n<!--\r\n.highlightedText {\r\n    background-color:yellow\r\n}\r\n\r\n-->\r\n\r\n#apDiv2 {\r\n    position:absolute;\r\n    right:10px;\r\n    top:0px;\r\n    width:250px;\r\n    height:50px;\r\n\tbackground: transparent; margin:1em;\r\n}\r\n#apDiv2 h1, #apDiv2 h2, #apDiv2 p {margin:0 10px; letter-spacing:1px;}\r\n#apDiv2 h1 {font-size:2.5em; color:#fff;}\r\n#apDiv2 h2 {font-size:2em;color:#06a; border:0;}\r\n#apDiv2 p {padding-bottom:0.5em;}\r\n#apDiv2 h2 {padding-top:0.5em;}\r\n.xtop {display:block; background:transparent; font-size:1px;width:293px}\r\n.xbottom {display:block; background:transparent; font-size:1px;width:293px;margin-left:0px;}\r\n.xb1, .xb2, .xb3, .xb4 {display:block; overflow:hidden;}\r\n.xb1, .xb2, .xb3 {height:1px;}\r\n.xb2, .xb3, .xb4 {background:#e7efe7; border-left:1px solid #adb4ad; border-right:1px solid #adb4ad;}\r\n.xb1 {margin:0 5px; background:#adb4ad;}\r\n.xb2 {margin:0 3px; border-width:0 2px;}\r\n.xb3 {margin:0 2px;}\r\n.xb4 {height:2px; margin:0 1px;}\r\n\r\n.xboxcontent {display:block; background:#e7efe7; border:0 solid #adb4ad; border-width:0 1px;padding:10px}\r\n");
      out.write("\r\n#apDiv1 {\r\n\tposition:absolute;\r\n    right:30px;\r\n\ttop:77px;\r\n\twidth:126px;\r\n\theight:97px;\r\n\tdisplay:none;\r\n}\r\n\r\n\r\n\r\n#apDiv3 {\r\n    position:absolute;\r\n    right:30px;\r\n    top:50px;\r\n    width:250px;\r\n    height:100px;\r\n}\r\n\r\n.inputsearch{width:361px; height:24px; border:1px solid #ccc; line-height:24px; padding:2px 0 0 2px;font-size:14px;}\r\n.inputsearchfocus{width:361px; height:24px; border:2px solid #F1CA80; line-height:24px; padding:1px 0 0 1px;font-size:14px;}\r\n.buttonsearch{height:28px;width:76px;font-size:12px;margin:0 5px;}\r\n\r\n\r\n\r\n*{margin:0; padding:0;}\r\nbody{padding:10px; font-size:12px;}\r\nh1{margin:0; padding:10px 0; font-size:10px; font-weight:bold;}\r\n.cbutton{background:url(/magicflu/html/image/buttonbg.gif) no-repeat left 0 ; margin-top:5px; color:#fff; text-decoration:none; height:24px; width:105px; float:left; cursor:hand; }\r\n.cbutton:hover{background:url(/magicflu/html/image/buttonbg.gif) no-repeat left 0px;height:24px; width:105px;margin-top:5px; }\r\n.cbutton span{ text-align:center;  padding:6px 7px 7px 0; margin-left:25px; color:#000; font-size:14px;  float:left; height:16px;}\r\n");
      // opendiv shows a dialog positioned 30px from the left and 20px below the current scroll
      // offset, sized to the window minus 60px in each direction. If the showdlg_dy div already
      // exists it only repoints its iframe and resizes it; otherwise it builds the div with a
      // title bar and close icon. It then sets starttime so that setdivposition, first run after
      // 1000 ms, re-pins the top every 300 ms until closediv clears the flag.
      out.write(".cbutton:hover span{ text-align:center;  padding:6px 7px 7px 0; margin-left:23px; color:#000;  height:16px; font-size:14px; }\r\n\r\n</style>\r\n<script type=\"text/javascript\">\r\nfunction setdivposition(){\r\n\tvar oDiv = document.getElementById(\"showdlg_dy\");\r\n\tm_y = (document.documentElement.scrollTop || document.body.scrollTop) + 20;\r\n\toDiv.style.top = m_y; \r\n\tif(starttime)\r\n\t{\r\n\t\tsetTimeout(setdivposition, 300);\r\n\t}\r\n\r\n}\r\n\r\nvar starttime = false;\r\nfunction opendiv(strurl,strTitle){\r\n\r\n\tall_width = document.body.clientWidth;\r\n\tall_height = document.body.clientHeight;\r\n\r\n\tm_x = 30;\r\n\tm_y = (document.documentElement.scrollTop || document.body.scrollTop) + 20;\r\n\twidth = document.body.clientWidth - 60;\r\n\theight = (document.documentElement.clientHeight || document.body.clientHeight) - 60;\r\n\r\n\tshowdlg_dy = $(\"#showdlg_dy\");\r\n\tif(showdlg_dy.length > 0)\r\n\t{\r\n\t$(\"#showdlg_dy_frm\").attr(\"src\",strurl);\r\n\t$(\"#showdlg_dy_frm\").attr(\"height\",height + 'px');\r\n\tvar oDiv = document.getElementById(\"showdlg_dy\");\r\n\toDiv.id = \"showdlg_dy\"; \r\n");
      out.write("\toDiv.style.top = m_y; \r\n\toDiv.style.left = m_x;\r\n\toDiv.style.width = width ; \r\n\toDiv.style.height = height;  \r\n    oDiv.style.background = '#FFFFFF'; \r\n\toDiv.style.display = 'block';\r\n\r\n    oDiv.style.position = 'absolute';\r\n\r\n/*\r\n\tdivdata='<table class =\"default-table\"><tr style=\"background:#4a699c\"><td style=\"text-align:left;color:#FFFFFF\">'+strTitle+'</td><td style=\"text-align:right;\"><img src=\"../image/closetab.gif\" style=\"width:12px;height:12px;border:none;vertical-align:center;align:right;opacity:1;display:inline\" onmouseover=\"this.src=\\'../image/closetabbig.gif\\';this.style.opacity=\\'1\\';this.parentNode.onclick=\\'\\';\" onmouseout=\"this.style.opacity=\\'0.4\\';this.src=\\'../image/closetab.gif\\';\" onclick=\"javascript:closediv()\"/></td></tr>';\r\n\tdivdata+='<tr><td colspan =\"2\">';\r\n\tdivdata+='<iframe src=\"' + strurl + '\" id=\"showdlg_dy_frm\" frameborder=0 width= \"100%\" height=\"'+height+'px\" ></iframe></td><tr></table>';\r\n\r\n\t//divdata='<iframe src=\"' + strurl + '\" id=\"showdlg_dy_frm\" frameborder=0 width= \"100%\" height=\"300\" ></iframe>';\r\n");
      out.write("\toDiv.innerHTML=divdata\r\n*/\r\n\r\n\r\n\tvar ie6 = (jQuery.browser.msie && jQuery.browser.version < 7); \r\n\tif(ie6) $('select').css('visibility','hidden'); \r\n}else\r\n{\r\n\r\n\tvar oDiv = document.createElement(\"DIV\");\r\n\toDiv.id = \"showdlg_dy\"; \r\n\toDiv.style.top = m_y; \r\n\toDiv.style.left = m_x;\r\n\toDiv.style.width = width ; \r\n\toDiv.style.height = height;  \r\n    oDiv.style.background = '#FFFFFF'; \r\n\toDiv.style.display = 'block';\r\n\r\n    oDiv.style.position = 'absolute';\r\n\r\n    divdata='<table class =\"default-table\" width=\"100%\" border=\"1\" style=\"background:#4a699c\"><tr border=\"0\" style=\"background:#4a699c height:30px;border-color:#4a699c\"><td style=\"text-align:left;color:#FFFFFF border-color:#4a699c;border:0px\">'+strTitle+'</td><td style=\"text-align:right;height:20px;border:0px\"><img src=\"/magicflu/html/image/closetab.gif\" style=\"width:12px;height:12px;border:none;vertical-align:center;align:right;opacity:1;display:inline\" onmouseover=\"this.src=\\'/magicflu/html/image/closetabbig.gif\\';this.style.opacity=\\'1\\';this.parentNode.onclick=\\'\\';\" onmouseout=\"this.style.opacity=\\'0.4\\';this.src=\\'/magicflu/html/image/closetab.gif\\';\" onclick=\"javascript:closediv()\"/></td></tr>';\r\n");
      // closediv also points the iframe at about:blank, so the previewed page stops loading
      // instead of staying live while hidden. The written text ends inside an open quote that the
      // next write fills with the space id.
      out.write("    divdata+='<tr style=\"background:#FFFFFF\"><td colspan =\"2\">';\r\n    divdata+='<iframe src=\"' + strurl + '\" id=\"showdlg_dy_frm\" frameborder=0 width= \"100%\" height=\"'+height+'px\" ></iframe></td><tr></table>';\r\n\r\n\t//divdata='<iframe src=\"' + strurl + '\" id=\"showdlg_dy_frm\" frameborder=0 width= \"100%\" height=\"300\" ></iframe>';\r\n\toDiv.innerHTML=divdata\r\n\tdocument.body.appendChild(oDiv);\r\n\tvar ie6 = (jQuery.browser.msie && jQuery.browser.version < 7); \r\n\tif(ie6) $('select').css('visibility','hidden'); \r\n}\r\nstarttime = true;\r\nsetTimeout(setdivposition, 1000);\r\n\r\n}\r\nfunction closediv(strurl){\r\n\t$(\"#showdlg_dy\").css({\"display\":\"none\"});\r\n\t$(\"#showdlg_dy_frm\").attr(\"src\",\"about:blank\");\r\n\tvar ie6 = (jQuery.browser.msie && jQuery.browser.version < 7); \r\n    if(ie6) $('select').css('visibility','visible');\r\n\tstarttime = false;\r\n}\r\n\r\n\r\nvar spaceId = '");
      // ${param.spaceId} is evaluated with String as the target type, and EL coerces a missing
      // parameter to an empty string. The escaped value sits inside single quotes, so a quote in
      // the parameter arrives as &#39; and cannot end the literal.
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // initPage first loads the messagebox translation namespace from the locale JSON path, and
      // only then, in the callback, translates elements with the nav class.
      out.write("';\r\n//定义分页对象\r\nvar pager = new Ixsatec.Pager();\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n\r\n\r\n\r\n    ");
      // Both request-parameter arguments are the same spaceId, and the constants 2 and 17 are
      // passed through unchanged. When the check passes, the pager setup and first load are
      // written into initPage. Otherwise the search box, button and both radios are disabled and
      // the noPriviledge message is shown.
      if (PriviledgeChecker.check(request.getParameter("spaceId"), null, request.getParameter("spaceId"), Integer.valueOf(2), Integer.valueOf(17), (SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
      // The feed URL embeds the escaped space id as a path segment and ends with "?" so the pager
      // can append its own query parameters.
      out.write("\r\n\t\t$(\"#pagerContainer\").ajaxStart(function(){ });\r\n\t\t$(\"#pagerContainer\").ajaxStop(function(){ });\r\n\t\tpager.baseUrl = \"/magicflu/service/s/");
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // Newest-updated forms come first, and the page size is kept between 1 and 20. A wait box is
      // opened here and closed by jdiclose at the end of refreshPage.
      out.write("/forms/feed?\";\r\n\t\tpager.refreshPage = refreshPage;\r\n\t\tpager.orderBy = ['(updated,orderby,desc)']\r\n\t\tpager.pagaType = 'forms';\r\n\t\tpager.maxPageSize = 20;\r\n\t\tpager.minPageSize = 1;\r\n\t\tpager.loadPageSize();\r\n\t\tpager.load();\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t    msg.wait(); \r\n\t\t$(\"#queryTxt\").focus();\r\n    ");
      } else {
      // Without the privilege no feed request is made at all, so refreshPage never runs on this
      // page load.
      out.write("\r\n        jdiclose();\r\n        $('#queryTxt').attr('disabled', true);\r\n        $('#queryBtn').attr('disabled', true);\r\n        $('#queryTypeForm').attr('disabled', true);\r\n        $('#queryTypeRecord').attr('disabled', true);\r\n        $('#noPriviledge').show();\r\n        $(\"#totalRecordsDiv\").hide();\r\n    ");
      }
      // refreshPage is the pager callback for form listings. It reads feed > totalCount from the
      // returned XML, and a count below 1 hides the list and the total line. The form radio
      // chooses the "no matching form" text; otherwise one of two server-chosen messages is
      // written.
      out.write("\r\n    \r\nif(($.browser.msie)&&(nVersion == 6)){\r\n\t$(\"b[class='xbottom']\").css(\"padding-left\",\"1px\");\r\n}\r\n\r\n\r\n}\r\n\r\nvar render = new Ixsatec.ResultRender();\r\nrender.renderTo = 'result';\r\n\r\n//定义查询表单分页时刷新回调函数\r\nfunction refreshPage(data) {\r\n    $(\"#fullTextResult\").hide();\r\n    $(\"#noFulltextResult\").hide();\r\n    \r\n\trender.xmlDoc = data;\r\n\tvar totalRecords = $(\"feed > totalCount\", data).text();\r\n\t$(\"#totalRecords\").text(totalRecords);\r\n\tif(totalRecords < 1) {\r\n\t\t$(\"#result\").hide();\r\n\t\t$(\"#totalRecordsDiv\").hide();\r\n\t\tif($('#queryTypeForm').attr('checked')) {//查询表单的情况下\r\n\t\t\t$(\"#noResult\").html('未找到符合条件的表单');\t\t\t\r\n\t\t}\r\n\t\telse {//打开首页记录radio选中状态，默认查询表单\r\n\t\t\t");
      // A second check on the same space with constants 2 and 14 decides the empty-list wording.
      // For example, with zero forms, the form radio unchecked and the check passing, the page
      // tells the user to open the Start menu and names the configured product.
      if (PriviledgeChecker.check(request.getParameter("spaceId"), null, request.getParameter("spaceId"), Integer.valueOf(2), Integer.valueOf(14),(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
      out.write("\r\n\t\t\t$(\"#noResult\").html('请您点击右上方的<span style=\"color:red\">开始</span>菜单，开始使用");
      out.print(SystemConfig.getInstance().getProperty("productName"));
      out.write("');\r\n\t\t\t");
      } else {
      out.write("\r\n\t\t\t$(\"#noResult\").html('当前空间没有您可以使用的表单');\r\n\t\t\t");
      }
      // After rendering, the selectors act on ids that the template builds from entry fields. A
      // form with recordCount 0 yields divresult_0, which is hidden, and divnoresult_0, which is
      // shown. An aclLevel of 2 yields formtype2_2, which is shown, while formtype0_2 stays
      // hidden, so only the label whose digit matches the level appears. The space details are
      // then fetched synchronously, so the title is set before refreshPage returns.
      out.write("\r\n\t\t}\r\n\t\t$(\"#noResult\").show();\t\t\r\n\t\t\r\n\t\t\r\n\t\trender.hide();\r\n\t\tpager.hide();\r\n\t}\r\n\telse {\r\n\t\t$(\"#result\").show();\r\n\t\t$(\"#totalRecordsDiv\").show();\r\n\t\t$(\"#noResult\").hide();\r\n\t\t$(\"#startUse\").hide();\r\n\t\trender.render();\r\n\t\tpager.totalRecords = totalRecords;\t\t\r\n\t\tpager.render();\r\n        $(\"div[id=divresult_0]\").css({\"display\":\"none\"});\r\n        $(\"div[id=divnoresult_0]\").css({\"display\":\"block\"});\r\n        $(\"span[id=spanresult_false]\").css({\"display\":\"none\"});\r\n        $(\"span[id=formtype0_0]\").css({\"display\":\"\"});\r\n        $(\"span[id=formtype1_1]\").css({\"display\":\"\"});\r\n        $(\"span[id=formtype2_2]\").css({\"display\":\"\"});\r\n        $(\"span[id=formtype3_3]\").css({\"display\":\"\"});        \r\n        $(\"span[id=publick0_0]\").css({\"display\":\"\"});\r\n        $(\"span[id=publick1_1]\").css({\"display\":\"\"});\r\n        $(\"div[id=displayRecordInfo_false]\").hide();\r\n        $(\"div[id=formProperty_true]\").hide();\r\n\t}\r\n\tvar options = {\r\n        url: '/magicflu/service/spaces/' + spaceId,\r\n        type: \"GET\",\r\n        async: false,\r\n");
      // The description is passed through jQuery text() and then html(), which escapes its markup
      // before each newline is turned into <br>. An empty description falls back to a welcome line
      // that uses the escaped space title.
      out.write("        processData : false,\r\n        dataType : 'xml',\r\n        success: function(data, textStatus) {\r\n            document.title = $('entry > content > workspace > label', data).text();\r\n            var spaceDesc = $('<div/>').text($('entry > content > workspace > desc', data).text()).html();\r\n            var spaceDefault = $('entry > content > workspace > defaulte', data).text();\r\n            $('#spaceName').text(document.title);\r\n\t\t\tif (spaceDefault == \"0\")\r\n\t\t\t{\r\n\t\t\t\t$('#imgDefault').css(\"display\",\"none\");\r\n\t\t\t}else{\r\n\t\t\t\t$('#imgDefault').css(\"display\",\"\");\r\n\t\t\t}\r\n            if(spaceDesc) {\r\n                while(spaceDesc.indexOf('\\n') > -1) {\r\n                    spaceDesc = spaceDesc.replace('\\n', '<br>');\r\n                }\r\n                $('#spaceDesc').html(\"&nbsp;&nbsp;&nbsp;&nbsp;\" + spaceDesc);\r\n            }\r\n            else\r\n                $('#spaceDesc').html(\"&nbsp;&nbsp;&nbsp;&nbsp;欢迎来到\" + $('<div/>').text(document.title).html());\r\n\t\t\tinitSpaceList();\r\n            \r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n");
      // A 403 response puts the server's text into the noPriviledge element and returns early. Any
      // other error shows the info element from the XML response in an alert. refreshPageFulltext
      // mirrors refreshPage for search hits, but it renders into fullTextResult through render1.
      out.write("            jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            if(request.status == '403') {\r\n                $('#noPriviledge').text(request.responseText);\r\n                $('#noPriviledge').show();\r\n                $(\"#totalRecordsDiv\").hide();\r\n                return;\r\n            }\r\n            \r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n    jdiclose();\r\n}\r\nvar render1 = new Ixsatec.ResultRender();\r\nrender1.renderTo = 'fullTextResult';\r\n//定义全文检索分页时刷新回调函数\r\nfunction refreshPageFulltext(data) {\r\n    //隐藏表单结果部分\r\n    $(\"#result\").hide();\r\n    $(\"#noResult\").hide();\r\n    $(\"#startUse\").hide();\r\n    render1.xmlDoc = data;\r\n    var totalRecords = $(\"feed > totalCount\", data).text();\r\n    $(\"#totalRecords\").text(totalRecords);\r\n    if(totalRecords < 1) {\r\n        $(\"#fullTextResult\").hide();\r\n        $(\"#totalRecordsDiv\").hide();\r\n        $(\"#noFulltextResult\").show();\r\n        pager.hide();\r\n    }\r\n    else {\r\n        $(\"#fullTextResult\").show();\r\n");
      // queryForm always restricts to the current space and appends a label/description filter
      // only when text is present. For example, spaceId 7 and text "a b" give
      // "(workspaceId,eq,7)and(label_desc,or_like_and,a%20b)". It resets the callback and ordering
      // because fulltextSearch may have replaced them on the shared pager.
      out.write("        $(\"#totalRecordsDiv\").show();\r\n        $(\"#noFulltextResult\").hide();\r\n        \r\n        render1.render();\r\n        pager.totalRecords = totalRecords;      \r\n        pager.render();\r\n        \r\n    }    \r\n    jdiclose();\r\n}\r\n\r\n//查询表单\r\nfunction queryForm() {\r\n\tpager.bq = '(workspaceId,eq,' + spaceId + ')';\r\n\tpager.baseUrl = \"/magicflu/service/s/");
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // query() dispatches on the radio state. fulltextSearch rejects text that is blank after
      // trimming before it opens a wait box, so an empty search never reaches the server.
      out.write("/forms/feed?\";\r\n\tvar queryTxt = $(\"#queryTxt\").attr('value');\r\n\tif(queryTxt && queryTxt.length > 0) {\r\n\t\tqueryTxt = encodeURIComponent(queryTxt);\r\n\t\tpager.bq += \"and(label_desc,or_like_and,\" + queryTxt + \")\";\r\n\t}\r\n\tpager.refreshPage = refreshPage;\r\n\tpager.orderBy = ['(updated,orderby,desc)'];\r\n\tpager.searchType = 'database';\r\n\trender.renderTo = 'result';\r\n\tpager.reload();\r\n}\r\n\r\nfunction query() {\r\n\ttry {\r\n\t\t$('#cantUseThisService').hide();\r\n\t\t$('#buyService').hide();\r\n\t}\r\n\tcatch(e) {}\r\n    if($('#queryTypeForm').attr('checked')) {\r\n        queryForm();\r\n    }\r\n    else {\r\n        fulltextSearch();\r\n    }\r\n}\r\n\r\nfunction fulltextSearch() {\r\n    //showBuy();\r\n    \r\n    var msg = new ixsatec.MessageBox();\r\n    if($.trim($(\"#queryTxt\").val()) == '') {\r\n        msg.alert('错误', '请输入查询关键字');\r\n        return;\r\n    }\r\n    msg.waitpost(); \r\n    pager.baseUrl = \"/magicflu/service/s/");
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // The fixed id written next goes into the full-text URL as the serviceId parameter; the same
      // literal is used for the registry lookup further down.
      out.write("/fulltext?serviceId=");
      out.print("2df0a02f-e237-475b-81d5-951d6b4879e6");
      // Because blank input returned earlier, bq is always set to the encoded text here. firstTime
      // is raised and the callback is switched so that results go to refreshPageFulltext rather
      // than refreshPage.
      out.write("&\";\r\n    var queryTxt = $(\"#queryTxt\").val();\r\n    if(queryTxt && queryTxt.length > 0) {\r\n        queryTxt = encodeURIComponent(queryTxt);\r\n        pager.bq = queryTxt;\r\n    }\r\n    pager.searchType = 'fulltext';\r\n    pager.firstTime = true;\r\n    pager.refreshPage = refreshPageFulltext;\r\n    pager.reload();\r\n}\r\n\r\n</script>\r\n\r\n\r\n<script type=\"text/javascript\">\r\nfunction showBuy(){\r\n");
      // Looks up the registered service with the same id as the full-text URL; which text is
      // written into showBuy depends on its cantUse result.
      if(com.ixsatec.platform.service.ServiceRegistry.getInstance().getService("2df0a02f-e237-475b-81d5-951d6b4879e6").cantUse()) {
      out.write("\r\n//window.open(\"/magicflu/html/form/addRecordWebPageBuy.jsp\");\r\n");
      }
      // The body calls initPage on load, so the privilege branch chosen on the server runs once
      // per page view. Pressing Enter (key code 13) in the search box runs the same query() as the
      // button.
      out.write("\r\n}\r\n</script>\r\n\r\n</head>\r\n<body onload=\"javascript:initPage();\" style=\"margin-top:1px\">\r\n\r\n<div align=\"center\" id=\"apDiv3\">\r\n</div>\r\n<br/>\r\n<table border=\"0\" style=\"margin-left:100px\">\r\n  <tr>\r\n    <td width=\"300\">\r\n      <input name=\"queryTxt\" autocomplete=\"off\" type=\"text\" id=\"queryTxt\" class=\"inputsearch\" onkeydown=\"if(event.keyCode==13)query();\" onfocus=\"$('#queryTxt').attr('class','inputsearchfocus');\" onblur=\"$('#queryTxt').attr('class','inputsearch');\">      \r\n    </td>\r\n    <td>\r\n\t<a href=\"#\" onClick=\"javascript:query();\" class=\"cbutton\"><span>");
      out.print(OEMUtil.getSearchName());
      // The record radio starts checked, so query() runs a full-text search unless the user picks
      // the form radio. Clicking the form radio clears the text and reloads the unfiltered form
      // list at once.
      out.write("</span></a>\r\n\t\r\n  </tr>\r\n  <tr>\r\n   <td >\r\n      <div class=\"item_span\" align=\"center\">\r\n      <input id=\"queryTypeRecord\" name=\"queryType\" type=\"radio\" value=\"record\" checked=\"checked\" >记录\r\n      &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input id=\"queryTypeForm\" name=\"queryType\" type=\"radio\" value=\"form\" onclick=\"$('#queryTxt').val('');queryForm();\">表单\r\n\t  </div>   \r\n         \r\n    </td>\r\n\t<td>\r\n    </td>\r\n  </tr>\r\n</table>\r\n<br/>\r\n<div id=\"noPriviledge\" style=\"color:red;display:none\">您无权限查询该空间的表单</div>\r\n<div id=\"cantUseThisService\" style=\"display:none\"></div>\r\n");
      // The purchase prompt is written only for a super administrator; it starts hidden and
      // query() hides it again before every search.
      if(((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin()) {
      out.write("\r\n<div id=\"buyService\" style=\"display:none\">要取消此限制，<a href=\"#\" onclick=\"javascript:buyservice();\" style=\"color:red\">请点此立即购买服务</a></div>\r\n");
      }
      // The result block carries repeat="feed > entry", and its #(...) fields become the ids that
      // refreshPage's selectors target. For example, formProperty_true is hidden for forms whose
      // hideProperty field is true.
      out.write("\r\n<div id=\"totalRecordsDiv\" class=\"item_span\" style=\"display:none;width:100%;text-align:left; margin-left:30px\"><span>本次查询共查出符合条件的数据 <span id=\"totalRecords\" style=\"color:red\"></span> 条</span></div>\r\n\r\n<div id=\"noResult\" style=\"display:none; margin-left:30px; margin-top:5px;\">未找到符合条件的表单</div>\r\n\r\n<div id=\"noFulltextResult\" style=\"display:none; margin-left:30px; margin-top:5px;\">未找到符合条件的记录</div>\r\n\r\n<div id=\"result\" style=\"display:none; width='100%';  margin-left:30px; margin-top:5px;\" repeat=\"feed > entry\">\r\n    <div>\r\n        <div class=\"item_title\"><a href=\"#\" onclick=\"javascript:parent.parent.tabs.addTab('#(id)');\">#(content > form > @label)</a>&nbsp;&nbsp;&nbsp;&nbsp;</div>\t  \r\n        <div>\r\n            <table border=\"0\" width=\"450px\">\r\n\t\t      <tr>\r\n\t\t\t      <td colspan=\"2\" class=\"item_spec\"  width=\"50\" >&nbsp;</td>\r\n\t\t\t      <td>\r\n\t\t\t\t      <div class=\"item_content\"><span >#(content > form > @desc)#(content > form > desc)</span></div>\r\n\t\t\t          <div id=\"formProperty_#(content > form > @hideProperty)\">\r\n");
      out.write("\t\t\t\t\t\t  <div>\r\n\t\t\t\t\t\t      <span  class=\"item_time\">创建时间：#(created) </span>\r\n\t\t\t\t\t\t      <span  class=\"item_time\">更新时间：#(updated) </span>\r\n\t\t\t\t\t\t  </div>\r\n\t\t\t\t\t\t  <div>\r\n\t\t\t\t\t\t\t  <span class=\"item_time\">创建人：#(creatorname)(#(creatornum))</span>\r\n\t\t\t\t\t          <span class=\"item_time\">最后修改人：#(updatorname)(#(updatornum))</span>          \r\n\t\t\t\t          </div>\r\n\t\t\t\t\t\t  <div><span class=\"item_time\">访问控制范围：</span>\r\n\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"formtype0_#(content > form > @aclLevel)\">互联网（此范围内可访问）</span>\r\n\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"formtype1_#(content > form > @aclLevel)\">私有</span>\r\n\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"formtype2_#(content > form > @aclLevel)\">局域网（此范围内可访问）</span>\r\n\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"formtype3_#(content > form > @aclLevel)\">本机（此范围内可访问）</span>      \r\n\t\t\t\t          </div>\r\n\t\t\t\t          <div><span class=\"item_time\">内容隐私状态：</span>\r\n\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"publick0_#(content > form > @publick)\">公开（所有人可见）</span>\r\n");
      out.write("\t\t\t\t\t\t      <span class=\"item_time\" style=\"display:none\" id=\"publick1_#(content > form > @publick)\">私有(仅创建者和管理员可见）</span>\r\n\t\t\t\t          </div>\t\r\n\t\t\t          </div>\r\n\t\t\t          <div id=\"displayRecordInfo_#(content > form > @displayRecordInfo)\">\t      \r\n\t\t\t\t\t\t  <br/>\r\n\t\t\t\t\t      <div id=\"divresult_#(recordCount)\" style=\"display:block\">\r\n\t\t\t\t\t           <div class=\"item_span\">最新记录摘要：#(recordContent)</div>\r\n\t\t\t\t\t           <div>\r\n\t\t\t\t\t\t          <span class=\"item_span\">记录总数：#(recordCount)条</span>\r\n\t\t\t\t\t\t          <span class=\"item_span\">最后修改时间：#(recordUpdated)</span>\r\n\t\t\t\t\t           </div>\r\n\t\t\t\t\t\t  </div>\r\n\t\t\t\t          <div id=\"divnoresult_#(recordCount)\" style=\"display:none\">\r\n\t\t\t\t                <div class=\"item_span\">目前无记录</div>\r\n\t\t\t\t          </div>\r\n\t\t\t          </div>\r\n\t\t\t\t      <br/>\t\t      \r\n\t\t          </td>\r\n\t           </tr>\r\n\t      </table>\r\n      </div>\r\n    </div>\r\n</div>\r\n<div id=\"fullTextResult\" style=\"display:none; width:600px; margin-left:30px; margin-top:5px;\" repeat=\"feed > entry\"  >\r\n    <div style=\"width:600px\">\r\n");
      // Each search hit links to its form's record frameset with the escaped page spaceId. The
      // view and preview links use the hit's own spaceId field, and preview opens in the in-page
      // dialog through opendiv.
      out.write("        <div class=\"item_span\" style=\"width:600px\">#(content)</div>            \r\n        <div>\r\n            <table border=\"0\" width=\"450px\">\r\n                <tr>\r\n                    <td>\t               \r\n                        <div>\r\n                            <span  class=\"item_time\">创建时间：#(created) </span>\r\n                            <span  class=\"item_time\">更新时间：#(updated) </span>\r\n                        </div>\r\n                    </td>\r\n                </tr>\r\n                <tr>\r\n                    <td>\r\n                        <div>\r\n                            <span class=\"item_time\">创建人：#(creatorname)(#(creatornum))</span>\r\n                            <span class=\"item_time\">最后修改人：#(updatorname)(#(updatornum))</span>          \r\n                        </div>\r\n\t\t\t\t\t</td>\r\n                </tr>\r\n            </table>\r\n        </div>\r\n        <div class=\"item_span\"><span>【表单】<a href=\"/magicflu/html/form/record/recordFrameset.jsp?formId=#(formId)&spaceId=");
      // The space inside the braces does not change the lookup; this still reads the spaceId
      // parameter and escapes it like the other uses.
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId }", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // The side panel's name, default-star icon and description stay empty or hidden until the
      // synchronous space request in refreshPage fills them.
      out.write("\" onclick=\"javascript:parent.tabs.addTab('#(formId)');\">#(formLabel)</a></span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span>\r\n\t\t<a style=\"text-decoration:underline;color:#0000FF;cursor:hand;\" onclick=\"window.open('/magicflu/html/form/viewRecord.jsp?recordId=#(id)&formId=#(formId)&spaceId=#(spaceId)');\">[查看记录]</a>\r\n\t\t</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span><a class=\"viewrecord\" border=0 onclick=\"opendiv('/magicflu/html/form/viewRecordPreview.jsp?recordId=#(id)&formId=#(formId)&spaceId=#(spaceId)','')\" style=\"text-decoration:underline;color:#0000FF;cursor:hand;\">[预览]</a></span></div>\r\n        \r\n    </div>  \r\n    <br/>\r\n</div>\r\n\r\n<div id=\"pagerContainer\" align=\"left\"  style=\"width: 600px;\" ></div>\r\n\r\n\r\n\r\n<div class=\"pw-head\" id=\"apDiv2\"  style=\"padding:10px 5px\">\r\n    <b class=\"xtop\"><b class=\"xb1\"></b><b class=\"xb2\"></b><b class=\"xb3\"></b><b class=\"xb4\"></b></b>\r\n        <div class=\"xboxcontent\">\r\n<br/>\r\n<br/>\r\n<span id=\"spaceName\" class=\"pw-head-big\" style=\"font-weight:bold\" ></span><span><img id=\"imgDefault\" alt=\"默认空间\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/image/star.gif\" style=\"display:none\"/></span>\r\n<br>\r\n<div id=\"rest\" >\r\n<span class=\"pw-head\" style=\"width:270px\" id=\"spaceDesc\">\r\n</span>\r\n</div>\r\n<br>\r\n<br>\r\n<div style=\"width:270px\">\r\n");

// Both share addresses append the port text directly after the host value, with no separator added
// here. Any colon must therefore come from the configured host or from getLocalPort's result.
String localAddr = "http://" + com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty("localAddr");
// The internet address is the configured domain name followed by a fixed hosting suffix, instead
// of a host taken from the request.
String internetAddr = "http://" + com.ixsatec.platform.runtime.conf.SystemConfig.getInstance().getProperty("domainName") + ".hosted.example";
localAddr = localAddr + com.ixsatec.platform.util.PlatformUtil.getLocalPort();
internetAddr = internetAddr + com.ixsatec.platform.util.PlatformUtil.getLocalPort();

      out.write("\r\n让你的朋友访问你的空间吧！<br>\r\n内网访问地址：<input id=\"localAddr\" class=\"pw-default-input\" type=text value=\"");
      // The full link sits inside a double-quoted value attribute, and escaping the raw parameter
      // keeps a quote in spaceId from ending that attribute.
      out.print(localAddr + "/magicflu/html/form/index.jsp?spaceId=" + escapeHtml(request.getParameter("spaceId")));
      out.write("\">\r\n<input class=\"pw-default-input\" type=button value=\"复制\" onclick=\"window.clipboardData.setData('Text', $('#localAddr').val());\"><br>\r\n外网访问地址：<input id=\"remoteAddr\" class=\"pw-default-input\" type=text value=\"");
      out.print(internetAddr + "/magicflu/html/form/index.jsp?spaceId=" + escapeHtml(request.getParameter("spaceId")));
      // The copy buttons use window.clipboardData, which only exists in browsers that provide that
      // object.
      out.write("\">\r\n<input class=\"pw-default-input\" type=button value=\"复制\" onclick=\"window.clipboardData.setData('Text', $('#remoteAddr').val());\">\r\n<br><br>\r\n");
      // The forum help link and the product name are written only for non-OEM builds.
      if(!OEMUtil.isOEM()) { 
      out.write("\r\n<a href=\"http://forum.example/viewthread.php?tid=941\" target=\"_blank\">让别人可以访问你的");
      out.print(SystemConfig.getInstance().getProperty("productName"));
      out.write("</a>\r\n");
      }
      out.write("\r\n</div>\r\n<br><br>\r\n<br>\r\n<div>\r\n");
      if(((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin()) {
      }
      // The switcher starts empty; the space-details success handler in refreshPage calls
      // initSpaceList to fill it. The magicfluhelp_ globals are assigned in a script block before
      // helpDialog.js is included, so they already exist when that file runs.
      out.write("\r\n<br/>\r\n<br/>\r\n<span id=\"chspa\">空间切换到:\r\n<select class=\"pw-default-input-select\" id=\"spacelist\" onclick=\"changeSpace();\" ></select>\r\n</span>\r\n<br/><br/>\r\n<span  >每日一贴：</span>\r\n<br/>\r\n    <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj7\";     \r\n       magicfluhelp_helpId = \"designform_layout\";\r\n       magicfluhelp_typeId = \"tiptext\";\r\n       magicfluhelp_fieldValue =\"正在加载...\";\r\n       magicfluhelp_width = 290;\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n</div>\r\n</div>\r\n<b class=\"xbottom\"><b class=\"xb4\"></b><b class=\"xb3\"></b><b class=\"xb2\"></b><b class=\"xb1\"></b></b>\r\n</div>\r\n\r\n</body>\r\n</html>");
    } catch (Throwable t) {
      // SkipPageException ends the page quietly. Any other throwable first discards buffered
      // output, so a partial page is not sent, then goes to the page context's exception handling,
      // or is wrapped in a ServletException if no context was obtained.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on success, on error and on skip alike, so the page context goes back to the factory
      // once per request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
