package com.landaza.generic.manager;

import android.os.SystemClock;

/**
 * Tells whether a list's data is older than the refresh delay.
 */
public class TimerRefreshManager {
    private static final long REFRESH_DELAY_MS = 5 * 60 * 1000;

    private long mLastUpdate;

    public void dataHaveBeenUpdated() {
        mLastUpdate = SystemClock.elapsedRealtime();
    }

    public boolean isRefreshNeeded() {
        return mLastUpdate != 0 && SystemClock.elapsedRealtime() - mLastUpdate > REFRESH_DELAY_MS;
    }
}
