/*
 * Watches the call log on behalf of a CallLogChecker and, after each change, re-runs its check on
 * the single newest matching entry. On the first qualifying call it unregisters itself and starts
 * the owner's listener, so that listener is started at most once from here.
 */
package com.lenovo.lsf.sdac;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

/**
 * 通话记录观察者
 */
class CallLogObserver extends ContentObserver {
    final CallLogChecker owner;

    CallLogObserver(CallLogChecker owner, Handler handler, ContentResolver resolver) {
        super(handler);
        this.owner = owner;
        this.resolver = resolver;
    }

    @Override
    public void onChange(boolean selfChange) {
        LogDispatcher.log(owner.context, LogLevel.INFO, "SDACPhoneCheckHandler",
                "onChange!");
        if (owner.hasValidCallLog(1)) {
            resolver.unregisterContentObserver(this);
            owner.listener.start();
        }
    }

    final ContentResolver resolver;
}
