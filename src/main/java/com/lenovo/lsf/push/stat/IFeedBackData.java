/*
 * Records feedback events: shown and clicked message ids as strings, and install, engine upgrade
 * and download outcomes, each in an AppInstall.
 */
package com.lenovo.lsf.push.stat;

import com.lenovo.lsf.push.stat.vo.AppInstall;

public interface IFeedBackData {
	String displayMessages(String messageFBId);

	String clickMessages(String messageFBId);

	boolean appInstall(AppInstall appInstall);

	boolean engineUpgrade(AppInstall appInstall);

	boolean appDownload(AppInstall appDownload);
}
