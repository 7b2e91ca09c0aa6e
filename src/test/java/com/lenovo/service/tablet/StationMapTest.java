/*
 * Opens the station map with a station's name, address and coordinates in the intent. It checks
 * that the map centres on that point, that the marker is drawn there, and that a tap on the marker
 * shows the address as a toast. Native graphics mode makes view.draw write real pixels, so the
 * marker can be compared pixel by pixel.
 */
package com.lenovo.service.tablet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: the station map shows the station's marker at the centre; a tap on it shows its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationMapTest {
	@Test
	public void showsMarkerAndTapShowsItsText() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationMapView.class).putExtra("name", "北京海淀服务站")
				.putExtra("addr", "北京市海淀区中关村大街 1 号").putExtra("la", 39.983).putExtra("lo", 116.316);
		StationMapView map = Robolectric.buildActivity(StationMapView.class, intent).setup().get();
		MapView view = (MapView) map.findViewById(R.id.stationMapView);
		// The map screen shows a dialog while it loads; the checks start only once it is
		// dismissed.
		assertTrue(HomeRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));

		// GeoPoint takes microdegrees, so 39.983 and 116.316 become 39983000 and 116316000, and
		// the projection must put that point exactly at the view's centre.
		Point at = view.getProjection().toPixels(new GeoPoint(39983000, 116316000), null);
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), at);
		Bitmap marker = ((BitmapDrawable) map.getResources().getDrawable(R.drawable.map_marker)).getBitmap();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// The marker's centre pixel is compared half its height above the station point, so the
		// marker must be drawn standing on the point with its bottom centre there.
		int y = at.y - marker.getHeight() / 2;
		assertEquals(marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 2), screen.getPixel(at.x, y));

		long now = SystemClock.uptimeMillis();
		// A down and an up at the same place and time form a tap on the marker itself.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, y, 0));
		assertEquals("北京市海淀区中关村大街 1 号", ShadowToast.getTextOfLatestToast());
	}
}
