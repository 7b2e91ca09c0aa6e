/*
 * Drives the accessory list and detail screens against the stub service, with HomeRun.reset before
 * each test and HomeRun.waitFor to poll for the results of background loads. The list's grid is
 * checked for loading more at its end, its row labels and images, and taps that count a hit and
 * open a shop page. Image reuse in recycled rows and an empty catalogue are also covered. The
 * detail is checked for its HTML, hotline dialog, back button, an unknown id, and a provider that
 * throws. Tests that change shared state put it back: the stub's acc.json in finally,
 * Util.IMAGE_MAP cleared, and the DataFactory provider restored.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DataProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.lenovo.service.tablet.model.ModelAccessoryList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the accessory shop (grid, load-more at its end, taps) and the accessory detail. */
@RunWith(RobolectricTestRunner.class)
public class AccShopTest {
	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
	}

	private static View row(GridView grid, int position) {
		// A new row is built with no view to reuse, so it shows the adapter's data for position
		// whatever the grid has on screen.
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void gridLoadsMoreAtItsEndAndTapsOpenTheShopLink() throws Exception {
		// Cleared so the image map can fill only from this test's own loads.
		Util.IMAGE_MAP.clear();
		ActivityAccList shop = Robolectric.buildActivity(ActivityAccList.class).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.gv_acc_list);
		assertTrue(HomeRun.waitFor(() -> grid.getAdapter() != null));
		// Selecting the last row is what triggers loading more.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		assertTrue(HomeRun.waitFor(() -> grid.getAdapter().getCount() == 12)); // 10 first, 2 more at the end
		assertEquals("收纳包", ((TextView) row(grid, 11).findViewById(R.id.acc_Name)).getText().toString());
		// Row 0's match mark is visible and row 1's is invisible, as the stub data gives.
		assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.acc_match_img).getVisibility());
		assertEquals(View.INVISIBLE, row(grid, 1).findViewById(R.id.acc_match_img).getVisibility());
		// The rows' image loads store each drawable in IMAGE_MAP under its URL.
		assertTrue(HomeRun.waitFor(() -> Util.IMAGE_MAP.containsKey("http://127.0.0.1:18080/files/image/app1.png")));

		// Read before the tap, because HITS is shared and earlier tests may have added to it.
		int hits = stub.ServiceHandler.HITS.getOrDefault("acc/hit 301", 0);
		shadowOf(grid).performItemClick(0);
		// Tapping row 0 opens its shop page by URL and reports one hit to the stub.
		assertEquals(Uri.parse("http://127.0.0.1:18080/files/acc/301.html"), shadowOf(shop).getNextStartedActivity().getData());
		assertEquals(hits + 1, (int) stub.ServiceHandler.HITS.get("acc/hit 301"));
		// 触控笔 has no shop link
		shadowOf(grid).performItemClick(5);
		// No page opens; a toast says there is no information instead.
		assertNull(shadowOf(shop).getNextStartedActivity());
		assertEquals("暂无相关信息", ShadowToast.getTextOfLatestToast());
	}

	/** A row reused for another accessory while its first image still loads shows the second one's image. */
	@Test
	public void reusedRowKeepsItsNewAccessorysImage() throws Exception {
		String first = "http://127.0.0.1:18080/files/image/app1.png";
		Drawable second = new ColorDrawable(Color.BLUE);
		Util.IMAGE_MAP.clear();
		// Both images start cached, so the grid's own rows show them without loading.
		Util.IMAGE_MAP.put(first, new ColorDrawable(Color.RED));
		Util.IMAGE_MAP.put("http://127.0.0.1:18080/files/image/app2.png", second); // the grid's own rows load nothing
		ActivityAccList shop = Robolectric.buildActivity(ActivityAccList.class).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.gv_acc_list);
		assertTrue(HomeRun.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0));
		// Removed so that binding position 0 below has to load the first image in the background.
		Util.IMAGE_MAP.remove(first);
		View row = row(grid, 0); // loads the first image
		// Rebinding the same row to position 1 finds the second image cached and sets it while the
		// load for position 0 is still running.
		grid.getAdapter().getView(1, row, grid); // the second image is at hand
		// Once the first image has arrived, the row must still show the second one.
		assertTrue(HomeRun.waitFor(() -> Util.IMAGE_MAP.containsKey(first)));
		assertSame(second, ((ImageView) row.findViewById(R.id.acc_image)).getDrawable());
		// Cleared so later tests start without these drawables.
		Util.IMAGE_MAP.clear();
	}

	@Test
	public void emptyShopShowsTheMessageAndCloses() throws Exception {
		// The stub serves acc.json from this folder; it is replaced with an empty array and
		// written back in finally.
		File data = new File(stub.ServiceHandler.DIR, "acc.json");
		byte[] saved = Files.readAllBytes(data.toPath());
		try {
			Files.write(data.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
			ActivityAccList shop = Robolectric.buildActivity(ActivityAccList.class).setup().get();
			// An empty list shows no_acc_msg as a toast and finishes the screen.
			assertTrue(HomeRun.waitFor(shop::isFinishing));
			assertEquals(shop.getString(R.string.no_acc_msg), ShadowToast.getTextOfLatestToast());
		} finally {
			Files.write(data.toPath(), saved);
		}
	}

	private static ActivityAccDetail detail(int id) {
		// The extras give the header fields; the id selects which record the detail loads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAccDetail.class).putExtra("id", id)
				.putExtra("name", "快速充电器").putExtra("model", "LP-02").putExtra("om", "已上市").putExtra("price", "99元");
		return Robolectric.buildActivity(ActivityAccDetail.class, intent).setup().get();
	}

	private static String webData(ActivityAccDetail detail, int layout) {
		WebView web = (WebView) ((ViewGroup) detail.findViewById(layout)).getChildAt(0);
		// The WebView is the first child of the given layout; null until loadDataWithBaseURL has
		// been called on it.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void detailShowsTheAccessoryAndItsImageAndBackCloses() throws Exception {
		ActivityAccDetail detail = detail(302);
		assertTrue(HomeRun.waitFor(() -> webData(detail, R.id.acc_detail_layout) != null));
		String html = webData(detail, R.id.acc_detail_layout);
		// Model and price come from the extras; the maker and 5V 2A come from the stub's record
		// for id 302.
		assertTrue(html, html.contains("LP-02") && html.contains("99元") && html.contains("生产厂商：联想") && html.contains("5V 2A"));
		assertTrue(webData(detail, R.id.acc_image_layout).contains("src='http://127.0.0.1:18080/files/image/app2.png'"));
		assertEquals("快速充电器", ((TextView) detail.findViewById(R.id.acc_detail_name)).getText().toString());
		// The call button opens a dialog showing the hotline number.
		detail.findViewById(R.id.btn_acc_call).performClick();
		AlertDialog hotline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("400 0000 000", ((TextView) hotline.findViewById(R.id.phone_number)).getText().toString());
		detail.findViewById(R.id.acc_detail_btn_back).performClick();
		assertTrue(detail.isFinishing());

		// an id the server does not know: the code's message, and the screen closes
		ActivityAccDetail unknown = detail(999);
		// Id 999 has no record, so the screen shows the network message and finishes.
		assertTrue(HomeRun.waitFor(unknown::isFinishing));
		assertEquals("网络连接失败，请重试！", ShadowToast.getTextOfLatestToast());
	}

	/** The data cannot be read (an exception without a message): the list and the detail show the failure and close. */
	@Test
	public void failureWithoutMessageIsShownAndCloses() throws Exception {
		// The current provider is kept and put back in finally, so later tests get the real data.
		IDataProvider provider = DataFactory.getInstance().getDataProvider();
		DataFactory.getInstance().setDataProvider(new DataProvider() {
			@Override
			public ModelAccessoryList getAccList(Context context) {
				// This exception has no message, so the toast shows its class name.
				throw new NullPointerException();
			}

			@Override
			public ModelAccessory getAccInfo(Context context, int id) {
				throw new NullPointerException();
			}
		});
		try {
			ActivityAccList shop = Robolectric.buildActivity(ActivityAccList.class).setup().get();
			assertTrue(HomeRun.waitFor(shop::isFinishing));
			assertEquals("java.lang.NullPointerException", ShadowToast.getTextOfLatestToast());
			ActivityAccDetail detail = detail(302);
			assertTrue(HomeRun.waitFor(detail::isFinishing));
			assertEquals("java.lang.NullPointerException", ShadowToast.getTextOfLatestToast());
		} finally {
			DataFactory.getInstance().setDataProvider(provider);
		}
	}
}
