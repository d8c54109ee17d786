/*
 * Binds this installation to a company in response to a GET. It checks the passport id and fetches
 * the company id, domain name and admin password from the domain server. It then synchronizes
 * state and starts the platform. Unless the state is expired, it writes the owner settings into
 * the shared SystemConfig singleton and registers the instance. The response body is a single word
 * (success, offline or fail), or the exception message with status 500.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.client.ServiceClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.daemon.StateSync;
import com.ixsatec.platform.service.ServiceStateChecker;
import com.ixsatec.platform.workspace.Workspace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built once when the class initializes, from the domainServer property, so later changes to
	 * that property do not reach this URL.
	 */
	public static final String CURRENT_COMPANY_SERVICE_URL = "http://"+SystemConfig.getInstance().getProperty("domainServer")+"/mfservice/service/enterprise/current";
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ActivationServlet() {
        super();
    }

	/**
	 * @see Servlet#doGet(ServletRequest, ServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String rebind = request.getParameter("rebind");
			// Without rebind=true, a non-blank domainName counts as already bound, so the request
			// reports success without contacting the server.
			if (!"true".equals(rebind)&&SystemConfig.getInstance().getProperty("domainName")!=null&&SystemConfig.getInstance().getProperty("domainName").trim().length()>0 ){
				response.getWriter().print("success");
				return ;
			}
			
			String passportId = request.getParameter("passportId");
			
			// Only passports ending in the required suffix may bind; any other value throws, and
			// the outer catch returns the message with status 500.
			if (passportId.endsWith(".app.vendor.example")){
				//do nothing...
			}
			else{
				throw new RuntimeException("不是魔方应用商店通行证 不能绑定 请关闭浏览器更换通行证重试");
			}
			
			URL url = new URL(CURRENT_COMPANY_SERVICE_URL+"?passportId="+passportId);
    		URLConnection uc = url.openConnection();
    		BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(),"UTF-8"));
    		// The service reply is read as three lines in fixed order: company id, domain name,
    		// admin password; a missing line reads as null.
    		String companyId = reader.readLine();
    		String domainName = reader.readLine();
    		String password = reader.readLine();
    		System.out.println("COMPANYID: "+ companyId);
			System.out.println("DOMAINNAME: "+domainName);
    		reader.close();
    		
			// A sync failure is tolerated while StateObject still reports online; only an offline
			// state stops the binding with "offline".
			try{
    		StateSync.synchronize(companyId,true);
			}
			catch(Exception ex){
				if (!StateObject.isOnline()){
					response.getWriter().print("offline");
					return ;
				}
			}
    		PlatformManager.startup(companyId);
			
    		// Settings are stored only if startup left the state unexpired; otherwise the reply is
    		// "fail" and the config keeps its old values.
    		if (!StateObject.isExpired()){
			SystemConfig.getInstance().setProperty("ownerId", "admin");
			SystemConfig.getInstance().setProperty("ownerNickName", MessageBundle.getMessage("role.admin",SystemConfig.getLocale()));
			SystemConfig.getInstance().setProperty("companyId", companyId);
			SystemConfig.getInstance().setProperty("domainName", domainName);
			SystemConfig.getInstance().setProperty("ownerPassport", passportId);

			SystemConfig.getInstance().setProperty("adminPassword", password);
			// In debug mode the new properties stay in memory only and are not written out.
			if (!SystemConfig.getInstance().isDebug())
			  SystemConfig.getInstance().save();	
			Workspace.setDefaultSpaceName("企业空间");
    		// Registration reads companyId back from config, so it uses the value set a few lines
    		// above.
    		ServiceClient.registerInst(SystemConfig.getInstance().getProperty("companyId"),SystemConfig.getInstance().getProperty("localPort"),true);
    		
    		ServiceStateChecker.init();
    		ServiceStateChecker.checkAll();
			StateSync.startChecking();
			response.getWriter().print("success");
    		}
    		else{
    			response.getWriter().print("fail");
    		}
		}
		catch(Exception ex){
			response.setStatus(500);
			response.setCharacterEncoding("UTF-8");
			response.getWriter().println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * @see Servlet#doPost(ServletRequest, ServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

}
