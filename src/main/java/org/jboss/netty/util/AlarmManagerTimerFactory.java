/*
 * Keeps at most one AlarmManagerTimer. getNewAlarmManagerTimer creates and holds a fresh timer.
 * getAlarmManagerTimer returns whatever is held, which is null before the first creation or after
 * destroy. destroyAlarmManagerTimer stops the held timer and drops it.
 */
package org.jboss.netty.util;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

public class AlarmManagerTimerFactory {
	
	private AlarmManagerTimer timer;

	public AlarmManagerTimer getAlarmManagerTimer(Context context) 
	{
		return timer;
	}
	
	/**
	 * Get new AlarmManager Timer 
	 */
    public AlarmManagerTimer getNewAlarmManagerTimer(Context context) 
    {
		timer = new AlarmManagerTimer(context);
		timer.start();

        LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimerFactory.getAlarmManagerTimer",
                "alarm manager timer has been initialized !!!");
		return timer;
	}
    
    // stop and release the current timer, if there is one
    public void destroyAlarmManagerTimer(Context context) {
    	if(timer != null) {
    		timer.stop();
    		// Clearing the reference makes later destroy calls no-ops and later
    		// getAlarmManagerTimer calls return null.
    		timer = null;
	        LogDispatcher.log(context, LogLevel.INFO, "AlarmManagerTimerFactory.destroyAlarmManagerTimer",
	                "alarm manager timer has been destroyed  !!!");
    	}
    }

}
