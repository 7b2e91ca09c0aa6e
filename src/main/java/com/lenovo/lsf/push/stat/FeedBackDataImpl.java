/*
 * Records push feedback events (message displays and clicks, app installs, engine upgrades and app
 * downloads) in the data object returned by the inherited feedBackData(mContext), and stores it
 * with saveFeedBackData2Shared after each event. Message ids build up in comma-separated strings.
 * App events go into lists, where addApp keeps one record per package name and message id.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.stat.vo.AppInstall;

import java.util.List;

public class FeedBackDataImpl extends AbstractData implements IFeedBackData {
	/**
	 * Shared instance, created on the first getInstance call; that call's context is kept for
	 * loading, saving and logging.
	 */
	private static IFeedBackData instance = null;
	private Context mContext;

	private FeedBackDataImpl(Context context) {
		this.mContext = context;
	}

	public static IFeedBackData getInstance(Context context) {
		if (instance == null) {
			instance = new FeedBackDataImpl(context);
		}
		return instance;
	}

	@Override
	public String displayMessages(String messageFBId) {
		feedBackData = feedBackData(mContext);
		// The first id is stored alone and later ones are appended after a comma, so "a" then "b"
		// gives "a,b"; a repeated id is appended again. Returns null on every path.
		if (feedBackData.displayMessageIds == null) {
			feedBackData.displayMessageIds = messageFBId;
		} else {
			feedBackData.displayMessageIds = feedBackData.displayMessageIds
					+ "," + messageFBId;
		}
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"FeedBackDataImpl.displayMessages", "ids is :" + messageFBId);
		saveFeedBackData2Shared(mContext, feedBackData);
		return null;

	}

	@Override
	public String clickMessages(String messageFBId) {
		feedBackData = feedBackData(mContext);
		// Same accumulation as displayMessages, applied to the click ids.
		if (feedBackData.clickMessagesIds == null) {
			feedBackData.clickMessagesIds = messageFBId;
		} else {
			feedBackData.clickMessagesIds = feedBackData.clickMessagesIds
					+ "," + messageFBId;
		}
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"FeedBackDataImpl.clickMessages", "ids is :" + messageFBId);
		saveFeedBackData2Shared(mContext, feedBackData);
		return null;

	}

	@Override
	public boolean appInstall(AppInstall appInstall) {
		List<AppInstall> appInstalls = feedBackData(mContext).getAppInstalls();
		addApp(appInstall, appInstalls);
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"FeedBackDataImpl.appInstall",
				"AppInstall id is :" + appInstall.getMessageFBID());
		saveFeedBackData2Shared(mContext, feedBackData);
		return false;
	}

	@Override
	public boolean engineUpgrade(AppInstall appInstall) {
		List<AppInstall> engineUpgrades = feedBackData(mContext)
				.getEngineUpgrades();
		addApp(appInstall, engineUpgrades);
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"FeedBackDataImpl.engineUpgrade",
				"AppInstall id is :" + appInstall.getMessageFBID());
		saveFeedBackData2Shared(mContext, feedBackData);
		return false;
	}

	@Override
	public boolean appDownload(AppInstall appDownload) {
		List<AppInstall> appDownloads = feedBackData(mContext)
				.getAppDownloads();
		addApp(appDownload, appDownloads);
		LogDispatcher.log(mContext, LogLevel.DEBUG,
				"FeedBackDataImpl.appDownload",
				"appDownload packageName is :" + appDownload.getPackageName());
		saveFeedBackData2Shared(mContext, feedBackData);
		return false;
	}

	// 同一包名与消息ID的记录只添加一次
	private void addApp(AppInstall appInstall, List apps) {
		// Both fields are turned into strings with + "", so a null package or id compares as
		// "null". For example, package "p" with id "7" is not added when a record with "p" and "7"
		// is already in the list; otherwise it goes at the end.
		String packageName = appInstall.packageName + "";
		String messageFBID = appInstall.messageFBID + "";
		boolean hasApp = false;
		for (java.util.Iterator<AppInstall> iterator = apps.iterator(); iterator
				.hasNext();) {
			AppInstall existing = iterator.next();
			String existingPackageName = existing.packageName + "";
			String existingMessageFBID = existing.messageFBID + "";
			if (packageName.equals(existingPackageName)
					&& messageFBID.equals(existingMessageFBID)) {
				hasApp = true;
				break;
			}
		}
		if (!hasApp) {
			apps.add(appInstall);
		}
	}

}
