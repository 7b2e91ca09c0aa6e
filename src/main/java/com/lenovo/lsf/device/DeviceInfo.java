/*
 * Collects device and app identity values. getDeviceId nests three id sources around the Context
 * and asks an IdResolver for an id. getDeviceIdType and getDeviceIdValue first read a device.cfg
 * file from another package's data directory. Without that file they fall back to one preference
 * order: device id, then serial on matching hardware, then Wi-Fi MAC. Each of their results is
 * kept in a static field shared across the process, so after a non-null result the file is not
 * read again.
 */
package com.lenovo.lsf.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lenovo.lsf.device.id.CachedIdSource;
import com.lenovo.lsf.device.id.ContextIdSource;
import com.lenovo.lsf.device.id.FallbackIdSource;
import com.lenovo.lsf.device.id.IdResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class DeviceInfo {
	
	/**
	 * Set by getDeviceIdValue and getDeviceIdType. Once non-null, each is returned straight away
	 * without touching the file or the device.
	 */
	private static String cachedDeviceId = null;
	private static String cachedDeviceIdType = null;

	public static String getDeviceId(Context context) {
		ContextIdSource contextSource = new ContextIdSource(context);
		// Each source wraps the one built before it, so the resolver gets the fallback source
		// wrapping the cached source wrapping the context source.
		CachedIdSource cachedSource = new CachedIdSource(context, contextSource);
		FallbackIdSource fallbackSource = new FallbackIdSource(context, cachedSource);
		
		IdResolver resolver = new IdResolver(context, fallbackSource);

		String id = resolver.resolve(0);
		if (id != null) {
			// Upper-cased and trimmed; a null id from the resolver is passed back as null.
			id = id.toUpperCase().trim();
		}
		return id;
	}

	public static String getSerial(Context context) {
		String serial = null;
		try {
			// Build.SERIAL is read only on releases newer than FROYO; otherwise, or if reading
			// throws, the result stays null.
			if ( (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && (Build.SERIAL != null) ) {
				serial = Build.SERIAL.trim();
			}
		} catch (Exception any) {
			;
		}
		return serial;
	}

	public static String getWifiMacAddress(Context context) {
		String mac = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null)
			mac = wifiInfo.getMacAddress();
		return mac;
	}
	
	// device.cfg holds a line "type=value"; without it the type is worked out on the device
	public static String getDeviceIdType(Context context) {
		BufferedReader reader = null;
		try{
			if(cachedDeviceIdType!=null){
				return cachedDeviceIdType;
			}
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.lenovo.lsf", PackageManager.GET_META_DATA);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(ai.dataDir);
			stringBuilder.append("/files/device.cfg");
			File deviceCfgFile = new File(stringBuilder.toString());
			// A missing file means the type is worked out on the device and cached.
			if(!deviceCfgFile.exists()){
				cachedDeviceIdType=resolveIdType(context);
				return cachedDeviceIdType;
			}
			reader = new BufferedReader(new FileReader(deviceCfgFile));
			String line = reader.readLine();
			if(line!=null){
				// The type is the text before the first '=', so "sn=ABC123" gives "sn", and a line
				// without '=' gives the whole line. An empty file leaves the cache null, so the
				// next call reads the file again.
				cachedDeviceIdType=line.split("=")[0];
			}
		}catch(Exception e){
			// Any failure, such as the package not being found or the file being unreadable, falls
			// back to the device-derived type.
			cachedDeviceIdType=resolveIdType(context);
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}
		return cachedDeviceIdType;
	}
	private static String resolveIdType(Context context){
		// Follows the same order as resolveIdValue, naming the source that method would use. It
		// returns imei when getDeviceId gives a value, sn for a usable serial when
		// Build.MANUFACTURER contains the checked vendor name, and otherwise mac.
		String deviceId = getDeviceId(context);
		if (deviceId != null)
			return "imei";
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		if ( (manufacturer != null) && (manufacturer.toLowerCase().indexOf("lenovo") >= 0) ) {
			String serial = getSerial(context);
			// A serial of "unknown", in any letter case, counts as no serial.
			if ( (serial != null) && !serial.equalsIgnoreCase("unknown") )
				return "sn";
		}
		return "mac";
	}
	public static String getDeviceIdValue(Context context) {
		BufferedReader reader = null;
		try{
			if(cachedDeviceId!=null){
				return cachedDeviceId;
			}
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.lenovo.lsf", PackageManager.GET_META_DATA);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(ai.dataDir);
			stringBuilder.append("/files/device.cfg");
			File deviceCfgFile = new File(stringBuilder.toString());
			if(!deviceCfgFile.exists()){
				cachedDeviceId=resolveIdValue(context);
				return cachedDeviceId;
			}
			reader = new BufferedReader(new FileReader(deviceCfgFile));
			String line = reader.readLine();
			if(line!=null){
				// The value is the second '='-separated field, so "sn=ABC123" gives "ABC123". A
				// line with nothing after '=' throws ArrayIndexOutOfBoundsException, and the catch
				// below then uses the device-derived value.
				cachedDeviceId=line.split("=")[1];
			}
			
		}catch(Exception e){
			cachedDeviceId=resolveIdValue(context);
		}finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}
		return cachedDeviceId;
	}
	private static String resolveIdValue(Context context){
		// Tries the device id, then the serial on matching hardware, then the Wi-Fi MAC. The
		// result is null only when all three give none.
		String id = getDeviceId(context);
		if (id == null) {
			String manufacturer = Build.MANUFACTURER.toLowerCase();
			if ( (manufacturer != null) && (manufacturer.toLowerCase().indexOf("lenovo") >= 0) ) {
				String serial = getSerial(context);
				if ( (serial != null) && !serial.equalsIgnoreCase("unknown") )
					return serial;
			}
			id = getWifiMacAddress(context);
		}
		return id;
	}

	public static String getSubscriberId(Context context) {
		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mngr.getSubscriberId();
	}

	public static String getManufacturer(Context context) {
		return Build.MANUFACTURER;
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	public static String getAppIdentifier(Context context) {
		String packageName = context.getPackageName();
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (Exception any) {
			;
		}
		
		// A failed lookup or a missing version name gives, for example,
		// "android:com.example.app-unknown".
		if (versionName == null)
			versionName = "unknown";
		
		return "android:" + packageName + "-" +  versionName;
	}
	
	public static String getLocaleTag(Context context) {
		Locale current = context.getResources().getConfiguration().locale;
		
		// e.g. "en_US" becomes "en-US"
		String s = current.toString();
		return s.replace('_', '-');
	}

	/**
	 * Category and family have no source here and are always "unknown".
	 */
	public static String getDeviceCategory(Context context) {
		return "unknown";
	}

	public static String getDeviceFamily(Context context) {
		return "unknown";
	}
}
