/*
 * Builds a fixed, ordered list of menu rows in the constructor and renders each one as a list
 * item. Rows are either group headers or icon entries. getView inflates one shared item layout,
 * shows either its header part or its icon-and-title part and hides the other, then hides the
 * divider for rows that ask for none. Each row view carries its icon resource id as its tag.
 */
package com.lenovo.service.tablet.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelMenu;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private Activity activity;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private List<ModelMenu> menuList;

	public MenuAdapter(Activity activity) {
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Rows are added in display order, so a row's index in this list is its position on
		// screen.
		menuList = new ArrayList<ModelMenu>();
		menuList.add(new ModelMenu("产品功能指导", 0, true, false));
		menuList.add(new ModelMenu("常见问题", R.drawable.icon_menu_faq, false, true));
		menuList.add(new ModelMenu("用户公告", R.drawable.icon_menu_announce, false, true));
		menuList.add(new ModelMenu("服务政策", R.drawable.icon_menu_policy, false, false));
		menuList.add(new ModelMenu("增值服务", 0, true, false));
		menuList.add(new ModelMenu("配件商城", R.drawable.icon_menu_acc, false, false));
		menuList.add(new ModelMenu("联系我们", 0, true, false));
		menuList.add(new ModelMenu("官方微信", R.drawable.icon_menu_wx, false, true));
		menuList.add(new ModelMenu("官方微博", R.drawable.icon_menu_weibo, false, true));
		menuList.add(new ModelMenu("服务网点", R.drawable.icon_menu_station, false, true));
		menuList.add(new ModelMenu("客服总经理邮箱", R.drawable.icon_menu_mail, false, true));
		
		// The chat entry exists only when Util.hasChat() returns true. When it is absent, every
		// later row moves up one position. Code that must tell which entry a row is should
		// therefore read the icon-id tag rather than rely on a fixed position.
		if (Util.hasChat()) {
			menuList.add(new ModelMenu("乐专家", R.drawable.icon_menu_chat, false, true));
		}
		
		menuList.add(new ModelMenu("服务热线", R.drawable.icon_menu_hotline, false, false));
		menuList.add(new ModelMenu("其他", 0, true, false));
		menuList.add(new ModelMenu("关于", R.drawable.icon_menu_about, false, false));
	}

	@Override
	public int getCount() {
		return menuList == null ? 0 : menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ModelMenu menu = menuList.get(position);

		// A fresh row is inflated on every call and convertView is not used, so no state from a
		// previously shown row has to be reset.
		View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.item_menu, null);
		// The header part and the entry part live in the same layout, and exactly one of them is
		// hidden for each row.
		if (menu.isCategory()) {
			view.findViewById(R.id.layout_menu).setVisibility(View.GONE);
			TextView tv_category_name = (TextView) view.findViewById(R.id.category_name);
			tv_category_name.setText(menu.getMenuName());
			
			view.setClickable(false);
		} else {
			view.findViewById(R.id.layout_category).setVisibility(View.GONE);
			ImageView service_menu_icon = (ImageView) view.findViewById(R.id.menu_icon);
			service_menu_icon.setBackgroundResource(menu.getMenuIconId());
			TextView service_menu_title = (TextView) view.findViewById(R.id.menu_title);
			service_menu_title.setText(menu.getMenuName());
		}
		
		// The tag is set on header rows as well; rows built with icon id 0 get a tag of 0.
		view.setTag(menu.getMenuIconId());
		
		// Only rows that report no divider hide it; others keep the layout's divider visible.
		if (!menu.isShowDivider()) {
			view.findViewById(R.id.menu_divider).setVisibility(View.GONE);
		}
		
		return view;
	}
}
