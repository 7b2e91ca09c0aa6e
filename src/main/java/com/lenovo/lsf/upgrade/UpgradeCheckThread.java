/*
 * Asks an upgrade server whether newer versions of four fixed installed packages exist, and starts
 * downloading whatever it offers. run builds a JSON body from device details and the matching
 * packages, then POSTs it. It parses the reply into UpgradeDetail items (URL as key, description
 * as value) and starts an UpgradeDownloadThread when there is at least one. The reply's interval
 * is stored through UpgradeManager along with the next check date. The inherited state field is 1
 * while running and 3 afterwards, whatever the outcome.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lenovo.lsf.device.DeviceInfo;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.Engine;
import com.lenovo.lsf.upgrade.bean.UpgradeDetail;
import com.lenovo.lsf.upgrade.bean.UpgradeInfo;
import com.lenovo.lsf.upgrade.bean.UpgradeInfoList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeCheckThread extends Engine {
	/**
	 * Only ever incremented, so the three-retry limit in postRequest covers the whole life of this
	 * instance rather than each request.
	 */
	private int retryCount;
	private Context context;
	protected UpgradeCheckThread(Context context) {
		super("UpgradeCheckThread");
		this.context = context;
	}

	@Override
	public void run() {
		try {

			Log.d("UpgradeCheckThread", "upgrade run");
			state = 1;
			String body = buildRequestBody(context);
			String ret = postRequest(
					"http://update-server.example/upgrade/1.0/update", body);
			// postRequest returns an empty string both for an unusable response and after retries
			// run out, so in either case nothing is parsed.
			if (ret != null && ret.length() != 0) {
				startDownloads(ret);
			}

		} catch (Exception e) {
			Log.e("UpgradeCheckThread", "UpgradeCheckThread Handler error " + e);
		} finally {
			state = 3;
		}
	}

	/**
	 * parseUpgradeList gives null for malformed JSON or an empty update array, and then no
	 * download starts. The new thread runs on its own and this one finishes without waiting.
	 */
	private void startDownloads(String ret) {
		Log.d("UpgradeCheckThread", "sendMsg>>>>>>>>>.");
		List items = parseUpgradeList(ret, context);
		if (items != null && items.size() != 0) {
			(new UpgradeDownloadThread(context, items,
					new UpgradeCheckListener(this))).start();
		}
	}

	/**
	 * Returns the response body with its lines joined, or an empty string unless the status is 200
	 * and the content type equals "application/json;charset=UTF-8" exactly; any difference in case
	 * or spacing also gives an empty string. A missing content type throws inside the try and
	 * counts as a failure. Starting from retryCount 0, one call plus three retries makes four
	 * attempts before giving up.
	 */
	public String postRequest(String address, String msgBody) {
		URL url = null;
		int responseCode = 0;
		String contentType = null;
		StringBuilder result = new StringBuilder();
		HttpURLConnection connection = null;
		InputStream in = null;
		InputStreamReader reader = null;
		try {
			url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(30000);
			connection.setDoOutput(true);
			OutputStreamWriter out = new OutputStreamWriter(
					connection.getOutputStream());
			Log.v("UpgradeCheckThread", address + "|" + msgBody);
			out.write(msgBody);
			// Closing the writer flushes the body, which must happen before getResponseCode
			// completes the request.
			out.close();
			responseCode = connection.getResponseCode();
			contentType = connection.getContentType();
			if (responseCode == HttpURLConnection.HTTP_OK
					&& contentType.equals("application/json;charset=UTF-8")) {
				// The upgrade_req flag is written only for a JSON reply, and only if
				// UpgradeManager.prefs was already loaded elsewhere; downloadApks is one place
				// that loads it.
				if (UpgradeManager.prefs != null) {
					UpgradeManager.prefs.edit()
							.putInt("upgrade_req", 1).commit();
					LogDispatcher.log(context, LogLevel.INFO,
							"UpgradeCheckThread.getUpgradeBody",
							"request upgrade!!!");
				}
				in = connection.getInputStream();
				reader = new InputStreamReader(in, "UTF8");
				BufferedReader bufReader = new BufferedReader(reader);
				String line = null;
				// readLine strips line breaks, so a multi-line JSON reply is concatenated into one
				// string before parsing.
				while ((line = bufReader.readLine()) != null) {
					result.append(line);
				}
				in.close();
				reader.close();
			}
			LogDispatcher.log(context, LogLevel.INFO,
					"UpgradeCheckThread",
					result.toString());
		} catch (Exception e) {
			Log.d("Upgrade", e.getMessage());
			// retry up to three times before giving up
			if (retryCount < 3) {
				retryCount++;
				// The recursive call opens a new connection. When it returns, this attempt's
				// finally block still runs and closes its own streams and connection.
				return postRequest(address, msgBody);
			} else {
				return result.toString();
			}
		} finally {
			// 关闭连接以及流
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result.toString();
	}

	/**
	 * Each "apks" entry has p from getFileSize (filled with the package name), v the version code,
	 * s from getMsg (the signature hash), l from getLink (the locale) and vn the version name.
	 * Device fields follow. The result is always a JSON string, possibly partly filled.
	 */
	private String buildRequestBody(Context context) {
		UpgradeInfoList list = collectInstalledApps(context);
		JSONObject json = new JSONObject();
		try {
			JSONArray apks = new JSONArray();
			if (list != null && list.getItems() != null) {
				for (Iterator iterator = list.getItems().iterator(); iterator
						.hasNext();) {
					UpgradeInfo info = (UpgradeInfo) iterator.next();
					JSONObject one = new JSONObject();
					one.put("p", info.getFileSize());
					one.put("v", info.getVersionCode());
					one.put("s", info.getMsg());
					one.put("l", info.getLink());
					one.put("vn", info.getVersionName());
					apks.put(one);
				}
			} else {
				JSONObject nullApk = new JSONObject();
				nullApk.put("p", "com.lenovo.lsf.device");
				nullApk.put("v", 0);
				apks.put(nullApk);
			}
			json.put("apks", apks);
			json.put("dv", Build.MANUFACTURER.toLowerCase());
			json.put("db", Build.BRAND);
			json.put("dm", Build.MODEL);
			json.put("os", "android");
			json.put("ov", Build.VERSION.RELEASE);
			json.put("ol", Build.VERSION.SDK);
			json.put("so", UpgradeTools.getSimOperator(context));
			// resolution stays null if the display lookup throws. JSONObject.put with a null value
			// removes the key, so "r" is then absent rather than null. On success it reads like
			// "1080x1920".
			String resolution = null;
			try {
				WindowManager wm = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				resolution = dm.widthPixels + "x" + dm.heightPixels;
			} catch (Exception exception) {
			}
			json.put("r", resolution);
			// Both device-id fields default to "unknow" when DeviceInfo throws, so "dit" and "di"
			// are always present.
			String dit = "unknow";
			try {
				dit = DeviceInfo.getDeviceIdType(context);

			} catch (Exception e) {

			}
			json.put("dit", dit);

			String di = "unknow";
			try {
				di = DeviceInfo.getDeviceIdValue(context);
			} catch (Exception exception) {

			}
			json.put("di", di);
		} catch (Exception e) {
			Log.e("UpgradeCheckThread", e.getMessage());
		}
		return json.toString();
	}

	/**
	 * Keeps only four fixed package names from all installed packages. GET_SIGNATURES is requested
	 * so signatures[0] is filled in for the MD5 of its public key modulus. The returned list is
	 * never null; it is simply empty if none of the four are installed.
	 */
	private UpgradeInfoList collectInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> iterator = packages.iterator();
		UpgradeInfoList ret = new UpgradeInfoList();

		while (iterator.hasNext()) {
			PackageInfo pinfo = iterator.next();
			String pkgName = pinfo.packageName;

			UpgradeInfo info = null;

			if (pkgName.equals("com.lenovo.leos.pushsetting")) {
				info = new UpgradeInfo();
				info.setFileSize("com.lenovo.leos.pushsetting");
				info.setVersionCode(pinfo.versionCode);
				info.setMsg(UpgradeTools.md5(UpgradeTools
						.getPublicKeyModulus(pinfo.signatures[0]
								.toByteArray())));
				info.setLink(UpgradeTools.getLocale(context));
				info.setVersionName(pinfo.versionName);
				ret.addItem(info);
			} else if (pkgName.equals("com.lenovo.leos.payment")) {
				info = new UpgradeInfo();
				info.setFileSize("com.lenovo.leos.payment");
				info.setVersionCode(pinfo.versionCode);
				info.setMsg(UpgradeTools.md5(UpgradeTools
						.getPublicKeyModulus(pinfo.signatures[0]
								.toByteArray())));
				info.setLink(UpgradeTools.getLocale(context));
				info.setVersionName(pinfo.versionName);
				ret.addItem(info);
			} else if (pkgName.equals("com.lenovo.leos.pushengine")) {
				info = new UpgradeInfo();
				info.setFileSize("com.lenovo.leos.pushengine");
				info.setVersionCode(pinfo.versionCode);
				info.setMsg(UpgradeTools.md5(UpgradeTools
						.getPublicKeyModulus(pinfo.signatures[0]
								.toByteArray())));
				info.setLink(UpgradeTools.getLocale(context));
				info.setVersionName(pinfo.versionName);
				ret.addItem(info);
			} else if (pkgName.equals("com.lenovo.lsf.device")) {
				info = new UpgradeInfo();
				info.setFileSize("com.lenovo.lsf.device");
				info.setVersionCode(pinfo.versionCode);
				info.setMsg(UpgradeTools.md5(UpgradeTools
						.getPublicKeyModulus(pinfo.signatures[0]
								.toByteArray())));
				info.setLink(UpgradeTools.getLocale(context));
				info.setVersionName(pinfo.versionName);
				ret.addItem(info);
			}
		}
		return ret;
	}

	/**
	 * Expects a reply like {"it":7,"update":[{"url":"...","desc":"..."}]}. A missing "url" or
	 * "desc" in any entry aborts the whole list. downloadApks later overwrites each desc value
	 * with the save directory.
	 */
	private List parseUpgradeList(String ret, Context context) {
		Log.i("UpgradeCheckThread", "upgrade body:" + ret);
		// 7 is used when "it" is missing or the body is not JSON, and the finally block stores it
		// even after a failed parse. A reply with "it":0 or below leaves the stored interval and
		// next date unchanged.
		int intervalTime = 7;
		try {
			JSONObject jsonRet = new JSONObject(ret);
			intervalTime = jsonRet.getInt("it");
			Log.i("UpgradeCheckThread", "intervalTime:" + intervalTime);
			JSONArray updates = jsonRet.getJSONArray("update");
			// An empty array returns null, and the finally block still records the interval first.
			if (updates.length() == 0)
				return null;
			List apkList = new ArrayList();
			for (int i = 0; i < updates.length(); i++) {
				JSONObject jsonUpdate = updates.getJSONObject(i);
				UpgradeDetail detail = new UpgradeDetail();
				detail.setKey(jsonUpdate.getString("url"));
				detail.setValue(jsonUpdate.getString("desc"));
				apkList.add(detail);
			}
			return apkList;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("UpgradeCheckThread", "json error");
		} finally {
			if (intervalTime > 0) {
				UpgradeManager.setIntervalDate(context, intervalTime);
				UpgradeManager.setNextUpgradeDate(context);
			}
		}
		return null;
	}
}
