/*
 * Drives the nearby-station screen with a canned position and address, and checks three outcomes.
 * The stations of the located city are listed nearest first, a provider that throws leaves the
 * list empty with a toast, and with no position the timeout offers the manual search. The geocoder
 * inside the screen's location client is reached by reflection and fed one address. The fix is
 * pushed through the shadow location manager, and the data provider is swapped on a shared factory
 * and must be restored.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DataProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.model.ModelStation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the nearby stations, found from the device's position and sorted by distance. */
@RunWith(RobolectricTestRunner.class)
public class StationLBSTest {
	/**
	 * Shadow of the system location manager, taken fresh in setUp; tests wait for the screen's
	 * listener on it and push the fix through it.
	 */
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Opens the screen, and the device is found in Beijing. */
	private ActivityStationLBS locateInBeijing() throws Exception {
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("北京市");
		address.setLocality("北京市");
		ActivityStationLBS lbs = Robolectric.buildActivity(ActivityStationLBS.class).setup().get();
		// Neither field is public, so reflection reaches the client held by the screen and then
		// the geocoder the client resolves positions with.
		Field client = ActivityStationLBS.class.getDeclaredField("mLocClient"), geocoder = LocationClient.class.getDeclaredField("geocoder");
		client.setAccessible(true);
		geocoder.setAccessible(true);
		// Whatever position is asked, the geocoder returns this one address, so the province and
		// the city both resolve to the same city.
		shadowOf((Geocoder) geocoder.get(client.get(lbs))).setFromLocation(Arrays.asList(address)); // the device's geocoder
		// The fix is sent only after the screen has registered a listener; sent earlier, it would
		// reach no one and the list would never fill.
		assertTrue(HomeRun.waitFor(() -> !locations.getLocationUpdateListeners().isEmpty()));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.91); // beside the 朝阳 station, 14 km from the 海淀 one
		fix.setLongitude(116.45);
		locations.simulateLocation(fix);
		return lbs;
	}

	@Test
	public void listsStationsOfTheLocatedCityNearestFirst() throws Exception {
		ActivityStationLBS lbs = locateInBeijing();
		ListView list = (ListView) lbs.findViewById(R.id.station_lbs_list_view);
		assertTrue(HomeRun.waitFor(() -> list.getAdapter() != null));
		// Only the located city's two stations are listed, and the fix's position decides their
		// order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("北京朝阳服务站", ((ModelStation) list.getAdapter().getItem(0)).getFullName());
		assertEquals("北京海淀服务站", ((ModelStation) list.getAdapter().getItem(1)).getFullName());
		// Every dialog shown during the run, such as the locating and searching ones, must have
		// been dismissed by the time the list has filled.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing()); // neither the location nor the search dialog stays
	}

	@Test
	public void failureWithoutMessageIsShown() throws Exception {
		IDataProvider provider = DataFactory.getInstance().getDataProvider();
		// The provider lives on the shared DataFactory instance, so the finally block puts the old
		// one back or later tests in the same run would get the throwing one.
		DataFactory.getInstance().setDataProvider(new DataProvider() {
			@Override
			public List<ModelStation> getStationInfo(Context context, String province, String city) {
				throw new NullPointerException();
			}
		});
		try {
			ActivityStationLBS lbs = locateInBeijing();
			// A NullPointerException built with no message still yields a toast, which then holds
			// the exception's class name; no adapter is ever set on the list.
			assertTrue(HomeRun.waitFor(() -> "java.lang.NullPointerException".equals(ShadowToast.getTextOfLatestToast())));
			assertNull(((ListView) lbs.findViewById(R.id.station_lbs_list_view)).getAdapter());
		} finally {
			DataFactory.getInstance().setDataProvider(provider);
		}
	}

	@Test
	public void withoutPositionTheTimeoutOffersTheSearch() throws Exception {
		ActivityStationLBS lbs = Robolectric.buildActivity(ActivityStationLBS.class).setup().get();
		// Moving the main looper 20 s with no fix lets the screen's location timeout fire, and the
		// latest dialog is then its offer of the manual search.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		((AlertDialog) offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the offer starts the station search and finishes the nearby screen.
		assertEquals(ActivityStation.class.getName(), shadowOf(lbs).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lbs.isFinishing());
	}
}
