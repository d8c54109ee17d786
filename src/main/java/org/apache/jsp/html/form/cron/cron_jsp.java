/*
 * Renders a cron schedule picker page and hands the chosen schedule back to the parent window's
 * document. _jspService writes fixed HTML in order, filling in three things: the asset base path
 * from PlatformUtil, the "version" property, and the "type" request parameter passed through
 * escapeJs. The browser script then reads the last saved form state from the parent. On submit it
 * turns the five selectors into one tab-separated line and copies that line, the serialized form
 * and the start and end times into parent fields whose IDs end with "type". Each request gets its
 * own PageContext, which the finally block releases.
 */
package org.apache.jsp.html.form.cron;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import javax.servlet.ServletException;

public final class cron_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

  /**
   * Static and shared by every instance and request; it hands out and takes back the PageContext
   * objects used in _jspService.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;

  /**
   * Returns the static map as it stands; no code here assigns _jspx_dependants.
   */
  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  /**
   * Runs once per servlet instance before requests are served. It takes the EL expression factory
   * from the JSP application context of this servlet's ServletContext and an InstanceManager for
   * this servlet's config.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  public void _jspDestroy() {
  }

  // Makes a request value safe to embed inside a single-quoted JavaScript string.
  private static String escapeJs(String value) {
    // A null value turns into an empty string, so a missing "type" parameter leaves the element
    // IDs in the script with no suffix, e.g. "#cronString" instead of "#cronStringA".
    if (value == null) return "";
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Control characters, the backslash, both quote kinds, and < > & / are replaced. The quotes
      // and backslash would end or change the quoted selector string. The angle brackets,
      // ampersand and slash could end the surrounding SCRIPT block or CDATA section early.
      if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Handles every request method the same way and always returns the same page. The only request
   * data it uses is the "type" parameter, read through EL; session, application, config and page
   * are set up here but only session is read.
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
      // Set before the PageContext and writer exist so the charset applies to everything written.
      // It matches the META tag in the markup.
      response.setContentType("text/html; charset=UTF-8");
      // The arguments are: no error page URL, session needed, an 8192-character buffer, and
      // auto-flush on. The buffer size matters in the catch block, which clears unsent output only
      // when a buffer exists.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      // Taken from the page context because PlatformUtil.getJSLocation reads it to build every
      // stylesheet and script URL below.
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("\r\n<html>\r\n<HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\r\n\r\n<TITLE>Crontab Code Generator</TITLE>\r\n\r\n");
      out.write("\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      // Each asset URL is built from the same three parts: the location from getJSLocation, a
      // fixed path, and "?version=" with the configured version. Changing that property changes
      // every URL, so browsers fetch the assets again instead of reusing cached copies.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/userdefine.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/cmxform.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" />\r\n<link type=\"text/css\" href=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/css/skin/blue/calendar.css?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      // The inline script only defines init and getSelection. They call $ and JSL, which come from
      // the scripts written at the end of the body, so init has to run after those scripts load.
      // This chunk ends mid-selector so the escaped type can be appended to the parent field ID.
      out.write("\" rel=\"Stylesheet\" />\r\n<STYLE type=\"text/css\">\r\n/* <![CDATA[ */\r\nh3 {\r\n    margin:0;\r\n}\r\nselect {\r\n    height:100px;\r\n    width:120px;\r\n}\r\nbr {\r\n    clear:both;\r\n}\r\n.box {\r\n    width:150px;\r\n    float:left;\r\n}\r\n/* ]]> */\r\n</STYLE>\r\n<SCRIPT language=\"javascript\" type=\"text/javascript\">\r\n/* <![CDATA[ */\r\n\r\nfunction init() {\r\n\tvar option = {            \r\n            getAsync: false,\r\n            ns: { \r\n                namespaces: ['messagebox', 'calendar'], \r\n                defaultNs: 'messagebox'\r\n            },\r\n            resGetPath: '/magicflu/html/js/locales/__lng__/__ns__.json'\r\n        };\r\n    i18n.init(option, function(t) {\r\n        \r\n    });\r\n\tvar optiontimes ={tmpform : {},stype: 'datetime'};\r\n    $(\"input[fieldtype='datetime']\").datepicker(optiontimes);\r\n\tvar cronFormString = $('#cronFormString");
      // ${param.type} is coerced to a String and escaped before it lands inside the single-quoted
      // jQuery selector. The same expression is evaluated again at each of the five places it is
      // used, so all five IDs get the same suffix.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.type}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // The rest of init does three things. It restores the earlier selections by deserializing
      // the parent's saved form string, if there is one. It wires each "every/choose" radio: value
      // 0 clears the list's selection and disables it, value 1 enables it. It takes over submit,
      // so the empty action never posts; the form only fills fields in the parent.
      out.write("', parent.document).val();\r\n\tif(cronFormString) {\r\n\t\t\r\n\t\t$('#crontab-form').deserialize(cronFormString);\r\n\t}\r\n    JSL.dom(\".chooser\").click(function(e) {\r\n        var for_element = this.name.replace(/_chooser/,\"\");\r\n        if(this.value === '0')\r\n            JSL.dom(for_element).selectedIndex = -1;\r\n        JSL.dom(for_element).disabled = (this.value !== \"1\");\r\n        \r\n    });\r\n    $('.chooser').each(function() {\r\n\t    \tvar for_element = this.name.replace(/_chooser/,\"\");\r\n\t        if(this.value === '0' && $(this).attr('checked')){\r\n\t            JSL.dom(for_element).disabled = true;\r\n\t        }\r\n\t\t    else {\r\n\t\t    \tJSL.dom(for_element).disabled = false;\r\n\t\t    }\r\n\t    }\r\n    );\r\n    JSL.dom(\"crontab-form\").on(\"submit\", function(e) {\r\n        JSL.event(e).stop();\r\n        \r\n        var minute, hour, day, month, weekday;\r\n        \r\n        minute  = getSelection('minute');\r\n        hour    = getSelection('hour');\r\n        day     = getSelection('day');\r\n        month   = getSelection('month');\r\n        weekday = getSelection('weekday');\r\n");
      // The schedule line is minute, hour, day, month and weekday, then the hidden command value,
      // joined by tabs. For example, minutes 0 and 30 with everything else on "every" and an empty
      // command give "0,30\t*\t*\t*\t*\t".
      out.write("        \r\n        var command = JSL.dom(\"command\").value;\r\n        JSL.dom(\"cron\").value = minute + \"\\t\" + hour + \"\\t\" + day + \"\\t\" + month + \"\\t\" + weekday + \"\\t\" + command;\r\n       \r\n        $('#cronString");
      // Writes the schedule line into the parent's cronString field with the type suffix.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.type}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("', parent.document).val(JSL.dom(\"cron\").value);\r\n        $('#cronFormString");
      // Saves the whole form, serialized, into the parent so that deserialize in init can restore
      // these selections next time the page opens.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.type}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("', parent.document).val($('#crontab-form').serialize());\r\n\r\n        $('#startTime");
      // Copies the optional start time to the parent; per the label beside it, leaving it empty
      // means the schedule starts right after saving.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.type}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      out.write("', parent.document).val($('#startTime').val());\r\n        $('#endTime");
      // Copies the optional end time; per the label beside it, an empty value means the schedule
      // never ends. The parent dialog is hidden only after all four parent fields are written.
      out.write(escapeJs((String) org.apache.jasper.runtime.PageContextImpl.proprietaryEvaluate("${param.type}", java.lang.String.class, (javax.servlet.jsp.PageContext)_jspx_page_context, null,false)));
      // getSelection returns "*" in two cases: the "every" radio is checked, or "choose" is
      // checked but nothing is picked. Otherwise it joins the selected option values with commas,
      // e.g. days 1 and 15 give "1,15". The two date inputs carry fieldtype="datetime", which is
      // the attribute init uses to attach the date picker.
      out.write("', parent.document).val($('#endTime').val());\r\n        parent.custommesdlg.Hide();\r\n    });\r\n}\r\n\r\nfunction getSelection(name) {\r\n    var chosen;\r\n    if(JSL.dom(name + \"_chooser_every\").checked) {\r\n        chosen = '*';\r\n    } else {\r\n        var all_selected = [];\r\n        JSL.dom(\"#\" + name+ \" option\").each(function(ele) {\r\n            if(ele.selected)\r\n                all_selected.push(ele.value);\r\n        });\r\n        if(all_selected.length)\r\n            chosen = all_selected.join(\",\");\r\n        else\r\n            chosen = '*';\r\n    }\r\n    return chosen;\r\n}\r\n/* ]]> */\r\n</SCRIPT>\r\n\r\n</HEAD><BODY>\r\n\r\n<DIV id=\"main\">\r\n\r\n<DIV id=\"content\" class=\"item_span\">\r\n<FORM method=\"post\" action=\"\" id=\"crontab-form\">\r\n<DIV>\r\n开始时间:&nbsp;<INPUT fieldtype=\"datetime\" class=\"pw-default-input\" type=\"text\" name=\"startTime\" id=\"startTime\">(不填表示保存后立即开始)&nbsp;\r\n结束时间:&nbsp;<INPUT fieldtype=\"datetime\" class=\"pw-default-input\" type=\"text\" name=\"endTime\" id=\"endTime\">(不填表示永远执行)\r\n</DIV>\r\n<INPUT type=\"text\" name=\"command\" id=\"command\" size=\"70\" style=\"display:none\">\r\n");
      // Each selector block follows the same pattern, which the script depends on: radios named
      // <field>_chooser with IDs <field>_chooser_every (value 0, checked) and
      // <field>_chooser_choose (value 1), then a multi-select whose id equals <field>. The list
      // starts disabled. Renaming any of these IDs breaks getSelection and the chooser handlers.
      out.write("<hr/>\r\n<DIV class=\"box\">\r\n<H3>月</H3>\r\n<LABEL for=\"month_chooser_every\">每月</LABEL>\r\n<INPUT type=\"radio\" name=\"month_chooser\" id=\"month_chooser_every\" class=\"chooser\" value=\"0\" checked=\"checked\"><BR>\r\n\r\n<LABEL for=\"month_chooser_choose\">选择</LABEL>\r\n<INPUT type=\"radio\" name=\"month_chooser\" id=\"month_chooser_choose\" class=\"chooser\" value=\"1\"><BR>\r\n\r\n<SELECT class=\"pw-default-input-select\" name=\"month\" id=\"month\" multiple=\"multiple\" disabled=\"disabled\">\r\n<OPTION value=\"1\">一月</OPTION>\r\n<OPTION value=\"2\">二月</OPTION>\r\n<OPTION value=\"3\">三月</OPTION>\r\n<OPTION value=\"4\">四月</OPTION>\r\n<OPTION value=\"5\">五月</OPTION>\r\n<OPTION value=\"6\">六月</OPTION>\r\n<OPTION value=\"7\">七月</OPTION>\r\n<OPTION value=\"8\">八月</OPTION>\r\n<OPTION value=\"9\">九月</OPTION>\r\n<OPTION value=\"10\">十月</OPTION>\r\n<OPTION value=\"11\">十一月</OPTION>\r\n<OPTION value=\"12\">十二月</OPTION>\r\n</SELECT>\r\n</DIV>\r\n<DIV class=\"box\">\r\n<H3>周</H3>\r\n<LABEL for=\"weekday_chooser_every\">每周</LABEL>\r\n<INPUT type=\"radio\" name=\"weekday_chooser\" id=\"weekday_chooser_every\" class=\"chooser\" value=\"0\" checked=\"checked\"><BR>\r\n");
      // Weekday values run from 1 for Sunday to 7 for Saturday, per the option labels. These
      // numbers go straight into the fifth field of the schedule line.
      out.write("\r\n<LABEL for=\"weekday_chooser_choose\">选择</LABEL>\r\n<INPUT type=\"radio\" name=\"weekday_chooser\" id=\"weekday_chooser_choose\" class=\"chooser\" value=\"1\"><BR>\r\n\r\n<SELECT class=\"pw-default-input-select\" name=\"weekday\" id=\"weekday\" multiple=\"multiple\" disabled=\"disabled\">\r\n<OPTION value=\"1\">星期日</OPTION>\r\n<OPTION value=\"2\">星期一</OPTION>\r\n<OPTION value=\"3\">星期二</OPTION>\r\n<OPTION value=\"4\">星期三</OPTION>\r\n<OPTION value=\"5\">星期四</OPTION>\r\n<OPTION value=\"6\">星期五</OPTION>\r\n<OPTION value=\"7\">星期六</OPTION>\r\n</SELECT>\r\n</DIV>\r\n<DIV class=\"box\">\r\n<H3>天</H3>\r\n<LABEL for=\"day_chooser_every\">每天</LABEL>\r\n<INPUT type=\"radio\" name=\"day_chooser\" id=\"day_chooser_every\" class=\"chooser\" value=\"0\" checked=\"checked\"><BR>\r\n\r\n<LABEL for=\"day_chooser_choose\">选择</LABEL>\r\n<INPUT type=\"radio\" name=\"day_chooser\" id=\"day_chooser_choose\" class=\"chooser\" value=\"1\"><BR>\r\n\r\n<SELECT class=\"pw-default-input-select\" name=\"day\" id=\"day\" multiple=\"multiple\" disabled=\"disabled\">\r\n<OPTION value=\"1\">1</OPTION>\r\n<OPTION value=\"2\">2</OPTION>\r\n<OPTION value=\"3\">3</OPTION>\r\n");
      // Besides days 1 to 31, the day list ends with the value "L", labeled as the last day of the
      // month. Picking it together with numbers gives a field such as "1,L".
      out.write("<OPTION value=\"4\">4</OPTION>\r\n<OPTION value=\"5\">5</OPTION>\r\n<OPTION value=\"6\">6</OPTION>\r\n<OPTION value=\"7\">7</OPTION>\r\n<OPTION value=\"8\">8</OPTION>\r\n<OPTION value=\"9\">9</OPTION>\r\n<OPTION value=\"10\">10</OPTION>\r\n<OPTION value=\"11\">11</OPTION>\r\n<OPTION value=\"12\">12</OPTION>\r\n<OPTION value=\"13\">13</OPTION>\r\n<OPTION value=\"14\">14</OPTION>\r\n<OPTION value=\"15\">15</OPTION>\r\n<OPTION value=\"16\">16</OPTION>\r\n<OPTION value=\"17\">17</OPTION>\r\n<OPTION value=\"18\">18</OPTION>\r\n<OPTION value=\"19\">19</OPTION>\r\n<OPTION value=\"20\">20</OPTION>\r\n<OPTION value=\"21\">21</OPTION>\r\n<OPTION value=\"22\">22</OPTION>\r\n<OPTION value=\"23\">23</OPTION>\r\n<OPTION value=\"24\">24</OPTION>\r\n<OPTION value=\"25\">25</OPTION>\r\n<OPTION value=\"26\">26</OPTION>\r\n<OPTION value=\"27\">27</OPTION>\r\n<OPTION value=\"28\">28</OPTION>\r\n<OPTION value=\"29\">29</OPTION>\r\n<OPTION value=\"30\">30</OPTION>\r\n<OPTION value=\"31\">31</OPTION>\r\n<OPTION value=\"L\">每月最后一天</OPTION>\r\n</SELECT>\r\n</DIV>\r\n<DIV class=\"box\">\r\n<H3>小时</H3>\r\n<LABEL for=\"hour_chooser_every\">每小时</LABEL>\r\n<INPUT type=\"radio\" name=\"hour_chooser\" id=\"hour_chooser_every\" class=\"chooser\" value=\"0\" checked=\"checked\"><BR>\r\n");
      // Hours are offered from 0 to 23; the values are copied into the schedule line as they
      // stand.
      out.write("\r\n<LABEL for=\"hour_chooser_choose\">选择</LABEL>\r\n<INPUT type=\"radio\" name=\"hour_chooser\" id=\"hour_chooser_choose\" class=\"chooser\" value=\"1\"><BR>\r\n\r\n<SELECT class=\"pw-default-input-select\" name=\"hour\" id=\"hour\" multiple=\"multiple\" disabled=\"disabled\">\r\n\r\n<OPTION value=\"0\">0</OPTION><OPTION value=\"1\">1</OPTION><OPTION value=\"2\">2</OPTION><OPTION value=\"3\">3</OPTION><OPTION value=\"4\">4</OPTION><OPTION value=\"5\">5</OPTION><OPTION value=\"6\">6</OPTION><OPTION value=\"7\">7</OPTION><OPTION value=\"8\">8</OPTION><OPTION value=\"9\">9</OPTION><OPTION value=\"10\">10</OPTION><OPTION value=\"11\">11</OPTION><OPTION value=\"12\">12</OPTION>\r\n<OPTION value=\"13\">13</OPTION><OPTION value=\"14\">14</OPTION><OPTION value=\"15\">15</OPTION><OPTION value=\"16\">16</OPTION><OPTION value=\"17\">17</OPTION><OPTION value=\"18\">18</OPTION><OPTION value=\"19\">19</OPTION><OPTION value=\"20\">20</OPTION><OPTION value=\"21\">21</OPTION><OPTION value=\"22\">22</OPTION><OPTION value=\"23\">23</OPTION></SELECT>\r\n</DIV>\r\n<DIV class=\"box\">\r\n<H3>分钟</H3>\r\n<LABEL for=\"minute_chooser_every\">每分钟</LABEL>\r\n");
      out.write("<INPUT type=\"radio\" name=\"minute_chooser\" id=\"minute_chooser_every\" class=\"chooser\" value=\"0\" checked=\"checked\"><BR>\r\n\r\n<LABEL for=\"minute_chooser_choose\">选择</LABEL>\r\n<INPUT type=\"radio\" name=\"minute_chooser\" id=\"minute_chooser_choose\" class=\"chooser\" value=\"1\"><BR>\r\n\r\n\r\n<SELECT class=\"pw-default-input-select\" name=\"minute\" id=\"minute\" multiple=\"multiple\" disabled=\"disabled\">\r\n<OPTION value=\"0\">0</OPTION>\r\n<OPTION value=\"1\">1</OPTION>\r\n<OPTION value=\"2\">2</OPTION>\r\n<OPTION value=\"3\">3</OPTION>\r\n<OPTION value=\"4\">4</OPTION>\r\n<OPTION value=\"5\">5</OPTION>\r\n<OPTION value=\"6\">6</OPTION>\r\n<OPTION value=\"7\">7</OPTION>\r\n<OPTION value=\"8\">8</OPTION>\r\n<OPTION value=\"9\">9</OPTION>\r\n<OPTION value=\"10\">10</OPTION>\r\n<OPTION value=\"11\">11</OPTION>\r\n<OPTION value=\"12\">12</OPTION>\r\n<OPTION value=\"13\">13</OPTION>\r\n<OPTION value=\"14\">14</OPTION>\r\n<OPTION value=\"15\">15</OPTION>\r\n<OPTION value=\"16\">16</OPTION>\r\n<OPTION value=\"17\">17</OPTION>\r\n<OPTION value=\"18\">18</OPTION>\r\n<OPTION value=\"19\">19</OPTION>\r\n<OPTION value=\"20\">20</OPTION>\r\n");
      out.write("<OPTION value=\"21\">21</OPTION>\r\n<OPTION value=\"22\">22</OPTION>\r\n<OPTION value=\"23\">23</OPTION>\r\n<OPTION value=\"24\">24</OPTION>\r\n<OPTION value=\"25\">25</OPTION>\r\n<OPTION value=\"26\">26</OPTION>\r\n<OPTION value=\"27\">27</OPTION>\r\n<OPTION value=\"28\">28</OPTION>\r\n<OPTION value=\"29\">29</OPTION>\r\n<OPTION value=\"30\">30</OPTION>\r\n<OPTION value=\"31\">31</OPTION>\r\n<OPTION value=\"32\">32</OPTION>\r\n<OPTION value=\"33\">33</OPTION>\r\n<OPTION value=\"34\">34</OPTION>\r\n<OPTION value=\"35\">35</OPTION>\r\n<OPTION value=\"36\">36</OPTION>\r\n<OPTION value=\"37\">37</OPTION>\r\n<OPTION value=\"38\">38</OPTION>\r\n<OPTION value=\"39\">39</OPTION>\r\n<OPTION value=\"40\">40</OPTION>\r\n<OPTION value=\"41\">41</OPTION>\r\n<OPTION value=\"42\">42</OPTION>\r\n<OPTION value=\"43\">43</OPTION>\r\n<OPTION value=\"44\">44</OPTION>\r\n<OPTION value=\"45\">45</OPTION>\r\n<OPTION value=\"46\">46</OPTION>\r\n<OPTION value=\"47\">47</OPTION>\r\n<OPTION value=\"48\">48</OPTION>\r\n<OPTION value=\"49\">49</OPTION>\r\n<OPTION value=\"50\">50</OPTION>\r\n<OPTION value=\"51\">51</OPTION>\r\n<OPTION value=\"52\">52</OPTION>\r\n<OPTION value=\"53\">53</OPTION>\r\n");
      // The cron textarea is hidden and only used to build the line. The buttons' "action" name
      // and the hidden command input are also part of the serialized form string saved in the
      // parent.
      out.write("<OPTION value=\"54\">54</OPTION>\r\n<OPTION value=\"55\">55</OPTION>\r\n<OPTION value=\"56\">56</OPTION>\r\n<OPTION value=\"57\">57</OPTION>\r\n<OPTION value=\"58\">58</OPTION>\r\n<OPTION value=\"59\">59</OPTION>\r\n</SELECT>\r\n</DIV>\r\n\r\n<BR>\r\n<TEXTAREA name=\"cron\" id=\"cron\" rows=\"3\" cols=\"70\" style=\"display:none\"></TEXTAREA>\r\n<BR>\r\n<INPUT class=\"pw-default-input\" type=\"submit\" name=\"action\" id=\"action\" value=\"确定\">\r\n</FORM>\r\n</DIV>\r\n</DIV>\r\n<SCRIPT src=\"");
      // The scripts load in this order: jsl.js and common.js, then jQuery, the deserialize plugin
      // (which needs jQuery to be loaded first), the calendar script and i18next.
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/form/cron/jsl.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></SCRIPT>\r\n<SCRIPT src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/form/cron/common.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></SCRIPT>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery-1.2.6.pack.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/jquery.deserialize.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\" type=\"text/javascript\"></script>\r\n<script type=\"text/javascript\" language=\"javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/Hg.Calendar.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n<script type=\"text/javascript\" src=\"");
      out.print(PlatformUtil.getJSLocation(session));
      out.write("/html/js/i18next-1.6.0.min.js?version=");
      out.print(SystemConfig.getInstance().getProperty("version"));
      out.write("\"></script>\r\n</BODY></HTML>");
    } catch (java.lang.Throwable t) {
      // A SkipPageException is meant to stop the page quietly, so it is neither reported nor
      // rethrown.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        // Throws away buffered, unsent output so an error page does not follow half-written HTML.
        // The IOException from clearing is ignored, for example when the response is already
        // committed.
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        // Passes the error to the page context's handler; if the failure came before a page
        // context existed, it is wrapped in a ServletException instead.
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on success and on failure alike, returning the page context and its writer to the
      // factory so they are not held past this request.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
