<%@ page contentType="text/html;charset=UTF-8" import="com.ixsatec.platform.runtime.TransactionContext,com.ixsatec.platform.runtime.conf.SystemConfig,com.ixsatec.platform.util.PlatformUtil" %>
<table>
<tr><td colspan="6"><div id="formAclLevel"  class="item_span" aclLevel="#(content > form > @aclLevel)">访问控制
          <input id="aclLevel" name="aclLevel" type="radio" value="0" <%=TransactionContext.getSecurityContext().isRequestFromInternet()?"checked":""%>>互联网
          <span  style="display:none"><input id="aclLevel" name="aclLevel" type="radio" value="1">私有</span>
          <input id="aclLevel" name="aclLevel" type="radio" value="2" <%=TransactionContext.getSecurityContext().isRequestFromLocalNetwork()?"checked":""%>>局域网
          <input id="aclLevel" name="aclLevel" type="radio" value="3" >本机
          &nbsp;<a href="#" onclick="javascript:setPriviledge();" style="display:none">权限设置</a> 
          <select id="publick" class="pw-default-input-select">
        <option value="0">公开</option>
        <option value="1">私有</option>
        </select>
    <script type="text/javascript">
       magicfluhelp_objId = "g_helpobj";
       magicfluhelp_helpId = "access_type";
    </script>
    <script src="<%=PlatformUtil.getJSLocation(session)%>/html/js/form/helpDialog.js?version=<%=SystemConfig.getInstance().getProperty("version")%>" type="text/javascript"></script>
          </div></td></tr>
          <tr><td>记录查询页显示方式</td><td colspan="5">允许切换&nbsp;<input id="displaySwitch" type="checkbox" checked="checked"/>
&nbsp;默认显示&nbsp;
<select id="showtype" class="pw-default-input-select">
<option value="normal" selected="selected">列表模式</option>
<option value="detail">细节模式</option>
<option value="preview">快速浏览</option>
<option value="custom">自定义</option>
</select>
<input id="editQueryHtmlButton" name="editQueryHtmlButton" type="button" class="pw-default-button" value="模板列表" onclick="editQueryHtml();" style="display:none"/> 
</td>
</tr>
<tr style="display:none">
<td colspan="6">
<div class="item_span" style="display:none">默认查询方式
<select id="defaultSearchType" class="pw-default-input-select">
<option value="fulltext">全文检索</option>
<option value="database">高级检索</option>
</select>
</div></td></tr>      

 <tr><td>首页显示最新记录摘要</td><td><input id="displayRecordInfo" type="checkbox"/></td>
 <td>首页显示表单详细信息</td><td><input id="hideProperty" type="checkbox" checked/></td>
 <td>展开查询操作面板</td><td><input id="expandFilter" type="checkbox" checked/><script type="text/javascript">
       magicfluhelp_objId = "g_helpobj1";
       magicfluhelp_helpId = "designform_attribute";
    </script><script src="<%=PlatformUtil.getJSLocation(session)%>/html/js/form/helpDialog.js?version=<%=SystemConfig.getInstance().getProperty("version")%>" type="text/javascript"></script></td></tr>
 <tr><td>显示查询结果次序</td><td><input id="displayNumber" type="checkbox" checked/></td>

 <td>查看记录页面显示表格线</td><td><input id="displayLine" type="checkbox"/></td><td>进行默认查询</td><td><input id="enableDefaultQuery" type="checkbox" checked/></td></tr>

 <tr><td>查看记录自定义模板</td><td><input id="enableCurView" name="enableCurView" type="checkbox"  onclick="usedefaultmodel();" /></td>

 <td><input id="edithtmlmodelbutton" name="edithtmlmodelbutton" type="button" class="pw-default-button" value="编辑模板" onclick="editViewHtml();"/></td><td></td><td></td><td></td></tr>
 
 <tr><td>使用汇总行公式</td><td><input id="enableSumFormula" name="enableSumFormula" type="checkbox"  onclick="usesumformula();" /></td>

 <td><input id="editsumformulabutton" name="editsumformulabutton" type="button" class="pw-default-button" value="编辑汇总行公式" onclick="editsumformula();"/></td><td></td><td></td><td></td></tr>
 
 <tr><td>快速浏览-隐藏记录列表</td><td><input id="displayPreviewRecord" type="checkbox" checked/></td>

 <td>快速浏览-默认编辑模式</td><td><input id="displayEditMode" type="checkbox"/></td><td></td><td></td></tr>
  <tr><td>查询列表默认记录数</td><td><input class="pw-default-input" size="5"  id="defaultrecordcount" type="text"/></td><td>隐藏默认汇总行</td><td><input id="hideSumline" type="checkbox"/></td><td></td></tr>
  <tr id="enableFieldPriviledgeTr"><td>启用字段级权限</td><td colspan="5"><input class="pw-default-input" id="enableFieldPriviledge" type="checkbox"/></td></tr>
  <tr><td>启用快捷操作</td><td><input id="enableCustomAction" name="enableCustomAction" type="checkbox" onclick="enableCustomAction();"/></td>
  <td><input id="editCustomAction" name="editCustomAction" type="button" class="pw-default-button" value="编辑快捷操作" onclick="javascript:formitem.editCustomAction();" style="display:none"/></td><td></td><td></td><td></td></tr> 
  <tr style="display:none"><td colspan="6"><input class="pw-default-input" id="appFormFilterBtn" type="button" value="导航树过滤器" onclick="javascript:formitem.editAppFormFilter();"/></td></tr>
 </table>
