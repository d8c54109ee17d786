/*
 * Renders a read-only preview of a form's custom query view as an HTML page driven by Spry data
 * sets. It first checks the caller's rights, then loads the form or deserializes one from the
 * request. It then collects paging, ordering and filter parameters into a URIInstance and has a
 * QuerySpryHtmlTemplate expand the chosen template. The returned markup, the record XML and the
 * data-set names are written into the page, followed by a large inline script. That script
 * rewrites group-by marker rows into spry:repeat loops, merges grouped cells, and adds chart and
 * record-action icons after each region update.
 */
package org.apache.jsp.html.form;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.html.QuerySpryHtmlTemplate;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.util.PlatformUtil;

import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringEscapeUtils;

public final class previewQueryCustomView_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Shared factory that supplies the page context and the JSP application context for every
   * request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Never assigned in this class, so getDependants returns null.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Looks up the EL expression factory and the instance manager from this servlet's own config
   * once, before any request is served.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * No per-instance resources are held, so there is nothing to release.
   */
  public void _jspDestroy() {
  }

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
      response.setContentType("text/html; charset=UTF-8");
      // Arguments are: no error page URL, a session is required, an 8192-byte output buffer, and
      // auto-flush on; the session obtained here is the one read for the security context below.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      // Each script URL carries the configured "version" property as a query string, so a changed
      // value produces a new URL for every script.
      out.write("\n\n\n\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:spry=\"http://ns.adobe.com/spry\">\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n<script src=\"/magicflu/html/js/xpath.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script src=\"/magicflu/html/js/SpryData.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script src=\"/magicflu/html/js/SpryUtils.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script src=\"/magicflu/html/js/SpryNestedXMLDataSet.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script src=\"/magicflu/html/js/jquery-1.6.1.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\n<script type=\"text/javascript\" src=\"");
      // The i18next script is served from a session-dependent location given by PlatformUtil,
      // unlike the fixed paths above.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\n\n");

// The finally block of this inner try closes the TransactionContext on every exit, including the
// two early returns after a failed check.
try{
	// Set before the first getParameter call, because a request's character encoding only affects
	// parameters not yet parsed.
	request.setCharacterEncoding("UTF-8");
	response.setCharacterEncoding("UTF-8");
	// The check runs on the raw spaceId and formId parameters before any form is loaded; on
	// failure a refusal message is printed and the page stops without its body or closing html
	// tag.
	if(!PriviledgeChecker.check(request.getParameter("spaceId"), null, request.getParameter("formId"), 3, 38, (SecurityContext)session.getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT))) {
		out.print("您没有查看记录的权限，不能使用此功能");
		return;
	}
	String formId = request.getParameter("formId");
	Form form = new Form();
	String formXml = request.getParameter("formXml");
	// A form sent inline as formXml is accepted only if its own id and spaceId both equal the
	// request's formId and spaceId; a missing parameter also counts as a mismatch. This ties the
	// inline form to the pair that passed the check above.
	if(formXml != null) {
		form = (Form)form.getContext().deserialize(formXml);
		if(formId == null || !formId.equals(form.getId()) || request.getParameter("spaceId") == null || !request.getParameter("spaceId").equals(form.getSpaceId())) {
			out.print("您没有查看记录的权限，不能使用此功能");
			return;
		}
	}
	else {
		// Without formXml the form is loaded by id alone, and its spaceId then comes from the
		// stored form.
		form.setId(formId);
		form = (Form)form.getContext().load(form);
	}
	String spaceId = form.getSpaceId();
	String template = request.getParameter("template");
	String start = request.getParameter("start");
	if(start == null) {
		start = "0";
	}
	String limit = request.getParameter("limit");
	if(limit == null) {
		// Only a missing limit falls back to the form's default record count; an empty string is
		// passed through unchanged.
		limit = form.getDefaultRecordCount();
	}
	String bq = request.getParameter("bq");
	if(bq == null || bq.trim().length() == 0) {
		// A missing or blank sort expression becomes field + "(orderby):" + type, e.g. field
		// "created" and type "desc" give "created(orderby):desc".
		bq = form.getDefaultOrderbyField() + "(orderby):" + form.getDefaultOrderbyType();
	}
	// Collects the query parameters that the template uses to fetch records; the two filter ids
	// are added only when present.
	URIInstance inst = new URIInstance();
	String formFilterId = request.getParameter("formFilterId");
	if(formFilterId != null) {
		inst.addParam("formFilterId", formFilterId);
	}
	String customFilterId = request.getParameter("customFilterId");
	if(customFilterId != null) {
		inst.addParam("customFilterId", customFilterId);
	}
	inst.addParam("start", start);
	inst.addParam("limit", limit);
	inst.addParam("bq", bq);
	inst.addParam("formId", formId);
	inst.addParam("spaceId", form.getSpaceId());
	String templateId = request.getParameter("templateId");
	String customViewContent = "";
	QuerySpryHtmlTemplate ht = new QuerySpryHtmlTemplate();
	// The security context is read from the same session as in the check above, through
	// request.getSession() this time.
	ht.setInstance(inst, (SecurityContext)request.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT));
	ht.setForm(form);
	ht.setTemplate(request.getParameter("template"));
	customViewContent = ht.process(templateId);
	List<String> dsNames = ht.getDSNames();
	// Space-separated list of data-set names placed in the spry:region attribute of spryDiv, so
	// Spry re-renders that div when any of them changes.
	String regions = "";
	for(String dsName : dsNames) {
		regions += (dsName + " ");
	}
	// Each numbered name is split on "_" into field, index and optional offset. "amount_2" becomes
	// entry[2]; "amount_last" becomes entry[last()]; "amount_last_1" becomes entry[last()-1]. With
	// three parts and a numeric index, e.g. "amount_2_1", the third part is not used and entry[2]
	// is selected.
	for(String dsName : ht.getNumberedDSNames()) {
		String[] parts = dsName.split("_");
		String fieldName = parts[0];
		if(parts.length == 2) {
			String idx = parts[1];
			if("last".equals(idx)){
				idx = idx + "()";
			}
			out.println("var " + dsName + " = " + "new Spry.Data.XMLDataSet(null, \"entry/" + fieldName + "/feed/entry[" + idx + "]\");");
		}
		else if(parts.length == 3) {
			String idx = parts[1];
			if("last".equals(idx)){
				idx = idx + "()-" + parts[2];
			}
			out.println("var " + dsName + " = " + "new Spry.Data.XMLDataSet(null, \"entry/" + fieldName + "/feed/entry[" + idx + "]\");");
		}		
		out.println(dsName + ".setDataFromDoc(xmlDOMDocument);");
		regions += (dsName + " ");
	}
	// Every group-by name except the last joins the region list. The last one is declared as
	// _detail further down and is covered by the fixed "_main _sum _detail" suffix.
	List<String> groupByNames = ht.getGroupByDSNames(templateId);
	for(int i = 0; i < groupByNames.size() - 1; i ++) {
		regions += (groupByNames.get(i) + " ");
	}
	regions += "_main _sum _detail";

      out.write("\n\n</head>\n<body onload=\"initIFrame();\">\n<input type=\"hidden\" id=\"spaceid\" value=\"");
      // The three hidden inputs are HTML-escaped because they sit inside attribute values.
      // showChart and buildAction read them back by id.
      out.print(StringEscapeUtils.escapeHtml(spaceId));
      out.write("\" />\n<input type=\"hidden\" id=\"formid\" value=\"");
      out.print(StringEscapeUtils.escapeHtml(formId));
      out.write("\" />\n<input type=\"hidden\" id=\"bq\" value=\"");
      out.print(StringEscapeUtils.escapeHtml(bq));
      out.write("\" />\n<div id=\"spryDiv\" spry:region=\"");
      out.print(regions);
      out.write("\" style=\"width:100%\">\n");
      // Drops the first nine and last three characters of the processed template. The content must
      // be at least twelve characters long, or substring throws and the outer handler takes over.
      out.print(customViewContent.substring(9, customViewContent.length() - 3));
      out.write("\n</div>\n<script type=\"text/javascript\">\n\nvar formFilterId = '");
      // The EL expression yields the request parameter, or an empty string when it is absent. It
      // is escaped for a single-quoted JavaScript literal.
      out.write(StringEscapeUtils.escapeJavaScript((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.formFilterId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\nvar customFilterId = '");
      out.write(StringEscapeUtils.escapeJavaScript((java.lang.String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.customFilterId}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null, false)));
      out.write("';\n\n");

List<String> groupByFieldNames = form.getGroupByFieldNames(templateId);
// Emits the group-by field names as a JavaScript array, in the form's order. All of the grouping
// logic in the inline script iterates over this array.
out.println("var groupByFieldNames = [];");
for(String groupByFieldName : groupByFieldNames) {
	out.println("groupByFieldNames.push('" +  StringEscapeUtils.escapeJavaScript(groupByFieldName) + "');");
}

      // In the inline script, countLines counts each group's template rows minus the detail rows
      // and flags sum rows after the last end marker. pseudoGroupBys renames repeated group
      // columns (a, a1, a2) so each can be merged. generateSpryTag then swaps marker rows for
      // spry:repeat comments: the first group repeats over _main, each later group over the
      // previous name plus "_groupBy", and detail rows over _detail. These steps run in this order
      // at load time.
      out.write("\n\n//1 有空行或小计行情况\n//2 每个分组占多列情况\n//3 不支持无无明细循环情况 且明细循环中仅能出现一行\n\nvar templateLines = {};\nvar pseudoGroups = {};\ncountLines();\n\nfunction countLines() {\n\tif(groupByFieldNames.length == 0) return;\n\tvar detailLine = $('tr[loopfieldname=_detail]').nextUntil('tr[loopfieldname=end][fieldname=_detail]');\n\t\t\n\tdetailLine.attr('rowid', '{_detail::id}');\n\t//仅支持与所属分组同在明细行的非分组字段\n\t//只支持单table不支持table嵌入\n\t//必须有明细循环\n\tpseudoGroupBys(detailLine);\n\ttemplateLines['_detail'] = detailLine.length;\n\tfor(var i = groupByFieldNames.length - 1; i >= 0; i --) {\t\t\n\t\tvar lines = $('tr[loopfieldname=' + groupByFieldNames[i] + ']').nextUntil('tr[loopfieldname=end][fieldname=' + groupByFieldNames[i] + ']', ':not(tr[loopfieldname])').length;\n\t\t/*if(i == groupByFieldNames.length - 1) {\n\t\t\ttemplateLines[groupByFieldNames[i]] = lines - templateLines['_detail'];\n\t\t}\n\t\telse {\n\t\t\tvar rline = templateLines['_detail'];\n\t\t\tfor(var j = i + 1; j < groupByFieldNames.length; j ++) {\n\t\t\t\trline += templateLines[groupByFieldNames[j]];\n\t\t\t}\n\t\t\ttemplateLines[groupByFieldNames[i]] = lines - rline;\t\t\t\n\t\t}*/\n\t\ttemplateLines[groupByFieldNames[i]] = lines - templateLines['_detail'];\n\t}\n\t//找出最后一个分组结束行后面的包含汇总行公式的行\n\t$('tr[loopfieldname=end]:last').nextAll(\"tr:contains('{_sum::')\").attr('sumline', 'true');\t\n}\n//分组字段必须在依赖于该分组的字段左侧\nfunction pseudoGroupBys(detailLine) {\n\tif(groupByFieldNames.length == 0) return;\n\tfor(var i = 0; i < groupByFieldNames.length; i ++) {\n\t\tvar tds = detailLine.children('td[groupbyfieldname=' + groupByFieldNames[i] + ']');\n\t\tvar counter = 0;\n\t\ttds.each(function() {\n\t\t\tif(counter > 0) {\n\t\t\t\tvar psedudoGroupBy = groupByFieldNames[i] + counter;\n\t\t\t\tpseudoGroups[groupByFieldNames[i]].push(psedudoGroupBy);\n\t\t\t\t$(this).attr('groupbyfieldname', psedudoGroupBy);\n\t\t\t}\n\t\t\telse {\n\t\t\t\tpseudoGroups[groupByFieldNames[i]] = [groupByFieldNames[i]];\n\t\t\t}\n\t\t\tcounter ++;\n\t\t});\n\t}\n}\n\nfunction generateSpryTag() {\t\n\t//把分组循环标记替换为SPRY循环标记\n\tfor(var i = 0; i < groupByFieldNames.length; i ++) {\n\t\tvar loopStartTr = $('tr[loopfieldname=' + groupByFieldNames[i] + ']');\n\t\tif(i == 0) {\t\t\n\t\t\tloopStartTr.each(function() {\n\t\t\t\t$(this).before('<!--<spry:repeat select=\"_main\">-->');\n\t\t\t});\n\t\t}\n\t\telse {\t\t\n\t\t\tloopStartTr.each(function() {\n\t\t\t\t$(this).before('<!--<spry:repeat select=\"' + groupByFieldNames[i - 1] + '_groupBy\">-->');\n\t\t\t});\n\t\t}\n\t\tloopStartTr.remove();\n\t}\n\t//明细循环开始标记\n\tvar detailLoopStartTr = $('tr[loopfieldname=_detail]');\n\tdetailLoopStartTr.each(function(){\n\t\t$(this).before('<!--<spry:repeat select=\"_detail\">-->');\n\t});\n\tdetailLoopStartTr.remove();\n\t//替换结束标记\n\tvar loopEndTr = $('tr[loopfieldname=end]');\n\tloopEndTr.each(function(){\n\t\t$(this).before('<!--</spry:repeat>-->');\n\t});\n\tloopEndTr.remove();\n}\ngenerateSpryTag();\n\nfunction PreProcessData(notificationType, notifier, data)\n{\n\tif (notificationType != \"onPostLoad\")\n\t\treturn;\n\tif(typeof processDataBefore != \"undefined\") {\n\t\tprocessDataBefore(notifier, data);\n\t}\n}\nvar recordXml = \"");
      // The whole record XML is embedded as an escaped string literal and parsed in the browser.
      // _main, _sum, _mergeRanges and the numbered sets all read from that one document.
      out.print(StringEscapeUtils.escapeJavaScript(ht.getRecordXml(templateId)));
      out.write("\";\nvar groupByLastPage = \"");
      // Printed inside quotes, so the script compares it with the string 'true' to decide whether
      // to show sum rows.
      out.print(ht.isGroupByLastPage());
      out.write("\";\nvar xmlDOMDocument = Spry.Utils.stringToXMLDoc(recordXml);\nvar _main = new Spry.Data.XMLDataSet(null, \"/result/feed/entry\");\n_main.addObserver(PreProcessData);\n");
// Without grouping, HTML-typed columns are set on _main, and _detail is aliased to _main so detail
// loops still resolve.
if(groupByNames.size() == 0){
	List<String> htmlFieldNames = ht.getHtmlFieldNames();
	for(String fieldName : htmlFieldNames) {
		out.println("_main.setColumnType(\"" + fieldName + "\", \"html\");");
	}
	out.println("if (typeof _detail == 'undefined')  _detail = _main");
}

      // In the script, mergeRanges arrives as a bracketed string; its outer brackets become braces
      // and &quot; becomes a quote before JSON parsing. The result maps each group name to a flat
      // list of start/end row ids. initIFrame loads translations and registers an observer on
      // spryDiv that runs showChart, buildAction and resizeIFrame after every region update.
      out.write("\n_main.setDataFromDoc(xmlDOMDocument);\n\n\nvar _sum = new Spry.Data.XMLDataSet(null, \"/result/sum\");\n_sum.setDataFromDoc(xmlDOMDocument);\n\n//合并单元格信息\n\nvar _mergeRanges = new Spry.Data.XMLDataSet(null, \"/result/mergeRanges\");\n_mergeRanges.setDataFromDoc(xmlDOMDocument);\nvar mranges = '[]';\ntry {\n\tmranges = _mergeRanges.data[0].mergeRanges;\n}\ncatch(e) {}\nmranges = '{' + mranges.substring(1, mranges.length - 1) + '}';\nvar mergeMap = {};\n\nif(mranges.length > 0) {\n\tmranges = mranges.replace(/&quot;/g,\"\\\"\");\n\tmergeMap = $.parseJSON(mranges);\n}\n///\n\nfunction resizeIFrame() {\n\ttry {\n\t\t   if(typeof mergeCell != \"undefined\") {\n\t\t\t   mergeCell();\n\t\t   }\n\t\t   if(typeof mergeCellByHand != \"undefined\") {\n\t\t\t   mergeCellByHand();\n\t\t   }\n\t\t   \n\t}\n\tcatch(e) {\n\t}\t\n\ttry {\n\t\t   parent.setCustomQueryWindowHeight($(document).height(), $(document).width());\n\t}\n\tcatch(e) {}\n}\nfunction initIFrame() {\n\tvar option = {            \n        getAsync: false,\n        ns: { \n            namespaces: ['app', 'form', 'record', 'pager', 'messagebox', 'calendar', 'validation', 'auth'], \n            defaultNs: 'record'\n        },\n        resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\n    };\n    i18n.init(option, function(t) {\n       \n    });\n\tvar myObserver = new Object;\n\tmyObserver.onPostUpdate = function(notifier, data)\n\t{\t\t\n\t\t\n\t\tshowChart();\n\t\tbuildAction();\n\t\tresizeIFrame();\t\n\t\t\n\t\t$('img').load(function() {\n\t\t\ttry {\t\t\t\n\t\t         parent.setCustomQueryWindowHeight($(document).height(),$(document).width());\n\t\t    }\n\t\t    catch(e) {}\n\t\t    \n        });\n\t\t\n\t};\n\t\n\tSpry.Data.Region.addObserver(\"spryDiv\", myObserver);\n\n}\n");

// Each plain data-set name becomes a nested set under _main, reading dsName/feed/entry from the
// current main entry.
for(String dsName : dsNames) {
	out.println("var " + dsName + " = " + "new Spry.Data.NestedXMLDataSet(_main, \"" + dsName + "/feed/entry\");");
}
// Builds a chain of nested sets in which each level nests under the previous one, and the last
// level is named _detail. For names [a, b, c]: a nests under _main ("a/entry"), b under a, and
// _detail under b ("c/entry"). With a single name a, _detail simply refers to a.
for(int i = 0; i < groupByNames.size(); i ++) {
	if(i == 0) {
		out.println("var " + groupByNames.get(0) + " = " + "new Spry.Data.NestedXMLDataSet(_main, \"" + groupByNames.get(0) + "/entry\");");
		if(groupByNames.size() == 1) {
			out.println("var _detail = " + groupByNames.get(0));
		}
	}
	else if(i == groupByNames.size() - 1){
		out.println("var _detail = new Spry.Data.NestedXMLDataSet(" + groupByNames.get(i - 1) + ", \"" + groupByNames.get(i) + "/entry\");");
	}
	else {
		out.println("var " + groupByNames.get(i) + " = " + "new Spry.Data.NestedXMLDataSet(" + groupByNames.get(i - 1) + ", \"" + groupByNames.get(i) + "/entry\");");
	}
}
// With grouping, HTML column types go on the innermost set, _detail, rather than on _main.
if(groupByNames.size() > 0){
	List<String> htmlFieldNames = ht.getHtmlFieldNames();
	for(String fieldName : htmlFieldNames) {
		out.println("_detail.setColumnType(\"" + fieldName + "\", \"html\");");
	}
	out.println("if (typeof _detail == 'undefined')  _detail = _main");
}
else {
	out.println("_detail = _main;");
}

      // In mergeCell, every group cell is first marked for removal. For each start/end pair, the
      // height is 1 when the ids match, else (rows between + 2) × detail template lines. For
      // example, two rows between and one detail line give 4. Subtotal rows carrying the group
      // column, other than MF_NULL rows, add 1 each. The start row's cells get that rowspan and
      // are unmarked, and the marked rest are removed.
      out.write("\n\n\n\n//合并分组列单元格\n//隐藏MF_NULL小计行和汇总行\nfunction mergeCell() {\nif(groupByFieldNames.length == 0) return;\n\n//设置移除标记\nfor(var i = 0; i < groupByFieldNames.length; i ++) {\n\tfor(var j = 0; j < pseudoGroups[groupByFieldNames[i]].length; j ++)\n\t\t$('td[groupbyfieldname=\"' + pseudoGroups[groupByFieldNames[i]][j] + '\"]').attr('remove', 'true');\n}\nfor(var i = 0; i < groupByFieldNames.length; i ++) {\n\tvar groupByName = groupByFieldNames[i];\n\tvar mergeRangeArray = mergeMap[groupByName];\n\tfor(var j = 0; j < mergeRangeArray.length; j += 2) {\n\t\tvar startId = mergeRangeArray[j];\n\t\tvar endId = mergeRangeArray[j + 1];\n\t\tvar startRow = $('tr[rowid=' +  startId + ']');\n\t\tvar endRow = $('tr[rowid=' +  endId + ']');\n\t\tvar mergeHeight = 1;\n\t\tif(startId != endId) {\n\t\t\tmergeHeight = (startRow.nextUntil(endRow).length + 2) * templateLines['_detail'];\n\t\t}\n\t\t\n\t\t//小计行\n\t\tfor(var k = 0; k < templateLines[groupByName]; k ++) {\n\t\t\tendRow = $(endRow).next();\n\t\t\tif(endRow.children('td:contains(MF_NULL)').length > 0) continue;\n\t\t\tif(endRow.children('td[groupbyfieldname=\"' + groupByName + '\"]').length > 0)\n");
      // After merging, rows containing MF_NULL are hidden, and flagged sum rows stay visible only
      // when groupByLastPage is 'true'. showChart embeds one chart iframe per span.chart, passing
      // the hidden ids, the URI-encoded sort expression and both filter ids. Each iframe gets a
      // random id from 0 to 1000.
      out.write("\t\t\t\tmergeHeight ++;\n\t\t}\n\t\tfor(var m = 0; m < pseudoGroups[groupByName].length; m ++) {\n\t\t\tvar mergeTd = startRow.children('td[groupbyfieldname=\"' + pseudoGroups[groupByName][m] + '\"]');\n\t\t\tmergeTd.attr('rowspan', mergeHeight);\n\t\t\tmergeTd.removeAttr('remove');\n\t\t}\n\t}\n}\n$('td[remove=true]').remove();\n$('tr:contains(MF_NULL)').hide();\nif(groupByLastPage != 'true') {\n\t$('tr:[sumline=true]').hide();\n}\n}\nfunction showChart(){\n\ttry {\n\tvar spaceId = $(\"#spaceid\").val();\n\tvar formId = $(\"#formid\").val();\n\tvar bq = $(\"#bq\").val();\t\n\t$('span.chart', $('#spryDiv')).each(function(){\t\t\n\t\tvar chartLabel = $(this).attr('label');\t\t\n\t\tvar id = 'chart' + (Math.random() * 1000).toFixed(0);//new Date().getTime()\n\t\tvar url =  '/magicflu/html/chart/html/chart.jsp?spaceId=' + spaceId + '&formId=' + formId +'&chartLabel='+ encodeURIComponent(chartLabel) + '&bqlist=' + encodeURIComponent('bq=' + encodeURIComponent(bq)) + '&id=' + id + '&formFilterId=' + formFilterId + '&customFilterId=' + customFilterId;\n\t\t$(this).append(\"<iframe id='\" + id + \"' style='width:350px;height:350px;border:0px' src='\"+url+\"' frameborder='0'></iframe>\");\t\t\t\t\n");
      // buildAction reads the form and the current user id from the parent frames. Each action
      // icon appears when the form grants that right, or when the creator-only right is set and
      // the record's creator number equals the current user.
      out.write("    });\t\n\t}\n\tcatch(e) {}\n}\n\nfunction buildAction() {\n\ttry {\n\tvar spaceId = $(\"#spaceid\").val();\n    var formId = $(\"#formid\").val();\n\tvar form = parent.MainRef.m_form;\n\tvar currentUserId = parent.parent.currentUserId;\n\t\n\t$(\"span[class='action']\", $('#spryDiv')).each(function(){\n\t\t\n\t\tvar recordid = $(this).attr('recordid');\n\t\tvar creatornum = $(this).attr('creatornum');\n\t\tvar label = $(this).attr('label');\n\t\tif(label == '记录操作') {\n\t\t\tvar mainAction = '';\n\t\t\tif((form.canQueryRecord)||((form.creatorCanQueryRecord)&&(creatornum == currentUserId))){\n\t\t\t\tmainAction += '<img src=\"/magicflu/html/image/gridview.png\" alt=\"' + i18n.t('record.view') + '\" title=\"' + i18n.t('record.view') + '\" width=\"16\" height=\"16\" id=\"btn_view_' + recordid + '\" btntype=\"view\" recordid=\"' + recordid + '\">&nbsp;';\n\t\t        if(form.m_enableCurView)\n\t\t        \tmainAction += '<img src=\"/magicflu/html/image/listprinter.png\" alt=\"' + i18n.t('record.print') + '\" title=\"' + i18n.t('record.print') + '\" width=\"16\" height=\"16\" id=\"btn_cview_' + recordid + '\" btntype=\"print\" recordid=\"' + recordid + '\">&nbsp;<span id=\"cv' + recordid + '\"></span>';\n");
      out.write("\t\t    }\n\t\t    if(!form.m_expired && form.m_copyright) {\n\t\t        if((form.canModifyRecord)||((form.creatorCanModifyRecord)&&(creatornum == currentUserId))){\n\t\t        \tmainAction += '<img src=\"/magicflu/html/image/gridedit.png\" id=\"btn_modify_' + recordid + '\" recordid=\"' + recordid + '\" btntype=\"modify\"  alt=\"' + i18n.t('record.modify') + '\" title=\"' + i18n.t('record.modify') + '\" width=\"16\" height=\"16\" >&nbsp;';\n\t\t        }\n\t\t        if((form.canDeleteRecord)||((form.creatorCanDeleteRecord)&&(creatornum == currentUserId))){\n\t\t        \tmainAction += '<img src=\"/magicflu/html/image/griddel.png\" alt=\"' + i18n.t('record.delete') + '\" title=\"' + i18n.t('record.delete') + '\" width=\"16\" height=\"16\" id=\"btn_del_' + recordid + '\" btntype=\"delete\" recordid=\"' + recordid + '\">&nbsp;';\n\t\t        }\n\t\t    }\n\t\t    $(this).html(mainAction);\n\t\t}\n\t\telse {\n\t\t    //快捷操作\n\t\t    if(form.m_enableCustomAction) {\n\t\t        for(var j = 0; j < form.m_customActionList.length; j ++) {\n\t\t            var ca = form.m_customActionList[j];\n\t\t            if(ca.label == label) {\n");
      // After a modify dialog closes or a delete completes, the page reloads and the callback is
      // reset to a no-op. The reset keeps later dialogs from triggering another reload.
      out.write("\t\t            \tvar otherAction = '';\n\t\t            \totherAction += '<img src=\"/magicflu/html/image/r_add.png\" alt=\"' + i18n.t('record.view') + '\" title=\"' + i18n.t('record.create') + '\" width=\"16\" height=\"16\" id=\"btn_caadd_' + recordid + '\" btntype=\"caadd\" recordid=\"' + recordid + '\" formid=\"' + ca.formId + '\" fieldname=\"' + ca.fieldName + '\" label=\"' + ca.label + '\">&nbsp;';\n\t\t            \totherAction += '<img src=\"/magicflu/html/image/r_list.png\" alt=\"' + i18n.t('record.view') + '\" title=\"' + i18n.t('record.view') + '\" width=\"16\" height=\"16\" id=\"btn_caview_' + recordid + '\" btntype=\"caview\" recordid=\"' + recordid + '\" formid=\"' + ca.formId + '\" fieldname=\"' + ca.fieldName + '\" label=\"' + ca.label + '\">';\n\t\t            \t$(this).html(otherAction);\n\t\t            \tbreak;  \n\t\t            }\n\t\t        }\n\t\t    }\n\t\t}\n\t});\n\t$('img[btntype=modify]', $('#spryDiv')).click(function(e){\n\t\te.cancelBubble = true;\n\t\tform.m_refdialog.closeCallback = function() {\n\t\t\twindow.location.reload();\n\t\t\tform.m_refdialog.closeCallback = function() {};\n");
      out.write("\t\t};\n\t\tform.modifyRecord($(this).attr(\"recordid\"));\n\t});\n\t\n    $('img[btntype=view]', $('#spryDiv')).click(function(e){e.cancelBubble = true;form.viewRecord($(this).attr(\"recordid\"))});\n    $('img[btntype=print]', $('#spryDiv')).click(function(e){e.cancelBubble = true;form.cviewRecord($(this).attr(\"recordid\"))});\n    $('img[btntype=delete]', $('#spryDiv')).click(function(e){e.cancelBubble = true;\n        form.afterdelete = function(){        \t\n            window.location.reload();\n            form.afterdelete = function(){};\n        }\n        form.confirmDeleteRecord($(this).attr(\"recordid\"))\n    });\n    $('img[btntype=caview]', $('#spryDiv')).click(function(e){\n        e.cancelBubble = true;        \n        var mainRecordId = $(this).attr(\"recordid\");\n        form.showCustomActionView($(this).attr('label'), $(this).attr('formid'), $(this).attr('fieldname'), mainRecordId);\n    });\n    $('img[btntype=caadd]', $('#spryDiv')).click(function(e){\n        e.cancelBubble = true;\n        var mainRecordId = $(this).attr(\"recordid\");            \n");
      out.write("        form.showCustomActionAdd($(this).attr('formid'), $(this).attr('fieldname'), mainRecordId);\n    });\n\t}\n\tcatch(e) {}\n}\n\nfunction mfresize() {\n    parent.setCustomQueryWindowHeight($(document).height(),$(document).width());      \n}\n</script>\n</body>\n");
}finally{
	// Runs on every exit from the inner try, including the early returns after a failed check.
	TransactionContext.close();
}

      out.write("\n</html>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException ends the page silently. Any other error clears buffered output when
      // the buffer is non-zero and goes to the page context's handler, or is wrapped in a
      // ServletException if no context was created.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Always returns the page context to the factory, even after an error or an early return.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }

    
  }
}
