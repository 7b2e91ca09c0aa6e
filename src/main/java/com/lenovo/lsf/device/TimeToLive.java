/*
 * Tracks a validity window of ttl seconds that starts at a wall-clock effective time. The window
 * is turned at construction into a deadline on the elapsed-realtime clock. save and load keep only
 * ttl and the effective time in SharedPreferences.
 */
package com.lenovo.lsf.device;

import android.content.SharedPreferences;
import android.os.SystemClock;

public class TimeToLive {

	private int ttl = 0;  // amount of seconds
	private long expiredElapsedRealTime = 0;
	private long effectiveTime = System.currentTimeMillis();

	
	public TimeToLive(int validSeconds, long effectiveTimeMillis) {
		ttl = validSeconds;
		effectiveTime = effectiveTimeMillis;
		computeExpiry();
	}
	
	
	public TimeToLive(int validSeconds) {
		this(validSeconds, System.currentTimeMillis());
	}

	

	// Expiry on the elapsed-realtime clock, one minute before the ttl runs out
	private void computeExpiry() {
		// Example: ttl 3600 with the effective time 600000 ms ago gives now + 3600000 - 600000 -
		// 60000, which is 2940000 ms from now.
		expiredElapsedRealTime = SystemClock.elapsedRealtime() + (1000 * ttl) - (System.currentTimeMillis() - effectiveTime) - 60000;
	}
	
	
	public boolean isExpired() {
		return SystemClock.elapsedRealtime() > expiredElapsedRealTime;
	}

	
	public void save(SharedPreferences.Editor editor) {
		assert editor != null;
		
		editor.putInt("TimeToLive.TTL", ttl);
		editor.putLong("TimeToLive.EffectiveTime", effectiveTime);
	}
	
	
	public static TimeToLive load(SharedPreferences prefs) {
		assert prefs != null;
		
		// With nothing saved both values default to 0, which puts the deadline in the past, so the
		// loaded value is already expired.
		int ttl = prefs.getInt("TimeToLive.TTL", 0);
		long effectiveTimeMillis = prefs.getLong("TimeToLive.EffectiveTime", 0);

		return new TimeToLive(ttl, effectiveTimeMillis);
	}

	
	@Override
	public String toString() {
		String s = "ttl=" + ttl + ":" + "expiredElapsedRealTime=" + expiredElapsedRealTime + ":" +
		   "effectiveTime="+effectiveTime;
		return s;
	}
}
