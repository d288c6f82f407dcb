/*
 * Holds the session in the private "connection" preferences: token, login and password. Being
 * connected means only that a token is present. tryReconnect signs in again through MyRetrofit
 * with the stored credentials and replaces the token. BaseSyncManager also keeps its timestamps in
 * this file, so clearing it at logout drops them as well. logOut clears that file and the Realm
 * user data, then restarts at the login page.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.landaza.generic.activity.LoginActivity;
import com.landaza.generic.interfaces.GetRetrofitCallback;
import com.landaza.generic.interfaces.ReconnectionInterface;
import com.landaza.generic.model.LoginBody;
import com.landaza.generic.model.LoginResponse;
import com.landaza.generic.realm.RealmManager;
import com.landaza.generic.service.MyRetrofit;
import com.landaza.generic.service.RestService;
import com.landaza.generic.utils.LoggerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The user's session: the token and the credentials that renew it, kept in their own preferences
 * with the sync timestamps, so a logout drops them all.
 */
public class ConnectionManager {
    /**
     * Sync timestamps live in this file too, under each manager's action, so after a logout the
     * next sync asks from timestamp 0.
     */
    private static final String PREFS = "connection";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Checks only that a token is stored, not that the server still accepts it.
     */
    public static boolean isUserConnected(Context context) {
        return getToken(context) != null;
    }

    public static String getToken(Context context) {
        // A null context gives no token, which counts as not connected.
        return context == null ? null : getPreferences(context).getString(KEY_TOKEN, null);
    }

    /**
     * "Bearer token", or null (no Authorization header) when nobody is connected.
     */
    public static String getBearerToken(Context context) {
        String token = getToken(context);
        // A stored token abc gives "Bearer abc".
        return token == null ? null : "Bearer " + token;
    }

    public static boolean isConnectionMandatory(Context context) {
        // Read from the default preferences, not the session file, so a logout leaves it
        // unchanged.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key.Connection.Mandatory", false);
    }

    public static void saveConnection(Context context, String login, String password, String token) {
        // apply writes to disk in the background, but later reads through getPreferences in this
        // process see the new values at once.
        getPreferences(context).edit()
                .putString(KEY_LOGIN, login)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_TOKEN, token)
                .apply();
    }

    /**
     * Signs in again with the stored credentials to get a new token.
     */
    public static void tryReconnect(final Context context, final ReconnectionInterface reconnectionInterface) {
        final String login = getPreferences(context).getString(KEY_LOGIN, null);
        final String password = getPreferences(context).getString(KEY_PASSWORD, null);
        // A missing login or password fails at once, without any network call.
        if (login == null || password == null) {
            reconnectionInterface.onFailure();
            return;
        }

        MyRetrofit.getInstance(context, true, new GetRetrofitCallback() {
            @Override
            public void onSuccess(@NonNull Retrofit retrofit) {
                retrofit.create(RestService.class).signIn(new LoginBody(login, password)).enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        LoggerUtils.logCallAndResponse(call, response);
                        // The sign-in succeeds only with a 2xx status, a body and a non-null
                        // token; a rejected password therefore reports onFailure.
                        if (response.isSuccessful() && response.body() != null && response.body().getToken() != null) {
                            // Stores the same credentials again together with the new token.
                            saveConnection(context, login, password, response.body().getToken());
                            reconnectionInterface.onSuccess();
                        } else {
                            reconnectionInterface.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        LoggerUtils.logCallAndThrowable(call, t);
                        reconnectionInterface.onFailure();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull String errorString) {
                // Reached when no Retrofit instance could be built.
                reconnectionInterface.onFailure();
            }
        });
    }

    /**
     * Drops the session and the stored user data, then opens the login page as a new task.
     */
    public static void logOut(Context context) {
        logOutWithoutShowingLoginPage(context);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the page; CLEAR_TASK removes the signed-in
        // screens from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void logOutWithoutShowingLoginPage(Context context) {
        // One clear removes the token, credentials and sync timestamps together.
        getPreferences(context).edit().clear().apply();
        RealmManager.clearUserData();
    }
}
