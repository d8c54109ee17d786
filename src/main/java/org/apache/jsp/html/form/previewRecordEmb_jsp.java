/*
 * Serves an HTML page that shows one form record inside nested browser frames. _jspService checks
 * the caller's privilege for the spaceId, recordId and formId request parameters against the
 * security context held in the session. It then writes a head of versioned stylesheet and script
 * links, followed by inline JavaScript that holds those parameters as string literals and builds a
 * record panel. The same privilege check runs twice: a failure writes an alert script before the
 * page, and a success puts the record load and render calls inside initPage. escapeJsString
 * encodes each parameter before it is placed in a script literal.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;

/**
 * HttpJspBase passes each request to _jspService. JspSourceDependent lets the container ask
 * getDependants for the files this page depends on.
 */
public final class previewRecordEmb_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

	/**
	 * One shared factory for all requests. It hands out the per-request PageContext and takes it
	 * back in the finally block of _jspService.
	 */
	private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

	private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

	private javax.el.ExpressionFactory _el_expressionfactory;
	private org.apache.tomcat.InstanceManager _jsp_instancemanager;

	public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
		return _jspx_dependants;
	}

	/**
	 * Runs once before the first request and caches the EL expression factory and instance manager
	 * taken from this servlet's config.
	 */
	public void _jspInit() {
		_el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
		_jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
	}

	public void _jspDestroy() {
	}

	// Encodes a request value for use inside a single-quoted JavaScript string in an HTML page.
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// The capacity is only a lower bound, because each escaped char grows from one output char
		// to six.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only ASCII letters, digits, '-', '_' and '.' are copied as they are. None of these
			// can end a single-quoted literal or a script element.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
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
			// The content type is set before the page context and writer exist, so the writer
			// encodes output as UTF-8.
			response.setContentType("text/html; charset=UTF-8");
			// Session support is on, with an 8192-char buffer and autoflush. This context supplies
			// the session and writer used below and must be released in the finally block.
			pageContext = _jspxFactory.getPageContext(this, request, response,
			null, true, 8192, true);
			_jspx_page_context = pageContext;
			pageContext.getServletContext();
			pageContext.getServletConfig();
			session = pageContext.getSession();
			out = pageContext.getOut();
			_jspx_out = out;

      out.write("\r\n\r\n");
      // Reads spaceId, recordId and formId directly from the request and passes the two numeric
      // arguments as written. The security context comes from a session attribute. When the check
      // fails, only an alert script is written here, and output continues with the full page after
      // it.
      if(!com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"), request.getParameter("formId"), 3, 38,((com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(com.ixsatec.platform.runtime.filter.LoginSecurityFilter.CURRENT_SECURITYCONTEXT)))){
      out.write("\r\n<script type=\"text/javascript\">\r\n<!--\r\nalert(\"您无权查看该记录\");\r\n//-->\r\n</script>\r\n");
      }
      // The XML declaration, doctype and head follow the alert block, so a denied request still
      // gets the whole head and script.
      out.write("\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<title>查看记录</title>\r\n\n\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Each asset URL is built the same way: the location from PlatformUtil.getJSLocation for
      // this session, then the asset path, then the configured "version" property as a query
      // value. A new version value changes every URL, so browsers fetch the files again instead of
      // using cached copies.
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link type=\"text/css\" href=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" rel=\"Stylesheet\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<script src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.validate.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/cmxforms.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/ComponentBase.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/MessageBox.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-impromptu.1.4.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/Form.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/RecordPanel.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/jquery.select.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/form/CustomVal.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.dimensions.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(com.ixsatec.platform.util.PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The script loaded above must be in place before this inline block, because it calls
      // Ixsatec.Form and ixsatec.MessageBox.
      out.write("\"></script>\n<script type=\"text/javascript\">\r\nvar formId = '");
      // EL reads param.formId and coerces it to a String, so a missing parameter arrives as an
      // empty string rather than null. The value is escaped before it goes between the single
      // quotes.
      out.write(escapeJsString((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formId}", String.class, (PageContext)_jspx_page_context, null, false)));
      out.write("';\r\nvar spaceId = '");
      out.write(escapeJsString((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.spaceId}", String.class, (PageContext)_jspx_page_context, null, false)));
      // form.load(formId) runs while the page is still parsing, before the panel is created with
      // that form.
      out.write("';\r\nvar form = new Ixsatec.Form();\r\nform.load(formId);\r\nvar recordId = '");
      out.write(escapeJsString((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.recordId}", String.class, (PageContext)_jspx_page_context, null, false)));
      // The panel type starts as 'modify'. It is replaced by the great-grandparent frame's
      // modifyType when that frame exists, and any value other than 'modify' or 'view' falls back
      // to 'view'. In modify mode, initPage shows the save and delete buttons; in view mode it
      // shows the grid-line checkboxes instead. The i18n options load the messagebox namespace
      // from a fixed path under /magicflu.
      out.write("';\r\n//定义记录面板\r\nvar panel = new Ixsatec.RecordPanel(form);\r\npanel.type = 'modify';\r\nif(parent.parent.parent)\r\n{\r\n\tpanel.type = parent.parent.parent.modifyType;\r\n}\r\nif((panel.type != 'modify')&&(panel.type != 'view'))\r\n{\r\n\tpanel.type = 'view';\r\n}\r\npanel.renderTo = 'recordPanel';\r\nvar formCloseFlag = 'closeweb';\r\nchangeflag =''\r\nfunction autosave(){\r\n\tif(changeflag != '')\r\n\t{\r\n\t\t$('#htmlFormId').submit();\r\n\t}\r\n\telse{\r\n\t\tif(currItem != '')\r\n\t\t{\r\n\t\t\tparent.parent.frames['list'].setClickItem(currItem);\r\n\t\t}\r\n\t}\r\n}\r\ncurrItem = '';\r\nfunction closewin(){\r\n\tif(currItem != '')\r\n\t{\r\n\t\tparent.parent.frames['list'].setClickItem(currItem);\r\n\t}\r\n}\r\n\r\nfunction initPage() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        $(\".nav\").i18n();\r\n    });\r\n\tif(panel.type == 'modify')\r\n\t{\r\n        $('#btn1top').css('display','');\r\n        $('#btn1buttom').css('display','');\r\n        $('#btn2top').css('display','');\r\n        $('#btn2buttom').css('display','');\r\n        $('#bgrid1').css('display','none');\r\n        $('#bgrid2').css('display','none');\r\n        $('#textgrid1').css('display','none');\r\n        $('#textgrid2').css('display','none');\r\n  \t}else{\r\n        $('#bgrid1').css('display','');\r\n        $('#bgrid2').css('display','');\r\n        $('#textgrid1').css('display','');\r\n        $('#textgrid2').css('display','');\r\n\t}\r\n\r\n    if(!parent)\r\n    {\t\r\n\t    var msg = new ixsatec.MessageBox();\r\n\t\tmsg.wait(); \r\n\t}\r\n\t");
      // This repeats the check from the top of the page with the same arguments. Only a success
      // adds panel.loadRecord and panel.render to initPage, so without the privilege the panel
      // stays empty.
      if(com.ixsatec.platform.model.security.PriviledgeChecker.check(request.getParameter("spaceId"),request.getParameter("recordId"), request.getParameter("formId"), 3, 38,((com.ixsatec.platform.model.security.SecurityContext)session.getAttribute(com.ixsatec.platform.runtime.filter.LoginSecurityFilter.CURRENT_SECURITYCONTEXT)))){
      out.write("\r\n\tpanel.loadRecord(recordId);\n\tpanel.render();\r\n\t");
      }
      // Closes initPage. It resizes the ancestor frames to this document's height plus a fixed
      // margin, and it sets the height of frames frm1 to frm10 in the parent. wholepage toggles
      // the top frameset columns between 0 and 100 on each double-click. deleteRecord sends a
      // synchronous DELETE to the service URL built from spaceId, formId and recordId. On a 403
      // response it shows the response text; on any other error it shows the text of the info
      // element in the response XML.
      out.write("\r\n    if(!parent)\r\n    {   \r\n    \tjdiclose();\r\n\t}\r\n\tif(parent)\r\n\t{\r\n\t\t/*\r\n\t    $(document).keydown(function(keyvalue){\r\n\t        if(keyvalue.keyCode == 87)\r\n\t        {\r\n\t            parent.parent.frames['list'].setPrevItem();\r\n\t        }else if(keyvalue.keyCode == 83)\r\n\t        {\r\n\t            parent.parent.frames['list'].setNextItem();\r\n\t        }else if(keyvalue.keyCode == 65)\r\n\t        {\r\n\t            parent.parent.frames['list'].pager.previousPage();\r\n\t        }else if(keyvalue.keyCode == 68)\r\n\t        {\r\n\t            parent.parent.frames['list'].pager.nextPage();\r\n\t        }\r\n\t    });\r\n\t\t*/\r\n    }\r\n   if(form.displayLine)\r\n    {\r\n        $('#bgrid1').attr('checked',true);\r\n    }\r\n    showgrid(1);   \r\n    \r\n\t//调整高度\r\n\t//var cmdheight = window.innerHeight || (window.document.documentElement.clientHeight || window.document.body.clientHeight)\r\n    //alert($('#framelistpreview',parent.parent.document).position());\r\n    //var iframex = $('#framelistpreview',parent.parent.document).offset().top;\r\n    //$('#framelistpreview',parent.parent.document).css(\"height\", $(document).height()+20);\r\n    $('#framelistpreview', parent.parent.parent.document).height($(document).height() + 30);\r\n    $('#previewpage', parent.parent.document).height($(document).height() + 20);\r\n    for(var i= 1; i < 11 ; i++)\r\n        $('#frm' + i, parent.document).height($(document).height() + 10);\r\n    //$('#frm' + parent.parent.parent.cruFrm, parent.document).height($(document).height() + 10);\r\n}\nvar pagaflag = 1;\r\n\r\nfunction wholepage() {\r\n\tif(parent)\r\n\t{\r\n\t\tif(pagaflag == 1)\r\n\t\t{\r\n\t\t\tparent.parent.document.getElementById('top_frame').cols=\"0,*\";\r\n\t\t\tpagaflag = 0;\r\n\t\t}else{\r\n\t\t\tparent.parent.document.getElementById('top_frame').cols=\"100,*\";\r\n\t\t\tpagaflag = 1;\r\n\t\t}\r\n\t}\r\n}\r\n\r\nvar msg = new ixsatec.MessageBox();\r\nfunction confirmDeleteRecord(formId, recordId) {\r\n\t\r\n\tmsg.formId = formId;\r\n\tmsg.recordId = recordId;\r\n\tmsg.confirm('提示', '您确认要删除该记录么?', \r\n\tfunction(val) {\r\n\t\tif(val)\r\n\t\t\tdeleteRecord(msg.formId, msg.recordId); \r\n\t}\r\n\t);\r\n}\r\n\r\nfunction deleteRecord(formId, recordId) {\r\n\tvar options = {\r\n\t\turl: '/magicflu/service/s/' + spaceId + '/forms/' + formId + '/records/' + recordId,\r\n\t\ttype: \"DELETE\",\r\n\t\tasync: false,\r\n\t\tsuccess: function(data, textStatus) {\r\n\t\t\t//var msg = new ixsatec.MessageBox();\r\n\t\t\tmsg.alert('提示', '删除成功');\r\n\t\t\t//pager.reload();\r\n\t\t\tparent.parent.parent.pager.load();\r\n\t\t},\r\n\t\terror: function(request, textStatus, errorThrown) {\r\n\t\t\t//var msg = new ixsatec.MessageBox();\r\n\t\t\tif(request.status == '403') {\r\n                msg.alert('错误', request.responseText);\r\n                return;\r\n            }\r\n\t\t\tmsg.alert('错误', $('info', request.responseXML).text());\r\n\t\t}\r\n\t};\r\n\t//删除记录\r\n\t$.ajax(options);\r\n}\r\n</script>\n\t    \r\n</head>\n\n<body onload=\"initPage();\" ondblclick= \"wholepage();\">\r\n<div id=\"online\" style=\"display:none\"></div>\r\n\r\n<form id=\"htmlFormId\" class=\"cmxform\" method=\"get\" action=\"\" >\r\n<div align=\"center\" style=\"font-size:12px\">\r\n<input class=\"pw-default-button\" id=\"btn1top\" style=\"display:none\" type=\"submit\" value=\"保存\"/>\r\n<input class=\"pw-default-button\"  id=\"btn2top\" style=\"display:none\" type=\"button\" onclick=\"confirmDeleteRecord(formId, recordId);\" value=\"删除\"/>\r\n<input type=\"checkbox\" value=\"显示表格线\" id=\"bgrid1\" name=\"bgrid1\" onclick=\"showgrid(1);\"><span id=\"textgrid1\">显示表格线</span>\r\n</div>\r\n<div id=\"recordPanel\" style=\"MARGIN-LEFT: 1px;MARGIN-TOP: 1px;width=100%\"></div>\r\n<br/>\r\n<div align=\"center\" style=\"font-size:12px\">\r\n<input class=\"pw-default-button\" id=\"btn1buttom\" style=\"display:none\" type=\"submit\" value=\"保存\"/>\r\n<input class=\"pw-default-button\" id=\"btn2buttom\" style=\"display:none\" type=\"button\" onclick=\"confirmDeleteRecord(formId, recordId);\" value=\"删除\"/>\r\n<input type=\"checkbox\" value=\"显示表格线\" id=\"bgrid2\" name=\"bgrid2\" onclick=\"showgrid(2);\"><span id=\"textgrid2\">显示表格线</span>\r\n</div>\r\n</form>\r\n\r\n\r\n\r\n</body>\n    \n</html>");
      
    } catch (Throwable t) {
      // SkipPageException means the page stopped on purpose, so it is neither cleared nor
      // reported.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            // Discards any buffered, unsent page output so the error page starts clean. An
            // IOException here is ignored so that the original Throwable still reaches the
            // handler.
            out.clearBuffer();
          } catch (java.io.IOException e) {}
        // When the page context was never created, the Throwable is wrapped in a ServletException
        // and rethrown instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including failures. It returns the page context to the factory, which
      // also flushes the writer.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
