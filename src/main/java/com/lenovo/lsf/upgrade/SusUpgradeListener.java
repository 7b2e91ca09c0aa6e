/*
 * Receives SUS callbacks for one upgrader and drives it. A successful query response is parsed
 * into a DownloadTask, a completed download ends the SUS session and posts an InstallTask, and
 * other terminal events end the session. Both tasks run on the upgrader's handler and read
 * upgrader.fileName, which this class sets from the response before it posts the download.
 */
package com.lenovo.lsf.upgrade;

import com.lenovo.lps.sus.EventType;
import com.lenovo.lps.sus.SUSListener;
import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import org.json.JSONObject;

class SusUpgradeListener implements SUSListener {

	final SusUpgrader upgrader;
	
	SusUpgradeListener(SusUpgrader upgrader) {
		this.upgrader = upgrader;
	}

	@Override
	public void onUpdateNotification(EventType eventType, String data,
			Object extra) {
		String resultCode;
		switch (eventType) {
		case SUS_QUERY_RESP:
			LogDispatcher.log(upgrader.context, LogLevel.INFO, "SUSUpgrade.mLsn",
					"SUS_QUERY_RESP:" + data);
			// A null or empty response is only logged; the session then stays open until
			// SUS_FINISH or the upgrader's timeout.
			if (data != null && data.length() > 0) {
				try {
					JSONObject jo = new JSONObject(data);

					resultCode = jo.getString("RES");
					if ("SUCCESS".equals(resultCode)) {

						String channelKey = upgrader.getDecodedField(jo, "ChannelKey");
						String verCode = upgrader.getDecodedField(jo, "VerCode");
						String verName = upgrader.getDecodedField(jo, "VerName");
						String downloadUrl = upgrader.getDecodedField(jo, "DownloadURL");
						// Fields come back URL-decoded, and a missing one becomes an empty string,
						// so a missing Size makes parseLong throw and lands in the catch below.
						final long size = Long.parseLong(upgrader.getDecodedField(jo,
								"Size"));
						String updateDesc = upgrader.getDecodedField(jo, "UpdateDesc");
						String custKey = upgrader.getDecodedField(jo, "CustKey");
						String forceUpdate = upgrader.getDecodedField(jo, "ForceUpdate");
						String packageId = upgrader.getDecodedField(jo, "PackageId");
						String fileName = upgrader.getDecodedField(jo, "FileName");
						// The check runs after decoding, so an encoded %2F turns into '/' and is
						// rejected; a name such as ../x.apk would otherwise place the file outside
						// the download directory.
						if (!isPlainFileName(fileName)) {
							LogDispatcher.log(upgrader.context, LogLevel.ERROR, "SUSUpgrade.mLsn",
									"invalid FileName:" + fileName);
							upgrader.finishSus();
							return;
						}
						// Set before the download is posted, because DownloadTask and InstallTask
						// build their paths from it and SUS_FINISH uses it to tell whether a
						// download is under way.
						upgrader.fileName = fileName;
						
						LogDispatcher.log(
								upgrader.context,
								LogLevel.DEBUG,
								"SUSUpgrade.onUpdateNotification",
								"PackageId=" + packageId + ",ChannelKey="
										+ channelKey + ",VerCode=" + verCode
										+ ",VerName=" + verName + ",DownloadURL="
										+ downloadUrl + ",Size=" + size
										+ ",UpdateDesc=" + updateDesc
										+ ",FileName=" + upgrader.fileName
										+ ",CustKey=" + custKey
										+ ",ForceUpdate=" + forceUpdate);

						final String packageName = upgrader.context.getPackageName();
						upgrader.handler.post(new DownloadTask(this, downloadUrl, size,
								packageName, channelKey, packageId));
					} else if ("LATESTVERSION".equals(resultCode)) {
						LogDispatcher.log(upgrader.context, LogLevel.INFO, "SUSUpgrade.mLsn",
								"LATEST VERSION");
					} else if ("NOTFOUND".equals(resultCode)) {
						LogDispatcher.log(upgrader.context, LogLevel.INFO, "SUSUpgrade.mLsn",
								"NOT FOUND");
					} else if ("EXCEPTION".equals(resultCode)) {
						LogDispatcher.log(upgrader.context, LogLevel.INFO, "SUSUpgrade.mLsn",
								"EXCEPTION");
					}
				} catch (Exception e) {
					LogDispatcher.log(upgrader.context, LogLevel.ERROR, "SUSUpgrade.mLsn",
							e.toString());
					e.printStackTrace();
				}
			}
			break;

		case SUS_DOWNLOADSTART:
			LogDispatcher.log(upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					"SUS_DOWNLOADSTART");
			break;
		case SUS_DOWNLOADPROGRESS:
			LogDispatcher.log(upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					"SUS_DOWNLOADPROGRESS");
			break;
		case SUS_DOWNLOADCOMPLETE:
			LogDispatcher.log(upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					"SUS_DOWNLOADCOMPLETE");
			// The session is ended before the install is posted; InstallTask still passes the
			// upgrader's listener to SUS.
			upgrader.finishSus();
			upgrader.handler.post(new InstallTask(this));
			break;
		case SUS_FINISH:
			LogDispatcher.log(upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					"SUS_FINISH");
			// A null name means no download was accepted, so the session ends here; otherwise
			// SUS_DOWNLOADCOMPLETE ends it.
			if (upgrader.fileName == null) {
				upgrader.finishSus();
			}
			break;
		default:
			LogDispatcher.log(upgrader.context, LogLevel.DEBUG, "SUSUpgrade.mLsn",
					"default eventType=" + eventType);
			upgrader.finishSus();
			break;
		}
	}

	/**
	 * Accepts only a single path element: it rejects null, empty, ".", "..", either kind of slash,
	 * and NUL.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

}
