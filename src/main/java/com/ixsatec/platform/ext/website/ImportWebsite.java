/*
 * Imports a website from a multipart upload. Form fields are read into a new Website until the
 * first file part appears; the record is then created and committed. After that, the uploaded zip
 * is extracted into the site's userfiles directory and copied to its compiled directory. If the
 * home page named in the form does not exist, a sample page is copied into both directories. The
 * browser is redirected to the website form with either the new id or an error message, and the
 * transaction context is closed in every case.
 */
package com.ixsatec.platform.ext.website;

import com.ixsatec.platform.ext.backup.ApacheZipper;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;
import com.ixsatec.platform.util.URLUTF8Encoder;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FileUtils;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.fileupload.RepresentationContext;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 
 * 导入网站
 *
 */
public class ImportWebsite extends ItemResource {
	
	private String spaceId;
	
	private HttpSession httpSession;
	

	/**
	 * Takes spaceId and the servlet session from request attributes, and binds the item context to
	 * the "Website" directory so create and commit act on websites.
	 */
	public ImportWebsite(Context context, Request request, Response response) {
		super(context, request, response);
		this.spaceId=(String) request.getAttributes().get("spaceId");
		this.httpSession=(HttpSession) request.getAttributes().get(
								"SERVLET_SESSION");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Website"), new Binding());
		setItemContext(itemContext);
	}

	
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try{
			this.getItemContext().beginTransaction();
			Website w=new Website();
			InputStream is=null;
			
			RestletFileUpload rfu=new RestletFileUpload();
			rfu.setHeaderEncoding("UTF-8");
			RepresentationContext rc=new RepresentationContext(entity);
			FileItemIterator iter=rfu.getItemIterator(rc);
			// The loop stops at the first file part, so fields sent after the file are never read;
			// the file stream itself is consumed only after the record is committed.
			while(iter.hasNext()){
				FileItemStream item=iter.next();
				if(!item.isFormField()){
					is=item.openStream();
					break;
				}else{
					if("websitelabel".equals(item.getFieldName())){
						w.setLabel(Streams.asString(item.openStream(),"UTF-8"));
						continue;
					}
					if("websitedesc".equals(item.getFieldName())){
						w.setDesc(Streams.asString(item.openStream(),"UTF-8"));
						continue;
					}
					if("shortcut".equals(item.getFieldName())){
						w.setShortcut(Streams.asString(item.openStream()));
						continue;
					}
					
					if("websiteencoding".equals(item.getFieldName())){
						w.setEncoding(Streams.asString(item.openStream()));
						continue;
					}
					if("websitehomepage".equals(item.getFieldName())){
						w.setHomePage(Streams.asString(item.openStream()));
						continue;
					}
					if("defaulte".equals(item.getFieldName())){
						w.setDefaulte(Integer.parseInt(Streams.asString(item.openStream())));
						continue;
					}
				}
			}
			w.setSpaceId(this.spaceId);
			// Whatever the form sent, an imported site always starts with defaulte, aclLevel and
			// publick at 0, and the caller is recorded as both creator and updater.
			w.setDefaulte(0);
			w.setAclLevel(0);
			w.setPublick(0);
			w.setUpdatorname(this.getNickName());
			w.setUpdatornum(this.getDigitalID());
			w.setCreatorname(this.getNickName());
			w.setCreatornum(this.getDigitalID());
			
			// The id assigned by create names every directory used below.
			w=(Website)w.getContext().create(w);
			
			// The record is committed before any file work, so a failure during extraction
			// redirects with an error but leaves the created website stored.
			this.getItemContext().commit();
			
			String basePath =this.httpSession.getServletContext().getRealPath(
					"/html/sites/userfiles/");
			basePath = FileUtil.unixPath(basePath);
			basePath+="/"+w.getId();
			
			new File(basePath).mkdirs();
			// The upload is saved under a random name inside the site directory, extracted there,
			// and then deleted, so only the archive's contents remain.
			String tempPath=basePath+"/"+UUID.randomUUID().toString();
			writeFile(is,tempPath);
			is.close();
			ApacheZipper.extractZip(tempPath, basePath);
			new File(tempPath).delete();
			
			
			String targetPath =this.httpSession.getServletContext().getRealPath(
					"/html/sites/compiled/");
			
			targetPath = FileUtil.unixPath(targetPath);
			targetPath+="/"+w.getId();
			// The compiled tree starts as an exact copy of the extracted source tree.
			FileUtils.copyDirectory(new File(basePath), new File(targetPath));
			
			String indexFilePath=SystemConfig.tomcatHome+"html/sites/userfiles/"+w.getId()+"/"+w.getHomePage();
			String indexFileCompiledPath=SystemConfig.tomcatHome+"html/sites/compiled/"+w.getId()+"/"+w.getHomePage();
			// The home page name comes from the form, so both target paths must resolve inside
			// their site directories; for example, "../x.html" resolves outside and skips the
			// copy. The sample page is only used when extraction did not supply the home page.
			if(isInside(new File(SystemConfig.tomcatHome+"html/sites/userfiles/"+w.getId()),new File(indexFilePath))
					&&isInside(new File(SystemConfig.tomcatHome+"html/sites/compiled/"+w.getId()),new File(indexFileCompiledPath))
					&&!new File(indexFilePath).exists()){
				FileUtils.copyFile(new File(SystemConfig.tomcatHome+"html/sites/sample.html"),new File(indexFilePath));
				FileUtils.copyFile(new File(SystemConfig.tomcatHome+"html/sites/sample.html"),new File(indexFileCompiledPath));		
			}
			
			
			this.getResponse().redirectSeeOther("/magicflu/html/form/newwebsite.jsp?importe=true" +
					"&spaceId="+this.spaceId+"&importSuccess=true&websiteId="+w.getId());
		}catch(Exception ex){
			// Walks the cause chain until it finds the first non-null message, falling back to a
			// fixed text when none has one.
			String message=ex.getMessage();
			Throwable t=ex;
			while(t!=null&&message==null){
				t=t.getCause();
				if(t!=null){
					message=t.getMessage();
				}else{
					break;
				}				
			}
			
			if(message==null)
				message="未知错误";
			this.getResponse().redirectSeeOther(
					"/magicflu/html/form/newwebsite.jsp?importe=true"+
					"&spaceId="+this.spaceId+"&error="+URLUTF8Encoder.encode(message));
		}finally{
			TransactionContext.close();
		}
	}

	/**
	 * Copies the stream to the file in 8 KB chunks until read returns -1; errors are printed and
	 * the method returns normally.
	 */
	protected void writeFile(InputStream is,String path){
		try{
			FileOutputStream fos=new FileOutputStream(path);
			byte[] data=new byte[8192];
			int len=-1;
			while((len=is.read(data,0,8192))>-1){
				fos.write(data,0,len);
			}
			fos.close();
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * The separator is appended so that directory ".../userfiles/1" does not accept
	 * ".../userfiles/12/a"; the directory itself is not counted as inside.
	 */
	private boolean isInside(File dir,File f) throws IOException{
		return f.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator);
	}
	
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

}
