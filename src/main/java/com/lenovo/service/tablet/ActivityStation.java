/*
 * Searches service stations by province and city. onCreate fills the province spinner from
 * Util.getProvinceList, restores the last successful search from the default SharedPreferences and
 * wires the search button. A click checks the input and the network, then starts
 * SearchingStationTask with the province name and the trimmed city. The task stores the result in
 * the stations field on the background thread; onPostExecute then saves the search to preferences
 * and shows the list through StationAdapter, or toasts the error. The progress dialog field is
 * shared between the task constructor and onPostExecute, and SpinnerAdapter styles the spinner's
 * rows.
 */
package com.lenovo.service.tablet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.StationAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelStation;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivityStation extends BaseActivity {
	private ProgressDialog progressDialog;
	private EditText et_search_city;
	private Spinner sp_search_province;
	private ListView lv_station;
	private Button btn_search;
	/**
	 * The same list backs the spinner adapter, so a selected position indexes it directly.
	 */
	private List<String> provinceList;
	/**
	 * Written on the background thread and read by onPostExecute to build the result adapter.
	 */
	private List<ModelStation> stations;
	private SharedPreferences prefs;
	/**
	 * The province is saved as a spinner position, the city as text.
	 */
	private static final String PREF_PROVINCE = "province";
	private static final String PREF_CITY = "city";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_search);

		MenuUtility menuUtility = new MenuUtility(this, true, false);
		menuUtility.initMenu();
		
		et_search_city = (EditText)findViewById(R.id.et_search_city_word);
		
		sp_search_province = (Spinner)findViewById(R.id.sp_search_province);
		provinceList = Util.getProvinceList();
		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, provinceList);
		sp_search_province.setAdapter(spinnerAdapter);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		et_search_city.setText(prefs.getString(PREF_CITY,""));
		// With nothing saved, the first province is selected and the city field is empty.
		sp_search_province.setSelection(prefs.getInt(PREF_PROVINCE, 0));
		
		btn_search = (Button)findViewById(R.id.btn_station_search);
		btn_search.setOnClickListener(btn_Listener);
		
		lv_station = (ListView)findViewById(R.id.station_list_view);
		setClearParameter(R.id.root_acc_list, lv_station, null);
		
		et_search_city.requestFocus();
		
		Log.v("googleAnalytics", "trackPageView 服务网点");
    }
	
	private View.OnClickListener btn_Listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.btn_station_search:
				// The hint appears only when both the province selection and the city are missing;
				// a selected province with an empty city still searches.
				if (sp_search_province.getSelectedItemId() == AdapterView.INVALID_ROW_ID && et_search_city.getText().toString().trim().equals("")) {
					Toast.makeText(ActivityStation.this, getString(R.string.station_empty_input_hint), Toast.LENGTH_SHORT).show();
				}else if(Util.CheckNetwork(ActivityStation.this)){
					
					if(!Util.isWifiConnected(getApplicationContext()))
			        	Toast.makeText(getApplicationContext(), getString(R.string.network_traffic_warning), Toast.LENGTH_SHORT).show();

					// Province name from the list at the selected position; e.g. position 2 sends
					// provinceList.get(2).
					String province = provinceList.get(sp_search_province.getSelectedItemPosition());
					String city = et_search_city.getText().toString().trim();
					
					Util.SendTrack(ActivityStation.this, "station_search", province);
					// Parameters are passed in this order; doInBackground reads province from
					// index 0 and city from index 1.
					new SearchingStationTask(ActivityStation.this).execute(
							new String[] { province, city });
				}
				break;
			}			
		}		
	};
	
	private class SearchingStationTask extends AsyncTask<String, Void, String> {

		private IDataProvider provider = DataFactory.getInstance().getDataProvider();
		private Context context;

		public SearchingStationTask(Context context) {
			this.context = context;
			
			progressDialog = ProgressDialog.show(ActivityStation.this, null, ActivityStation.this.getResources().getString(R.string.station_searching_msg), true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				// Cancelling only aborts the request; unlike the detail pages, the activity stays
				// open for another search.
				public void onCancel(DialogInterface dialog) {
					provider.abortRequest();
				}
			});
		}

		protected String doInBackground(String... params) {
			String err_msg = null;
			try {
				String province = params[0];
				String city = params[1];
					
				stations = provider.getStationInfo(ActivityStation.this, province, city);
				
				// A null or empty result yields the not-found text instead of an empty list.
				if(stations == null || stations.size() == 0){
					err_msg = "找不到相关服务网点！";
				}					

			} catch (Exception e) {
				Log.e("ActivityStation", String.valueOf(e.getLocalizedMessage()));
				// Falls back to toString so a thrown exception always yields a non-null error;
				// null would be taken as success.
				err_msg = e.getMessage() != null ? e.getMessage() : e.toString();
			}

			return err_msg;
		}

		protected void onPostExecute(String err) {
			if (err != null) {
				// The "abort request" text, produced after a cancel, is dropped without a toast.
				if (!err.equals("abort request")){
					Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
				}
			} else {
				// The search is saved only after a successful result, so the next onCreate
				// restores the last search that found stations.
				prefs.edit().putInt(PREF_PROVINCE, sp_search_province.getSelectedItemPosition()).commit();
				prefs.edit().putString(PREF_CITY, et_search_city.getText().toString().trim()).commit();
				
				StationAdapter stationAdapter = new StationAdapter(stations, context);
				lv_station.setAdapter(stationAdapter);
				lv_station.requestFocus();
			}
			// Runs on both paths, so the dialog closes whether or not the search succeeded.
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Spinner adapter that keeps its own reference to the given list to set each row's text.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String>{
		List<String> items = new ArrayList<String>();
		Context context;
		public SpinnerAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;		
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// A new single-choice row is inflated on each call, showing 25-size white text
			// indented by 20 pixels.
			View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);  
	        TextView tv = (TextView)view.findViewById(android.R.id.text1); 
	        tv.setText(items.get(position));    
	        tv.setPadding(20, 0, 0, 0);
	        tv.setTextSize(25);
	        tv.setTextColor(Color.WHITE);
	        
	        return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner's view reuses convertView when given and shows 20-size text with
			// the same indent.
			View view = convertView;
	        if (view == null) {
	            view = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);  
	        }  
	  
	        TextView tv = (TextView)view.findViewById(android.R.id.text1);  
	        tv.setText(items.get(position));  
	        tv.setPadding(20, 0, 0, 0);
	        tv.setTextSize(20);
	        return view; 
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the session start to MobclickAgent; onPause reports its end.
		MobclickAgent.onResume(ActivityStation.this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(ActivityStation.this);
	}
}
