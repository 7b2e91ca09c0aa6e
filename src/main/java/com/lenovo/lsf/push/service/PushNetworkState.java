/*
 * Provides the network and device-state queries PollImpl builds on: the shared push switch in
 * system settings, the current connection type and local address, and blocking lookups of the
 * server URL and session token. Each lookup runs on its own single-thread executor. The static
 * serverFetchFlag is shared by every instance and read by ServerAddressTask when it requests a
 * ticket.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PushNetworkState extends PushDao {
	
	 /**
	  * Passed to TicketManager.getTicket on each token fetch; fetchSessionToken clears it after a
	  * non-empty token, and nothing here sets it to true.
	  */
	 public static boolean serverFetchFlag = false;

	public PushNetworkState(Context context) {
		super(context);
	}
	public boolean isSwitchOn() {
		boolean switchOn;
		try {
			// A missing setting counts as 1, meaning on; any other stored value, or an exception
			// while reading it, counts as off.
			int on = Settings.System.getInt(context.getContentResolver(),
					"lsf_device_push_switch", 1);
			//lsf_device_push_switch为1表示开关打开，否则关闭
			switchOn = (on == 1);
		} catch (Exception e) {
			switchOn = false;
		}
		LogDispatcher.log(context, LogLevel.INFO, "PushDAONetAware.isSwitchOn", "switchOn: " + switchOn);
		return switchOn;
	}
	public void setSwitch(Context context, boolean on) {
		try {
			// Any exception from the settings write is swallowed, and the log still reports the
			// requested value.
			Settings.System.putInt(context.getContentResolver(),
					"lsf_device_push_switch", on ? 1 : 0);
		} catch (Exception e) {
		}
		LogDispatcher.log(context, LogLevel.INFO, "PushDAONetAware.setSwitch", "setSwitch to: " + on);
	}
	public String getNetType() {
		String netType = "";
		ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
		NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
		try {
			// Each lookup is guarded separately because getNetworkInfo may return null for a type
			// the device lacks; that state then stays UNKNOWN.
			mobile = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		} catch (Exception e) {
		}
		try {
			wifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		} catch (Exception e) {
		}
		// Wi-Fi wins when both are connected; if neither is connected, the result is an empty
		// string.
		if (wifi == NetworkInfo.State.CONNECTED) {
			netType = "wifi";
		} else if (mobile == NetworkInfo.State.CONNECTED) {
			netType = "mobile";
		} else {
			netType = "";
		}
		return netType;
	}
	/**
	 * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6. It
	 * returns an empty string when there is none or when enumeration throws SocketException.
	 */
	public static String getLocalIp() {
		String hostIp = "";
		try {
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = (NetworkInterface) en.nextElement();
				Enumeration inet = nif.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress ip = (InetAddress) inet.nextElement();
					if (!ip.isLoopbackAddress()) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}

		return hostIp;
	}

	public boolean isNetAvailable() {
		boolean netAvailable = false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// Any active network counts, whether or not it is actually connected.
		netAvailable = (info != null);
		LogDispatcher.log(context, LogLevel.INFO, "PushDAONetAware.isNetAvailable", "netAvailable: " + netAvailable);
		return netAvailable;
	}
	
	 /**
	  * Blocks until ServiceUrlTask returns. Interruption or a task failure yields null, while
	  * ServiceUrlTask itself returns an empty string on its own errors.
	  */
	 public String fetchServerUrl(String service) {
	        ExecutorService exec = Executors.newSingleThreadExecutor();
	        Future<String> task = exec.submit(new ServiceUrlTask(this, service));

	        try {
	            return (String) task.get();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        } catch (ExecutionException e) {
	            e.printStackTrace();
	        }

	        return null;
	        
	    }
	 
	 public String fetchSessionToken() {
	        ExecutorService exec = Executors.newSingleThreadExecutor();
			Future<String> task = exec.submit(new ServerAddressTask(this));
			
			String sessionToken = null;
			try {
	           sessionToken = (String) task.get();
			   // Only a non-empty token clears serverFetchFlag. An empty or null token is returned
			   // as is, and any exception maps to null.
			   if (sessionToken != null && !"".equals(sessionToken))
			   {
	               serverFetchFlag = false;
			   }
	        } catch (Exception e) {
	            e.printStackTrace();
	            sessionToken = null;
	        }

	        return sessionToken;
	 }

}
