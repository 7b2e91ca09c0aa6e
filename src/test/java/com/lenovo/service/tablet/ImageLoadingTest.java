/*
 * Checks that Main's pictures come from the stub server. After a reset with all networks, the test
 * polls until the second recommend tile and the first evaluation tile hold bitmaps 300 pixels wide
 * and the first ad page's picture is 640 wide. It then checks that Util's image cache holds the
 * key app2.png.
 */
package com.lenovo.service.tablet;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.service.tablet.data.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: AsyncImageLoader fetches each image the server names (from the image_base_url setting)
 * and hands the drawable over on the UI thread, where Main and the ad carousel show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
	private static int width(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Any drawable that is not a bitmap, including none at all, gives -1, so a placeholder
		// never passes the width checks.
		return drawable instanceof BitmapDrawable ? drawable.getIntrinsicWidth() : -1;
	}

	@Test
	public void homeImagesArriveFromTheServer() throws Exception {
		HomeRun.reset(Main.USE_NETWORK_ALL);
		Main main = HomeRun.startMain();
		ImageView app = (ImageView) main.findViewById(R.id.recommend_app_2);
		ImageView evaluation = (ImageView) main.findViewById(R.id.evaluation_1);
		ViewPager ads = (ViewPager) main.findViewById(R.id.vp_ad);
		assertTrue(HomeRun.waitFor(() -> width(app) == 300 && width(evaluation) == 300 && ads.getChildCount() > 0
				&& width((ImageView) ((ViewGroup) ads.getChildAt(0)).getChildAt(0)) == 640));
		assertTrue(Util.IMAGE_MAP.containsKey("app2.png"));
	}
}
