/*
 * Caches the PID and password in static fields and persists them as one Base64-encoded
 * "pid:password" string in a Settings.System entry, so other processes can read what one process
 * saved. The getters load lazily from that setting while the in-memory value is null.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

public class PidStore {

	private static String pid = null;
	private static String password = null;
	Context context = null;

	private static PidStore instance = null;

	private PidStore(Context context) {
		this.context = context;
	}

	public synchronized static PidStore getInstance(Context context) {
		if (instance == null) {
			// The first caller's context is kept, and contexts passed in later calls are ignored.
			instance = new PidStore(context);
		}
		return instance;
	}

	public boolean save(String pid, String password) {
		boolean ret = false;
		// Memory is updated before writing, so the values are already in use even if persisting
		// fails and false is returned.
		PidStore.pid = pid;
		PidStore.password = password;
		String tmp = pid +":"+ password;
		try {
			tmp = Base64.encodeToString(tmp.getBytes(), Base64.DEFAULT);
			Settings.System.putString(context.getContentResolver(),"cm_lnv_lsf_pid_share", tmp);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	public String getPid() {
		if (pid == null) {
			loadFromSettings();
		}
		return pid;
	}

	public String getPassword() {
		if (password == null) {
			loadFromSettings();
		}
		return password;
	}

	private void loadFromSettings() {
		String info = Settings.System.getString(context.getContentResolver(), "cm_lnv_lsf_pid_share");
		if (info == null || info.length() == 0) {
			return;
		}
		try {
			info = new String(Base64.decode(info, Base64.DEFAULT));
			String values[] = info.split(":");
			// Values are taken only when the decoded text has exactly two colon-separated parts. A
			// colon inside either part, or a malformed entry, leaves both fields unchanged.
			if (values.length == 2) {
				pid = values[0];
				password = values[1];
			}
		} catch (Exception e) {}
	}
}
