/*
 * Logs a finished API call under the "API" tag. A call that got a response is logged at debug
 * level as method, URL and HTTP status. A failed call is logged at warning level as method, URL
 * and "failed", together with its throwable.
 */
package com.landaza.generic.utils;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Writes one log line per finished API call.
 */
public class LoggerUtils {
    private static final String TAG = "API";

    public static void logCallAndResponse(Call<?> call, Response<?> response) {
        Log.d(TAG, call.request().method() + " " + call.request().url() + " -> " + response.code());
    }

    public static void logCallAndThrowable(Call<?> call, Throwable throwable) {
        Log.w(TAG, call.request().method() + " " + call.request().url() + " failed", throwable);
    }
}
