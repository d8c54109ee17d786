/*
 * Serves the page for managing the members of one space, named by the spaceId request parameter.
 * The container calls _jspInit once, then _jspService for each request, which first checks the
 * session's security context and, if access is allowed, writes HTML with stylesheet and script
 * links plus inline JavaScript. That script loads the space's members and the full user list by
 * synchronous GET requests, filters both lists as the user types, and adds or removes members by
 * sending an XML entry. The spaceId value feeds both the permission check and, after escapeJs, the
 * script's quoted URLs and XML.
 */
package org.apache.jsp.html.priviledge;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.runtime.PageContextImpl;

public final class spaceUser_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by every instance of the page; it hands out a page context at the start of each request
   * and takes it back in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Reports the static map of dependant resources, which stays null unless something assigns it.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once before any request is served, reading the EL expression factory from the application
   * context and the instance manager for this servlet's configuration.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * The page holds no resources of its own, so nothing is released when it is taken out of
   * service.
   */
  public void _jspDestroy() {
  }

  // Escapes a value for output inside a quoted JavaScript string literal in a script block.
  private static java.lang.String escapeJs(java.lang.String value) {
    // Null passes straight through, so a missing parameter yields null rather than an empty
    // string.
    if (value == null) return null;
    // Output is at least as long as the input, so the input length is the starting capacity.
    java.lang.StringBuilder sb = new java.lang.StringBuilder(value.length());
    // Each character is mapped on its own and never looked at again, so inserted backslashes are
    // not escaped a second time; for example a'b becomes a\'b.
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '&': sb.append("\\u0026"); break;
        // A raw carriage return or line feed would end the quoted literal, so both are written as
        // escape sequences.
        case '\r': sb.append("\\r"); break;
        case '\n': sb.append("\\n"); break;
        // All other characters, including non-ASCII text, are copied unchanged.
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Runs for each request, writing the whole response through the page context's buffered writer.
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
      response.setContentType("text/html; charset=UTF-8");
      // Arguments mean no error page, a session is required, an 8192-character buffer and
      // automatic flushing when it fills.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Line breaks left between the page directives and the first markup.
      out.write("\r\n\r\n");

      // Access is granted to a super admin, or to an admin of the space given by the spaceId
      // parameter. The same session attribute is read twice, once for each test.
      if (!((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin() && !((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isAdmin(request.getParameter("spaceId"))) {
        // A refused user gets only a script that shows an alert and closes the window. The return
        // skips all page markup, but the finally block still releases the page context.
        out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权管理用户组\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
        return;
      }
      // Begins the HTML document and head, declaring UTF-8 to match the content type set above.
      out.write("\r\n\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>用户和组</title>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Each resource URL is the script location taken from the session, then the file path, then
      // a version query from the system configuration. With a location of /app and version 5 this
      // gives /app/html/css/cmxform.css?version=5, so a new version value produces new URLs and
      // browsers fetch fresh copies.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.dimensions.pack.js?version=");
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
      out.write("/html/js/uuid.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Pagerapp.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ResultRenderJ.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // initPage sets up i18next for the messagebox namespace, loads both lists, then attaches
      // keyup filters. Each filter empties its select and rebuilds it from the cached array. A
      // blank or whitespace-only filter restores every entry, and otherwise indexOf keeps entries
      // whose text contains the typed text, case-sensitively.
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\n\r\nfunction initPage() {\n\tvar option = {            \n            getAsync: false,\n            ns: { \n                namespaces: ['messagebox'], \n                defaultNs: 'messagebox'\n            },\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\n        };\n    i18n.init(option, function(t) {\n        $(\".nav\").i18n();\n    });\n\tloadSpaceUsers();\n\tloadAllUsers();\n\t$('#spaceUserFilter').keyup(function() {\n        $('#spaceUsers').clearAll();\n        var filter = $(this).val();\n        if($.trim(filter).length == 0) {                    \n            for(var i = 0; i < spaceusers.length; i ++) {\n                $('#spaceUsers').append($('<option/>').attr('id', spaceusers[i].id).text(spaceusers[i].text));\n            }\n            \n            return;\n        }\n        \n        for(var i = 0; i < spaceusers.length; i ++) {\n            if(spaceusers[i].text.indexOf(filter) > -1)\n                $('#spaceUsers').append($('<option/>').attr('id', spaceusers[i].id).text(spaceusers[i].text));\n        }\n    });\n    $('#userFilter').keyup(function() {\n    \t$('#allUsers').clearAll();\n    \tvar filter = $(this).val();\n        if($.trim(filter).length == 0) {                    \n            for(var i = 0; i < users.length; i ++) {\n                $('#allUsers').append($('<option/>').attr('id', users[i].id).text(users[i].text));\n            }\n            \n            return;\n        }\n        \n        for(var i = 0; i < users.length; i ++) {\n            if(users[i].text.indexOf(filter) > -1)\n                $('#allUsers').append($('<option/>').attr('id', users[i].id).text(users[i].text));\n        }\n    });\r\n}\n");
      // Page-wide caches of id and text pairs, filled by the two loaders and read by the filters,
      // so filtering never sends a request.
      out.write("var users = [];\n");
      out.write("var spaceusers = [];\r\n");
      out.write("\n");
      // loadAllUsers resets the select to its placeholder template, which ResultRenderJ fills from
      // the returned feed. start=0 with limit=-1 asks for the whole list in one response.
      out.write("function loadAllUsers() {\n    $('#allUsers').html('<option id=\"#(id)\">#(content > user > xname)(#(content > user > account))</option>');    \n    var options = {\n         url: '/magicflu/service/users/feed?bq=(name,orderby,asc)&start=0&limit=-1&spaceId=");
      // The parameter is read through EL and escaped because it is placed inside a single-quoted
      // JavaScript string.
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      // Once rendered, the options are copied into users so the filter has the full list, and the
      // first option is selected. The request is synchronous, so initPage continues only after the
      // list is filled.
      out.write("',\n         type: \"GET\",\n         async: false,\n         success: function(data, textStatus) {                        \n            var render = new Ixsatec.ResultRenderJ();\n            render.renderTo = 'allUsers';\n            render.xmlDoc = data;\n            render.render();\n            users = [];\n            $('#allUsers > option').each(function() {                     \n                users.push({id: $(this).attr('id'),text: $(this).text()});\n            });\n            try {\n            $('#allUsers').children(':first').attr('selected','selected');\n            }\n            catch(e) {}            \n         }\n     };  \n        \n     $.ajax(options);\n}\r\n\r\n");
      // loadSpaceUsers follows the same steps for the space's own member feed, using userId rather
      // than id as the option id.
      out.write("function loadSpaceUsers() {\n    $('#spaceUsers').html('<option id=\"#(userId)\">#(xname)(#(account))</option>');    \n    var options = {\n         url: '/magicflu/service/s/");
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      // addMembers sends nothing and shows a message box when no user is selected. Otherwise it
      // builds an entry holding the space id and one member element per selected option.
      out.write("/users/feed?start=0&limit=-1',\n         type: \"GET\",\n         async: false,\n         success: function(data, textStatus) {                        \n            var render = new Ixsatec.ResultRenderJ();\n            render.renderTo = 'spaceUsers';\n            render.xmlDoc = data;\n            render.render();\n            spaceusers = [];\n            $('#spaceUsers > option').each(function() {\n                spaceusers.push({id: $(this).attr('id'),text: $(this).text()});\n            });\n            try {\n            $('#spaceUsers').children(':first').attr('selected','selected');\n            }\n            catch(e) {}            \n         }\n     };  \n        \n     $.ajax(options);\n}\n\nfunction addMembers() {\n    if($(\"select[id='allUsers'] option:selected\").length > 0) {        \n    \tvar xml = '<entry><content type=\"xml\"><spaceuser>';        \n        xml += '<spaceId>");
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      // Member names are made XML-safe by turning &, < and " into entities. The & replacement
      // comes first so the & of the later entities is not replaced again.
      out.write("</spaceId>';\n        xml += '<members>';\n        $(\"select[id='allUsers'] option:selected\").each(function() {\n            xml += '<member id=\"' + $(this).attr('id') + '\" name=\"' + $(this).text().replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/\"/g, '&quot;') + '\"/>';\n        });\n        xml += '</members>';\n        xml += '</spaceuser></content></entry>';\n             \n        var options = {\n            url: '/magicflu/service/s/");
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      // On success both lists are reloaded and both filters cleared, so the two views show the
      // server state. On failure the text of the info element in the XML response is shown.
      out.write("/users',\n            type: \"POST\",\n            async: false,\n            data: xml,\n            processData : false,\n            dataType : 'text',\n            success: function(data, textStatus) {\n                loadSpaceUsers();\n                loadAllUsers();\n                $('#userFilter').val('');\n                $('#spaceUserFilter').val('');                \n            },\n            error: function(request, textStatus, errorThrown) {                \n                var msg = new ixsatec.MessageBox();\n                msg.alert('错误', $('info', request.responseXML).text());\n            }\n        };\n        //提交\n        $.ajax(options);\n    }\n    else {\n        var msg = new ixsatec.MessageBox();\n        msg.alert('错误', '请选择要添加的用户');\n    }\n}\n\r\n");
      // deleteMembers stops with a message when no space member is selected. Otherwise it builds
      // the same XML shape from the selected members.
      out.write("function deleteMembers() {\r\n    if($('select[id=\"spaceUsers\"] > option:selected').length < 1) {\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.alert('提示', '请选择要删除的成员');\r\n        return;\r\n    }\n    var xml = '<entry><content type=\"xml\"><spaceuser>';        \n    xml += '<spaceId>");
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      out.write("</spaceId>';\n    xml += '<members>';\n    $(\"select[id='spaceUsers'] option:selected\").each(function() {\n        xml += '<member id=\"' + $(this).attr('id') + '\" name=\"' + $(this).text().replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/\"/g, '&quot;') + '\"/>';\n    });\n    xml += '</members>';\n    xml += '</spaceuser></content></entry>';    \r\n    \r\n    var options = {\r\n        url: '/magicflu/service/s/");
      out.write(escapeJs((java.lang.String) PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, _jspx_page_context, null, false)));
      // Same reload-and-clear and error handling as addMembers, but sent as a DELETE with the XML
      // as the request body.
      out.write("/users',\r\n        type: \"DELETE\",\n        data: xml,\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n        \tloadSpaceUsers();\n            loadAllUsers();\n            $('#userFilter').val('');\n            $('#spaceUserFilter').val('');           \r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n}\r\n\r\n");
      // The body's onload runs initPage. Each select's repeat attribute and template option tell
      // ResultRenderJ which feed entries to repeat and which fields to put in the placeholders.
      out.write("</script>\n</head>\n<body onload=\"javascript:initPage();\">\n\r\n<table border=\"0\" class=\"default-table\">\r\n<tr>\r\n<td style=\"vertical-align:top;\" width=\"20%\">\r\n<div>\r\n空间成员：\r\n<br>\n<input class=\"pw-default-input\" type=\"text\" id=\"spaceUserFilter\">\n<br>\r\n<select class=\"pw-default-input-select\" id=\"spaceUsers\" multiple=\"multiple\" size=\"20\" style=\" width : 300px;\" repeat=\"feed > entry > content > spaceuser\">\r\n<option id=\"#(userId)\">#(xname)(#(account))</option>\r\n</select>\n\r\n</div>\r\n</td>\n<td align=\"center\" width=\"10%\">\n");
      // The add button moves selected users from the right-hand list into the space, and the
      // delete button removes selected members from it.
      out.write("<div>\n<input class=\"pw-default-input\" id=\"memberBtn\" type=\"button\" value=\"&lt;&lt;添加\" onclick=\"javascript:addMembers();\"><br><br>\n<input class=\"pw-default-input\" id=\"memberBtn\" type=\"button\" value=\"删除&gt;&gt;\" onclick=\"javascript:deleteMembers();\">\n\n</div>\n</td>\n<td style=\"vertical-align:top;width:350px\"><div>用户列表：<br>\n<input class=\"pw-default-input\" type=\"text\" id=\"userFilter\"><br>\n<select class=\"pw-default-input-select\" id=\"allUsers\" multiple=\"multiple\" size=\"20\" style=\" width : 300px;\" repeat=\"feed > entry\">\n<option id=\"#(id)\">#(content > user > xname)(#(content > user > account))</option>\n</select></div></td>\r\n</tr>\r\n</table>\r\n<br>\r\n<div id=\"waitHolder\" style=\"display:none\">\r\n</div>\n</body>\n</html>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page without error handling. Any other error clears unsent
      // buffered output so that partial markup is not sent.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // With a page context, the error goes to its page-exception handling. Without one, meaning
        // the failure came before the context was obtained, it is wrapped in a ServletException.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early return for refused users, so each page context
      // obtained is handed back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
