/*
 * Robolectric tests of the account tab, tagged MonCompteTag, run through MainActivity. They cover
 * sync, the listed rows, logout and listener release. Each test starts from TestSupport.reset.
 * open signs in, builds the activity, clicks the account tab and waits for "Version" before
 * returning. v lays the whole window out tall, so text search reaches rows far below the visible
 * screen. see and tap work on those texts.
 */
package com.landaza.generic;

import static com.landaza.generic.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import com.afollestad.materialdialogs.*;
import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.manager.*;
import com.landaza.generic.realm.RealmManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private MainActivity a;

  @Before
  public void setUp() throws Exception {
    reset();
  }

  /** Resume and pull-to-refresh sync from the last timestamp; a failure shows a sheet. */
  @Test
  public void syncsUser() throws Exception {
    open();
    stopServer();
    // SwipeRefreshLayout keeps its listener in the private field mListener, so the test calls
    // onRefresh directly instead of simulating a drag.
    ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(a.getSupportFragmentManager()
        .findFragmentByTag("MonCompteTag").getView().findViewById(R.id.swipe_refresh), "mListener").onRefresh();
    // The server was stopped just before, so the refresh fails and the test waits until a dialog
    // has been shown.
    settle(() -> ShadowDialog.getLatestDialog() != null);
    // The request URL logged under "API" must contain "les/" followed by the stored
    // USER_SYNC_UPDATE value, or 0 when none is stored. This shows the sync sent the last
    // timestamp.
    assertTrue(ShadowLog.getLogsForTag("API").toString().contains("les/"
        + ConnectionManager.getPreferences(a).getLong(UserSyncManager.USER_SYNC_UPDATE, 0)));
    // The failure sheet's orders button must lead to the orders tab, whose title is "Mes
    // Dossiers".
    ShadowDialog.getLatestDialog().findViewById(R.id.orders_button).performClick();
    assertEquals("Mes Dossiers", a.getTitle());
  }

  /** Sections in order, an empty one left out, fixed rows opening pages or a Snackbar. */
  @Test
  public void listsAndOpensRows() throws Exception {
    // Blanks the statut, site and service values in users.json. The regex keeps each key and the
    // opening quote of its value and drops the value, so "site": "X" becomes "site": "".
    serve(dataWith("users.json", java.nio.file.Files.readString(DATA.toPath().resolve("users.json"))
        .replaceAll("(statut|site|service)\": \"[^\"]*", "$1\": \"")));
    open();
    // With (?s), .* crosses lines. "Paris\nMa famille" therefore fails if any heading appears
    // between them, which shows the blanked section was left out.
    assertTrue(texts(v()).matches("(?s).*Mon profil\nM. Jean Dupont\nNé.*\nMes coordonnées\n.*Paris\n"
        + "Ma famille\n.*1 enfant\nMe contacter\n.*E-mail professionnel\n.*Modifier.*Se déconnecter\nVersion.*"));
    String s = "";
    // For each fixed row, records the started activity's short class name, URL extra and title
    // extra.
    for (String r : new String[] {"Modifier", "Politique", "Conditions"}) {
      tap(r);
      var i = shadowOf(a).getNextStartedActivity();
      s += i.getComponent().getShortClassName() + i.getStringExtra("OpenWebViewUrlRawIntent")
          + i.getStringExtra("OpenWebViewTitleIntent");
    }
    // The replace turns ".activity.WebViewActivity" plus the DNS directory base into "|". Each
    // entry then reads as path followed by title, and "Modifier" opens compte with an empty title.
    assertEquals("|compte|confidentialitePolitique de confidentialité|cguConditions générales d'utilisation",
        s.replace(".activity.WebViewActivity" + BuildConfig.DNS_URL.replace("dns.json", ""), "|"));
    stopServer();
    // With the server stopped and DnsManager's static instance field cleared, tapping Modifier
    // must show the server's no-response message.
    ReflectionHelpers.setStaticField(DnsManager.class, "instance", null);
    tap("Modifier");
    see("Le serveur ne répond pas.");
  }

  /** Logout: data gone, NO_CONNECTION here and on orders; if mandatory, the login. */
  @Test
  public void logsOut() throws Exception {
    open();
    a.switchToMyOrdersTab();
    see("Cinéma");
    a.findViewById(R.id.tab_mon_compte).performClick();
    see("Version");
    logout();
    // The sum is 0 only when the profile and every order have been deleted.
    assertEquals(0, RealmManager.getUser().size() + RealmManager.getOrders().size());
    tap("Se connecter");
    assertEquals(3, shadowOf(a).getNextStartedActivityForResult().requestCode);
    a.switchToMyOrdersTab();
    see("Se connecter");
    // With the connection mandatory, a new open followed by logout must start LoginActivity
    // directly. The test checks the started intent's text, including its flags.
    android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putBoolean("key.Connection.Mandatory", true).apply();
    open();
    logout();
    assertEquals("Intent { flg=0x10008000 cmp=com.landaza.generic/.activity.LoginActivity }",
        shadowOf(a).getNextStartedActivity().toString());
  }

  /** Destroyed tabs leave no Realm listener behind. */
  @Test
  public void releasesListeners() throws Exception {
    // WATCHED is a static list read from RealmResults through reflection. Its size before open
    // must equal its size after destroy, so each listener the tabs added has been removed.
    java.util.List<?> w = ReflectionHelpers.getStaticField(io.realm.RealmResults.class, "WATCHED");
    int n = w.size();
    var c = open();
    a.switchToMyOrdersTab();
    see("Cinéma");
    c.destroy();
    assertEquals(n, w.size());
  }

  /**
   * Returns the controller so that a test can destroy the activity later.
   */
  private org.robolectric.android.controller.ActivityController<MainActivity> open() throws Exception {
    signIn(RuntimeEnvironment.getApplication());
    var c = Robolectric.buildActivity(MainActivity.class).setup();
    a = c.get();
    a.findViewById(R.id.tab_mon_compte).performClick();
    see("Version");
    return c;
  }

  private View v() {
    View v = a.getWindow().getDecorView();
    // EXACTLY | size builds the same spec as makeMeasureSpec while the size fits in the low 30
    // bits. The 9000-pixel height lays out rows that a phone screen would cut off.
    v.measure(View.MeasureSpec.EXACTLY | 800, View.MeasureSpec.EXACTLY | 9000);
    v.layout(0, 0, 800, 9000);
    return v;
  }

  private void see(String s) {
    // Hands the text check to settle and then asserts it, so text that never appears fails the
    // assertion.
    settle(() -> texts(v()).contains(s));
    assertTrue(texts(v()).contains(s));
  }

  private void tap(String s) {
    var l = new java.util.ArrayList<View>();
    // findViewsWithText matches text that contains s, ignoring case. The first match is clicked,
    // and no match throws IndexOutOfBoundsException.
    v().findViewsWithText(l, s, View.FIND_VIEWS_WITH_TEXT);
    l.get(0).performClick();
  }

  private void logout() {
    tap("Se déconnecter");
    ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    settle(() -> true);
  }
}
