/*
 * Serves the page where an administrator edits a space's basic settings. Each request runs through
 * _jspService. It first turns away callers who are neither super administrator nor administrator
 * of the space named by the spaceId parameter. It then streams a fixed HTML page, filling in asset
 * locations, the admin flag and the spaceId from the session, the configuration and the request.
 * Every spaceId inserted into script text passes through escapeJs first. The page's own scripts
 * then load the space as XML from the spaces service, fill the form, and send edits back with a
 * PUT.
 */
package org.apache.jsp.html.space;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import javax.el.ExpressionFactory;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The container creates one instance and shares it across requests. Its only instance state is set
 * once in _jspInit, so concurrent requests share nothing mutable through this object.
 */
public final class baseinfo_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared factory that hands out and reclaims the per-request PageContext in _jspService.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Static map returned by getDependants. The container can use it to see which included resources
   * this page depends on.
   */
  private static java.util.Map<String,Long> _jspx_dependants;

  private ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<String,Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Called once by the container before any request. It caches the EL expression factory and the
   * instance manager that belong to this web application.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Escapes a value for use inside a JavaScript string literal.
  private static String escapeJs(String value) {
    // A null input comes back as null and is not turned into an empty string, so callers get back
    // exactly what they passed.
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Quotes and backslash would end or bend a JavaScript string literal. The characters <, >
      // and & could close the surrounding script element or be read as markup. Control characters
      // and U+2028/U+2029 act as line breaks that a string literal cannot hold.
      if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == 0x2028 || c == 0x2029) {
        escaped.append(String.format("\\u%04x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * The whole response is written into a buffered JspWriter. An early return for unauthorised
   * users still passes through the finally block, so the page context is released on every path.
   */
  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html; charset=UTF-8");
      // The arguments are: no error page URL, a session is required (so getSession below yields
      // one), an 8192-character buffer, and auto-flush on. The buffer lets the catch block discard
      // partial output before error handling.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\r\n\r\n");

	    // The security context is looked up in the session twice. A caller is let through if they
	    // are super administrator, or administrator of the space given by the spaceId request
	    // parameter. If the session holds no context, the call on the null value throws and the
	    // catch block hands the error to the page's error handling.
	    if(!((com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin() 
	    		&& !((com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isAdmin(request.getParameter("spaceId"))) {
	
      // Unauthorised callers get only a script that shows a message and closes the window. The
      // return skips the rest of the page, but the finally block still runs.
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权修改空间基本信息\");\r\nwindow.close();\r\n//-->\r\n</script>\r\n");
      return;

	}
    	
      // Each stylesheet and script URL below is the session's JS location, then a fixed path, then
      // ?version= with the configured version. A change of that property therefore gives the
      // browser new URLs for every asset.
      out.write("\n<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>基本信息</title>\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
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
      out.write("/html/js/bulletin.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/cmxforms.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n\r\n<script type=\"text/javascript\" src=\"");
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
      out.write("\" type=\"text/javascript\"></script>\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/tree/js/AppTree.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // defaultAppId and defaultWebsiteId start as null. They are filled only when a loaded feed
      // marks an entry as default. clearDefaultApp and clearDefaultWebsite do nothing while these
      // are still null.
      out.write("\"></script>\n<script type=\"text/javascript\">\nvar defaultAppId = null;\r\nvar defaultWebsiteId = null;\r\nvar isSuperAdmin = ");
      // The server-side super-admin flag is printed as a bare true or false into the script.
      // Later, the load handler uses it to decide whether the set-as-default-space checkbox is
      // shown.
      out.print(((com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT)).isSuperAdmin());
      // initPage sets up translations and a change handler on the home page type selector. Value 2
      // loads the space's navigation trees into appList, with page size -1 and ordered by label. A
      // feed whose totalCount is 0 shows a prompt and leaves the list hidden. Otherwise the first
      // entry whose defaulte is 1 is selected and remembered in defaultAppId.
      out.write(";\r\nfunction initPage() {\n	var option = {            \n            getAsync: false,\n            ns: { \n                namespaces: ['messagebox'], \n                defaultNs: 'messagebox'\n            },\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\n        };\n    i18n.init(option, function(t) {\n        $(\".nav\").i18n();\n    });\n	$('#homePageType').change(function() {\n		if($(this).getSelectedValue() == '2') {\n			$('#appList').html('<option value=\"#(id)\">#(content > app > label)</option>');\n			var pager = new Ixsatec.Pager();\n		    pager.baseUrl = '/magicflu/service/s/");
      // The spaceId lands inside a single-quoted script literal. escapeJs keeps a quote or
      // </script> in the parameter from ending that literal or the script element.
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("/apps/feed?';\n		    pager.bq = '';\n		    pager.refreshPage = function(data) {\n		    	var totalRecords = $(\"feed > totalCount\", data).text();\n                if(totalRecords == '0') {\n                    var msg = new ixsatec.MessageBox();\n                    msg.alert('提示', '请先创建至少一个导航树');\n                    return;\n                }\n		        var render = new Ixsatec.ResultRenderJ();\n		        render.renderTo = 'appList';\n		        render.xmlDoc = data;\n		        render.render();\n		        \n		        var nodes = $('feed > entry', data);\n		        for(var i = 0; i < nodes.length; i ++) {\n		        	\n			        if($('content > app > defaulte', nodes[i]).text() == '1') {\n				        \n				        $('#appList').setSelectedValue($('id', nodes[i]).text());\n				        defaultAppId = $('#appList').getSelectedValue(); \n				        break;\n			        }\n		        }\n		        $('#appList').show();\n		    };\n		    pager.pagaType = 'apps';\n		    pager.pageSize = -1;\n		    pager.orderBy = ['(label,orderby,asc)']\n		    pager.load();\n");
      // Value 4 follows the same steps as value 2, but for the space's websites feed and
      // websiteList, recording defaultWebsiteId. Any other value hides both lists.
      out.write("		    \n		}\n		else if($(this).getSelectedValue() == '4') {\n            $('#websiteList').html('<option value=\"#(id)\">#(content > website > label)</option>');\n            var pager = new Ixsatec.Pager();\n            pager.baseUrl = '/magicflu/service/s/");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("/websites/feed?';\n            pager.bq = '';\n            pager.refreshPage = function(data) {\n                var totalRecords = $(\"feed > totalCount\", data).text();\n                if(totalRecords == '0') {\n                    var msg = new ixsatec.MessageBox();\n                    msg.alert('提示', '请先创建至少一个网站');\n                    return;\n                }\n                var render = new Ixsatec.ResultRenderJ();\n                render.renderTo = 'websiteList';\n                render.xmlDoc = data;\n                render.render();\n                \n                var nodes = $('feed > entry', data);\n                for(var i = 0; i < nodes.length; i ++) {\n                    \n                    if($('content > website > defaulte', nodes[i]).text() == '1') {\n                        \n                        $('#websiteList').setSelectedValue($('id', nodes[i]).text());\n                        defaultWebsiteId = $('#websiteList').getSelectedValue(); \n                        break;\n                    }\n                }\n");
      // Once the handler is bound, initPage fetches the space itself with a synchronous GET
      // expecting XML. The form is filled before the page goes on.
      out.write("                $('#websiteList').show();\n            };\n            pager.pagaType = 'websites';\n            pager.pageSize = -1;\n            pager.orderBy = ['(label,orderby,asc)']\n            pager.load();\n            \n        }\n		else {\n			$('#appList').hide();\n			$('#websiteList').hide();\n		}\n	});\r\n    var options = {\r\n        url: '/magicflu/service/spaces/");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // A default space shows the star and keeps the default checkbox hidden. For other spaces,
      // the checkbox is revealed only to super administrators. Flags read as 1 map to checked
      // boxes, and anything else maps to unchecked.
      out.write("',\r\n        type: \"GET\",\r\n        async: false,\r\n        processData : false,\r\n        dataType : 'xml',\r\n        success: function(data, textStatus) {\r\n            $('#spaceName').val($('entry > content > workspace > label', data).text());\r\n            $('#spaceDesc').val($('entry > content > workspace > desc', data).text());\r\n            if($('entry > content > workspace > defaulte', data).text() == \"1\") {\r\n                $('#defaulte').attr(\"checked\", true);            \r\n                //$('#defaulte').attr(\"disabled\", true);\r\n                $('#defaultSpace').show();\r\n                $('#otherSpace').hide();\r\n            }\r\n            else {\r\n                $('#defaulte').removeAttr(\"checked\");            \r\n                \r\n                $('#defaultSpace').hide();\r\n                if(isSuperAdmin)//只有超级管理员可见\r\n                    $('#otherSpace').show();\r\n            }\n            \r\n            $('#enableAnonymous').attr(\"checked\", $('entry > content > workspace > enableAnonymous', data).text() == \"1\");\r\n");
      // aclLevel, publick and isTest go into hidden inputs so modifySpace can send them back
      // unchanged. isTest equal to 1 also shows the development-space icon and notice.
      out.write("            $('#canSwitch').attr(\"checked\", $('entry > content > workspace > canSwitch', data).text() == \"1\");\r\n            $('#aclLevel').val($('entry > content > workspace > aclLevel', data).text());\r\n            $('#publick').val($('entry > content > workspace > publick', data).text());\n            $('#isTest').val($('entry > content > workspace > isTest', data).text());\n            $('#shortcut').val($('entry > content > workspace > shortcut', data).text());\n            $('#shortcutv').text($('#shortcut').val());\n            if($('#isTest').val() == '1') {\n                $('#testSpan').show();\n                $('#testSpace').show();\n            }\n            else {\n            	$('#testSpace').hide();\n            	$('#testSpan').hide();\n            }\n            var homePageType = $('entry > content > workspace > homePageType', data).text();\n            if(homePageType == '2') {\n                $('#appList').show();\n            }\n            else if(homePageType == '4') {\n            	$('#websiteList').show();\n");
      // Setting the selector and firing change() runs the handler above, so the matching list
      // loads straight after the space does. In both error handlers, a 403 shows the raw response
      // text, while any other failure shows the info element of the response XML.
      out.write("            }\n            else {\n            	$('#appList').hide();\n            	$('#websiteList').hide();\n            }\r\n            $('#homePageType').setSelectedValue(homePageType);\n            $('#homePageType').change();\n            //调整高度    \r\n            //$('#baseInfoFrame',parent.document).css(\"height\", $(document).height()+20);\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            //jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            if(request.status == '403') {\r\n                alert(request.responseText);\r\n                return false;\r\n            }\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n            \r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n}\r\n/*\r\n修改空间\r\n*/\r\nfunction modifySpace() {\r\n    var id = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // modifySpace turns each checkbox into "0" or "1" and builds an entry document around the
      // current field values. Label and description are wrapped in CDATA sections, so characters
      // such as < and & in them do not break the XML.
      out.write("';\r\n    var level = $('#aclLevel').val();\r\n    var label = $('#spaceName').val();\r\n    var desc = $('#spaceDesc').val();\n    var isTest = $('#isTest').val();\n    var shortcut = $('#shortcut').val();\r\n	var defaulte = \"0\";\r\n	if ($('#defaulte').attr('checked'))\r\n	{\r\n		defaulte = \"1\";\r\n	}\r\n	\r\n	var enableAnonymous = \"0\";\r\n	if ($('#enableAnonymous').attr('checked'))\r\n    {\r\n        enableAnonymous = \"1\";\r\n    }\n	var canSwitch = \"0\";\n    if ($('#canSwitch').attr('checked'))\n    {\n    	canSwitch = \"1\";\n    }\r\n    var publick = $('#publick').val();\r\n    var xml = '<entry><id>' + id + '</id><content type=\"xml\"><workspace>';\r\n    xml += '<label><![CDATA[' + label + ']]></label>';\r\n    xml += '<desc><![CDATA[' + desc + ']]></desc>';\r\n    xml += '<aclLevel>' + level + '</aclLevel>'; \r\n    xml += '<publick>' + publick + '</publick>'; \n    xml += '<shortcut>' + shortcut + '</shortcut>'; \r\n    xml += '<defaulte>' + defaulte + '</defaulte>';\n    xml += '<isTest>' + isTest + '</isTest>';\n    xml += '<homePageType>' + $('#homePageType').getSelectedValue() + '</homePageType>';\r\n");
      // The PUT is synchronous, with dataType text, so the success handler ignores the response
      // body. It refreshes the default-space and development-space indicators from the values just
      // sent.
      out.write("    xml += '<enableAnonymous>' + enableAnonymous + '</enableAnonymous>';\n    xml += '<canSwitch>' + canSwitch + '</canSwitch>';\r\n    xml += '</workspace></content></entry>';\n    \r\n    var msg = new ixsatec.MessageBox();\r\n    msg.waitpost();\r\n          \r\n    var options = {\r\n        url: '/magicflu/service/spaces/' + id,\r\n        type: \"PUT\",\r\n        async: false,\r\n        data: xml,\r\n        processData : false,\r\n        dataType : 'text',\r\n        success: function(data, textStatus) {\r\n            jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            msg.alert('提示', '修改成功');\r\n            if($('#defaulte').attr('checked')) {\r\n                $('#defaultSpace').show();\r\n                $('#otherSpace').hide();\r\n            }\n            if($('#isTest').val() == '1') {\n                $('#testSpan').show();\n                $('#testSpace').show();\n            }\n            else {\n                $('#testSpace').hide();\n                $('#testSpan').hide();\n            }\n            //修改空间切换处空间名称\n");
      // These calls expect the top window to define headPanel.resetSpaceLabel and
      // refreshHomeTypeList, so the page is meant to run inside that frameset. Home page type 2
      // then marks the selected tree as default. Any other type clears the tree remembered at load
      // time.
      out.write("            top.headPanel.resetSpaceLabel(label);\n            top.refreshHomeTypeList();\n            if($('#homePageType').getSelectedValue() == '2') {\n                setDefaultApp();\n            }\n            else {\n            	clearDefaultApp();\n            }\r\n        },\r\n        error: function(request, textStatus, errorThrown) {\r\n            \r\n            jdiclose();\r\n            var msg = new ixsatec.MessageBox();\r\n            if(request.status == '403') {\r\n                alert(request.responseText);\r\n                return false;\r\n            }\r\n            msg.alert('错误', $('info', request.responseXML).text());\r\n        }\r\n    };\r\n    //提交\r\n    $.ajax(options);\r\n    \r\n}\nfunction setDefaultApp() {\n	var app = new ixsatec.AppTree();\n	app.spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // Each of these helpers builds a client-side AppTree or Website for this space, loads it by
      // id, changes only its defaulte flag to 1 or 0, and saves it with an empty afterSave
      // callback.
      out.write("';\n	app.id = $('#appList').getSelectedValue();\n	app.load();\n	app.defaulte = 1;\n	app.afterSave = function() {};\n	app.save();\n}\nfunction clearDefaultApp() {\n	if(defaultAppId) {\n	    var app = new ixsatec.AppTree();\n	    app.spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("';\n	    app.id = defaultAppId;\n	    app.load();\n	    app.defaulte = 0;\n	    app.afterSave = function() {};\n	    app.save();\n	}\n}\r\nfunction setDefaultWebsite() {\n    var w = new ixsatec.Website();\n    w.spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("';\n    w.id = $('#websiteList').getSelectedValue();\n    w.load();\n    w.defaulte = 1;\n    w.afterSave = function() {};\n    w.save();\n}\nfunction clearDefaultWebsite() {\n    if(defaultWebsiteId) {\n        var w = new ixsatec.Website();\n        w.spaceId = '");
      out.write(escapeJs((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", java.lang.String.class, (PageContext)_jspx_page_context, null, false)));
      // callModify blocks an empty name before any request is sent. The form's onsubmit returns
      // false, so pressing Enter does nothing, and saving happens only through the button that
      // calls callModify. initPage runs on body load.
      out.write("';\n        w.id = defaultWebsiteId;\n        w.load();\n        w.defaulte = 0;\n        w.afterSave = function() {};\n        w.save();\n    }\n}\r\nfunction callModify() {\r\n	if($(\"#spaceName\").val() == \"\")\r\n	{\r\n	    alert(\"名称不能为空\");\r\n	    return;\r\n	}\r\n	\r\n	modifySpace();\r\n	\r\n        \r\n}\r\n</script>\n</head>\n<body onload=\"javascript:initPage();\">\n<form id=\"modifySpace\" onsubmit=\"return false;\"><table>\r\n<tr><td><span class=\"item_span\">名称:</span></td>\r\n<td>\r\n<input type=\"text\" id=\"spaceName\" size=\"40\" class=\"pw-default-input\">\r\n<span id=\"defaultSpace\" style=\"display:none\"><img title=\"默认空间\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/image/star.gif\"/></span>\n<span id=\"testSpace\" style=\"display:none\"><img title=\"开发空间\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      // On keydown the input still holds its old value. The 100 ms timeout lets the keystroke land
      // before the preview span is copied from the field.
      out.write("/html/image/tests.jpg\" width=\"25\" height=\"25\"/></span>\r\n</td></tr>\r\n<tr>\r\n<td colspan=\"2\"><span class=\"item_span\">描述:</span><br><textarea id=\"spaceDesc\" class=\"pw-default-input-ta\" cols=\"60\" rows=\"10\"></textarea>\r\n</td></tr>\n<tr>    \n<td><span class=\"item_span\">空间标识:</span></td>\n<td style=\"vertical-align:bottom;\"><input class=\"pw-default-input\" name=\"shortcut\" id=\"shortcut\" type=\"text\" onkeydown=\"var field = this;setTimeout(function() { $('#shortcutv').text($(field).val()); }, 100);\"/>\n      &nbsp;&nbsp;<span>空间的访问地址为http://");
      // The access-address preview is built from the server name that PlatformUtil derives from
      // the current request, followed by the shortcut typed so far.
      out.print(PlatformUtil.getMagicfluServerName(request));
      // The two help globals are assigned before helpDialog.js is included, so they already hold
      // these values when that script runs.
      out.write("/magicflu/w/<span id=\"shortcutv\" style=\"color:red\"></span></span></td>\n       \n</tr>\r\n<tr><td colspan=\"2\">\r\n<span id=\"otherSpace\" style=\"display:none\"><input type=\"checkbox\" id=\"defaulte\" class=\"pw-default-input\"/><span class=\"item_span\">设置为默认空间</span>&nbsp;&nbsp;</span>\r\n<input type=\"checkbox\" id=\"enableAnonymous\" class=\"pw-default-input\"/><span class=\"item_span\">允许匿名访问</span>\n<script type=\"text/javascript\">\r\n       magicfluhelp_objId = \"helpobj\";     \r\n       magicfluhelp_helpId = \"setup_baseinfo\";\r\n    </script>\r\n    <script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/helpDialog.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The three hidden inputs have no visible control. They exist only to carry the loaded
      // aclLevel, publick and isTest values through to the PUT body.
      out.write("\" type=\"text/javascript\"></script>\r\n<input type=\"hidden\" id=\"aclLevel\">\r\n<input type=\"hidden\" id=\"publick\">\n<input type=\"hidden\" id=\"isTest\">\r\n</td></tr>\n<tr style=\"display:none\"><td>首页呈现方式:</td><td><select id=\"homePageType\" class=\"pw-default-input-select\"><option value=\"0\">表单</option><option value=\"1\">导航树</option><option value=\"2\">默认导航树</option><option value=\"3\">网站</option><option value=\"4\" style=\"display:none\">默认网站</option></select>&nbsp;<select id=\"appList\" class=\"pw-default-input-select\" repeat=\"feed > entry\"></select></td></tr>\n<tr style=\"display:none\"><td colspan=\"2\"><input type=\"checkbox\" id=\"canSwitch\" class=\"pw-default-input\"/><span class=\"item_span\">允许普通用户切换首页呈现方式</span></td></tr>\n<tr style=\"display:none\"><td>首页呈现方式:</td><td><select id=\"homePageType\" class=\"pw-default-input-select\"><option value=\"0\">表单</option><option value=\"1\">导航树</option><option value=\"2\">默认导航树</option><option value=\"3\">网站</option><option value=\"4\" style=\"display:none\">默认网站</option></select>&nbsp;<select style=\"display:none\" id=\"appList\" class=\"pw-default-input-select\" repeat=\"feed > entry\"></select><select style=\"display:none\" id=\"websiteList\" class=\"pw-default-input-select\" repeat=\"feed > entry\"></select></td></tr>\n");
      // testSpan is hidden until a loaded or saved isTest value of 1 shows it.
      out.write("<tr style=\"display:none\"><td colspan=\"2\"><input type=\"checkbox\" id=\"canSwitch\" class=\"pw-default-input\"/><span class=\"item_span\">允许普通用户切换首页呈现方式</span></td></tr>\n<tr id=\"testSpan\" style=\"display:none\"><td colspan=\"2\"><span style=\"color:red\">该空间为开发空间，表单、关系、公式等个数不受限制，但每个表单的记录数量不能超过400条</span></td></tr>\r\n<tr><td colspan=\"2\"><input type=\"button\" value=\"保存\" class=\"pw-default-button\" onclick=\"javascript:callModify();\"></td></tr>\r\n</table>\r\n</form>\n</body>\n</html>");
    } catch (java.lang.Throwable t) {
      // SkipPageException is passed over without handling. For any other error, buffered output is
      // discarded if possible, then the page context's error handling takes over. If no page
      // context was ever created, the error is wrapped in a ServletException instead.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // This runs on every path, including the early return for unauthorised users, so the page
      // context goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
