/*
 * Drives one push poll cycle. pollNow checks the daily count, registration limits, the device
 * switch and the network, then stops all services, schedules a retry alarm, or starts a new
 * connection. sendPollRequest builds a fresh Netty bootstrap and pipeline, resolves the poll URL
 * on a worker thread through PollUrlTask, parses host and port, and hands off to ConnectTask,
 * which fills connectFuture. The polling flag is the shared gate: it is set before connecting and
 * cleared by stopPolling, by a URL that fails to parse, and when an alarm fires after its timer
 * was lost. The day poll count and its last-cleared date live in a private SharedPreferences file.
 */
package com.lenovo.lsf.push.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.util.AlarmManagerTimer;
import org.jboss.netty.util.AlarmManagerTimerFactory;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.pipeline.PollPipelineFactory;
import com.lenovo.lsf.push.support.PushUtil;
import com.lenovo.lsf.push.support.PushWakeLock;
import com.lenovo.lsf.sdac.RegistrationState;

public class PollImpl extends PushNetworkState implements PushController {
	
	private String pollUrl;
	/**
	 * Filled by sendPollRequest from the parsed poll URL and read by ConnectTask for a direct
	 * connect.
	 */
	String host;
	int port;
	private PollRetryAlarm retryAlarm;
	private PollIntervalTuner netMonitor;
	/**
	 * Both stay empty until a pollNow call passes every check; each such call then overwrites them
	 * with the current values, which are only logged here.
	 */
	private String lastNetType = "";
	private String lastIpAddress = "";
	/**
	 * True from the moment a connect is started until the connection is stopped or fails; pollNow
	 * sends no new request while it is true.
	 */
	private boolean polling = false;
	private boolean pollActive = false;
	/**
	 * Compared against 7 * 24 = 168 in pollNow; above that, pollNow stops all services instead of
	 * polling.
	 */
	private int pollFailCount = 0;
	AlarmManagerTimerFactory timerFactory;
	ClientBootstrap bootstrap;
	/**
	 * Written by ConnectTask on its executor thread and read by stopPolling and onAlarmExpired to
	 * close the channel.
	 */
	ChannelFuture connectFuture;
	
	public PollImpl(Context context) {
		super(context);
		retryAlarm = new PollRetryAlarm();
		netMonitor = new PollIntervalTuner();
		timerFactory = new AlarmManagerTimerFactory();

		// 读取间隔配置
		netMonitor.loadPollKeepAlive(context);
	}
	
	public String getPollUrl() {
		return pollUrl;
	}

	public String getHost() {
		return host;
	}

	public boolean isPolling() {
		return polling;
	}
	
	public void setPolling(boolean polling) {
		this.polling = polling;
	}

	public boolean isPollActive() {
		return pollActive;
	}

	public int getPollFailCount() {
		return pollFailCount;
	}

	public void setPollFailCount(int pollFailCount) {
		this.pollFailCount = pollFailCount;
	}

	public synchronized long getDayPollCount() {
		SharedPreferences pref  = context.getSharedPreferences("day_poll_count_share_preferences", Context.MODE_PRIVATE);

		long dayPollCount = 0;
		// Returns 0 when the key has never been written.
		dayPollCount = pref.getLong("day_poll_count", 0);
		return dayPollCount;
	}

	public synchronized void setDayPollCount(long dayPollCount) {
		SharedPreferences pref = context.getSharedPreferences("day_poll_count_share_preferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("day_poll_count", dayPollCount);
		// commit writes synchronously, so the new value is stored when this returns.
		editor.commit();
	}

	public PollRetryAlarm getRetryAlarm() {
		return retryAlarm;
	}

	public PollIntervalTuner getNetMonitor() {
		return netMonitor;
	}

	public AlarmManagerTimerFactory getTimerFactory() {
		return timerFactory;
	}

	@Override
	public void resetDayPollCount() {
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = dateFormat.format(curDate);
		String lastPollDate = getLastCleanDate();

		// Compares today's yyyy-MM-dd string in the default time zone with the stored one. A
		// stored date from an earlier day differs, so the count is zeroed and today's date is
		// stored; a second call on the same day finds them equal and leaves the count alone. On
		// first run the stored value is empty, which never matches a formatted date, so the count
		// is cleared.
		if (!lastPollDate.equals(currentDate))
		{
			 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.resetDayPollCount", "currentDate:" + currentDate + ",lastPollDate:" + lastPollDate +
					 " begin to start clean day poll count !!!");
			 setDayPollCount(0);
			 setLastCleanDate(currentDate);
	    }	
		 else
		 {
			 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.resetDayPollCount", "currentDate:" + currentDate + ",lastPollDate:" + lastPollDate +
					 " same day, discard clean day poll count !!!");

		 }
		
	}
	
	@Override
	public void resetPollFailCount() {
		pollFailCount = 0;
	}
	
	@Override
	public void pollNow() {
		// 判断当天接受Push的条数
		long dayPollCount = getDayPollCount();

		boolean isRealtimePoll = PushUtil.isRealtimePoll(context);
		LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "DayPollCount=" + dayPollCount + ", RealtimePoll=" + isRealtimePoll);
		
		// The registration limit is checked only when at least one push has been counted today and
		// real-time polling is off. Polling then stops if the limit is reached and the check is
		// either mandatory or enforced.
		if (dayPollCount > 0 && !isRealtimePoll) {
			// SDAC 注册限制检查
			if (RegistrationState.isRegisterLimitReached(context) && (!RegistrationState.isLimitCheckOptional(context) || RegistrationState.isLimitEnforced(context))) {
		 	    LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "return : SDAC register limit");
				return ;
			}
		}

		boolean emptyDB = isEmpty();

		boolean supressCausePrw = false;
		if (emptyDB && "false".equalsIgnoreCase("true")) {
	 	    LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "ENABLE_PRW is true and isEmpty,service exist...");
			supressCausePrw = true;
		} else if (getPollFailCount() > 7 * 24) {
	 	    LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "PollFailCount=" + getPollFailCount() + ",maxCount="
							+ (7 * 24));
			supressCausePrw = true;
		}

		// Polling is also suppressed if the switch is off, no network is active, or the database
		// is empty while today's count is above zero. For example, an empty database with a count
		// of 0 still polls when the switch and network are on.
		boolean supress = supressCausePrw || !(isSwitchOn() && isNetAvailable() && (!emptyDB || dayPollCount <= 0));

		if (supress) {
	 	    LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "Send intent : ACTION_INTERNAL_STOP_ALL");
			Intent intent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.STOP_ALL_SERVICE");
			Intent newIntent = PackageIntentHelper.withPackageName(context, intent);
			context.startService(newIntent);
			
			return ;
		}

		String newNetType = getNetType();
		String newIPAddress = getLocalIp();

         // 调试信息
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "before status: " + (isPolling() ? "running" : "stop"));
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "lastNetType:" + lastNetType + ", currentNetType:" + newNetType);
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "lastIPAddress:" + lastIpAddress + ", currentIPAddress:" + newIPAddress);
		
		// A poll already in flight is left running; only the stored network type and address are
		// updated below.
		if (!isPolling()) {
			//发送poll请求，
			long lastPollTime = Settings.System.getLong(
    				 context.getContentResolver(), 
    				 "last_poll_time", 
    				 0);
			long currentPollTime = SystemClock.elapsedRealtime();
			boolean sendPollNeed = false;

			// Allows at most one poll per five minutes, compared against
			// SystemClock.elapsedRealtime, so the stored value must use the same time-since-boot
			// base. With last_poll_time 100000 and now 250000, 100000 > 250000 - 300000, so no
			// poll is sent. A stored 0 always sends.
			if (lastPollTime != 0 && lastPollTime > (currentPollTime - 5 * 60 * 1000))
			{
				sendPollNeed = false;
			}
			else
			{
				sendPollNeed = true;
			}
			LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "currentPollTime:" + currentPollTime + "|lastPollTime:" + lastPollTime+ "|need poll:" + sendPollNeed);
		
			if (sendPollNeed)
			{
				sendPollRequest();
			}
			else
			{
				// The remaining part of the five-minute window; in the example above, 300000 -
				// (250000 - 100000) = 150000 ms.
				long retryDelay = 5 * 60 * 1000 - (currentPollTime - lastPollTime);
				LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "retryDelay: " + retryDelay);
				 getRetryAlarm().setRetryAlarm(context, retryDelay);
			}

		}

		lastNetType = newNetType;
		lastIpAddress = newIPAddress;
		
        // 调试信息
		LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.start", "after status: " + (isPolling() ? "running" : "stop"));
	}

	@Override
	public void stopPolling() {
		// The retry alarm is cancelled even when no poll is running, so a pending
		// START_ALL_SERVICE retry is dropped on any stop.
		retryAlarm.cancelRetryAlarm(context);
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.stop", "before stop poll status: " + (isPolling() ? "running" : "stop"));

		if (isPolling()) {
			// The timer is destroyed before the flag is cleared and the channel is closed;
			// awaitUninterruptibly then blocks the caller until Netty reports the channel closed.
			timerFactory.destroyAlarmManagerTimer(context);
			setPolling(false);
		if (connectFuture != null) {
				// Close the connection. Make sure the close operation ends
				// because
				// all I/O operations are asynchronous in Netty.
				Channel channel = connectFuture.getChannel();
				if (channel != null) {
					LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.stop", "channel has been closed by future !!!");
					channel.close();
					channel.getCloseFuture().awaitUninterruptibly();
				}
			}

		}
		
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.stop", "after stop poll status: " + (isPolling() ? "running" : "stop"));
	}

	@Override
	public void startPolling() {
		pollNow();
		
	}
	
	@Override
	public void shutdown() {
		stopPolling();
	}

	private void sendPollRequest() {
		// Set before connecting, so later pollNow calls skip sending. PollConnectListener clears it
		// when the connect fails.
		setPolling(true);
		
		// PollConnectListener releases this wake lock on connect failure.
		PushWakeLock.acquire(context, "POLL_WAKE_LOCK", 5 * 6);

		
		 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.sendPollRequest", "init netty model !!!");

		// 建连
		bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(
				Executors.newCachedThreadPool()));

		// Configure the event pipeline factory.
		bootstrap.setOption("tcpNoDelay", true);
		bootstrap.setOption("keepAlive", true);
		bootstrap.setOption("reuseAddress", true);
		// A connect that takes longer than 20000 ms fails its ChannelFuture, which
		// PollConnectListener then receives.
		bootstrap.setOption("connectTimeoutMillis", 20000);

		// The pipeline gets a new timer from timerFactory; stopPolling and onAlarmExpired use the
		// same factory to destroy it or look it up.
		AlarmManagerTimer pollTimer = timerFactory.getNewAlarmManagerTimer(context);
		bootstrap.setPipelineFactory(new PollPipelineFactory(context, pollTimer, this));

		pollUrl = buildPollUrl();
		URI uri = null;
		try {
			uri = new URI(pollUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the URL is missing or does not parse, no connection is made and polling is cleared,
		// so the next pollNow can retry.
		if (uri != null) {
			// The scheme defaults to http and the host to localhost when absent. A missing port
			// becomes 80 for http or 443 for https, and stays -1 for any other scheme; for
			// example, an https URL with no port gets 443.
			String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
			host = uri.getHost() == null ? "localhost" : uri.getHost();
			port = uri.getPort();
			if (port == -1) {
				if (scheme.equalsIgnoreCase("http")) {
					port = 80;
				} else if (scheme.equalsIgnoreCase("https")) {
					port = 443;
				}
			}
			connect();
		} else {
			setPolling(false);
		}
	
	}

	private void connect() {
		// Waits only until the connect has been issued, not until it completes. The result arrives
		// later through PollConnectListener.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		Future<ChannelFuture> task = exec.submit(new ConnectTask(this));
		try {
			task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void activatePoll() {
		pollActive = true;
		
	}

	@Override
	public void deactivatePoll() {
		pollActive = false;
		
	}
	
	/**
	 * Blocks the caller until PollUrlTask returns. Any failure leaves the result null, and
	 * sendPollRequest then fails to parse it and clears polling.
	 */
	private String buildPollUrl() {
		ExecutorService exec = java.util.concurrent.Executors
				.newSingleThreadExecutor();
		Future<String> task = exec.submit(new PollUrlTask(this));
		String url = null;
		try {
			url = task.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	@Override
	public void onAlarmExpired(int id) {
			// A null timer means the factory holds none for this context, so the alarm cannot be
			// delivered. Instead, polling is reset, any open channel is closed, and the service is
			// restarted with START_ALL_SERVICE.
			AlarmManagerTimer alarmManagerTimer = timerFactory.getAlarmManagerTimer(context);
			if (alarmManagerTimer != null) {
				alarmManagerTimer.expire(id);
			}
			else
			{
				 LogDispatcher.log(context, LogLevel.INFO, "PushMessagePollImpl.expire()", "push service instance has been recreated, restart polling !!!");

				 setPolling(false);

					if (connectFuture != null) {
						// Close the connection. Make sure the close operation ends
						// because
						// all I/O operations are asynchronous in Netty.
						Channel channel = connectFuture.getChannel();
						if (channel != null) {
							channel.close();
							channel.getCloseFuture().awaitUninterruptibly();
						}
					}

					// 重连
					Intent intent = PushService.buildServiceIntent(context, "com.lenovo.lsf.intent.internal.START_ALL_SERVICE");
					Intent newIntent = PackageIntentHelper.withPackageName(context, intent);
					context.startService(newIntent);
			}
		
	}

	public synchronized String getLastCleanDate() {
		SharedPreferences pref  = context.getSharedPreferences("day_poll_count_share_preferences", Context.MODE_PRIVATE);

		String lastPollDate = "";
		lastPollDate = pref.getString("last_clean_day_poll_count_date", "");
		return lastPollDate;
	}

	public synchronized void setLastCleanDate(String currentDate) {
		SharedPreferences pref = context.getSharedPreferences("day_poll_count_share_preferences", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("last_clean_day_poll_count_date", currentDate);
		editor.commit();
	}
	
	@Override
	public void enableSwitch() {
		// Persists the device-wide switch that pollNow reads through isSwitchOn.
		setSwitch(context, true);
	}

	@Override
	public void disableSwitch() {
		setSwitch(context, false);
	}
}
