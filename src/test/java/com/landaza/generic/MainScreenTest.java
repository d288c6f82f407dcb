/*
 * Robolectric tests of MainActivity's bottom bar, deep links, club and shop pages and the web
 * view, using URLs under B. main packs string extras into a bundle under ExtraBundleFromLogin.
 * next waits for the next start for result. login checks that request code, signs in and returns
 * the request as RESULT_OK. tok builds the expected tokenized URL from the token stored at call
 * time, so it only matches after sign-in.
 */
package com.landaza.generic;

import static com.landaza.generic.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import com.landaza.generic.activity.*;
import com.landaza.generic.enums.DeepLinkTab;
import com.landaza.generic.fragment.BaseFragment;
import com.landaza.generic.manager.ConnectionManager;
import com.roughike.bottombar.BottomBar;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * The DNS directory's base address: DNS_URL without its trailing "/dns.json".
   */
  static final String B = BuildConfig.DNS_URL.replace("/dns.json", "");

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  /** Five tabs, news first: titles, logs, orders tab; order-only set. */
  @Test
  public void tabs() {
    var m = main();
    BottomBar b = m.findViewById(bottom_bar);
    // The string starts with the bar's child count, so five tabs show as "5".
    String t = b.getChildCount() + "";
    for (int id : new int[] {tab_mon_ce, tab_mes_dossiers, tab_mon_compte, tab_actualité}) {
      m.findViewById(id).performClick();
      t += "," + m.getTitle();
    }
    m.switchToMyOrdersTab();
    assertEquals("5,Vos infos,Mes Dossiers,Mon Compte,À la une,Mes Dossiers", t + "," + m.getTitle());
    // The first "tab.news" comes from the news tab opening at setup. Four entries follow for the
    // four clicks, and the last "tab.orders" comes from switchToMyOrdersTab.
    assertEquals("[tab.news, tab.activities, tab.orders, tab.account, tab.news, tab.orders]", logs());
    // In the order-only item set, the orders tab must sit at child index 2.
    b.setItems(R.xml.bottombar_tabs_order);
    assertEquals(2, b.indexOfChild(b.getTabWithId(tab_mes_dossiers)));
  }

  /** Avantages: login (4) then club page; signed in, at once. */
  @Test
  public void myClub() throws Exception {
    var m = main();
    m.findViewById(tab_myclub).performClick();
    // Signed out, the club tab requests a login with code 4 and then opens the club URL. The
    // second click, now signed in, opens it without a login.
    login(m, 4);
    assertEquals(tok("/club"), url(m));
    m.findViewById(tab_myclub).performClick();
    assertEquals(tok("/club"), url(m));
  }

  /** Deep links: each tab, external link on news, app page. */
  @Test
  public void deepLinks() throws Exception {
    String t = "";
    for (DeepLinkTab d : DeepLinkTab.values()) {
      // One title per DeepLinkTab value. Two of the five tab names land on "À la une".
      t += main("extra.tab", d.getTabName()).getTitle() + ",";
    }
    assertEquals("À la une,Vos infos,À la une,Mes Dossiers,Mon Compte,", t);
    // Even with no extras, a start for result with code 4 follows.
    assertEquals(4, next(main()).requestCode);
    // An external link stays on "À la une" and passes B unchanged, with no token added.
    var m = main("extra.tab", "my_ce", "extra.url", B, "extra.is.external.link", "");
    assertEquals("À la une", "" + m.getTitle());
    assertEquals(B, url(m));
    TestSupport.signIn(m);
    // After sign-in, an app page gets B with the token and the info parameter appended.
    assertEquals(tok(""), url(main("extra.url", B, "extra.is.app.page", "")));
  }

  /** Shop link: login once; web view: URL, logs, navigation, page. */
  @Test
  public void webView() throws Exception {
    var m = main("extra.tab", "shop", "extra.url", B, "extra.is.shop.page", "");
    login(m, 4);
    var a = Robolectric.buildActivity(WebViewActivity.class, next(m).intent).setup().get();
    // Nothing further is pending once the login result has been handled, so the shop link asks for
    // a login only once.
    assertNull(shadowOf(m).peekNextStartedActivityForResult());
    WebView v = a.findViewById(webview);
    assertEquals(tok("/club"), v.getUrl());
    // The last two EventLog entries are the benefits tab and the web view opened from it with the
    // club URL.
    assertTrue(logs().endsWith("tab.benefits, webview coming.from.benefits " + B + "/club]"));
    assertTrue(a.findViewById(web_navigation).isShown());
    // Simulates the end of a page load, after which the web view's last loaded URL must be B.
    shadowOf(v).getWebViewClient().onPageFinished(v, v.getUrl());
    assertEquals(B, shadowOf(v).getLastLoadedUrl());
  }

  /** openWebView signed out: login (5), then with the token. */
  @Test
  public void pageAfterLogin() throws Exception {
    var m = main();
    ((BaseFragment) m.getSupportFragmentManager().findFragmentByTag("ActuTag")).openWebView("", B, false);
    login(m, 5);
    assertEquals(tok(""), url(m));
  }

  static MainActivity main(String... kv) {
    Bundle b = new Bundle();
    // kv alternates keys and values. An odd count throws ArrayIndexOutOfBoundsException at the
    // last key.
    for (int k = 0; k < kv.length; k += 2) {
      b.putString(kv[k], kv[k + 1]);
    }
    return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ExtraBundleFromLogin", b)).setup().get();
  }

  static ShadowActivity.IntentForResult next(Activity m) {
    TestSupport.settle(() -> shadowOf(m).peekNextStartedActivityForResult() != null);
    return shadowOf(m).getNextStartedActivityForResult();
  }

  static String url(Activity m) {
    return next(m).intent.getStringExtra("OpenWebViewUrlWithTokenIntent");
  }

  static String tok(String path) {
    // For example, tok("/club") gives B + "/club?token=" followed by the stored token and
    // "&info=applicationCe".
    return B + path + "?token=" + ConnectionManager.getToken(RuntimeEnvironment.getApplication()) + "&info=applicationCe";
  }

  static String logs() {
    // Messages logged under "EventLog", in order, as a list string such as "[tab.news,
    // tab.orders]".
    return ShadowLog.getLogsForTag("EventLog").stream().map(l -> l.msg).toList().toString();
  }

  static void login(Activity m, int code) throws Exception {
    var r = next(m);
    assertEquals(code, r.requestCode);
    TestSupport.signIn(m);
    // Returns the request's own intent as the result data, together with RESULT_OK.
    shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, r.intent);
  }
}
