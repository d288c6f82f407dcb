/*
 * Robolectric tests of the news tab (ActuTag) and the Vos infos tab (MonCeTag). They check
 * contents when signed out and in, when refreshes happen, and the error views and sheets. net
 * changes the shadow ConnectivityManager's active network and broadcasts CONNECTIVITY_ACTION.
 * serve, dataWith and stopServer change what the local server answers. see waits for a tagged
 * fragment whose texts match a regex, then asserts the match.
 */
package com.landaza.generic;

import static com.landaza.generic.TestSupport.*;
import static com.landaza.generic.manager.ConnectionManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.support.v4.app.*;
import android.support.v4.widget.*;
import android.view.*;
import android.widget.*;
import com.landaza.generic.activity.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
  static final String NEWS = "ActuTag", CE = "MonCeTag", NEW = "[{\"title\":\"Neuf\"}]";
  Context ctx = RuntimeEnvironment.getApplication();
  ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
  /**
   * The network active when the test starts, kept so that net(on) can restore it after net(null).
   */
  NetworkInfo on = cm.getActiveNetworkInfo();
  org.robolectric.android.controller.ActivityController<MainActivity> c;
  MainActivity a;

  @Before
  public void setUp() throws Exception {
    reset();
  }

  void start() {
    // Each call builds a new MainActivity and keeps its controller for pause, resume and recreate.
    a = (c = Robolectric.buildActivity(MainActivity.class).setup()).get();
  }

  Fragment f(String tag) {
    return a.getSupportFragmentManager().findFragmentByTag(tag);
  }

  View v(String tag, int id) {
    return f(tag).getView().findViewById(id);
  }

  void see(String tag, String re) {
    // The fragment may not exist yet, hence the null check. The (?s) flag lets .* cross line
    // breaks in the joined texts.
    settle(() -> f(tag) != null && texts(f(tag).getView()).matches("(?s).*" + re + ".*"));
    assertTrue(re, texts(f(tag).getView()).matches("(?s).*" + re + ".*"));
  }

  void net(NetworkInfo n) {
    shadowOf(cm).setActiveNetworkInfo(n);
    // Setting the shadow alone notifies no one, so the broadcast tells the app's receivers that
    // connectivity changed.
    ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    settle(() -> true);
  }

  void pull() {
    SwipeRefreshLayout s = (SwipeRefreshLayout) v(NEWS, R.id.swipe_refresh);
    // Sets refreshing first, as a drag would, because onRefresh is then called directly through
    // the private mListener field.
    s.setRefreshing(true);
    org.robolectric.util.ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(s, "mListener").onRefresh();
  }

  /** News: header then flashes, signed out and in; no data: EMPTY. */
  @Test
  public void news() throws Exception {
    start();
    // The header comes first, then the flashes, both signed out here and again after sign-in
    // below.
    see(NEWS, "Bienvenue.*Noël.*Permanence");
    signIn(ctx);
    start();
    see(NEWS, "Bienvenue.*Noël.*Permanence");
    // An empty header object and an empty flash list make the tab fall into EMPTY. It shows "Aucun
    // contenu" and a placeholder image.
    var d = dataWith("accueil.json", "{}");
    java.nio.file.Files.write(d.toPath().resolve("infoflash.json"), "[]".getBytes());
    serve(d);
    start();
    see(NEWS, "Aucun contenu");
    assertNotNull(((ImageView) v(NEWS, R.id.stateful_image)).getDrawable());
  }

  /** Vos infos: 401 reconnects; rows open with token; refresh after 5 min, on network back; kept on recreation. */
  @Test
  public void pages() throws Exception {
    signIn(ctx);
    start();
    see(NEWS, "Arbre");
    // Stores the token "stale" under the demo credentials before the Vos infos tab loads.
    saveConnection(ctx, "demo", "demo1234", "stale");
    a.findViewById(R.id.tab_mon_ce).performClick();
    see(CE, "Billetterie.*Vacances.*Contacter");
    ((ViewGroup) v(CE, R.id.recycler_view)).getChildAt(0).performClick();
    var i = shadowOf(a).getNextStartedActivity();
    assertEquals("Billetterie", i.getStringExtra("OpenWebViewTitleIntent"));
    // The opened row's URL must carry the token stored at this point.
    assertTrue(i.getStringExtra("OpenWebViewUrlWithTokenIntent").contains("token=" + getToken(ctx)));
    // The menu served is changed to a single "Neuf" row. An immediate resume still shows the old
    // rows, and only a resume after six idle minutes, past five, fetches "Neuf".
    serve(dataWith("menu.json", NEW));
    c.pause().resume();
    see(CE, "Billetterie");
    shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofMinutes(6));
    c.pause().resume();
    see(CE, "Neuf");
    serve(DATA);
    // Losing and then regaining the network triggers a new fetch, which brings back the full menu
    // now being served.
    net(null);
    net(on);
    see(CE, "Billetterie");
    // With the server stopped, the recreated activity still shows the rows, so they survive
    // recreation.
    stopServer();
    a = c.recreate().get();
    see(CE, "Contacter");
  }

  /** ERROR view, NO_CONNECTION, DNS error sheet, error sheets on a failed pull. */
  @Test
  public void errors() throws Exception {
    stopServer();
    // The server is off and there is no network before the start, so the news tab shows the
    // no-connection text.
    net(null);
    start();
    see(NEWS, "Pas de connexion");
    net(on);
    // The network is back but the server is still down. The ERROR view now takes the server-error
    // look, because StatefulView reads connectivity when ERROR is set.
    see(NEWS, "Service indisponible");
    v(NEWS, R.id.orders_button).performClick();
    // Signed out, the orders tab asks the user to connect. Its stateful button starts a request
    // for result with code 3.
    see("MesDossiersTag", "Connectez");
    v("MesDossiersTag", R.id.stateful_button).performClick();
    assertEquals(3, shadowOf(a).getNextStartedActivityForResult().requestCode);
    // With a saved connection but no server, opening the club tab shows the simple error sheet.
    saveConnection(ctx, "demo", "demo1234", "x");
    a.findViewById(R.id.tab_myclub).performClick();
    see("SimpleErrorBottomSheet", "Le serveur ne répond pas");
    a.findViewById(R.id.tab_actualité).performClick();
    serve(DATA);
    v(NEWS, R.id.retry_button).performClick();
    // Retry switches to the loading view at once, before the data arrives.
    assertEquals(View.VISIBLE, v(NEWS, R.id.stateful_loading).getVisibility());
    see(NEWS, "Arbre");
    stopServer();
    // A failed pull picks its sheet by connectivity: the server-error sheet while online, the
    // no-internet sheet while offline.
    pull();
    see("ServerErrorBottomSheet", "indisponible.*Réessayer\nAnnuler");
    net(null);
    pull();
    see("NoInternetBottomSheet", "Pas de connexion.*Réessayer\nAnnuler");
    serve(dataWith("infoflash.json", NEW));
    // The sheet's retry reloads although the shadow still reports no network. "Neuf" appears and
    // the sheet is dismissed.
    v("NoInternetBottomSheet", R.id.retry_button).performClick();
    see(NEWS, "Neuf");
    assertNull(f("NoInternetBottomSheet"));
  }
}
