/*
 * Binds an array of department JSON objects to list rows, each showing the name, whether any
 * operator is online and the session count. Rows reuse a view holder stored as the view's tag;
 * after binding, a row is visible only when its "id" equals queueId, so with the default queueId
 * of 0 only a department with id 0 shows. Until setQueueData is called the adapter reports an
 * empty list.
 */
package com.lenovo.service.tablet.livechat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelsavex.framework.exjson.ExJSONArray;
import com.lenovo.service.tablet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueListAdapter extends BaseAdapter {

	/**
	 * May be null; readers go through getQueueData, which replaces null with an empty array.
	 */
	protected ExJSONArray m_QueueData;
    /**
     * Id of the one department row to show; 0 until set.
     */
    protected int queueId;
	protected LayoutInflater m_Inflater;

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public void setQueueData(ExJSONArray p_Data) {
		m_QueueData = p_Data;
	}

	public ExJSONArray getQueueData() {
		if (m_QueueData == null) {
			m_QueueData = new ExJSONArray();
		}
		return m_QueueData;
	}

	@Override
	public int getCount() {
		ExJSONArray oData = getQueueData();
		return oData.length();
	}

	@Override
	public Object getItem(int p_Position) {
		// Null is returned for a position past the end of the array or when reading the element
		// throws.
		JSONObject oItem = null;
		try {
			ExJSONArray oData = getQueueData();
			if (oData.length() > p_Position) {
				oItem = oData.getJSONObject(p_Position);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oItem;
	}

	@Override
	public long getItemId(int p_Position) {
		return p_Position;
	}

    public View getView(int p_Position, View p_ConvertView, ViewGroup p_Parent)
	{
		ViewHolder oHolder;
        // A new row inflates the layout and keeps its holder as the tag; a recycled row reuses the
        // holder and has its texts cleared, so a row whose JSON lacks a field does not keep the
        // previous row's text.
        if (p_ConvertView == null)
        {
            oHolder = new ViewHolder();

            p_ConvertView = getInflater().inflate(R.layout.chat_queueitem, p_Parent, false);
            initViewHolder(oHolder, p_ConvertView);
            p_ConvertView.setTag(oHolder);
        }
        else
        {
            oHolder = (ViewHolder) p_ConvertView.getTag();
            resetViewHolder(oHolder);
        }
        buildViewHolder(oHolder, p_Position);

        // Only the queue matching queueId is shown
        JSONObject oJSON = (JSONObject)getItem(p_Position);
        try {
            int qid = oJSON.getInt("id");
            // Visibility is set both ways because a recycled view may still be invisible from an
            // earlier row. With queueId 3 and rows with ids 1 and 3, the row with id 1 is
            // invisible but still takes its space in the list.
            if(qid != queueId)
                p_ConvertView.setVisibility(View.INVISIBLE);
            else
                p_ConvertView.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Log.e("queue adapter", e.getLocalizedMessage(), e);
        }

		return p_ConvertView;
	}

	protected void initViewHolder(ViewHolder p_ViewHolder, View p_ConvertView) {
		p_ViewHolder.m_DepartmentNameView = (TextView) p_ConvertView .findViewById(R.queue_item.queueName);
		p_ViewHolder.m_OperatorCountView = (TextView) p_ConvertView .findViewById(R.queue_item.online);
        p_ViewHolder.m_SessionCountView = (TextView) p_ConvertView .findViewById(R.queue_item.waiting);
	}

	protected void resetViewHolder(ViewHolder p_ViewHolder) {
		p_ViewHolder.m_DepartmentNameView.setText(null);
        p_ViewHolder.m_OperatorCountView.setText(null);
        p_ViewHolder.m_SessionCountView.setText(null);
	}

	protected void buildViewHolder(ViewHolder p_ViewHolder, int p_ItemIndex) {
        JSONObject oQueueObj = (JSONObject)getItem(p_ItemIndex);
        try {
            String sDepartName = oQueueObj.getString("name");
            p_ViewHolder.m_DepartmentNameView.setText(sDepartName);
            int nOperator = oQueueObj.getInt("operator_count");
            // An operator_count of 0 shows the offline label and any other value the online one.
            // The try stops at the first missing field, so later texts stay empty.
            if(nOperator ==0)
                p_ViewHolder.m_OperatorCountView.setText("坐席离线");
            else
                p_ViewHolder.m_OperatorCountView.setText("坐席在线");
            int nSession = oQueueObj.getInt("session_count");
            p_ViewHolder.m_SessionCountView.setText(String.valueOf(nSession));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Created once from the context returned by LivechatApplication.getContext and reused for
	 * every row.
	 */
	public LayoutInflater getInflater()
	{
		if (m_Inflater == null) {
			Context oContext = LivechatApplication.getContext();
			m_Inflater = LayoutInflater.from(oContext);
		}

		return m_Inflater;
	}

	protected static class ViewHolder
	{
		TextView m_DepartmentNameView;

        TextView m_OperatorCountView;
        TextView m_SessionCountView;
	}
}
