/*
 * Base receiver with static helpers that detect the com.lenovo.lsf.device package. That package's
 * version name is looked up once and cached, and both the installed check and the old-build check
 * are derived from that one string. Its own onReceive does nothing; PushReceiver overrides it.
 */
package com.lenovo.lsf.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

/**
 * Knows about the installed lsf.apk
 *
 */
public class PushReceiverAware extends BroadcastReceiver {

    /**
     * Null until the first lookup; an empty string once a lookup has failed.
     */
    private static String lsfVersion = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static Intent addWhoami(Context context, Intent intent) {
        // Puts this package's name under the extra key whoamI and returns the same intent, so
        // calls can be chained.
        return intent.putExtra("whoamI", context.getPackageName());
    }

    public static boolean isCurrentPackage(Context context, String targetPackage) {
        final String myPkg = context.getPackageName();
        return myPkg.equals(targetPackage);
    }

    public static String getLsfVersion(Context c) {
    	// The cached value is kept for the life of the process, so installing, removing or
    	// upgrading the lsf app after the first lookup is not seen here.
    	if (lsfVersion == null) {
    		try {
    	        lsfVersion = c.getPackageManager().getPackageInfo(
    	        		"com.lenovo.lsf.device",
    	                PackageManager.GET_CONFIGURATIONS).versionName;
    	      } catch (Exception ex) {
    	    	  // Any failure, such as the package not being installed, caches an empty string.
    	    	  lsfVersion = "";
    	      }
    	}
        LogDispatcher.log(c, LogLevel.INFO, "PushReceiverAware.getLsfVersion", "LSF_APK_DEVICE_VERSION="+lsfVersion);
        return lsfVersion;
    }

    /**
     * lsf.apk is installed or not
     * @param c context
     * @return true if installed
     */
    protected static boolean hasLsfInstalled(Context c) {
        return getLsfVersion(c).length() > 0;
    }

    protected static boolean isOldDevice(Context c) {
        return getLsfVersion(c).startsWith("V4.0.0");
    }

}
