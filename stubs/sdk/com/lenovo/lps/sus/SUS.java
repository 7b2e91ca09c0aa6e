/*
 * Stand-in for the maker's Software Update Service (SUS) SDK, which no registry serves. It asks the
 * update server named by the app's string setting "sus_url" for the latest version of a package
 * (GET <sus_url>?PackageName=..&VerCode=..&ChannelKey=..; the JSON reply goes to the listener as it
 * is), downloads an APK into the download path, and installs through the system installer screen.
 * Members are the ones the app calls.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class SUS {
	private static volatile SUSListener listener;
	private static volatile String downloadPath;

	/** The stand-in shows no prompts. */
	public static void setAllPromptDisableFlag(boolean disabled) {
	}

	public static void setSUSListener(SUSListener susListener) {
		listener = susListener;
	}

	public static void setDebugModeFlag(boolean debug) {
	}

	public static void setDownloadPath(String path, long freeBytes, long reservedBytes) {
		downloadPath = path;
	}

	public static void silentUpdateEnable() {
	}

	public static void AsyncQueryLatestVersionByPackageName_AutoProcessOnlyForWLAN(final Context context,
			final String packageName, final int versionCode, final String channelKey, boolean quiet) {
		new Thread("SUS query") {
			@Override
			public void run() {
				String reply;
				try {
					int id = context.getResources().getIdentifier("sus_url", "string", context.getPackageName());
					String url = context.getString(id) + "?PackageName=" + URLEncoder.encode(packageName, "UTF-8")
							+ "&VerCode=" + versionCode + "&ChannelKey="
							+ URLEncoder.encode(channelKey == null ? "" : channelKey, "UTF-8");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					fetch(url, out);
					reply = out.toString("UTF-8");
				} catch (Exception e) {
					reply = "{\"RES\":\"EXCEPTION\"}";
				}
				report(EventType.SUS_QUERY_RESP, reply);
			}
		}.start();
	}

	public static void finish() {
		listener = null;
	}

	public static void downloadApp(Context context, final String url, final String fileName, long size,
			String packageName, String channelKey, String packageId) {
		new Thread("SUS download") {
			@Override
			public void run() {
				report(EventType.SUS_DOWNLOADSTART, url);
				File file = new File(downloadPath, fileName);
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						fetch(url, out);
					} finally {
						out.close();
					}
					report(EventType.SUS_DOWNLOADCOMPLETE, file.getPath());
				} catch (Exception e) {
					file.delete();
					report(EventType.SUS_DOWNLOADFAIL, e.toString());
				}
			}
		}.start();
	}

	/** Hands the APK to the system installer screen, then reports SUS_FINISH. */
	public static void installAppExt(Context context, String filePath, String packageName, SUSListener susListener,
			int flag) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (susListener != null) {
			susListener.onUpdateNotification(EventType.SUS_FINISH, filePath, null);
		}
	}

	private static void fetch(String url, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}

	private static void report(EventType type, String data) {
		SUSListener l = listener;
		if (l != null) {
			l.onUpdateNotification(type, data, null);
		}
	}
}
