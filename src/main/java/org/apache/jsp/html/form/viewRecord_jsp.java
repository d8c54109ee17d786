/*
 * Serves the record-view page. It first asks PriviledgeChecker whether the session's security
 * context may view the record named by the spaceId, recordId and formId request parameters; if
 * not, it writes only a script that alerts and closes the window. When allowed, it writes an XHTML
 * page that loads stylesheets and scripts from the base location PlatformUtil gives for the
 * session, each tagged with the configured version. It then writes inline JavaScript that loads
 * and renders the record on body load, and request parameters reach that script only through
 * escapeJs. Further checks decide whether modify and delete buttons appear in each of the two
 * toolbars, and the page context is released however the request ends.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.InstanceManagerFactory;
import org.apache.tomcat.InstanceManager;

/**
 * 可动态加载不同表单的查看记录页面
 */
public final class viewRecord_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Single factory shared by all instances; it hands out and takes back the page context used by
   * each request and supplies the application context read in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Nothing in this class assigns this map, so getDependants returns null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Called once through the servlet base class's init before requests are served; both lookups go
   * through the servlet config, so that config must already be set.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Holds no resources, so there is nothing to release when the servlet is taken out of service.
   */
  public void _jspDestroy() {
  }

  // Escapes a request value so it can be placed inside a JavaScript string literal in the page.
  private static String escapeJs(String value) {
    // A null value yields an empty string, so an absent value is written as an empty literal
    // rather than the text null.
    if (value == null) {
      return "";
    }
    // Sized to the input length; each escaped character grows to six characters, so the builder
    // expands when any are present.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Backslash and both quote kinds could end or change the literal. Angle brackets and
      // ampersand could be read as markup, since the output also lands inside HTML attributes and
      // a script element. Control characters below 0x20 and U+2028/U+2029 would break a JavaScript
      // string across lines.
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == '\u2028' || c == '\u2029') {
        // Each matched character becomes backslash, u, then four lowercase hex digits of its code:
        // an apostrophe, code 39, gets digits 0027, and '<', code 60, gets 003c. The browser turns
        // these back into the same character inside the string.
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Runs per request: it checks view rights, then writes the head, the inline script and the body
   * in one pass, and releases the page context in finally.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      // Set before the page context is obtained, so the writer taken from it encodes output as
      // UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments: no error page URL, a session is required, an 8192-character buffer and
      // autoflush on. Requiring a session means getSession below returns one for the privilege
      // lookups.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

out.write("\r\n\r\n");
 
 // Gate for the whole page. The three parameters go to PriviledgeChecker with 3 and 38, together
 // with the SecurityContext that LoginSecurityFilter stored in the session. If that attribute is
 // absent, the cast passes null through to check.
 if(!PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("recordId"), 
        request.getParameter("formId"), 3, 
        38, 
        (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
 
// The denied response is only a script that alerts and closes the window. The return inside try
// still runs the finally block, so the page context is released.
out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权查看该记录\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
 return;
 }
 
// Everything from here on is written only when viewing is allowed.
out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>查看记录</title>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
// Every stylesheet and script URL repeats this pattern: the session-specific base location, a
// fixed path, and a version query from SystemConfig. If the property is unset, print writes the
// text null; a changed value gives each resource a new URL.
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
out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.validate.js?version=");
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
out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery-impromptu.1.4.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/Hg.Calendar.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/Form.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/FormExtend.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/Pager.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/RecordGrid.js?version=");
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
out.write("/html/js/jquery.attachmentupload.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.flash.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/XmlParse.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/FormDesign.js?version=");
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
// i18next is loaded here because initPage calls i18n.init before rendering the navigation text.
out.write("\"></script>\r\n\r\n\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/i18next-1.6.0.min.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/yui/fonts/fonts-min.css?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/yui/datatable/assets/skins/sam/datatable.css?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/yui/element/element-min.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/yui/datasource/datasource-min.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/yui/datatable/datatable-min.js?version=");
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
out.write("/html/js/form/RelationForm.js?version=");
out.print(SystemConfig.getInstance().getProperty("version"));
// Start of the inline script. Each request parameter passes through escapeJs before landing in a
// single-quoted JavaScript literal.
out.write("\"></script>\r\n\r\n\r\n\n<script type=\"text/javascript\">\r\nvar formId = '");
// The EL lookup of param.formId is coerced to String; escapeJs also turns any null result into an
// empty string.
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("';\r\nvar spaceId= '");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("';\r\nvar locationurl = \"http://");
// The server base address is built from PlatformUtil's local address and port, written as plain
// text into a double-quoted string.
out.print(PlatformUtil.getLocalAddr() + PlatformUtil.getLocalPort());
// The form object gets spaceId and loads its definition as soon as this script runs, before the
// page body exists. recordId is declared just after, and the record itself is fetched later in
// initPage.
out.write("\";\r\n\r\nvar form  =  null;\r\nvar formitem = null;\r\nformitem = new ixsatec.Form();\r\nformitem.m_spaceId = spaceId;\r\nformitem.initFormbyXml(formId,'unit');\r\nvar maindlg = new ixsatec.Dialog();\r\n\r\nvar recordId = '");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
// initPage runs from body onload. It sets up i18next with synchronous loading and shows a wait box
// only when parent is falsy, later closing it the same way. It loads the record into formitem
// before panel.render draws it into #recordPanel. When parent is set, it binds keydown codes 87,
// 83, 65 and 68 to the list frame's item and page navigation. Finally it prefixes the title with
// the form label and renders related forms into #relationtable.
out.write("';\r\n//定义记录面板\r\nvar panel = new Ixsatec.RecordPanel(formitem);\r\npanel.type = 'view';\r\npanel.renderTo = 'recordPanel';\r\n\r\n\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n    if(!parent)\r\n    {\t\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t\tmsg.wait(); \r\n\t}\r\n\tformitem.loadRecord(recordId);\n\tpanel.render();\r\n    if(!parent)\r\n    {   \r\n    \tjdiclose();\r\n\t}\r\n\tif(parent)\r\n\t{\r\n\t\r\n\t    $(document).keydown(function(keyvalue){\r\n\t        if(keyvalue.keyCode == 87)\r\n\t        {\r\n\t            top.frames['list'].setPrevItem();\r\n\t        }else if(keyvalue.keyCode == 83)\r\n\t        {\r\n\t            top.frames['list'].setNextItem();\r\n\t        }else if(keyvalue.keyCode == 65)\r\n\t        {\r\n\t            top.frames['list'].pager.previousPage();\r\n\t        }else if(keyvalue.keyCode == 68)\r\n\t        {\r\n\t            top.frames['list'].pager.nextPage();\r\n\t        }\r\n\t    });\r\n    }\r\n    \r\n    document.title = formitem.m_label +\"-\" +document.title;\r\n\r\n    relationform = new Ixsatec.RelationForm(formitem);\r\n\trelationform.renderTo = \"relationtable\";\r\n\trelationform.renderview();\r\n\r\n}\r\n\r\nvar addTab = function() {\r\n\tvar labelText = window.prompt('enter the tab label');\r\n\tvar content = window.prompt('enter the tab content');\r\n\tif (labelText && content) {\r\n\t\ttabView.addTab( new YAHOO.widget.Tab({ label: labelText, content: content }) );\r\n\t}\r\n};\r\n\r\n");
// confirmDeleteRecord asks first and calls deleteRecord only on confirmation. deleteRecord sends a
// synchronous DELETE to the records service path built from spaceId, formId and recordId. On
// success it refreshes the opener's pager and closes the window; a 403 shows the response text,
// and other errors show the text of the info element in the XML response. wholepage toggles the
// top frameset columns: pagaflag starts at 1, so the first double-click sets cols to 0,* and the
// next restores 100,*.
out.write("\nvar msg = new ixsatec.MessageBox();\r\nfunction confirmDeleteRecord() {\r\n    \r\n    msg.formId = formId;\r\n    msg.recordId = recordId;\r\n    msg.confirm('提示', '您确认要删除该记录么?', \r\n    function(val) {\r\n        if(val)\r\n            deleteRecord(); \r\n    }\r\n    );\r\n}\r\nfunction deleteRecord() {\r\n    var options = {\r\n        url: '/magicflu/service/s/' + spaceId + '/forms/' + formId + '/records/' + recordId,\r\n        type: \"DELETE\",\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n            \r\n            msg.alert('提示', '删除成功', function() {                \r\n            \topener.pager.load();\r\n            \twindow.close();\r\n            });\r\n           \r\n            \r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            if(request.status == '403') {\r\n                msg.alert('错误', request.responseText);\r\n                return;\r\n            }\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //删除记录\r\n    $.ajax(options);\r\n}\r\n\r\nvar pagaflag = 1;\r\n\r\nfunction wholepage() {\r\n\tif(parent)\r\n\t{\r\n\t    try {\r\n\t\t\tif(pagaflag == 1)\r\n\t\t\t{\r\n\t\t\t\ttop.document.getElementById('top_frame').cols=\"0,*\";\r\n\t\t\t\tpagaflag = 0;\r\n\t\t\t}else{\r\n\t\t\t\ttop.document.getElementById('top_frame').cols=\"100,*\";\r\n\t\t\t\tpagaflag = 1;\r\n\t\t\t}\r\n\t\t}\r\n\t\tcatch(e) {\r\n\t\t}\r\n\t}\r\n}\r\nfunction printweb(){\r\nstrUrl = '/magicflu/html/form/printRecord.jsp?formId=");
// printweb builds the print page URL inside a single-quoted literal from the same three escaped
// parameters, then appends the checked state of #bgrid1 only.
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&recordId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&spaceId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&showgrid='+$('#bgrid1').attr('checked');\r\nwindow.open(strUrl);\r\n\r\n\r\n}\r\n\r\n\r\n\r\nfunction addJS() {\r\n\r\n    var checks = document.createElement('script');\r\n    checks.setAttribute('src', '");
// addJS's script source comes from the domainServer property and is written unescaped into the
// single-quoted setAttribute argument.
out.print("http://" + SystemConfig.getInstance().getProperty("domainServer") + "/check/isonline.js");
// The body's onload starts initPage, and a double-click anywhere calls wholepage. The hidden
// #online div is the element whose content initIFrame compares with YES.
out.write("');\r\n    document.body.appendChild(checks);\r\n}\r\nfunction initIFrame() {\r\n    if($('#pcFrame')){\r\n       $('#pcFrame').attr('src','/magicflu/html/form/pageCount.jsp');\r\n    }\r\n    \r\n    if($('#googlead') && $(\"#online\").html() == 'YES'){\r\n        $('#googlead').attr('src',\"/magicflu/html/form/googledawide.html\");\r\n    }\r\n}\r\n</script>\n\t    \r\n<style type=\"text/css\">\r\n.yui-navset button {\r\n    position:absolute;\r\n    top:0;\r\n    right:0;\r\n}\r\n</style>\r\n</head>\n\n<body onload=\"initPage();\" ondblclick= \"wholepage();\" class=\"yui-skin-sam\">\r\n<div id=\"online\" style=\"display:none\"></div>\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\" ><div align=left ><span >查看记录</span></td>\r\n\t<td  class=\"pw-head\" ><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n<div align=\"center\"  style=\"font-size:12px\">\r\n");
 // Same parameters and security context as the page gate, but with 27. Only when this check passes
 // is the modify button written, linking to modifyRecord.jsp with the three escaped parameters.
 if(PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("recordId"), 
        request.getParameter("formId"), 3, 
        27, 
        (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) { 
// The link sits in a single-quoted JavaScript string inside a double-quoted onClick attribute.
// escapeJs turns quotes, ampersands and angle brackets into escapes, so they appear as escapes
// rather than as characters that close the string or the attribute.
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"修改\"  onClick=\"javascript:location='modifyRecord.jsp?formId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&recordId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&spaceId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("';\">\r\n");
 }
 
out.write('\r');
out.write('\n');
 // With 28, the check decides whether the delete button is written; that button calls
 // confirmDeleteRecord from the inline script.
 if(PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("recordId"), 
        request.getParameter("formId"), 3, 
        28, 
        (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
 
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"删除\"  onClick=\"javascript:confirmDeleteRecord();\">\r\n");
 }
 
// Written for every allowed viewer: print, closing the top window, and the grid-line checkbox
// #bgrid1, whose state printweb passes as showgrid. #recordPanel is where panel.render draws the
// record.
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"打印...\"  onClick=\"printweb();\">\r\n<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onClick=\"javascript:top.close();\">\r\n<input type=\"checkbox\" value=\"显示表格线\" id=\"bgrid1\" name=\"bgrid1\" onclick=\"showgrid(1);\">显示表格线\r\n</div>\r\n<div id=\"recordPanel\"></div>\r\n<br>\r\n<div align=\"center\"  style=\"font-size:12px\">\r\n");
 // The lower toolbar repeats both checks instead of reusing the results above, so each allowed
 // page calls PriviledgeChecker five times.
 if(PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("recordId"), 
        request.getParameter("formId"), 3, 
        27, 
        (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) { 
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"修改\"  onClick=\"javascript:location='modifyRecord.jsp?formId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&recordId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("&spaceId=");
out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
out.write("';\">\r\n");
 }
 
out.write('\r');
out.write('\n');
 if(PriviledgeChecker.check(request.getParameter("spaceId"), request.getParameter("recordId"), 
        request.getParameter("formId"), 3, 
        28, 
        (com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
 
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"删除\"  onClick=\"javascript:confirmDeleteRecord();\">\r\n");
 }
 
// The lower checkbox is #bgrid2, but printweb reads only #bgrid1. #relationtable is the render
// target that initPage gives the related-forms view.
out.write("\r\n<input class=\"pw-default-button\" type=\"button\" value=\"打印...\"  onClick=\"printweb();\">\r\n<input class=\"pw-default-button\" type=\"button\" value=\"关闭\"  onClick=\"javascript:top.close();\">\r\n<input type=\"checkbox\" value=\"显示表格线\" id=\"bgrid2\" name=\"bgrid2\" onclick=\"showgrid(2);\">显示表格线\r\n</div>\r\n\r\n<div id=\"relationtable\" class=\"yui-navset\">\r\n</div>\r\n\r\n\r\n<div style=\"display:none\">\r\n<img src=\"#\" alt=\"MagicFlu是一款快速构造动态网页应用的软件，而且是完全免费的。你可以用它管理自己的数据，收藏你喜欢的网页，协调组织的工作。magicflu提供积木，你来搭建应用。5分钟创造你自己的动态数据库网站。magicflu比excel更强大，比access更简单！\"/>\r\n</div>\r\n<br>\r\n\n    \n</html>");
      
    } catch (Throwable t) {
      // SkipPageException means the page stopped on purpose, so it is passed over; any other
      // failure is reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Buffered output not yet sent is dropped so that error output does not follow a
        // half-written page; an IOException from clearing is ignored.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // With a page context, the failure goes to its error handling. If getPageContext itself
        // failed, the failure is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs after normal completion, the early return on denied access and any exception, handing
      // the page context back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
