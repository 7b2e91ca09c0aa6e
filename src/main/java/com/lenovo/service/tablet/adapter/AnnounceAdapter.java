/*
 * Shows a ModelAnnounceList as numbered rows of the form "n. [type] title". Every call inflates a
 * new row without reusing convertView, and a null list gives zero rows.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.model.ModelAnnounce;
import com.lenovo.service.tablet.model.ModelAnnounceList;

public class AnnounceAdapter extends BaseAdapter {

	private ModelAnnounceList result;
	private Context context;

	public AnnounceAdapter(ModelAnnounceList result, Context context) {
		this.result = result;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from getCurrentSize, so getAnnounceList must hold at least that many
		// entries for getView.
		return result == null ? 0 : result.getCurrentSize();
	}

	@Override
	public Object getItem(int position) {
		return result.getAnnounceList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelAnnounce announce = result.getAnnounceList().get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_announce, null);
		TextView seq_text = (TextView) view.findViewById(R.id.announce_seq);
		TextView type_text = (TextView) view.findViewById(R.id.announce_type);
		TextView title_text = (TextView) view.findViewById(R.id.announce_title);
		// Numbering starts at one: position 0 shows "1. ".
		seq_text.setText("" + (position + 1) + ". ");
		type_text.setText("[" + announce.getType() + "]");
		title_text.setText(announce.getTitle());
		return view;
	}

}
