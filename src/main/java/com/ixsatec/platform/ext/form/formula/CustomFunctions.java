/*
 * Registers the platform's custom spreadsheet functions with Apache POI's formula engine. Two
 * parallel arrays pair each function name with its FreeRefFunction implementation by index.
 * createUDFFinder hands both arrays to a DefaultUDFFinder for evaluation. prepareNames declares
 * the same names, plus the system macro names, as defined names in a workbook, so formulas that
 * use them can be parsed.
 */
package com.ixsatec.platform.ext.form.formula;

import org.apache.poi.ss.formula.AllMembersFunc;
import org.apache.poi.ss.formula.AllSpaceMembersFunc;
import org.apache.poi.ss.formula.BarCodeFunc;
import org.apache.poi.ss.formula.CharFunc;
import org.apache.poi.ss.formula.ContainsFunc;
import org.apache.poi.ss.formula.CurrentUserFunc;
import org.apache.poi.ss.formula.CurrentUserIdFunc;
import org.apache.poi.ss.formula.DateValueFunc;
import org.apache.poi.ss.formula.FileNameFunc;
import org.apache.poi.ss.formula.FileURL4DownloadFunc;
import org.apache.poi.ss.formula.FileURLFunc;
import org.apache.poi.ss.formula.FormFieldLookupCFunc;
import org.apache.poi.ss.formula.FormFieldLookupFunc;
import org.apache.poi.ss.formula.GroupMembersFunc;
import org.apache.poi.ss.formula.IsNullFunc;
import org.apache.poi.ss.formula.IsOneOfFunc;
import org.apache.poi.ss.formula.IsOperateInTrigger;
import org.apache.poi.ss.formula.ListElementFunc;
import org.apache.poi.ss.formula.ListSizeFunc;
import org.apache.poi.ss.formula.LogFunc;
import org.apache.poi.ss.formula.MemberGroupFunc;
import org.apache.poi.ss.formula.MemberIdFunc;
import org.apache.poi.ss.formula.MemberNameFunc;
import org.apache.poi.ss.formula.NewLineFunc;
import org.apache.poi.ss.formula.NoPriviedlgeFunc;
import org.apache.poi.ss.formula.NullFunc;
import org.apache.poi.ss.formula.Number2ChineseUpperCaseFunc;
import org.apache.poi.ss.formula.PBEFunc;
import org.apache.poi.ss.formula.PingFunc;
import org.apache.poi.ss.formula.QRCodeFunc;
import org.apache.poi.ss.formula.TextSerialFunc;
import org.apache.poi.ss.formula.TreeIsChildrenOfFunc;
import org.apache.poi.ss.formula.TreeIsDescendentsOfFunc;
import org.apache.poi.ss.formula.TreeLeafNodeFunc;
import org.apache.poi.ss.formula.TreeNodeChildrenFunc;
import org.apache.poi.ss.formula.TreeNodeDirectChildrenFunc;
import org.apache.poi.ss.formula.TreeNodeParentFunc;
import org.apache.poi.ss.formula.VectorFunc;
import org.apache.poi.ss.formula.WeekDayFunc;
import org.apache.poi.ss.formula.WeekOfYearFunc;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.formula.udf.DefaultUDFFinder;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;

//自定义函数
public class CustomFunctions {
	/**
	 * Entry i is served by functions[i], and both arrays hold 40 entries. For example,
	 * MFUSERIDBYNAME at index 24 maps to MemberIdFunc, and MFUSERNAMEBYID at 25 maps to
	 * MemberNameFunc. Inserting into or reordering one array without the other binds names to the
	 * wrong implementations.
	 */
	private String[] functionNames = {
			"MFCNUM", //人民币大写函数
			"MFUSER", //当前用户姓名函数
			"MFUSERID", //当前用户ID函数
			"MFWEEKDAY", //星期函数
			"MFISNULL", //空值测试函数
			"MFTREEPA", //树结点父节点函数
			"MFTREECH",//树结点直接孩子结点函数
			"MFTREEDE",//树结点子孙结点函数
			"MFV",// 得到向量元素值的函数
			"MFGRP",// 根据当前组织结构成员获取其所在的群组
			"MFMEMS",// 根据群组的id获取群组的所有可直接访问的成员
			"MFALLMEMS",// 根据群组的id获取群组的所有成员，包括间接成员。
			"MFALLSPACEMEMS",//根据群组的id获取群组的所有成员，包括间接成员，去重之后返回。
			"MFTREEISCH",//判断一个组织结构结点是否是另一个结点的直接孩子
			"MFTREEISDE",//判断一个组织结构结点是否是另一个结点的子孙
			"MFONEOF",//第一个参数，是否是后面参数值之一
			"MFVLOOKUP",//从源表单查找字段值 (当前单据ID)
			"MFTREELF",//判断一个组织结构结点是否为叶子
			"MFVLOOKUPC",//从源表单查找隐藏字段值 (指定单据ID)
			"MFCONTAINS", //第一个参数，是否包含后面参数之一
			"MFNP", //无权限
			"MFNEWLINE", //换行
			"MFNULL", //NULL表达式
			"MFCHAR", //把一个数字和字符串相加，让它java能够编译出正确的加法运行结果
			"MFUSERIDBYNAME", //根据名字得到用户帐号
			"MFUSERNAMEBYID", //根据账号得到用户姓名
			"MFSIZE", //返回列表字段中数据记录的个数
			"MFE", //返回指定的第几个元素的数值
			"MFPBE",//得到指定流程实例的模版ID
			"MFWEEKNUM", //今天是本年第几周
			"MFTEXTSERIAL",//按日期生成流水号：当前年/月/日 + 前缀 + 当天数字序列
			"MFLOG",//触发器日志
			"MFDATEVALUE",//得到日期值
			"MFFILENAME",//生成一个上传的文件名的值, 返回NULL表示没有填
			"MFBARCODE",//生成条形码
			"MFQRCODE", //生成二维码
			"MFFILEURL", //返回上传文件的路径, 如果文件为空, 则返回NULL
			"MFFILEURL4DOWNLOAD", //返回上传文件的路径, 该路径可直接进行下载
			"MFPING",
			"MFISOPBYTRIGGER" //返回是否是当前操作触发器的操作
	};

	/**
	 * The implementations are created once per CustomFunctions object and are shared by every
	 * finder that object builds.
	 */
	private FreeRefFunction[] functions = { 
			new Number2ChineseUpperCaseFunc(),
			new CurrentUserFunc(),
			new CurrentUserIdFunc(),
			new WeekDayFunc(),
			new IsNullFunc(), 
			new TreeNodeParentFunc(),
			new TreeNodeDirectChildrenFunc(),
			new TreeNodeChildrenFunc(),
			new VectorFunc(),
			new MemberGroupFunc(),
			new GroupMembersFunc(),
			new AllMembersFunc(),
			new AllSpaceMembersFunc(),
			new TreeIsChildrenOfFunc(),
			new TreeIsDescendentsOfFunc(),
			new IsOneOfFunc(),
			new FormFieldLookupFunc(),
			new TreeLeafNodeFunc(),
			new FormFieldLookupCFunc(),
			new ContainsFunc(),
			new NoPriviedlgeFunc(),
			new NewLineFunc(),
			new NullFunc(),
			new CharFunc(),
			new MemberIdFunc(),
			new MemberNameFunc(),
			new ListSizeFunc(),
			new ListElementFunc(),
			new PBEFunc(),
			new WeekOfYearFunc(),
			new TextSerialFunc(),
			new LogFunc(),
			new DateValueFunc(),
			new FileNameFunc(),
			new BarCodeFunc(),
			new QRCodeFunc(),
			new FileURLFunc(),
			new FileURL4DownloadFunc(),
			new PingFunc(),
			new IsOperateInTrigger(),
	};

	/**
	 * DefaultUDFFinder pairs names with implementations by index and rejects arrays of different
	 * lengths with IllegalArgumentException.
	 */
	public DefaultUDFFinder createUDFFinder() {
		DefaultUDFFinder finder = new DefaultUDFFinder(this.functionNames, this.functions);
		return finder;
	}
	
	/**
	 * Each call adds new Name entries to the workbook. Each name is scoped to sheet index 0, so
	 * the workbook must already contain a sheet.
	 */
	public void prepareNames(Workbook workbook) {
		for (String funcName: functionNames) {
			Name name = workbook.createName();
			name.setNameName(funcName);
			// Marking the name as a function lets the parser treat MFUSER() and similar calls as
			// function calls that the UDF finder resolves.
			name.setFunction(true);
			name.setSheetIndex(0);
		}
		for (String macroName: SystemMacros.SYS_MACROS) {
			Name name = workbook.createName();
			name.setNameName(macroName);
			name.setFunction(false);
			name.setSheetIndex(0);
			// Macros become plain names that refer to #VALUE!, so formulas using them parse;
			// evaluating one unresolved yields #VALUE!.
			name.setRefersToFormula("#VALUE!");
		}
		// The English macro names get the same #VALUE! placeholder definition.
		for (String macroName: SystemMacros.SYS_ENG_MACROS) {
			Name name = workbook.createName();
			name.setNameName(macroName);
			name.setFunction(false);
			name.setSheetIndex(0);
			name.setRefersToFormula("#VALUE!");
		}
	}
}
