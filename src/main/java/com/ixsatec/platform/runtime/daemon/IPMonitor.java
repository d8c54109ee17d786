/*
 * Polls the host's local address every 60 seconds on the shared scheduler. When the address
 * differs from the last one seen, it is written to the localAddr config property.
 */
package com.ixsatec.platform.runtime.daemon;

import com.ixsatec.platform.runtime.ScheduledService;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;

import java.util.concurrent.TimeUnit;

public class IPMonitor
{
	/**
	 * Starts as null, so the first run treats any address it finds as changed and records it.
	 */
	private String currentAddress;

	/**
	 * 开始检测本地地址变化
	 */
	public void startMonitor()
	{
		try
		{
			checkLocalAddr();
		}
		catch (Exception ex)
		{			
			ex.printStackTrace();
		}
	}
	
	protected void checkLocalAddr()
	{
		Runnable beeper = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(SystemConfig.isShuttingdown)
					{
						return;
					}
					
					PlatformUtil.refreshLocalAddr();					
					if(!PlatformUtil.getLocalAddr().equals(currentAddress))
					{
						currentAddress = PlatformUtil.getLocalAddr();
						SystemConfig.getInstance().setProperty("localAddr", currentAddress);
						// The config is saved to disk only outside debug mode; in debug mode the
						// change stays in memory.
						if(!SystemConfig.getInstance().isDebug())
						{
							SystemConfig.getInstance().save();
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();					
				}
			}
		};
		ScheduledService.SCHEDULER.scheduleAtFixedRate(beeper, 0, 60, TimeUnit.SECONDS);
	}
	
}
