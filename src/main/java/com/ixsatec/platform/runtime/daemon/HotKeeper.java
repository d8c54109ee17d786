/*
 * Warms up the local web application once in the background. startHotKeeping hands a task to
 * BackgroundExecutor, and that task waits one second and then calls hotKeeping. hotKeeping
 * requests a form page and a form feed for the default workspace and prints the first byte of each
 * response. Failures are printed and not rethrown.
 */
package com.ixsatec.platform.runtime.daemon;

import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;
import com.ixsatec.platform.workspace.Workspace;

import java.io.InputStream;
import java.net.URL;

/**
 * hotkeep
 *
 */
public class HotKeeper
{
    /**
     * start hotkeeper
     */
    public void startHotKeeping()
    {
        BackgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The one-second pause delays the first request; an interrupt lands in the
                    // catch below and skips both requests.
                    Thread.sleep(1000);
                    hotKeeping();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * hotkeeper
     */
    protected void hotKeeping()
    {
        Runnable beeper = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Checked only once, before the first request, so a shutdown flagged later
                    // does not stop the second request.
                    if(SystemConfig.isShuttingdown)
					{
						return;
					}
                    
                    String port = PlatformUtil.getLocalPort();
                    // The port string is appended right after the host, so any separator must
                    // already be part of getLocalPort's value; both URLs share this base.
                    String magicflu = "http://localhost" + port + "/magicflu";

                    InputStream is = new URL(magicflu + "/html/form/main.jsp?spaceId=" + Workspace.getDefaultWorkspaceId()).openStream();
                    // Only one byte is read, which is enough for the server to handle the request;
                    // the printed value is that byte, or -1 for an empty body.
                    System.out.println("HotKeeping: " + is.read());
                    is.close();

                    is = new URL(magicflu + "/service/s/" + Workspace.getDefaultWorkspaceId()  + "/forms/feed?start=0&limit=10&bq=(updated,orderby,asc)").openStream();
                    System.out.println("HotKeeping: " + is.read());
                    is.close();
                }
                catch (Exception ex)
                {
                	// A failure in the first request also skips the second.
                	ex.printStackTrace();
                }
            }
        };
        // Runs once on the calling thread rather than on a new thread.
        beeper.run();
    }
}
