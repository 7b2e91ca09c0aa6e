/*
 * Registers app ids with a ticket server over Netty. register and refreshRegistrations write or
 * read the local registry and call sendPTRequest, which takes a named wake lock, builds the
 * request URL, resolves host and port, and connects through a pipeline and listener that handle
 * the reply. unregister removes an entry and then starts or stops the whole service by intent.
 * pushUrl and host are overwritten by each request.
 */
package com.lenovo.lsf.push.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.pipeline.RegistrationPipelineFactory;
import com.lenovo.lsf.push.support.PushWakeLock;

public class PushTicketImpl extends PushNetworkState {

	public String pushUrl;
	public String host;

	private ClientBootstrap bootstrap;
	private ChannelFuture connectFuture;
	/**
	 * Appears in the wake-lock name and is passed to the pipeline factory.
	 */
	int wakeLockId = 1;

	public PushTicketImpl(Context context, int wakeLockId) {
		super(context);
		this.wakeLockId = wakeLockId;
	}

	public String getPushUrl() {
		return pushUrl;
	}

	public String getHost() {
		return host;
	}

	public void register(String sid, String pkg, String receiver) {
		// Either failing check stops the whole service instead of merely skipping this
		// registration.
		if (!isSwitchOn() || !isNetAvailable()) {
			Intent quitIntent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
			quitIntent = PackageIntentHelper.withPackageName(context, quitIntent);
			context.startService(quitIntent);
			return;
		}
		// A non-null sid takes precedence; the package is deleted only when sid is null.
		if (sid != null) {
			deleteBySid(sid);
		} else if (pkg != null) {
			deleteByPackage(pkg);
		}
		LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.register", "sid:" + sid + ",pkg:" + pkg);
		// The checks rerun after deletion; the request goes out only if the sid is not already
		// recorded.
		if (isNetAvailable() && !isExist(sid) && isSwitchOn()) {
			sendRegistration(context, sid, pkg, receiver);
		}
	}

	/**
	 * Sid or package is removed before the checks, so it is gone even when the service is told to
	 * stop.
	 */
	public void unregister(String sid, String pkg) {
		if (sid != null) {
			deleteBySid(sid);
		} else if (pkg != null) {
			deleteByPackage(pkg);
		}
		//重新启动 Push 服务需判断以下条件
		if (!isSwitchOn() || !isNetAvailable() || isEmpty()) {
			Intent quitIntent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
			quitIntent = PackageIntentHelper.withPackageName(context, quitIntent);
			context.startService(quitIntent);
			return;
		}
		//判断通过后启动Push服务
		Intent startIntent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
		startIntent = PackageIntentHelper.withPackageName(context, startIntent);
		context.startService(startIntent);
	}

	public void refreshRegistrations() {
		if (!isSwitchOn() || !isNetAvailable() || isEmpty()) {
			return;
		}
		// 86,400,000 ms; apps older than this are resent together.
		final long twentyFourHours = 24 * 60 * 60 * 1000;
		ArrayList pushSyncList = getOutdatedApps(twentyFourHours);
		if (pushSyncList != null && !pushSyncList.isEmpty()) {
			// Outdated ids are sent as one comma-joined request without notification, e.g. a and b
			// become "a,b".
			String applications = joinList(pushSyncList);
			sendPTRequest(applications, false);
		}
	}

	void sendRegistration(Context context, String sid, String pkg, String receiver) {
		// The registry row is saved before the network request is made.
		saveRegistry(sid, pkg, receiver);
		//向服务器发送注册请求
		sendPTRequest(sid, true);
	}

	public void sendPTRequest(String applications, boolean notifyFlag) {
		// The lock name must match the one PtConnectListener releases on connect failure.
		PushWakeLock.acquire(context, "PT_WAKE_LOCK-" + wakeLockId, 30);
		//构造PT查询请求的URL
		pushUrl = buildPTRequestUrl(applications);
		//解析URL
		URI uri = null;
		try {
			// On a syntax error uri stays null, host keeps its previous value and port stays -1,
			// so the connect below throws IllegalArgumentException, which the catch blocks print.
			uri = new URI(pushUrl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		int port = -1;
		if (uri != null) {
			String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
			host = uri.getHost() == null ? "localhost" : uri.getHost();
			port = uri.getPort();
			if (port == -1) {
				if (scheme.equalsIgnoreCase("http")) {
					port = 80;
				}
			}
		}

		LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.sendPTRequest", "init netty model !!!");
		// Every request builds a fresh blocking-IO bootstrap with a 20 second connect timeout; the
		// pipeline factory carries the wake-lock id, ids and notify flag to the reply handling.
		bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("connectTimeoutMillis", 20000);

		bootstrap.setPipelineFactory(new RegistrationPipelineFactory(context, this, wakeLockId, applications, notifyFlag));
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		try {
			// The system default proxy is used only when its host is non-empty and its port
			// non-zero; the connection then goes to the proxy address instead of the server host.
			if (proxyHost != null && !"".equals(proxyHost) && proxyPort != 0) {
				InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, socketAddress);
				LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.sendPTRequest", "connect to server through proxy, proxyHost: "
						+ socketAddress.getHostName() + ",proxyPort:" + socketAddress.getPort() + " !!!");
				connectFuture = bootstrap.connect(proxy.address());
			} else {
				LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.sendPTRequest", "connect to server directly !!!");
				connectFuture = bootstrap.connect(new InetSocketAddress(host, port));
			}
			connectFuture.addListener(new PtConnectListener(this));
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	String buildPTRequestUrl(String baseParam) {
		LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.getPTRequestUrl", "begin to get server address !!!");
		// The comparison is always false, so the "psb" address is fetched.
		String hostBase = fetchServerUrl("true".equalsIgnoreCase("false") ? "prw" : "psb");
		LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.getPTRequestUrl", "begin to get st !!!");
		String st = fetchSessionToken();
		StringBuilder sb = new StringBuilder();
		sb.append(hostBase);
		// Yields hostBase + "pushservice/2.0/gettickets?sid=<ids>&lpsst=<token>"; values are
		// appended without URL encoding, so commas in the ids stay literal.
		sb.append("pushservice/2.0/gettickets");
		sb.append("?");
		sb.append("sid");
		sb.append("=");
		sb.append(baseParam);
		sb.append("&");
		sb.append("lpsst");
		sb.append("=");
		sb.append(st);
		LogDispatcher.log(context, LogLevel.INFO, "PushTicketImpl.getPTRequestUrl", "url:" + sb.toString());
		return sb.toString();
	}

	void saveRegistry(String sid, String pkg, String receiver) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("package", pkg);
		values.put("receiver", receiver);
		insert("registry", values);
	}

	String joinList(ArrayList array) {

		// An empty list gives an empty string.
		StringBuilder ret = new StringBuilder();
		for (Iterator it = array.iterator(); it.hasNext();) {
			ret.append((String) it.next());
			if (it.hasNext()) {
				ret.append(",");
			}
		}
		return ret.toString();
	}
}
