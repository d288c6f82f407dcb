/*
 * Serves URL lookups from a directory that is downloaded on demand and then kept. The first lookup
 * made while mUrls is null queues itself and starts a single OkHttp fetch. Later lookups only
 * queue behind it. The result is posted to the main thread, which stores the map if it parsed and
 * runs every queued lookup. After a failed fetch mUrls stays null: the queued callers get an
 * error, and the next lookup fetches again.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landaza.generic.BuildConfig;
import com.landaza.generic.LandaZa;
import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Finds the app's URLs by key in the URL directory (a JSON object at BuildConfig.DNS_URL). The
 * directory is fetched until it has been read once, then kept. Callbacks run on the main thread.
 */
public class DnsManager {

    private static DnsManager instance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until one fetch has parsed; never cleared after that.
     */
    private Map<String, String> mUrls;
    /**
     * Lookups waiting for the fetch in flight; a non-empty list means a fetch is running.
     */
    private final List<Runnable> mPending = new ArrayList<>();

    public static synchronized DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
        }
        return instance;
    }

    public void findUrlFromDns(Context context, final String key, final GetUrlCallback callback) {
        if (mUrls != null) {
            answer(key, callback);
            return;
        }

        // Lookups made while the directory is being fetched wait for that one fetch.
        mPending.add(new Runnable() {
            @Override
            public void run() {
                answer(key, callback);
            }
        });
        // More than one entry means this lookup joined a fetch already started by an earlier one.
        if (mPending.size() > 1) {
            return;
        }
        mClient.newCall(new Request.Builder().url(BuildConfig.DNS_URL).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Map<String, String> urls = null;
                try {
                    if (response.isSuccessful()) {
                        // Malformed JSON throws a RuntimeException from Gson, which the catch
                        // turns into a failed fetch.
                        urls = new Gson().fromJson(response.body().string(), new TypeToken<Map<String, String>>() {}.getType());
                    }
                } catch (RuntimeException e) {
                    urls = null;
                } finally {
                    // Closing releases the connection whether or not parsing succeeded.
                    response.close();
                }
                answerPending(urls);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                answerPending(null);
            }
        });
    }

    private void answerPending(final Map<String, String> urls) {
        // Posting moves the writes to mUrls and mPending, and all callbacks, onto the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (urls != null) {
                    mUrls = urls;
                }
                // Copied and cleared before running, so a lookup started from a callback sees an
                // empty queue.
                List<Runnable> pending = new ArrayList<>(mPending);
                mPending.clear();
                for (Runnable lookup : pending) {
                    lookup.run();
                }
            }
        });
    }

    private void answer(String key, GetUrlCallback callback) {
        String url = mUrls != null ? mUrls.get(key) : null;
        // A key that is absent, or whose value is empty, gets the same error as a failed fetch.
        if (url != null && !url.isEmpty()) {
            callback.onUrlFound(url);
        } else {
            callback.onError(LandaZa.getInstance().getString(R.string.dns_missing_url_message));
        }
    }
}
