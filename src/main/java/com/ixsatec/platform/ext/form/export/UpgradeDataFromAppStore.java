/*
 * Handles a POST that upgrades an installed product from a remote app store and imports its new
 * package into a workspace. acceptRepresentation finds the local MFDSig for the route's productId,
 * queries the store's record feed over REST, and stops if no newer banbenhao value is published.
 * It then downloads three logo images to disk under random names, saves the package stream into a
 * temporary StorageArea, and runs a DataImporter configured with those files and the new version.
 * Whatever the outcome, the finally block deletes the StorageArea, sets the workspace's App as
 * default and closes the item context.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.app.App;
import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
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

import groovy.lang.Binding;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.Base64;
import org.apache.xpath.XPathAPI;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class UpgradeDataFromAppStore extends ItemResource {
	private String productId;
	private String spaceId;
	
	/**
	 * Reads productId and spaceId from the request's route attributes and binds an item context
	 * for the "Storage" directory with an empty Groovy Binding; the finally block of
	 * acceptRepresentation closes that context.
	 */
	public UpgradeDataFromAppStore(Context context, Request request,
			Response response) {
		super(context, request, response);
		productId = (String)request.getAttributes().get("productId");
		spaceId = (String)request.getAttributes().get("spaceId");
		
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		// Created before the try so the finally block can test whether DataFileSaver gave it an id
		// and delete it.
		StorageArea sa = new StorageArea();
		try{ 
			URIInstance inst = new URIInstance();			
			// The bq filter matches col_productid to the route's productId, and spaceId "-1" is
			// passed with it; only the first match is loaded when the feed is not empty.
			inst.addParam("bq", "(col_productid,eq," + productId + ")");
			inst.addParam("spaceId", "-1");
			MFDSig s = new MFDSig();
			ItemFeed feed = s.getContext().find(inst);
			if(feed.getTotalCount() == 0) {
				throw new ItemException("未发现可更新应用");
			}
			s = (MFDSig)feed.getItems().get(0);
			s = (MFDSig)s.getContext().load(s);
			
			String uri = "http://" + SystemConfig.getInstance().getProperty("appstoreServer")
					+ "/magicflu/service/s/"
					+ SystemConfig.getInstance().getProperty("appstoreSpaceId")
					+ "/forms/"
					+ SystemConfig.getInstance().getProperty("appstoreAppFormId")
					+ "/records/feed?start=0&limit=1&bq=";
			// The product id is Base64-encoded before being put in the filter; for productId "abc"
			// the filter is "chanpinid(eq):_YWJj", then URL-encoded onto the feed query.
			String bq = "chanpinid(eq):_" + Base64.encode(productId.getBytes()); 
			uri += URLEncoder.encode(bq,"UTF-8");
			String result = RESTCaller.get(uri);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
            factory.setNamespaceAware(false);
            factory.setIgnoringElementContentWhitespace(true);  
            // Rejecting DOCTYPE declarations means a response containing one fails to parse and
            // reaches the catch block.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder =  factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(result)));				
            String xpath = "/feed/totalCount";
            int totalCount = Integer.parseInt(XPathAPI.eval(document, xpath).str());
            // A store feed with no entries ends the request quietly, with no response entity; the
            // finally block still runs.
            if(totalCount == 0) {
            	return;
            }
            xpath = "/feed/entry/content/record/banbenhao";
            String version = XPathAPI.eval(document, xpath).str();
            // String comparison, not numeric: "2.0" against a local "1.5" is positive and the
            // upgrade proceeds, while an equal or smaller value throws.
            if(version.compareTo(s.getProductVersion()) <= 0) {
            	throw new ItemException("已是最新版本");	
            }
            
            xpath = "/feed/entry/id";
            String recordId = XPathAPI.eval(document, xpath).str();
            
            // Each attachment URL is built from the record id plus the first entry id of that
            // field's nested feed, all under the same configured server, space and form.
            xpath = "/feed/entry/content/record/logo/feed/entry/id";
			String logofile = "http://" + SystemConfig.getInstance().getProperty("appstoreServer")
						+ "/magicflu/service/s/"
						+ SystemConfig.getInstance().getProperty("appstoreSpaceId")
						+ "/forms/"
						+ SystemConfig.getInstance().getProperty("appstoreAppFormId")
						+ "/records/" + recordId + "/logo/attachments/download/" + XPathAPI.eval(document, xpath).str();
            
            xpath = "/feed/entry/content/record/dengluyelogo/feed/entry/id";
			String loginlogofile = "http://" + SystemConfig.getInstance().getProperty("appstoreServer")
						+ "/magicflu/service/s/"
						+ SystemConfig.getInstance().getProperty("appstoreSpaceId")
						+ "/forms/"
						+ SystemConfig.getInstance().getProperty("appstoreAppFormId")
						+ "/records/" + recordId + "/dengluyelogo/attachments/download/" + XPathAPI.eval(document, xpath).str();
            
            xpath = "/feed/entry/content/record/zuoshangjiaologo/feed/entry/id";
			String mainpagelogofile = "http://" + SystemConfig.getInstance().getProperty("appstoreServer")
						+ "/magicflu/service/s/"
						+ SystemConfig.getInstance().getProperty("appstoreSpaceId")
						+ "/forms/"
						+ SystemConfig.getInstance().getProperty("appstoreAppFormId")
						+ "/records/" + recordId + "/zuoshangjiaologo/attachments/download/" + XPathAPI.eval(document, xpath).str();
            
            xpath = "/feed/entry/content/record/mfdwenjian/feed/entry/id";
            String mfdfile = "http://" + SystemConfig.getInstance().getProperty("appstoreServer")
						+ "/magicflu/service/s/"
						+ SystemConfig.getInstance().getProperty("appstoreSpaceId")
						+ "/forms/"
						+ SystemConfig.getInstance().getProperty("appstoreAppFormId")
						+ "/records/" + recordId + "/mfdwenjian/attachments/download/" + XPathAPI.eval(document, xpath).str();
            xpath = "/feed/entry/content/record/chanpinleixing";
            String producttype = XPathAPI.eval(document, xpath).str();
            // Any type other than the literal "内容" or "3" maps to "2"; for example "3" stays "3"
            // and "1" becomes "2".
            producttype = "内容".equals(producttype) || "3".equals(producttype) ? "3" : "2";
            // The built URLs are URL-decoded before opening, so encoded characters in the
            // attachment ids are turned back into their literal form.
            URL url = new URL(URLDecoder.decode(logofile,"UTF-8"));
    		URLConnection uc = url.openConnection();
    		InputStream is = uc.getInputStream();
    		// Random UUID names keep each download from overwriting another file in the logo
    		// directory; the same names are handed to the importer below.
    		String logoFile = UUID.randomUUID().toString();
    		saveFile(SystemConfig.tomcatHome + "html/mvm/logo/" + logoFile, is);
    		is.close();
    		
    		url = new URL(URLDecoder.decode(loginlogofile,"UTF-8"));
    		uc = url.openConnection();
    		is = uc.getInputStream();
    		String loginLogoFile = UUID.randomUUID().toString();
    		saveFile(SystemConfig.tomcatHome + "html/mvm/logo/" + loginLogoFile, is);
    		is.close();

    		url = new URL(URLDecoder.decode(mainpagelogofile,"UTF-8"));
    		uc = url.openConnection();
    		is = uc.getInputStream();

    		String mainpageLogoFile = UUID.randomUUID().toString();
    		saveFile(SystemConfig.tomcatHome + "html/mvm/logo/" + mainpageLogoFile, is);
    		is.close();
    		
    		url = new URL(URLDecoder.decode(mfdfile,"UTF-8"));
    		System.out.println(url);
            uc = url.openConnection();
            is = uc.getInputStream();
            
            // The current security context supplies both the creator and updater fields of the
            // storage area and the importer's user.
            String userName = TransactionContext.getSecurityContext().getUserName();
			String userNo = TransactionContext.getSecurityContext().getUserId();
            sa.setSpaceId(spaceId);
			sa.setCreatorname(userName);
			sa.setCreatornum(userNo);
			sa.setUpdatorname(userName);
			sa.setUpdatornum(userNo);
			// The description is just the current time in milliseconds.
			sa.setDesc(String.valueOf(System.currentTimeMillis()));
			sa.setExpOrImp(1);
			// Consumes the package stream and returns the saved StorageArea, whose id the finally
			// block checks before deleting it.
			sa = DataFileSaver.save(is, sa, false, false, -1, null);
			
			DataImporter di = DataImporter.createImporter(0);
			Form form = new Form();
			form.setSpaceId(spaceId);
	
			// Unique checks are skipped and the target form and MFD are regenerated and updated
			// from the package, tagged with the new version and product id.
			di.setIgnoreUnqiue(true);
			di.setStorageArea(sa);
			di.setGenerateForm(true);
			di.setUpdateMFD(true);
			di.setTargetForm(form);
			di.setUser(userName);
			di.setUserNo(userNo);
			di.setProductVersion(version);
			di.setProductUUID(productId);
			di.setLogoFile(logoFile);
			di.setLoginLogoFile(loginLogoFile);
			di.setMainpageLogoFile(mainpageLogoFile);
			di.setProductType(producttype);
			di.importData();
			
            JSONObject jsobject = new JSONObject();
            jsobject.put("productLabel", s.getProductLabel());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            jsobject.put("validDate", sdf.format(s.getValidDate()));
            // A negative user count is reported with a fixed text instead of the number.
            jsobject.put("totalUsers", s.getTotalUsers() < 0 ? "不限用户数" : String.valueOf(s.getTotalUsers()));
            jsobject.put("productVersion", version);
            StringRepresentation r = new StringRepresentation(jsobject.toString());

            r.setCharacterSet(CharacterSet.UTF_8);
    		getResponse().setEntity(r);
		} catch(Exception ex) {
			// Any failure, including the ItemExceptions thrown above, is passed to handleException
			// with a fixed message.
			ex.printStackTrace();
			handleException("安装失败", ex);
			
		} finally {
			// The temporary storage area is removed on both success and failure, but only if it
			// was saved.
			if(sa.getId() != null) {
				sa.getContext().delete(sa);
			}
            // Looks up the App whose workspaceId is this spaceId and, if one exists, sets its
            // default flag to 1 and commits, even when the import failed.
            URIInstance inst = new URIInstance();
            inst.addParam("workspaceId", spaceId);
            App app = new App();
            ItemFeed feed = app.getContext().find(inst);
            if(feed.getTotalCount() > 0)
            {
            	app = (App)feed.getItems().get(0);            
            	app = (App)app.getContext().load(app);
            	app.setDefaulte(1);
            	
                app.getContext().update(app);
                app.getContext().commit();
            }
			// Closes the context opened in the constructor, so this resource cannot be reused
			// after one request.
			getItemContext().close();
		}
	}

	/**
	 * Reading and deleting are not supported by this resource; both throw at runtime.
	 */
	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}	
	
	/**
	 * Copies the stream to savePath in 8192-byte chunks, creating missing parent directories
	 * first; errors are printed and not rethrown, so the caller continues with the next download.
	 */
	protected void saveFile(String savePath, InputStream is){
		try{
			new java.io.File(savePath).getParentFile().mkdirs(); // 应用的logo目录
			FileOutputStream fos = new FileOutputStream(savePath);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = bis.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			bis.close();
			fos.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
