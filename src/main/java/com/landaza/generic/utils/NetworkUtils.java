/*
 * Network helpers: a connectivity check based on ConnectivityManager's active network, and a
 * Retrofit copy whose base URL points at the anonymous API.
 */
package com.landaza.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import retrofit2.Retrofit;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        // A null context, a missing connectivity service and no active network all count as not
        // connected.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The anonymous API lives under the main one: ".../api/" gives ".../api/anonymous/".
     */
    public static Retrofit getNewBaseUrl(Retrofit retrofit) {
        // resolve replaces the last path segment, so the base URL must end with a slash.
        // ".../api/" gives ".../api/anonymous/", but ".../api" would give ".../anonymous/".
        return retrofit.newBuilder().baseUrl(retrofit.baseUrl().resolve("anonymous/")).build();
    }
}
