package com.ixsatec.platform.runtime.externalds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;
import com.ixsatec.platform.RunningPlatform.Session;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormSerializer;
import com.ixsatec.platform.ext.form.Forms;

import java.sql.Types;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.junit.Test;

/**
 * 外部数据源的表转换为表单定义（外部数据源只支持SQL Server，这里用建好的表模型），再由这个定义在程序中建表单
 */
public class Table2FormConverterTest {

	@Test
	public void turnsATableModelIntoAFormThatTakesRecords() throws Exception {
		Table customers = new Table();
		customers.setName("CUSTOMERS");
		Table orders = new Table();
		orders.setName("ORDERS");
		orders.addColumn(column("ID", Types.INTEGER, null, true, true));
		orders.addColumn(column("Item Name", Types.VARCHAR, "40", true, false));
		orders.addColumn(column("PRICE", Types.DECIMAL, "10,2", false, false));
		orders.addColumn(column("SHIPPED", Types.DATE, null, false, false));
		orders.addColumn(column("NOTES", Types.CLOB, null, false, false));
		orders.addColumn(column("SCAN", Types.BLOB, null, false, false));
		orders.addColumn(column("1ST", Types.TIMESTAMP, null, false, false));
		orders.addColumn(column("CUSTOMER_ID", Types.INTEGER, null, false, false));
		ForeignKey fk = new ForeignKey("FK_CUSTOMER");
		fk.setForeignTable(customers);
		fk.addReference(new Reference(orders.findColumn("CUSTOMER_ID"), new Column()));
		orders.addForeignKey(fk);

		// 启动程序的线程的上下文类加载器是程序的类加载器，这里用本测试的（Xalan按它找实现类）
		Thread.currentThread().setContextClassLoader(Table2FormConverterTest.class.getClassLoader());
		Form form = Table2FormConverter.to(orders, RunningPlatform.DEFAULT_SPACE, "eds-1");
		assertEquals("ORDERS", form.getLabel());
		assertEquals(7, form.getFieldNames().size());
		assertEquals("[f1_id, item_name, price, shipped, notes, f6_1st, customer_id]", form.getFieldNames().toString());
		assertEquals("Item Name", form.tableFieldName("item_name"));
		assertEquals("40", form.fieldAttr("item_name", "maxlen"));
		assertEquals("true", form.fieldAttr("item_name", "required"));
		assertEquals("true", form.fieldAttr("f1_id", "unique"));
		assertEquals("number", form.fieldType("price"));
		assertEquals("2", form.fieldAttr("price", "pointnum"));
		assertEquals("multiline_text", form.fieldType("notes"));
		assertEquals("datetime", form.fieldType("f6_1st"));
		assertEquals("CUSTOMERS", form.fieldAttr("customer_id", "foreignTable"));
		assertFalse(form.getFieldNames().contains("scan"));

		// 转换得到的定义可以建成表单并保存记录
		Session admin = RunningPlatform.admin();
		String entry = new FormSerializer().serialize(form);
		String fields = entry.substring(entry.indexOf("<fields>") + 8, entry.indexOf("</fields>"))
				.replaceAll(" columnName=\"[^\"]*\"", "").replaceAll(" foreignTable=\"[^\"]*\"", "");
		String formId = Forms.createForm(admin, RunningPlatform.DEFAULT_SPACE, Forms.unique("ext"), fields.split("(?<=/>)"));
		String id = Forms.addRecord(admin, RunningPlatform.DEFAULT_SPACE, formId, "f1_id", "7", "item_name", "bolt", "price", "1.25",
				"shipped", "2020-01-02", "notes", "n", "f6_1st", "2020-01-02 03:04:05", "customer_id", "3");
		String record = admin.get("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/forms/" + formId + "/records/" + id);
		assertTrue(record, record.contains("<item_name>bolt</item_name>") && record.contains("<f6_1st>2020-01-02 03:04:05</f6_1st>"));
	}

	private static Column column(String name, int type, String size, boolean required, boolean primaryKey) {
		Column c = new Column();
		c.setName(name);
		c.setTypeCode(type);
		if (size != null)
			c.setSize(size);
		c.setRequired(required);
		c.setPrimaryKey(primaryKey);
		return c;
	}
}
