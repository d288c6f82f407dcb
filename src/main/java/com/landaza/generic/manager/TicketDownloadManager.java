/*
 * Saves the ticket at a URL under tickets in the app's files directory. A shared set of URLs,
 * guarded by its own lock, prevents two downloads of one ticket at a time. The body is written to
 * a .part file and renamed, and only after the rename is the callback posted to the main thread.
 * Every call that starts a download removes its URL from the set when it ends, whatever the
 * outcome.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.landaza.generic.interfaces.TicketDownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads e-tickets into the app's files ("tickets" folder, named after the URL's last segment).
 * A ticket already on disk, or being downloaded, is not fetched again.
 */
public class TicketDownloadManager {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * URLs with a download in flight; all access goes through synchronized blocks.
     */
    private static final Set<String> downloading = new HashSet<>();

    public static File getTicketFile(Context context, String url) {
        // A URL whose path ends in /t/abc.pdf gives tickets/abc.pdf; the query plays no part in
        // the name.
        return new File(new File(context.getFilesDir(), "tickets"), Uri.parse(url).getLastPathSegment());
    }

    public static void download(Context context, final String url, final TicketDownloadCallback callback) {
        final File file = getTicketFile(context, url);
        synchronized (downloading) {
            // The existence check and the add share one lock; add returns false when the URL is
            // already downloading. In both cases the callback is not called.
            if (file.exists() || !downloading.add(url)) {
                return;
            }
        }

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // Creates the tickets folder the first time it is needed.
                        file.getParentFile().mkdirs();
                        // The final name appears only through the rename, so a broken write never
                        // leaves a file there that would make later calls skip the download.
                        File part = new File(file.getPath() + ".part");
                        try (FileOutputStream out = new FileOutputStream(part)) {
                            // Reads the whole body into memory before writing it.
                            out.write(response.body().bytes());
                        }
                        // done runs only after a successful status and a successful rename.
                        if (part.renameTo(file)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.done();
                                }
                            });
                        }
                    }
                } finally {
                    response.close();
                    // Runs in finally so the URL always leaves the set and a later call can try
                    // again.
                    end(url);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                end(url);
            }
        });
    }

    private static void end(String url) {
        synchronized (downloading) {
            downloading.remove(url);
        }
    }
}
