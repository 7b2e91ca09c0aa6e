/*
 * Commands reset the day-poll and fail counters, start, stop or run polling, toggle activation and
 * the switch, and report alarm expiries by id.
 */
package com.lenovo.lsf.push.service;

/** The poll loop as the command queue drives it. */
public interface PushController {
	void resetDayPollCount();

	void resetPollFailCount();

	void pollNow();

	void stopPolling();

	void startPolling();

	void shutdown();

	void activatePoll();

	void deactivatePoll();

	void onAlarmExpired(int id);

	void enableSwitch();

	void disableSwitch();
}
