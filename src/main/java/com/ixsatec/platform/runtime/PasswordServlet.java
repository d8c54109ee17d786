/*
 * Changes the password of the user whose account is held in the session's CURRENT_USER_DIGITALID
 * attribute. The new password comes from the password parameter and is stored as the Base64 SHA
 * digest made by encode. The oldPassword parameter must equal the stored value after
 * MessageDigestUtil.encode. The user is found through the platform finder and written back inside
 * a transaction, which is rolled back if any step throws.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.util.MessageDigestUtil;

import java.io.IOException;
import java.security.MessageDigest;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.Base64;

public class PasswordServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;

    public PasswordServlet() {
        super();
    } 

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET is handled exactly like POST, so either method can change the password.
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        try{
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            
            String userName = (String)request.getSession().getAttribute("CURRENT_USER_DIGITALID");
            String newPassword = request.getParameter("password");
            // Only the new password is checked for presence; if it is missing, the response is 400
            // with an empty body.
            if(newPassword == null){
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            String password = PasswordServlet.encode(newPassword);
            String oldPassword = request.getParameter("oldPassword");
            URIInstance inst = new URIInstance();
            inst.addParam("start", "0");
            inst.addParam("limit", "-1");
            // The bq filter selects rows whose account equals the session user. start 0 and limit
            // -1 go with it, and the first item of the feed is taken as that user.
            inst.addParam("bq", "(account,eq," + userName + ")");
            User user = new User();
            ItemFeed feed = user.getContext().getFinder().find(inst);
            if(feed.getTotalCount() == 0){
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().print("用户不存在");
                return;
            }
            user = (User)feed.getItems().get(0);
            if(!user.getPassword().equals(MessageDigestUtil.encode(oldPassword))){
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getWriter().print(MessageBundle.getMessage("user.wrongOldPasword"
                        , TransactionContext.getCurrentI18N()));
                return;
            }
            
            user.getContext().beginTransaction();
            user.setPassword(password);
            user.getContext().update(user);
            user.getContext().commit();
        }catch(Exception ex){
        	ex.printStackTrace();
        	TransactionContext.rollback();
        	throw new ServletException(ex);
        }
    }
    
    /**
     * SHA摘要后进行Base64编码
     */
	public static String encode(String source){
        // "SHA" selects SHA-1 in the standard Java providers, so the 20-byte digest becomes a
        // 28-character Base64 string. The text is hashed as UTF-8 bytes. Any failure, including a
        // null source, prints the trace and returns null.
        try{
        	MessageDigest md = MessageDigest.getInstance("SHA");
            Base64.Encoder be = Base64.getEncoder();
            md.update(source.getBytes("UTF-8"));
            String ckey = be.encodeToString(md.digest());
            return ckey;
        }catch(Exception ex){
        	ex.printStackTrace();
        	return null;
        }
    }  
	
	public static void main(String[] args){
		System.out.println(encode("password"));
	}

}
