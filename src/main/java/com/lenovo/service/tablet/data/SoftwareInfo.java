/*
 * Gathers device and software facts from Android services, /proc and /sys files and shell
 * commands: installed packages, uptime, battery state, screen size, CPU usage and details, RAM and
 * storage sizes. All members are static and share no state except the battery data. That data
 * lives in one ModelBatteryInfo which a static BroadcastReceiver updates after BATTERY_INFO
 * registers it; callers read that same object and later call unregister with the context used to
 * register. Several parsing paths catch failures and fall back to 0 or 1 instead of throwing.
 */
package com.lenovo.service.tablet.data;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;

import com.lenovo.service.tablet.model.ModelAppInfo;
import com.lenovo.service.tablet.model.ModelBatteryInfo;
import com.lenovo.service.tablet.model.ModelCpuInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoftwareInfo {

	// 手机已安装应用数目
	public static int APP_NUMBER(Context mContext) {
		// Counts every package the PackageManager reports with flags 0, system packages included.
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packageList = pm.getInstalledPackages(0);
		return packageList.size();
	}

	// 开机后经过的时间（含休眠时间）
	public static String AWAKE_TIME() {
		// elapsedRealtime counts milliseconds since boot including deep sleep; the helper below
		// turns that into a clock-style string.
		return TimeValueLong2Str(SystemClock.elapsedRealtime());
	}

	// 电池信息
	public static final ModelBatteryInfo batteryInfo = new ModelBatteryInfo();

	/**
	 * Overwrites the shared batteryInfo from each ACTION_BATTERY_CHANGED intent; missing extras
	 * fall back to -1 for level, health, plug and voltage, or 0 for scale, so the voltage can read
	 * "-1mV".
	 */
	static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// 电池当前百分比
			batteryInfo.setCurrentLevel(current);
			// 电池信息技术
			batteryInfo.setTechnology(intent
					.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
			// 电池健康度
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			// Health codes become fixed text labels; a code matching none of the branches leaves
			// whatever label an earlier broadcast set.
			if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
				batteryInfo.setHealthStatus("良好");
			} else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
				batteryInfo.setHealthStatus("过热");
			} else if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
				batteryInfo.setHealthStatus("未知");
			} else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
				batteryInfo.setHealthStatus("电压过高");
			} else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
				batteryInfo.setHealthStatus("损坏");
			} else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
				batteryInfo.setHealthStatus("检测失败");
			} else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
				batteryInfo.setHealthStatus("没电");
			}
			// 是否在充电
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
					-1);
			// Any plug value other than AC or USB, including -1 for a missing extra, is reported
			// with the not-connected label.
			if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
				batteryInfo.setPlugStatus("充电器");
			} else if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
				batteryInfo.setPlugStatus("USB");
			} else {
				batteryInfo.setPlugStatus("未接入");
			}
			// 电池充电情况
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_DISCHARGING);
			// The not-charging label is set first so that any status other than CHARGING or FULL,
			// such as NOT_CHARGING or UNKNOWN, cannot keep a label from an earlier broadcast.
			batteryInfo.setChargeStatus("未在充电");
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				batteryInfo.setChargeStatus("正在充电");
			} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
				batteryInfo.setChargeStatus("电量已满");
			}
			// 电池满电情况
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Stored as text with a percent sign; the scale extra is the maximum level value, so
			// 100 becomes "100%".
			batteryInfo.setScale(scale + "%");
			// 当前电压
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
			batteryInfo.setVoltage(voltage + "mV");
		}
	};

	/**
	 * 获取电池信息
	 */
	public static ModelBatteryInfo BATTERY_INFO(Context context,
			boolean isRegister) {
		// Registers only when isRegister is false, meaning the caller reports it is not yet
		// registered. It returns the shared object at once, and onReceive runs later on the main
		// thread, so the returned values may not yet reflect the current battery state.
		IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		if (!isRegister) {
			context.registerReceiver(batteryReceiver, batteryFilter);
		}
		return batteryInfo;
	}

	// 注销广播
	public static void unregister(Context context) {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered with this context, so call this once, after BATTERY_INFO has registered it.
		context.unregisterReceiver(batteryReceiver);
	}

	// 屏幕分辨率
	public static int[] getResolution(Context context) {
		// Index 0 holds width and index 1 height in pixels, read from the application context's
		// display metrics.
		int[] returnInt = new int[2];
		returnInt[0] = context.getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		returnInt[1] = context.getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;

		return returnInt;
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds; hours appear only when nonzero and are
	 * unpadded, minutes and seconds always take two digits. Example: 3,725,000 ms gives h=1, m=2,
	 * s=5 and "1:02:05", while 65,000 ms gives "01:05".
	 */
	private static String TimeValueLong2Str(long timeValue) {
		String timeStr = "";
		long h = timeValue / 1000 / 60 / 60;
		long m = timeValue / 1000 / 60 % 60;
		long s = timeValue / 1000 % 60;
		if (h > 0) {
			timeStr = h + ":";
		}

		if (m > 0) {
			if (m < 10) {
				timeStr += "0" + m + ":";
			} else {
				timeStr += m + ":";
			}
		} else {
			timeStr += "00:";
		}

		if (s > 0) {

			if (s < 10) {
				timeStr += "0" + s;
			} else {
				timeStr += s;
			}
		} else {
			timeStr += "00";
		}

		return timeStr;
	}

	public static int getCpuUsage() {
		int cpuRateNum = 0;
		try {
			// Runs top once and takes the first non-blank line containing "User", reading the
			// integer between "User" and the first "%": for "User 12%, System 3%" the split yields
			// "User 12", then " 12", so 12. Any failure is logged and 0 returned.
			Process process = Runtime.getRuntime().exec("top -n 1");
			// Get the Output stream and read from it
			BufferedReader br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String str = null;
			while ((str = br.readLine()) != null) {
				if (str.trim().length() < 1)
					continue;
				if (str.contains("User")) {
					Log.d("**cpu info**", str);
					String[] rateFormat = str.split("%");
					String[] rateUser = rateFormat[0].split("User");
					cpuRateNum = Integer.parseInt(rateUser[1].trim());
					break;
				}
			}

		} catch (Exception e) {
			Log.e("**cpu info exception**", e.getLocalizedMessage());
		}
		return cpuRateNum;
	}

	/**
	 * Returns the bytes the ActivityManager reports as available in MemoryInfo.availMem.
	 */
	public static long getAvailRAM(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);
		return memInfo.availMem;
	}

	public static long getTotalRAM(Context context) {
		String path = "/proc/meminfo";
		String firstLine = null;
		long totalRam = 0;
		try {
			// Reads only the first line of /proc/meminfo (MemTotal on Linux), takes the first
			// number after the colon as kilobytes and multiplies by 1024; "MemTotal:  1857348 kB"
			// gives 1,901,924,352 bytes. An IOException leaves the result at 0.
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 8192);
			firstLine = br.readLine().split(":")[1];
			firstLine = firstLine.trim().split(" ")[0];
			totalRam = Long.parseLong(firstLine) * 1024L;

			br.close();
		} catch (IOException e) {
		}
		return Math.abs(totalRam);
	}

	public static ModelCpuInfo getCpuInfo() {
		ModelCpuInfo info = new ModelCpuInfo();
		String command = "/system/bin/cat /proc/cpuinfo";
		// Treats each line of the /proc/cpuinfo output as a key:value pair, matching Processor,
		// Hardware and Serial exactly and BogoMIPS in any case; when a key repeats, for example
		// one BogoMIPS line per core, the last line wins.
		String result = Util.executeCommand(command);
		String[] ret = result.split("\n");
		for (int i = 0; i < ret.length; i++) {
			String[] array = ret[i].split(":");
			if (array[0].trim().equals("Processor")) {
				info.setProcessor(array[1].trim());
			} else if (array[0].trim().toUpperCase().equals("BOGOMIPS")) {
				info.setBogoMIPS(array[1].trim());
			} else if (array[0].trim().equals("Hardware")) {
				info.setHardware(array[1].trim());
			} else if (array[0].trim().equals("Serial")) {
				info.setSerials(array[1].trim());
			}

			// For certain phone models the hardware string is replaced: one takes it from the
			// "model name" line and others get a fixed string. These checks run on every line, so
			// the fixed strings override whatever the Hardware line set.
			if (Util.GET_PHONE_MODEL().equals("Lenovo K900")
					&& array[0].trim().equals("model name")) {
				info.setHardware(array[1].trim());
			}
			if (Util.GET_PHONE_MODEL().equals("Lenovo K910")
					|| Util.GET_PHONE_MODEL().equals("Lenovo K910e")) {
				info.setHardware("Qualcomm MSM 8674");
			}
			if (Util.GET_PHONE_MODEL().equals("Lenovo S810t")) {
				info.setHardware("Qualcomm Snapdragon MSM8926");
			}
		}
		command = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
		result = Util.executeCommand(command);
		int maxFreq = 0;
		// scaling_max_freq is tried first; an empty result falls back to cpuinfo_max_freq, and one
		// model always reads cpuinfo_max_freq. If the text does not parse as an int, maxFreq stays
		// 0.
		if (result.equals(""))
			result = Util
					.executeCommand("/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		if (Util.GET_PHONE_MODEL().toUpperCase().equals("LENOVO K860I"))
			result = Util
					.executeCommand("/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		try {
			maxFreq = Integer.parseInt(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// cpufreq reports kHz, so dividing by 1000 twice gives GHz: 1,512,000 becomes "1.51GHz",
		// while 800,000 gives 800000/1000/1000 = 0 in integer math and is shown as "800.00MHz".
		DecimalFormat df = new DecimalFormat("###.00");

		if (maxFreq / 1000 / 1000 > 0)
			info.setMaxFreq(df.format(maxFreq / 1000.00 / 1000.00) + "GHz");
		else
			info.setMaxFreq(df.format(maxFreq / 1000.00) + "MHz");

		// The core count comes from the cpuN entries under /sys; one model then gets a fixed core
		// count, processor and hardware that replace everything parsed above.
		info.setCoreNumber(getNumCores());
		if (Util.GET_PHONE_MODEL().equals("Lenovo K900")) {
			info.setCoreNumber(2);
			info.setProcessor("x86");
			info.setHardware("Intel Atom Z2580");
		}
		return info;
	}

	/**
	 * Counts entries named cpu followed by exactly one digit, so cpu0 to cpu9 match but cpufreq,
	 * cpuidle and cpu10 do not; any exception, including the one a null listing causes, yields 1.
	 */
	private static int getNumCores() {
		try {// Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			// Filter to only list the devices we care about
			File[] files = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by a single digit
					// number
					if (Pattern.matches("cpu[0-9]", pathname.getName())) {
						return true;
					}
					return false;
				}

			});
			// Return the number of cores (virtual CPU devices)
			return files.length;
		} catch (Exception e) {
			return 1;
		}

	}

	/**
	 * 获取接收boot广播的应用列表。
	 */
	public static List<ResolveInfo> getAllBootReceivers(Context ctx) {
		// Collects BOOT_COMPLETED receivers in three passes: with no flags, with
		// MATCH_DEFAULT_ONLY, and once per listed category. Results are concatenated without
		// removing repeats, so one receiver can appear several times.
		Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		List<ResolveInfo> list1 = ctx.getPackageManager()
				.queryBroadcastReceivers(intent, 0);
		List<ResolveInfo> list2 = ctx.getPackageManager()
				.queryBroadcastReceivers(
						intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		// 下面的代码一定要有 因为有些应用的的intent-filter中的category属性也会有影响
		final String[] INTENT_CATEGORIES = {
				Intent.CATEGORY_ALTERNATIVE,
				Intent.CATEGORY_BROWSABLE,
				Intent.CATEGORY_DEFAULT,
				Intent.CATEGORY_DEVELOPMENT_PREFERENCE,
				Intent.CATEGORY_EMBED,
				Intent.CATEGORY_FRAMEWORK_INSTRUMENTATION_TEST,
				Intent.CATEGORY_HOME,
				Intent.CATEGORY_INFO,
				Intent.CATEGORY_LAUNCHER,
				Intent.CATEGORY_MONKEY,
				Intent.CATEGORY_OPENABLE,
				Intent.CATEGORY_PREFERENCE,
				Intent.CATEGORY_SAMPLE_CODE,
				Intent.CATEGORY_SELECTED_ALTERNATIVE,
				Intent.CATEGORY_TAB,
				Intent.CATEGORY_TEST,
				Intent.CATEGORY_UNIT_TEST };
		List<ResolveInfo> ll = new ArrayList<ResolveInfo>();
		for (int i = 0; i < INTENT_CATEGORIES.length; i++) {
			String category = INTENT_CATEGORIES[i];
			// Each category is added, queried and removed before the next, so each query carries
			// exactly one category.
			intent.addCategory(category);

			List<ResolveInfo> tmp = ctx.getPackageManager()
					.queryBroadcastReceivers(intent, 0);
			intent.removeCategory(INTENT_CATEGORIES[i]);
			ll.addAll(tmp);
		}

		List<ResolveInfo> list3 = new ArrayList<ResolveInfo>();
		if (list1.size() > 0)
			list3.addAll(list1);
		if (list2.size() > 0)
			list3.addAll(list2);
		if (ll.size() > 0)
			list3.addAll(ll);
		return list3;
	}

	/**
	 * Builds one ModelAppInfo per installed package, holding its label, package name, version
	 * name, version code as a string and ApplicationInfo; the FLAG_SYSTEM bit sets isSys.
	 */
	public static List<ModelAppInfo> getAppInfo(Context context) {
		List<ModelAppInfo> appInfo = new ArrayList<ModelAppInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageLists = pm.getInstalledPackages(0);
		for (int i = 0; i < packageLists.size(); i++) {
			PackageInfo packageInfo = packageLists.get(i);
			ModelAppInfo tmpInfo = new ModelAppInfo();
			tmpInfo.setAppName(packageInfo.applicationInfo.loadLabel(
					context.getPackageManager()).toString());
			tmpInfo.setPackageName(packageInfo.packageName);
			tmpInfo.setVersionName(packageInfo.versionName);
			tmpInfo.setVersionCode(packageInfo.versionCode + "");
			tmpInfo.setAppInfo(packageInfo.applicationInfo);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				tmpInfo.setSys(false);
			} else {
				tmpInfo.setSys(true);
			}

			// An app is marked boot-start only if it has been granted RECEIVE_BOOT_COMPLETED and
			// is not a system app; one specific package name is always forced back to false.
			tmpInfo.setBoot(false);
			if (context.getPackageManager().checkPermission(
					BOOT_START_PERMISSION, tmpInfo.getPackageName()) == PackageManager.PERMISSION_GRANTED
					&& !tmpInfo.isSys()) {
				tmpInfo.setBoot(true);
			}
			if (tmpInfo.getPackageName().equals("com.lenovo.service")) {
				tmpInfo.setBoot(false);
			}
			appInfo.add(tmpInfo);
		}
		return appInfo;
	}

	private static final String BOOT_START_PERMISSION = "android.permission.RECEIVE_BOOT_COMPLETED";

	/**
	 * 
	 * @return totalsize availablesize;
	 */
	public static long[] getSDCardSize() {
		// Index 0 is total bytes and index 1 bytes available to apps; when external storage is not
		// mounted both stay 0. Each size is block size times block count, so 4096-byte blocks ×
		// 1,000,000 blocks give 4,096,000,000 bytes.
		long size[] = new long[2];

		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			File pathFile = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(pathFile.getPath());
			// 获取SDCard上每个block的SIZE
			long nBlockSize = statfs.getBlockSize();
			// 获取SDCard上BLOCK总数
			long nTotalBlocks = statfs.getBlockCount();
			// 获取可供程序使用的Block的数量
			long nAvailableBlocks = statfs.getAvailableBlocks();

			// 计算SDCard 总容量大小（字节）
			size[0] = nBlockSize * nTotalBlocks;

			// 计算 SDCard 剩余大小（字节）
			size[1] = nBlockSize * nAvailableBlocks;
		}
		return size;
	}

	/**
	 * 
	 * @return totalsize availablesize;
	 */
	public static long[] getROMSize() {
		long size[] = new long[2];
		// Same layout and arithmetic as getSDCardSize, but for the data partition and without any
		// mount check.
		File pathFile = Environment.getDataDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		// 获取data分区上每个block的SIZE
		long nBlockSize = statfs.getBlockSize();
		// 获取data分区上BLOCK总数
		long nTotalBlocks = statfs.getBlockCount();
		// 获取可供程序使用的Block的数量
		long nAvailableBlocks = statfs.getAvailableBlocks();

		// 计算data分区总容量大小（字节）
		size[0] = nBlockSize * nTotalBlocks;

		// 计算data分区剩余大小（字节）
		size[1] = nBlockSize * nAvailableBlocks;
		return size;
	}

	public static long getSysStorageSize() {
		File pathFile = Environment.getRootDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		// The long cast applies before the multiply, so blocks × block size on a large partition
		// cannot overflow int. The four helpers below use the same pattern, and all of them return
		// total capacity only.
		return (long) statfs.getBlockCount() * statfs.getBlockSize();
	}

	public static long getAppStorageSize() {
		File pathFile = Environment.getDataDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		return (long) statfs.getBlockCount() * statfs.getBlockSize();
	}

	public static long getDownloadCacheDirectory() {
		File pathFile = Environment.getDownloadCacheDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		return (long) statfs.getBlockCount() * statfs.getBlockSize();
	}

	public static long getExternalStorageDirectory() {
		File pathFile = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		return (long) statfs.getBlockCount() * statfs.getBlockSize();
	}

	public static long getAll() {
		// Measures the filesystem that holds /sys.
		File pathFile = new File("/sys");
		StatFs statfs = new StatFs(pathFile.getPath());
		return (long) statfs.getBlockCount() * statfs.getBlockSize();
	}

	public static String getSizes(Context context) {
		// Builds newline-separated text, one line per location with its path and a size formatted
		// by Formatter.formatFileSize; each line calls a helper above, so every StatFs query runs
		// again on each call.
		String data = "";
		data += "getSys:" + Formatter.formatFileSize(context, getAll()) + "\n";
		data += "getRootDirectory:"
				+ Environment.getRootDirectory().getPath()
				+ " "
				+ Formatter.formatFileSize(context, getSysStorageSize())
				+ "\n";
		data += "getDataDirectory:"
				+ Environment.getDataDirectory().getPath()
				+ " "
				+ Formatter.formatFileSize(context, getAppStorageSize())
				+ "\n";
		data += "getDownloadCacheDirectory:"
				+ Environment.getDownloadCacheDirectory().getPath()
				+ " "
				+ Formatter.formatFileSize(context,
						getDownloadCacheDirectory()) + "\n";
		data += "getExternalStorageDirectory:"
				+ Environment.getExternalStorageDirectory().getPath()
				+ " "
				+ Formatter.formatFileSize(context,
						getExternalStorageDirectory()) + "\n";
		return data;
	}
}
