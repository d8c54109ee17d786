/*
 * REST resource for a single custom filter addressed by id, user and form taken from the URI. GET
 * loads the filter, evaluates it with a pooled formula evaluator for the form and returns the
 * result as XML. POST creates a filter from the body, and PUT either sets or clears its defaulte
 * marker or replaces it from the body. DELETE removes it by id and user. Create and update run
 * between an explicit begin and commit, with rollback on any error, and the transaction context is
 * closed afterwards.
 */
package com.ixsatec.platform.ext.preference;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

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

public class CustomFiltersResource extends ItemResource {
	private String id;
	private String userId;
	private String formId;
	/**
	 * Selects the PUT behaviour: "defaulte", "canceldefaulte" or anything else, including null,
	 * for a full update from the body.
	 */
	private String action;
	
	public CustomFiltersResource(final Context context, final Request request, final Response response) {
		super(context, request, response);
		id = (String)(request.getAttributes().get("id"));
		userId = (String)(request.getAttributes().get("userId"));
		formId = (String)(request.getAttributes().get("formId"));
		action = (String)(request.getAttributes().get("action"));
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("CustomFilter"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		// 从对象池借用公式计算实例，用后归还
		CustomFilterFormulaEval eval = CustomFilterFormulaEvalPoolFactory
				.borrowFormulaEval(formId);
		// The evaluator goes back to the same form's sub-pool even when loading or evaluation
		// throws, which is why the return sits in finally.
		try {
			Representation result = null;
			CustomFilter cf = new CustomFilter();
			cf.setId(id);
			cf.setUserId(userId);
			// The lookup uses both the id and the user id from the URI.
			Item item = getItemContext().load(cf);
			// What gets serialised as XML is the evaluator's result for the loaded item, not the
			// item itself.
			result = new StringRepresentation(
					getItemContext().serialize(eval.evalFilterData(item)),
					MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} finally {
			CustomFilterFormulaEvalPoolFactory.returnFormulaEval(formId, eval);
		}
	}

	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			CustomFilter item = (CustomFilter)getItemContext().deserialize(
					streamToString(entity.getStream()));
			// The form and user from the URI overwrite any values in the body, so a filter is
			// created under the addressed form and user.
			item.setFormId(formId);
			item.setUserId(userId);
			getItemContext().beginTransaction();
			item = (CustomFilter)getItemContext().create(item);
			getItemContext().commit();
		    getResponse().setStatus(Status.SUCCESS_OK);
		    // The new filter's id is sent back as the plain-text response body.
		    getResponse().setEntity(item.getId(), MediaType.TEXT_PLAIN);
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	protected void removeItem() {
		CustomFilter cf = new CustomFilter();
		cf.setId(id);
		cf.setUserId(userId);
		getItemContext().delete(cf);
	}

	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			CustomFilter item = null;
			// For the two default actions the body is ignored, and a new filter holding only id,
			// form, user and the 1 or 0 marker is passed to update.
			if("defaulte".equals(action)) {
				item = new CustomFilter();
				item.setId(id);
				item.setFormId(formId);
				item.setUserId(userId);
				item.setDefaulte(1);
			} else if("canceldefaulte".equals(action)) {
				item = new CustomFilter();
				item.setId(id);
				item.setFormId(formId);
				item.setUserId(userId);
				item.setDefaulte(0);				
			} else {
				item = (CustomFilter)getItemContext().deserialize(
						streamToString(entity.getStream()));
				item.setFormId(formId);
				item.setUserId(userId);
			}
			getItemContext().beginTransaction();
			getItemContext().update(item);
			getItemContext().commit();
		    getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			// Rollback runs for any failure, including one raised before beginTransaction, such as
			// a deserialisation error.
			getItemContext().rollback();
			handleException("修改Item时出现异常", ex);
		} finally {
			TransactionContext.close();
		}

	}

}
