/*
 * Reports this node to the domain server on a fixed schedule and keeps the recorded local address
 * up to date. Constructing the class schedules updateOnlineStatus every 60 seconds on the shared
 * scheduler. Each call sends the node's identity as query parameters, reads the reply line as the
 * external IP and passes control to syncLocalInfo, which calls ServiceClient when the external or
 * local address has changed. testOnlineStatus takes the same path after first reading a status
 * line, and refreshSuperNodes fills a static list from a second service. The static address fields
 * are shared by all of these static methods across runs.
 */
package com.ixsatec.platform.runtime.daemon;

import com.ixsatec.platform.runtime.ScheduledService;
import com.ixsatec.platform.runtime.client.ServiceClient;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.PlatformUtil;
import com.ixsatec.platform.util.SystemInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends a heartbeat to the domain server every minute.
 */
public class HearbeatDeamon
{
	/**
	 * Both URLs are built once, when the class loads, from the domainServer property, so a later
	 * change to that property does not reach them.
	 */
	public static final String HEARTBEAT_URL = "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/mfservice/service/heartbeat";

	public static final String SUPERNODE_URL = "http://" + SystemConfig.getInstance().getProperty("domainServer") + "/mfservice/service/supernodes";

	private static List<String> superNodes = new ArrayList<String>();

	/**
	 * Starts at 0. testOnlineStatus sets it to 1 for a non-negative status and back to 0 for a
	 * status of -1 or -2.
	 */
	public static int onlineStatus = 0;

	private static String CURRENT_EXTERNAL_IP = null;

	/**
	 * Holds the external IP from the previous reply so syncLocalInfo can tell whether the address
	 * changed.
	 */
	private static String OLD_EXTERNAL_IP = null;

	public HearbeatDeamon()
	{
		Runnable beeper = new Runnable()
		{
			@Override
			public void run()
			{
				updateOnlineStatus();
			}
		};
		// The first run starts at once (delay 0), and later runs follow every 60 seconds.
		ScheduledService.SCHEDULER.scheduleAtFixedRate(beeper, 0, 60, TimeUnit.SECONDS);
	}

	protected static void refreshSuperNodes()
	{
		InputStream is = null;
		try
		{
			// The list is fetched only while it is empty, so once it is filled it is kept for the
			// life of the process; each response line becomes one entry.
			if(superNodes.size() < 1)
			{
				superNodes.clear();
				URL url = new URL(SUPERNODE_URL + "?start=0&limit=10");
				is = url.openStream();
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");

				BufferedReader br = new BufferedReader(isr);

				String superNode = null;
				while ((superNode = br.readLine()) != null)
				{
					superNodes.add(superNode);
				}
			}
		}
		catch (Exception ex0)
		{
			return;
		}
		finally
		{
			closeStream(is);
		}
	}

	protected static void testOnlineStatus(String serverURL)
	{
		InputStream is = null;
		try
		{
			URL url = new URL(serverURL + "?publicPort=" + SystemConfig.getInstance().getProperty("localPort"));
			is = url.openStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");

			BufferedReader br = new BufferedReader(isr);

			// The first response line is a status code. For example, 0 sets the node online, -1 or
			// -2 sets it offline, and -3 throws, and the catch below wraps that exception again.
			int status = Integer.parseInt(br.readLine());
			if (status > -1)
			{
				onlineStatus = 1;
				// Once the node is online, a heartbeat is also sent immediately, outside the
				// schedule.
				updateOnlineStatus();
			}
			else if (status < -2)
			{
				throw new RuntimeException();
			}
			else
			{
				onlineStatus = 0;
			}

			OLD_EXTERNAL_IP = CURRENT_EXTERNAL_IP;
			// The second response line is taken as this node's external IP.
			CURRENT_EXTERNAL_IP = br.readLine();

			syncLocalInfo();
		}
		catch (Exception ex0)
		{
			throw new RuntimeException(ex0);
		}
		finally
		{
			closeStream(is);
		}
	}

	private static void syncLocalInfo()
	{
		String oldLocalIP = SystemConfig.getInstance().getProperty("localAddr");

		String localPort = SystemConfig.getInstance().getProperty("localPort");
		String domainName = SystemConfig.getInstance().getProperty("domainName");

		String localIP = PlatformUtil.getLocalAddr();

		// The remote update is sent only when the external IP or the local address differs from
		// the last known value; the new local address is stored in either case.
		if ((CURRENT_EXTERNAL_IP.equals(OLD_EXTERNAL_IP) && (localIP.equals(oldLocalIP))))
		{

		}
		else
		{
			ServiceClient.updateLocalInfo(localIP, localPort, domainName, false);
		}

		SystemConfig.getInstance().setProperty("localAddr", localIP);
	}

	protected static void updateOnlineStatus()
	{
		if(SystemConfig.isShuttingdown)
		{
			return;
		}
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try
		{
			SystemConfig config = SystemConfig.getInstance();
			String digitalId = config.getProperty("companyId");
			String localPort = config.getProperty("localPort");
			String localAddr = config.getProperty("localAddr");
			String publicIP = config.getProperty("publicIP");
			URL url = new URL(HEARTBEAT_URL + "?digitalId=" + digitalId + "&listenPort=" + localPort + "&localIP=" + localAddr + "&productId="
					+ "MVM" + "&machineCode=" + URLEncoder.encode(SystemInfo.getMachineCode(), "UTF-8") + (publicIP != null ? "&publicIP=" + publicIP : ""));
			is = url.openStream();
			isr = new InputStreamReader(is, "UTF-8");

			br = new BufferedReader(isr);

			// Shifting the current value into the old one before reading lets syncLocalInfo
			// compare this reply with the previous one.
			OLD_EXTERNAL_IP = CURRENT_EXTERNAL_IP;
			CURRENT_EXTERNAL_IP = br.readLine();
			syncLocalInfo();
		}
		catch (Exception ex0)
		{
			// Failures are swallowed so that no exception escapes the fixed-rate task, which would
			// stop its later runs; the stack trace is printed only in debug mode.
			if(SystemConfig.getInstance().isDebug())
			{
				ex0.printStackTrace();
			}			
			return;
		}
		finally
		{
			closeStream(is);
			closeReader(isr);
			closeReader(br);
		}
	}

	/**
	 * A null stream is skipped, and close failures are ignored so that cleanup never throws.
	 */
	protected static void closeStream(InputStream is)
	{
		try
		{
			if (is != null)
			{
				is.close();
			}
		}
		catch (Exception ex0)
		{

		}
	}

	protected static void closeReader(Reader reader)
	{
		try
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		catch (Exception ex0)
		{

		}
	}
}
