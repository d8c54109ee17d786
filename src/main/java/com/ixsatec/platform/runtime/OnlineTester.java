/*
 * Checks whether the requesting machine can be reached from this server. The client sends a port,
 * and the servlet connects back to the request's remote address on that port and reads
 * /magicflu/html/online.html. doGet writes two lines: first the numeric result, then the address
 * it probed.
 */
package com.ixsatec.platform.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OnlineTester extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;

    public OnlineTester() {
        super();
    } 

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String publicPort = request.getParameter("publicPort");
        String publicIp = request.getRemoteAddr();
        response.setCharacterEncoding("UTF-8");
        response.getWriter().println(this.testInternetConnection(publicIp, publicPort));
        response.getWriter().println(publicIp);
    }
    
    /**
     * 测试连接Internet
     */
    public int testInternetConnection(String publicIp, String publicPort){
        // On success the result is the first byte of the page, 0 to 255, or -1 if the body is
        // empty. When the catch block completes it leaves -3, because its last assignment runs
        // whichever branch was taken. The connect wait is capped at 3000 ms and the read wait at
        // 5000 ms.
        InputStream is = null;
        int result = -2; //无法连接Internet
        try{
            URL url = new URL("http", publicIp, Integer.parseInt(publicPort), "/magicflu/html/online.html");
            URLConnection con = url.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            is = con.getInputStream();
            result = is.read();
        }catch(Exception e){
            if(e instanceof SocketTimeoutException){
                result = -2; //无法连接Internet
                result = -3; //无法连接Natserver
            }else if(e.getMessage().indexOf("Connection reset") > -1){
                result = -2; //无法连接Internet
                result = -3; //无法连接Natserver
            }else if(e.getMessage().indexOf("Connection refused") > -1){
                result = -2; //无法连接Internet
            }
            result = -3; //无法连接Natserver
        }finally{
            OnlineTester.closeStream(is);
        }
        return result;
    }
    
    
    /**
     * Close is null-safe, and a failure to close is only printed, so it cannot replace the result
     * already computed.
     */
    protected static void closeStream(InputStream is){
        try{
            if(is != null) is.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

}
