/*
 * Builds a paging ad banner from stored ads and keeps it moving and up to date. The constructor
 * reads the stored ad list; show() turns each still-valid ad into a ViewPager page and an
 * indicator dot through SlideImageLayout. scroll() starts a scheduler thread that advances
 * currentIndex and posts to handler, which moves the pager on the handler's thread. refresh() also
 * starts LoadingAdListTask, which fetches ads from the network provider and, when they differ from
 * the current list, rewrites the database and rebuilds the pages. Call show() before scroll(),
 * since ScrollTask takes the index modulo the page count, and stop() to end the scheduling.
 */
package com.lenovo.service.tablet.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DatabaseProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the ad carousel, with one ViewPager page and one dot per ad, advancing every 3 seconds.
 * When there are no stored ads, or all of them have expired, it shows one built-in default ad.
 */
public class AdManager {
	private static final String DEFAULT_AD_TITLE = "茄子快传使用指南";
	private static final String DEFAULT_AD_URL = "http://bbs.forum.example/forum.php?mod=viewthread&tid=177645&extra=page%3D2&hmsr=%E4%B9%90%E6%9C%8D%E5%8A%A1App%20-%20%E8%8C%84%E5%AD%90%E5%BF%AB%E4%BC%A0%E4%BD%BF%E7%94%A8%E6%8C%87%E5%8D%97&hmmd=&hmpl=&hmkw=&hmci=";
	private static final int DEFAULT_AD_TYPE = 1;
	private static final int DEFAULT_AD_IMAGE_RES = R.drawable.ad;
	private static final int DEFAULT_AD_ID = 1;
	
	private Activity activity;
	/** 滑动图片集合 */
	private ArrayList<View> adImageViews = null;
	/** 广告图片翻页视图 */
	private ViewPager viewPager = null;
	/** 当前图片的索引号 */
	private int currentIndex = 0;

	private ViewGroup imageCircleView = null;
	/** 圆形点集合 */
	private ImageView[] imageCircleViews = null;
	/** 3s更换一次图片的调度器 */
	private ScheduledExecutorService scheduledExecutorService;
	/** 滑动切换图片视图 */
	private SlideImageLayout slideLayout = null;

	private int viewPagerID;
	private List<ModelAd> adList = null;

	private DatabaseProvider dp;
	private long lastScrollTime;
	private SharedPreferences prefs;

	/**
	 * Bound to the thread that creates the AdManager, which must have a Looper; ScrollTask only
	 * posts here so the pager is never touched from the scheduler thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentIndex);
		}
	};

	/**
	 * viewPageID must name a ViewPager in the activity's current layout; the stored ads are read
	 * synchronously here.
	 */
	public AdManager(Activity activity, int viewPageID) {
		super();
		this.activity = activity;
		viewPagerID = viewPageID;
		this.dp = new DatabaseProvider(activity);
		this.adList = this.dp.getAdList();
		adImageViews = new ArrayList<View>();
		viewPager = (ViewPager) activity.findViewById(viewPagerID);
		viewPager.setOnPageChangeListener(new ImagePageChangeListener());

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	}

	public void show() {
		showAd();
	}

	/**
	 * 功能：自动循环播放图片 参数：无 返回值：无
	 */
	public void scroll() {
		// The first switch comes 3 s after this call; stop() shuts this executor down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每3秒钟切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 3, 3,
				TimeUnit.SECONDS);
	}

	/**
	 * 功能：自动循环播放图片并刷新广告列表 参数：无 返回值：无
	 */
	public void refresh() {
		scroll();

		// Runs alongside the scrolling; pages are rebuilt only if the fetched list differs from
		// the current one.
		new LoadingAdListTask().execute();

	}

	/**
	 * 功能：显示广告信息 参数：无 返回值：无
	 */
	private void showAd() {
		// 当没有广告数据时，使用默认广告信息
		if (adList == null || adList.size() <= 0) {
			// The default ad's image string is empty, so its page is built from the bundled
			// drawable with a null URL instead.
			adList = new ArrayList<ModelAd>();
			ModelAd ad = new ModelAd();
			ad.setTitle(DEFAULT_AD_TITLE);
			ad.setType(DEFAULT_AD_TYPE);
			ad.setId(DEFAULT_AD_ID);
			ad.setUrl(DEFAULT_AD_URL);
			ad.setImage("");
			adList.add(ad);

			// 滑动切换小圆点数目
			imageCircleViews = new ImageView[1];
			// 获取小圆点图片视图的容器view
			imageCircleView = (ViewGroup) activity
					.findViewById(R.id.layout_circle_images);
			// 用于切换图片
			slideLayout = new SlideImageLayout(activity, adList);
			// 设置小圆点图片以及布局大小
			slideLayout.setCircleImageLayout(1);
			// 给图片引入数据
			adImageViews.clear();
			imageCircleView.removeAllViews();
			adImageViews.add(slideLayout.getSlideImageLayout(
					DEFAULT_AD_IMAGE_RES, DEFAULT_AD_TITLE, DEFAULT_AD_TYPE,
					null, DEFAULT_AD_ID));

			imageCircleViews[0] = slideLayout.getCircleImageLayout(0);
			imageCircleView.addView(slideLayout.getLinearLayout(
					imageCircleViews[0], 10, 10));

		} else {
			// 移除已过期的广告
			int i = 0;
			// Removal shifts later items left, so i advances only when nothing was removed: for
			// [expired A, B], i=0 removes A and checks B at index 0 again.
			while (i < adList.size()) {
				try {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					// The expiry must use the yyyy/MM/dd HH:mm:ss pattern; an unparseable date is
					// kept, since the catch falls through to i++.
					Date d = df.parse(adList.get(i).getExpireTime());
					// An ad that expires exactly now counts as expired, because the test is <=.
					if (d.getTime() <= System.currentTimeMillis()) {
						adList.remove(i);
						// 删除后下一项移到当前位置，索引不变
						continue;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				i++;
			}
			// 广告全部过期时，改用默认广告信息
			if (adList.size() <= 0) {
				// The recursive call takes the empty-list branch, installs the default ad and sets
				// the adapter itself, hence the return.
				showAd();
				return;
			}

			// 滑动切换小圆点数目

			imageCircleViews = new ImageView[adList.size()];
			// 获取小圆点图片视图的容器view
			imageCircleView = (ViewGroup) activity
					.findViewById(R.id.layout_circle_images);
			// 用于切换图片
			slideLayout = new SlideImageLayout(activity, adList);
			// 设置小圆点图片以及布局大小
			slideLayout.setCircleImageLayout(adList.size());
			// 给图片引入数据
			adImageViews.clear();
			imageCircleView.removeAllViews();
			// Index i is shared by adList, adImageViews and imageCircleViews, so dot i always
			// belongs to page i.
			for (i = 0; i < adList.size(); i++) {

				adImageViews.add(slideLayout.getSlideImageLayout(adList.get(i)
						.getImage(), adList.get(i).getTitle(), adList.get(i)
						.getType(), adList.get(i).getUrl(), adList.get(i)
						.getId()));

				imageCircleViews[i] = slideLayout.getCircleImageLayout(i);
				imageCircleView.addView(slideLayout.getLinearLayout(
						imageCircleViews[i], 10, 10));
			}

		}
		// A fresh adapter makes the pager drop its old pages and load the rebuilt adImageViews.
		viewPager.setAdapter(new SlideImageAdapter());
	}

	private class SlideImageAdapter extends PagerAdapter {
		/** 获得size */
		@Override
		public int getCount() {
			return adImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own view, matching what instantiateItem returns.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		/** 销毁position位置的界面 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			// The page's key object is its view; adImageViews may already hold a rebuilt list.
			((ViewPager) view).removeView((View) object);
		}

		/** 实例化position位置的界面 */
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(adImageViews.get(position));
			return adImageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * 功能：停止自动播放图片 参数：无 返回值：无
	 */
	public void stop() {
		if (scheduledExecutorService != null
				&& !scheduledExecutorService.isShutdown())
			scheduledExecutorService.shutdown();
	}

	/**
	 * 功能：播放图片任务类 参数：无 返回值：无
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (viewPager) {
				// Skips a tick within 2 s of any page change: a swipe at 10.5 s makes the tick at
				// 12 s see 1.5 s elapsed and wait, so the tick at 15 s advances.
				if (System.currentTimeMillis() - lastScrollTime > 2000) {
					// Wraps around: with 3 pages, index 2 becomes 0.
					currentIndex = (currentIndex + 1) % adImageViews.size();
					handler.obtainMessage().sendToTarget();
				}
			}
		}
	}

	/**
	 * 功能：播放图片滑动监听器 参数：无 返回值：无
	 */
	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		/** 页面跳转完后调用 */
		public void onPageSelected(int index) {
			// Fires for both automatic and manual changes, so currentIndex stays in step with
			// swipes.
			currentIndex = index;
			// 记录图片信息
			slideLayout.setPageIndex(currentIndex);
			// 改变小圆点图片
			for (int i = 0; i < imageCircleViews.length; i++) {
				imageCircleViews[currentIndex]
						.setBackgroundResource(R.drawable.dot_selected);
				// 不是当前图片的小圆点图片设置为normal,类似于单选框
				if (currentIndex != i) {
					imageCircleViews[i]
							.setBackgroundResource(R.drawable.dot_none);
				}
			}
			// Read by ScrollTask to hold off auto-scrolling after this change.
			lastScrollTime = System.currentTimeMillis();
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/** 滑动状态改变 */
		public void onPageScrollStateChanged(int state) {
		}
	}

	private class LoadingAdListTask extends AsyncTask<String, Void, String> {
		private List<ModelAd> newAdList;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		protected String doInBackground(String... args) {
			// This message stays if SocketNotConnectException is thrown; other exceptions replace
			// it with their own message, and success sets it to null.
			String errMessage = "网络连接失败，请确认网络连接正常后重试！";
			try {
				newAdList = this.provider.getAdListByModel(activity);
				errMessage = null;
			} catch (SocketNotConnectException e) {
			} catch (Exception e) {
				errMessage = e.getMessage();
			}
			return errMessage;
		}

		protected void onPostExecute(String result) {

			// A failed, empty or unchanged fetch leaves both the stored ads and the pages as they
			// are.
			if (newAdList == null || newAdList.size() <= 0
					|| !isAdListUpdated(adList, newAdList)) {
				return;
			}
			// Stored rows are replaced wholesale, in the fetched order, so the next construction
			// reads the new list.
			dp.deleteAd();

			for (int i = 0; i < newAdList.size(); i++) {
				dp.addAd(newAdList.get(i));
			}
			if (adList != null) {
				adList.clear();
			}

			adList = newAdList;

			try {
				// Pages are not rebuilt for an activity that is already closing.
				if (!activity.isFinishing()) {
					showAd();
				}
			} catch (NullPointerException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: the same ads in another order count as updated, since items are compared
	 * position by position with ModelAd.equals. adList has already lost its expired ads, or holds
	 * only the default ad, so a fetch that still includes expired entries can differ from it by
	 * size alone.
	 */
	private boolean isAdListUpdated(List<ModelAd> oldAdList,
			List<ModelAd> newAdList) {
		boolean updated = false;
		if (oldAdList == null && newAdList != null) {
			updated = true;
		} else {// 逐项比较新旧广告列表
			if (oldAdList.size() != newAdList.size()) {
				updated = true;
			} else {
				int size = oldAdList.size();
				int modifiedItems = 0;
				for (int i = 0; i < size; i++) {
					if (!(oldAdList.get(i).equals(newAdList.get(i)))) {
						modifiedItems++;
					}
				}

				if (modifiedItems > 0) {
					updated = true;
				}
			}
		}
		return updated;
	}
}
