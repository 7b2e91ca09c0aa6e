/*
 * Supplies this device's PID and password, reading them through PidStore and registering a new PID
 * with the server only when none is stored. Registration is serialized twice: the static
 * synchronized registerPid blocks other threads in this process, and an inter-process lock keeps
 * other processes from registering at the same time. The store is checked again after locking, so
 * a PID that another process saved in the meantime is reused instead of being registered again.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.device.InterProcessLock;
import com.lenovo.lsf.http.HttpClientFactory;
import com.lenovo.lsf.http.HttpRequestException;

import org.apache.http.client.HttpClient;

public class PidManager {
	public static String getPid(Context context) {
		PidStore store = PidStore.getInstance(context);
		String pid = store.getPid();

		if (pid == null) {
			// getPid borrows the shared "RequestPID" client from the factory and releases it after
			// registering; getOrRegisterPid instead uses a client that its caller owns.
			HttpClient client = HttpClientFactory.getClient("RequestPID");
			pid = registerPid(context, client, true);
			HttpClientFactory.releaseClient("RequestPID");
		}
		return pid;
	}

	public static String getOrRegisterPid(Context context,HttpClient client) {
		PidStore store = PidStore.getInstance(context);
		String pid = store.getPid();
		if (pid == null) {
			pid = registerPid(context, client, true);
		}
		return pid;
	}
	
	// 单实例获取pid,使用进程间锁实现进程之间的单实例
	public static synchronized String registerPid(Context context,HttpClient client, boolean needTips) {
		String pid = null;
		InterProcessLock interProcessLock = new InterProcessLock();
		// If the lock is held elsewhere, nothing is requested and null is returned at once.
		if (interProcessLock.tryLock("RegisteringPID")) {
			PidStore store = PidStore.getInstance(context);
			pid = store.getPid();
			if (pid == null) {
				try {
					PidRequest pidRequest = new PidRequest(client, context);
					if (pidRequest.execute(needTips)) {
						pid = pidRequest.getPid();
						store.save(pid, pidRequest.getPassword());
					}
				} catch (HttpRequestException e) {
					Log.e("PidManager", "Failed to register Pid :" + e.getMessage());
				} finally {
					interProcessLock.release();
				}
			} else {
				interProcessLock.release();
			}
		}
		return pid;
	}

	public static String getPassword(Context context) {
		PidStore store = PidStore.getInstance(context);
		String password = store.getPassword();
		// Only a missing PID triggers registration, so if a PID is stored without a password this
		// still returns null.
		if (password == null) {
			getPid(context);
			password = store.getPassword();
		}
		return password;
	}
}
