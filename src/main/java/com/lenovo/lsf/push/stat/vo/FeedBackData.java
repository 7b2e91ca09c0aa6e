/*
 * Holds pending feedback in public fields; the lists start empty, not null, and isEmpty decides
 * whether there is anything to report.
 */
package com.lenovo.lsf.push.stat.vo;

import java.util.ArrayList;
import java.util.List;

/** Feedback waiting to be reported: shown and clicked message ids, installs, downloads, engine upgrades. */
public class FeedBackData {
	public String displayMessageIds;
	public String clickMessagesIds;
	public List appInstalls = new ArrayList();
	public List appDownloads = new ArrayList();
	public List engineUpgrades = new ArrayList();

	public String getDisplayMessageIds() {
		return displayMessageIds;
	}

	public String getClickMessagesIds() {
		return clickMessagesIds;
	}

	public List getAppInstalls() {
		return appInstalls;
	}

	public List getAppDownloads() {
		return appDownloads;
	}

	public List getEngineUpgrades() {
		return engineUpgrades;
	}

	public boolean isEmpty() {
		// Empty strings count as null, e.g. displayMessageIds "" with no installs, downloads or
		// upgrades is empty, while one install is enough to make it non-empty.
		return empty(displayMessageIds) && empty(clickMessagesIds) && empty(appInstalls) && empty(appDownloads)
				&& empty(engineUpgrades);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static boolean empty(List l) {
		return l == null || l.isEmpty();
	}
}
