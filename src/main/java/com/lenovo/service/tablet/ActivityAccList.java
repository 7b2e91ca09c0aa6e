/*
 * Lists accessories in a grid. LoadingAccListTask loads the first page through the data provider
 * into accList and attaches an AccAdapter. When the grid is scrolled to its end, a background
 * thread fetches more items, then sends LOAD_MORE_ACC to iHandler so the adapter refreshes on the
 * UI thread. The isLoading flag, set before that thread starts and cleared by the handler, blocks
 * a second fetch while one is marked running. Tapping a cell opens the accessory's link in an
 * external viewer and reports the hit, or shows a toast when there is no usable link.
 */
package com.lenovo.service.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.AccAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAccessory;
import com.lenovo.service.tablet.model.ModelAccessoryList;
import com.mobclick.android.MobclickAgent;

public class ActivityAccList extends BaseActivity {

	/**
	 * The message code that the background fetch sends and iHandler handles.
	 */
	private static final int LOAD_MORE_ACC = 1;

	/**
	 * These values are the extra keys that ActivityAccDetail reads.
	 */
	public static final String PARAM_ACC_ID = "id";
	public static final String PARAM_ACC_NAME = "name";
	public static final String PARAM_ACC_MODEL = "model";
	public static final String PARAM_ACC_ON_MARKET = "om";
	public static final String PARAM_ACC_PRICE = "price";
	public static final String PARAM_ACC_IMAGE = "image";

	private GridView gv_acc;
	private ProgressDialog progressDialog;
	private ModelAccessoryList accList;
	private AccAdapter adapter;
	
	/**
	 * It is only read and written on the UI thread, from onScroll and from iHandler, so it needs
	 * no locking.
	 */
	private boolean isLoading;

	private GridView removeGv;
	private ListView removeLv;

	private int rootResID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Requested so that setProgressBarIndeterminateVisibility can show activity while more
		// items load. Like every window feature, it must come before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.acc_list);

		if (!Util.isWifiConnected(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.network_traffic_warning),
					Toast.LENGTH_SHORT).show();
		}

		new MenuUtility(this, true, false).initMenu();

		gv_acc = (GridView) this.findViewById(R.id.gv_acc_list);
		gv_acc.setOnItemClickListener(listener);
		gv_acc.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// 滑到列表末尾时加载更多配件
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScroll fires often. The test is true whenever the last item is visible, for
				// example 12 + 8 >= 20 with 20 items. Checking totalItemCount > 0 skips the empty
				// grid before the adapter is set, and repeated calls are filtered inside
				// loadRemnantListItem.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					loadRemnantListItem();
			}
		});
		setClearParameter(R.id.root_acc_list, null, gv_acc);
		new LoadingAccListTask(this).execute();

	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Nothing happens when Util.CheckNetwork returns false.
			if (Util.CheckNetwork(ActivityAccList.this)) {

				// This assumes grid positions follow the order of accList's list.
				ModelAccessory acc = accList.getAccList().get(position);

				if (acc.getLink() != null && !acc.getLink().trim().equals("")
						&& !acc.getLink().trim().toLowerCase().equals("http://")) {
					Log.e("acc link", acc.getName() + ": " + acc.getLink());
					Uri uri = Uri.parse(acc.getLink());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					try {
						// The hit report runs on the UI thread after the viewer starts. Its
						// exceptions are only printed, so a failed report never blocks the opened
						// link.
						DataFactory
								.getInstance()
								.getDataProvider()
								.hitAccLink(
										ActivityAccList.this,
										accList.getAccList()
												.get(position).getId());
					} catch (SocketNotConnectException e) {
						e.printStackTrace();
					} catch (AbortRequestException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(ActivityAccList.this, "暂无相关信息",
							Toast.LENGTH_SHORT).show();
					Util.SendTrack(ActivityAccList.this, "acc_link",
							"no link " + acc.getName().trim());
				}
			}
		}
	};

	private class LoadingAccListTask extends AsyncTask<String, Void, String> {

		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAccListTask(Context context) {
			this.context = context;

			// As in ActivityAccDetail, the dialog appears when the task is constructed, not when
			// it executes.
			progressDialog = ProgressDialog
					.show(ActivityAccList.this,
							null,
							getResources().getString(
									R.string.acc_list_loading_msg), true);
			progressDialog.setCancelable(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							provider.abortRequest();
							ActivityAccList.this.finish();
						}
					});
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				accList = provider.getAccList(ActivityAccList.this);
			} catch (Exception e) {
				Log.e("loading acc list", e.getLocalizedMessage(), e);
				// Same rule as ActivityAccDetail: this text becomes the toast, and only "abort
				// request" is silent.
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String err) {
			// Once cancelling has finished the screen, this returns early, so the finishing
			// screen's dialog and grid are left alone.
			if(ActivityAccList.this.isFinishing())return;
			progressDialog.dismiss();
			if (err != null) {
				if (!err.equals("abort request")) {
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
					ActivityAccList.this.finish();
				}
			} else {

				// A total size of zero or less means there is nothing to list, so the screen
				// closes after a toast.
				if (accList.getTotalSize() <= 0) {
					Toast.makeText(
							context,
							ActivityAccList.this
									.getString(R.string.no_acc_msg),
							Toast.LENGTH_SHORT).show();
					ActivityAccList.this.finish();

				} else {
					// The adapter is created only here. Later pages reuse it through
					// notifyDataSetChanged.
					adapter = new AccAdapter(accList, context);
					gv_acc.setAdapter(adapter);
				}

				Util.SendTrack(context, "acc_list", null);
			}

			
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadRemnantListItem() {
		// Fetching is skipped before the first page arrives, when the provider reports no more
		// items, or while a fetch is marked running.
		if (accList != null && accList.isHasMore() && !isLoading) {
			isLoading = true;
			setProgressBarIndeterminateVisibility(true);
			new Thread() {
				@Override
				public void run() {
					try {
						DataFactory.getInstance().getDataProvider()
								.getMoreAccInfo(accList);
						// The handler carries the refresh back to the UI thread. The empty info
						// string is not used by the handler.
						notifyDataChange(LOAD_MORE_ACC, "");
					} catch (SocketNotConnectException e) {
						Log.e("activityAccList", e.getLocalizedMessage(), e);
						showError(e.getMessage());
					}
				}
			}.start();
		}
	}

	private void showError(final String err) {
		// called from the loading thread: the toast needs the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void notifyDataChange(int type, String info) {
		Message m = iHandler.obtainMessage();
		m.what = type;
		m.obj = info;
		iHandler.sendMessage(m);
	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and can touch views.
	 */
	private Handler iHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LOAD_MORE_ACC: {

				setProgressBarIndeterminateVisibility(false);
				// Redraws the grid from accList once the background fetch has returned.
				adapter.notifyDataSetChanged();
				isLoading = false;
				break;
			}
			}

			super.handleMessage(msg);

		}
	};

}
