package com.landaza.generic.manager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.SyncCallback;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

/**
 * Fetches a part of the user's data and stores it. The status goes IN_PROGRESS, then OK or FAILED,
 * and each change is broadcast under the manager's action. The time of the last good sync
 * is kept, so the next one asks only for what changed since. A sync that is not forced is skipped
 * shortly after a good one.
 */
public abstract class BaseSyncManager {
    private static final long MIN_DELAY_MS = 60 * 1000;

    public enum SyncStatus {
        NOT_SYNCED,
        IN_PROGRESS,
        OK,
        FAILED
    }

    private SyncStatus mSyncStatus = SyncStatus.NOT_SYNCED;
    private long mLastSyncTime;
    private final List<SyncCallback> mCallbacks = new ArrayList<>();

    public SyncStatus getSyncStatus() {
        return mSyncStatus;
    }

    protected abstract String getAction();

    /**
     * Fetches what changed since the timestamp and stores it, then calls finish.
     */
    protected abstract void fetch(Context context, RestService service, long timestamp, long now);

    public void synchronize(Context context, boolean force, SyncCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
        if (mSyncStatus == SyncStatus.IN_PROGRESS) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        if (!force && mSyncStatus == SyncStatus.OK && SystemClock.elapsedRealtime() - mLastSyncTime < MIN_DELAY_MS
                && ConnectionManager.getPreferences(appContext).contains(getAction())) {
            finish(appContext, true, 0);
            return;
        }

        setStatus(appContext, SyncStatus.IN_PROGRESS);
        final long timestamp = ConnectionManager.getPreferences(appContext).getLong(getAction(), 0);
        final long now = System.currentTimeMillis() / 1000;
        MyRetrofit.getInstance(appContext, new GetRetrofitCallback() {
            @Override
            public void onSuccess(@NonNull Retrofit retrofit) {
                fetch(appContext, retrofit.create(RestService.class), timestamp, now);
            }

            @Override
            public void onFailure(@NonNull String errorString) {
                finish(appContext, false, 0);
            }
        });
    }

    /**
     * Ends the sync; a good one keeps now as the timestamp of the next call.
     */
    protected void finish(Context context, boolean success, long now) {
        if (success && now > 0) {
            mLastSyncTime = SystemClock.elapsedRealtime();
            ConnectionManager.getPreferences(context).edit().putLong(getAction(), now).apply();
        }
        setStatus(context, success ? SyncStatus.OK : SyncStatus.FAILED);
        List<SyncCallback> callbacks = new ArrayList<>(mCallbacks);
        mCallbacks.clear();
        for (SyncCallback callback : callbacks) {
            callback.updateUI();
        }
    }

    private void setStatus(Context context, SyncStatus status) {
        if (mSyncStatus != status) {
            mSyncStatus = status;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(getAction()));
        }
    }
}
