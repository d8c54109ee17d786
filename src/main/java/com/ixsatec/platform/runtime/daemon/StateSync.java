/*
 * Keeps the local license file in step with the domain server's license service. startChecking
 * waits 60 seconds on a one-thread executor, and then checking schedules synchronize hourly on a
 * separate one-thread scheduler. synchronize downloads the license into a temporary file beside
 * the config file and verifies it with PlatformManager.checkIntegrity. It then copies the file
 * over the license file and reloads it under StateObject.LOCK, marking the node online; any
 * failure marks it offline. For hand-generated licenses and for company id -1, it skips the
 * download and only reloads locally.
 */
package com.ixsatec.platform.runtime.daemon;

import com.ixsatec.platform.runtime.PlatformManager;
import com.ixsatec.platform.runtime.StateObject;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.util.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * A timer thread to sync the state of global state, such as online status, license settings and so on.
 * synchronize will called by this thread hourly, then write the response information to local key file.
 */
public class StateSync
{
    /**
     * license service url
     */
    public static final String LICENSE_SERVICE_URL = "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/mfservice/service/enterprise/license";

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static final Executor executor = Executors.newFixedThreadPool(1);
    
    /**
     * start the checking on a background thread after a delay
     */
    public static void startChecking()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Delays the first sync by one minute; the sleep blocks only the single
                    // executor thread, not the caller.
                    Thread.sleep(60000);
                    checking();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    protected static void checking()
    {
        /*
         * sync license every 1 hour
         */
        Runnable beeper = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                	// Exceptions are caught here because an exception escaping a fixed-rate task
                	// would cancel all of its later runs.
                	synchronize(SystemConfig.getInstance().getProperty("companyId"), false);     
                }
                catch (Exception ex0)
                {
                	
                }
            }
        };
        
        scheduler.scheduleAtFixedRate(beeper, 0, 1, TimeUnit.HOURS);
    }

    /**
     * synchronize the key file
     * 
     */
    public static void synchronize(String companyId, boolean rebind)
    {
    	InputStream is = null;
    	FileOutputStream fos = null;
        try
        {
        	if(SystemConfig.isShuttingdown)
			{
				return;
			}
        	
            // Both local-only branches reload under StateObject.LOCK, the same lock that guards
            // the license copy below, so a reload never overlaps a copy.
            if(PlatformManager.isGenerateByHand())
	       	{
	    	   	synchronized(StateObject.LOCK)
	           	{
	          		PlatformManager.read(companyId);
	          		return;
	           	} 
	       	} 
            
	        if("-1".equals(companyId))
	        {
	           	synchronized(StateObject.LOCK)
	           	{
	          		PlatformManager.read(companyId);
	          		return;
	           	} 
	        }       	
            
        	// rebind is sent as true or false in the query; the hourly task always sends false.
        	URL url = new URL(LICENSE_SERVICE_URL + "?companyId=" + companyId + "&productId=" + SystemConfig.getInstance().getProperty("productId")
                    + "&machineCode=" + URLEncoder.encode(SystemInfo.getMachineCode(), "UTF-8") + "&rebind=" + rebind);             
            
            URLConnection uc = url.openConnection();
            is = uc.getInputStream();
            
            byte[] buf = new byte[8192];
            int len = -1;
            
            // The download goes to a temporary file first, so a key that fails the check never
            // replaces the current license file.
            String keyPathTmp = new File(SystemConfig.getInstance().getConfigFilePath()).getParent() + "\\licensetmp";
			fos = new FileOutputStream(keyPathTmp);
			while((len = is.read(buf)) > 0)
			{
				fos.write(buf, 0, len);
			}
			is.close();
			fos.close();
			
			try
			{
				// If the integrity check throws, the temporary file is deleted and the method
				// returns without changing the online state.
				PlatformManager.checkIntegrity(keyPathTmp);
			}
			catch(Exception ex)
			{
				//if the key is illegal. delete the temp file.
				new File(keyPathTmp).delete();
				return;
			}
			
			String keyPath = new File(SystemConfig.getInstance().getConfigFilePath()).getParent() + "\\license";
			// The copy and the reload happen under the lock, so PlatformManager.read sees the
			// whole new file.
			synchronized(StateObject.LOCK)
			{
				is = new FileInputStream(keyPathTmp);
				len = -1;
				fos = new FileOutputStream(keyPath);
				while((len = is.read(buf)) > 0)
				{
					fos.write(buf, 0, len);
				}
				is.close();	
				
				StateObject.setOnline(true);
				PlatformManager.read(companyId); 		
			} 
        }
        catch (Exception ex0)
        {
        	if(SystemConfig.getInstance().isDebug())
			{
				ex0.printStackTrace();
			}
        	// Any network, IO or reload failure marks the node offline until a later sync
        	// succeeds.
        	StateObject.setOnline(false);
            return;
        }
        finally
        {       	
        	CloseHelper.closeInputStream(is);
            CloseHelper.closeOutputStream(fos);
        }        
    }
}
