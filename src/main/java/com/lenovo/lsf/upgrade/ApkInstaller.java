/*
 * Installs downloaded upgrade APKs. Each file is named UpgradeTools.md5 of the item's URL key plus
 * ".apk", and it sits in the directory held in the item's value. installApks tries
 * PackageInstaller first and falls back to the system installer screen when that returns false.
 * openInstallers always goes straight to the system installer screen. One process-wide instance is
 * kept, so the context and AppInstall passed on the first getInstance call are the ones used for
 * every later install.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lenovo.lsf.installer.PackageInstaller;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.upgrade.bean.UpgradeDetail;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ApkInstaller {
	Context context;
	AppInstall appInfo;
	private static ApkInstaller instance = null;

	private ApkInstaller(Context context, AppInstall appInstall) {
		this.context = context;
		this.appInfo = appInstall;
	}

	/**
	 * Once the instance exists, later arguments are ignored. The method is synchronized so two
	 * threads cannot both create an instance.
	 */
	public static synchronized ApkInstaller getInstance(Context ctx,
			AppInstall appInstall) {
		if (instance == null) {
			instance = new ApkInstaller(ctx, appInstall);
		}
		return instance;
	}

	/**
	 * Every element must be an UpgradeDetail whose key is the download URL and whose value is the
	 * directory the file was saved to. Any other element type throws ClassCastException and stops
	 * the loop.
	 */
	public void installApks(List list) {
		Log.i("UpgradeInstall", "upgrade installApk");
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			UpgradeDetail element = (UpgradeDetail) iterator.next();
			String apkName = element.getKey();
			apkName = UpgradeTools.md5(apkName)
					+ ".apk";
			Log.i("UpgradeInstall", "upgrade install");
			PackageInstaller installer = new PackageInstaller(context);
			// A fresh observer is made for each APK and carries its name, so the matching file can
			// be deleted when the installer reports a result.
			installer.addObserver(new InstallObserver(context, apkName));
			String apkFilePath = element.getValue() + "/" + apkName;
			String packageName = UpgradeTools.getPackageNameFromApk(context,
					apkFilePath);
			boolean installRet = installer.install(apkFilePath, packageName);

			File file = new File(apkFilePath);
			Log.i("UpgradeInstall", (new StringBuilder())
					.append("upgrade installRet:").append(installRet).toString());
			// On failure, ACTION_VIEW with the package-archive MIME type hands the file to the
			// system installer. FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called
			// from a Context that need not be an Activity.
			if (!installRet) {
				LogDispatcher.log(context, LogLevel.INFO,
						"UpgradeInstall.installApk",
						"PackageInstaller fail,startActivity to install");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");

				context.startActivity(intent);
			}
			Log.i("UpgradeInstall",
					(new StringBuilder()).append("upgrade installed ")
							.append(apkFilePath).toString());
		}
	}

	public void openInstallers(List lst) {
		for (Iterator iterator = lst.iterator(); iterator.hasNext();) {
			UpgradeDetail element = (UpgradeDetail) iterator.next();
			Log.i("UpgradeInstall", "upgrade install");
			String name = element.getKey();
			name = UpgradeTools.md5(name) + ".apk";
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse((new StringBuilder())
					.append("file://").append(element.getValue()).append("/")
					.append(name).toString()),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			Log.i("UpgradeInstall",
					(new StringBuilder()).append("upgrade installed ")
							.append(element.getValue()).toString());
		}

	}
}
