/*
 * Tests the performance screen using device figures set in setUp. Its AsyncTask work is held on a
 * PausedExecutorService, so nothing runs in the background until settle runs it. open reaches the
 * screen through the test centre's menu, builds it from the started intent and settles; text, bar,
 * openList and close read the views and drive the dialogs. Tests then change the shadowed state,
 * move the main looper's clock and settle again. This exposes the one-second refresh, the
 * package-removal receiver and the firmware mark.
 */
package com.lenovo.service.tablet;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.service.tablet.model.ModelAppInfo;
import com.lenovo.service.tablet.model.ModelMenu;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the performance screen ActivitySoftware, opened from the test menu's "性能检测". Device
 * figures come from shadows: 2 GB RAM with 1 GB free, a data partition 75% used, an SD card 25%
 * used, one system and one third-party package besides the app itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareTest {
	/**
	 * Stat figures are counted in blocks; multiplying by this size gives the byte counts the
	 * screen formats.
	 */
	private static final long BLOCK = ShadowStatFs.BLOCK_SIZE;
	private final PausedExecutorService background = new PausedExecutorService();
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<ActivitySoftware> controller;
	private ActivitySoftware software;

	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
		// Every AsyncTask now queues on background instead of running.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2L << 30 is 2 GiB in total and 1L << 30 is 1 GiB free, which gives the RAM bar 50.
		memory.totalMem = 2L << 30;
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Data partition: 4,000,000 blocks with 1,000,000 free is 75% used, the pb_rom value.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000000, 1000000, 1000000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// SD card: 2,000,000 blocks with 1,500,000 free is 25% used, the pb_sd value.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1500000);
		for (String name : new String[] { "com.example.settings", "com.example.game" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			// Only the settings package gets FLAG_SYSTEM; that flag decides which count and which
			// list each package falls into.
			info.applicationInfo.flags = name.endsWith("settings") ? ApplicationInfo.FLAG_SYSTEM : 0;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	/** Runs the queued background tasks and what they post to the main thread, until none is left. */
	private void settle() {
		// Each round runs the queued tasks and then their main-thread results, which may queue
		// more tasks; the method returns once a round leaves none, or after ten rounds either way.
		for (int i = 0; i < 10; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (!background.hasQueuedTasks())
				return;
		}
	}

	/** Opens the screen from the test centre's left menu and lets its loading finish. */
	private void open() {
		ActivityTestCenter center = Robolectric.buildActivity(ActivityTestCenter.class).setup().get();
		ListView menu = (ListView) center.findViewById(R.id.menu_List);
		// performItemClick goes through the list's own click handling, as a user tap would.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if ("性能检测".equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()))
				shadowOf(menu).performItemClick(i);
		// The screen is built from the intent the menu started, so it gets whatever extras the
		// menu put in.
		controller = Robolectric.buildActivity(ActivitySoftware.class, shadowOf(center).getNextStartedActivity()).setup();
		software = controller.get();
		settle();
	}

	private String text(int id) {
		return ((TextView) software.findViewById(id)).getText().toString();
	}

	private int bar(int id) {
		return ((ProgressBar) software.findViewById(id)).getProgress();
	}

	private ListView openList(int id) {
		software.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The list is read from the newest dialog, which is the one the click just opened.
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.app_list_view);
	}

	/** Taps the dialog's close button. */
	private void close(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsRefreshesAndListsAppsToUninstall() throws Exception {
		ShadowBuild.setModel("Lenovo A360");
		open();
		assertEquals("A360", text(R.id.tv_model)); // shown without the maker
		assertEquals(Build.VERSION.RELEASE, text(R.id.tv_android_version));
		assertEquals("1.00GHz", text(R.id.tv_cpu_freq)); // the model's entry in the code's table
		assertEquals("运行内存总量:" + Formatter.formatFileSize(app, 2L << 30), text(R.id.tv_ram_total));
		assertEquals("可用:" + Formatter.formatFileSize(app, BLOCK * 1000000), text(R.id.tv_rom_avail));
		assertEquals("存储空间:" + Formatter.formatFileSize(app, BLOCK * 2000000), text(R.id.tv_sd_total));
		assertEquals(50, bar(R.id.pb_ram));
		assertEquals(75, bar(R.id.pb_rom));
		assertEquals(25, bar(R.id.pb_sd));
		assertEquals("1", text(R.id.tv_sys_app_number));
		assertEquals("2", text(R.id.tv_other_app_number)); // the game and this app
		// the server's firmware for the model is not the device's
		assertEquals(View.VISIBLE, software.findViewById(R.id.new_firmware).getVisibility());

		// the figures are refreshed every second while the screen shows, not while it is paused
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000000, 2000000, 2000000);
		// The data partition now has 2,000,000 of 4,000,000 blocks free, so a refresh would show
		// 50; a second of clock while paused must still leave 75.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals(75, bar(R.id.pb_rom));
		// After resume, one second is enough for a refresh to show the new 50.
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
		assertEquals(50, bar(R.id.pb_rom));

		software.findViewById(R.id.tv_cpu_freq).performClick();
		AlertDialog cpu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.00GHz", ((TextView) cpu.findViewById(R.id.tv_cpu_max_freq)).getText().toString());
		close(cpu);

		ListView system = openList(R.id.tv_sys_app_number);
		assertEquals("com.example.settings", ((ModelAppInfo) system.getAdapter().getItem(0)).getPackageName());
		ArrayList<View> words = new ArrayList<View>();
		system.getChildAt(0).findViewsWithText(words, "卸载", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(words.isEmpty()); // no uninstall button for a system app, and no 卸载 word
		close(ShadowAlertDialog.getLatestAlertDialog());

		ListView others = openList(R.id.tv_other_app_number);
		int game = 0;
		// The game's position is searched for because this test does not fix the order of the
		// list.
		while (!"com.example.game".equals(((ModelAppInfo) others.getAdapter().getItem(game)).getPackageName()))
			game++;
		others.getChildAt(game).findViewById(R.id.btn_app_uninstall).performClick();
		// The uninstall is started for a result, so it is read with
		// getNextStartedActivityForResult.
		Intent uninstall = shadowOf(software).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game", uninstall.getDataString());

		// the system uninstalls the game and says so: count and open list follow
		shadowOf(app.getPackageManager()).removePackage("com.example.game");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertEquals("1", text(R.id.tv_other_app_number));
		// The open dialog's adapter drops the game too, leaving only this app.
		assertEquals(1, others.getAdapter().getCount());
	}

	/** Once the screen is closed its refresh timer stops and package removals reach it no more. */
	@Test
	public void closedScreenStopsItsTimerAndReceiver() throws Exception {
		open();
		// Taking the screen through pause, stop and destroy must cancel everything it scheduled.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// getNextScheduledTaskTime is zero only when nothing is left scheduled on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
		shadowOf(Looper.getMainLooper()).idle();
		// A package removal after destroy must queue no background reload.
		assertFalse(background.hasQueuedTasks());
	}

	/**
	 * The new-firmware mark stays hidden when the server's version for the model is the device's,
	 * and for CHITA or INNOVATION builds, which are not looked up.
	 */
	@Test
	public void firmwareMarkHiddenForSameVersionAndChitaBuilds() throws Exception {
		ShadowBuild.setModel("Lenovo A606");
		// The display string supplies the build's version and kind.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "A606_S115");
		open();
		assertEquals(View.INVISIBLE, software.findViewById(R.id.new_firmware).getVisibility());
		// The version part now differs from the first run, so the mark stays hidden only because
		// INNOVATION builds are not looked up.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "A606_S114_innovation");
		open();
		assertEquals(View.INVISIBLE, software.findViewById(R.id.new_firmware).getVisibility());
	}
}
