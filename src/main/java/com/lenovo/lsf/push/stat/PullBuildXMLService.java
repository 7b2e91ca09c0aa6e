/*
 * Turns device, dynamic-state and feedback value objects into one UTF-8 XML document rooted at
 * StaData, and can also RSA-encrypt it for upload. buildAllXml drives a single XmlSerializer over
 * an in-memory byte buffer. It calls buildDevice, buildDynamicData and buildFeedBackData in that
 * order, so the sections appear as Device, DynaData, FBData. Each builder writes nothing when its
 * input is null or empty, so three empty inputs give just the StaData tags. buildAllXmlSecret
 * wraps buildAllXml, logs the plain XML, then encrypts it through RsaUtils with a fixed public
 * key. Most null string fields come out as empty elements rather than being left out.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.support.RsaUtils;
import com.lenovo.lsf.push.stat.vo.AppInstall;
import com.lenovo.lsf.push.stat.vo.Device;
import com.lenovo.lsf.push.stat.vo.DeviceID;
import com.lenovo.lsf.push.stat.vo.DynamicData;
import com.lenovo.lsf.push.stat.vo.FeedBackData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class PullBuildXMLService {
	/**
	 * Synchronized on the class, so concurrent callers each get a whole document of their own. Any
	 * exception from the serializer or the charset is caught and printed. xmlstr stays null in
	 * that case, so callers must handle a null result.
	 */
	public synchronized static String buildAllXml(Device device,
			DynamicData dynamicData, FeedBackData feedBackData) {
		String xmlstr = null;
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			XmlSerializer mXmlSerializer = Xml.newSerializer();
			// The buffer holds bytes encoded with this charset, and the same charset name decodes
			// them again below, so the two must stay in step.
			mXmlSerializer.setOutput(bao, "utf-8");
			mXmlSerializer.startTag(null, "StaData");
			buildDevice(mXmlSerializer, device);
			buildDynamicData(mXmlSerializer, dynamicData);
			buildFeedBackData(mXmlSerializer, feedBackData);
			// The root end tag must come after all three builders. endDocument and flush push
			// every pending byte into bao before toByteArray reads it; without them the string
			// could be cut short.
			mXmlSerializer.endTag(null, "StaData");
			mXmlSerializer.endDocument();
			mXmlSerializer.flush();
			xmlstr = new String(bao.toByteArray(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlstr;
	}

	/**
	 * FBData is written only when feedBackData is non-null and not isEmpty(). Inside it,
	 * DisMessages and ClicMessages are always present, empty when their id strings are null,
	 * followed by three AppInstall lists. The loops dereference each list directly, so a null list
	 * throws NullPointerException. That exception reaches buildAllXml, which then returns null.
	 */
	private static void buildFeedBackData(XmlSerializer mXmlSerializer,
			FeedBackData feedBackData) throws IOException {
		// String concatenation turns a null feedBackData into the text "null" instead of throwing,
		// so logging happens before the null check.
		Log.i("feedBackData>>>>>", feedBackData + "");
		if (feedBackData != null
				&& !feedBackData.isEmpty()) {
			mXmlSerializer.startTag(null, "FBData");
			mXmlSerializer.startTag(null, "DisMessages");
			if (feedBackData.getDisplayMessageIds() != null) {
				mXmlSerializer.text(feedBackData.getDisplayMessageIds());
			}
			mXmlSerializer.endTag(null, "DisMessages");
			mXmlSerializer.startTag(null, "ClicMessages");
			if (feedBackData.getClickMessagesIds() != null) {
				mXmlSerializer.text(feedBackData.getClickMessagesIds());
			}
			mXmlSerializer.endTag(null, "ClicMessages");
			mXmlSerializer.startTag(null, "AppInstalls");
			// Each non-null install becomes an App with six children in fixed order: MessageFBID,
			// PackName, CurrVer, TargetVer, Result, ErrCode. Null entries in the list are skipped.
			for (AppInstall appInstall : (List<AppInstall>) feedBackData.getAppInstalls()) {
				if (appInstall != null) {
					mXmlSerializer.startTag(null, "App");
					mXmlSerializer.startTag(null, "MessageFBID");
					if (appInstall.getMessageFBID() != null) {
						mXmlSerializer.text(appInstall.getMessageFBID());
					}
					mXmlSerializer.endTag(null, "MessageFBID");
					mXmlSerializer.startTag(null, "PackName");
					if (appInstall.getPackageName() != null) {
						mXmlSerializer.text(appInstall.getPackageName());
					}
					mXmlSerializer.endTag(null, "PackName");
					mXmlSerializer.startTag(null, "CurrVer");
					if (appInstall.getCurrentVersion() != null) {
						mXmlSerializer.text(appInstall.getCurrentVersion());
					}
					mXmlSerializer.endTag(null, "CurrVer");
					mXmlSerializer.startTag(null, "TargetVer");
					if (appInstall.getTargetVersion() != null) {
						mXmlSerializer.text(appInstall.getTargetVersion());
					}
					mXmlSerializer.endTag(null, "TargetVer");
					mXmlSerializer.startTag(null, "Result");
					if (appInstall.getResult() != null) {
						mXmlSerializer.text(appInstall.getResult());
					}
					mXmlSerializer.endTag(null, "Result");
					mXmlSerializer.startTag(null, "ErrCode");
					if (appInstall.getErrorCode() != null) {
						mXmlSerializer.text(appInstall.getErrorCode());
					}
					mXmlSerializer.endTag(null, "ErrCode");
					mXmlSerializer.endTag(null, "App");
				}
			}
			mXmlSerializer.endTag(null, "AppInstalls");
			mXmlSerializer.startTag(null, "AppDownloads");
			// Downloads reuse AppInstall but write only three fields, in a different order
			// (PackName, CurrVer, MessageFBID), wrapped in DownloadApp rather than App.
			for (AppInstall appInstall : (List<AppInstall>) feedBackData.getAppDownloads()) {
				if (appInstall != null) {
					mXmlSerializer.startTag(null, "DownloadApp");
					mXmlSerializer.startTag(null, "PackName");
					if (appInstall.getPackageName() != null) {
						mXmlSerializer.text(appInstall.getPackageName());
					}
					mXmlSerializer.endTag(null, "PackName");
					mXmlSerializer.startTag(null, "CurrVer");
					if (appInstall.getCurrentVersion() != null) {
						mXmlSerializer.text(appInstall.getCurrentVersion());
					}
					mXmlSerializer.endTag(null, "CurrVer");
					mXmlSerializer.startTag(null, "MessageFBID");
					if (appInstall.getMessageFBID() != null) {
						mXmlSerializer.text(appInstall.getMessageFBID());
					}
					mXmlSerializer.endTag(null, "MessageFBID");
					mXmlSerializer.endTag(null, "DownloadApp");
				}
			}
			mXmlSerializer.endTag(null, "AppDownloads");

			mXmlSerializer.startTag(null, "EngUpgrades");
			// Engine upgrades use the same six-field App layout as installs; only the parent
			// element EngUpgrades tells them apart.
			for (AppInstall appInstall : (List<AppInstall>) feedBackData.getEngineUpgrades()) {
				if (appInstall != null) {
					mXmlSerializer.startTag(null, "App");
					mXmlSerializer.startTag(null, "MessageFBID");
					if (appInstall.getMessageFBID() != null) {
						mXmlSerializer.text(appInstall.getMessageFBID());
					}
					mXmlSerializer.endTag(null, "MessageFBID");
					mXmlSerializer.startTag(null, "PackName");
					if (appInstall.getPackageName() != null) {
						mXmlSerializer.text(appInstall.getPackageName());
					}
					mXmlSerializer.endTag(null, "PackName");
					mXmlSerializer.startTag(null, "CurrVer");
					if (appInstall.getCurrentVersion() != null) {
						mXmlSerializer.text(appInstall.getCurrentVersion());
					}
					mXmlSerializer.endTag(null, "CurrVer");
					mXmlSerializer.startTag(null, "TargetVer");
					if (appInstall.getTargetVersion() != null) {
						mXmlSerializer.text(appInstall.getTargetVersion());
					}
					mXmlSerializer.endTag(null, "TargetVer");
					mXmlSerializer.startTag(null, "Result");
					if (appInstall.getResult() != null) {
						mXmlSerializer.text(appInstall.getResult());
					}
					mXmlSerializer.endTag(null, "Result");
					mXmlSerializer.startTag(null, "ErrCode");
					if (appInstall.getErrorCode() != null) {
						mXmlSerializer.text(appInstall.getErrorCode());
					}
					mXmlSerializer.endTag(null, "ErrCode");
					mXmlSerializer.endTag(null, "App");
				}
			}
			mXmlSerializer.endTag(null, "EngUpgrades");

			mXmlSerializer.endTag(null, "FBData");
		}
	}

	/**
	 * DynaData is opened only if at least one of cell info, data-access info or state change is
	 * set, and each part present gets its own child block. A state change whose battery state is
	 * null still opens DynaData but writes no StateCharge, so the element can be empty.
	 */
	private static void buildDynamicData(XmlSerializer mXmlSerializer,
			DynamicData dynamicData) throws IOException {
		if (dynamicData != null
				&& (dynamicData.getCellInfo() != null
						|| dynamicData.getDataAccessInfo() != null || dynamicData
						.getStateChange() != null)) {
			mXmlSerializer.startTag(null, "DynaData");
			// Cell fields go in the order SysID, LocID, CellID, Latitude, Longitude. Each null
			// field yields an empty element, so the block always has five children.
			if (dynamicData.getCellInfo() != null) {
				mXmlSerializer.startTag(null, "CellInfo");
				mXmlSerializer.startTag(null, "SysID");
				if (dynamicData.getCellInfo().getSystemID() != null) {
					mXmlSerializer.text(dynamicData.getCellInfo().getSystemID());
				}
				mXmlSerializer.endTag(null, "SysID");

				mXmlSerializer.startTag(null, "LocID");
				if (dynamicData.getCellInfo().getLocationID() != null) {
					mXmlSerializer.text(dynamicData.getCellInfo()
							.getLocationID());
				}
				mXmlSerializer.endTag(null, "LocID");

				mXmlSerializer.startTag(null, "CellID");
				if (dynamicData.getCellInfo().getCellID() != null) {
					mXmlSerializer.text(dynamicData.getCellInfo().getCellID());
				}
				mXmlSerializer.endTag(null, "CellID");

				mXmlSerializer.startTag(null, "Latitude");
				if (dynamicData.getCellInfo().getLatitude() != null) {
					mXmlSerializer
							.text(dynamicData.getCellInfo().getLatitude());
				}
				mXmlSerializer.endTag(null, "Latitude");

				mXmlSerializer.startTag(null, "Longitude");
				if (dynamicData.getCellInfo().getLongitude() != null) {
					mXmlSerializer.text(dynamicData.getCellInfo()
							.getLongitude());
				}
				mXmlSerializer.endTag(null, "Longitude");

				mXmlSerializer.endTag(null, "CellInfo");
			}

			// Data-access fields go in the order NetMode, IP, APN, OperCode, IMSI, again written
			// as empty elements when null.
			if (dynamicData.getDataAccessInfo() != null) {
				mXmlSerializer.startTag(null, "DataAccInfo");
				mXmlSerializer.startTag(null, "NetMode");
				if (dynamicData.getDataAccessInfo().getNetworkMode() != null) {
					mXmlSerializer.text(dynamicData.getDataAccessInfo()
							.getNetworkMode());
				}
				mXmlSerializer.endTag(null, "NetMode");

				mXmlSerializer.startTag(null, "IP");
				if (dynamicData.getDataAccessInfo().getIp() != null) {
					mXmlSerializer.text(dynamicData.getDataAccessInfo().getIp());
				}
				mXmlSerializer.endTag(null, "IP");

				mXmlSerializer.startTag(null, "APN");
				if (dynamicData.getDataAccessInfo().getApn() != null) {
					mXmlSerializer.text(dynamicData.getDataAccessInfo()
							.getApn());
				}
				mXmlSerializer.endTag(null, "APN");

				mXmlSerializer.startTag(null, "OperCode");
				if (dynamicData.getDataAccessInfo().getOperatorCode() != null) {
					mXmlSerializer.text(dynamicData.getDataAccessInfo()
							.getOperatorCode());
				}
				mXmlSerializer.endTag(null, "OperCode");
				
				mXmlSerializer.startTag(null, "IMSI");
				if (dynamicData.getDataAccessInfo().getImsi() != null) {
					mXmlSerializer.text(dynamicData.getDataAccessInfo()
							.getImsi());
				}
				mXmlSerializer.endTag(null, "IMSI");

				mXmlSerializer.endTag(null, "DataAccInfo");
			}
			if (dynamicData.getStateChange() != null && dynamicData.getStateChange().getBatteryState()!= null) {
				mXmlSerializer.startTag(null, "StateCharge");
				// Concatenating with an empty string turns the battery state into text whatever
				// its type.
				mXmlSerializer.text(""+dynamicData.getStateChange().getBatteryState());
				mXmlSerializer.endTag(null, "StateCharge");
			}
			mXmlSerializer.endTag(null, "DynaData");
		}
	}

	/**
	 * Returns the encrypted form of buildAllXml's output, or null if encryption throws. The plain
	 * XML is logged at DEBUG level before it is encrypted.
	 */
	public static String buildAllXmlSecret(Context mContext, Device device, DynamicData dynamicData, 
			FeedBackData feedBackData) {
		String stat_xml = PullBuildXMLService.buildAllXml(device,
				dynamicData, feedBackData);
		LogDispatcher.log(mContext, LogLevel.DEBUG, "StatisticsDataImpl.getStatDataXML", "stat is :" + stat_xml);
		try {
			// The first argument is a fixed public key string, and the format of the result is
			// whatever RsaUtils.encrypt produces.
			stat_xml = RsaUtils.encrypt(
					"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJLzBpCJiZF79j3xfX9W5OwU7CRUlhs_IjvBcDPHSxeJAQogKnPHfG4Pa7iNX8trRKitZKHHDwNW0b_pWyFqSvMCAwEAAQ",
					stat_xml);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
		return stat_xml;
	}

	/**
	 * Public, unlike the other section builders, so the serializer passed in may be positioned
	 * inside any open element. Writes Device only for a non-null device, with DevMod, DevVer
	 * (OSVer, CustVer), MAC, OSName, optional AppInfo and ChannelInfo, SN and DevIDs in that
	 * order. getDeviceIDs must not return null, because the loop dereferences it.
	 */
	public static void buildDevice(XmlSerializer mXmlSerializer, Device device)
			throws IOException {
		if (device != null) {
			mXmlSerializer.startTag(null, "Device");
			mXmlSerializer.startTag(null, "DevMod");
			if (device.getDeviceModel() != null) {
				mXmlSerializer.text(device.getDeviceModel());
			}
			mXmlSerializer.endTag(null, "DevMod");

			mXmlSerializer.startTag(null, "DevVer");
			mXmlSerializer.startTag(null, "OSVer");
			if (device.getDeviceOSVer() != null) {
				mXmlSerializer.text(device.getDeviceOSVer());
			}
			mXmlSerializer.endTag(null, "OSVer");
			mXmlSerializer.startTag(null, "CustVer");
			if (device.getDeviceCustVer() != null) {
				mXmlSerializer.text(device.getDeviceCustVer());
			}
			mXmlSerializer.endTag(null, "CustVer");
			mXmlSerializer.endTag(null, "DevVer");

			mXmlSerializer.startTag(null, "MAC");
			if (device.getMac() != null) {
				mXmlSerializer.text(device.getMac());
			}
			mXmlSerializer.endTag(null, "MAC");

			mXmlSerializer.startTag(null, "OSName");
			if (device.getOsName() != null) {
				mXmlSerializer.text(device.getOsName());
			}
			mXmlSerializer.endTag(null, "OSName");
			// AppInfo and ChannelInfo are left out entirely when absent, unlike scalar fields,
			// which become empty elements.
			if (device.getAppInfo() != null) {
				mXmlSerializer.startTag(null, "AppInfo");
				mXmlSerializer.startTag(null, "VerName");
				if (device.getAppInfo().getVerName() != null) {
					mXmlSerializer.text(device.getAppInfo().getVerName());
				}
				mXmlSerializer.endTag(null, "VerName");
				mXmlSerializer.startTag(null, "VerCode");
				if (device.getAppInfo().getVerCode() != null) {
					mXmlSerializer.text(device.getAppInfo().getVerCode());
				}
				mXmlSerializer.endTag(null, "VerCode");
				mXmlSerializer.startTag(null, "PkgName");
				if (device.getAppInfo().getPkgName() != null) {
					mXmlSerializer.text(device.getAppInfo().getPkgName());
				}
				mXmlSerializer.endTag(null, "PkgName");
				mXmlSerializer.endTag(null, "AppInfo");
			}
			if (device.getChannelInfo() != null) {
				mXmlSerializer.startTag(null, "ChannelInfo");
				mXmlSerializer.startTag(null, "VerName");
				if (device.getChannelInfo().getVerName() != null) {
					mXmlSerializer
							.text(device.getChannelInfo().getVerName());
				}
				mXmlSerializer.endTag(null, "VerName");
				mXmlSerializer.startTag(null, "VerCode");
				if (device.getChannelInfo().getVerCode() != null) {
					mXmlSerializer
							.text(device.getChannelInfo().getVerCode());
				}
				mXmlSerializer.endTag(null, "VerCode");
				mXmlSerializer.startTag(null, "PkgName");
				if (device.getChannelInfo().getPkgName() != null) {
					mXmlSerializer
							.text(device.getChannelInfo().getPkgName());
				}
				mXmlSerializer.endTag(null, "PkgName");
				mXmlSerializer.endTag(null, "ChannelInfo");
			}
			mXmlSerializer.startTag(null, "SN");
			if (device.getSn() != null) {
				mXmlSerializer.text(device.getSn());
			}
			mXmlSerializer.endTag(null, "SN");
			mXmlSerializer.startTag(null, "DevIDs");
			// Each non-null DeviceID becomes a DevID holding DevStand and IMEI. Null entries are
			// skipped, and an empty list gives an empty DevIDs element.
			for (DeviceID deviceID : (List<DeviceID>) device.getDeviceIDs()) {
				if (deviceID != null) {
					mXmlSerializer.startTag(null, "DevID");
					mXmlSerializer.startTag(null, "DevStand");
					if (deviceID.getDevStand() != null) {
						mXmlSerializer.text(deviceID.getDevStand());
					}
					mXmlSerializer.endTag(null, "DevStand");
					mXmlSerializer.startTag(null, "IMEI");
					if (deviceID.getImei() != null) {
						mXmlSerializer.text(deviceID.getImei());
					}
					mXmlSerializer.endTag(null, "IMEI");
					mXmlSerializer.endTag(null, "DevID");
				}
			}
			mXmlSerializer.endTag(null, "DevIDs");
			mXmlSerializer.endTag(null, "Device");
		}

	}

}
