/*
 * Collects UpgradeInfo entries in a raw list that addItem creates lazily, so getItems returns null
 * until the first add.
 */
package com.lenovo.lsf.upgrade.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取到的更新消息列表的封装
 */
public class UpgradeInfoList {

	private List items;

	public List getItems() {
		return items;
	}

	public void addItem(UpgradeInfo bean)
	{
		if(items == null)
			items = new ArrayList();
		items.add(bean);
		
	}
	
}
