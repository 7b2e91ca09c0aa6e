/*
 * Shows a ModelFAQSearchResult as rows of a numbered title and its content. Each row is freshly
 * inflated, and a null result gives zero rows.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.model.ModelFAQ;
import com.lenovo.service.tablet.model.ModelFAQSearchResult;

public class FAQDetailAdapter extends BaseAdapter {

	private ModelFAQSearchResult result;
	private Context context;

	public FAQDetailAdapter(ModelFAQSearchResult result, Context context) {
		this.result = result;
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count comes from getCurrentSize, so getFaqList must hold at least that many entries.
		return result == null ? 0 : result.getCurrentSize();
	}

	@Override
	public Object getItem(int position) {
		return result.getFaqList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ModelFAQ faq = result.getFaqList().get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.item_faq,
				null);
		TextView title_text = (TextView) view.findViewById(R.id.faq_title);
		TextView content_text = (TextView) view.findViewById(R.id.faq_content);

		// Numbering starts at one with no space after the dot: position 2 with title "X" shows
		// "3.X".
		title_text.setText(Integer.toString(position + 1) + "." + faq.getTitle());
		content_text.setText(faq.getContent());
		return view;
	}

}
