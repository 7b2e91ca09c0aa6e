/*
 * Copies the APK into a platform PackageInstaller session and commits it; a true from install
 * means only that the commit was made. The outcome comes back later as a broadcast to a receiver
 * registered just before the commit, which turns it into the Bundle for observers.
 */
package com.lenovo.lsf.installer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Installs an APK without asking the user, which only an app holding INSTALL_PACKAGES may do. Without
 * it install answers false and the caller asks the user instead. Observers get a Bundle with
 * packageName, resultCode (0 = installed) and resultDescription.
 */
public class PackageInstaller extends Observable {
	private static final String ACTION_RESULT = "com.lenovo.lsf.installer.INSTALL_RESULT";
	private final Context context;

	public PackageInstaller(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean install(String apkPath, final String packageName) {
		// Checked first, so a missing permission gives false before any session is created.
		if (context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		try {
			android.content.pm.PackageInstaller pi = context.getPackageManager().getPackageInstaller();
			android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
					android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			int sessionId = pi.createSession(params);
			android.content.pm.PackageInstaller.Session session = pi.openSession(sessionId);
			InputStream in = new FileInputStream(apkPath);
			// The APK goes into the session under the name packageName, from offset 0, with length
			// -1 meaning unknown.
			OutputStream out = session.openWrite(packageName, 0, -1);
			// Copied in 64 KiB chunks; read returns -1 at end of file, which ends the loop.
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// fsync flushes the written data into the session before the stream is closed and the
			// session committed.
			session.fsync(out);
			out.close();
			in.close();
			// Registered before commit, so a result that arrives quickly is not missed.
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					// Unregisters on the first result, so each install reports once.
					ctx.unregisterReceiver(this);
					Bundle result = new Bundle();
					result.putString("packageName", packageName);
					// -1 when the broadcast carries no status extra.
					result.putInt("resultCode", intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -1));
					result.putString("resultDescription", intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE));
					// Observable delivers nothing unless setChanged is called first.
					setChanged();
					notifyObservers(result);
				}
			}, new IntentFilter(ACTION_RESULT));
			// The sessionId is the request code, so concurrent installs get separate
			// PendingIntents; setPackage keeps the broadcast inside this app.
			session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(ACTION_RESULT)
					.setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
			session.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
