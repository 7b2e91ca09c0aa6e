/*
 * Keeps feedback statistics about pushed app downloads and installs, backed by one private
 * SharedPreferences file. feedBackData loads the stored FeedBackData JSON, and
 * saveFeedBackData2Shared writes one back under the same key. addAppDownload hands a new
 * AppInstall to FeedBackDataImpl. addAppInstall later matches an install result against pending
 * AppInstall records, restoring them from preferences into the static appInstallMap when that map
 * is empty. All state sits in static fields shared by every instance and subclass, and each static
 * method reassigns mShared before using it.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.json.JsonFactory;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.stat.vo.AppUsage;
import com.lenovo.lsf.push.stat.vo.DynamicData;
import com.lenovo.lsf.push.stat.vo.FeedBackData;
import com.lenovo.lsf.push.ui.DisplayManager;

import java.util.HashMap;
import java.util.Map;

public class AbstractData {
	public static final String APPINSTALL_DATA = "appinstall_data";
	/**
	 * Key under which feedBackData(Context) reads, and saveFeedBackData2Shared writes, the
	 * FeedBackData JSON.
	 */
	public static final String FEEDBACK_DATA = "feedbackdata";
	public static final String LSF_SYSMSG_FEEDBACK = "lsf_sysmsg_feedback";
	
	/**
	 * Suffix added to an app's messageFBID to form the id passed to displayMessages once a
	 * non-device install is reported.
	 */
	private static final String INS_E = "_INS_e";
	/**
	 * Suffix added to messageFBID for the install-success reminder, which is shown only when the
	 * app needs activation.
	 */
	public static final String ATI = "_ATI";
	protected static DynamicData dynamicData;
	protected static DynamicData.StateChange stateChange;
	protected static FeedBackData feedBackData;
	/**
	 * Holds whichever preferences object the last static call opened, so its value depends on call
	 * order.
	 */
	public static SharedPreferences mShared;
	public static final int GEMINI_SIM_1 = 0 ;
	public static final int GEMINI_SIM_2 = 1 ;
	/**
	 * Raw map of pending AppInstall records keyed by package name. It is filled from preferences
	 * only while empty, and an entry is removed once its install result is reported.
	 */
	public static Map  appInstallMap = new HashMap();
	
	/**
	 * Created on the first call and reused afterwards, so every subclass sees the same object.
	 */
	protected DynamicData dynamicData() {
		if (AbstractData.dynamicData == null) {
			AbstractData.dynamicData = new DynamicData();
		}
		return AbstractData.dynamicData;
	}
	
	protected DynamicData.StateChange stateChange() {
		if (AbstractData.stateChange == null) {
			AbstractData.stateChange = new DynamicData.StateChange();
		}
		return AbstractData.stateChange;
	}

	/**
	 * Each call that finds stored JSON replaces the static cache with the parsed object. A parse
	 * failure clears the whole preferences file, including the pending install list, and leaves
	 * the cache as it was. A new empty FeedBackData is made only when nothing is cached, so the
	 * return value is never null.
	 */
	public static FeedBackData feedBackData(Context context) {
		mShared = context.getSharedPreferences(LSF_SYSMSG_FEEDBACK, Context.MODE_PRIVATE);
		String feedbackData = mShared.getString(FEEDBACK_DATA, null);
		LogDispatcher.log(context, LogLevel.INFO, "AbstractData.feedBackData", "feedbackData in shared:" + feedbackData);
		if (feedbackData != null) {
			try {
				feedBackData = (FeedBackData)JsonFactory.fromJson(FeedBackData.class, feedbackData);
			} catch (Exception e) {
				e.printStackTrace();
				LogDispatcher.log(context, LogLevel.INFO, "AbstractData.feedBackData", "parseJson2Bean error!!!, clear jsonStr in mShared:" + feedbackData);
				mShared.edit().clear().commit();
			}
		}
		if (feedBackData == null) {
			feedBackData = new FeedBackData();
		}
		return feedBackData;
	}

	/**
	 * Reports an install result for packageName, or does nothing but the AppUsage step when
	 * packageName is null. A pending record gets the result and error code and is reported, then
	 * removed from the map and from preferences. Otherwise a new AppInstall carrying the installed
	 * versionCode is reported. The static cache is returned.
	 */
	@SuppressWarnings("unchecked")
	public static FeedBackData addAppInstall(Context context, String packageName, String result, String errorCode) {
		LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "appInstallMap:" + appInstallMap 
				+ "|size:" + appInstallMap.size() + "|packageName: " + packageName);
		mShared = context.getSharedPreferences(LSF_SYSMSG_FEEDBACK, Context.MODE_PRIVATE);
		if (packageName != null) {
			String appInstallData = mShared.getString(APPINSTALL_DATA, null);
			LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "appInstallData:" + appInstallData);
			// Restoring only into an empty map means records stored while the map already has
			// entries are not merged. A stored value of "{json1}&{json2}" yields two entries keyed
			// by their package names.
			if (appInstallMap.size() == 0 && appInstallData != null) {
				String[] sInstalls = appInstallData.split("&");
				LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "sInstalls:" + sInstalls[0]);
				for (String s : sInstalls) {
					try {
						LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "s:" + s);
						AppInstall appI = (AppInstall)JsonFactory.fromJson(AppInstall.class, s);
						if (appI != null) {
							appInstallMap.put(appI.getPackageName(),appI);
						}
						LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "appInstallMap size:" + appInstallMap.size());
					} catch (Exception e) {
						mShared.edit().remove(APPINSTALL_DATA).commit();
						LogDispatcher.log(context,LogLevel.INFO, "exception!! addAppInstall remove appinstall_data", "appinstall_data:" + mShared.getString(APPINSTALL_DATA,null));
						e.printStackTrace();
					}
				}
			}
			
			AppInstall app = (AppInstall)appInstallMap.get(packageName);
			LogDispatcher.log(context,LogLevel.INFO, "addAppInstall", "app:" + app);
			if (app != null) {
					app.setResult(result);
					app.setErrorCode(errorCode);
				// The device package is reported as an engine upgrade and gets no display-message
				// feedback; every other package goes through appInstall and displayMessages.
				if ("com.lenovo.lsf.device".equals(packageName)) {
					FeedBackDataImpl.getInstance(context).engineUpgrade(app);
				} else {
					FeedBackDataImpl.getInstance(context).appInstall(app);
					FeedBackDataImpl.getInstance(context).displayMessages(app.getMessageFBID() + INS_E);
				}
					String messageFBID = app.getMessageFBID();
					if (app.isNeedActive()) {
						DisplayManager.getInstance(context).remindInstallSuccess(context, packageName, messageFBID + ATI);
					}
					
				appInstallMap.remove(packageName);
				// Drops the whole stored list, not just this package, while any other pending
				// records remain only in memory.
				mShared.edit().remove(APPINSTALL_DATA).commit();
				LogDispatcher.log(context,LogLevel.INFO, "addAppInstall remove appinstall_data", "appinstall_data:" + mShared.getString(APPINSTALL_DATA,null));
			} else {
				app = new AppInstall();
				app.setResult(result);
				app.setErrorCode(errorCode);
				app.setPackageName(packageName);
				PackageManager pm = context.getPackageManager();
				try {
					// If the package is not found, the target version stays unset, the exception
					// is printed, and the install is still reported.
					PackageInfo pkgInfo = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					app.setTargetVersion("" + pkgInfo.versionCode);
				} catch (PackageManager.NameNotFoundException e ) {
					e.printStackTrace();
				}
				FeedBackDataImpl.getInstance(context).appInstall(app);
			}
		}
		AppUsage.addAppEntry(context, feedBackData);
		return feedBackData;
	}
	
	/**
	 * Builds a fresh AppInstall for the download and passes it to FeedBackDataImpl. A null or
	 * empty messageFBID is left unset. The static cache is returned unchanged.
	 */
	public static FeedBackData addAppDownload(Context context, String packageName, String verCode, String messageFBID) {
		if (packageName != null) {
			LogDispatcher.log(context,LogLevel.INFO, "addAppDownload", "packageName:" + packageName + "|verCode:" + verCode);
			AppInstall app = new AppInstall();
			app.setPackageName(packageName);
			app.setCurrentVersion(verCode);
			if (messageFBID != null && !"".equals(messageFBID)) {
				app.setMessageFBID(messageFBID);
			}
		    FeedBackDataImpl.getInstance(context).appDownload(app);
		}
		return feedBackData;
	}

	/**
	 * Serializes with JsonFactory and commits synchronously. Any exception, including a
	 * serialization failure, is printed and dropped, and nothing is saved.
	 */
	public static  void saveFeedBackData2Shared (Context context, FeedBackData feedBackData) {
		try {
			LogDispatcher.log(context, LogLevel.DEBUG, "AbstractData.saveFeedBackData2Shared", "feedBackData:" + feedBackData);
    		String jsonStr = JsonFactory.toJson(feedBackData);
			mShared = context.getSharedPreferences(LSF_SYSMSG_FEEDBACK, Context.MODE_PRIVATE);
			mShared.edit().putString(FEEDBACK_DATA, jsonStr).commit();
			LogDispatcher.log(context, LogLevel.DEBUG, "AbstractData.saveFeedBackData2Shared", "jsonStr:" + jsonStr);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	} 
}
