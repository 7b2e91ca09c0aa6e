/*
 * Searches stations by choosing a province position in the spinner and typing a city, and checks
 * the listed rows. It also checks that the province position and the trimmed city come back on the
 * next opening, and that the province drop-down's rows contrast with its background. Further tests
 * cover the hint for empty input, the message for no match and the toast for a failing provider.
 * The open and search helpers are also used by StationLocateTest.
 */
package com.lenovo.service.tablet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DataProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.model.ModelStation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job: the station search by province and city, with the choice kept for the next visit. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	static ActivityStation open() {
		// Builds the station activity and runs it through its whole start-up, so its saved choice
		// is already applied to the inputs.
		return Robolectric.buildActivity(ActivityStation.class).setup().get();
	}

	/**
	 * Sets both inputs and clicks search, returning the list view; its adapter stays null until
	 * results arrive, so callers wait for it.
	 */
	static ListView search(ActivityStation station, int province, String city) {
		((Spinner) station.findViewById(R.id.sp_search_province)).setSelection(province);
		((EditText) station.findViewById(R.id.et_search_city_word)).setText(city);
		station.findViewById(R.id.btn_station_search).performClick();
		return (ListView) station.findViewById(R.id.station_list_view);
	}

	@Test
	public void listsStationsOfProvinceAndCityAndKeepsTheChoice() throws Exception {
		// Province position 8; the city has a space on each side, and the value kept for the next
		// visit, checked below, is trimmed.
		ListView list = search(open(), 8, " 上海 "); // 上海
		assertTrue(HomeRun.waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getAdapter().getCount());
		// A station row's text is its full name, a newline, then its labelled address.
		assertEquals("上海徐汇服务站\n地址：上海市徐汇区漕溪北路 3 号", list.getAdapter().getItem(0).toString());

		ActivityStation next = open();
		assertEquals(8, ((Spinner) next.findViewById(R.id.sp_search_province)).getSelectedItemPosition());
		assertEquals("上海", ((EditText) next.findViewById(R.id.et_search_city_word)).getText().toString());
		// the province list's white rows read on the drop-down's background
		Spinner province = (Spinner) next.findViewById(R.id.sp_search_province);
		TextView row = (TextView) province.getAdapter().getDropDownView(0, null, province).findViewById(android.R.id.text1);
		// The popup background is a plain colour, so its luminance can be read directly and
		// compared with the row's text colour.
		float background = Color.luminance(((ColorDrawable) province.getPopupBackground()).getColor());
		// Luminance runs from 0 to 1, so a gap of over 0.5 means light text on a dark background
		// or the reverse.
		assertTrue(Math.abs(background - Color.luminance(row.getCurrentTextColor())) > 0.5);
	}

	@Test
	public void emptyChoiceShowsHintAndNoMatchShowsMessage() throws Exception {
		ActivityStation station = open();
		// INVALID_POSITION means no province is chosen; together with an empty city, the search
		// stops at the hint toast.
		ListView list = search(station, AdapterView.INVALID_POSITION, "");
		assertEquals(station.getString(R.string.station_empty_input_hint), ShadowToast.getTextOfLatestToast());

		search(station, 0, "海淀"); // 北京 has no station whose city is 海淀
		assertTrue(HomeRun.waitFor(() -> "找不到相关服务网点！".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(list.getAdapter());
		// A search that matched nothing stores no city for the next visit.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(station).getString("city", ""));
	}

	@Test
	public void failureWithoutMessageIsShown() throws Exception {
		IDataProvider provider = DataFactory.getInstance().getDataProvider();
		// The provider is swapped on the shared factory, so the finally block must restore it for
		// the other tests.
		DataFactory.getInstance().setDataProvider(new DataProvider() {
			@Override
			public List<ModelStation> getStationInfo(Context context, String province, String city) {
				throw new NullPointerException();
			}
		});
		try {
			ActivityStation station = open();
			ListView list = search(station, 8, "上海");
			assertTrue(HomeRun.waitFor(() -> "java.lang.NullPointerException".equals(ShadowToast.getTextOfLatestToast())));
			assertNull(list.getAdapter());
			// A failed search keeps no city either; only a search that returned stations saves the
			// choice.
			assertEquals("", PreferenceManager.getDefaultSharedPreferences(station).getString("city", ""));
		} finally {
			DataFactory.getInstance().setDataProvider(provider);
		}
	}
}
