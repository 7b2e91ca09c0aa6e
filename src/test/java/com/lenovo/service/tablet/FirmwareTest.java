/*
 * Tests the firmware check, which is reached from Main's bottom bar and from the test-centre menu.
 * With activity checking on, the app can start an OTA client only if the package manager has one
 * registered; otherwise it asks the server for the model's firmware and shows it in a dialog.
 * dialogTitled polls until the latest alert dialog carries the wanted title and returns it, so the
 * tests can inspect the dialog's last child view.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.model.ModelMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the firmware check from the bottom bar and the test menu: the system OTA clients first,
 * else the server's firmware for the device model.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
		// starting an activity that nothing handles fails, as on a device
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private static AlertDialog dialogTitled(int title) throws Exception {
		// The title resource is resolved to its text, because the dialog's title is compared as a
		// string.
		String text = RuntimeEnvironment.getApplication().getString(title);
		assertTrue(HomeRun.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
				&& text.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()))));
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void anInstalledOtaClientIsStartedFirst() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The OTA activity is registered with a filter for the action and CATEGORY_DEFAULT, since
		// an implicit startActivity only matches filters that carry the default category.
		ComponentName ota = new ComponentName("com.mediatek.ota", "com.mediatek.ota.Client");
		shadowOf(pm).addActivityIfNotPresent(ota);
		IntentFilter filter = new IntentFilter("com.mediatek.intent.GoogleOtaClient");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(ota, filter);
		Main main = HomeRun.startMain();
		main.findViewById(R.id.menu_firmware).performClick();
		// Finding an OTA client means that it is started directly and the server is not asked.
		assertEquals("com.mediatek.intent.GoogleOtaClient", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutOtaClientTheServerFirmwareForTheModelIsShown() throws Exception {
		// With no OTA client registered, the model decides which server firmware is shown.
		ShadowBuild.setModel("Lenovo A606");
		Main main = HomeRun.startMain();
		main.findViewById(R.id.menu_firmware).performClick();
		ViewGroup content = (ViewGroup) shadowOf(dialogTitled(R.string.firmware_version_new_title)).getView();
		// The firmware notes are in a WebView that is the last child of the dialog's view.
		WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The HTML must hold the version, the date and the release notes; it is also the assertion
		// message, so a failure prints it.
		assertTrue(html, html.contains("A606_S115") && html.contains("2014-01-10<") && html.contains("<p>提升系统稳定性。</p>"));
	}

	@Test
	public void testMenuSystemUpgradeSaysNoNewVersionWhenTheFirmwareIsCurrent() throws Exception {
		String display = Build.DISPLAY;
		// Build.DISPLAY is set to a build that counts as current, and the finally block restores
		// it because the static field outlives this test.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "TB-1.0.2");
		try {
			ActivityTestCenter center = Robolectric.buildActivity(ActivityTestCenter.class).setup().get();
			ListView menu = (ListView) center.findViewById(R.id.menu_List);
			for (int i = 0; i < menu.getAdapter().getCount(); i++)
				if ("系统升级".equals(((ModelMenu) menu.getAdapter().getItem(i)).getMenuName()))
					shadowOf(menu).performItemClick(i);
			// This dialog's title reads firmware_version_nonew_msg, and its last child reads
			// firmware_version_nonew_title.
			ViewGroup content = (ViewGroup) shadowOf(dialogTitled(R.string.firmware_version_nonew_msg)).getView();
			TextView text = (TextView) content.getChildAt(content.getChildCount() - 1);
			assertEquals(center.getString(R.string.firmware_version_nonew_title), text.getText().toString());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		}
	}
}
