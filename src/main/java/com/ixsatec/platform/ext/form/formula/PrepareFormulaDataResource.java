/*
 * Takes a record posted as XML, runs the form's formulas over it and returns the recalculated
 * record as XML, or as JSON text in website mode. For an existing record, hidden, restricted and
 * serial fields are first reset from the stored copy. Then open triggers, serial-number macros,
 * one or two formula passes and pickup triggers each feed a data map that FillRecord writes back
 * into the record. A formula engine borrowed from a per-form pool is reset between passes and
 * returned in finally, which also closes the transaction context.
 */
package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.filter.TempRecord;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordBuilder;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordSerializer;
import com.ixsatec.platform.ext.form.serial.SerialNo;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.ext.form.trigger.bulk.PickupChecker;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.json.XML;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public class PrepareFormulaDataResource extends ItemResource {
	/**
	 * Form id from the route; it keys the formula engine pool and the serial number source.
	 */
	private String formId;

	/**
	 * Id of the record being edited; null means a new record, which selects the create trigger
	 * type, the create serializer and the serial blanking at the end.
	 */
	private String recordId;

	/**
	 * Only openup runs the open trigger; website keeps stored attachments and answers in JSON;
	 * only values other than openup, before, filter and refresh run pickup triggers.
	 */
	private String openup;// openup|before|filter|refresh|website

	private HttpSession httpSession;

	public PrepareFormulaDataResource(Context context, Request request,
			Response response) {
		super(context, request, response);
		// Posted XML is turned into a Record through a context built for the Record directory with
		// an empty Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Record"), new Binding());
		this.setItemContext(itemContext);
		this.formId = (String) request.getAttributes().get("formId");
		this.recordId = (String) request.getAttributes().get("recordId");
		this.openup = (String) request.getAttributes().get("openup");

		this.httpSession = (HttpSession) request.getAttributes().get(
				"SERVLET_SESSION");
	}
	
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		// Borrowed before the try so that, once it is held, the finally block always hands it back
		// to the pool.
		FormulaEval fe = FormulaEvalPoolFactory.borrowFormulaEval(formId);
		try {
			// 取得记录
			String xml = streamToString(entity.getStream());
			Record r = (Record) this.getItemContext().deserialize(xml);

			// 对modify，需要保护其他字段的数据
			if (recordId != null) {
				// 数据库里的原始记录
				Record orecord = new Record(r.getForm());
				orecord.setId(this.recordId);
				// The stored copy supplies the values the client is not allowed to change.
				orecord = (Record) orecord.getContext().load(orecord);

				List<String> referenceFieldNames = new ArrayList<String>();
				List<String> fieldNames = new ArrayList<String>();
				// Collects fields whose posted values get replaced: fields not shown or marked
				// postpass, fields the user cannot both query and modify, and serial fields;
				// comment and embed fields are skipped.
				for (String fieldName : r.getForm().getFieldNames()) {
					String inshow = r.getForm().fieldAttr(fieldName, "inshow");
					String postpass = r.getForm().fieldAttr(fieldName, "postpass");
					String fieldType = r.getForm().fieldType(fieldName);
					if (fieldType.equals("comment")
							|| fieldType.equals("embed"))
						continue;
					if (fieldType.equals("reference")) {
						// 引用字段显示时，其dependOn字段不按隐藏字段处理
						String dependOn = r.getForm().fieldAttr(fieldName, "dependOn");
						// A shown, non-postpass reference field protects its dependOn field from
						// hidden handling; a reference field whose dependOn is another field skips
						// the checks below.
						if ("true".equals(inshow) && !"true".equals(postpass))
							referenceFieldNames.add(dependOn);
						if (!dependOn.equals(fieldName))
							continue;
					}
					// Example: inshow true with postpass false counts as shown and keeps the
					// posted value; inshow true with postpass true counts as hidden.
					if (!("true".equals(inshow) && !"true".equals(postpass))) { // 本身不显示
						if (!fieldNames.contains(fieldName))// 已经添加，不再重添加
							fieldNames.add(fieldName);
					}
					// 无权限字段，哪怕前台传了，也会在后台被打回
					if (!r.getForm().getFieldAclChecker().canQuery(fieldName)
							|| !r.getForm().getFieldAclChecker().canModify(
									fieldName)) {
						if (!fieldNames.contains(fieldName))
							fieldNames.add(fieldName);
					}
										
					if (fieldType.equals("serial"))// 流水号字段取数据库中的值
						fieldNames.add(fieldName);
				}
				// Runs after the loop, so the dependOn field of a shown reference keeps its posted
				// value even if it was added as hidden or restricted.
				fieldNames.removeAll(referenceFieldNames); // 如果显示，不要当作隐藏字段处理
				for (String fieldName : fieldNames) {
					String tableFieldName = r.getForm().tableFieldName(fieldName);
					// Values are copied by table column name, the key used in the record's data
					// map.
					r.set(tableFieldName, orecord.getData().get(tableFieldName));
				}

				if ("website".equals(openup)) {
					// 附件字段保留数据库中的值
					List<String> attachmentFields = r.getForm().getAttachmentFields();
					for (String fieldName : attachmentFields) {
						String tableFieldName = r.getForm().tableFieldName(fieldName);
						r.set(tableFieldName, orecord.getData().get(tableFieldName));
					}
				}
			}

			// The virtual record is what QueryResultRow flattens into the formula input map.
			VirtualRecord vr = VirtualRecordBuilder.build((Record) r, recordId);
			
			/*
			 ****************
			 * 打开触发点
			 ****************
			 */
			if ("openup".equals(openup)) {
				String type = "create";
				if (this.recordId != null)
					type = "update";
				// The trigger returns the possibly changed record and a flag saying whether it
				// changed; the main record is replaced only when the flag is true.
				List result = (List) Openup.openup(r, type);

				if ((Boolean) result.get(1))
					vr.setMainRecord((Record) result.get(0));
			}
			
			QueryResultRow qrr = new QueryResultRow(vr);
			Map<String, Object> data = qrr.getData();
			// Serial values from current() positions 0 to 3 are exposed to formulas under both the
			// Chinese and the English macro names; the fifth English name gets no value here.
			if (r.getForm().isHasSerialField()) {
				SerialNo so = SerialNoFactory.getSerial(formId);
				String[] sn = so.current();
				data.put(SystemMacros.SYS_MACROS[0], sn[0]);
				data.put(SystemMacros.SYS_MACROS[1], sn[1]);
				data.put(SystemMacros.SYS_MACROS[2], sn[2]);
				data.put(SystemMacros.SYS_MACROS[3], sn[3]);

				data.put(SystemMacros.SYS_ENG_MACROS[0], sn[0]);
				data.put(SystemMacros.SYS_ENG_MACROS[1], sn[1]);
				data.put(SystemMacros.SYS_ENG_MACROS[2], sn[2]);
				data.put(SystemMacros.SYS_ENG_MACROS[3], sn[3]);
			}
			
			/*
			 ****************
			 * 公式计算
			 ****************
			 */
			fe.evaluate(data);
			
			/*
			 * reference是依赖计算字段，需要将计算出的字段值回填给record
			 */
			if (vr.getMainRecord().getForm().hasReferenceFormulaField()) {
				// Reference fields depend on computed values, so results are written into the
				// record and the map is rebuilt from it before a second pass.
				FillRecord.fill((Record) r, data); // 回填数据

				qrr = new QueryResultRow(vr);
				data = qrr.getData();

				// Reset before evaluating the rebuilt map, which has lost the serial macros and
				// needs them added again below.
				fe.reset(); // 公式计算对象先reset
				if (r.getForm().isHasSerialField()) {
					SerialNo so = SerialNoFactory.getSerial(formId);
					String[] sn = so.current();
					data.put(SystemMacros.SYS_MACROS[0], sn[0]);
					data.put(SystemMacros.SYS_MACROS[1], sn[1]);
					data.put(SystemMacros.SYS_MACROS[2], sn[2]);
					data.put(SystemMacros.SYS_MACROS[3], sn[3]);

					data.put(SystemMacros.SYS_ENG_MACROS[0], sn[0]);
					data.put(SystemMacros.SYS_ENG_MACROS[1], sn[1]);
					data.put(SystemMacros.SYS_ENG_MACROS[2], sn[2]);
					data.put(SystemMacros.SYS_ENG_MACROS[3], sn[3]);
				}
				/*
				 ****************
				 * 第二次公式计算
				 ****************
				 */
				fe.evaluate(data);
			}

			// Writes the latest formula results into the record, whichever passes ran.
			FillRecord.fill((Record) r, data);
			
			/*
			 ****************
			 * 其他触发点
			 ****************
			 */
			if (!("openup".equals(openup) 
					|| "before".equals(openup) 
					|| "filter".equals(openup) 
					|| "refresh".equals(openup))) {
				String type = "create";
				if (this.recordId != null)
					type = "update";

				// 该表单有create或update的pickup触发点时执行，结果有变化则重新执行公式引擎
				if (("create".equals(type) && PickupChecker.hasCreatePickup(r
						.getForm().getId()))
						|| ("update".equals(type) && PickupChecker
								.hasUpdatePickup(r.getForm().getId()))) {
					// On a reported change the virtual record is rebuilt from the trigger's
					// record, formulas run again on a reset engine and the results are filled back
					// into r.
					List result = (List) Pickup.pickup(r, type);

					if ((Boolean) result.get(1)) {
						vr = VirtualRecordBuilder.build((Record) result.get(0));
						qrr = new QueryResultRow(vr);
						data = qrr.getData();
						fe.reset();

						fe.evaluate(data);

						FillRecord.fill((Record) r, data);// 所有字段数据和临时字段数据
					}
				}
			}

			// 处理公式计算错误
			vr.getMainRecord().setLastErrors(
					new HashMap<String, EvalError>((HashMap) fe.getEvalErrors()));
			// Errors are copied into a new map on the main record and then each one is translated
			// in place.
			for (EvalError ee : vr.getMainRecord().getLastErrors().values())
				SyntaxErrorTranslator.translate(ee);
			
			// reference bq
			for (String fieldName : r.getForm().getFieldNames()) {
				// For each dropdown reference field with filtering enabled, the first 200 rows of
				// the source form, in its default order, become the field's option list as XML.
				String refddl = r.getForm().fieldAttr(fieldName, "refddl");
				// reference字段可过滤开关
				if ("true".equals(refddl)
						&& "true".equals(r.getForm().isEnableReferenceFilter(
								fieldName))) {// 参照下拉框
					URIInstance inst = new URIInstance();
					inst.addParam("takeFromCache", "true");// 从缓存中取

					String rformId = r.getForm().fieldAttr(fieldName,
							"sourceFormId");
					inst.addParam("formId", rformId);
					inst.addParam("start", "0");// 默认前200条
					inst.addParam("limit", "200");
					// The current record is registered under a random id passed as tempRecordId
					// and removed once the query returns.
					String tempRecordId = UUID.randomUUID().toString();
					inst.addParam("tempRecordId", tempRecordId);
					inst.addParam("referenceFieldName", fieldName);
					TempRecord.put(tempRecordId, r);
					// 默认排序字段
					Form rform = Form.load(rformId);
					// Sort parameter in the form field(orderby):type, taken from the source form's
					// defaults.
					String bq = rform.getDefaultOrderbyField() + "(orderby):"
					+ rform.getDefaultOrderbyType();
					Record rr = new Record(rform);
					inst.addParam("bq", bq);
					
					ItemFeed feed = rr.getContext().find(inst);
					// 用xml
					r.getFieldValueList().put(fieldName, feed.getResultXml());
					TempRecord.delete(tempRecordId);
				}
			}

			// 排除流水号字段(create)
			if (this.recordId == null && r.getForm().isHasSerialField()) {
				// A new record is sent back with its serial column set to null.
				r.set(r.getForm().tableFieldName(r.getForm().getSerialFieldName()), null);
			}

			// Rebuilt so serialization sees every value filled back above.
			vr = VirtualRecordBuilder.build((Record) r);// 带上重新回填的数据
			
			Representation result = null;
			String content = null;
			// New records use the create serializer, existing ones the modify serializer.
			if (this.recordId == null) {
				content = VirtualRecordSerializer.serializeForCreate(vr);
			} else {
				content = VirtualRecordSerializer.serializeForModify(vr);
			}
			
			// Website mode converts the XML to JSON with org.json and sends it as plain text.
			if ("website" .equals(openup)) {// 转为json
				result = new StringRepresentation(
						XML.toJSONObject(content).toString(),
						MediaType.TEXT_PLAIN);
			} else {
				result = new StringRepresentation(content, MediaType.TEXT_XML);
			}
			
			result.setCharacterSet(CharacterSet.UTF_8);
			this.getResponse().setStatus(Status.SUCCESS_OK);
			this.getResponse().setEntity(result);
		} catch (Exception ex) {
			// On failure the stack trace is printed and an error entity from handleException is
			// set; the status is not set to OK here.
			ex.printStackTrace();
			this.getResponse().setEntity(
					handleException("检查公式计算时出现异常", new ItemException(ex
							.getMessage(), ex)));
			return;
		} finally {
			// Runs on success and failure alike, so the engine goes back to its pool and the
			// transaction context is closed.
			FormulaEvalPoolFactory.returnFormulaEval(formId, fe);
			TransactionContext.close();
		}
	}
	
	/**
	 * Only POST is served; this PUT handler, like the delete and representation ones below, throws
	 * at runtime.
	 */
	@Override
	public void storeRepresentation(Representation representation)
			throws ResourceException {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}
}
