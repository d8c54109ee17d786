/*
 * Serves an HTML page for managing the user groups of one space, whose id comes from the spaceId
 * request parameter. _jspService first reads the SecurityContext stored in the session. A user who
 * is neither a super admin nor an admin of that space gets only a short alert script, and the
 * method returns. Otherwise it streams a fixed page, splicing server values between literal
 * chunks: a resource prefix and version on every CSS and script URL, the spaceId in every service
 * URL, and a group filter chosen by role. The browser script in that page then loads groups,
 * members and users from the service and sends group and member changes back.
 */
package org.apache.jsp.html.priviledge;

import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

/**
 * The container calls _jspInit once and then _jspService for each request; the static factory
 * hands out each request's page context and takes it back afterwards.
 */
public final class authority_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared by all instances; it supplies the page context at the start of each request and
   * receives it back in the finally block.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Returned as is by getDependants; no line of this class assigns it.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  /**
   * Set once per instance by _jspInit, from the servlet's config and its context.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Hands back the static dependency map directly.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once, before any request is served; it looks up the EL expression factory for this web
   * application and the instance manager for this servlet's config.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  /**
   * All output goes through the page context's buffered JspWriter, so the error path below can
   * still discard a page that has been only partly written.
   */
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
      // Set before the page context and its writer exist and before any write, so the Chinese text
      // in the page is encoded as UTF-8.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments give no error page URL, require a session (one is created if absent), ask
      // for an 8192-character buffer and turn on automatic flushing when that buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // The page context was requested with a session, so the check below can read attributes from
      // it.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

	// The SecurityContext is fetched from the session once for each test. A super admin passes the
	// first test; anyone else must be an admin of the space named by spaceId. If the attribute is
	// absent, calling isSuperAdmin on null throws, and the catch block below takes over.
	if(!((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin() 
			&& !((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isAdmin(request.getParameter("spaceId"))) {
	
      // A refused user receives nothing but this script, which raises an alert and then closes the
      // window.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权管理用户组\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      // Returning from inside the try still runs the finally block, so the page context is
      // released on this path too.
      return;

	}

      // Opens with the HTML 4.01 doctype and a UTF-8 meta tag that matches the content type set
      // above.
      out.write("\r\n\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>用户和组</title>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Each stylesheet and script URL is built from the prefix returned by
      // PlatformUtil.getJSLocation, a fixed path and a version query parameter read from
      // SystemConfig. Changing the configured version therefore changes every URL, so browsers
      // fetch fresh files instead of cached copies.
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
      // The emitted initPage runs on body load. It sets up i18next for the messagebox namespace
      // with synchronous resource loading and points the pager at the space's authorities feed. It
      // also wires the user filter, which rebuilds allUsers from the users array cached by
      // loadAllUers: a blank filter shows every entry, and any other filter shows only entries
      // whose text contains it as a substring.
      out.write("\"></script>\r\n<script type=\"text/javascript\">\r\n//定义分页对象\r\nvar pager = new Ixsatec.Pager();\r\nfunction initPage() {    \r\n/*\n\t$(\"#waitHolder\").ajaxStart(function(){\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t    msg.wait(); \r\n\t});\r\n\t$(\"#waitHolder\").ajaxStop(function(){\r\n\t    jdiclose();\r\n\t});\r\n\t*/\n\tvar option = {            \n            getAsync: false,\n            ns: { \n                namespaces: ['messagebox'], \n                defaultNs: 'messagebox'\n            },\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\n        };\n    i18n.init(option, function(t) {\n        $(\".nav\").i18n();\n    });\n    pager.baseUrl = \"/magicflu/service/s/");
      // The spaceId parameter is evaluated as an EL expression and passed through
      // priviledge_jsp.escapeJs before it lands inside a JavaScript string literal; every later
      // service URL and spaceId element in the script is built the same way.
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("/authorities/feed?\";\r\n    ");

    // The role only changes the filter expression sent with the feed request: a super admin gets
    // the notin form over several type ids, and a space admin gets the single-type eq form. This
    // test reads the session's SecurityContext once more.
    if(((SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin()) {

      out.write("\r\n    pager.bq = \"(typeId,notin,2,3,5,6)\";\r\n    ");

    }
    else {

      out.write("\r\n    pager.bq = \"(typeId,eq,1)\";\r\n    ");

    }

      // The pager gets pageSize -1, a name-ascending order and refreshPage as its callback.
      // refreshPage renders the feed into the groups list and compares totalCount as text. Any
      // value other than the string '0' selects the first group, loads it and shows the member
      // controls. A feed with no totalCount element yields '' and so also counts as non-empty.
      out.write("\r\n    pager.refreshPage = refreshPage;\r\n    pager.pagaType = 'authorities';\r\n    pager.pageSize = -1;\r\n    pager.orderBy = ['(name,orderby,asc)']\r\n    pager.load();\n    $('#userFilter').keyup(function() {\n    \t$('#allUsers').clearAll();\n    \tvar filter = $(this).val();\n        if($.trim(filter).length == 0) {                    \n            for(var i = 0; i < users.length; i ++) {\n                $('#allUsers').append($('<option/>').attr('id', users[i].id).text(users[i].text));\n            }\n            \n            return;\n        }\n        \n        for(var i = 0; i < users.length; i ++) {\n            if(users[i].text.indexOf(filter) > -1)\n                $('#allUsers').append($('<option/>').attr('id', users[i].id).text(users[i].text));\n        }\n    });\r\n}\nvar users = [];\r\nvar render = new Ixsatec.ResultRenderJ();\r\nrender.renderTo = 'groups';\r\n//定义分页时刷新回调函数\r\nfunction refreshPage(data) {\r\n    render.xmlDoc = data;\r\n    render.render();\r\n    var totalRecords = $(\"feed > totalCount\", data).text();\r\n");
      // loadGroup first switches back to the read-only view through showMemberBlock, puts back the
      // same #(...) template option the users markup declares, and reads the selected group's id.
      // Its GET is synchronous. The success handler fills the name and description, renders the
      // members, selects the first one, then calls loadAllUers with the same id before closing the
      // wait box. Both lists are therefore filled by the time loadGroup returns.
      out.write("    \r\n    if(totalRecords != '0') {\r\n        \r\n        $('#groups').children(':first').attr('selected','selected')\r\n        loadGroup();\r\n        $('div[name=\"memberBlock\"]').show();\n        $('div[id=memberBtn]').show();\r\n    }\r\n    else {    \r\n        $('div[name=\"memberBlock\"]').hide();\n        $('div[id=memberBtn]').hide();\r\n    }\r\n    //调整高度    \r\n    //$('#userGroupFrame',parent.document).css(\"height\", $(document).height()+20);\r\n}\r\nfunction loadGroup() {\r\n    showMemberBlock();\r\n    $('#users').html('<option id=\"#(id)\">#(name)</option>');\r\n    var grpId = $(\"select[id='groups'] option:selected\").attr('id');\r\n    //$(\"#waitHolder\").ajaxStart(function(){\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.wait(); \r\n    //});\r\n    //$(\"#waitHolder\").ajaxStop(function(){\r\n        //jdiclose();\r\n    //});\r\n    var options = {\r\n         url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      // loadAllUers fetches the space's user feed for the group id, also synchronously. It then
      // rebuilds the cached users array from the freshly rendered options, so the filter always
      // works on the latest list, and selects the first user.
      out.write("/authorities/' + grpId,\r\n         type: \"GET\",\r\n         async: false,\r\n         success: function(data, textStatus) {\r\n            $('#groupName').val($('entry > content > authority > name', data).text());\r\n            $('#groupDesc').val($('entry > content > authority > description', data).text());\r\n            \r\n            var render = new Ixsatec.ResultRenderJ();\r\n            render.renderTo = 'users';\r\n            render.xmlDoc = data;\r\n            render.render();\n            try {\r\n            $('#users').children(':first').attr('selected','selected');\n            }\n            catch(e) {\n            }\n            loadAllUers(grpId);\r\n            jdiclose();\r\n         }\r\n     };  \r\n        \r\n     $.ajax(options);\r\n}\nfunction loadAllUers(grpId) {\n    $('#allUsers').html('<option id=\"#(account)\">#(xname)(#(account))</option>');    \n    var options = {\n         url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      // addGroup opens the edit block with empty, enabled fields and hides the member list;
      // showMemberBlock undoes this. The selector *[id="memberBtn"] matches every element carrying
      // that id, whereas #memberBtn would match only the first, and the page has several.
      out.write("/users/feed?bq=(name,orderby,asc)&start=0&limit=-1&groupId=' + grpId,\n         type: \"GET\",\n         async: false,\n         success: function(data, textStatus) {                        \n            var render = new Ixsatec.ResultRenderJ();\n            render.renderTo = 'allUsers';\n            render.xmlDoc = data;\n            render.render();\n            users = [];\n            $('#allUsers > option').each(function() {                     \n                users.push({id: $(this).attr('id'),text: $(this).text()});\n            });\n            try {\n            $('#allUsers').children(':first').attr('selected','selected');\n            }\n            catch(e) {}            \n         }\n     };  \n        \n     $.ajax(options);\n}\r\nfunction addGroup() {\r\n    $('div[name=\"memberBlock\"]').show();\r\n    $('*[name=\"groupBlock\"]').show();\r\n    $('#users').hide();\r\n    $('*[id=\"memberBtn\"]').hide();\r\n    $('#groupName').val('');\r\n    $('#groupDesc').val('');\r\n    $('#groupName').removeAttr('disabled');\r\n    $('#groupDesc').removeAttr('disabled');\r\n");
      // saveItem POSTs the XML string with processData false, so jQuery sends the body unchanged
      // instead of encoding it as form data, and it reads the reply as text. On success a new
      // group option is appended and selected and loadGroup is scheduled; otherwise a member
      // option is appended and selected. On failure it shows the text of the info element in the
      // response XML.
      out.write("    $('#groupName').focus();\n    $('#userTip').hide();\r\n    \r\n}\r\nfunction showMemberBlock() {\r\n    $('*[name=\"groupBlock\"]').hide();\r\n    $('#users').show();\r\n    $('*[id=\"memberBtn\"]').show();\r\n    $('#groupName').val('');\r\n    $('#groupDesc').val('');\r\n    $('#groupName').attr('disabled', 'disabled');    \r\n    $('#groupDesc').attr('disabled', 'disabled');  \r\n    $('#userTip').show();\r\n}\r\nfunction saveItem(xml, id, value, isGroup) {\r\n    var msg = new ixsatec.MessageBox();\r\n    msg.waitpost();\r\n          \r\n    var options = {\r\n        url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("/authorities',\r\n        type: \"POST\",\r\n        async: true,\r\n        data: xml,\r\n        processData : false,\r\n        dataType : 'text',\r\n        success: function(data, textStatus) {\r\n            jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            //msg.alert('提示', '保存成功',function(){\r\n               if(isGroup) {\r\n\t               $('#groups').append('<option id=\"' + id + '\">' + value + '</option>');\r\n\t               try {\r\n\t               \r\n                   \r\n\t               $('#groups').children(':last').attr('selected','selected');\r\n\t               \r\n\t               \r\n\t               }\r\n\t               catch(e) {\r\n\t               }\r\n\t               //兼容IE6\r\n\t               setTimeout(loadGroup, 100);\r\n\t               //loadGroup();\r\n               }\r\n               else {\r\n                    \r\n                   $('#users').append('<option id=\"' + id + '\">' + value + '</option>');\r\n                   $('#users').children(':selected').removeAttr('selected');\r\n                   try {\r\n");
      // saveGroup builds an entry with a fresh UUID, the form's name and description, authLevel
      // 100, parentId 0, typeId 1 and the spaceId. The blank-name check runs after the XML is
      // built but before anything is sent, so a name of only spaces posts nothing.
      out.write("                   $('#users').children(':last').attr('selected','selected');\r\n                   }\r\n                   catch(e) {\r\n                   }\r\n               }\r\n            //});\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n}\r\nfunction saveGroup() {    \r\n    var id = new UUID();\r\n    var xml = '<entry><id>' + id + '</id><content type=\"xml\"><authority>';\r\n    xml += '<name>' + $('#groupName').val() + '</name>';\r\n    xml += '<description>' + $('#groupDesc').val() + '</description>'; \r\n    xml += '<authLevel>100</authLevel>'; \r\n    xml += '<parentId>0</parentId>'; \r\n    xml += '<typeId>1</typeId>';\r\n    xml += '<spaceId>");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      // addMembers PUTs the whole selected group back with a members list holding each selected
      // user. In each member's name, &, < and " are replaced by entities so the text fits inside
      // the name attribute. The group's description is sent empty. On success the group reloads
      // and the filter is cleared; with no user selected, it only shows an alert.
      out.write("</spaceId>';\r\n    xml += '</authority></content></entry>';\n    if($.trim($('#groupName').val()) == '') {\n    \tvar msg = new ixsatec.MessageBox();\n        msg.alert('错误', '组名不能为空');\n        return;\n    }\r\n    saveItem(xml, id, $('#groupName').val(), true);\r\n}\r\n\nfunction addMembers() {\n\tvar grpId = $(\"select[id='groups'] option:selected\").attr('id');\n\tvar grpName = $(\"select[id='groups'] option:selected\").text();\n    if($(\"select[id='allUsers'] option:selected\").length > 0) {        \n    \tvar xml = '<entry><id>' + grpId + '</id><content type=\"xml\"><authority>';\n        xml += '<name>' + grpName + '</name>';\n        xml += '<description></description>'; \n        xml += '<authLevel>100</authLevel>'; \n        xml += '<parentId>0</parentId>'; \n        xml += '<typeId>1</typeId>';\n        xml += '<spaceId>");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("</spaceId>';\n        xml += '<members>';\n        $(\"select[id='allUsers'] option:selected\").each(function() {\n            xml += '<member id=\"' + $(this).attr('id') + '\" name=\"' + $(this).text().replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/\"/g, '&quot;') + '\"/>';\n        });\n        xml += '</members>';\n        xml += '</authority></content></entry>';\n             \n        var options = {\n            url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      // deleteMembers joins the selected member ids with commas, keeping a trailing comma: ids a
      // and b become 'a,b,' appended to the authorities URL of the DELETE. On success the
      // selection moves up one place, for example from index 3 to 2, or stays at 0 if the first
      // member was selected, and then loadGroup reloads the lists.
      out.write("/authorities/' + grpId,\n            type: \"PUT\",\n            async: false,\n            data: xml,\n            processData : false,\n            dataType : 'text',\n            success: function(data, textStatus) {\n                loadGroup();\n                $('#userFilter').val('');\n            },\n            error: function(request, textStatus, errorThrown) {                \n                var msg = new ixsatec.MessageBox();\n                msg.alert('错误', $('info', request.responseXML).text());\n            }\n        };\n        //提交\n        $.ajax(options);\n    }\n    else {\n        var msg = new ixsatec.MessageBox();\n        msg.alert('错误', '请选择要添加的用户');\n    }\n}\n\r\nfunction deleteMembers() {\r\n    if($('select[id=\"users\"] > option:selected').length < 1) {\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.alert('提示', '请选择要删除的成员');\r\n        return;\r\n    }\r\n    var id = '';\r\n    $('select[id=\"users\"] > option:selected').each(function() {\r\n        id += $(this).attr('id') + ',';\r\n    });\r\n    \r\n    var options = {\r\n");
      out.write("        url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("/authorities/' + id,\r\n        type: \"DELETE\",\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n            var users = document.getElementById('users');\r\n            var nextSelected = null;\r\n            if(users.selectedIndex == 0) {\r\n                nextSelected = 0;\r\n            }\r\n            else {\r\n                nextSelected = users.selectedIndex - 1;\r\n            }\r\n            $(\"select[id='users'] > option:selected\").remove();\r\n            users.selectedIndex = nextSelected;\n            loadGroup();\n            $('#userFilter').val('');\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n}\r\nfunction deleteGroup() {\r\n    if($('select[id=\"groups\"] > option:selected').length < 1) {\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.alert('提示', '请选择要删除的组');\r\n        return;\r\n");
      // deleteGroup refuses the group with id '1' before any request is made. After a delete, the
      // selection keeps its index unless the last option was selected. With five options and index
      // 2 selected, index 2 then points at what was the fourth option. With index 4 selected it
      // becomes 3, the new last option.
      out.write("    }\r\n    \r\n    var id = $('select[id=\"groups\"] > option:selected').attr('id');\r\n    if(id == '1') {\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.alert('提示', '不能删除管理员组');\r\n        return;\r\n    }\r\n    var options = {\r\n        url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      // modifyGroup refuses id '1' and opens the edit block. It replaces the save button's onclick
      // with a closure that PUTs the edited entry, with parentId 2 rather than the 0 used by
      // saveGroup, to that group's URL. On success the closure renames the option whose element id
      // equals the group id, hides the edit block and sets onclick back to saveGroup, so the next
      // save creates a group again. On error the closure stays attached.
      out.write("/authorities/' + id,\r\n        type: \"DELETE\",\r\n        async: false,\r\n        success: function(data, textStatus) {\r\n            var groups = document.getElementById('groups');\r\n            var nextSelected = null;\r\n            if(groups.selectedIndex < groups.options.length - 1) {\r\n                nextSelected = groups.selectedIndex;\r\n            }\r\n            else {\r\n                nextSelected = groups.options.length - 2;\r\n            }\r\n            $(\"select[id='groups'] option:selected\").remove();\r\n            groups.selectedIndex = nextSelected;\r\n            loadGroup();\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n}\r\n\r\nfunction modifyGroup() {\r\n    var id = $('select[id=\"groups\"] > option:selected').attr('id');\r\n    if(id == '1') {\r\n        var msg = new ixsatec.MessageBox();\r\n        msg.alert('提示', '不能修改管理员组');\r\n");
      out.write("        return;\r\n    }\r\n    $('*[name=\"groupBlock\"]').show();\r\n    $('#users').hide();\n    $('#userTip').hide();\r\n    $('*[id=\"memberBtn\"]').hide();\r\n    $('#groupName').removeAttr('disabled');\r\n    $('#groupDesc').removeAttr('disabled');\r\n    $('#groupName').focus();\r\n    document.getElementById('saveBtn').onclick = function() {\r\n        var id = $('select[id=\"groups\"] option:selected').attr('id');\r\n\t    var xml = '<entry><id>' + id + '</id><content type=\"xml\"><authority>';\r\n\t    xml += '<name>' + $('#groupName').val() + '</name>';\r\n\t    xml += '<description>' + $('#groupDesc').val() + '</description>'; \r\n\t    xml += '<authLevel>100</authLevel>'; \r\n\t    xml += '<parentId>2</parentId>'; \r\n\t    xml += '<typeId>1</typeId>';\r\n\t    xml += '<spaceId>");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("</spaceId>';\r\n\t    xml += '</authority></content></entry>';\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t    msg.waitpost();\r\n\t          \r\n\t    var options = {\r\n\t        url: '/magicflu/service/s/");
      out.write(priviledge_jsp.escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, true)));
      out.write("/authorities/' + id,\r\n\t        type: \"PUT\",\r\n\t        async: true,\r\n\t        data: xml,\r\n\t        processData : false,\r\n\t        dataType : 'text',\r\n\t        success: function(data, textStatus) {\r\n\t            jdiclose();\r\n\t            var msg = new ixsatec.MessageBox();\r\n\t            //msg.alert('提示', '保存成功',function(){\r\n\t               $('*[name=\"groupBlock\"]').hide();\r\n\t\t\t\t    $('#users').show();\r\n\t\t\t\t    $('*[id=\"memberBtn\"]').show();\n\t\t\t\t    $('#userTip').show();\r\n\t\t\t\t    $('#' + id).html($('#groupName').val());\r\n\t\t\t\t    $('#groupName').attr('disabled', 'disabled');    \r\n\t\t\t\t    $('#groupDesc').attr('disabled', 'disabled'); \r\n\t\t\t\t    document.getElementById('saveBtn').onclick = saveGroup; \r\n\t            //});\r\n\t        },\r\n\t        error: function(request, textStatus, errorThrown) {\r\n\t            jdiclose();\r\n\t            var msg = new ixsatec.MessageBox();\r\n\t            msg.alert('错误', $('info', request.responseXML).text());\r\n\t        }\r\n\t    };\r\n\t    //提交\r\n\t    $.ajax(options);\r\n\t    \r\n    };\r\n}\r\n\r\n</script>\n");
      // The body's onload starts initPage once the markup exists. Each help snippet assigns the
      // two help globals just before its own include of helpDialog.js, so the two includes see
      // different values.
      out.write("</head>\n<body onload=\"javascript:initPage();\">\n组：<script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj\";     \r\n       magicfluhelp_helpId = \"authority_group\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The groups list holds a repeat attribute and a #(...) template option that the renderer
      // fills from the feed entries; changing the selection calls loadGroup. Its onclick attribute
      // on saveBtn is what modifyGroup overrides and later restores.
      out.write("\" type=\"text/javascript\"></script>\r\n<br>\r\n<table border=\"0\" class=\"default-table\">\r\n<tr>\r\n<td style=\"vertical-align:bottom\">\n<br>\r\n<select class=\"pw-default-input-select\" id=\"groups\" size=\"15\" style=\" width : 300px;\" repeat=\"feed > entry\" onchange=\"javascript:loadGroup();\">\r\n<option id=\"#(id)\">#(content > authority > name)</option>\r\n</select>\r\n</td>\r\n<td style=\"vertical-align:bottom\">\r\n<div name=\"memberBlock\">\r\n组名称：<input class=\"pw-default-input\"  type=\"text\" value=\"\" id=\"groupName\" disabled>&nbsp;<span name=\"groupBlock\" style=\"color:red;display:none\">*</span>\r\n<br>\r\n组描述：<input class=\"pw-default-input\" type=\"text\" value=\"\" style=\" width : 200px;\" id=\"groupDesc\" disabled>\r\n<br>\r\n<div name=\"groupBlock\" style=\"display:none\">\r\n<input  class=\"pw-default-input\" id=\"saveBtn\" type=\"button\" value=\"保存\" onclick=\"javascript:saveGroup();\">\r\n</div>\r\n<span id=\"memberBtn\">成员：<script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj2\";     \r\n       magicfluhelp_helpId = \"authority_member\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // users and allUsers are multi-select lists with their own repeat paths. The add button puts
      // the selected allUsers entries into the group, and the delete button removes the selected
      // members. Several elements here share the id memberBtn, which is why the script selects
      // them by attribute.
      out.write("\" type=\"text/javascript\"></script></span>\r\n<br>\r\n<select class=\"pw-default-input-select\" id=\"users\" multiple=\"multiple\" size=\"10\" style=\" width : 300px;\" repeat=\"entry > content > authority > members > member\">\r\n<option id=\"#(id)\">#(name)</option>\r\n</select>\n\r\n</div>\r\n</td>\n<td align=\"center\">\n<div name=\"memberBlock\">\n<input class=\"pw-default-input\" id=\"memberBtn\" type=\"button\" value=\"&lt;&lt;添加\" onclick=\"javascript:addMembers();\"><br><br>\n<input class=\"pw-default-input\" id=\"memberBtn\" type=\"button\" value=\"删除&gt;&gt;\" onclick=\"javascript:deleteMembers();\">\n\n</div>\n</td>\n<td style=\"vertical-align:bottom\"><div id=\"memberBtn\">用户列表：<br>\n<input class=\"pw-default-input\" type=\"text\" id=\"userFilter\"><br>\n<select class=\"pw-default-input-select\" id=\"allUsers\" multiple=\"multiple\" size=\"10\" style=\" width : 300px;\" repeat=\"feed > entry > content > spaceuser\">\n<option id=\"#(account)\">#(xname)(#(account))</option>\n</select></div></td>\r\n</tr>\r\n<tr>\r\n<td colspan=\"3\">\r\n<input class=\"pw-default-input\"  type=\"button\" value=\"添加组\" onclick=\"javascript:addGroup();\">&nbsp;\r\n");
      // These three buttons start adding, deleting and editing a group; delete and edit act on
      // whichever group is selected in the groups list.
      out.write("<input class=\"pw-default-input\" type=\"button\" value=\"删除组\" onclick=\"javascript:deleteGroup();\">&nbsp;\r\n<input class=\"pw-default-input\" type=\"button\" value=\"修改组\" onclick=\"javascript:modifyGroup();\">\r\n</td>\r\n<td>&nbsp;</td>\r\n</tr>\r\n</table>\r\n<br>\r\n\r\n<div id=\"waitHolder\" style=\"display:none\">\r\n</div>\n</body>\n</html>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page quietly, with no error handling.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // A buffer size of 0 means an unbuffered writer, which has nothing to clear. Otherwise the
        // partial page is discarded so the error output does not follow half a page. An
        // IOException raised while clearing is ignored.
        if (out != null && out.getBufferSize() != 0)
          try {
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // When a page context exists, it handles the error itself. If getPageContext failed, the
        // throwable is wrapped in a ServletException and thrown instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every exit, including the access-denied return and any exception, and hands the
      // page context back to the factory even if it is still null.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
