/*
 * Checks the network consent dialog that Main shows on first run. The answer helper starts Main
 * with no stored preferences, sets the dialog's check box and taps one of its buttons. Each test
 * then reads the default shared preferences, which Main writes, and, after an agreement, waits for
 * the home data to appear in the database.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.lenovo.service.tablet.data.DatabaseProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the first-run network consent dialog of Main. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
	/**
	 * This is the default preference file of the application, the same one that Main writes the
	 * USE_NETWORK flags to.
	 */
	private SharedPreferences prefs;
	private Main main;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts Main with nothing stored, sets the check box and taps the button. */
	private void answer(boolean tick, int button) throws Exception {
		// Resetting with no keys leaves nothing stored, so Main must show the dialog.
		HomeRun.reset();
		main = HomeRun.startMain();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.cb_clear_alert)).setChecked(tick);
		dialog.getButton(button).performClick();
		// The looper runs the work that the button click posted before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void agreeWithTickStoresAllThenLoadsHomeData() throws Exception {
		answer(true, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(Main.USE_NETWORK_ALL, false));
		// Agreement starts the home data load; it is finished once the home app list has been
		// cached.
		assertTrue(HomeRun.waitFor(() -> new DatabaseProvider(main).getHomeAppList() != null));
	}

	@Test
	public void agreeWithoutTickStoresThisTimeOnly() throws Exception {
		answer(false, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(Main.USE_NETWORK_THIS_TIME, false));
		// Without the tick, only the one-session flag is stored, so the dialog comes back on the
		// next start.
		assertFalse(prefs.getBoolean(Main.USE_NETWORK_ALL, false));
		assertTrue(HomeRun.waitFor(() -> new DatabaseProvider(main).getHomeAppList() != null));
	}

	@Test
	public void quitClosesTheApp() throws Exception {
		answer(true, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		// Quitting with the box ticked still stores nothing.
		assertFalse(prefs.getBoolean(Main.USE_NETWORK_ALL, false));
	}

	@Test
	public void noDialogOnceAllIsStored() throws Exception {
		HomeRun.reset(Main.USE_NETWORK_ALL);
		HomeRun.startMain();
		// A stored USE_NETWORK_ALL flag means that no dialog is ever created, so the latest dialog
		// is null.
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
