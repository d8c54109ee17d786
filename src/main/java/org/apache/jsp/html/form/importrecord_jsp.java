/*
 * Serves the data-import page for a space: it first checks the caller's rights for the spaceId
 * request parameter and, if they are refused, writes only a script that shows an alert and closes
 * the window. Otherwise it writes an HTML page whose script and stylesheet URLs are built from
 * PlatformUtil.getJSLocation plus a version query value. The page's inline JavaScript drives a
 * file uploader, an import-type selector and a multipart form posting to the space's import/data
 * service. Request parameters reach the page through EL evaluation and pass through escapeJs or
 * escapeHtml, depending on whether they land in script strings or in HTML attributes.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

/**
 * JSP page servlet: the container calls _jspInit once, then _jspService per request; all
 * per-request state lives in locals, so the only instance fields are the two set up at init.
 */
public final class importrecord_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared, stateless factory used both to obtain each request's PageContext and to release it in
   * the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Both fields are filled in _jspInit from the servlet config, so they are only valid after the
   * container has initialised the servlet.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request; getServletConfig must already be available here, which is why
   * these lookups are not done in a field initialiser.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a quoted JavaScript string literal.
  private static java.lang.String escapeJs(java.lang.String value) {
    // Null passes straight through; callers here hand in EL results coerced to String, and EL
    // coerces a missing parameter to an empty string rather than null.
    if (value == null) {
      return null;
    }
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20
          || c == '\u2028' || c == '\u2029') {
        // String.format pads to four hex digits, which fits because a char never exceeds 0xFFFF;
        // characters outside the BMP arrive as two surrogate chars, and each is left as is unless
        // it matches a listed case.
        sb.append(java.lang.String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Escapes a value for use inside an HTML attribute.
  private static java.lang.String escapeHtml(java.lang.String value) {
    if (value == null) {
      return null;
    }
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
   * Builds the whole response in one pass: set the content type, obtain the page context and
   * writer, run the permission check, then stream the page as literal chunks interleaved with
   * computed values.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    javax.servlet.http.HttpSession session = null;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Set before the writer is obtained so that the UTF-8 charset applies to everything written,
      // including the Chinese literals.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments: no error page URL, session required, an 8192-character buffer and auto-flush
      // on; the buffer is what lets the catch block discard partial output.
      final javax.servlet.jsp.PageContext pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      // Because the page context was requested with a session, this yields a session object that
      // the permission check and the later attribute reads rely on.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n\r\n");

// The spaceId parameter is passed as both the first and third argument with null between, together
// with two fixed integers and the SecurityContext stored in the session under
// LoginSecurityFilter's key.
if(!PriviledgeChecker.checkIgnoreCreator(request.getParameter("spaceId"), null, request.getParameter("spaceId"), 5, 12,(SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))){

      // The refusal response is a bare script with no HTML document around it, and it closes the
      // window after the alert.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权导入数据\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      // Returning here still runs the finally block, so the page context is released even on
      // refusal.
      return;

}

      // Each asset URL is getJSLocation(session) plus a path plus ?version= and the configured
      // version property, so a changed version value produces a new URL for every script and
      // stylesheet.
      out.write("\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n<title>上传数据文件</title>\r\n\r\n<script src=\"");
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
      out.write("/html/js/form/FormDesign.js?version=");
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
      out.write("/html/js/jquery.flash.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.jqUploader.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.cookie.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/coding.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // utf8 turns a UTF-16 string into one char per UTF-8 byte, combining a high/low surrogate
      // pair into one code point and skipping unpaired low surrogates. encodeURIComponentNew then
      // writes every byte outside okURIchars as %XX. For example é (0xE9) becomes bytes 0xC3 0xA9
      // and is sent as %C3%A9, while a space becomes %20.
      out.write("\" type=\"text/javascript\"></script>\r\n\r\n<script language=\"JavaScript\" charset=\"utf-8\">   \r\n<!--   \r\nfunction   utf8(wide)   {   \r\n      var c,s;   \r\n      var enc = \"\";   \r\n      var i = 0;   \r\n      while(i<wide.length)   {   \r\n          c= wide.charCodeAt(i++);   \r\n          // handle UTF-16 surrogates   \r\n          if(c>=0xDC00 && c<0xE000){\r\n              continue; \r\n          }\r\n            \r\n          if(c>=0xD800 && c<0xDC00)   {   \r\n              if(i>=wide.length){\r\n                  continue;\r\n              }   \r\n              s= wide.charCodeAt(i++);   \r\n              if(s<0xDC00 || c>=0xDE00){\r\n                  continue;\r\n              }\r\n              c= ((c-0xD800)<<10)+(s-0xDC00)+0x10000;   \r\n          }   \r\n          // output value   \r\n          if(c<0x80){\r\n              enc += String.fromCharCode(c);\r\n          }   \r\n          else if(c<0x800){\r\n              enc += String.fromCharCode(0xC0+(c>>6),0x80+(c&0x3F));\r\n          } \r\n          else if(c<0x10000){\r\n              enc += String.fromCharCode(0xE0+(c>>12),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n");
      out.write("          } \r\n          else{\r\n              enc += String.fromCharCode(0xF0+(c>>18),0x80+(c>>12&0x3F),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n          }\r\n      } \r\n      return enc;   \r\n}   \r\n    \r\nvar hexchars = \"0123456789ABCDEF\";   \r\n    \r\nfunction toHex(n){   \r\n      return hexchars.charAt(n>>4)+hexchars.charAt(n&0xF);   \r\n}   \r\n    \r\nvar okURIchars = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-\";   \r\n    \r\nfunction encodeURIComponentNew(s)   { \r\n    //alert(s);\r\n      var s = utf8(s);   \r\n      var c;   \r\n      var enc = \"\";   \r\n      for(var i=0;i<s.length;i++)   {   \r\n          if(okURIchars.indexOf(s.charAt(i))==-1)   \r\n              enc+=\"%\"+toHex(s.charCodeAt(i));   \r\n          else   \r\n              enc+=s.charAt(i);   \r\n      }\r\n    // document.write(enc);   \r\n      return enc;   \r\n}   \r\n//   -->   \r\n</script>\r\n\r\n\r\n\r\n<script type=\"text/javascript\">\r\nformId = '");
      // fileId, msg and error are written into single-quoted JS strings, so they go through
      // escapeJs; a missing parameter yields '', which the msg != '' and error != '' checks in
      // initForm treat as nothing to show.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.fileId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\n\r\nmsg = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.msg}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\r\nerror = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.error}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // initForm runs from body onload. It loads translations and rewrites the description label,
      // shows msg and then navigates to main.jsp when msg is non-empty, and shows error when that
      // is non-empty. It then appends ;jsessionid= plus the JSESSIONID cookie to realForm's action
      // so the session id travels in the form's URL. Next it attaches the uploader for .mfd files
      // and finally calls changeContext with the preselected import type.
      out.write("';\r\nfunction initForm(){\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['record', 'messagebox', 'importe'], \r\n                defaultNs: 'record'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\"body\").i18n();\r\n        $('#descLable').html('<b>' + i18n.t('importe:datafile') + '</b><br/>' + i18n.t('importe:datafileDesc'));\r\n    });\r\n    if(msg !=''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('信息', msg,function(){\r\n          location = 'main.jsp';\r\n        });\r\n    }\r\n    if(error !=''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('信息', error);\r\n    }\r\n    \r\n    $('#realForm').attr('action',  $('#realForm').attr('action') + ';jsessionid=' + $.cookie('JSESSIONID'));\r\n    \r\n    $('#formfile').jqUploader({\r\n    background:'E8FBFF',\r\n    barColor:'0000FF',\r\n    allowedExt:'*.mfd',\r\n    allowedExtDescr: '数据文件(*.mfd)',\r\n");
      // changeContext hides the start-line row for types 0 and 3 and shows it otherwise. It
      // rebuilds the uploader markup, then looks up the extension and description by the type used
      // as an index. For example, type 2 selects *.zip and shows the start-line row.
      out.write("    validFileMessage: '点击上传开始',\r\n    endMessage: '上传成功',\r\n    hideSubmit: false\r\n    });\r\n    \r\n    document.getElementById('formDesc_f').select();\r\n    // 上传文件的类型和说明按预选的导入类型设定\r\n    changeContext($('#importType').val());\r\n}\r\n\r\nfunction changeContext(type)\r\n{\r\n    if(type == '0' || type == '3'){\r\n        numLineHide();\r\n        //createShow();\r\n    }else{\r\n        //createHide();\r\n        numLineShow();\r\n    }\r\n    var strHtml = '<ol><li id=\"formfile\"><label for=\"formfile_field\">' + i18n.t('record.chooseFile') + ': </label><input name=\"MAX_FILE_SIZE\" value=\"10485760000\" type=\"hidden\" /><input name=\"myFile\"  id=\"formfile_field\" type=\"file\" /></li></ol>';\r\n    $('#htmluploader').html(strHtml);\r\n    var strDescList = [];\r\n    strDescList[0] = '数据文件(*.mfd)';\r\n    strDescList[1] = '逗号分隔文件(*.csv)';\r\n    strDescList[2] = 'ZIP压缩的CSV(*.zip)';    \r\n    strDescList[3] = '超大数据文件(*.mfd)';\r\n    \r\n    var strExtList = [];\r\n    strExtList[0] = '*.mfd';\r\n    strExtList[1] = '*.csv';\r\n    strExtList[2] = '*.zip';    \r\n    strExtList[3] = '*.mfd';    \r\n    \r\n    var strDesc=strDescList[type];\r\n    \r\n    var numline = document.getElementById('numline').value;\r\n");
      // For any type other than 3, the uploader is reattached with the current start line, the
      // URI-encoded description and its length, the type and the create choice, and the plain
      // submit button stays hidden. Type 3 instead sets formUpload to true and shows the normal
      // submit button, so that prepare adds its extra query parameters.
      out.write("    var desc = encodeURIComponentNew(document.getElementById('formDesc_f').value);\r\n    var desclength = document.getElementById('formDesc_f').value.length;\r\n    var type = document.getElementById('importType').value;\r\n    var createForm = $(\":checked[name='create']\").val();\r\n    if(type != '3') {\r\n    \t$('#formUpload').val('false');\r\n    \t$('#submit').hide();\r\n\t    $('#formfile').jqUploader({\r\n\t\t    background:'E8FBFF',\r\n\t\t    barColor:'0000FF',\r\n\t\t    allowedExt:strExtList[type],\r\n\t\t    allowedExtDescr: strDesc,\r\n\t\t    validFileMessage: '点击上传开始',\r\n\t\t    endMessage: '上传成功',\r\n\t        numline_o :numline,\r\n\t        desc_o:desc,\r\n\t        desclength_o:desclength,\r\n\t        type_o:type,\r\n\t        createForm_o:createForm,\r\n\t\t    hideSubmit: false\r\n\t    });\r\n    }\r\n    else {\r\n    \t$('#formUpload').val('true');\r\n        $('#submit').show();\r\n    }\r\n    var strDescTypeList = [];\r\n    strDescTypeList[0] = '<b>' + i18n.t('importe:datafile') + '</b><br/>' + i18n.t('importe:datafileDesc');//'数据文件（文件名后缀：mfd）<br/>可以原封不动的保存表单数据，常用于备份还原、数据交换。表单的定义和数据，包括网页快照都可以原汁原味的保留下来。';\r\n");
      // filecontentupdate and the set* helpers push current field values into the uploader object
      // through SetVariable. Each wraps its calls in try/catch with an empty handler, so a missing
      // or not-yet-loaded uploader object never stops the page's other script.
      out.write("    strDescTypeList[1] = '<b>' + i18n.t('importe:csvFile') + '</b><br/>' + i18n.t('importe:csvDesc');//'CSV格式（文件名后缀：csv）<br/>您可以将已有的Excel文件另存为CSV文件，在Excel菜单中选择文件->另存为，保存类型选择CSV（逗号分隔）格式。数据必须有表头，表头名称和表单的字段名称是一致的。导入数据时，自动通过表头对应表单字段数据，和顺序无关。';\r\n    strDescTypeList[2] = '<b>' + i18n.t('importe:zipFile') + '</b><br/>' + i18n.t('importe:zipDesc');//'ZIP格式（文件名后缀：zip）<br/>ZIP压缩格式的CSV文件，通过把CSV文件压缩成标准ZIP格式得到，不支持RAR格式，只支持各种压缩率的标准ZIP格式，如果压缩包中有多重目录和多个文件，只导入找到的第一个CSV文件。';\r\n    strDescTypeList[3] = '<b>' + i18n.t('importe:bigFile') + '</b><br/>' + i18n.t('importe:bigFileDesc');\r\n    \r\n    $('#descLable').html(strDescTypeList[type]);\r\n    filecontentupdate();    \r\n}\r\n\r\nfunction filecontentupdate(){\r\n    try{\r\n    setCreateForm();\r\n    setDesc(document.getElementById('formDesc_f'));\r\n    setNumline(document.getElementById('numline'));    \r\n    setVauleTmp(document.getElementById('userName'),'userName');    \r\n    setVauleTmp(document.getElementById('userNo'),'userNo');    \r\n    var sendText = document.getElementById('importType').value;\r\n");
      // filetypeck accepts a name only when its last three characters are mfd, and on mismatch
      // replaces the file input with a fresh empty one; filesubmit refuses an empty file name
      // before submitting baseForm.
      out.write("    window.document.getElementById(\"movie_player-0\").SetVariable(\"type\", sendText);\r\n    }catch(e){\r\n    \r\n    }\r\n}\r\n\r\n\r\nfunction setVauleTmp(obj,valuename){\r\n    try{\r\n    var sendText = encodeURIComponentNew(obj.value);\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(valuename, sendText);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\n\r\nfunction filetypeck(){\r\n    var filename = jQuery($('#formfile')).val()\r\n    if(filename.substr(filename.length-3,3) !='mfd'){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('错误', '请选择.mfd类型文件');\r\n        $('#fileload').html('<input class=\"pw-default-input\" type=\"file\"  name=\"formfile\" id=\"formfile\" onchange=\"filetypeck();\"/>');\r\n    }\r\n}\r\n\r\nfunction filesubmit(){\r\n    var filename = jQuery($('#formfile')).val()\r\n    if(filename === ''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('错误', '未选择文件');\r\n        return false;\r\n    }\r\n    $('#baseForm').submit();\r\n}\r\n\r\nfunction setDesc(obj){\r\n    try{\r\n    var sendText = encodeURIComponentNew(obj.value);\r\n");
      // setType reads the value inside try but calls changeContext after it, so the layout still
      // changes even if pushing the type to the uploader fails. goAfterUpload receives the
      // upload's status number from the uploader.
      out.write("    var textLength = obj.value.length;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"desc\", sendText);\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"desclength\", textLength);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\n\r\nfunction setNumline(obj){\r\n    try{\r\n    var sendText = obj.value;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"numline\", sendText);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\nfunction setCreateForm(){\r\n    try{\r\n    var createForm = $(\":checked[name='create']\").val();\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"createForm\", createForm);\r\n        }catch(e){\r\n    \r\n    }\r\n}\r\nfunction setType(obj){\r\n    try{\r\n    var sendText = obj.value;\r\n    window.document.getElementById(\"movie_player-0\").SetVariable(\"type\", sendText);\r\n    \r\n            }catch(e){\r\n    \r\n    }\r\n    changeContext(sendText);\r\n}\r\n\r\nfunction goAfterUpload(statueNo){\r\n       var mb = new ixsatec.MessageBox();\r\n       var createForm = $(\":checked[name='create']\").val();\r\n");
      // Only the combination of create choice 1 and import type 0 goes to the import progress page
      // with generateForm=true and the status number as taskId; every other combination goes to
      // the record backup list for the space.
      out.write("       var type = document.getElementById('importType').value;\r\n       if(createForm == \"1\" && type == \"0\") {\r\n\t        //mb.alert('正确', '系统正在创建表单并还原数据，请稍后到首页查看。',function(){\r\n\t\t\t\t//opener.location =\"/magicflu/html/form/recordbackuplist.jsp?autoRefresh=true&spaceId=");
      // spaceId sits inside a double-quoted JS string here, so escapeJs keeps it from ending the
      // literal; the same applies to the later uses of spaceId in goAfterUpload and in postFile.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("\";\r\n\t\t\t\t//window.close();\r\n\t       //});\r\n\t       window.location =\"/magicflu/html/import/importprogress.jsp?spaceId=");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("&generateForm=true&taskId=\" + statueNo;\r\n       }\r\n       else {\r\n            //mb.alert('正确', '数据成功导入到存储区。',function(){\r\n                window.location =\"/magicflu/html/form/recordbackuplist.jsp?spaceId=");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // postFile does a synchronous GET on the space's forms feed, filtered by the current label
      // and limited to one entry, and reads totalCount from the XML reply. A count above zero
      // means a form with that label already exists and only shows a message; otherwise it copies
      // the description and label fields and submits realForm.
      out.write("\";\r\n                //window.close();\r\n           //});\r\n       }\r\n}\r\n\r\nfunction numLineHide(){\r\n    $(\"#divnumline\").css({\"display\":\"none\"});\r\n}\r\n\r\nfunction numLineShow(){\r\n    $(\"#divnumline\").css({\"display\":\"block\"});    \r\n}\r\n\r\n\r\nfunction postFile(){\r\n\r\n    var postpage = \"/magicflu/service/s/");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // prepare runs on submit and only acts when formUpload is 'true'. Because initForm already
      // added the session id, the resulting action looks like
      // .../import/data;jsessionid=X?areaDesc=text&formUpload=true&fileType=0.
      out.write("/forms/feed?start=0&limit=1&bq=(label,eq,\" + $(\"#formLabel\").attr('value') + \")\";\r\n       var options = {\r\n        url: postpage,\r\n        type: \"GET\",\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n              var totalRecords = $(\"feed > totalCount\", data).text();\r\n              var totalCount = parseInt(totalRecords);\r\n              if(totalCount > 0){\r\n                    var msg = new ixsatec.MessageBox();\r\n\t\t            msg.alert('提示', '该名称的表单已存在',function(){\t\t           \r\n\t\t            });                \r\n              }\r\n              else\r\n              {\r\n                $('#formDesc').attr('value', $('#formDesc_f').attr('value'));\r\n                $('#formLabel').attr('value', $('#formLabel_f').attr('value'));\r\n                $(\"#realForm\").submit();\r\n              }\r\n        }\r\n    };\r\n    //获取Form定义xml\r\n    $.ajax(options);\r\n\r\n}\r\n\r\nfunction prepare() {\r\n    if($('#formUpload').val() == 'true') {    \t\r\n    \t$('#realForm').attr('action', $('#realForm').attr('action') + '?areaDesc=' + $('#formDesc_f').val() + '&formUpload=true&fileType=0');\r\n");
      out.write("    }\r\n}\r\n</script>\r\n\r\n<link href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The body's onload starts initForm, so the uploader and translations are set up only after
      // the whole form below exists in the DOM.
      out.write("\" rel=\"stylesheet\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n#commentForm { width: auto;}\r\n#commentForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error, #commentForm input.submit { \r\nwidth:200px;\r\nmargin-left: 20px;\r\n\t}\r\n#baseForm { width: auto;}\r\n#baseForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error { \r\ntext-align:left;\r\nwidth:100px;\r\nmargin-left: 5px;\r\n}\r\n\r\n</style>\r\n\r\n</head>\r\n\r\n<body onload = \"initForm();\" style=\"margin-top:1px\">\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\"><div align=left ><span data-i18n=\"importe:uploadDatafile\">上传数据文件</span></div></td>\r\n\t<td  class=\"pw-head\"><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"default-table\">\r\n<tr>   \r\n<td width = \"100%\">\r\n<form class=\"cmxform\" id=\"realForm\" method=\"post\" action=\"/magicflu/service/s/");
      // spaceId lands inside the double-quoted action attribute, so it is escaped for HTML rather
      // than for JavaScript.
      out.write(escapeHtml((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      // Typing in the description or changing it resends it to the uploader, and changing the
      // import type goes through setType, which also re-lays the form via changeContext.
      out.write("/import/data\" enctype=\"multipart/form-data\" onsubmit=\"prepare();\"> \r\n<table style=\"vertical-align:bottom\">\r\n  <tr>\r\n  <td colspan=\"4\"></td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"1\" style=\"vertical-align:top\">    \r\n      <label data-i18n=\"importe:desc\">描述</label>\r\n      <br/>\r\n      <textarea class=\"pw-default-input-ta\" name=\"formDesc_f\" id=\"formDesc_f\" cols=\"45\" rows=\"5\" onkeypress=\"filecontentupdate();\" onchange=\"setDesc(this);\" data-i18n=\"importe:importTip\">请输入描述，描述用于在下载管理中标识您本次上传的数据文件。不输入描述，系统会基于当前时间自动生成描述信息。</textarea></td>\r\n    <td colspan=\"3\" style=\"vertical-align:bottom\">\r\n    </td>\r\n    <td colspan=\"1\" width=\"300px\" style=\"vertical-align:top\">    \r\n      <label data-i18n=\"importe:fileType\">类型</label>\r\n      <br/>\r\n      <select  class=\"pw-default-input-select\" id=\"importType\" name=\"importType\" onchange=\"setType(this)\">\r\n      ");
      out.write("\r\n      <option value =\"1\" selected=\"selected\" data-i18n=\"importe:csvFile\">csv(Excel兼容格式)</option>\r\n      <option value =\"2\" data-i18n=\"importe:zipFile\">zip(ZIP压缩的CSV)</option>\r\n      ");
      // The two help globals are assigned immediately before helpDialog.js is requested, so they
      // already exist when that script executes.
      out.write("\r\n      </select>\r\n       <script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj1\";     \r\n       magicfluhelp_helpId = \"importrecord_type\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The start-line field defaults to 1 and its row starts hidden until changeContext shows it;
      // of the two create radios, value 0 starts checked, and that value is what setCreateForm and
      // goAfterUpload read.
      out.write("\" type=\"text/javascript\"></script>\r\n      <br/>  \r\n       <label id=\"descLable\">\r\n       数据文件（文件名后缀：mfd）<br/>\r\n       可以原封不动的保存表单数据，常用于备份还原、数据交换。\r\n       表单的定义和数据，包括网页快照都可以原汁原味的保留下来。</label>\r\n      </td>\r\n    <td colspan=\"3\" style=\"vertical-align:bottom\">\r\n    </td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"4\" style=\"vertical-align:top\"> \r\n      <div style=\"display:none\" id=\"divnumline\">   \r\n      <label data-i18n=\"importe:startLine\">导入数据起始行</label>\r\n      <input class=\"pw-default-input\" name=\"numline\" id=\"numline\" cols=\"45\" rows=\"5\" onkeypress=\"filecontentupdate();\" onchange=\"setNumline(this);\" value=\"1\"/>\r\n      <br/>\r\n      <label style=\"color:red;width:80px\" data-i18n=\"importe:startLineTip\">设置CSV文件中要导入数据的开始行的位置(开始行应为数据的字段名称行) </label>\r\n      </div>\r\n     </td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"4\" style=\"vertical-align:top\"> \r\n    \r\n      <div style=\"display:none\" id=\"divcreate\">         \r\n      <input name=\"create\" id=\"create\" type=\"radio\"  value=\"1\"/> \r\n      <label data-i18n=\"importe:createForm\">新建表单并还原数据</label>     \r\n");
      out.write("      &nbsp;&nbsp;\r\n      <input name=\"create\" id=\"create\" type=\"radio\" value=\"0\" checked=\"checked\"/>\r\n      <label data-i18n=\"importe:justUpload\">仅上传到下载管理</label>\r\n      </div>\r\n     </td>\r\n  </tr>\r\n   <tr>\r\n    <td colspan=\"1\" style=\"vertical-align:top;horizontal-align: left;\">  \r\n    <div id=\"htmluploader\">  \r\n      <ol>\r\n      <li id=\"formfile\">\r\n        <label for=\"formfile_field\" data-i18n=\"record.chooseFile\">选择一个文件: </label>\r\n        <input name=\"MAX_FILE_SIZE\" value=\"10485760000\" type=\"hidden\" />\r\n        <input name=\"myFile\"  id=\"formfile_field\" type=\"file\" />        \r\n      </li>\r\n      </ol>\r\n     </div>\r\n     </td>\r\n     <td>\r\n     <input type=\"hidden\" id=\"formUpload\" name=\"formUpload\" value=\"false\">\r\n     <input name=\"submit\" id=\"submit\" type=\"submit\" value=\"上传\" style=\"display:none\"/>\r\n   </td>\r\n  </tr>\r\n  \r\n  \r\n  </table>\r\n  <input type=\"hidden\" id=\"userName\" value=\"");
      // String.valueOf turns an absent session attribute into the text null, and escapeHtml then
      // keeps the value inside the quoted value attribute; setVauleTmp later reads these hidden
      // fields by id.
      out.print( escapeHtml(java.lang.String.valueOf(session.getAttribute("CURRENT_USER_NICKNAME"))) );
      out.write("\">\r\n  <input type=\"hidden\" id=\"userNo\" value=\"");
      out.print( escapeHtml(java.lang.String.valueOf(session.getAttribute("CURRENT_USER_DIGITALID"))) );
      out.write("\">\r\n</form>\r\n   </td> \r\n</tr></table>\r\n</body>\r\n</html>\r\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException is allowed through silently. Any other failure first discards buffered,
      // unsent output, so the error handling does not append to a half-written page.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // When the page context was never created, no page-level handling is possible, so the
        // failure is rethrown wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit path, including the early return after a refused permission check, so
      // each page context obtained from the factory is handed back.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
