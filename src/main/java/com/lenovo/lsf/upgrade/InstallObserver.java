/*
 * Observes a PackageInstaller started by ApkInstaller. When notified with a Bundle, it logs the
 * reported package name, result code and description. It then removes the APK by name and clears
 * the upgrade directories.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class InstallObserver implements Observer {
    private String apkName;
    private Context context;

    public InstallObserver(Context ctx, String apkName) {
        context = ctx;
        this.apkName = apkName;
    }

	@Override
	public void update(Observable observable, Object data) {
		// Notifications with null or non-Bundle data are ignored, so no cleanup happens for them.
		if (data != null && (data instanceof Bundle)) {
			Bundle bundle = (Bundle) data;
			Log.i("UpgradeInstallObserver",
					(new StringBuilder()).append("packageName=")
							.append(bundle.getString("packageName"))
							.toString());
			Log.i("UpgradeInstallObserver",
					(new StringBuilder()).append("resultCode=")
							.append(bundle.getInt("resultCode")).toString());
			Log.i("UpgradeInstallObserver",
					(new StringBuilder()).append("resultDesc=")
							.append(bundle.getString("resultDescription"))
							.toString());
			// deleteFile only reaches the app's private files directory, which is where
			// UpgradeDownloadThread writes APKs when no upgrade directory exists.
			context.deleteFile(apkName);
			UpgradeTools.clearUpgradeDirs(context);
		}

	}
}
