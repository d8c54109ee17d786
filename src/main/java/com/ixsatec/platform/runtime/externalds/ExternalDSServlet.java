/*
 * Handles a form post that registers an external data source. For type External, it copies every
 * request parameter into a map and adds a fresh id, timestamps and the current user's id and name.
 * It inserts the map as a row of the externalds table through DdlUtils, then opens that data
 * source by the new id, reads the schema of the named database and forwards both to a table
 * selection page. Type Local and any other type do nothing, and GET is ignored. TransactionContext
 * is closed after every post.
 */
package com.ixsatec.platform.runtime.externalds;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.runtime.TransactionContext;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaBean;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.model.Database;

/**
 * 
 * save the external ds
 */
public class ExternalDSServlet extends HttpServlet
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
        try
        {
            String type = request.getParameter("type");
            if("Local".equals(type))
            {

            }
            else if("External".equals(type))
            {
                // A repeated parameter keeps only its first value, since getParameter returns a
                // single value.
                Map<String, Object> map = new HashMap<String, Object>();
                Enumeration<String> names = request.getParameterNames();
                while(names.hasMoreElements())
                {
                    String name = names.nextElement();
                    map.put(name, request.getParameter(name));
                }

                // These keys are set after the copy, so they replace any request parameters with
                // the same names.
                map.put("id", UUID.randomUUID().toString());
                map.put("created", new Timestamp(System.currentTimeMillis()) );
                map.put("updated", new Timestamp(System.currentTimeMillis()));
                map.put("creatornum", TransactionContext.getSecurityContext().getUserId());
                map.put("creatorname", TransactionContext.getSecurityContext().getUserName());
                map.put("updatornum", TransactionContext.getSecurityContext().getUserId());
                map.put("updatorname", TransactionContext.getSecurityContext().getUserName());

                Platform platform = PlatformFactory.createNewPlatformInstance(ConnectionFactory.getInstance().getDataSource());
                Database database = DatabaseModel.getInstance().getModel();
                DynaBean ds = database.createDynaBeanFor(DatabaseModel.getInstance().getTable("externalds"));
                // Each string value is converted to the type of the matching property on the bean
                // built for the externalds table.
                BeanUtils.populate(ds, map);
                platform.insert(database, ds);

                // Uses the id of the row just inserted to get the external data source; the
                // col_databasename parameter names the database whose model is read.
                Platform eplatform = PlatformFactory.createNewPlatformInstance(ExternalConnectionFactory.getDataSource((String)map.get("id")));
                Database edatabase = eplatform.readModelFromDatabase((String)map.get("col_databasename"));

                request.setAttribute("eds", edatabase);
                request.setAttribute("edsId", map.get("id"));
                // The page receives the read model as eds and the new id as edsId, and the
                // request's spaceId is copied into the forward path.
                RequestDispatcher rd = getServletContext().getRequestDispatcher("/html/system/externalds/selecttables.jsp?spaceId=" + request.getParameter("spaceId"));
                rd.forward(request, response);
            }
        }

        catch (Exception ex)
        {
            // Any failure, including the insert or the schema read, reaches the container wrapped
            // as a ServletException.
            throw new ServletException(ex);
        }
        finally
        {
            // Runs on success and failure alike, closing the context that supplied the user id and
            // name.
            TransactionContext.close();
        }
    }
}
