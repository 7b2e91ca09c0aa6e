/*
 * Static helpers for an upgrade flow. They read the device locale and the SIM operator code, pull
 * a public-key modulus out of X.509 certificate bytes, build a shortened MD5 hex string, read a
 * package name from an APK archive, and manage a "Push_Upgrade" folder on external storage. The
 * methods share no state. The only call chain is clearUpgradeDirs → getUpgradeDir →
 * isExternalStorageMounted, so the folder is only touched while external storage reports mounted.
 * Most failures come back as null, an empty string or false rather than an exception.
 */
package com.lenovo.lsf.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 放置升级时相关的工具方法
 */
public class UpgradeTools {
	/**
	 * 获取当前设备的语言代码
	 *
	 * @param context
	 * @return
	 */
	public static String getLocale(Context context) {
		// Locale.toString joins language and country with an underscore, so "zh_CN" becomes
		// "zh-CN"; a language-only locale such as "en" comes back unchanged.
		return context.getResources().getConfiguration().locale
				.toString().replace('_', '-');
	}

	/**
	 * 获取手机运营商代码
	 *
	 * @param context
	 * @return
	 */
	public static String getSimOperator(Context context) {
		// Stays an empty string unless the SIM is ready, so callers never get null from this
		// method.
		String strSim = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any SIM state other than READY, such as absent or locked, skips the operator lookup.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			strSim = tm.getSimOperator();
		return strSim;
	}

	/**
	 * 获取证书公钥的模数，找不到模数时返回整个公钥字符串
	 * @param publickey 证书数据
	 * @return 证书公钥的模数
	 */
	public static String getPublicKeyModulus(byte[] publickey) {
		String modulus = null;
		String key = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate c = cf.generateCertificate(new ByteArrayInputStream(
					publickey));
			X509Certificate x509 = (X509Certificate) c;
			// The key's toString text depends on the security provider, so two text layouts are
			// searched below; if neither matches, the whole key text is returned.
			key = x509.getPublicKey().toString();
			modulus = key;
			// The first layout is "modulus: <value>" ending at a newline; beginIndex > 0 also
			// rejects a marker at position 0.
			int beginIndex = key.indexOf("modulus: ");
			int endIndex = 0;
			if (beginIndex > 0) {
				endIndex = key.indexOf("\n", key.indexOf("modulus:"));
				modulus = key.substring(beginIndex + "modulus: ".length(),
						endIndex);
			} else {
				// The fallback layout is "modulus=<value>," ending at the next comma; for text
				// like "...modulus=ab12,exp..." the result is "ab12".
				beginIndex = key.indexOf("modulus=");
				if (beginIndex > 0) {
					endIndex = key.indexOf(",", key.indexOf("modulus="));
					modulus = key.substring(beginIndex + "modulus=".length(),
							endIndex);
				}
			}
			Log.d("TRACK", modulus);
			return modulus;
		} catch (CertificateException ce) {
			Log.d("Upgrade", ce.getMessage());
		} catch (Exception e) {
			Log.d("UpgradeTools.getPublicKey", e.getMessage());
		}
		// Reached only after a parse error or other exception has been logged.
		return null;
	}

	/**
	 * 用MD5算法计算指定信息的摘要
	 * @param info
	 * @return 摘要十六进制串中间的16位
	 */
	public static String md5(String info) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.d("Upgrade", e.getMessage());
		}
		// Without an MD5 implementation the method returns null instead of throwing.
		if (md5 == null) {
			return null;
		}
		// getBytes uses the platform default charset, so the digest depends on that encoding.
		md5.update(info.getBytes());
		byte[] digest = md5.digest();
		StringBuilder sb = new StringBuilder();
		int content;
		for (int a = 0; a < digest.length; a++) {
			// Masking with 0xFF turns negative bytes into 0..255, and values below 0x10 get a
			// leading zero, so every byte yields two hex digits: byte 0x0A gives "0a", and 16
			// bytes give 32 characters.
			content = digest[a]&0xFF;
			if (content < 0x10) {
				sb.append("0");
			}
			sb.append(Long.toString(content, 16));
		}
		// Keeps hex characters 8 to 23, which are the 16 digits for digest bytes 4 through 11.
		return sb.toString().substring(8,24);
	}

	/**
	 * 根据apk文件的路径获取包名
	 * @param apkPath apk文件的路径
	 * @return 该apk的包名
	 */
	public static String getPackageNameFromApk(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
        // Returns null when the file is missing or cannot be parsed as a package, which the null
        // check turns into a null result.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
	 
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			return appInfo.packageName;
		}
		return null;
	}
	
	public static boolean isExternalStorageMounted() {
		boolean isMounted;

		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted.
		isMounted = status.equals(Environment.MEDIA_MOUNTED);

		return isMounted;
	}
	
	public static File getUpgradeDir() {
		File dir= null;
		
		// Returns null when storage is not mounted; the File object is only a path and nothing is
		// created on disk.
		if(isExternalStorageMounted()) {
			String path= Environment.getExternalStorageDirectory()+ File.separator+ "Push_Upgrade"; 
			dir= new File(path);
		}
		
		return dir;
	}
	
	public static boolean clearUpgradeDirs(Context context) {
		File upgradeDir= getUpgradeDir();
		boolean bReturnValue= false;
		
		if (upgradeDir!= null)
		{
			// listFiles gives null when the folder is absent or not a directory, so that case and
			// an empty folder both take the "nothing to delete" branch.
			File[] files= upgradeDir.listFiles();
			if (files!= null && files.length> 0)
			{
				for (File f: files)
				{					
					f.delete();
				}

				// The return value reflects only the folder's own deletion; File.delete fails on a
				// non-empty directory, so any entry left behind makes it false.
				bReturnValue= upgradeDir.delete();
				LogDispatcher.log(context, LogLevel.INFO, "UpgradeTools.clearUpgradeDirs", "delete file result:"+bReturnValue);
			}
			else
			{
				LogDispatcher.log(context, LogLevel.INFO, "UpgradeTools.clearUpgradeDirs", "upgrade dir nothing to delete");
			}
		}
		
		// False when storage is unmounted, the folder is missing or empty, or the folder could not
		// be removed.
		return bReturnValue;
	}
}
