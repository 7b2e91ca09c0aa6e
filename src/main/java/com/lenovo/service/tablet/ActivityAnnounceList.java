/*
 * Lists announcements and opens ActivityAnnounceDetail for a tapped row. initView wires the item
 * and scroll listeners and starts LoadingAnnounceListTask. That task fetches the list into
 * announceList behind a cancelable progress dialog, builds the adapter, and saves getCurrentMaxID
 * into default shared preferences under Main.ANNOUNCE_READ_ID. Scrolling to the last row calls
 * loadRemnantListItem, which fetches more on a plain thread. It then posts LOAD_MORE_ANNOUNCE to
 * iHandler, so the adapter refresh and the reset of isLoading happen on the UI thread.
 */
package com.lenovo.service.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.AnnounceAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.exception.AbortRequestException;
import com.lenovo.service.tablet.exception.SocketNotConnectException;
import com.lenovo.service.tablet.model.ModelAnnounceList;
import com.mobclick.android.MobclickAgent;

public class ActivityAnnounceList extends BaseActivity {

	private ListView lv_announce;
	private ProgressDialog progressDialog;

	private ModelAnnounceList announceList;
	private AnnounceAdapter adapter;

	private SharedPreferences prefs;

	/**
	 * Message code that iHandler handles once a load-more request succeeds.
	 */
	private static final int LOAD_MORE_ANNOUNCE = 1;
	/**
	 * Set when a load-more thread starts and cleared only by iHandler, so repeated scroll
	 * callbacks at the bottom start at most one fetch at a time.
	 */
	private boolean isLoading;

	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announce_list);
		initView();
	}

	private void initView() {
		new MenuUtility(this, true, false).initMenu();
		lv_announce = (ListView) findViewById(R.id.announce_list_view);
		lv_announce.setOnItemClickListener(listener);
		lv_announce.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible. For example, first 10, visible 5 and total
				// 15 gives 15 >= 15, so it loads. A total of 0 is excluded so an empty list never
				// triggers it.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					loadRemnantListItem();
			}
		});

		// prefs must be set before the task's onPostExecute writes the read marker.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new LoadingAnnounceListTask(this).execute();

	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The extras use the PARAM_ANNOUNCE_* keys that ActivityAnnounceDetail reads in
			// initView.
			if (Util.CheckNetwork(ActivityAnnounceList.this)) {
				Intent intent = new Intent();
				intent.setClass(ActivityAnnounceList.this,
						ActivityAnnounceDetail.class);
				Bundle bundle = new Bundle();
				bundle.putInt(PARAM_ANNOUNCE_ID, announceList.getAnnounceList()
						.get(position).getId());
				bundle.putString(PARAM_ANNOUNCE_TITLE, announceList
						.getAnnounceList().get(position).getTitle());
				bundle.putString(PARAM_ANNOUNCE_TYPE, announceList
						.getAnnounceList().get(position).getType());
				bundle.putString(PARAM_ANNOUNCE_DATE, announceList
						.getAnnounceList().get(position).getTime());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	};

	private class LoadingAnnounceListTask extends
			AsyncTask<String, Void, String> {
		private Context context;
		private IDataProvider provider = DataFactory.getInstance()
				.getDataProvider();

		public LoadingAnnounceListTask(Context context) {
			this.context = context;
			progressDialog = ProgressDialog
					.show(ActivityAnnounceList.this,
							null,
							getResources().getString(
									R.string.announce_list_loading_msg), true);
			// Back cancels but an outside touch does not. Cancelling aborts the provider request
			// and closes the activity.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							provider.abortRequest();
							finish();
						}
					});
		}

		@Override
		protected String doInBackground(String... arg0) {
			String err = "网络连接失败，请确认网络连接正常后重试！";
			try {
				announceList = provider.getAnnounceList(ActivityAnnounceList.this);
				err = null;
			} catch (SocketNotConnectException snce) {
			} catch (AbortRequestException e) {
				err = e.getMessage();
			}
			return err;
		}

		@Override
		protected void onPostExecute(String err) {

			if (!isFinishing()) {
				progressDialog.dismiss();
				if (err != null) {
					// An "abort request" message is skipped because the cancel listener has
					// already closed the activity; any other error is toasted before closing.
					if (!err.equals("abort request")) {
						Toast.makeText(context, err, Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					// An empty result closes the activity, and the read marker is not updated.
					if (announceList.getTotalSize() <= 0) {
						Toast.makeText(context,
								getString(R.string.no_announce_msg),
								Toast.LENGTH_SHORT).show();
						finish();
					} else {
						adapter = new AnnounceAdapter(announceList, context);
						lv_announce.setAdapter(adapter);

						// Stores getCurrentMaxID under Main.ANNOUNCE_READ_ID. commit writes
						// synchronously on the UI thread.
						prefs.edit()
								.putInt(Main.ANNOUNCE_READ_ID,
										announceList.getCurrentMaxID())
								.commit();
					}
					 Util.SendTrack(context, "announce_list", Util.GET_PHONE_MODEL());
				}
			}
		}
	}

	// 加载更多公告
	private void loadRemnantListItem() {
		// Requires a loaded list that reports more items and no fetch in progress. Before the
		// first load announceList is null, so early scroll callbacks do nothing.
		if (announceList != null && announceList.isHasMore() && !isLoading) {
			isLoading = true;
			setProgressBarIndeterminateVisibility(true);
			new Thread() {
				public void run() {
					try {
						// getMoreAnnounceInfo receives the same announceList object that the
						// adapter reads.
						DataFactory.getInstance().getDataProvider()
								.getMoreAnnounceInfo(ActivityAnnounceList.this,
										announceList);
						// Runs on the worker thread, so the result goes through iHandler instead
						// of touching the adapter here.
						notifyDataChange(LOAD_MORE_ANNOUNCE, "");
					} catch (SocketNotConnectException e) {
						// On failure only a toast is shown; no LOAD_MORE_ANNOUNCE message is sent.
						showError(e.getMessage());
					}
				}
			}.start();
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may update views.
	 */
	private Handler iHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_MORE_ANNOUNCE:
				setProgressBarIndeterminateVisibility(false);
				// Makes the list reread announceList after the background fetch.
				adapter.notifyDataSetChanged();
				isLoading = false;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void showError(final String err) {
		// called from the loading thread: the toast needs the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void notifyDataChange(int type, String obj) {
		Message message = iHandler.obtainMessage();
		message.what = type;
		message.obj = obj;
		iHandler.sendMessage(message);
	}

	public static final String PARAM_ANNOUNCE_ID = "id";
	public static final String PARAM_ANNOUNCE_TITLE = "title";
	public static final String PARAM_ANNOUNCE_TYPE = "type";
	public static final String PARAM_ANNOUNCE_DATE = "date";

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
