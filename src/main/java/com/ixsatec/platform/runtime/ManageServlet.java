/*
 * Lets a signed-in administrator end every session of a given user in the /magicflu web
 * application by working directly with the servlet container's session managers. As a
 * ContainerServlet it receives its Wrapper through setWrapper, which derives the Context and Host.
 * The Host is then used to find the target application by its context path. A GET passes the admin
 * check, destroySession gathers the ids of sessions whose CURRENT_USER_DIGITALID matches the
 * userId parameter, and invalidateSessions looks each id up again and invalidates it. setWrapper
 * must have run with a non-null wrapper before any lookup, because host is used without a null
 * check.
 */
package com.ixsatec.platform.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.ContainerServlet;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;

public class ManageServlet extends HttpServlet implements ContainerServlet{
    
    /** 
    * 当前(Servlet) 容器 
    */ 
    protected Wrapper wrapper = null; 
    
    /** 
    * 当前上下文 
    */ 
    protected Context context = null;    
    
    /** 
    * 当前主机 
    */ 
    protected Host host = null; 

    public Wrapper getWrapper() {
        return wrapper;
    }
    
    public void setWrapper(Wrapper wrapper) { 
        this.wrapper = wrapper; 
        if( this.wrapper == null ) { 
            context = null; 
            host = null; 
        } else { 
            // The wrapper's parent is this application's Context, and that context's parent is the
            // Host; only the host can reach other applications' contexts by path.
            context = (Context) this.wrapper.getParent(); 
            host = (Host) context.getParent(); 
        }         
    } 
        
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException
    {
        // 只有超级管理员可以结束用户的会话
        HttpSession current = request.getSession(false);
        // getSession(false) never creates a session, so a caller with no session, or whose
        // attribute is anything but the exact string "admin", gets 403 and nothing is destroyed.
        if (current == null || !"admin".equals(current.getAttribute("CURRENT_USER_DIGITALID"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String userId = request.getParameter("userId");
        this.destroySession(userId);
    }
    
    protected Session[] getSessionsForPath( String path ) { 
        if( null == path || ( !path.startsWith( "/" ) && path.equals("") ) ) { 
            throw new IllegalArgumentException( "Path can not be null" ); 
        } 
        // The host registers the root application under an empty name, so "/" becomes "" before
        // findChild; a path such as "/magicflu" is looked up unchanged.
        if( path.equals( "/" ) ) { 
            path = ""; 
        } 
        org.apache.catalina.Context context = (org.apache.catalina.Context) host.findChild( path ); 
        if( null == context ) throw new IllegalArgumentException("Context can not be null");
        Session[] sessions = context.getManager().findSessions();
        return sessions;
    } 
    
    protected void destroySession(String userId) throws IOException{
        List<String> sis = new ArrayList<String>();
        Session[] sessions = this.getSessionsForPath("/magicflu");
        for(Session session : sessions){
            String userId2 = (String)session.getSession().getAttribute("CURRENT_USER_DIGITALID");
            // userId is the receiver of equals, so a session without the attribute (null) simply
            // does not match.
            if(userId.equals(userId2)){
                sis.add(session.getId());
            }
            this.invalidateSessions("/magicflu", sis.toArray(new String[]{}));
        }
    }
    
    /**
     * 通过链接path 以及 sessionId 得到一个session
     */
    protected Session getSessionForPathAndId( String path, String id ) throws IOException { 
        // Uses the same path rules as getSessionsForPath; when no session has this id, the
        // manager's findSession returns null and that null is returned.
        org.apache.catalina.Context context = null;//可以看成一个应用程序相关的context类，管理着此应用下面的所有session 
        Session session = null;//一个会话相关的类,该类有访问servletContext以及获取其他相关session信息的方法 
        if( null == path || ( !path.startsWith( "/" ) && path.equals("") ) ) { 
            throw new IllegalArgumentException( "Path can not be null" ); 
        } 
        if( path.equals( "/" ) ) { 
            path = ""; 
        } 
        context = (org.apache.catalina.Context) host.findChild( path ); 
        if( null == context ) throw new IllegalArgumentException("Context can not be null"); 
        session = context.getManager().findSession( id ); 
        return session; 
    } 
    
    /**
     * 无效一组sessionId对应的session
     */
    public int invalidateSessions( String path, String[] sessionIds ) throws IOException {
         // Counts only sessions that were actually invalidated. A null array gives 0, ids with no
         // live session are skipped, and an IllegalStateException from invalidate is swallowed
         // without counting; for ids {a, b, c} where b no longer exists, the result is 2.
         if( null == sessionIds ) return 0; 
         int nbAffectedSessions = 0; 
         for( int i = 0; i < sessionIds.length; i++ ) { 
             String sessionId = sessionIds[i]; 
             Session found = getSessionForPathAndId( path, sessionId );
             HttpSession session = found == null ? null : found.getSession();
             if( null != session ) {  //如果这个session存在，那么就使之无效化 
                 try{ 
                     session.invalidate(); 
                     nbAffectedSessions++; 
                 } catch( IllegalStateException ise ) { 
                     // ignore this exception from session.invalidate() 
                 } 
             } 
         } 
         return nbAffectedSessions;
    }
   
}
