/*
 * Installs an application package from a remote app store as a new workspace. The constructor
 * gathers product details from route attributes, or from an encoded params string when one is
 * given. acceptRepresentation refuses a product whose id is already recorded and fetches missing
 * details from the store's record feed. It then downloads three logo images to local files,
 * streams the package into a temporary storage area, creates a workspace under a unique label and
 * runs a DataImporter that fills it, answering with the workspace id. The finally block deletes
 * the storage area, makes the workspace's app the default and closes the item context.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.app.App;
import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSigFinder;
import com.ixsatec.platform.ext.exchange.upload.DataFileSaver;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.RESTCaller;
import com.ixsatec.platform.workspace.Workspace;
import com.ixsatec.platform.workspace.WorkspaceCleaner;

import groovy.lang.Binding;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Base64;
import org.apache.xpath.XPathAPI;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ImportDataFromAppStore extends ItemResource {

	
	/**
	 * Always read from the route attribute, even when params is present; used for the installed
	 * check, the store query and the importer's product UUID.
	 */
	private String productId;
	private String mfdfile;
	private String logofile;
	private String productLabel;
	private String productVersion;
	//包类型
	private String producttype;
	private String shortcut;
	private String loginlogofile;
	private String mainpagelogofile;
	/**
	 * Encoded parameter string that, when present, supplies every detail except productId.
	 */
	private String params;

	public ImportDataFromAppStore(Context context, Request request, Response response) {
		super(context, request, response);
		this.productId = (String) request.getAttributes().get("productId");
		this.productLabel = (String) request.getAttributes().get("productLabel");
		this.productVersion = (String) request.getAttributes().get("productVersion");
		this.mfdfile = (String) request.getAttributes().get("mfdfile");
		this.logofile = (String) request.getAttributes().get("logofile");
		this.producttype = (String) request.getAttributes().get("producttype");
		this.shortcut = (String) request.getAttributes().get("shortcut");
		this.loginlogofile = (String) request.getAttributes().get("loginlogofile");
		this.mainpagelogofile = (String) request.getAttributes().get("mainpagelogofile");
		this.params = (String) request.getAttributes().get("params");
		// With params present, each detail below is taken from the parsed string in place of the
		// individual route attribute.
		if(params != null){
			URIInstance inst = new URIInstance();
			inst.setUri(params);
			this.productLabel = inst.getString("productLabel");
			this.productVersion = inst.getString("productVersion");
			this.mfdfile = inst.getString("mfdfile");
			this.logofile = inst.getString("logofile");
			this.producttype = inst.getString("producttype");
			this.shortcut = inst.getString("shortcut");
			this.loginlogofile = inst.getString("loginlogofile");
			this.mainpagelogofile = inst.getString("mainpagelogofile");
		}
		// The item context is built on the "Storage" directory and closed in the finally block of
		// acceptRepresentation.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory
				.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}
	
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		Workspace w = new Workspace();
		StorageArea sa = new StorageArea();
		try {
			
			URIInstance inst = new URIInstance();
			inst.addParam("bq", "(col_productid,eq,"+this.productId+")");
			inst.addParam("spaceId", "-1");
			MFDSigFinder mf = new MFDSigFinder();
			// Any MFDSig record with this product id in space -1 means the product is already
			// installed, so the request is refused before anything is downloaded or created.
			int total = mf.totalCount(inst);
			if(total > 0){
				throw new ItemException("您已经安装了此应用");
			}
			// Store metadata is fetched only when no label was supplied; otherwise the file paths
			// and other details are used as they came in.
			if(productLabel == null || productLabel.trim().length() == 0){
				String uri = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
					+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
					+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records/feed?start=0&limit=1&bq=";
				// The query matches the store's chanpinid field against the Base64 of the product
				// id, and the whole bq value is URL-encoded into the feed URL.
				String bq  = "chanpinid(eq):_"+Base64.encode(this.productId.getBytes());
				uri += URLEncoder.encode(bq,"UTF-8");
				String result = RESTCaller.get(uri);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
			    factory.setIgnoringElementContentWhitespace(true); 
				// the feed comes from a remote server, so no DTDs or external entities
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(result)));
				String xpath = "/feed/totalCount";
				int totalCount = Integer.parseInt(XPathAPI.eval(document, xpath).str());
				// When the store has no matching record, the request ends here without creating
				// anything and without a response entity; the finally block still runs.
				if(totalCount == 0){
					return;
				}
				xpath = "/feed/entry/id";
				// Each attachment URL is built from the record id and the first attachment id
				// under its field, for example
				// .../records/<recordId>/logo/attachments/download/<attachmentId>.
				String recordId = XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/logo/feed/entry/id";
				this.logofile = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
				+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
				+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records" + "/" + recordId + "/logo/attachments/download/" + XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/dengluyelogo/feed/entry/id";
				this.loginlogofile = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
				+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
				+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records" + "/" + recordId + "/dengluyelogo/attachments/download/" + XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/zuoshangjiaologo/feed/entry/id";
				this.mainpagelogofile = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
				+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
				+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records" + "/" + recordId + "/zuoshangjiaologo/attachments/download/" + XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/mfdwenjian/feed/entry/id";
				this.mfdfile = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
				+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
				+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records" + "/" + recordId + "/mfdwenjian/attachments/download/" + XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/chanpinleixing";
				this.producttype = XPathAPI.eval(document, xpath).str();
				// Only "内容" or "3" map to type "3"; every other value, including an empty element,
				// becomes "2".
				this.producttype = "内容".equals(this.producttype) || "3".equals(this.producttype) ? "3" : "2";
				xpath = "/feed/entry/content/record/kuaijiedizhibiaoshi";
				this.shortcut = XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/chanpinmingcheng";
				this.productLabel = XPathAPI.eval(document, xpath).str();
				xpath = "/feed/entry/content/record/banbenhao";
				this.productVersion = XPathAPI.eval(document, xpath).str();
			}
			
			// The logo path is decoded before the prefix test, while the other three paths are
			// prefixed first and decoded only when their URL is built.
			this.logofile = URLDecoder.decode(this.logofile,"UTF-8");
			String serverPrefix = "http://"+ SystemConfig.getInstance().getProperty("appstoreServer") + "/magicflu/service/s/"
			+ SystemConfig.getInstance().getProperty("appstoreSpaceId") + "/forms/"
			+ SystemConfig.getInstance().getProperty("appstoreAppFormId") + "/records";
			// Paths given as route parameters may be relative to the store's records URL and get
			// serverPrefix prepended, so /42/logo/attachments/download/7 becomes serverPrefix
			// followed by that path.
			if(!this.logofile.startsWith(serverPrefix)){
				this.logofile = serverPrefix + this.logofile;
			}
			URL url = new URL(this.logofile);
			URLConnection uc = url.openConnection();
			InputStream is = uc.getInputStream();
			// Each logo is saved under a random UUID name in html/mvm/logo; only these names, not
			// the store URLs, are passed to the importer.
			String logoFile = UUID.randomUUID().toString();
			saveFile(SystemConfig.tomcatHome+"html/mvm/logo/"+logoFile,is);
			is.close();
			
			
			if(!this.loginlogofile.startsWith(serverPrefix)){
				this.loginlogofile = serverPrefix + this.loginlogofile;
			}
			url = new URL(URLDecoder.decode(this.loginlogofile,"UTF-8"));
			uc = url.openConnection();
			is = uc.getInputStream();
			String loginLogoFile = UUID.randomUUID().toString();
			saveFile(SystemConfig.tomcatHome+"html/mvm/logo/"+loginLogoFile,is);
			is.close();
			
			if(!this.mainpagelogofile.startsWith(serverPrefix)){
				this.mainpagelogofile = serverPrefix + this.mainpagelogofile;
			}
			url = new URL(URLDecoder.decode(this.mainpagelogofile,"UTF-8"));
			uc = url.openConnection();
			is = uc.getInputStream();
			String mainpageLogoFile = UUID.randomUUID().toString();
			saveFile(SystemConfig.tomcatHome+"html/mvm/logo/"+mainpageLogoFile,is);
			is.close();
			
			
			if(!this.mfdfile.startsWith(serverPrefix)){
				this.mfdfile = serverPrefix + this.mfdfile;
			}
			url = new URL(URLDecoder.decode(this.mfdfile,"UTF-8"));
			System.out.println(url);
			// This package stream stays open here and is read later by DataFileSaver.save.
			uc = url.openConnection();
			is = uc.getInputStream();
			
			// The current user is recorded as creator and updater of both the workspace and the
			// storage area and is passed to the importer.
			String userName = TransactionContext.getSecurityContext().getUserName();
			String userNo = TransactionContext.getSecurityContext().getUserId();
			
			this.productLabel = URLDecoder.decode(this.productLabel,"UTF-8");
			URIInstance instance = new URIInstance();
			instance.addParam("bq", "(label,eq,"+this.productLabel+")");
			ItemFeed feed = w.getContext().find(instance);
			// Finds a free workspace label by trying the product label with 1, 2, ... appended
			// while a workspace with the tried label exists. Example: if "Sales" and "Sales1"
			// exist, counter ends at 3 and the label becomes "Sales2".
			int counter = 1;
			while (feed.getTotalCount() > 0) {
				instance.addParam("bq", "(label,eq,"+this.productLabel+ counter++ +")");
				feed = w.getContext().find(instance);
			}
			w.setLabel(counter == 1 ? this.productLabel : this.productLabel + (counter - 1));
			w.setShortcut(this.shortcut);
			w.setDesc("");
			w.setDefaulte(0);
			w.setCreatorname(userName);
			w.setCreatornum(userNo);
			w.setUpdatorname(userName);
			w.setUpdatornum(userNo);
			w.setAclLevel(0);
			w.setPublick(0);
			// The created workspace replaces w so its id is available to the storage area, the
			// form, the response and the cleanup code.
			w = (Workspace) w.getContext().create(w);

			sa.setSpaceId(w.getId());
			sa.setCreatorname(userName);
			sa.setCreatornum(userNo);
			sa.setUpdatorname(userName);
			sa.setUpdatornum(userNo);
			sa.setDesc(String.valueOf(System.currentTimeMillis()));
			sa.setExpOrImp(1);
			// The package stream is stored into the storage area; the returned object replaces sa
			// so its id can be used for deletion in the finally block.
			sa = DataFileSaver.save(is, sa, false, false, -1, null);
			DataImporter di = DataImporter.createImporter(0);
			Form form = new Form();
			form.setSpaceId(w.getId());
			di.setIgnoreUnqiue(true);
			this.productVersion = URLDecoder.decode(this.productVersion,"UTF-8");
			di.setProductVersion(productVersion);
			di.setProductUUID(productId);
			di.setStorageArea(sa);
			di.setGenerateForm(true);
			// The target form carries only the new workspace id, and generateForm is on, so the
			// importer works from the package contents.
			di.setTargetForm(form);
			di.setUser(userName);
			di.setUserNo(userNo);
			di.setLogoFile(logoFile);
			di.setLoginLogoFile(loginLogoFile);
			di.setMainpageLogoFile(mainpageLogoFile);
			//包类型
			di.setProductType(this.producttype);
			di.importData();
			super.getResponse().setEntity(new StringRepresentation(w.getId()));
			// Only after a successful import is the preinstallProductId setting cleared and the
			// configuration saved.
			SystemConfig.getInstance().setProperty("preinstallProductId", "");
			SystemConfig.getInstance().save();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the error goes to handleException, and a workspace that was already
			// created is removed with WorkspaceCleaner.
			handleException("安装失败", ex);
			if(w.getId() != null)
				WorkspaceCleaner.clean(w.getId());
		}
		finally {
			// The temporary storage area is deleted whether or not the import succeeded.
			if(sa.getId() != null){
				sa.getContext().delete(sa);
			}
			// Looks up the app registered for the workspace; when one exists it is made the
			// default and the workspace home page type is set to 2.
			URIInstance inst = new URIInstance();
			inst.addParam("workspaceId", w.getId());
			App app = new App();
			ItemFeed feed = app.getContext().find(inst);
			if(feed.getTotalCount() > 0){
				app = (App)feed.getItems().get(0);
				app = (App) app.getContext().load(app);
				app.setDefaulte(1);
				app.getContext().update(app);
				w.setHomePageType(2);
				w.getContext().update(w);
			}
			getItemContext().close();
		}
		
	}

	@Override
	protected Representation representItem(Variant variant) {
		// Reading is not supported; this resource only handles representations posted to
		// acceptRepresentation.
		throw new RuntimeException("该方法未实现");
	}
	
	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
	
	protected void saveFile(String savePath,InputStream is) {
		try {
			// Creates the logo directory if needed before opening the output file.
			new java.io.File(savePath).getParentFile().mkdirs(); // 应用的logo目录
			FileOutputStream fos = new FileOutputStream(savePath);
			BufferedInputStream bis = new BufferedInputStream(is);
			// Copies the stream in 8192-byte chunks until read returns -1; closing the buffered
			// stream also closes the stream passed in.
			byte[] buf = new byte[8192];
			int len=0;
			while((len = bis.read(buf))!=-1){
				fos.write(buf,0,len);
			}
			bis.close();
			fos.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
