package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.util.URLUTF8Encoder;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.restlet.Context;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 导入来自其他域的MFD（第二步）
 * ImportDataFromArea发现MFD来自其他域时，把MFD中的用户（&lt;areaId&gt;-s.xml）和本地用户（&lt;areaId&gt;-u.xml）
 * 写入存储区目录并转到checkmfddomain.jsp；该页面提交每个来源用户对应的本地用户（参数名为来源用户ID，
 * 值为本地用户帐号，-1表示当前用户），这里按映射新建表单并恢复数据。
 */
public class ImportOtherDomainMFD extends ItemResource {

	private String spaceId;

	private String areaId;

	private String type;

	public ImportOtherDomainMFD(Context context, Request request, Response response) {
		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");
		areaId = (String) request.getAttributes().get("areaId");
		type = (String) request.getAttributes().get("type");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		Reference referrer = getRequest().getReferrerRef();
		String rurl = referrer == null ? "/magicflu/html/import/checkmfddomain.jsp" : referrer.getPath();
		String exportDir = SystemConfig.getInstance().getProperty("form.export");
		String formId = null;
		try {
			org.restlet.data.Form params = getRequest().getEntityAsForm();
			StorageArea sa = new StorageArea();
			sa.setId(areaId);
			sa = (StorageArea) sa.getContext().load(sa);
			sa.setExpOrImp(1);
			if (sa.getFile() == null) {
				throw new ItemException("数据文件不存在");
			}
			if (!"100".equals(sa.getImportStatus())) {
				throw new ItemException("其他人正在使用此数据文件，请稍后重试");
			}
			if (sa.isMultiple() || "multiple".equals(type)) {
				throw new RuntimeException("此版本不能直接导入MFD");
			}

			Map<String, TargetUser> mapping = buildMapping(params, exportDir + "/" + areaId);

			Form form = new Form();
			form.setSpaceId(spaceId);
			form.setLabel(params == null ? null : params.getFirstValue("formLabel"));
			form.setDesc(params == null ? null : params.getFirstValue("formDesc"));
			form.setCreatorname(getNickName());
			form.setCreatornum(getDigitalID());
			form.setUpdatorname(getNickName());
			form.setUpdatornum(getDigitalID());
			try {
				form.setPublick(Integer.decode(params.getFirstValue("formPublick")));
			} catch (Exception ex) {
				form.setPublick(0);
			}
			try {
				form.setAclLevel(Integer.decode(params.getFirstValue("formAclLevel")));
			} catch (Exception ex) {
				form.setAclLevel(0);
			}

			DataImporter di = DataImporter.createImporter(DataImporter.IMPORT_TYPE_MFD);
			di.setStorageArea(sa);
			di.setTargetForm(form);
			di.setGenerateForm(true);
			di.setKeepTime(true);
			di.setKeepCreator(true);
			di.setCreatorMapping(mapping);
			di.setUser(getNickName());
			di.setUserNo(getDigitalID());
			ImportExcecutor.execute(di, di.getTaskId(), getSecurityContext());
			int counter = 0;
			while (ImportExcecutor.getTask(di.getTaskId()) == null) {
				try {
					Thread.sleep(100);
					if (counter++ > 300) {
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			new MFDUserList().clearFile(exportDir + "/" + areaId);
			getResponse().redirectSeeOther("/magicflu/html/import/formmfdimportprogress.jsp?spaceId=" + spaceId
					+ "&taskId=" + di.getTaskId() + "&generateForm=true");
		} catch (Exception ex) {
			ex.printStackTrace();
			getResponse().redirectSeeOther(rurl + "?spaceId=" + spaceId + "&areaId=" + areaId + "&error="
					+ URLUTF8Encoder.encode(ex.getMessage() == null ? "导入失败" : ex.getMessage()));
		} finally {
			TransactionContext.close();
			OPLogger.log(getRequest().getClientInfo().getAddress(), spaceId, formId, "IMPORT", "导入其他域的MFD", null);
		}
	}

	/**
	 * 来源用户 - 本地用户：请求中以来源用户ID为名的参数给出本地用户帐号；
	 * 未给出的管理员、系统用户保持不变，其他未给出的映射为当前用户（-1）
	 */
	protected Map<String, TargetUser> buildMapping(org.restlet.data.Form params, String filePrefix) {
		Map<String, String> sourceUsers = readUsers(filePrefix + "-s.xml");
		Map<String, String> localUsers = readUsers(filePrefix + "-u.xml");
		Map<String, TargetUser> mapping = new LinkedHashMap<String, TargetUser>();
		String locale = SystemConfig.getLocale();
		mapping.put("admin", new TargetUser("admin", MessageBundle.getMessage("role.admin", locale)));
		mapping.put("system", new TargetUser("system", MessageBundle.getMessage("role.system", locale)));
		for (String sourceId : sourceUsers.keySet()) {
			String target = params == null ? null : params.getFirstValue(sourceId);
			if (target == null || target.trim().length() == 0) {
				if (!mapping.containsKey(sourceId))
					mapping.put(sourceId, new TargetUser("-1", getNickName()));
				continue;
			}
			target = target.trim();
			if ("-1".equals(target)) {
				mapping.put(sourceId, new TargetUser("-1", getNickName()));
			} else {
				String name = localUsers.get(target);
				mapping.put(sourceId, new TargetUser(target, name == null ? target : name));
			}
		}
		return mapping;
	}

	/**
	 * 读取&lt;entry&gt;&lt;content&gt;&lt;users&gt;&lt;user id="帐号"&gt;姓名&lt;/user&gt;…的用户列表
	 */
	protected Map<String, String> readUsers(String path) {
		Map<String, String> users = new LinkedHashMap<String, String>();
		if (!new File(path).exists()) {
			return users;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			InputSource source = new InputSource(fis);
			source.setEncoding("UTF-8");
			Document doc = factory.newDocumentBuilder().parse(source);
			NodeList nl = doc.getElementsByTagName("user");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				users.put(e.getAttribute("id"), e.getTextContent());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
		return users;
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}
}
