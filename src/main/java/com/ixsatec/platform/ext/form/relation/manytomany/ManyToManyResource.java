/*
 * REST resource that changes many-to-many links between form records. storeRepresentation (PUT)
 * deletes a link and acceptRepresentation (POST) creates one. Both read an XML body that
 * M2MSerializer turns into a list. Each runs in its own transaction, while reading and removing
 * the item throw.
 */
package com.ixsatec.platform.ext.form.relation.manytomany;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.TransactionContext;

import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

public class ManyToManyResource extends ItemResource {
	public ManyToManyResource(Context context, Request request, Response response) {
		super(context, request, response);
	}

	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");
	}

	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			// Order matters: begin, then do the work, then commit. Any exception rolls back before
			// handleException reports it, and close always runs.
			TransactionContext.begin();

			String xml = streamToString(entity.getStream());
			M2MSerializer ms = new M2MSerializer();
			List r = ms.deserialize(xml);
			// Only the first two deserialized records are used, as the pair to unlink.
			ManyToManyOperator.delete((Record) r.get(0), (Record) r.get(1));

			TransactionContext.commit();
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException("删除多对多关系时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}

	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			TransactionContext.begin();

			String xml = streamToString(entity.getStream());
			M2MSerializer ms = new M2MSerializer();
			List r = ms.deserialize(xml);
			// The whole list is passed on, together with the caller's digital id and nickname.
			ManyToManyOperator.create(r, getDigitalID(), getNickName());

			TransactionContext.commit();
		} catch (Exception ex) {
			TransactionContext.rollback();
			handleException("创建多对多关系时出现异常", ex);
		} finally {
			TransactionContext.close();
		}
	}
}
