/*
 * Shows one row per service station from a caller-supplied list, with a text summary, a phone
 * number and a locate button. The button opens the station on a map. It first starts the map app
 * through an intent URI built from the station's coordinates, name and address. If that throws, it
 * opens the same marker on the web map page through ACTION_VIEW.
 */
package com.lenovo.service.tablet.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.model.ModelStation;

import java.util.List;

public class StationAdapter extends BaseAdapter {

	private Context context;
	private List<ModelStation> stations;
	
	public StationAdapter(List<ModelStation> stations, Context context) {
		this.stations = stations;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so getItem and getView are never asked for a position.
		return stations == null ? 0 : stations.size();
	}

	@Override
	public Object getItem(int position) {
		return stations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ModelStation station = stations.get(position);

		View view = LayoutInflater.from(context).inflate(R.layout.item_station, null);
		TextView station_info = (TextView) view.findViewById(R.id.station_info);
		// The summary text is whatever ModelStation.toString returns.
		station_info.setText(station.toString());
		TextView station_phone = (TextView) view.findViewById(R.id.station_phone);
		// A trailing newline is appended after the number.
		station_phone.setText("联系电话：" + station.getTel() + "\n");
		ImageButton btn_locate = (ImageButton) view.findViewById(R.id.btn_station_locate);
		btn_locate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Latitude comes first, then longitude, joined by a comma: latitude 39.9 and
					// longitude 116.3 give location=39.9,116.3. Name and address are inserted into
					// the URI as they are.
					Intent intent = Intent.getIntent("intent://map/marker?location=" 
							+ station.getBDlatitude() + "," + station.getBDlongtitude() 
							+ "&title=" + station.getFullName() + "&content=" + station.getAddress() 
							+ "&src=LenovoService#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");  
							context.startActivity(intent); //启动调用 
					
				} catch (Exception e) {
					// This branch runs when parsing the URI or starting the app throws, for
					// example when no activity can handle it. The same marker parameters, plus
					// output=html, are sent to the web page.
					String url = "http://api.map.baidu.com/marker?location=" + station.getBDlatitude() + "," 
					+ station.getBDlongtitude() + "&title=" + station.getFullName() 
					+ "&content=" + station.getAddress() + "&output=html&src=LenovoService";
					Uri u = Uri.parse(url);  
					Intent it = new Intent(Intent.ACTION_VIEW, u);  
					context.startActivity(it);  
				}
			}
		});
		
		return view;
	}

}
