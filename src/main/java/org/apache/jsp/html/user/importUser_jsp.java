/*
 * Serves the page on which a super administrator imports users from an uploaded CSV file. Each
 * request first reads the SecurityContext kept in the session under the login filter's key. A user
 * who is not a super admin gets only a script that shows an alert and closes the window. Otherwise
 * the page writes an HTML head whose linked scripts and stylesheets all come from the session's
 * asset location with the configured version appended. It then writes inline scripts that set up
 * the CSV uploader and poll the server for import progress, and finally the upload form. The page
 * context obtained at the start is released on every exit path.
 */
package org.apache.jsp.html.user;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;

/**
 * The Jasper base class sends each request to _jspService, and calls _jspInit and _jspDestroy when
 * the servlet starts and stops.
 */
public final class importUser_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * One factory shared by all requests: it hands out and takes back the per-request PageContext,
   * and supplies the application context read in _jspInit.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Maps the files this page depends on to their timestamps; nothing in this class assigns it, so
   * getDependants returns null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Expression-language factory and object-instance manager for this servlet, both looked up once
   * in _jspInit rather than per request.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once at servlet initialisation, before any request reaches _jspService, so both fields
   * come from the servlet's own config.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  /**
   * Handles one request: obtain the page context, enforce the super-admin check, then stream the
   * import page. Any failure goes to the catch below, and the finally releases the page context.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    // Declared before the try so that the catch and finally can reach them; _jspx_page_context
    // stays null if getPageContext fails, and the error path checks for that.
    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      // Must come before the writer is created, or the UTF-8 charset would not apply to the
      // Chinese text written below.
      response.setContentType("text/html; charset=UTF-8");
      // Arguments: no error page, a session is required (so one is created if absent), an
      // 8192-byte buffer, and auto-flush on. Output shorter than the buffer stays unsent, which
      // lets the catch block discard it.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      // Kept apart from out so that the error path can return to the page's own writer.
      _jspx_out = out;


      out.write("\r\n\r\n\r\n");
      // The cast assumes the session holds a SecurityContext. If the attribute is absent, the cast
      // yields null and isSuperAdmin throws a NullPointerException, which the catch block below
      // receives.
      if(!((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin()){
      // Non-admins receive only this script: an alert saying they may not import users, then
      // window.close(). No HTML document is written for them.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权导入用户\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      // Returning inside the try still runs the finally block, so the page context is released for
      // rejected requests too.
      return;
      }
      // From here, each linked asset URL joins two values: the session-dependent location from
      // PlatformUtil.getJSLocation, and the configured version as a query parameter. For example,
      // with location /static and version 3, the first script becomes
      // /static/html/js/jquery-1.2.6.pack.js?version=3, so changing the version changes every
      // asset URL at once.
      out.write("\r\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\r\n<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n<title>导入用户</title>\r\n\r\n<script src=\"");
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
      out.write("/html/js/jquery.timers.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/coding.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // utf8 turns a JavaScript string into one character per UTF-8 byte. It drops lone low
      // surrogates and merges a high surrogate with the low one after it into a single code point.
      // encodeURIComponentNew keeps ASCII letters, digits, '_' and '-', and writes every other
      // byte as %XX. Example: 'é' is 0xE9, which is below 0x800, so utf8 yields
      // 0xC0+(0xE9>>6)=0xC3 and 0x80+(0xE9&0x3F)=0xA9, giving %C3%A9.
      out.write("\"></script>\r\n\r\n<script language=\"JavaScript\" charset=\"utf-8\">   \r\n<!--   \r\nfunction   utf8(wide)   {   \r\n      var c,s;   \r\n      var enc = \"\";   \r\n      var i = 0;   \r\n      while(i<wide.length)   {   \r\n          c= wide.charCodeAt(i++);   \r\n          // handle UTF-16 surrogates   \r\n          if(c>=0xDC00 && c<0xE000){\r\n              continue; \r\n          }\r\n            \r\n          if(c>=0xD800 && c<0xDC00)   {   \r\n              if(i>=wide.length){\r\n                  continue;\r\n              }   \r\n              s= wide.charCodeAt(i++);   \r\n              if(s<0xDC00 || c>=0xDE00){\r\n                  continue;\r\n              }\r\n              c= ((c-0xD800)<<10)+(s-0xDC00)+0x10000;   \r\n          }   \r\n          // output value   \r\n          if(c<0x80){\r\n              enc += String.fromCharCode(c);\r\n          }   \r\n          else if(c<0x800){\r\n              enc += String.fromCharCode(0xC0+(c>>6),0x80+(c&0x3F));\r\n          } \r\n          else if(c<0x10000){\r\n              enc += String.fromCharCode(0xE0+(c>>12),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n");
      // toHex takes one byte value from 0 to 255 and returns two uppercase hex digits, so 0xA9
      // gives 'A9'. initForm runs on body load; it loads the messagebox translation namespace
      // synchronously (getAsync false) from the fixed /magicflu locales path, then translates
      // elements of class nav.
      out.write("          } \r\n          else{\r\n              enc += String.fromCharCode(0xF0+(c>>18),0x80+(c>>12&0x3F),0x80+(c>>6&0x3F),0x80+(c&0x3F));\r\n          }\r\n      } \r\n      return enc;   \r\n}   \r\n    \r\nvar hexchars = \"0123456789ABCDEF\";   \r\n    \r\nfunction toHex(n){   \r\n      return hexchars.charAt(n>>4)+hexchars.charAt(n&0xF);   \r\n}   \r\n    \r\nvar okURIchars = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-\";   \r\n    \r\nfunction encodeURIComponentNew(s)   { \r\n    //alert(s);\r\n      var s = utf8(s);   \r\n      var c;   \r\n      var enc = \"\";   \r\n      for(var i=0;i<s.length;i++)   {   \r\n          if(okURIchars.indexOf(s.charAt(i))==-1)   \r\n              enc+=\"%\"+toHex(s.charCodeAt(i));   \r\n          else   \r\n              enc+=s.charAt(i);   \r\n      }\r\n    // document.write(enc);   \r\n      return enc;   \r\n}   \r\n//   -->   \r\n</script>\r\n\r\n\r\n\r\n<script type=\"text/javascript\">\r\n\r\nfunction initForm(){\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n");
      // initForm appends ';jsessionid=' plus the JSESSIONID cookie to realForm's action, so the
      // upload request also names the session in its URL. It then makes the #formfile item a
      // jqUploader limited to *.csv. filecontentupdate copies the asSpaceUser checkbox state into
      // the embedded movie_player-0 through SetVariable, and alerts any error instead of letting
      // it propagate.
      out.write("                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });    \r\n    $('#realForm').attr('action',  $('#realForm').attr('action') + ';jsessionid=' + $.cookie('JSESSIONID'));\r\n    \r\n    $('#formfile').jqUploader({\r\n    background:'E8FBFF',\r\n    barColor:'0000FF',\r\n    allowedExt:'*.csv',\r\n    allowedExtDescr: 'CSV文件(*.csv)',\r\n    validFileMessage: '点击上传开始',\r\n    endMessage: '上传成功',\r\n    hideSubmit: false\r\n    });\r\n    \r\n}\r\n\r\nfunction filesubmit(){\r\n    var filename = jQuery($('#formfile')).val()\r\n    if(filename === ''){\r\n        var mb = new ixsatec.MessageBox();\r\n        mb.alert('错误', '未选择文件');\r\n        return false;\r\n    }\r\n    $('#baseForm').submit();\r\n}\r\n\r\nfunction filecontentupdate() {\r\n\ttry{\r\n        var asSpaceUser = ($(\"#asSpaceUser\").attr('checked') == true);\r\n        window.document.getElementById(\"movie_player-0\").SetVariable(\"asSpaceUser\", asSpaceUser);\r\n");
      // goAfterUpload swaps the upload box for the result area, then every 2000 ms sends a
      // synchronous GET to the import progress service. The reply is split on '#MF#': MFNULL parts
      // are skipped, MFOVER stops the timer and appends the completion line, and any other part is
      // appended as a line. Example: 'row 1 added#MF#MFNULL#MF#MFOVER' appends 'row 1 added',
      // skips the marker, then ends polling. A failed request is ignored, so polling goes on.
      out.write("    }catch(e){\r\n        alert(e);\r\n    }\r\n}\r\n\r\nfunction goAfterUpload(statueNo){\r\n\t$('#htmluploader').hide();\r\n\t//$('#progressBar').show();\r\n\t$('#result').show();\r\n\t$(\"#timer\").everyTime(2000, function(i) {\r\n        var options = {\r\n            url: '/magicflu/service/users/importe/progress',\r\n            type: \"GET\",\r\n            async: false,\r\n            success: function(data, textStatus) {\r\n               var infos = data.split('#MF#');\r\n               for(var i = 0; i < infos.length; i ++) {\r\n            \t   if(infos[i] == 'MFNULL') continue;\r\n            \t   else if(infos[i] == 'MFOVER') {\r\n            \t\t   $(\"#timer\").stopTime();\r\n            \t\t   $('#result').append('<div>导入完成</div>');\r\n            \t\t   break;\r\n            \t   }\r\n            \t   $('#result').append('<div>' + infos[i] + '</div>');\r\n               }\r\n            },\r\n            error: function(data, textStatus) {\r\n                \r\n            }\r\n        }; \r\n        \r\n        $.ajax(options);\r\n    },0,true);\r\n}\r\n\r\nfunction refreshParent() {\r\n");
      // refreshParent runs when this page unloads and reloads the window that opened it.
      out.write("\topener.location.reload();\r\n}\r\n</script>\r\n\r\n<link href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The body's onload and onunload hooks call initForm and refreshParent. realForm posts
      // multipart data to the user import service, using the action that initForm extends with the
      // session id.
      out.write("\" rel=\"stylesheet\" type=\"text/css\" />\r\n\r\n<style type=\"text/css\">\r\n#commentForm { width: auto;}\r\n#commentForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error, #commentForm input.submit { \r\nwidth:200px;\r\nmargin-left: 20px;\r\n\t}\r\n#baseForm { width: auto;}\r\n#baseForm label { width: 75px; font-size: 12px}\r\n#commentForm label.error { \r\ntext-align:left;\r\nwidth:100px;\r\nmargin-left: 5px;\r\n}\r\n\r\n</style>\r\n\r\n</head>\r\n\r\n<body onload = \"initForm();\" onunload=\"refreshParent();\" style=\"margin-top:1px\">\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"pw-head\">\r\n   <tr  class=\"pw-head\">\r\n\t<td  class=\"pw-head\"><div align=left ><span >导入用户</span></div></td>\r\n\t<td  class=\"pw-head\"><div align=right ><a href=\"#\" class=\"pw-img-link\" ></a><a href=\"#\" class=\"pw-img-link\"></a></div></td>\r\n </tr>\r\n</table>\r\n\r\n\r\n<table width=\"100%\" border=\"0\"  class=\"default-table\">\r\n<tr>   \r\n<td width = \"100%\">\r\n<form class=\"cmxform\" id=\"realForm\" method=\"post\" action=\"/magicflu/service/users/importe/data\" enctype=\"multipart/form-data\"> \r\n<table style=\"vertical-align:bottom\">\r\n");
      // Instructions shown to the user: the accepted CSV layout, the allowed account characters, a
      // default password equal to the account, a required name, and that an existing account is
      // updated rather than duplicated. The asSpaceUser checkbox is posted with the form when
      // checked, as well as being passed to the movie.
      out.write("  <tr>\r\n  <td colspan=\"2\"></td>\r\n  </tr>\r\n  <tr>\r\n    \r\n  </tr>\r\n  <tr>\r\n  <td colspan=\"2\" style=\"vertical-align:top\"> \r\n  1 支持如下格式的CSV文件<br/>\r\n  <img src=\"example.jpg\"></img><br/>\r\n  2 帐号只能包含英文字母和数字 可以.ext结尾<br/>\r\n  3 密码默认和帐号相同<br/>\r\n  4 姓名不能为空<br/>\r\n  5 账号不能重复，已经存在的账号将根据账号更新账号基本信息<br/>\r\n  </td>\r\n  </tr>\r\n  <tr>\r\n    <td colspan=\"2\" style=\"vertical-align:top\">     \r\n     </td>\r\n  </tr>\r\n   <tr>\r\n    <td align=\"left\" style=\"vertical-align:top;horizontal-align: left;\">  \r\n    <div id=\"htmluploader\">  \r\n      <ol>\r\n      <li id=\"formfile\">\r\n        <label for=\"formfile_field\">选择一个文件: </label>\r\n        <input name=\"MAX_FILE_SIZE\" value=\"10485760000\" type=\"hidden\" />\r\n        <input name=\"myFile\"  id=\"formfile_field\" type=\"file\" />        \r\n      </li>\r\n      </ol>\r\n     </div>\r\n     <div>\r\n     同时添加为所有空间用户<input id=\"asSpaceUser\" name=\"asSpaceUser\" type=\"checkbox\" onclick=\"filecontentupdate();\"/>\r\n     </div>\r\n     <div><img id=\"progressBar\" src=\"/magicflu/html/image/loader.gif\" style=\"display:none\"></img></div>\r\n");
      // #result starts hidden, holding only a start line, and is where goAfterUpload appends
      // progress. #timer is the hidden element the polling timer is bound to. The submit button is
      // rendered hidden.
      out.write("     <br/>\r\n     <div id=\"result\" style=\"width:400px;height:300px;overflow:auto;display:none;color:red\"><div>开始导入</div></div>\r\n     <div id=\"timer\" style=\"display:none\"></div>\r\n     </td>\r\n     <td>\r\n     <input type=\"hidden\" id=\"formUpload\" name=\"formUpload\" value=\"false\"/>\r\n     <input name=\"submit\" id=\"submit\" type=\"submit\" value=\"导入\" style=\"display:none\"/>\r\n   </td>\r\n  </tr>\r\n  <tr><td colspan=\"2\"></td></tr>\r\n  \r\n  </table>\r\n</form>\r\n   </td> \r\n</tr></table>\r\n</body>\r\n</html>\r\n");
    } catch(java.lang.Throwable t) {
      // SkipPageException means the page asked to stop rendering, so it is swallowed. Every other
      // throwable, including one from the permission check, goes to the page's error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Discards buffered output not yet sent, so error output does not follow half a page.
        // Output already flushed has reached the client and cannot be taken back. A buffer size of
        // 0 means unbuffered, with nothing to clear.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // When no page context exists because getPageContext itself failed, the throwable is
        // wrapped in a ServletException for the container instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including the early return for non-admins and any exception path, so
      // the page context is always handed back to the shared factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
