/*
 * Keeps pending feedback in private SharedPreferences between reports: addAppEntry saves it
 * through AbstractData, buildFeedbackMsgId reads it back from JSON, and setEndTime records when
 * the last report went out.
 */
package com.lenovo.lsf.push.stat.vo;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lsf.push.json.JsonFactory;
import com.lenovo.lsf.push.stat.AbstractData;

/** The feedback kept between two reports in the "lsf_sysmsg_feedback" preferences, and the time of the last report. */
public class AppUsage {
	private static final String END_TIME = "endtime";

	/** Marks the end of a report period: the feedback was sent. */
	public static void setEndTime(Context context) {
		// commit writes synchronously, so the time is stored when this returns; the value is
		// milliseconds since the epoch.
		prefs(context).edit().putLong(END_TIME, System.currentTimeMillis()).commit();
	}

	/** Stores the feedback so that it is in the next report. */
	public static void addAppEntry(Context context, FeedBackData feedBackData) {
		if (feedBackData != null) {
			AbstractData.saveFeedBackData2Shared(context, feedBackData);
		}
	}

	/** The feedback stored since the last report; empty when there is none. */
	public static FeedBackData buildFeedbackMsgId(Context context) {
		String json = prefs(context).getString(AbstractData.FEEDBACK_DATA, null);
		if (json != null) {
			try {
				// A malformed stored value is printed and treated as no feedback, so this method
				// never returns null.
				return (FeedBackData) JsonFactory.fromJson(FeedBackData.class, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new FeedBackData();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(AbstractData.LSF_SYSMSG_FEEDBACK, Context.MODE_PRIVATE);
	}
}
