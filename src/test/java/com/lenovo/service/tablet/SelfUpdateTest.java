/*
 * Checks the About screen and the app's self-update against the stub server, with
 * ShadowApkFileData in place. Each test first marks the installed package as version 0.9,
 * versionCode 0, with a chosen signing certificate. It then triggers the version check from
 * About's first row or from Main's start, and taps download in the new-version dialog. With a
 * matching signer, the saved file is opened by an install intent. A foreign signer, an up-to-date
 * version code or a broken transfer each end without one. A local HttpServer supplies the
 * downloads with no length and the broken ones.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.app.LeServiceApplication;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelApkVersion;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs: About (version, about.html, its list) and self-update from About's first row and from Main on start. The stub serves version 1.0
 * (stubs/server/data/files/apk/LeService-1.0.apk, signed with the key of LeService-signing.cer);
 * the device holds version 0.9 of the app, signed as the test says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkFileData.class)
public class SelfUpdateTest {
	/**
	 * This is the file the stub serves as version 1.0; saved copies are compared with it byte for
	 * byte or by length.
	 */
	private static final File APK = new File(stub.FilesHandler.DIR, "apk/LeService-1.0.apk");

	/** The installed app: version 0.9, signed with the given certificate. */
	private static void installOldVersionSignedWith(byte[] certificate) throws Exception {
		HomeRun.reset();
		Context app = RuntimeEnvironment.getApplication();
		// The mutable package info is what PackageManager hands back to the app, so changes made
		// here are what the update check reads.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// versionCode 0 is low enough for an update to be offered; a later test raises it to 1,
		// and then no update is offered.
		installed.versionCode = 0;
		installed.versionName = "0.9";
		installed.signatures = new Signature[] { new Signature(certificate) };
	}

	private static byte[] stubCertificate() throws Exception {
		return Files.readAllBytes(new File(stub.FilesHandler.DIR, "apk/LeService-signing.cer").toPath());
	}

	/** Waits for the new-version dialog and taps its download button. */
	private static void download() throws Exception {
		// The title carries the offered version name, so the wait also checks that the server
		// offers 1.0.
		assertTrue(HomeRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
				&& "发现新的版本（1.0）".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString())));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static ActivityAbout checkFromAbout() throws Exception {
		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		shadowOf((ListView) about.findViewById(R.id.about_list)).performItemClick(0);
		return about;
	}

	@Test
	public void aboutDownloadsTheNewVersionChecksItsSignatureAndStartsTheInstall() throws Exception {
		installOldVersionSignedWith(stubCertificate());
		ActivityAbout about = checkFromAbout();
		assertEquals("0.9", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		assertEquals("file:///android_asset/about.html", shadowOf(about.webView).getLastLoadedUrl());
		assertEquals("检查更新", ((ListView) about.findViewById(R.id.about_list)).getAdapter().getItem(0));
		download();
		NotificationManager nm = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
		// the progress notification is shown at the tap and cancelled once the download is done
		for (int i = 0; i < 20 && shadowOf(nm).getNotification(2) == null; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(shadowOf(nm).getNotification(2));

		// With external storage not mounted, the APK is saved under the app's files directory; the
		// next test mounts storage and expects the external directory instead.
		File saved = new File(about.getFilesDir(), "LeService.apk");
		assertTrue(HomeRun.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null));
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Arrays.equals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void mainOffersTheUpdateOnStartAndInstallsFromExternalStorage() throws Exception {
		installOldVersionSignedWith(stubCertificate());
		// reset runs again, after installOldVersionSignedWith, to turn network use on; the package
		// info set before is left as it was.
		HomeRun.reset(Main.USE_NETWORK_ALL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = HomeRun.startMain();
		download();
		assertTrue(HomeRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		File saved = new File(Environment.getExternalStorageDirectory(), "LeService.apk");
		assertEquals(Uri.fromFile(saved), shadowOf(main).getNextStartedActivity().getData());
		assertEquals(APK.length(), saved.length());
	}

	/** The checks before the install: a foreign signature, and no newer version on the server. */
	@Test
	public void noInstallForAnotherSignerAndNoOfferWhenUpToDate() throws Exception {
		// The installed app gets a certificate different from the stub's, so the signer of the
		// downloaded file does not match.
		installOldVersionSignedWith(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x00 });
		ActivityAbout about = checkFromAbout();
		download();
		LeServiceApplication app = (LeServiceApplication) about.getApplication();
		// isUpdating going false marks the download and check as ended; no install intent may have
		// been started by then.
		assertTrue(HomeRun.waitFor(() -> !app.isUpdating()));
		assertNull(shadowOf(about).getNextStartedActivity());
		// the file itself was fine: Android reads its signer, which is not the app's
		String saved = new File(about.getFilesDir(), "LeService.apk").getPath();
		// One signature read from the archive shows that it parsed as a signed package.
		assertEquals(1, about.getPackageManager().getPackageArchiveInfo(saved, PackageManager.GET_SIGNATURES).signatures.length);

		Context context = RuntimeEnvironment.getApplication();
		// Raising versionCode to 1 is enough for the check to report that the app is current
		// instead of offering 1.0.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 1;
		checkFromAbout();
		assertTrue(HomeRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
				&& "版本更新".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString())));
		assertEquals("您使用的是最新的乐服务版本！", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	/** The install's chmod runs through Util.exec: a command with a long output ends and returns it whole. */
	@Test
	public void execReturnsALongOutputWhole() throws Exception {
		File output = File.createTempFile("output", ".txt");
		// 1 << 20 zero bytes is far more than a pipe buffer commonly holds, so the command only
		// ends if exec reads its output while it runs.
		Files.write(output.toPath(), new byte[1 << 20]);
		String[] result = new String[1];
		// The call runs on a daemon thread that is joined for at most 10 s; a hanging exec leaves
		// result[0] null, the assertion sees -1, and the test does not block.
		Thread run = new Thread(() -> result[0] = Util.exec(new String[] { "cat", output.getPath() }));
		run.setDaemon(true);
		run.start();
		run.join(10000);
		assertEquals(1 + (1 << 20), result[0] == null ? -1 : result[0].length()); // empty stderr, '\n', the file
		output.delete();
	}

	/** Checks from About, and downloads the offered version from the given address. */
	private static ActivityAbout downloadFrom(String link) throws Exception {
		ActivityAbout about = checkFromAbout();
		Field version = ActivityAbout.class.getDeclaredField("apkVersion");
		version.setAccessible(true);
		// apkVersion is filled by the check; its link is replaced before the download button is
		// tapped, so the download goes to the given host.
		assertTrue(HomeRun.waitFor(() -> version.get(about) != null));
		((ModelApkVersion) version.get(about)).setLink(link);
		download();
		return about;
	}

	/** A download host that sends the update without its length, or breaks off halfway. */
	@Test
	public void updateSentWithoutLengthInstallsAndABrokenDownloadEndsItsNotice() throws Exception {
		installOldVersionSignedWith(stubCertificate());
		byte[] apk = Files.readAllBytes(APK.toPath());
		// Port 0 lets the system pick a free port, which is read back below to build the base
		// address.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/chunked.apk", exchange -> {
			// A length of 0 makes the JDK server use chunked encoding, so the client gets no
			// Content-Length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		host.createContext("/broken.apk", exchange -> {
			// The full length is declared, but only half the bytes are written before close, so
			// the client sees the stream end early.
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, apk.length / 2);
			exchange.close();
		});
		host.start();
		try {
			String base = "http://127.0.0.1:" + host.getAddress().getPort();
			ActivityAbout about = downloadFrom(base + "/chunked.apk");
			assertTrue(HomeRun.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null));
			assertEquals("application/vnd.android.package-archive", shadowOf(about).getNextStartedActivity().getType());
			assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(about.getFilesDir(), "LeService.apk").toPath())));

			ActivityAbout broken = downloadFrom(base + "/broken.apk");
			NotificationManager nm = (NotificationManager) broken.getSystemService(Context.NOTIFICATION_SERVICE);
			for (int i = 0; i < 20 && shadowOf(nm).getNotification(2) == null; i++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			assertNotNull(shadowOf(nm).getNotification(2));
			// The progress notice must be removed once the transfer breaks, and no install may
			// start.
			assertTrue(HomeRun.waitFor(() -> shadowOf(nm).getNotification(2) == null));
			assertNull(shadowOf(broken).getNextStartedActivity());
		} finally {
			// Stopping with no delay in finally frees the port even when an assertion fails.
			host.stop(0);
		}
	}
}
