/*
 * Tests the hardware-test grid of ActivityHardware. setUp gives the shadow camera service a back
 * camera with id 0 and a front camera with id 1. open builds the screen from its explicit intent,
 * and tap clicks a tile by name and returns the next started intent, or null when the tile started
 * nothing. The class resets Util.lastClickTime before taps that must count, because Util ignores
 * taps that come too close together.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.GridView;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelHardwareTestItem;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the hardware-test grid ActivityHardware, started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class HardwareTest {
	private ActivityHardware hardware;
	private GridView grid;

	@Before
	public void setUp() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Id 0 is the default facing, which is back; only the front camera's facing is set.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	private void open() {
		hardware = Robolectric.buildActivity(ActivityHardware.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHardware.class)).setup().get();
		grid = (GridView) hardware.findViewById(R.id.gv_hardware);
	}

	/** Taps the tile of that name; returns the activity it started, if any. */
	private Intent tap(String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((ModelHardwareTestItem) grid.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(grid).performItemClick(i);
		return shadowOf(hardware).getNextStartedActivity();
	}

	@Test
	public void eachTileStartsItsTestAndExitCloses() {
		open();
		Map<String, Class<?>> screens = new HashMap<String, Class<?>>();
		screens.put("后置摄像头", ActivityBackCameraTest.class);
		screens.put("前置摄像头", ActivityFormCameraTest.class);
		screens.put("电池充电", ActivityBatteryChargingTest.class);
		// There are twelve tiles: three of them start their own screen, and the rest open a dialog
		// whose title begins with the tile's name.
		assertEquals(12, grid.getAdapter().getCount());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String name = ((ModelHardwareTestItem) grid.getAdapter().getItem(i)).getName();
			// The dialog from before the tap is kept so that the test can show the tap opened a
			// new one.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// Clearing the last click time keeps the quick taps of this loop from being dropped as
			// double taps.
			Util.lastClickTime = 0;
			Intent started = tap(name);
			if (screens.containsKey(name)) {
				assertEquals(name, screens.get(name).getName(), started.getComponent().getClassName());
			} else {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertNotSame(name, before, dialog);
				assertTrue(name, shadowOf(dialog).getTitle().toString().startsWith(name));
				// The dialog is dismissed so that it is not mistaken for the next tile's dialog.
				dialog.dismiss();
			}
		}
		hardware.findViewById(R.id.btn_exit_hardware_test).performClick();
		assertTrue(hardware.isFinishing());
	}

	/** A second tap within 800 ms starts nothing; model S2005A-H has its own back-camera screen. */
	@Test
	public void doubleTapStartsOnceAndS2005AHasItsOwnBackCameraScreen() throws Exception {
		// The model is set before open so that the grid picks the model-specific back-camera
		// screen.
		ShadowBuild.setModel("S2005A-H");
		open();
		Util.lastClickTime = 0;
		assertEquals(ActivityBackCameraTestFor2005.class.getName(), tap("后置摄像头").getComponent().getClassName());
		Thread.sleep(100); // the second tap 100 ms later: Util reads the wall clock, and taps in one millisecond count as apart
		// The second tap comes only 100 ms after the first, so the guard drops it and nothing
		// starts.
		assertNull(tap("电池充电"));
	}
}
