/*
 * Renders the HTML page for importing records into a space: a multipart upload form for CSV or ZIP
 * files and a second form where spreadsheet rows are pasted as text. _jspService checks a
 * privilege against the session's SecurityContext, then writes the head (script and stylesheet
 * tags under PlatformUtil's asset location, each tagged with the configured version), the inline
 * scripts and the two forms. Request parameters reach the output only through jsEscape inside
 * script string literals and htmlEscape inside markup, each chosen by where the value lands. In
 * the browser, initForm runs on load to set up localisation, validation and the uploader, and
 * changeContext switches the visible controls by import type.
 */
package org.apache.jsp.html.import_;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import java.io.IOException;
import java.util.Map;

import javax.el.ExpressionFactory;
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
 * Each request is served by _jspService, which writes the whole page through one buffered
 * JspWriter; _jspInit must have run first so the instance fields are set.
 */
public final class directimportrecord_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * A single factory shared by all instances; _jspService gets its PageContext from it and hands
   * it back afterwards.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Static, so one map is shared by every instance and is what getDependants reports to the
   * container.
   */
  private static Map<String, Long> _jspx_dependants;

  /**
   * Resolved once per servlet instance in _jspInit from the servlet context's JSP application
   * context.
   */
  private ExpressionFactory _el_expressionfactory;
  /**
   * Resolved once per servlet instance in _jspInit from the servlet config.
   */
  private InstanceManager _jsp_instancemanager;

  /**
   * Returns the shared static map itself rather than a copy.
   */
  public Map<String, Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Both lookups need getServletConfig(), so this must run after the container has initialised the
   * servlet and before any request is served.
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

  // Escapes a value for use inside a quoted JavaScript string literal.
  private static String jsEscape(String value) {
    // A null input gives an empty string, so a missing parameter leaves an empty literal such as
    // '' rather than the text null.
    if (value == null) return "";
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '&': sb.append("\\u0026"); break;
        // Carriage return and line feed are escaped so the value stays on one source line; the
        // page also writes escaped values into // comment lines, where a raw newline would end the
        // comment.
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        // U+2028 and U+2029 are line terminators in JavaScript source, so they would break a
        // string literal just as a raw newline would.
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes a value for use inside HTML text or a quoted attribute.
  private static String htmlEscape(String value) {
    // A null input gives an empty string, so a missing parameter yields an empty attribute value.
    if (value == null) return "";
    StringBuilder sb = new StringBuilder(value.length());
    // Replaces the five characters that can end a quoted attribute or start a tag or entity; &
    // comes first in the switch but, since each char is handled once, order has no effect. For
    // example, x<y & 'z' becomes x&lt;y &amp; &#39;z&#39;.
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writes the page top to bottom in one pass; any Throwable from the writes or the platform calls
   * is caught below and handed to the page context.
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
      // The charset is set before the page context creates the writer, since the servlet response
      // fixes its character encoding once a writer has been obtained.
      response.setContentType("text/html; charset=UTF-8");
      // No error page URL, a session is required (created if absent), an 8192-byte buffer and
      // autoFlush, so output past the buffer size is sent to the client as it is written.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      // Because the page context was asked for a session, this is non-null and is used below both
      // for the security context and for the asset location.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

// Leading blank lines are written before the privilege check runs.
out.write("\r\n\r\n\r\n");

// The space id is passed as both the first and third argument; the numeric arguments are passed as
// they stand. If the session holds no SecurityContext, a null is what gets passed here.
boolean docadmin = PriviledgeChecker.checkIgnoreCreator(request.getParameter("spaceId"),request.getParameter("formId"),request.getParameter("spaceId"),5,12,(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT));

// The script written on failure contains only JavaScript comments, and the page below is written
// whether or not the check passed.
if(!docadmin){
out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\n//alert(\"您无权导入数据\");\r\n//window.close();\r\n//-->\r\n</script>\r\n");
}
// Opens the document; everything from here to the closing html tag is one page, which initForm
// drives in the browser once it loads.
out.write("\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n<title>从文件导入数据</title>\r\n\r\n<script src=\"");
// Each asset URL is the session-dependent base from PlatformUtil followed by a fixed path; these
// values are printed without escaping.
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery-1.2.6.pack.js?version=");
// The configured version is appended as a query parameter, so asset URLs change whenever that
// setting changes; JspWriter.print writes the text null if the property is absent.
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.dimensions.pack.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" type=\"text/javascript\"></script>\r\n\r\n<link type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/css/skin/blue/calendar.css?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" rel=\"Stylesheet\" />\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/Hg.Calendar.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/css/userdefine.css?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/css/cmxform.css?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" />\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/ComponentBase.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/XmlParse.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/FormDesign.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.validate.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/cmxforms.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery-impromptu.1.4.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/Form.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/RecordPanel.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/CustomVal.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/jquery.select.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.flash.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.jqUploader.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/jquery.cookie.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/coding.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/i18next-1.6.0.min.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/i18next-1.6.0.min.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
// isSuperAdmin becomes a JavaScript string, 'true' or 'false', which changeContext compares
// against the string 'true'.
out.write("\"></script>\r\n\r\n<script language=\"JavaScript\" charset=\"utf-8\">   \r\nvar isSuperAdmin = '");
out.print(((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin());
// The inline utf8 function turns a UTF-16 string into a string of byte values. A surrogate pair is
// merged into one code point, e.g. D83D DE00 gives ((0x3D<<10)+0x200+0x10000) = 0x1F600, which
// becomes four bytes; a lone low surrogate is skipped. For example, é (0xE9) is under 0x800, so it
// becomes 0xC0+3 = 0xC3 and 0x80+0x29 = 0xA9.
out.write("';\r\n<!--   \r\nfunction   utf8(wide)   {   \r\n      var c,s;   \r\n      var enc = \"\";   \r\n      var i = 0;   \r\n      while(i<wide.length)   {   \r\n          c= wide.charCodeAt(i++);   \r\n          // handle UTF-16 surrogates   \r\n          if(c>=0xDC00 && c<0xE000){\r\n              continue; \r\n          }\r\n            \r\n          if(c>=0xD800 && c<0xDC00)   {   \r\n              if(i>=wide.length){\r\n                  continue;\r\n              }   \r\n              s= wide.charCodeAt(i++);   \r\n              if(s<0xDC00 || c>=0xDE00){\r\n                  continue;\r\n              }\r\n              c= ((c-0xD800)<<10)+(s-0xDC00)+0x10000;   \r\n          }   \r\n          // output value   \r\n          if(c<0x80){\r\n              enc += String.fromCharCode(c);\r\n          }   \r\n          else if(c<0x800){\r\n              enc += String.fromCharCode(0xC0+(c>>6),0x80+(c&0x3F));\r\n          } \r\n          else if(c<0x10000){\r\n              enc += String.fromCharCode(0xE0+(c>>12),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n          } \r\n          else{\r\n");
// encodeURIComponentNew percent-encodes every byte from utf8 that is not an ASCII letter, a digit,
// underscore or hyphen; toHex splits a byte into two hex digits. For example, é becomes %C3%A9, a
// space becomes %20 and a full stop becomes %2E.
out.write("              enc += String.fromCharCode(0xF0+(c>>18),0x80+(c>>12&0x3F),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n          }\r\n      } \r\n      return enc;   \r\n}   \r\n    \r\nvar hexchars = \"0123456789ABCDEF\";   \r\n    \r\nfunction toHex(n){   \r\n      return hexchars.charAt(n>>4)+hexchars.charAt(n&0xF);   \r\n}   \r\n    \r\nvar okURIchars = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-\";   \r\n    \r\nfunction encodeURIComponentNew(s)   { \r\n    //alert(s);\r\n      var s = utf8(s);   \r\n      var c;   \r\n      var enc = \"\";   \r\n      for(var i=0;i<s.length;i++)   {   \r\n          if(okURIchars.indexOf(s.charAt(i))==-1)   \r\n              enc+=\"%\"+toHex(s.charCodeAt(i));   \r\n          else   \r\n              enc+=s.charAt(i);   \r\n      }\r\n    // document.write(enc);   \r\n      return enc;   \r\n}   \r\n//   -->   \r\n</script>\r\n<script type=\"text/javascript\">\r\nvar spaceId = '");
// EL coerces a missing parameter to an empty string, and jsEscape keeps the value inside the
// single quotes it is written between.
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("';\r\nmsg = '");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.msg}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("';\r\nerror = '");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.error}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// postFile builds its URL from the baseForm action, a question mark and the URI-encoded
// description, then sends the identifiers written in below plus the pasted content as one
// form-encoded body.
out.write("';\r\n\r\nfunction postFile(){\r\nvar strAction = $('#baseForm').attr('action');\r\n    var postpage = strAction + '?' + encodeURIComponent($('#formDesc_f').val());\r\n       var options = {\r\n        url: postpage,\r\n        data: 'mainFormId=");
// Values written into the data string are jsEscaped so they stay inside the JavaScript string.
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("&mainRecordId=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("&referenceFieldName=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// The request is synchronous; on success the browser navigates to whatever URL the response body
// holds, and on error the response text goes through the platform error lookup into a message box.
out.write("&csvcontent=' + encodeURIComponent($(\"#csvcontent\").attr(\"value\")),\r\n        type: \"POST\",\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n            location = data;\r\n        },\r\n        error: function(msg,par,b) {\r\n            var elist = new ixsatec.Error();\r\n            var mb = new ixsatec.MessageBox();\r\n            mb.alert('错误', elist.ErrorCode(msg.responseText));\r\n        }\r\n    };\r\n    //获取Form定义xml\r\n    $.ajax(options);\r\n}\r\n\r\n</script>\r\n\r\n\r\n<script type=\"text/javascript\">\r\nformId = '");
// The script's formId variable is filled from the fileId parameter, while the hidden formId input
// further down is filled from formId.
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.fileId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("';\r\n\r\nmsg = '");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.msg}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("';\r\nerror = '");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.error}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// initForm loads the record, messagebox and importe translation namespaces synchronously, then
// caps the pasted content at 50000 characters, with submission routed to postFile instead of a
// normal form post. An error parameter is shown in a message box on load.
out.write("';\r\nfunction initForm(){\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['record', 'messagebox', 'importe'], \r\n                defaultNs: 'record'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\"body\").i18n();\r\n        $('#descLable').html('<b>' + i18n.t('importe:datafile') + '</b><br/>' + i18n.t('importe:datafileDesc'));\r\n    });\r\n\t$(\"#baseForm\").validate({\r\n        rules: {\r\n            csvcontent: {\r\n                maxlength: 50000\r\n            }\r\n        },\r\n        messages: {\r\n            csvcontent: {\r\n                maxlength: \"内容不能超过50000个字符\"\r\n            }\r\n        },\r\n        submitHandler  : function(){\r\n            postFile();\r\n        }\r\n    });   \r\n    /*if(msg !=''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('信息', msg,function(){\r\n          location = 'main.jsp';\r\n        });\r\n    }*/\r\n    if(error !=''){\r\n        var mb = new ixsatec.MessageBox();\r\n");
// The session id from the JSESSIONID cookie is appended to the upload form's action, so the upload
// request names the session in its URL. changeContext is then called with the select's current
// value, which starts as 1 because that option is preselected.
out.write("        mb.alert('信息', error);\r\n    }\r\n    \r\n    $('#realForm').attr('action',  $('#realForm').attr('action') + ';jsessionid=' + $.cookie('JSESSIONID'));\r\n    $('#formfile').jqUploader({\r\n    background:'E8FBFF',\r\n    barColor:'0000FF',\r\n    allowedExt:'*.mfd',\r\n    allowedExtDescr: '数据文件(*.mfd)',\r\n    validFileMessage: '点击上传开始',\r\n    endMessage: '上传成功',\r\n    hideSubmit: false\r\n    });\r\n    \r\n    document.getElementById('formDesc_f').select();\r\n    // 上传文件的类型和说明按预选的导入类型设定\r\n    changeContext($('#importType').val());\r\n    //调整高度\r\n    //var cmdheight = window.innerHeight || (window.document.documentElement.clientHeight || window.document.body.clientHeight)    \r\n    //alert($(document).height());\r\n    //$('#importFileFrame',parent.document).css(\"height\", $(document).height() + 20);\r\n    //$('#frames', parent.document).show();\r\n}\r\n\r\nvar contextType = '0';\r\nfunction changeContext(type)\r\n{   \r\n\tcontextType = type;\r\n    if(type == '3'){\r\n        $('table[contenttype=1]').show();\r\n        $('tr[contenttype=0]').hide();\r\n    }else{\r\n        $('table[contenttype=1]').hide();\r\n        $('tr[contenttype=0]').show();\r\n");
// Type 3 shows the paste table and hides the upload rows, and any other type does the reverse.
// Type 0 hides the start-line box and shows the keep options; other types uncheck both keep boxes,
// show them only when isSuperAdmin is 'true', and show the start-line box. The upload list is
// rebuilt each time before the uploader is set up again.
out.write("    }\r\n\r\n\t\r\n    if(type == '0'){\r\n        numLineHide();\r\n        keepShow();\r\n    }else{\r\n        $('#keep').removeAttr('checked');\r\n        $('#keepUser').removeAttr('checked');\r\n    \tif(isSuperAdmin == 'true') {\r\n    \t\tkeepShow();\r\n    \t}\r\n    \telse {\r\n        \tkeepHide();\r\n    \t}\r\n        numLineShow();\r\n    }\r\n    var strHtml = '<ol><li id=\"formfile\"><label for=\"formfile_field\">' + i18n.t('record.chooseFile') + ': </label><input name=\"MAX_FILE_SIZE\" value=\"10485760000\" type=\"hidden\" /><input name=\"myFile\"  id=\"formfile_field\" type=\"file\" /></li></ol>';\r\n    $('#htmluploader').html(strHtml);\r\n    var strDescList = [];\r\n    strDescList[0] = '数据文件(*.mfd)';\r\n    strDescList[1] = '逗号分隔文件(*.csv)';\r\n    strDescList[2] = 'ZIP压缩的CSV(*.zip)';\r\n    \r\n    var strExtList = [];\r\n    strExtList[0] = '*.mfd';\r\n    strExtList[1] = '*.csv';\r\n    strExtList[2] = '*.zip';    \r\n    \r\n    var strDesc=strDescList[type];\r\n    \r\n    var numline = document.getElementById('numline').value;\r\n    var desc = encodeURIComponentNew(document.getElementById('formDesc_f').value);\r\n");
// The file-extension filter and the description for the uploader are looked up by type in the
// arrays built above, and the current start line, encoded description, its length and the
// keep-time flag are passed to the uploader.
out.write("    var desclength = document.getElementById('formDesc_f').value.length;\r\n    var type = document.getElementById('importType').value;\r\n    var keepTime = ($(\"#keep\").attr('checked') == true);\r\n    $('#formfile').jqUploader({\r\n\t    background:'E8FBFF',\r\n\t    barColor:'0000FF',\r\n\t    allowedExt:strExtList[type],\r\n\t    allowedExtDescr: strDesc,\r\n\t    validFileMessage: '点击上传开始',\r\n\t    endMessage: '上传成功',\r\n        numline_o :numline,\r\n        desc_o:desc,\r\n        desclength_o:desclength,\r\n        type_o:type,\r\n        keepTime_o:keepTime,\r\n\t    hideSubmit: false\r\n    });\r\n        \r\n    var strDescTypeList = [];\r\n    strDescTypeList[0] = '<b>' + i18n.t('importe:datafile') + '</b><br/>' + i18n.t('importe:datafileDesc');//'数据文件（文件名后缀：mfd）<br/>可以原封不动的保存表单数据，常用于备份还原、数据交换。表单的定义和数据，包括网页快照都可以原汁原味的保留下来。';\r\n    strDescTypeList[1] = '<b>' + i18n.t('importe:csvFile') + '</b><br/>' + i18n.t('importe:csvDesc');//'CSV格式（文件名后缀：csv）<br/>您可以将已有的Excel文件另存为CSV文件，在Excel菜单中选择文件->另存为，保存类型选择CSV（逗号分隔）格式。数据必须有表头，表头名称和表单的字段名称是一致的。导入数据时，自动通过表头对应表单字段数据，和顺序无关。';\r\n");
out.write("    strDescTypeList[2] = '<b>' + i18n.t('importe:zipFile') + '</b><br/>' + i18n.t('importe:zipDesc');//'ZIP格式（文件名后缀：zip）<br/>ZIP压缩格式的CSV文件，通过把CSV文件压缩成标准ZIP格式得到，不支持RAR格式，只支持各种压缩率的标准ZIP格式，如果压缩包中有多重目录和多个文件，只导入找到的第一个CSV文件。';\r\n    strDescTypeList[3] = '<b>' + i18n.t('importe:excelCopy') + '</b><br/>';//'Excel格式<br/>';\r\n    \r\n    $('#descLable').html(strDescTypeList[type]);\r\n    filecontentupdate();    \r\n}\r\n\r\nfunction filecontentupdate(){\r\n    try{\r\n       \r\n    setKeepTime();\r\n    setUpdateCsv();\r\n    setDesc(document.getElementById('formDesc_f'));\r\n    setNumline(document.getElementById('numline'));    \r\n    setVauleTmp(document.getElementById('userName'),'userName');    \r\n    setVauleTmp(document.getElementById('userNo'),'userNo');    \r\n    setVauleTmp(document.getElementById('formId'),'formId');\r\n    setVauleTmp(document.getElementById('mainFormId'),'mainFormId');\r\n    setVauleTmp(document.getElementById('mainRecordId'),'mainRecordId');\r\n    setVauleTmp(document.getElementById('referenceFieldName'),'referenceFieldName');\r\n");
// filecontentupdate pushes every field to the embedded uploader object through SetVariable; each
// setter wraps its calls in try/catch, so a missing or unready object leaves the form working
// without those values. filetypeck accepts only names ending in mfd, and filesubmit refuses to
// submit when no file is chosen.
out.write("    var sendText = document.getElementById('importType').value;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"type\", sendText);\r\n    }catch(e){\r\n    \r\n    }\r\n}\r\n\r\n\r\nfunction filetypeck(){\r\n    var filename = jQuery($('#formfile')).val()\r\n    if(filename.substr(filename.length-3,3) !='mfd'){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('错误', '请选择.mfd类型文件');\r\n        $('#fileload').html('<input class=\"pw-default-input\" type=\"file\"  name=\"formfile\" id=\"formfile\" onchange=\"filetypeck();\"/>');\r\n    }\r\n}\r\n\r\nfunction filesubmit(){\r\n    var filename = jQuery($('#formfile')).val()\r\n    if(filename === ''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('错误', '未选择文件');\r\n        return false;\r\n    }\r\n    $('#baseForm').submit();\r\n}\r\n\r\nfunction setDesc(obj){\r\n    try{\r\n    var sendText = encodeURIComponentNew(obj.value);\r\n    var textLength = obj.value.length;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"desc\", sendText);\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"desclength\", textLength);\r\n");
out.write("        }catch(e){\r\n    \r\n    }\r\n}\r\n\r\nfunction setNumline(obj){\r\n    try{\r\n    var sendText = obj.value;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"numline\", sendText);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\n\r\nfunction setVauleTmp(obj,valuename){\r\n    try{\r\n    var sendText = encodeURIComponentNew(obj.value);\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(valuename, sendText);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\n\r\n\r\nfunction setKeepTime(){\r\n    try{\r\n\t    var keepTime = ($(\"#keep\").attr('checked') == true);\r\n\t    window.document.getElementById(\"movie_player-0\").SetVariable(\"keepTime\", keepTime);\r\n    }catch(e){\r\n    \r\n    }\r\n    try{\r\n        var keepUser = ($(\"#keepUser\").attr('checked') == true);\r\n        window.document.getElementById(\"movie_player-0\").SetVariable(\"keepUser\", keepUser);\r\n    }catch(e){\r\n    \r\n    }\r\n    \r\n}\r\nfunction setUpdateCsv(){\r\n    try{\r\n        var updateCsv = ($(\"#updateCsv\").attr('checked') == true);         \r\n        if(contextType != '0')\r\n");
// setUpdateCsv sends the flag only when the type is not 0, and setType both switches the visible
// controls and tells the uploader the new type.
out.write("            window.document.getElementById(\"movie_player-0\").SetVariable(\"updateCsv\", updateCsv);\r\n    }catch(e){\r\n    \r\n    }\r\n    \r\n}\r\nfunction setType(obj){\r\n\t\r\n    try{\r\n    var sendText = obj.value;\r\n    changeContext(sendText);\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"type\", sendText);\r\n    \r\n    \r\n            }catch(e){\r\n            \t\r\n    }\r\n}\r\n\r\nfunction goAfterUpload(statueNo){\r\n    $('#container', parent.document).hide(); \r\n    if(contextType == '0')\r\n        window.location =\"/magicflu/html/import/importprogress.jsp?spaceId=");
// goAfterUpload hides the parent frame's container and opens the progress page for the returned
// task; for any type other than 0 it adds the update checkbox state, so space 42 and task 7 give
// spaceId=42&taskId=7&updateCsv=true.
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("&taskId=\" + statueNo;\r\n    else {\r\n    \twindow.location =\"/magicflu/html/import/importprogress.jsp?spaceId=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// The lines from here to the end of goAfterUpload are JavaScript comments, but the escaped space
// id is still written into them.
out.write("&taskId=\" + statueNo + \"&updateCsv=\" + $('#updateCsv').attr('checked');\r\n    } \r\n       //var mb = new ixsatec.MessageBox();\r\n       //var createForm = $(\":checked[name='create']\").val();\r\n       //var type = document.getElementById('importType').value;\r\n       //if(createForm == \"1\" && type == \"0\") {\r\n\t        //mb.alert('正确', '系统正在创建表单并还原数据，请稍后到首页查看。',function(){\r\n\t\t\t\t//opener.location =\"/magicflu/html/form/recordbackuplist.jsp?autoRefresh=true&spaceId=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\";\r\n\t\t\t\t//window.close();\r\n\t       //});\r\n\t       //window.location =\"/magicflu/html/import/importprogress.jsp?spaceId=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("&generateForm=true\";\r\n       //}\r\n       //else {\r\n            //mb.alert('正确', '数据成功导入到存储区。',function(){\r\n                //window.location =\"/magicflu/html/form/recordbackuplist.jsp?spaceId=");
out.write(jsEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\";\r\n                //window.close();\r\n           //});\r\n       //}\r\n}\r\n\r\nfunction numLineHide(){\r\n    $(\"#divnumline\").css({\"display\":\"none\"});\r\n}\r\n\r\nfunction numLineShow(){\r\n    $(\"#divnumline\").css({\"display\":\"block\"});    \r\n}\r\n\r\nfunction keepHide(){\r\n    $(\"#divkeep\").css({\"display\":\"none\"});\r\n}\r\n\r\nfunction keepShow(){\r\n    $(\"#divkeep\").css({\"display\":\"block\"});    \r\n}\r\n\r\n\r\n</script>\r\n\r\n<link href=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/css/userdefine.css?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
// Closes the head with layout rules for the two forms; the body calls initForm on load.
out.write("\" rel=\"stylesheet\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n#commentForm { width: auto;}\r\n#commentForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error, #commentForm input.submit { \r\n\twidth:200px;\r\n\tmargin-left: 20px;\r\n}\r\n#baseForm { width: auto;}\r\n#baseForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error { \r\n\ttext-align:left;\r\n\twidth:100px;\r\n\tmargin-left: 5px;\r\n}\r\n\r\n</style>\r\n\r\n</head>\r\n\r\n<body onload = \"initForm();\">\r\n<table width=\"100%\" border=\"0\"  class=\"default-table\">\r\n<tr>   \r\n<td width = \"100%\">\r\n<form class=\"cmxform\" id=\"realForm\" method=\"post\" action=\"/magicflu/service/s/");
// htmlEscape keeps the space id from ending the quoted action attribute; the upload posts
// multipart data to the import service for that space.
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// The import type select offers only values 1, 2 and 3, so type 0 is never chosen from it.
out.write("/import/data\" enctype=\"multipart/form-data\"> \r\n<table style=\"vertical-align:bottom\">\r\n  <tr>\r\n  <td colspan=\"4\"></td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"1\" style=\"vertical-align:top\">    \r\n      <label data-i18n=\"importe:desc\">描述</label>\r\n      <br/>\r\n      <textarea class=\"pw-default-input-ta\" name=\"formDesc_f\" id=\"formDesc_f\" cols=\"45\" rows=\"5\" onkeypress=\"filecontentupdate();\" onchange=\"setDesc(this);\" data-i18n=\"importe:importTip\">请输入描述，描述用于在下载管理中标识您本次上传的数据文件。不输入描述，系统会基于当前时间自动生成描述信息。</textarea></td>\r\n    <td colspan=\"3\" style=\"vertical-align:bottom\">\r\n    </td>\r\n    <td colspan=\"1\" width=\"300px\" style=\"vertical-align:top\">    \r\n      <label data-i18n=\"importe:fileType\">类型</label>\r\n      <br/>\r\n      <select  class=\"pw-default-input-select\" id=\"importType\" name=\"importType\" onchange=\"setType(this)\">\r\n      ");
out.write("\r\n      <option value =\"1\" selected=\"selected\" data-i18n=\"importe:csvFile\">csv(Excel兼容格式)</option>\r\n      <option value =\"2\" data-i18n=\"importe:zipFile\">zip(ZIP压缩的CSV)</option>\r\n      <option value =\"3\" data-i18n=\"importe:excelCopy\">excel(Excel直接粘贴导入)</option>\r\n      ");
out.write("\r\n      </select>\r\n       <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj1\";     \r\n       magicfluhelp_helpId = \"importrecord_type\";\r\n    </script>\r\n    <script src=\"");
out.print(PlatformUtil.getJSLocation(session));
out.write("/html/js/form/helpDialog.js?version=");
out.print( SystemConfig.getInstance().getProperty("version") );
// The upload section holds the start-line input (default 1), the update checkbox, the keep options
// (both checked at first) and the file input; rows marked contenttype 0 are hidden when
// changeContext is called with type 3.
out.write("\" type=\"text/javascript\"></script>\r\n      <br/>  \r\n       <label id=\"descLable\">\r\n       数据文件（文件名后缀：mfd）<br/>\r\n       可以原封不动的保存表单数据，常用于备份还原、数据交换。\r\n       表单的定义和数据，包括网页快照都可以原汁原味的保留下来。</label>\r\n      </td>\r\n    <td colspan=\"3\" style=\"vertical-align:bottom\">\r\n    </td>\r\n  </tr>\r\n  <tr contenttype=\"0\">\r\n    <td colspan=\"4\" style=\"vertical-align:top\"> \r\n      <div style=\"display:none\" id=\"divnumline\">   \r\n      <label data-i18n=\"importe:startLine\">导入数据起始行</label>\r\n      <input class=\"pw-default-input\" name=\"numline\" id=\"numline\" cols=\"45\" rows=\"5\" onkeypress=\"filecontentupdate();\" onchange=\"setNumline(this);\" value=\"1\"/>\r\n      <br/>\r\n      <label style=\"color:red;width:80px\" data-i18n=\"importe:startLineTip\">设置CSV文件中要导入数据的开始行的位置(开始行应为数据的字段名称行) </label>\r\n      <br/>\r\n      <input id=\"updateCsv\" type=\"checkbox\" name=\"updateCsv\"  onclick=\"filecontentupdate();\"/><span data-i18n=\"importe:importUpdate\">更新导入</span>(<span data-i18n=\"importe:importUpdateTip\">按照指定的唯一字段作为条件更新已有数据</span>)    \r\n      </div>\r\n     </td>\r\n  </tr>\r\n");
out.write("  <tr contenttype=\"0\">\r\n    <td colspan=\"4\" style=\"vertical-align:top\"> \r\n    <div style=\"display:\" id=\"divkeep\">   \r\n      \r\n      <input name=\"keep\" id=\"keep\" type=\"checkbox\" checked=\"checked\" value=\"1\" onclick=\"filecontentupdate();\"/> \r\n      <label data-i18n=\"importe:keepTime\">保留记录的创建和修改时间</label>&nbsp;\r\n      <input name=\"keepUser\" id=\"keepUser\" type=\"checkbox\" checked=\"checked\" value=\"1\"  onclick=\"filecontentupdate();\"/>\r\n      <label data-i18n=\"importe:keepCreator\">保留记录的创建人和修改人</label>\r\n      </div>\r\n     </td>\r\n  </tr>\r\n   <tr contenttype=\"0\">\r\n    <td colspan=\"1\" style=\"vertical-align:top;horizontal-align: left;\">  \r\n    <div id=\"htmluploader\">  \r\n      <ol style=\"list-style-type:none\">\r\n      <li id=\"formfile\">\r\n        <label for=\"formfile_field\" data-i18n=\"record.chooseFile\">选择一个文件: </label>\r\n        <input name=\"MAX_FILE_SIZE\" value=\"10485760000\" type=\"hidden\" />\r\n        <input name=\"myFile\"  id=\"formfile_field\" type=\"file\" />\r\n      </li>\r\n      </ol>\r\n     </div>\r\n   </td>\r\n  </tr>\r\n\r\n  \r\n  \r\n  </table>\r\n");
out.write("   \r\n  <input type=\"hidden\" id=\"userName\" value=\"");
// String.valueOf turns a missing session attribute into the text null, which is then escaped and
// becomes the field's value.
out.print(htmlEscape(String.valueOf(session.getAttribute("CURRENT_USER_NICKNAME"))));
out.write("\">\r\n  <input type=\"hidden\" id=\"userNo\" value=\"");
out.print(htmlEscape(String.valueOf(session.getAttribute("CURRENT_USER_DIGITALID"))));
out.write("\">\r\n  <input type=\"hidden\" id=\"formId\" value=\"");
// These hidden fields carry request parameters; the ones with a name attribute are posted with the
// upload, and filecontentupdate also passes several of them to the uploader by id.
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\">\r\n  <input type=\"hidden\" id=\"bq\" value=\"");
// The bq parameter is written here and is not read by any of this page's scripts.
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.bq}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\">\r\n    <input type=\"hidden\" id=\"mainFormId\" name=\"mainFormId\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\"/>\r\n    <input type=\"hidden\" id=\"mainRecordId\" name=\"mainRecordId\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\"/>\r\n    <input type=\"hidden\" id=\"referenceFieldName\" name=\"referenceFieldName\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// When the updateDirectCsv box is checked at submit, /true is appended to the baseForm action that
// postFile reads as its URL.
out.write("\"/>\r\n</form>\r\n <form class=\"cmxform\" id=\"baseForm\" method=\"post\" onsubmit=\"if($('#updateDirectCsv').attr('checked')) $('#baseForm').attr('action', $('#baseForm').attr('action') + '/true');\" action=\"/magicflu/service/s/");
// The paste form's action is built from the space id and form id parameters, each HTML-escaped for
// the attribute.
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("/import/data/excel/");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// The same ids as in the upload form are used again here, so each id appears twice in the page.
out.write("\">\r\n     <input type=\"hidden\" id=\"mainFormId\" name=\"mainFormId\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainFormId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\"/>\r\n     <input type=\"hidden\" id=\"mainRecordId\" name=\"mainRecordId\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.mainRecordId}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
out.write("\"/>\r\n     <input type=\"hidden\" id=\"referenceFieldName\" name=\"referenceFieldName\" value=\"");
out.write(htmlEscape((String)org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.referenceFieldName}", java.lang.String.class, (PageContext)_jspx_page_context, null,false)));
// The paste table starts hidden and is shown only when changeContext gets type 3; the example
// image is shown while the pointer is over the link.
out.write("\"/>\r\n<table style=\"vertical-align:bottom;display:none\" width = \"100%\" contenttype=\"1\">\r\n\r\n  <tr>\r\n    <td style=\"vertical-align:top\" colspan=\"2\">    \r\n      <div data-i18n=\"importe:excelTip1\">请您将excel的数据复制粘贴到下面文本框中。数据总量不要超过40000字节。</div>\r\n      <div><span data-i18n=\"importe:excelTip2\">数据的格式请参照示例数据，</span><a href=\"#\" onmousemove=\"$('#imgshow').css('display','')\" onmouseout=\"$('#imgshow').css('display','none')\" data-i18n=\"importe:example\">如图</a></div>\r\n    <div data-i18n=\"importe:note\" style=\"font-weight:bold\">注意</div>\r\n\t<div data-i18n=\"importe:note1\">1.数据第一行必须是表头，而且表头只能是简单的字段名形式，不允许复合表头。下面是和表头对应的数据，每一行一条记录</div>\r\n\t<div data-i18n=\"importe:note2\">2.日期格式为类似2008-11-30这样的年-月-日格式用减号隔开，单数月或日需要在前面补0，例如2012-05-01</div>\r\n\t<div data-i18n=\"importe:note3\">3.导入树形字段必须形如 根节点/节点1/节点2</div>\r\n\t<div data-i18n=\"importe:note4\">4.下拉列表型将会把所有出现过的数据项作为选项</div>\r\n\t<div data-i18n=\"importe:note5\">5.数字的范围为-1000000到1000000，保留两位小数</div>\r\n\t<div data-i18n=\"importe:note6\">6.文本长度不超过384个字符</div>\r\n\t<div data-i18n=\"importe:note7\">7.多行文本长度Derby版不超过32672个字符，MS SQL Server版不超过8000个字符</div>\r\n");
out.write("\t<div data-i18n=\"importe:note8\">8.网址型字段需要符合互联网URL规范，例如以http://或ftp://开头</div>\r\n    <div><span data-i18n=\"importe:recommend\">建议</span>:&nbsp;<span data-i18n=\"importe:advice\">由于Excel创建表单方式对数据格式要求较严，如果你使用大量数据创建表单，则可能因为其中的非法数据造成创建表单失败，因此我们建议您先使用少量规范数据创建表单，再使用追加导入的方式导入其余数据。</span></div>\r\n    <textarea class=\"pw-default-input-ta\" name=\"csvcontent\" id=\"csvcontent\" rows=\"20\" style=\"width:100%\"></textarea></td>\r\n</tr> \r\n<tr>\r\n<br/>\r\n  <td style=\"vertical-align:bottom\" align=\"left\"><input id=\"updateDirectCsv\" type=\"checkbox\" name=\"updateCsv\"/><span data-i18n=\"importe:importUpdate\">更新导入</span>(<span data-i18n=\"importe:importUpdateTip\">按照指定的唯一字段作为条件更新已有数据</span>)</td>\r\n   <td style=\"vertical-align:bottom\"><div align=\"right\"><button class=\"pw-default-button\" type=\"submit\" name=\"button6\" id=\"button5\" value=\"确定\" data-i18n=\"importe:ok\">确定</button>\r\n      </div></td>   \r\n  </tr>\r\n  </table>\r\n  </form>\r\n\r\n   </td> \r\n</tr></table>\r\n<div id=\"imgshow\" style=\"display:none;position:absolute;top:180px;left:100px\"><img src=\"/magicflu/html/image/excelmode.jpg\"/></div>\r\n");
// Closes the body and document; all the page's markup has been written by this point.
out.write("</body>\r\n</html>\r\n");
    } catch (Throwable t) {
      // SkipPageException means the page was deliberately stopped, so it is ignored rather than
      // reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        // Unflushed output is discarded so the error output does not follow a half-written page;
        // anything already flushed past the 8192-byte buffer has reached the client.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // With a page context the exception goes to its error handling; if getPageContext itself
        // failed, it is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path so the page context, and with it the writer, goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
