/*
 * Asks once for the profile changed since the stored timestamp, sending the bearer token. The
 * server answers with a list. Only its first element is saved, and an empty list means nothing
 * changed. Either way a successful answer stores now as the next timestamp. A failed request
 * leaves the timestamp unchanged.
 */
package com.landaza.generic.manager;

import android.content.Context;

import com.landaza.generic.model.User;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Syncs the signed-in user's profile; the server sends it only when it changed.
 */
public class UserSyncManager extends BaseSyncManager {
    /**
     * Both the broadcast action and the preference key of this sync's timestamp.
     */
    public static final String USER_SYNC_UPDATE = "UserSyncUpdate";

    private static UserSyncManager instance;

    public static synchronized UserSyncManager getInstance() {
        if (instance == null) {
            instance = new UserSyncManager();
        }
        return instance;
    }

    @Override
    protected String getAction() {
        return USER_SYNC_UPDATE;
    }

    @Override
    protected void fetch(final Context context, RestService service, long timestamp, final long now) {
        service.getUser(ConnectionManager.getBearerToken(context), timestamp).enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                LoggerUtils.logCallAndResponse(call, response);
                if (response.isSuccessful() && response.body() != null) {
                    // An empty list is a success with nothing to save.
                    if (!response.body().isEmpty()) {
                        RealmManager.saveUser(response.body().get(0));
                    }
                    // Reached for both a saved and an empty answer.
                    finish(context, true, now);
                } else {
                    // A non-2xx status or a missing body keeps the old timestamp for the next
                    // attempt.
                    finish(context, false, 0);
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                LoggerUtils.logCallAndThrowable(call, t);
                finish(context, false, 0);
            }
        });
    }
}
