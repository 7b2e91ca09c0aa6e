/*
 * Gathers the device's changing network state for push statistics: the serving cell, connection
 * mode, IP address, APN or Wi-Fi SSID, SIM operator and IMSI, plus a battery flag kept in the
 * inherited stateChange object. Most readings first ask SimCardInfo for a per-slot value. When
 * that comes back empty they fall back to the default TelephonyManager, or to a method invoked by
 * name through ReflectUtil. getCellInfo and getDataAccessInfo gather these readings: they pick a
 * SIM slot with getReadySim, pack the results into DynamicData value objects and log them at debug
 * level.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.stat.vo.DynamicData;
import com.lenovo.lsf.sdac.ReflectUtil;
import com.lenovo.lsf.sdac.SimCardInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 
 * 本类是动态态数据信息提供类实体
 * 
 */
public class DynamicDataImpl extends AbstractData implements IDynamicData {
	/**
	 * Single shared instance, created on the first getInstance call; the Context from that call is
	 * kept in mContext and used only for logging.
	 */
	private static IDynamicData instance = null;
	private Context mContext;

	private DynamicDataImpl(Context context) {
		this.mContext = context;
	}

	/**
	 * Later calls return the existing instance whatever context they pass.
	 */
	public static IDynamicData getInstance(Context context) {
		if (instance == null) {
			instance = new DynamicDataImpl(context);
		}
		return instance;
	}

	

	/**
	 * Hold the most recent reading from getCdmaCellLocation and getGsmCellLocation, which
	 * overwrite these fields on every attempt.
	 */
	CdmaCellLocation cdmaCellLocation = null;
	GsmCellLocation gsmCellLocation = null;
	/**
	 * Slot chosen by getReadySim during the last getDataAccessInfo call.
	 */
	int readySimId = 0;


	TelephonyManager telephonyManager = null;

	/**
	 * Tries three sources, moving on only while the result is null: SimCardInfo for the slot, then
	 * the default TelephonyManager unless its SIM state is SIM_STATE_ABSENT, then
	 * getCellLocationGemini invoked by name with the slot index; the result can still be null.
	 */
	private CellLocation getCellLocation(Context context, int simID) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cellLocation = SimCardInfo.getInstance(context).getCellLocation(simID);
		if (cellLocation == null) {
			int state = telephonyManager.getSimState();
			if (state != TelephonyManager.SIM_STATE_ABSENT) {
				cellLocation = telephonyManager.getCellLocation();
			}
		}
		if (cellLocation == null) {
			cellLocation = (CellLocation) ReflectUtil.invoke(telephonyManager,
					"getCellLocationGemini", new Class[] { int.class }, simID);
		}
		return cellLocation;
	}

	/**
	 * 本方法获取设备移动站的经纬度
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public CdmaCellLocation getCdmaCellLocation(Context context, int simpos) {

		// Up to five reads, each followed by a one-second sleep when incomplete; a reading is
		// incomplete if any id is -1 or either coordinate is Integer.MAX_VALUE. The loop stops at
		// the first complete reading, otherwise the fifth read is returned as is after about five
		// seconds. The cast assumes a CDMA location, which getCellInfo ensures by checking the
		// phone type first.
		for (int i = 0; i < 5; i++) {
			cdmaCellLocation = (CdmaCellLocation) getCellLocation(context,
					simpos);
			boolean known = false;
			if (cdmaCellLocation.getBaseStationId() == -1
					|| cdmaCellLocation.getNetworkId() == -1
					|| cdmaCellLocation.getSystemId() == -1
					|| cdmaCellLocation.getBaseStationLatitude() == Integer.MAX_VALUE
					|| cdmaCellLocation.getBaseStationLongitude() == Integer.MAX_VALUE) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep starts the next attempt at once and still counts as one
					// of the five.
					continue;
				}
			} else {
				known = true;
			}

			if (known) {
				break;
			}
		}
		return cdmaCellLocation;
	}

	@Override
	public int getReadySim(Context context) {
		// Prefers slot 0: returns 0 if slot 0 is ready, 1 if only slot 1 is ready, and 0 when
		// neither is, so 0 alone does not mean a ready SIM.
		int simpos = 0;
		if (SimCardInfo.getInstance(context).getSimState(0) == TelephonyManager.SIM_STATE_READY) {
			simpos = 0;
		} else if (SimCardInfo.getInstance(context).getSimState(1) == TelephonyManager.SIM_STATE_READY) {
			simpos = 1;
		}
		return simpos;
	}

	/**
	 * 获取Gsm基站信息
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public GsmCellLocation getGsmCellLocation(Context context, int simpos) {
		// Same retry scheme as the CDMA reader: up to five reads a second apart until both cell id
		// and location area code differ from -1, then the last read is returned.
		for (int i = 0; i < 5; i++) {
			gsmCellLocation = (GsmCellLocation) getCellLocation(context, simpos);

			if (gsmCellLocation.getCid() == -1
					|| gsmCellLocation.getLac() == -1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					continue;
				}
			} else {
				break;
			}
		}
		return gsmCellLocation;
	}


	/**
	 * 获取设备的制式
	 * 
	 * @param context
	 * @return
	 */
	public int getPhoneType(Context context, int simpos) {
		// Uses the type SimCardInfo reports for slot 0 unless it is PHONE_TYPE_NONE, in which case
		// the default TelephonyManager decides.
		int phoneType = SimCardInfo.getInstance(context).getPhoneType(0);
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneType = telephonyManager.getPhoneType();
		}
		return phoneType;
	}

	/**
	 * 方法描述：获取基站信息
	 * 
	 * @return DynamicData.CellInfo
	 */
	@Override
	public DynamicData.CellInfo getCellInfo(Context context) {
		DynamicData.CellInfo cellInfo = new DynamicData.CellInfo();
		int simpos = getReadySim(context);
		// Any exception while reading, such as a null location reaching the retry loops, is
		// swallowed, so the caller gets a partly filled or empty CellInfo instead of an error.
		try {
			if (getPhoneType(context, simpos) == TelephonyManager.PHONE_TYPE_CDMA) {
				cdmaCellLocation = getCdmaCellLocation(context, simpos);

				if (cdmaCellLocation != null) {
					// Values are stored as decimal strings, so an unknown id of -1 becomes "-1"
					// and an unknown coordinate becomes "2147483647".
					cellInfo.setCellID(cdmaCellLocation.getBaseStationId() + "");
					cellInfo.setLocationID(cdmaCellLocation.getNetworkId() + "");
					cellInfo.setSystemID(cdmaCellLocation.getSystemId() + "");
					cellInfo.setLatitude(cdmaCellLocation
							.getBaseStationLatitude() + "");
					cellInfo.setLongitude(cdmaCellLocation
							.getBaseStationLongitude() + "");
				}
			} else if (getPhoneType(context, simpos) == TelephonyManager.PHONE_TYPE_GSM) {
				gsmCellLocation = getGsmCellLocation(context, simpos);

				if (gsmCellLocation != null) {
					// GSM gives no coordinates, so latitude and longitude stay unset; the network
					// operator string is used as the system id.
					cellInfo.setCellID(gsmCellLocation.getCid() + "");
					cellInfo.setLocationID(gsmCellLocation.getLac() + "");
					cellInfo.setSystemID(getNetworkOperator(context, simpos));

				}
			}
		} catch (Exception e) {

		}
		// Logged after the try block, so the line is written even when reading failed.
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"DynamicDataImpl.CdmaListener.CdmaCellLocation", "cellID:"
						+ cellInfo.getCellID() + " locationID:"
						+ cellInfo.getLocationID() + " systemID:"
						+ cellInfo.getSystemID() + " latitude:"
						+ cellInfo.getLatitude() + " longitude:"
						+ cellInfo.getLongitude());
		return cellInfo;
	}

	/**
	 * Per-slot operator first, then the default TelephonyManager; returns null rather than an
	 * empty string when neither gives a usable value.
	 */
	private String getNetworkOperator(Context context, int simpos) {
		String networkOperator = SimCardInfo.getInstance(context).getNetworkOperator(simpos);

		if (isEmpty(networkOperator)) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = telephonyManager.getNetworkOperator();
		}
		if (isEmpty(networkOperator)) {
			return null;
		}
		return networkOperator;
	}

	/**
	 * The literal text "null" counts as empty, alongside null and "".
	 */
	private boolean isEmpty(String s) {
		return (s == null || s.length() == 0 || "null".equals(s));
	}

	/**
	 * 取网络状态
	 * 
	 * @return
	 */
	@Override
	public String getNetworkMode(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取移动数据连接的信息
		NetworkInfo.State gprs = NetworkInfo.State.UNKNOWN;
		// Each lookup is wrapped on its own, so a missing network entry or other failure leaves
		// that state UNKNOWN instead of aborting the method.
		try {
			gprs = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
		} catch (Exception e) {

		}
		// 获取wifi连接的信息
		NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
		try {
			wifi = connectivityManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
		} catch (Exception e) {

		}
		// Wi-Fi wins over mobile data when both report CONNECTED.
		if (wifi == NetworkInfo.State.CONNECTED)
			return "wifi";

		String type = "";
		if (gprs == NetworkInfo.State.CONNECTED) {

			int netType = ((TelephonyManager) (context
					.getSystemService(Context.TELEPHONY_SERVICE)))
					.getNetworkType();

			// EDGE, GPRS and CDMA map to "2g"; every other type, including LTE and unlisted ones,
			// reaches default and maps to "3g".
			switch (netType) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS: {
				type = "2g";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_CDMA: {
				type = "2g";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_LTE:
			default: {
				type = "3g";

				break;
			}
			}

			return type;
		}

		// With neither Wi-Fi nor mobile data connected, the result is the empty string.
		return type;

	}

	/**
	 * 取当前网络的IP
	 * 
	 * @return
	 */
	@Override
	public String getIP(Context context) {
		// Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6,
		// or the empty string when there is none or enumeration throws SocketException.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface nif = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = nif
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress mInetAddress = enumIpAddr.nextElement();
					if (!mInetAddress.isLoopbackAddress()) {
						return mInetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException obj) {
		}
		return "";
	}

	/**
	 * 获取APN
	 * 
	 * @return
	 */
	@Override
	public String getAPN(Context context) {
		// Empty string when no network is active; otherwise the active network's extra info.
		String apn = "";
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfoActivity = connectivityManager
				.getActiveNetworkInfo();
		if (mobNetInfoActivity != null) {
			apn = mobNetInfoActivity.getExtraInfo();
		}
		return apn;
	}

	/**
	 * 取sim卡运营商
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public String getOperatorCode(Context context, int simpos) {

		String operatorCode = SimCardInfo.getInstance(context).getSimOperator(simpos);
		if (operatorCode == null || operatorCode.length() == 0) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			operatorCode = telephonyManager.getSimOperator();
		}
		return operatorCode;
	}

	/**
	 * 取IMSI
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public String getIMSI(Context context, int simpos) {
		// Tries four sources and stops at the first non-empty value: SimCardInfo for the slot,
		// then getSubscriberId and getSubscriberIdGemini invoked by name with the slot, then the
		// default getSubscriberId. Each later call is wrapped, so a failure only moves on to the
		// next source.
		String imsi = SimCardInfo.getInstance(context).getSubscriberId(simpos);
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = (String) ReflectUtil.invoke(telephonyManager,
						"getSubscriberId", new Class[] { int.class }, simpos);

			} catch (Exception e) {
			}
		}
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = (String) ReflectUtil.invoke(telephonyManager,
						"getSubscriberIdGemini", new Class[] { int.class },
						simpos);

			} catch (Exception e) {
			}
		}
		if (imsi == null || imsi.length() == 0) {
			try {
				imsi = telephonyManager.getSubscriberId();
			} catch (Exception e) {
			}
		}

		return imsi;

	}

	/**
	 * 取WIFI SSID
	 * 
	 * @param context
	 * @return
	 */
	@Override
	public String getSSID(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}

	/**
	 * 方法描述：获取网络接入信息
	 * 
	 * @return DynamicData.DataAccessInfo
	 */
	@Override
	public DynamicData.DataAccessInfo getDataAccessInfo(Context context) {
		DynamicData.DataAccessInfo dataAccessInfo = new DynamicData.DataAccessInfo();
		dataAccessInfo.setNetworkMode(getNetworkMode(context));
		dataAccessInfo.setIp(getIP(context));
		// The apn field carries the Wi-Fi SSID when the mode is "wifi" and the value from getAPN
		// otherwise.
		dataAccessInfo.setApn(("wifi".equals(dataAccessInfo.getNetworkMode()) ? getSSID(context)
				: getAPN(context)));
		// The operator code follows the ready slot, but the IMSI below is tried on slot 0 and then
		// slot 1 regardless of which slot is ready.
		readySimId = getReadySim(context);
		dataAccessInfo.setOperatorCode(getOperatorCode(context, readySimId));

		String imsi = getIMSI(context, 0);
		if (imsi == null || imsi.length() == 0) {
			imsi = getIMSI(context, 1);
		}
		dataAccessInfo.setImsi(imsi);

		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"DynamicDataImpl.setDataAccessInfo",
				"DataAccessInfo is" + ", networkMode:"
						+ dataAccessInfo.getNetworkMode() + " ip:"
						+ dataAccessInfo.getIp() + " apn:"
						+ dataAccessInfo.getApn() + " operatorCode:"
						+ dataAccessInfo.getOperatorCode() + " imsi:"
						+ dataAccessInfo.getImsi());

		return dataAccessInfo;

	}

	@Override
	public void setBatteryState(boolean active) {
		// Written through stateChange() but logged from the stateChange field.
		stateChange().setBatteryState(active);
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"DynamicDataImpl.setBarraryState",
				"BarraryState is :" + stateChange.getBatteryState());

	}
	@Override
	public boolean getBatteryState() {
		// Reports false while stateChange is null.
		if(stateChange != null) 
			return stateChange.getBatteryState();
		return false;
	}
	
	

}
