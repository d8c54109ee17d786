package com.ixsatec.platform.ext.app;

import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.exception.ValidationException;

/**
 * 应用的持久化：名称不能为空；新建时没有类别的以自身ID为类别
 */
public class AppPersister extends DefaultItemPersister {

	public AppPersister() {
		super(App.class, "apptree");
	}

	@Override
	public Item create(Item item) {
		App app = (App) item;
		check(app);
		if (app.getDefaulte() == null)
			app.setDefaulte(0);
		Item created = super.create(app);
		if (app.getClassId() == null || app.getClassId().trim().length() == 0) {
			app.setClassId(app.getId());
			super.partialUpdate(app, "classId");
		}
		return created;
	}

	@Override
	public Item update(Item item) {
		App app = (App) item;
		check(app);
		if (app.getDefaulte() == null)
			app.setDefaulte(0);
		return super.update(app);
	}

	private void check(App app) {
		if (app.getLabel() == null || app.getLabel().trim().length() == 0)
			throw new ValidationException("应用名称不能为空");
	}
}
