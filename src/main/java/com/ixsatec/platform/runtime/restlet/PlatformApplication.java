/*
 * Builds the platform's REST entry point. createRoot creates a CounterFilter, a SecurityFilter and
 * a Router from the application context, then chains them in that order and returns the
 * CounterFilter as the root Restlet. The router maps URI templates, most of them under
 * /s/{spaceId}, to resource classes for forms, records, attachments, users, imports, exports,
 * backups, triggers, reports, charts and filters; each braced name in a template becomes a request
 * variable. For chosen feed, record, export and storage patterns the SecurityFilter also gets an
 * AccessChecker, made by class name through the Groovy object factory and keyed by the same
 * pattern text as a route. All wiring happens inside that one call and nothing is kept in fields.
 */
package com.ixsatec.platform.runtime.restlet;

import com.ixsatec.platform.ext.app.AppFeedResource;
import com.ixsatec.platform.ext.app.AppResource;
import com.ixsatec.platform.ext.app.ExchangeAppResource;
import com.ixsatec.platform.ext.backup.BackupFileFeedResource;
import com.ixsatec.platform.ext.backup.BackupFileResource;
import com.ixsatec.platform.ext.backup.BackupProgressResource;
import com.ixsatec.platform.ext.backup.CopyToPathResource;
import com.ixsatec.platform.ext.backup.OperatorResource;
import com.ixsatec.platform.ext.backup.UploadBackupFile;
import com.ixsatec.platform.ext.config.wpconfig.WpConfigDefaultResource;
import com.ixsatec.platform.ext.config.wpconfig.WpConfigFeedResource;
import com.ixsatec.platform.ext.config.wpconfig.WpConfigResource;
import com.ixsatec.platform.ext.exchange.ProgressResource;
import com.ixsatec.platform.ext.exchange.export.ExportProgressResource;
import com.ixsatec.platform.ext.exchange.importe.CreateFormWithCSV;
import com.ixsatec.platform.ext.exchange.importe.ImportOtherDomainMFD;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSigFeedResource;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSigResource;
import com.ixsatec.platform.ext.exchange.multiple.ExportMultipleMFDResource;
import com.ixsatec.platform.ext.form.AttachmentPagingResource;
import com.ixsatec.platform.ext.form.CheckFormsResource;
import com.ixsatec.platform.ext.form.CustomRecordFeedResource;
import com.ixsatec.platform.ext.form.DefaultFormResource;
import com.ixsatec.platform.ext.form.FormFeedResource;
import com.ixsatec.platform.ext.form.FormFieldResource;
import com.ixsatec.platform.ext.form.FormsJSONResource;
import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.OptionReferenceState;
import com.ixsatec.platform.ext.form.QueryCustomViewResource;
import com.ixsatec.platform.ext.form.RecordFeedJSONResource;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.RecordReportResource;
import com.ixsatec.platform.ext.form.RecordsJSONResource;
import com.ixsatec.platform.ext.form.RecordsResource;
import com.ixsatec.platform.ext.form.TreeNodeReferenceState;
import com.ixsatec.platform.ext.form.attachment.AttachmentFeedResource;
import com.ixsatec.platform.ext.form.attachment.AttachmentResource;
import com.ixsatec.platform.ext.form.attachment.DownloadAttachmentResource;
import com.ixsatec.platform.ext.form.attachment.PlayAttachmentResource;
import com.ixsatec.platform.ext.form.attachment.ReplaceAttachmentResource;
import com.ixsatec.platform.ext.form.attachment.RotateImageResource;
import com.ixsatec.platform.ext.form.attachment.ThumbnailResource;
import com.ixsatec.platform.ext.form.bulk.BulkOperateRecord;
import com.ixsatec.platform.ext.form.chart.ChartResource;
import com.ixsatec.platform.ext.form.chart.DimensionItemListResource;
import com.ixsatec.platform.ext.form.chart.PrepareExtJSChartDataResource;
import com.ixsatec.platform.ext.form.chart.Xml2JsonResource;
import com.ixsatec.platform.ext.form.copy.CopyFormResource;
import com.ixsatec.platform.ext.form.depend.CheckDependChangeResource;
import com.ixsatec.platform.ext.form.depend.DependFieldResource;
import com.ixsatec.platform.ext.form.depend.DependerFieldResource;
import com.ixsatec.platform.ext.form.export.ExportData;
import com.ixsatec.platform.ext.form.export.ExportForm;
import com.ixsatec.platform.ext.form.export.ExportRecordFeedToExcel;
import com.ixsatec.platform.ext.form.export.ImportData;
import com.ixsatec.platform.ext.form.export.ImportDataCSV;
import com.ixsatec.platform.ext.form.export.ImportDataCSVForm;
import com.ixsatec.platform.ext.form.export.ImportDataFromAppStore;
import com.ixsatec.platform.ext.form.export.ImportDataFromArea;
import com.ixsatec.platform.ext.form.export.ImportDataFromExcel;
import com.ixsatec.platform.ext.form.export.UpgradeDataFromAppStore;
import com.ixsatec.platform.ext.form.filter.CheckQueryFilterFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.filter.TempRecordResource;
import com.ixsatec.platform.ext.form.filter.app.CheckAppFilterFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.formula.CheckFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.formula.FieldsUsedInFormulaResource;
import com.ixsatec.platform.ext.form.formula.PrepareFormulaDataResource;
import com.ixsatec.platform.ext.form.formula.sum.CheckSumFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.formula.sum.StatsResource;
import com.ixsatec.platform.ext.form.formula.sum.SumFieldsUsedInSumFormulaResource;
import com.ixsatec.platform.ext.form.html.HtmlFieldResource;
import com.ixsatec.platform.ext.form.relation.CheckDeleteFieldPreConditionResource;
import com.ixsatec.platform.ext.form.relation.FieldRelationInfoResource;
import com.ixsatec.platform.ext.form.relation.RealUniqueCheckResource;
import com.ixsatec.platform.ext.form.relation.RelationFormFeedResource;
import com.ixsatec.platform.ext.form.relation.manytomany.ManyToManyResource;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveExportForm;
import com.ixsatec.platform.ext.form.relation.mft.RecursiveImportForm;
import com.ixsatec.platform.ext.form.relation.mft.RelateFormsResource;
import com.ixsatec.platform.ext.form.relation.mft.progress.ImportFormProgressResource;
import com.ixsatec.platform.ext.form.report.CheckReportAssignmentFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.report.CheckReportConditionFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.report.CheckReportMessageSyntaxResource;
import com.ixsatec.platform.ext.form.report.CheckReportSourceFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.report.CheckReportTargetFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.report.ReportExecResource;
import com.ixsatec.platform.ext.form.serial.SerialResource;
import com.ixsatec.platform.ext.form.serial.TextSerialResource;
import com.ixsatec.platform.ext.form.storage.StorageFeedResource;
import com.ixsatec.platform.ext.form.storage.StorageResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckGroupReferenceResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckInvokeCircularResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckReferenceResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerAssignmentFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerConditionFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerConditionMessageSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerConditionSourceFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerContextFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerMessageSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerSourceFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.CheckTriggerTargetFormulaSyntaxResource;
import com.ixsatec.platform.ext.form.trigger.rest.ConditionFieldListResource;
import com.ixsatec.platform.ext.form.trigger.rest.HandTriggerResource;
import com.ixsatec.platform.ext.form.trigger.rest.LogsResource;
import com.ixsatec.platform.ext.form.trigger.rest.ViewPickupResource;
import com.ixsatec.platform.ext.fulltext.FulltextRecordFeedResource;
import com.ixsatec.platform.ext.preference.CheckCustomFilterFormulaSyntaxResource;
import com.ixsatec.platform.ext.preference.CustomFilterFeedResource;
import com.ixsatec.platform.ext.preference.CustomFiltersResource;
import com.ixsatec.platform.ext.preference.UserPreferencesResource;
import com.ixsatec.platform.ext.preference.cf.CheckAdvCustomFilterFormulaSyntaxResource;
import com.ixsatec.platform.ext.tabs.TabResource;
import com.ixsatec.platform.ext.tool.ToolFeedResource;
import com.ixsatec.platform.ext.tool.ToolsResource;
import com.ixsatec.platform.ext.website.ExchangeWebsiteResource;
import com.ixsatec.platform.ext.website.ImportWebsite;
import com.ixsatec.platform.ext.website.WebsiteFeedResource;
import com.ixsatec.platform.ext.website.WebsiteResource;
import com.ixsatec.platform.message.MessageFeedResource;
import com.ixsatec.platform.message.MessageResource;
import com.ixsatec.platform.metasearch.FavoritePageResource;
import com.ixsatec.platform.model.security.AccessChecker;
import com.ixsatec.platform.model.security.SecurityFilter;
import com.ixsatec.platform.priviledge.AuthorityFeedResource;
import com.ixsatec.platform.priviledge.AuthorityResource;
import com.ixsatec.platform.priviledge.ItemAclFeedResource;
import com.ixsatec.platform.priviledge.ItemAclResource;
import com.ixsatec.platform.priviledge.ItemActionFeedResource;
import com.ixsatec.platform.priviledge.ItemActionGroupFeedResource;
import com.ixsatec.platform.priviledge.ItemActionGroupResource;
import com.ixsatec.platform.priviledge.ItemActionResource;
import com.ixsatec.platform.priviledge.ItemTypeAclFeedResource;
import com.ixsatec.platform.priviledge.ItemTypeAclResource;
import com.ixsatec.platform.register.RegistrationInfoResource;
import com.ixsatec.platform.runtime.groovy.GroovyObjectFactory;
import com.ixsatec.platform.runtime.log.OPLogsResource;
import com.ixsatec.platform.user.ExportUser;
import com.ixsatec.platform.user.ImportUser;
import com.ixsatec.platform.user.LockUserResource;
import com.ixsatec.platform.user.ModifyPasswordResource;
import com.ixsatec.platform.user.ResetPasswordResource;
import com.ixsatec.platform.user.UnlockUserResource;
import com.ixsatec.platform.user.UserFeedResource;
import com.ixsatec.platform.user.UserMailConfigResource;
import com.ixsatec.platform.user.UsersResource;
import com.ixsatec.platform.workspace.VariablesResource;
import com.ixsatec.platform.workspace.WorkspaceFeedResource;
import com.ixsatec.platform.workspace.WorkspaceResource;
import com.ixsatec.platform.workspace.user.SpaceUserFeedResource;
import com.ixsatec.platform.workspace.user.SpaceUserResource;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;

/**
 * Restlet Application whose only work is building the filter and routing chain in createRoot; the
 * two constructors just forward to or rely on the Application base class.
 */
public class PlatformApplication extends Application {

	/**
	 * Builds a fresh filter and router chain from local objects on every call and returns its
	 * head, so routes and checkers exist only inside the returned chain. The filters are linked
	 * only at the very end, after every route and checker is registered, so the chain is complete
	 * when it is returned.
	 */
	@Override
	public Restlet createRoot() {
		// Access checkers registered on this filter below are keyed by pattern strings, and the
		// filter is placed between the counter filter and the router at the end of the method.
		SecurityFilter filter = new SecurityFilter(this.getContext());
		// Becomes the head of the chain that is returned, so requests enter it before the security
		// filter.
		CounterFilter cfilter = new CounterFilter(this.getContext());
		// Shared factory that builds checker objects from fully qualified class names given as
		// strings; those names are not checked by the compiler, and a created object that is not
		// an AccessChecker fails the cast with a ClassCastException while the root is being built.
		GroovyObjectFactory gof = GroovyObjectFactory.getInstance();
		// Every attach call below adds a route from a URI template to a resource class; the same
		// class often serves several templates, and the router picks the route for each request.
		Router router = new Router(getContext());
		// fulltext feed
		router.attach("/s/{spaceId}/fulltext?{query}", FulltextRecordFeedResource.class);
		// Form feed
		router.attach("/s/{spaceId}/forms/feed", FormFeedResource.class);
		// The plain path and its "?{query}" form are registered as two separate routes to the same
		// class; this pairing of a bare path with a query variant recurs throughout the method.
		router.attach("/s/{spaceId}/forms/feed?{query}",
				FormFeedResource.class);
		// relation feed
		router.attach("/s/{spaceId}/relation/forms/feed?{query}",
				RelationFormFeedResource.class);
		// check
		router.attach("/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?isRealUnique",
				RealUniqueCheckResource.class);
		// check the field is relation field
        router.attach("/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?relationInfo", FieldRelationInfoResource.class);
		// many to many relationship
		router.attach("/s/{spaceId}/relation/manytomany", ManyToManyResource.class);
		// check if the field can be deleted
		router.attach("/s/{spaceId}/relation/forms/{formId}/fields/{fieldName}?canDelete", CheckDeleteFieldPreConditionResource.class);
		// The form feed checker is made by name from the Groovy factory; the key repeats the route
		// pattern character for character, so editing one side alone leaves the two strings
		// different.
		filter.registerChecker("/s/{spaceId}/forms/feed", (AccessChecker) gof
				.createObject("com.ixsatec.platform.ext.form.security.FormFeedChecker"));
		// A second call to createObject builds the checker for the query variant of the form feed,
		// so each of the two patterns is registered with its own checker call.
		filter.registerChecker("/s/{spaceId}/forms/feed?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.FormFeedChecker"));
		// Workspace feed
		router.attach("/spaces/feed", WorkspaceFeedResource.class);
		// Query variant of the workspace feed; unlike most routes here it sits at the top level,
		// outside /s/{spaceId}.
		router.attach("/spaces/feed?{query}", WorkspaceFeedResource.class);
		// Workspace feed checker for the bare path, made by name through the Groovy factory like
		// the form feed checkers.
		filter.registerChecker("/spaces/feed", (AccessChecker) gof
				.createObject("com.ixsatec.platform.workspace.WorkspaceFeedChecker"));
		// Same checker class for the query form of the workspace feed, registered under the exact
		// pattern text used on the route above.
		filter.registerChecker("/spaces/feed?{query}", (AccessChecker) gof
				.createObject("com.ixsatec.platform.workspace.WorkspaceFeedChecker"));

		// Authority feed
		router.attach("/s/{spaceId}/authorities/feed",
				AuthorityFeedResource.class);
		// Query variant of the authority feed; no checker is registered in this method for either
		// authority feed pattern, unlike the form and workspace feeds.
		router.attach("/s/{spaceId}/authorities/feed?{query}",
				AuthorityFeedResource.class);
		// Item action feed
		router.attach("/s/{spaceId}/itemactions/feed",
				ItemActionFeedResource.class);
		// Query variant of the item action feed; it shares the class with the bare feed path just
		// above.
		router.attach("/s/{spaceId}/itemactions/feed?{query}",
				ItemActionFeedResource.class);
		// Item Action Group feed
		router.attach("/s/{spaceId}/itemactiongroups/feed",
				ItemActionGroupFeedResource.class);
		// Query variant of the item action group feed; as with the other permission feeds, no
		// checker is registered for it here.
		router.attach("/s/{spaceId}/itemactiongroups/feed?{query}",
				ItemActionGroupFeedResource.class);

		// Item acl feed
		router.attach("/s/{spaceId}/itemacls/feed", ItemAclFeedResource.class);
		// Query variant of the item ACL feed, routed to the same feed class as the bare path.
		router.attach("/s/{spaceId}/itemacls/feed?{query}",
				ItemAclFeedResource.class);

		// Item type acl feed
		router.attach("/s/{spaceId}/itemtypeacls/feed",
				ItemTypeAclFeedResource.class);
		// Query variant of the item type ACL feed, routed to the same feed class as the bare path.
		router.attach("/s/{spaceId}/itemtypeacls/feed?{query}",
				ItemTypeAclFeedResource.class);

		// Tools feed
		router.attach("/s/{spaceId}/tools/feed", ToolFeedResource.class);
		// Query variant of the tool feed, separate from the ToolsResource routes that follow.
		router.attach("/s/{spaceId}/tools/feed?{query}",
				ToolFeedResource.class);

		// Forms
		router.attach("/s/{spaceId}/forms", FormsResource.class);
		// 2、修改某个表单
		router.attach("/s/{spaceId}/forms/{formId}", FormsResource.class);
		// 3、删除某个表单
		router.attach("/s/{spaceId}/forms/{formId}", FormsResource.class);
		// 获取表单里面的字段
		router.attach("/s/json/{spaceId}/forms/{formId}?selector={selector}",
				FormsJSONResource.class);
		// 6、runas某个表单
		router.attach("/s/{spaceId}/forms/{formId}/runas/{sessionKey}",
				FormsResource.class);
		// 7、check新建某个表单
		router.attach("/s/{spaceId}/forms/{formId}/check/{version}",
				CheckFormsResource.class);
		// 8、check修改某个表单
		router.attach(
				"/s/{spaceId}/forms/{formId}/check/{version}/runas/{sessionKey}",
				CheckFormsResource.class);
		// 工具相关
		router.attach("/s/{spaceId}/tools", ToolsResource.class);
		// Single tool by id, handled by the same class as the tool collection.
		router.attach("/s/{spaceId}/tools/{toolId}", ToolsResource.class);
		// Adds an {action} segment after the tool id, so ToolsResource receives both toolId and
		// action as request variables.
		router.attach("/s/{spaceId}/tools/{toolId}/{action}", ToolsResource.class);
		// Spaces
		router.attach("/spaces", WorkspaceResource.class);
		// Single workspace by id; the collection and the item share WorkspaceResource.
		router.attach("/spaces/{spaceId}", WorkspaceResource.class);
		// authority
		router.attach("/s/{spaceId}/authorities", AuthorityResource.class);
		// Single authority by id, sharing AuthorityResource with the collection route.
		router.attach("/s/{spaceId}/authorities/{authorityId}",
				AuthorityResource.class);
		// item action
		router.attach("/s/{spaceId}/itemactions", ItemActionResource.class);
		// Single item action; the variable here is named actionId.
		router.attach("/s/{spaceId}/itemactions/{actionId}",
				ItemActionResource.class);
		// item action group
		router.attach("/s/{spaceId}/itemactiongroups",
				ItemActionGroupResource.class);
		// Item action groups also use a variable named actionId, so the resource reads the group
		// id under that name.
		router.attach("/s/{spaceId}/itemactiongroups/{actionId}",
				ItemActionGroupResource.class);
		// item acl
		router.attach("/s/{spaceId}/itemacls", ItemAclResource.class);
		// An item ACL entry is addressed by two ids, the item and the authority.
		router.attach("/s/{spaceId}/itemacls/{itemId}/{authorityId}",
				ItemAclResource.class);
		// type acl
		router.attach("/s/{spaceId}/itemtypeacls", ItemTypeAclResource.class);
		// A type ACL entry takes three variables after the collection: parentId, typeId and
		// authorityId.
		router.attach(
				"/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}",
				ItemTypeAclResource.class);
		// Same as the previous route with a fourth segment, itemTypeValue, both served by
		// ItemTypeAclResource.
		router.attach(
				"/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}/{itemTypeValue}",
				ItemTypeAclResource.class);
		// option reference state
		router.attach("/s/{spaceId}/forms/{formId}?{params}",
				OptionReferenceState.class);
		// Tree query for a form goes to TreeNodeReferenceState, while the bare
		// forms/{formId}?{params} pattern above goes to OptionReferenceState and forms/{formId}
		// without a query goes to FormsResource.
		router.attach("/s/{spaceId}/forms/{formId}/tree?{params}",
				TreeNodeReferenceState.class);
		// 获取粗略数据
		router.attach("/s/{spaceId}/forms/{formId}/records", RecordsResource.class);
		// Session id carried as a ";JESSSIONID=" segment, spelled with three S in upper case; the
		// value is captured in a variable of that same name, and a client must send this exact
		// text to fit the pattern.
		router.attach("/s/{spaceId}/forms/{formId}/records;JESSSIONID={JESSSIONID}",RecordsResource.class);
		// 获取投影数据
		router.attach("/s/{spaceId}/forms/{formId}/records/feed", RecordFeedResource.class);
		// 获取JSON数据
		router.attach("/s/json/{spaceId}/forms/{formId}/records/feed", RecordFeedJSONResource.class);
		// 获取详细数据
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId};JESSSIONID={JESSSIONID}", RecordsResource.class);
		// Single record without a session segment; the variant with ";JESSSIONID=" is attached
		// just above it.
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}", RecordsResource.class);
		// JSON form of a single record; the /s/json prefix comes before spaceId, so the JSON
		// routes form their own family under /s/json.
		router.attach("/s/json/{spaceId}/forms/{formId}/records/{recordId}", RecordsJSONResource.class);
		// Html 字段
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}", HtmlFieldResource.class);
		// query
		router.attach("/s/{spaceId}/forms/{formId}/records/feed?{query}", RecordFeedResource.class);
		// query json
		router.attach("/s/json/{spaceId}/forms/{formId}/records/feed?{query}", RecordFeedJSONResource.class);
        // 批量操作
		router.attach("/s/{spaceId}/forms/{formId}/records/bulk?{query}",BulkOperateRecord.class);
		// Attachment
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed",AttachmentFeedResource.class);
		// Attachment paging
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed?start={start}&limit={limit}",AttachmentPagingResource.class);
		// attachments
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}", AttachmentResource.class);
		// Attachment upload path with a lower-case ";jsessionid=" segment, unlike the upper-case
		// JESSSIONID used on the record routes, so the two families expect different text.
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}",AttachmentResource.class);
		// Same lower-case session segment followed by a query variant, both served by
		// AttachmentResource.
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments;jsessionid={jsessionid}?{query}", AttachmentResource.class);
		// Attachment
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}", AttachmentResource.class);
		// Replace Attachment
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId};jsessionid={jsessionid}?{query}",ReplaceAttachmentResource.class);
        // 旋转图像
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/images/rotate/{attachmentId}/{degree}",RotateImageResource.class);
		// Replace route without the session segment; its counterpart with ";jsessionid=" and a
		// query is attached above the rotate route.
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId}?{query}", ReplaceAttachmentResource.class);
		// Download Attachment
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/download/{attachmentId}",DownloadAttachmentResource.class);
        // 播放音频或视频
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}", PlayAttachmentResource.class);
        // 缩略图
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/thumbnail/{attachmentId}", ThumbnailResource.class);
		// Record Report
		router.attach("/s/{spaceId}/forms/{formId}/records/report/{reportType}?{query}", RecordReportResource.class);
		// 数据权限验证
		filter.registerChecker("/s/{spaceId}/forms/{formId}/records",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// 获取数据权限验证
		filter.registerChecker("/s/{spaceId}/forms/{formId}/records/feed",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// 数据过滤
		filter.registerChecker("/s/{spaceId}/forms/{formId}/records/feed?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// JSON格式数据权限验证
		filter.registerChecker("/s/json/{spaceId}/forms/{formId}/records/feed",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// 数据过滤
		filter.registerChecker("/s/json/{spaceId}/forms/{formId}/records/feed?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        // 批量操作
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records/bulk?{query}",
                (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// 记录报表
		filter.registerChecker("/s/{spaceId}/forms/{formId}/records/report/{reportType}?{query}",
				(AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));

		// Users
		// get user feed
		router.attach("/users/feed", UserFeedResource.class);
		// Query variant of the global user feed; the user routes have no spaceId and sit at the
		// top level.
		router.attach("/users/feed?{query}", UserFeedResource.class);
		// User collection; single users come later under /users/{userId}.
		router.attach("/users", UsersResource.class);
		// Data import for users; the path segment is spelled "importe" and must be sent that way.
		router.attach("/users/importe/data",ImportUser.class);
		// Export uses the spelling "export", unlike the "importe" segment on the import routes.
		router.attach("/users/export/data", ExportUser.class);
		// Progress of a user import is served by ImportUser too, so that class handles both the
		// upload and its progress polling.
		router.attach("/users/importe/progress",ImportUser.class);
		// Single user by id, attached after the fixed /users paths; lock, unlock, password and
		// mail routes below keep the user id as the last segment.
		router.attach("/users/{userId}", UsersResource.class);
		// 3、锁定某个用户
		router.attach("/users/lock/{userId}", LockUserResource.class);
		// 4、解锁某个用户
		router.attach("/users/unlock/{userId}", UnlockUserResource.class);
		// 5、更改某个用户密码
		router.attach("/passwords/modify/{userId}", ModifyPasswordResource.class);
		// 5、个性化配置邮箱信息
		router.attach("/usermailconf/modify/{userId}", UserMailConfigResource.class);		
		// 6、重置某个用户密码
		router.attach("/passwords/reset/{userId}", ResetPasswordResource.class);
		// 批量导出
		router.attach("/s/{spaceId}/export/forms/{formId}/records",ExportRecordFeedToExcel.class);
		// Query variant of the record export; both export record paths also get RecordFeedChecker
		// registrations further down.
		router.attach("/s/{spaceId}/export/forms/{formId}/records?{query}",ExportRecordFeedToExcel.class);
		// 批量导出
		router.attach("/s/{spaceId}/export/forms/{formId}?{exportType}",ExportForm.class);
		// export mfd data
		router.attach("/s/{spaceId}/export/forms/multiple/{formIds}",RelateFormsResource.class);
        // Output step of a multi-form export; formIds is one path segment, while
        // RelateFormsResource above serves the same prefix without /output.
        router.attach("/s/{spaceId}/export/forms/multiple/{formIds}/output?{query}",RecursiveExportForm.class);
		// import mfd data
		router.attach("/s/{spaceId}/import/forms/multiple/{fileId}", RecursiveImportForm.class);
		// Import progress takes an {action} after '?', reported by ImportFormProgressResource
		// rather than the general progress routes.
		router.attach("/s/{spaceId}/import/forms/progress/{taskId}?{action}", ImportFormProgressResource.class);
		// Import driven by a tool id, served by the same RecursiveImportForm class as the
		// file-based import above.
		router.attach("/s/{spaceId}/import/forms/tool/{toolId}", RecursiveImportForm.class);
		// 批量导出
		router.attach("/s/{spaceId}/export/forms/{formId}/data",ExportData.class);
		// Query variant of the data export; both forms are given RecordFeedChecker registrations
		// just below.
		router.attach("/s/{spaceId}/export/forms/{formId}/data?{query}",ExportData.class);
		// 导出数据权限
		filter.registerChecker("/s/{spaceId}/export/forms/{formId}/records",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// Checker for the query form of the record export, matching the pattern text of the route
		// attached earlier.
		filter.registerChecker("/s/{spaceId}/export/forms/{formId}/records?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// Guards the custom view record query whose route is attached much later with
		// CustomRecordFeedResource; the key text equals that route's pattern.
		filter.registerChecker("/s/{spaceId}/querycustom/forms/{formId}/records?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// Checker for the bare data export path, paired with the ExportData route above.
		filter.registerChecker("/s/{spaceId}/export/forms/{formId}/data",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// Checker for the query form of the data export, the last of the export checkers.
		filter.registerChecker("/s/{spaceId}/export/forms/{formId}/data?{query}",
				(AccessChecker) gof
						.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
		// 导入数据域
		router.attach("/s/{spaceId}/import/data/area",ImportDataFromArea.class);
		// 导入数据
		router.attach("/s/{spaceId}/import/data/area/{formId}?{query}",ImportDataFromArea.class);
		// Excel import takes the text after '?' as the variable desc; the CSV variant below adds
		// an {updateCsv} segment before it.
		router.attach("/s/{spaceId}/import/data/excel/{formId}?{desc}",ImportDataFromExcel.class);
        // csv
        router.attach("/s/{spaceId}/import/data/excel/{formId}/{updateCsv}?{desc}",ImportDataFromExcel.class);
		// 其他域导入数据
		router.attach("/s/{spaceId}/import/data/otherdomain/{areaId}/{type}",ImportOtherDomainMFD.class);
        // 导入mfd
        router.attach("/s/{spaceId}/import/csv/{formFileId}/{csvFileId}", CreateFormWithCSV.class);
		// Import without a form id; the routes with {formId} come a few lines below and share
		// ImportData.
		router.attach("/s/{spaceId}/import/data",ImportData.class);
		// 导入csv数据
        router.attach("/s/{spaceId}/import/csvdata", ImportDataCSV.class);
        // CSV data import tied to a form, next to the plain csvdata route served by ImportDataCSV.
        router.attach("/s/{spaceId}/import/csvdata/form", ImportDataCSVForm.class);
		// 导入数据
		router.attach("/s/{spaceId}/import/data/{formId}",ImportData.class);
		// Query variant of the per-form import, also served by ImportData.
		router.attach("/s/{spaceId}/import/data/{formId}?{query}",ImportData.class);
		// 获取进度
		router.attach("/s/{spaceId}/progress/{taskId}",ProgressResource.class);
		// General progress polling with an {action} after '?', served by ProgressResource.
		router.attach("/s/{spaceId}/progress/{taskId}?{action}",ProgressResource.class);
		// Export progress uses a separate prefix, eprogress, and its own resource class.
		router.attach("/s/{spaceId}/eprogress/{taskId}",ExportProgressResource.class);
		// Query variant of export progress, carrying an {action} variable like the general
		// progress route.
		router.attach("/s/{spaceId}/eprogress/{taskId}?{action}",ExportProgressResource.class);
		// tab service
		router.attach("/s/{spaceId}/tabs",TabResource.class);
		// Query variant of the space tabs, with the query captured as {action}.
		router.attach("/s/{spaceId}/tabs?{action}", TabResource.class);
		// Tabs for one form, identified by formId.
		router.attach("/s/{spaceId}/tabs/{formId}",TabResource.class);
		// Typed tabs put a {type} segment between spaceId and tabs; the untyped routes above do
		// not have it.
		router.attach("/s/{spaceId}/{type}/tabs",TabResource.class);
		// Query variant of the typed tabs, again with the query captured as {action}.
		router.attach("/s/{spaceId}/{type}/tabs?{action}", TabResource.class);
		// Within the typed family the last variable is named appId, whereas the untyped family
		// uses formId.
		router.attach("/s/{spaceId}/{type}/tabs/{appId}",TabResource.class);
		// 存储空间服务
		router.attach("/s/{spaceId}/storage/feed", StorageFeedResource.class);
		// Query variant of the storage feed; both storage feed patterns receive a
		// StorageFeedChecker below.
		router.attach("/s/{spaceId}/storage/feed?{query}",StorageFeedResource.class);
		// Single storage area by id; the clear route that follows reuses StorageResource without
		// an areaId.
		router.attach("/s/{spaceId}/storage/{areaId}",StorageResource.class);
		// 按空间清空存储域服务
		router.attach("/s/{spaceId}/clear/storage",StorageResource.class);
		// Storage feed checker for the bare path, made by name like the other checkers.
		filter.registerChecker("/s/{spaceId}/storage/feed", (AccessChecker) gof
				.createObject("com.ixsatec.platform.ext.form.storage.StorageFeedChecker"));
		// Storage feed checker for the query variant, keyed by the same text as its route.
		filter.registerChecker("/s/{spaceId}/storage/feed?{query}", (AccessChecker) gof
				.createObject("com.ixsatec.platform.ext.form.storage.StorageFeedChecker"));
		// ExportForm is reached both from the export path with "?{exportType}" above and from this
		// import path with {typeId}, so that one class serves both directions.
		router.attach("/s/{spaceId}/import/forms/{typeId}",ExportForm.class);
		// WpConfig feed
		router.attach("/wpconfig/feed", WpConfigFeedResource.class);
		// Config collection; note that "/wpconfig/{wpconfigId}?{query}" below goes to
		// WpConfigFeedResource, not to WpConfigResource.
		router.attach("/wpconfig", WpConfigResource.class);
		//GET 1、检索配置wpconfigId可以获取单实例配置信息
		router.attach("/wpconfig/{wpconfigId}",WpConfigResource.class);
		// 2、get the default wpconfig
		router.attach("/wpconfig/default/{wpconfigId}",WpConfigDefaultResource.class);
		// 3、update
		router.attach("/wpconfig/{wpconfigId}?{query}",WpConfigFeedResource.class);
		// saveToForm DefaultFormResource
		// 新建表单
		router.attach("/saveToForm/{formId}", DefaultFormResource.class);
		// 新建有类型的表单
		router.attach("/saveToForm/{type}/{formId}", DefaultFormResource.class);
		// backup feed
		router.attach("/backups/feed", BackupFileFeedResource.class);
		// Query variant of the backup file feed.
		router.attach("/backups/feed?{query}", BackupFileFeedResource.class);
		// 1、备份
		router.attach("/backups/operate/{backupId}", OperatorResource.class);
		// The pattern expects two values after '?', desc and type, separated by a semicolon.
		router.attach("/backups/operate?{desc};{type}",OperatorResource.class);
		// Backup progress with action and type after '?', separated by a semicolon.
		router.attach("/backups/progress/{taskId}?{action};{type}", BackupProgressResource.class);
		// Backup progress with only a type after '?', routed to the same class.
		router.attach("/backups/progress/{taskId}?{type}",BackupProgressResource.class);
		// The bare /backups path goes to UploadBackupFile, while /backups/{backupId} below goes to
		// BackupFileResource.
		router.attach("/backups",UploadBackupFile.class);
		// Copy target given after '?' as the variable path; the bare path is attached on the next
		// line.
		router.attach("/backups/copyToPath?{path}",CopyToPathResource.class);
		// Bare copy route without a path variable, served by CopyToPathResource as well.
		router.attach("/backups/copyToPath",CopyToPathResource.class);
		// 2、下载
		router.attach("/backups/{backupId}", BackupFileResource.class);
		// Favorite pages collection, outside any space.
		router.attach("/favorites", FavoritePageResource.class);
		// Single favorite page by pageId.
		router.attach("/favorites/{pageId}", FavoritePageResource.class);
		
		// App services
		router.attach("/s/{spaceId}/apps", AppResource.class);
		// App export with a query; the template text "/s/1/apps/import" fits both the fixed import
		// route and the {appId} route below, and the router's mode decides between them.
		router.attach("/s/{spaceId}/apps/export/{appId}?{query}", ExchangeAppResource.class);
		// Fixed import path for apps, served by ExchangeAppResource like the export route.
		router.attach("/s/{spaceId}/apps/import", ExchangeAppResource.class);
		// App feed is only attached with a query variant here; there is no bare feed route for
		// apps.
		router.attach("/s/{spaceId}/apps/feed?{query}",AppFeedResource.class);
		// Single app by id; the literal segments export, import and feed above can also fill
		// {appId}.
		router.attach("/s/{spaceId}/apps/{appId}",AppResource.class);
		// Same app route with a timestamp after '?', served by AppResource.
		router.attach("/s/{spaceId}/apps/{appId}?{timestamp}", AppResource.class);
		
		// Website services
		router.attach("/s/{spaceId}/websites", WebsiteResource.class);
		// Website export with a query, handled by a separate exchange class.
		router.attach("/s/{spaceId}/websites/export/{websiteId}?{query}", ExchangeWebsiteResource.class);
		// Website feed, attached only with a query variant.
		router.attach("/s/{spaceId}/websites/feed?{query}",WebsiteFeedResource.class);
		//import website by file
		router.attach("/s/{spaceId}/websites/import", ImportWebsite.class);
		// Single website by id; the literal import segment above also fits this template.
		router.attach("/s/{spaceId}/websites/{websiteId}",WebsiteResource.class);
		// Same website route with a timestamp after '?'.
		router.attach("/s/{spaceId}/websites/{websiteId}?{timestamp}", WebsiteResource.class);
		
		// Message services
		router.attach("/messages", MessageResource.class);
		// Query variant of the message collection, served by MessageResource.
		router.attach("/messages?{query}", MessageResource.class);
		// Message feed, attached only with a query.
		router.attach("/messages/feed?{query}",MessageFeedResource.class);
		// Single message by id.
		router.attach("/messages/{messageId}",MessageResource.class);
		// Message addressed by type and id, still served by MessageResource.
		router.attach("/messages/{type}/{messageId}",MessageResource.class);
		
		// validate field referenceds another field
		router.attach("/s/{spaceId}/findDependFields/{formId}/{fieldName}", DependFieldResource.class);
		// validate field is dependent by other field
		router.attach("/s/{spaceId}/isDepended/{formId}/{fieldName}", DependerFieldResource.class);
		// check the values of dependers and the values of dependeds
		router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/check",CheckDependChangeResource.class);
		// check formula syntax
		router.attach("/s/{spaceId}/formula/check", CheckFormulaSyntaxResource.class);
		// Syntax check for a single field's formula, with the field label as the last segment.
		router.attach("/s/{spaceId}/formula/check/{fieldLabel}", CheckFormulaSyntaxResource.class);
		// calculate formula value for an entity
		router.attach("/s/{spaceId}/formula/{formId}/records/check", PrepareFormulaDataResource.class);
		// Formula preparation for an existing record; the route above omits recordId for a record
		// not yet saved.
		router.attach("/s/{spaceId}/formula/{formId}/records/{recordId}/check", PrepareFormulaDataResource.class);
		// calculate formula value for an entity
		router.attach("/s/{spaceId}/formula/{formId}/records/check/{openup}", PrepareFormulaDataResource.class);
		// Adds an {openup} segment after check; the route above carries the same form without a
		// recordId.
		router.attach("/s/{spaceId}/formula/{formId}/records/{recordId}/check/{openup}", PrepareFormulaDataResource.class);
		// formula fields ref checker
		router.attach("/s/{spaceId}/formula/check/isUsed/{fieldLabel}", FieldsUsedInFormulaResource.class);
		// stats
		router.attach("/s/{spaceId}/formula/sum/{formId}/stats?{query}", StatsResource.class);
		
		// check sum formula syntax
		router.attach("/s/{spaceId}/formula/sum/check", CheckSumFormulaSyntaxResource.class);
		// Sum formula check for one field label.
		router.attach("/s/{spaceId}/formula/sum/check/{fieldLabel}", CheckSumFormulaSyntaxResource.class);
		// Reports whether a field is used in a sum formula; "isUsed" and the label form two
		// segments after check.
		router.attach("/s/{spaceId}/formula/sum/check/isUsed/{fieldLabel}", SumFieldsUsedInSumFormulaResource.class);
		//serial service
		router.attach("/s/{spaceId}/forms/{formId}/serial", SerialResource.class);
		//export multiple mfd
		router.attach("/s/{spaceId}/export/mfd/multiple",ExportMultipleMFDResource.class);
		
		// 条件字段列表
		router.attach("/s/{spaceId}/trigger/filter/itemlist/{formId}",ConditionFieldListResource.class);
		// 更新操作触发器
		// 更新操作检查表达式
		// 1.1.1	影响数据表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/source/{sourceFormId}/{itemLabel}",CheckTriggerSourceFormulaSyntaxResource.class);
		// 1.1.1	上下文检查表达式
		router.attach("/s/{spaceId}/trigger/context/check/{triggerLabel}/context/{groupId}/{itemLabel}",CheckTriggerContextFormulaSyntaxResource.class);
		
		//手动执行触发器
		router.attach("/s/{spaceId}/trigger/hand/run/{formId}/{groupId}?{query}", HandTriggerResource.class);
		
		// 1.1.1	影响数据表单更新时的条件表达式
		// 	通知消息配置
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/message",CheckTriggerConditionMessageSyntaxResource.class);
		// 1.1.1	影响数据表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/condition/{sourceFormId}/{itemLabel}",CheckTriggerConditionSourceFormulaSyntaxResource.class);
       	// 1.1.1	影响数据表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/condition",CheckTriggerConditionFormulaSyntaxResource.class);
		// 1.1.1	主题表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/target/{itemLabel}",CheckTriggerTargetFormulaSyntaxResource.class);
		// 1.1.1	操作触发器的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/assignment/{fieldName}",CheckTriggerAssignmentFormulaSyntaxResource.class);
		// 1.1.1	检查引用
		router.attach("/s/{spaceId}/trigger/reference/{formId}",CheckReferenceResource.class);
		// 1.1.1	检查引用
		router.attach("/s/{spaceId}/trigger/reference/{formId}/{fieldName}",CheckReferenceResource.class);
		// 1.1.1	判断该动作组已被动作触发器引用，根据结果返回假。
		router.attach("/s/{spaceId}/trigger/groupref/{formId}",CheckGroupReferenceResource.class);
		// 1.1.1	判断该动作组已被动作触发器引用，根据结果返回假。
		router.attach("/s/{spaceId}/trigger/groupref/{formId}/{groupId}",CheckGroupReferenceResource.class);
		// 1.1.1	检查循环调用
		router.attach("/s/{spaceId}/trigger/invokecircular/{formId}/{groupId}/{triggerFormId}/{triggerGroupId}",CheckInvokeCircularResource.class);
		// 1.1.1	影响数据表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/source/{sourceFormId}",CheckTriggerSourceFormulaSyntaxResource.class);
		// 1.1.1	上下文检查表达式
		router.attach("/s/{spaceId}/trigger/context/check/{triggerLabel}/filterGroup/context/{groupId}",CheckTriggerContextFormulaSyntaxResource.class);

       	// 1.1.1	影响数据表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/condition/{sourceFormId}",CheckTriggerConditionFormulaSyntaxResource.class);
		// 1.1.1	主题表单更新时的检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/filterGroup/target",CheckTriggerTargetFormulaSyntaxResource.class);
		// Trigger logs are reached only with a query variant.
		router.attach("/s/{spaceId}/trigger/logs?{query}",LogsResource.class);
		
		// Trigger updates go to FormsResource, which also serves the report and chart update
		// routes and the form runas routes.
		router.attach("/s/{spaceId}/trigger/updateTrigger/{formId}/{updateType}", FormsResource.class);

		// 1.1.1	消息检查表达式
		router.attach("/s/{spaceId}/trigger/source/check/{triggerLabel}/message/{type}",CheckTriggerMessageSyntaxResource.class);
		//更新报表--触发器  
		// 1.1.1	影响表单更新时的检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/source/{sourceFormId}/{itemLabel}",CheckReportSourceFormulaSyntaxResource.class);
		// 1.1.1	主题表单更新时的检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/target/{itemLabel}",CheckReportTargetFormulaSyntaxResource.class);
		// 1.1.1	影响表单更新时的检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/source/{sourceFormId}",CheckReportSourceFormulaSyntaxResource.class);
		// 1.1.1	主题表单更新时的检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/target",CheckReportTargetFormulaSyntaxResource.class);
		// 1.1.1	赋值检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/assignment/{fieldName}",CheckReportAssignmentFormulaSyntaxResource.class);
		//更新报表页面信息 
		router.attach("/s/{spaceId}/report/updateReport/{formId}/{updateType}", FormsResource.class);
		//执行报表
		router.attach("/s/{spaceId}/report/{formId}/exec",ReportExecResource.class);
		// 1.1.1	消息检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/message/{type}",CheckReportMessageSyntaxResource.class);
		// 1.1.1	消息检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/message/{type}/{sendType}",CheckReportMessageSyntaxResource.class);

		// 1.1.1	条件检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/condition/{type}",CheckReportConditionFormulaSyntaxResource.class);
       	// 1.1.1	影响表单更新时的检查表达式
		router.attach("/s/{spaceId}/report/source/check/{reportLabel}/filterGroup/condition/{sourceFormId}",CheckReportConditionFormulaSyntaxResource.class);

		
		//获取维度列表(图形统计)
		router.attach("/s/{spaceId}/chart/dimension/{formId}/{chartLabel}/{fieldName}",DimensionItemListResource.class);
		// 更新图形信息
		router.attach("/s/{spaceId}/chart/updateChart/{formId}/{updateType}",FormsResource.class);
		//图形展示
		router.attach("/s/{spaceId}/chart/showChart/{formId}/{chartLabel}/{query}",ChartResource.class);
		// Chart data route takes {query} as a path segment rather than after '?', like the
		// showChart route above.
		router.attach("/s/{spaceId}/chart/data/{formId}/{chartLabel}/{query}",PrepareExtJSChartDataResource.class);		
		// xml 2 json 
		router.attach("/xml2json",Xml2JsonResource.class);
		// Operation logs at the top level, reached only with a query.
		router.attach("/oplogs?{query}",OPLogsResource.class);
		// filterGroup message check
		router.attach("/s/{spaceId}/filter/check/filter/{itemLabel}",CheckQueryFilterFormulaSyntaxResource.class);
		// Filter group check without an item label, sharing the class with the per-item route.
		router.attach("/s/{spaceId}/filter/check/filterGroup",CheckQueryFilterFormulaSyntaxResource.class);
		// filterGroup message check
		router.attach("/s/{spaceId}/appfilter/check/filter/{filterLabel}/{itemLabel}",CheckAppFilterFormulaSyntaxResource.class);
		// App filter group check identified by filterLabel only.
		router.attach("/s/{spaceId}/appfilter/check/filterGroup/{filterLabel}",CheckAppFilterFormulaSyntaxResource.class);
		//preference
		router.attach("/s/{spaceId}/preferences/{key}",UserPreferencesResource.class);
		// check advanced filter
		router.attach("/s/customfilter/checkadv/{userId}/{formId}",CheckAdvCustomFilterFormulaSyntaxResource.class);
		// Advanced filter check with an item label; these custom filter routes have no spaceId and
		// are keyed by userId and formId.
		router.attach("/s/customfilter/checkadv/{userId}/{formId}/{itemLabel}", CheckAdvCustomFilterFormulaSyntaxResource.class);
		//custom filter
		router.attach("/s/customfilter/{userId}/{formId}", CustomFiltersResource.class);
		// The literal feed segment here also fits the {id} slot of the next route, so
		// "/s/customfilter/u/f/feed" matches both templates and the router chooses.
		router.attach("/s/customfilter/{userId}/{formId}/feed", CustomFilterFeedResource.class);
		// Single custom filter by id.
		router.attach("/s/customfilter/{userId}/{formId}/{id}", CustomFiltersResource.class);
		// Evaluation path: "/s/customfilter/eval/u/f/7" also fits the {action} route below, with
		// userId eval, formId u, id f and action 7.
		router.attach("/s/customfilter/eval/{userId}/{formId}/{id}", CustomFiltersResource.class);
		//custom filter check
		router.attach("/s/customfilter/check/{userId}/{formId}/{fieldName}", CheckCustomFilterFormulaSyntaxResource.class);
		// Custom filter with an action segment, served by CustomFiltersResource like the eval and
		// single-filter routes.
		router.attach("/s/customfilter/{userId}/{formId}/{id}/{action}", CustomFiltersResource.class);
		//mobile style
		router.attach("/s/{spaceId}/pickup/view/{type}/{formId}/{recordId}",ViewPickupResource.class);
		//hidden service for copyform
		router.attach("/s/{spaceId}/copy/form",CopyFormResource.class);
		//temporary record service
		router.attach("/s/{spaceId}/temp/records", TempRecordResource.class);
		// Single temporary record by tempRecordId.
		router.attach("/s/{spaceId}/temp/records/{tempRecordId}", TempRecordResource.class);
		//custom view query record
		router.attach("/s/{spaceId}/querycustom/forms/{formId}/records?{query}", CustomRecordFeedResource.class);
		// Template of a custom view; its record query route above is the one guarded by
		// RecordFeedChecker.
		router.attach("/s/{spaceId}/querycustom/forms/{formId}/template", QueryCustomViewResource.class);
		//serial service
		router.attach("/s/{spaceId}/forms/{formId}/textserial?{query}", TextSerialResource.class);
		// Bare text serial route, paired with the query variant above.
		router.attach("/s/{spaceId}/forms/{formId}/textserial", TextSerialResource.class);
		//form field
		router.attach("/s/{spaceId}/forms/{formId}/partial/fields/{fieldName}", FormFieldResource.class);
		// Space variables put spaceId last, under /spaces/variables instead of /s.
		router.attach("/spaces/variables/{spaceId}", VariablesResource.class);
		// Registration info; download is a separate path to the same class.
		router.attach("/register", RegistrationInfoResource.class);
		// Download path served by RegistrationInfoResource, the same class as /register.
		router.attach("/register/download", RegistrationInfoResource.class);
		//mfd sig data feed
		router.attach("/s/{spaceId}/mfdsig/feed", MFDSigFeedResource.class);
		// Query variant of the signature data feed.
		router.attach("/s/{spaceId}/mfdsig/feed?{query}", MFDSigFeedResource.class);
		//mfd sig data 
		router.attach("/s/{spaceId}/mfdsig/{id}", MFDSigResource.class);
		// Signature data collection; single entries use the {id} route above.
		router.attach("/s/{spaceId}/mfdsig", MFDSigResource.class);
		// install mfd service
		router.attach("/install/mfd/{productId}?{params}",ImportDataFromAppStore.class);
		// upgrade mfd service
	    router.attach("/{spaceId}/upgrade/mfd/{productId}",UpgradeDataFromAppStore.class);
		//user service
		router.attach("/s/{spaceId}/users", SpaceUserResource.class);
	    // Feed of space users, attached only with a query; the app store install and upgrade
	    // routes just above sit outside the /s prefix.
	    router.attach("/s/{spaceId}/users/feed?{query}", SpaceUserFeedResource.class);
		// counter filter
		cfilter.setNext(filter);
		// security filter
		filter.setNext(router);
		// Links counter filter to security filter to router and returns the counter filter, so
		// requests reach the router only through both filters.
		return cfilter;
	}

	/**
	 * Passes the given parent context to Application, so getContext in createRoot hands that
	 * context to the filters and the router.
	 */
	public PlatformApplication(Context parentContext) {
		super(parentContext);
	}

	/**
	 * No-argument form that relies on the Application default constructor; createRoot then uses
	 * whatever context the base class has when it is called.
	 */
	public PlatformApplication() {
	}

}
