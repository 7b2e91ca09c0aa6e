/*
 * Exercises self-upgrade, its next-upgrade-date bookkeeping and app install on request against the
 * stub's SUS and APK endpoints. Upgrades are started by push, network-up, boot and date-change
 * broadcasts, and installs by starting AppInstallService. setUp clears the static upgrader, the
 * next date and the installer singletons. It then waits for SUS work left over from an earlier
 * test, because broadcasts reach a shared static worker and background threads. Tests use drain to
 * let UpgradeReceiver's worker handle broadcasts, and poll with startedActivity and stubGot for
 * the install intent or for stub requests counted from seen.
 */
package com.lenovo.lsf.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.lenovo.lsf.push.service.AppInstallService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import stub.UpgradeHandler;

/** Self-upgrade, its date bookkeeping and app install on request, started as Android starts them, against the upgrade stub. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * The stub's APK folder; an app-install download is named by the md5 of this URL plus the file
	 * name.
	 */
	private static final String APK_URL = "http://127.0.0.1:18080/upgrade/apk/";
	private Application app;
	/**
	 * Size of the stub's static request list once setUp has waited, so stubGot and the counts skip
	 * earlier tests' requests.
	 */
	private int seen;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// This and the reflective sets below make each test start with no upgrader, no next date
		// and no cached installer or SIM info.
		UpgradeManager.susUpgrader = null;
		set(UpgradeManager.class, "nextUpgradeDate", 0L);
		set(ApkInstaller.class, "instance", null);
		set(Class.forName("com.lenovo.lsf.sdac.SimCardInfo"), "instance", null);
		// an upgrade that an earlier test's broadcasts started ends first
		for (int i = 0; i < 400 && (susWorking() || drainAndCheck()); i++) {
			// The loop runs while a SUS thread is alive; otherwise it drains the worker and goes
			// on only if that starts one. At most 400 passes of 50 ms, about 20 seconds.
			Thread.sleep(50);
		}
		// Drops activities started earlier, so startedActivity sees only this test's.
		shadowOf(app).clearNextStartedActivities();
		seen = UpgradeHandler.requests.size();
	}

	/**
	 * A push upgrade with version code 1 finds 1.1 on the stub, downloads it to the cache folder,
	 * starts its install and sets the next date a week ahead.
	 */
	@Test
	public void pushUpgradeDownloadsTheNewerVersionAndStartsItsInstall() throws Exception {
		app.sendBroadcast(new Intent("com.lenovo.lsf.intent.PUSH_UPGRADE"));
		Intent install = startedActivity(20000);
		File apk = new File(app.getCacheDir(), "tablet-1.1.apk");
		assertEquals(Uri.fromFile(apk), install.getData());
		assertArrayEquals(data("tablet-1.1.apk"), Files.readAllBytes(apk.toPath()));
		// A timeout of 0 still checks once, which is enough: the download had to follow this
		// query.
		assertTrue(stubGot("sus?PackageName=com.lenovo.service.tablet&VerCode=1&ChannelKey=local", 0));
		// The pending-upgrade flag upgrade_req is stored as 1.
		assertEquals(1, prefs().getInt("upgrade_req", 0));
		// Dates are whole days since the epoch, as today() gives them, so a week on is today() +
		// 7.
		assertEquals(today() + 7, prefs().getLong("lsf_upgradedate", 0));
		// other apps may read the cached APK for its install, but write neither it nor the cache folder
		assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(Files.getPosixFilePermissions(app.getCacheDir().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	/**
	 * With version 2 installed and today as the upgrade date, network-up queries SUS once, is told
	 * it has the latest version, and downloads nothing.
	 */
	@Test
	public void networkUpOnTheUpgradeDateFindsTheCurrentVersionLatestAndDownloadsNothing() throws Exception {
		installed(app.getPackageName(), 2);
		prefs().edit().putLong("lsf_upgradedate", today()).commit();
		app.sendBroadcast(online());
		assertTrue(stubGot("sus?PackageName=com.lenovo.service.tablet&VerCode=2&", 20000));
		// Two seconds in which no install may start.
		assertNull(startedActivity(2000));
		// Exactly one request: the query, with no APK download.
		assertEquals(1, UpgradeHandler.requests.size() - seen);
	}

	/** Before its date, network-up asks only when no push engine is installed or an upgrade is pending. */
	@Test
	public void networkUpBeforeTheUpgradeDateAsksOnlyWithoutThePushEngineOrWithAnUpgradePending() throws Exception {
		// With the push engine installed and no upgrade pending, the first network-up only ends
		// with the date a week ahead and sends no request.
		installed("com.lenovo.leos.pushengine", 1);
		app.sendBroadcast(online());
		drain();
		assertEquals(today() + 7, prefs().getLong("lsf_upgradedate", 0));
		assertEquals(0, UpgradeHandler.requests.size() - seen);
		// Setting upgrade_req makes the next network-up query SUS although the date has not come.
		prefs().edit().putInt("upgrade_req", 1).commit();
		app.sendBroadcast(online());
		assertTrue(stubGot("sus?", 20000));
	}

	@Test
	public void bootResetsTheCheckDayAndADateJumpMovesTheNextUpgradeDate() throws Exception {
		prefs().edit().putLong("lsf_upgradedate", today() + 7).commit();
		// the JVM's clock cannot be moved, so the day of the last date check is moved back instead
		set(UpgradeManager.class, "lastCheckDay", today() - 5);
		// Boot resets the check day, so the date change right after sees no jump, and the five-day
		// gap leaves the date at today() + 7.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		drain();
		assertEquals(today() + 7, prefs().getLong("lsf_upgradedate", 0));
		// the date jumps three days ahead
		set(UpgradeManager.class, "lastCheckDay", today() - 3);
		// Without a boot, a three-day gap since lastCheckDay moves the date by three days: today()
		// + 7 becomes today() + 10.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		drain();
		assertEquals(today() + 10, prefs().getLong("lsf_upgradedate", 0));
	}

	@Test
	public void appInstallDownloadsTheNewerApkFromTheStubAndInstallsIt() throws Exception {
		installed("com.example.reader", 1);
		// Version 2 is offered over installed version 1, without showing anything.
		appInstall("APP_INSTALL", "reader-2.0.apk", "2", false);
		Intent install = startedActivity(20000);
		// App-install downloads go to the files folder, named by the md5 of the full URL plus
		// .apk.
		File apk = new File(app.getFilesDir(), UpgradeTools.md5(APK_URL + "reader-2.0.apk") + ".apk");
		assertEquals(Uri.fromFile(apk), install.getData());
		// The install intent carries the APK MIME type, so the package installer handles it.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(data("reader-2.0.apk"), Files.readAllBytes(apk.toPath()));
	}

	/** A visible install opens the installer on the downloaded file; the version already installed is left alone. */
	@Test
	public void visibleInstallOpensTheInstallerOnTheDownloadAndTheCurrentVersionDownloadsNothing() throws Exception {
		// Version 3 is offered over version 2 with visible set.
		installed("com.example.reader", 2);
		appInstall("ENGINE_UPGRADE", "reader-3.0.apk", "3", true);
		// A visible install shows this toast when the service starts, before the download ends.
		assertEquals("\u4E0B\u8F7D\u4E2D\uFF0C\u8BF7\u7A0D\u540E...", ShadowToast.getTextOfLatestToast());
		Intent install = startedActivity(20000);
		File apk = new File(app.getFilesDir(), UpgradeTools.md5(APK_URL + "reader-3.0.apk") + ".apk");
		assertEquals(Uri.fromFile(apk), install.getData());
		assertTrue(apk.isFile());
		// Offering version 2 while 2 is installed must start no install and add no request, so the
		// count stays at the one download.
		appInstall("APP_INSTALL", "reader-2.0.apk", "2", false);
		assertNull(startedActivity(2000));
		assertEquals(1, UpgradeHandler.requests.size() - seen);
	}

	// helpers

	private void appInstall(String action, String file, String lastVer, boolean visible) {
		// The action suffix picks the kind of request; the extras give the URL, target package,
		// offered version, visibility, active flag and a message id.
		Intent intent = new Intent("com.lenovo.lsf.intent.internal." + action).putExtra("packageName", app.getPackageName())
				.putExtra("url", APK_URL + file).putExtra("packname", "com.example.reader").putExtra("lastver", lastVer)
				.putExtra("visible", visible).putExtra("active", false).putExtra("messagefbid", "m-" + file);
		// The service is created and given one start command directly, as if started with start id
		// 1.
		Robolectric.buildService(AppInstallService.class, intent).create().startCommand(0, 1);
	}

	private void installed(String packageName, int versionCode) {
		// Uses the shadow's own PackageInfo; if none exists, an empty one is installed and read
		// back, so the version is set on the object the package manager holds.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
		if (info == null) {
			info = new PackageInfo();
			info.packageName = packageName;
			shadowOf(app.getPackageManager()).installPackage(info);
			info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
		}
		info.versionCode = versionCode;
	}

	private Intent online() {
		// EXTRA_NO_CONNECTIVITY false marks the network as up.
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

	private SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; this is the file where the code under test keeps its upgrade
		// settings.
		return app.getSharedPreferences(UpgradeManager.settingsFileName, 0);
	}

	private static long today() {
		// Milliseconds divided down to whole UTC days since the epoch; for example 86,400,000 ms
		// gives day 1.
		return System.currentTimeMillis() / 24 / 3600 / 1000;
	}

	private static byte[] data(String file) throws Exception {
		// The expected bytes are the very file the stub serves.
		return Files.readAllBytes(new File(StubServer.DATA, "upgrade/" + file).toPath());
	}

	/** Delivers the broadcasts sent and waits until the upgrade receiver's worker has handled them. */
	private static void drain() throws Exception {
		// Idling delivers queued broadcasts to UpgradeReceiver, which passes them to its worker.
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		// The marker runs after everything already queued on the worker, because a Handler runs
		// its messages in order.
		UpgradeReceiver.worker.getHandler().post(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** True while a SUS query or download runs. */
	private static boolean susWorking() {
		// SUS threads are found by "SUS " in their names, which appear in the toString of the set
		// of live threads.
		return Thread.getAllStackTraces().keySet().toString().contains("SUS ");
	}

	/** Runs what the worker holds (it may start a download): true if SUS then works. */
	private static boolean drainAndCheck() throws Exception {
		// Handling a broadcast may start a SUS thread, so the check follows the drain.
		drain();
		return susWorking();
	}

	/** The next activity the app starts within ms, or null. */
	private Intent startedActivity(long ms) throws Exception {
		// Polls every 50 ms, idling the main looper so activities started from it are recorded; a
		// timeout of 0 still checks once.
		long end = System.nanoTime() / 1000000 + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		return null;
	}

	private boolean stubGot(String part, long ms) throws Exception {
		long end = System.nanoTime() / 1000000 + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Only requests since seen are matched, by prefix.
			for (String r : UpgradeHandler.requests.subList(seen, UpgradeHandler.requests.size())) {
				if (r.startsWith(part)) {
					return true;
				}
			}
			Thread.sleep(50);
		} while (System.nanoTime() / 1000000 < end);
		return false;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
