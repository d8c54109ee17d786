/*
 * Turns the chosen tables of an external data source into platform forms. doPost reads the model
 * of the external database named by edsId. It collects each table whose name is among the selected
 * parameters, plus the tables their foreign keys point to. Each collected table is converted
 * through Table2FormConverter, has its labels checked and is created in the space given by
 * spaceId, and the request then redirects to that space's form page.
 */
package com.ixsatec.platform.runtime.externalds;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.LabelChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Table;

/**
 * Generates forms from the selected tables of an external data source.
 */
public class ExternalFormGenerateServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	/**
	 * GET requests are ignored
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

	}

	/**
	 * doAction
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{		
		String[] tables = request.getParameterValues("selected");
		String edsId = request.getParameter("edsId");
		String spaceId = request.getParameter("spaceId");
		
		Platform eplatform = PlatformFactory.createNewPlatformInstance(ExternalConnectionFactory.getDataSource(edsId));
        Database edatabase = eplatform.readModelFromDatabase("model");
		Table[] tableArray = edatabase.getTables();
		List<Table> tableList = new ArrayList<Table>();
		// The outer loop follows the database's table order. The contains checks keep a table from
		// being added twice, for example when two selected tables reference the same table.
		// Referenced tables are added only one level deep.
		for(Table t : tableArray)
		{
			for(String tableName : tables)
			{
				if(t.getName().equals(tableName))
				{
					if(!tableList.contains(t))
					{
						tableList.add(t);
					}
					
					for(ForeignKey fk : t.getForeignKeys())
					{
						if(!tableList.contains(fk.getForeignTable()))
						{
							tableList.add(fk.getForeignTable());
						}
					}
				}
			}
		}
		
		for(Table t : tableList)
		{
			Form form = Table2FormConverter.to(t, spaceId, edsId);
			LabelChecker.checkFormLabel(form);
			form.getContext().create(form);
		}
		
		response.sendRedirect("/magicflu/html/form/main.jsp?spaceId=" + spaceId);
	}

}
