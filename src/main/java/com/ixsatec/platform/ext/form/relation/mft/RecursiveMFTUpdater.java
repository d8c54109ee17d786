package com.ixsatec.platform.ext.form.relation.mft;

import com.ixsatec.platform.ext.exchange.Logger;
import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.website.Website;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 用新版本的表单列表（应用升级的多表单MFD）更新空间中已安装的表单：
 * 按表单名称（及产品ID）找到已有表单，替换其定义（保留表单ID和数据表，数据表按新定义调整），
 * 没有对应表单的新建；定义中的旧表单ID换成空间中的表单ID。
 */
public class RecursiveMFTUpdater {

	public static void updateFormsForMFD(Progress progress, Logger logger, String xml, String spaceId, String user, String userId, boolean update,
			List<Form> forms, List<Website> websites, String productId, String version) {
		try {
			Document doc = RecursiveMFTImporter.parse(xml);
			List<Element> formEntries = RecursiveMFTImporter.formEntries(doc);
			Map<String, Form> defs = new LinkedHashMap<String, Form>();
			int index = 0;
			for (Element entry : formEntries) {
				Form form = RecursiveMFTImporter.toForm(entry);
				String oldId = form.getOldFormId();
				if (oldId == null || oldId.length() == 0) {
					oldId = "#" + index;
					form.setOldFormId(oldId);
				}
				defs.put(oldId, form);
				index++;
			}
			// 旧表单ID -> 空间中已有的表单
			Map<String, String> mapping = new HashMap<String, String>();
			Map<String, Form> existing = new HashMap<String, Form>();
			for (Map.Entry<String, Form> e : defs.entrySet()) {
				String formId = findInstalled(spaceId, e.getValue().getLabel(), productId);
				if (formId != null) {
					Form f = Form.load(formId);
					if (f != null && f.getId() != null) {
						existing.put(e.getKey(), f);
						mapping.put(e.getKey(), f.getId());
					}
				}
			}
			// 按依赖顺序处理
			List<String> order = new ArrayList<String>();
			Set<String> visiting = new HashSet<String>();
			for (String oldId : defs.keySet()) {
				sort(oldId, defs, order, visiting);
			}
			progress.setTotalRecords(defs.size());
			Map<String, Form> result = new HashMap<String, Form>();
			for (String oldId : order) {
				Form def = defs.get(oldId);
				Form current = existing.get(oldId);
				if (current != null) {
					progress.setStatus("更新表单“" + current.getLabel() + "”...");
					RecursiveMFTImporter.log(logger, "更新表单“" + current.getLabel() + "”", 0);
					Form f = (Form) current.getContext().load(current);
					if (f == null) {
						f = current;
					}
					f.setContent(RecursiveMFTImporter.replaceIds(def.getContent(), mapping));
					f.setLabel(current.getLabel());
					if (def.getDesc() != null) {
						f.setDesc(def.getDesc());
					}
					f.setVersion(current.getVersion() == null ? 1 : current.getVersion() + 1);
					f.setUpdatorname(user);
					f.setUpdatornum(userId);
					if (productId != null && productId.length() > 0) {
						f.setProductId(productId);
					}
					f.setKeepRefConstraint(false);
					f.setContent(f.getCurrentContent());
					Form nf = (Form) f.getContext().update(f);
					f.getContext().commit();
					if (nf == null) {
						nf = f;
					}
					nf.setOldFormId(oldId);
					result.put(oldId, nf);
					LatestForm.remove(nf.getId());
				} else {
					String label = RecursiveMFTImporter.uniqueLabel(spaceId, def.getLabel());
					progress.setStatus("创建表单“" + label + "”...");
					RecursiveMFTImporter.log(logger, "创建表单“" + label + "”", 0);
					def.setContent(RecursiveMFTImporter.replaceIds(def.getContent(), mapping));
					def.setLabel(label);
					def.setId(null);
					def.setTableId(null);
					def.setSpaceId(spaceId);
					def.setCreatorname(user);
					def.setCreatornum(userId);
					def.setUpdatorname(user);
					def.setUpdatornum(userId);
					def.setProductId(productId == null || productId.length() == 0 ? "0" : productId);
					def.setKeepRefConstraint(false);
					def.setLock(0);
					def.setContent(def.getCurrentContent());
					Form nf = (Form) def.getContext().create(def);
					def.getContext().commit();
					if (nf == null) {
						nf = def;
					}
					nf.setOldFormId(oldId);
					mapping.put(oldId, nf.getId());
					result.put(oldId, nf);
				}
				progress.increaseSuccess();
			}
			// 新建表单之间的循环引用
			for (String oldId : order) {
				Form f = result.get(oldId);
				String content = f.getContent();
				String replaced = RecursiveMFTImporter.replaceIds(content, mapping);
				if (content != null && !content.equals(replaced)) {
					f.setContent(replaced);
					f.getContext().partialUpdate(f, "content");
					f.getContext().commit();
					LatestForm.remove(f.getId());
				}
			}
			// 建立引用约束
			for (String oldId : order) {
				Form f = result.get(oldId);
				Form lf = (Form) f.getContext().load(f);
				if (lf == null) {
					lf = f;
				}
				lf.setKeepRefConstraint(true);
				lf.getContext().update(lf);
				lf.getContext().commit();
				LatestForm.remove(lf.getId());
			}
			if (forms != null) {
				for (String oldId : defs.keySet()) {
					forms.add(result.get(oldId));
				}
			}
			// 网站：同名网站沿用，否则新建
			if (websites != null) {
				for (Element entry : RecursiveMFTImporter.websiteEntries(doc)) {
					Element website = RecursiveMFTImporter.child(RecursiveMFTImporter.child(entry, "content"), "website");
					String label = RecursiveMFTImporter.childText(website, "label");
					if (label == null) {
						label = RecursiveMFTImporter.childText(entry, "title");
					}
					Website w = findWebsite(spaceId, label);
					if (w == null) {
						w = RecursiveMFTImporter.createWebsite(entry, spaceId, user, userId);
						RecursiveMFTImporter.log(logger, "创建网站“" + w.getLabel() + "”", 0);
					} else {
						RecursiveMFTImporter.log(logger, "更新网站“" + w.getLabel() + "”", 0);
					}
					websites.add(w);
				}
			}
			progress.setStatus("表单更新完成 共更新表单：" + existing.size() + " 个，新建表单：" + (defs.size() - existing.size()) + " 个");
			RecursiveMFTImporter.log(logger, "表单更新完成", 0);
		} catch (RuntimeException ex) {
			String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			progress.setCorrupted(true);
			progress.setStatus("更新表单时出现异常：" + message);
			RecursiveMFTImporter.log(logger, "更新表单时出现异常：" + message, 2);
			throw ex;
		}
	}

	private static void sort(String oldId, Map<String, Form> defs, List<String> order, Set<String> visiting) {
		if (order.contains(oldId) || !visiting.add(oldId)) {
			return;
		}
		for (String dep : RecursiveMFTImporter.dependencies(defs.get(oldId))) {
			if (defs.containsKey(dep)) {
				sort(dep, defs, order, visiting);
			}
		}
		if (!order.contains(oldId)) {
			order.add(oldId);
		}
	}

	/**
	 * 空间中已安装的同名表单（有产品ID时优先取同一产品的）
	 */
	private static String findInstalled(String spaceId, String label, String productId) {
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT ID FROM form WHERE col_workspaceid=? AND col_label=?");
			ps.setString(1, spaceId);
			ps.setString(2, label);
			ResultSet rs = ps.executeQuery();
			List<String> ids = new ArrayList<String>();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			rs.close();
			ps.close();
			if (ids.size() == 0) {
				return null;
			}
			if (productId != null && productId.length() > 0 && !"0".equals(productId)) {
				for (String id : ids) {
					Form f = Form.load(id);
					if (f != null && productId.equals(f.getProductId())) {
						return id;
					}
				}
			}
			return ids.get(0);
		} catch (Exception ex) {
			throw new ItemException("查找已安装的表单时出错", ex);
		}
	}

	private static Website findWebsite(String spaceId, String label) {
		if (label == null) {
			return null;
		}
		try {
			URIInstance inst = new URIInstance();
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");
			inst.addParam("bq", "(spaceId,eq," + spaceId + ")");
			ItemFeed feed = new Website().getContext().find(inst);
			for (Item item : feed.getItems()) {
				if (label.equals(((Website) item).getLabel())) {
					return (Website) item;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}
}
