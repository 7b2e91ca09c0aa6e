/*
 * Base activity that keeps at most one progress dialog. On destroy it walks a registered view
 * tree, plus an optional list and grid, to detach background drawables from their views before the
 * activity goes away. Subclasses call setClearParameter during creation to name what gets walked.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

/**
 * 所有界面的基类：共用的进度对话框，以及界面销毁时释放图片
 */
public class BaseActivity extends Activity {
	private ProgressDialog progressDialog;
	private int rootViewId;
	private ListView listView;
	private GridView gridView;

	public void showProgressDialog(String title, String msg) {
		// Dismissing first keeps a single dialog; otherwise the old reference would be overwritten
		// while that dialog is still showing.
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, title, msg, true);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * 关闭进度对话框；未显示或界面已关闭时不做任何事
	 */
	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 记录界面销毁时需要释放图片的根视图和列表
	 */
	public void setClearParameter(int rootViewId, ListView lv, GridView gv) {
		this.rootViewId = rootViewId;
		this.listView = lv;
		this.gridView = gv;
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		unbindDrawables(findViewById(rootViewId));
		unbindDrawables(listView);
		unbindDrawables(gridView);
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view == null)
			return;
		Drawable background = view.getBackground();
		// Clearing the callback drops the drawable's reference back to the view, and through the
		// view to this activity.
		if (background != null)
			background.setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children are only unbound and never removed.
			if (!(view instanceof AdapterView))
				group.removeAllViews();
		}
	}
}
