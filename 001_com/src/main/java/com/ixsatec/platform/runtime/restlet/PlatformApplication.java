/*
 * Builds the application's single inbound call chain: a counter filter wraps a security filter,
 * and the security filter wraps a URI router that maps each template to the resource class serving
 * it. While the router is filled, some templates also get an access checker registered on the
 * security filter. Each checker is built from its class name by the shared Groovy object factory
 * and cast to AccessChecker. The three links are joined only after all routes and checkers are in
 * place, and the outermost filter is returned, so every call is counted, then checked, then
 * dispatched. The two constructors just forward to the Restlet Application constructors.
 */
package com.ixsatec.platform.runtime.restlet;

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
import com.ixsatec.platform.ext.form.DefaultFormResource;
import com.ixsatec.platform.ext.form.FormFeedResource;
import com.ixsatec.platform.ext.form.FormsResource;
import com.ixsatec.platform.ext.form.OptionReferenceState;
import com.ixsatec.platform.ext.form.RecordFeedResource;
import com.ixsatec.platform.ext.form.RecordReportResource;
import com.ixsatec.platform.ext.form.RecordsResource;
import com.ixsatec.platform.ext.form.TreeNodeReferenceState;
import com.ixsatec.platform.ext.form.attachment.AttachmentFeedResource;
import com.ixsatec.platform.ext.form.attachment.AttachmentResource;
import com.ixsatec.platform.ext.form.attachment.DownloadAttachmentResource;
import com.ixsatec.platform.ext.form.attachment.PlayAttachmentResource;
import com.ixsatec.platform.ext.form.attachment.ReplaceAttachmentResource;
import com.ixsatec.platform.ext.form.bulk.BulkOperateRecord;
import com.ixsatec.platform.ext.form.export.ExportData;
import com.ixsatec.platform.ext.form.export.ExportForm;
import com.ixsatec.platform.ext.form.export.ExportRecordFeedToExcel;
import com.ixsatec.platform.ext.form.export.ImportData;
import com.ixsatec.platform.ext.form.export.ImportDataCSV;
import com.ixsatec.platform.ext.form.export.ImportDataCSVForm;
import com.ixsatec.platform.ext.form.export.ImportDataFromArea;
import com.ixsatec.platform.ext.form.html.HtmlFieldResource;
import com.ixsatec.platform.ext.form.storage.StorageFeedResource;
import com.ixsatec.platform.ext.form.storage.StorageResource;
import com.ixsatec.platform.ext.fulltext.FulltextRecordFeedResource;
import com.ixsatec.platform.ext.tabs.TabResource;
import com.ixsatec.platform.ext.tool.ToolFeedResource;
import com.ixsatec.platform.ext.tool.ToolsResource;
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
import com.ixsatec.platform.runtime.groovy.GroovyObjectFactory;
import com.ixsatec.platform.workspace.WorkspaceFeedResource;
import com.ixsatec.platform.workspace.WorkspaceResource;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;

public class PlatformApplication extends Application {
    /**
     * Creates a root Restlet that will receive all incoming calls.
     */
    @Override
    public Restlet createRoot() {
        // The security filter is created first so checkers can be registered on it while routes
        // are attached; it holds the template-to-checker table for the whole application.
        SecurityFilter filter = new SecurityFilter(getContext());
        // The counter filter becomes the outermost link of the chain, so it receives every call
        // before the security check or routing.
        CounterFilter cfilter = new CounterFilter(getContext());
        // One factory instance serves every checker created below, but each createObject call
        // builds a new checker from its class name. A name that does not resolve to an
        // AccessChecker fails here, while the root is built, not later on a request.
        GroovyObjectFactory gof = GroovyObjectFactory.getInstance();
        // Router that maps each URI template to its resource class.
        Router router = new Router(getContext());

        //fulltext
        router.attach("/s/{spaceId}/fulltext?{query}", FulltextRecordFeedResource.class);

        //forms
        router.attach("/s/{spaceId}/forms/feed", FormFeedResource.class);
        // Most collections are attached twice, once bare and once with a ?{query} tail, so a URI
        // with or without query parameters reaches the same resource class.
        router.attach("/s/{spaceId}/forms/feed?{query}", FormFeedResource.class);
        // The checker key repeats the route's template text character for character; editing one
        // without the other leaves a checker under text that no route uses. The bare and query
        // templates each get their own FormFeedChecker instance.
        filter.registerChecker("/s/{spaceId}/forms/feed", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.FormFeedChecker"));
        filter.registerChecker("/s/{spaceId}/forms/feed?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.FormFeedChecker"));

        //spaces
        router.attach("/spaces/feed", WorkspaceFeedResource.class);
        router.attach("/spaces/feed?{query}", WorkspaceFeedResource.class);
        filter.registerChecker("/spaces/feed", (AccessChecker) gof.createObject("com.ixsatec.platform.workspace.WorkspaceFeedChecker"));
        filter.registerChecker("/spaces/feed?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.workspace.WorkspaceFeedChecker"));

        //authorities
        router.attach("/s/{spaceId}/authorities/feed", AuthorityFeedResource.class);
        // The authority feed and the item action, action group, item ACL and type ACL feeds below
        // get routes only; this method registers no checker for them.
        router.attach("/s/{spaceId}/authorities/feed?{query}", AuthorityFeedResource.class);

        router.attach("/s/{spaceId}/itemactions/feed", ItemActionFeedResource.class);
        router.attach("/s/{spaceId}/itemactions/feed?{query}", ItemActionFeedResource.class);

        router.attach("/s/{spaceId}/itemactiongroups/feed", ItemActionGroupFeedResource.class);
        router.attach("/s/{spaceId}/itemactiongroups/feed?{query}", ItemActionGroupFeedResource.class);

        router.attach("/s/{spaceId}/itemacls/feed", ItemAclFeedResource.class);
        router.attach("/s/{spaceId}/itemacls/feed?{query}", ItemAclFeedResource.class);

        router.attach("/s/{spaceId}/itemtypeacls/feed", ItemTypeAclFeedResource.class);
        router.attach("/s/{spaceId}/itemtypeacls/feed?{query}", ItemTypeAclFeedResource.class);

        //tools
        router.attach("/s/{spaceId}/tools/feed", ToolFeedResource.class);
        router.attach("/s/{spaceId}/tools/feed?{query}", ToolFeedResource.class);

        /*
        * /space context
        */
        //forms
        router.attach("/s/{spaceId}/forms",FormsResource.class);
        // The bare template addresses the collection and the {formId} template one form; both
        // reach FormsResource, and only the second supplies a formId variable.
        router.attach("/s/{spaceId}/forms/{formId}",FormsResource.class);

        //tools
        router.attach("/s/{spaceId}/tools", ToolsResource.class);
        router.attach("/s/{spaceId}/tools/{toolId}", ToolsResource.class);

        //workspace
        router.attach("/spaces", WorkspaceResource.class);
        router.attach("/spaces/{spaceId}", WorkspaceResource.class);

        //authority
        router.attach("/s/{spaceId}/authorities", AuthorityResource.class);
        router.attach("/s/{spaceId}/authorities/{authorityId}", AuthorityResource.class);

        //itemaction
        router.attach("/s/{spaceId}/itemactions", ItemActionResource.class);
        router.attach("/s/{spaceId}/itemactions/{actionId}", ItemActionResource.class);

        //itemactiongroup
        router.attach("/s/{spaceId}/itemactiongroups", ItemActionGroupResource.class);
        router.attach("/s/{spaceId}/itemactiongroups/{actionId}", ItemActionGroupResource.class);

        //itemacl
        router.attach("/s/{spaceId}/itemacls", ItemAclResource.class);
        // An item ACL entry is addressed by two segments, the item and the authority, so both must
        // be present.
        router.attach("/s/{spaceId}/itemacls/{itemId}/{authorityId}", ItemAclResource.class);

        //itemtypeacl
        router.attach("/s/{spaceId}/itemtypeacls", ItemTypeAclResource.class);
        // A type ACL entry needs three segments: parent, type and authority.
        router.attach("/s/{spaceId}/itemtypeacls/{parentId}/{typeId}/{authorityId}", ItemTypeAclResource.class);

        /*
        * /form context
        */
        router.attach("/s/{spaceId}/forms/{formId}?{params}", OptionReferenceState.class);//options reference
        // Query-carrying form URIs are attached to the option and tree reference-state resources
        // rather than to FormsResource.
        router.attach("/s/{spaceId}/forms/{formId}/tree?{params}", TreeNodeReferenceState.class);//tree reference

        //form records
        router.attach("/s/{spaceId}/forms/{formId}/records", RecordsResource.class);
        router.attach("/s/{spaceId}/forms/{formId}/records/feed", RecordFeedResource.class);
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}", RecordsResource.class);
        // {action} after the record id names an operation on that record. One more segment,
        // {fieldName}, moves the call to HtmlFieldResource instead.
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{action}", RecordsResource.class);//operate record
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{action}/{fieldName}", HtmlFieldResource.class);//regenerate field
        router.attach("/s/{spaceId}/forms/{formId}/records/feed?{query}", RecordFeedResource.class);
        // Bulk record operations are attached only in query form; there is no bare bulk template.
        router.attach("/s/{spaceId}/forms/{formId}/records/bulk?{query}", BulkOperateRecord.class);

        //form attachments
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/feed", AttachmentFeedResource.class);
        // The attachment collection of a field is attached only with a query tail, while a single
        // attachment is addressed by its id below.
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments?{query}", AttachmentResource.class);
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/{attachmentId}", AttachmentResource.class);//attachment operation
        // The literal segments r, download and play separate replacing, downloading and playing
        // one attachment, each keyed by attachmentId; only the replace route carries a query.
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/r/{attachmentId}?{query}", ReplaceAttachmentResource.class);
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/download/{attachmentId}", DownloadAttachmentResource.class);
        router.attach("/s/{spaceId}/forms/{formId}/records/{recordId}/{fieldName}/attachments/play/{attachmentId}", PlayAttachmentResource.class);

        //form records report
        router.attach("/s/{spaceId}/forms/{formId}/records/report/{reportType}?{query}", RecordReportResource.class);

        //FeedChecker
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        // Every record-level template reuses RecordFeedChecker, including the bulk and report
        // ones, and each registration creates its own instance.
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records/feed", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records/feed?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records/bulk?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/forms/{formId}/records/report/{reportType}?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));

        //export form and data
        router.attach("/s/{spaceId}/export/forms/{formId}/records", ExportRecordFeedToExcel.class);
        router.attach("/s/{spaceId}/export/forms/{formId}/records?{query}", ExportRecordFeedToExcel.class);
        // The form-definition export route gets no checker here, unlike the records and data
        // export routes.
        router.attach("/s/{spaceId}/export/forms/{formId}", ExportForm.class);
        router.attach("/s/{spaceId}/export/forms/{formId}/data", ExportData.class);
        router.attach("/s/{spaceId}/export/forms/{formId}/data?{query}", ExportData.class);
        // The export checkers mirror the record ones: one RecordFeedChecker per export template,
        // in bare and query form.
        filter.registerChecker("/s/{spaceId}/export/forms/{formId}/records", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/export/forms/{formId}/records?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/export/forms/{formId}/data", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));
        filter.registerChecker("/s/{spaceId}/export/forms/{formId}/data?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.security.RecordFeedChecker"));

        //import forms
        router.attach("/s/{spaceId}/import/data/area", ImportDataFromArea.class);
        // Area import takes a bare form for the area and a form-specific form with a query.
        router.attach("/s/{spaceId}/import/data/area/{formId}?{query}", ImportDataFromArea.class);
        // Building a form from CSV needs two ids in the path, the form file and the CSV file.
        router.attach("/s/{spaceId}/import/csv/{formFileId}/{csvFileId}", CreateFormWithCSV.class);
        router.attach("/s/{spaceId}/import/data", ImportData.class);
        router.attach("/s/{spaceId}/import/csvdata", ImportDataCSV.class);
        router.attach("/s/{spaceId}/import/csvdata/form", ImportDataCSVForm.class);
        // ImportData is reachable with no form id, with a form id, and with a form id plus query.
        router.attach("/s/{spaceId}/import/data/{formId}", ImportData.class);
        router.attach("/s/{spaceId}/import/data/{formId}?{query}", ImportData.class);

        //progress
        router.attach("/s/{spaceId}/progress/{taskId}", ProgressResource.class);
        // For progress the query slot is named {action} instead of {query}; the same holds for the
        // export progress routes.
        router.attach("/s/{spaceId}/progress/{taskId}?{action}", ProgressResource.class);

        router.attach("/s/{spaceId}/eprogress/{taskId}", ExportProgressResource.class);
        router.attach("/s/{spaceId}/eprogress/{taskId}?{action}", ExportProgressResource.class);

        //tabs
        router.attach("/s/{spaceId}/tabs", TabResource.class);
        // Tabs accept an action in the query or a form id as a path segment.
        router.attach("/s/{spaceId}/tabs?{action}", TabResource.class);
        router.attach("/s/{spaceId}/tabs/{formId}", TabResource.class);

        //cloud disk
        router.attach("/s/{spaceId}/storage/feed", StorageFeedResource.class);
        router.attach("/s/{spaceId}/storage/feed?{query}", StorageFeedResource.class);
        router.attach("/s/{spaceId}/storage/{areaId}", StorageResource.class);
        // Only the storage feed templates get StorageFeedChecker; the single-area route has no
        // checker registered here.
        filter.registerChecker("/s/{spaceId}/storage/feed", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.storage.StorageFeedChecker"));
        filter.registerChecker("/s/{spaceId}/storage/feed?{query}", (AccessChecker) gof.createObject("com.ixsatec.platform.ext.form.storage.StorageFeedChecker"));

        //import form
        router.attach("/s/{spaceId}/import/forms/{typeId}",ExportForm.class);

        //WpConfigResource
        router.attach("/wpconfig/feed", WpConfigFeedResource.class);
        router.attach("/wpconfig", WpConfigResource.class);
        router.attach("/wpconfig/{wpconfigId}", WpConfigResource.class);
        router.attach("/wpconfig/default/{wpconfigId}", WpConfigDefaultResource.class);
        // A single config with a query goes to the feed resource, while the same path without a
        // query goes to WpConfigResource.
        router.attach("/wpconfig/{wpconfigId}?{query}", WpConfigFeedResource.class);

        //form defined
        router.attach("/saveToForm/{formId}", DefaultFormResource.class);
        // DefaultFormResource takes a form id alone or preceded by a {type} segment.
        router.attach("/saveToForm/{type}/{formId}", DefaultFormResource.class);

        //backup file
        router.attach("/backups/feed", BackupFileFeedResource.class);
        router.attach("/backups/feed?{query}", BackupFileFeedResource.class);
        router.attach("/backups/operate/{backupId}", OperatorResource.class);
        // The operate query carries two variables, desc and type, with ';' between them in the
        // template text.
        router.attach("/backups/operate?{desc};{type}", OperatorResource.class);
        // Backup progress has two query shapes: action and type separated by ';', or type alone.
        router.attach("/backups/progress/{taskId}?{action};{type}", BackupProgressResource.class);
        router.attach("/backups/progress/{taskId}?{type}", BackupProgressResource.class);
        router.attach("/backups", UploadBackupFile.class);
        router.attach("/backups/copyToPath?{path}", CopyToPathResource.class);
        router.attach("/backups/copyToPath", CopyToPathResource.class);
        // A backup id in the segment after /backups goes to BackupFileResource; the literal feed,
        // operate, progress and copyToPath routes above use that same segment position.
        router.attach("/backups/{backupId}", BackupFileResource.class);

        //favorite page
        router.attach("/favorites", FavoritePageResource.class);
        router.attach("/favorites/{pageId}", FavoritePageResource.class);

        // Linking runs counter filter, then security filter, then router. Without
        // filter.setNext(router) the security filter would have no next Restlet, and no call would
        // reach a resource.
        cfilter.setNext(filter);
        filter.setNext(router);

        // Return the outermost filter of the chain
        return cfilter;
    }

    /**
     * Constructor.
     *
     * @param parentContext The parent context.
     */
    public PlatformApplication(Context parentContext) {
        // Hands the parent context to Application; createRoot later reads the context through
        // getContext() to build the filters and the router.
        super(parentContext);
    }

    /**
     * Default Constructor.
     */
    public PlatformApplication() {
        // Creates the application with no parent context passed in.
        super();
    }
}
