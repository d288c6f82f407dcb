package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.manager.ConnectionManager;
import com.landaza.generic.manager.DnsManager;
import com.landaza.generic.manager.OrderSyncManager;
import com.landaza.generic.manager.UserSyncManager;
import com.landaza.generic.realm.RealmManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.ApiServer;

/**
 * Shared by the tests: the API stand-in on the port of BuildConfig.DNS_URL, a clean app state,
 * and waiting for the network while the main looper runs.
 */
public final class TestSupport {
    public static final File DATA = new File("stubs/data");
    private static ApiServer server;
    private static File served;

    /** The stand-in serves the shipped data; the app's singletons and stored data start empty. */
    public static void reset() throws Exception {
        serve(DATA);
        for (Class<?> singleton : new Class<?>[]{DnsManager.class, UserSyncManager.class, OrderSyncManager.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        RealmManager.clearUserData();
    }

    public static void serve(File dir) throws IOException {
        if (server != null && dir.equals(served)) {
            return;
        }
        stopServer();
        server = ApiServer.start(new URL(BuildConfig.DNS_URL).getPort(), dir);
        served = dir;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
        server = null;
        served = null;
    }

    /** A copy of the shipped data where one file holds other JSON. */
    public static File dataWith(String file, String json) throws IOException {
        Path copy = Files.createTempDirectory("data");
        try (Stream<Path> paths = Files.walk(DATA.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = copy.resolve(DATA.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        Files.write(copy.resolve(file), json.getBytes(StandardCharsets.UTF_8));
        return copy.toFile();
    }

    /** Runs the main looper until done holds (at most 10 s), then once more. */
    public static void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the demo user in on the stand-in and stores the session as the login screen does. */
    public static void signIn(Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.DNS_URL.replace("dns.json", "api/login_check")).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"username\":\"demo\",\"password\":\"demo1234\"}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            ConnectionManager.saveConnection(context, "demo", "demo1234", body.replaceAll(".*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1"));
        }
    }

    /** The texts of the shown TextViews under the view. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
