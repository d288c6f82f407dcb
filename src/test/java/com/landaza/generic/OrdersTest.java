/*
 * Drives the orders tab of MainActivity under Robolectric against the local API server that
 * TestSupport runs, and checks what the tab shows as the flattened text of its views. Each test
 * calls open first, which builds the activity into a and stores the tab's view in v. see, pull and
 * search all read those two fields, so they fail with a null before open. see polls until the text
 * matches a regular expression, and pull fires a refresh and waits for the order sync to leave
 * IN_PROGRESS.
 */
package com.landaza.generic;

import static com.landaza.generic.TestSupport.*;
import static com.landaza.generic.manager.BaseSyncManager.SyncStatus.*;
import static com.landaza.generic.realm.RealmManager.*;
import static com.landaza.generic.manager.OrderSyncManager.getInstance;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.support.v7.widget.*;
import android.view.*;
import com.landaza.generic.activity.MainActivity;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
  /**
   * Matched with (?s), so each .* also crosses line ends. The text must hold rows starting Cinéma,
   * Musée, Parc and Chèques in that order, and each of the first three needs "billet 1" ending the
   * line just before the next name.
   */
  static final String ALL = "Cinéma.*billet 1\nMusée.*billet 1\nParc.*billet 1\nChèques.*";
  MainActivity a;
  View v;

  @Before
  public void setUp() throws Exception {
    reset();
    // A 5000 dp tall screen lets the RecyclerView lay out every row at once, so texts() sees them
    // all; at a normal height only the rows on screen would have views.
    RuntimeEnvironment.setQualifiers("h5000dp");
  }

  void open(boolean in) throws Exception {
    if (in) signIn(RuntimeEnvironment.getApplication());
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.findViewById(R.id.tab_mes_dossiers).performClick();
    // The condition is already true, so this only idles the main looper once, which lets the tab's
    // fragment attach before it is looked up by tag.
    settle(() -> true);
    v = a.getSupportFragmentManager().findFragmentByTag("MesDossiersTag").getView();
  }

  void see(String t) {
    // Waits up to 10 s for a match, then asserts with the full text as the message, so a failure
    // shows what was on screen.
    settle(() -> texts(v).matches("(?s)" + t));
    assertTrue(texts(v), texts(v).matches("(?s)" + t));
  }

  void pull() throws Exception {
    // Calls onRefresh on the SwipeRefreshLayout's private listener through reflection, as a
    // finished swipe would, without simulating touches.
    callInstanceMethod(getField(v.findViewById(R.id.swipe_refresh), "mListener"), "onRefresh");
    // Waits until OrderSyncManager's status, imported statically through getInstance, is no longer
    // IN_PROGRESS.
    settle(() -> getInstance().getSyncStatus() != IN_PROGRESS);
    Thread.sleep(500);
  }

  /**
   * Sets the toolbar search text without submitting it, so the listener sees a text change and not
   * a submit.
   */
  void search(String q) {
    ((SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_search).getActionView()).setQuery(q, false);
  }

  /** Sync: lists all pages of 20; a pull-to-refresh asks only for newer ones. */
  @Test
  public void syncPages() throws Exception {
    // Builds 21 orders for the demo user, with ids and dates 1 to 21 and one product labelled p
    // each. With pages of 20, the server counts (21 + 19) / 20 = 2 pages, so showing all 21 needs
    // the second page.
    serve(dataWith("users.json", IntStream.range(1, 22).mapToObj(i -> "{\"id\":" + i + ",\"date\":" + i + ",\"products\":[{\"label\":\"p\"}]}")
        .collect(Collectors.joining(",", "[{\"username\":\"demo\",\"password\":\"demo1234\",\"orders\":[", "]}]"))));
    open(true);
    see("(p\n){21}");
    // With the stored orders wiped, the empty-list text proves the pull fetched nothing. It asked
    // only for orders newer than those already synced, and the server drops every order dated at
    // or before the timestamp.
    clearUserData();
    pull();
    see("Vous n'avez aucune commande.\n");
  }

  /** List: product rows with tickets, newest first; a header opens its order. */
  @Test
  public void list() throws Exception {
    open(true);
    see(ALL);
    RecyclerView r = v.findViewById(R.id.recycler_view);
    // Header of adapter position 2, the third product row, which is the Parc row in ALL.
    View h = ((StickyRecyclerHeadersDecoration) r.getItemDecorationAt(0)).getHeaderView(r, 2);
    assertEquals("Commande boutique n.102\nle 01-11-2025\n", texts(h));
    h.performClick();
    // The header click must start an activity whose URL extra points at order 102 with a token
    // query.
    assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("OpenWebViewUrlWithTokenIntent").contains("/commandes/102?token"));
  }

  /** Tickets: downloaded once; a button opens the file by its content URI. */
  @Test
  public void tickets() throws Exception {
    open(true);
    String t = "tickets/cinema-103.pdf";
    File f = new File(a.getFilesDir(), t);
    // The ticket is fetched in the background after sign-in, so this waits up to 10 s for the file
    // to appear under the app's files directory.
    settle(f::exists);
    see(ALL);
    ((ViewGroup) v.findViewById(R.id.tickets)).getChildAt(0).performClick();
    // The first ticket button must start an activity whose data URI, read through the content
    // resolver, yields exactly the bytes of the PDF in DATA.
    assertArrayEquals(Files.readAllBytes(DATA.toPath().resolve(t)),
        a.getContentResolver().openInputStream(shadowOf(a).getNextStartedActivity().getData()).readAllBytes());
    // Overwrites the local copy. Because it still reads "x" after a refresh, a ticket already on
    // disk is not downloaded again.
    Files.writeString(f.toPath(), "x");
    pull();
    assertEquals("x", Files.readString(f.toPath()));
  }

  /** Search: product or order name, any case or accent, kept on refresh. */
  @Test
  public void search() throws Exception {
    open(true);
    see(ALL);
    // This query is upper case and lacks the accent of "Cinéma", yet it must still find the Pathé
    // row, so the filter ignores case and accents and matches inside words.
    search("NEMA PATHÉ");
    see("Cinéma Pathé - 2 places\nE-billet 1\n");
    // Matches the order name "boutique n.102" rather than a product, and the pull before the check
    // shows the filter survives a refresh.
    search("boutique N.102");
    pull();
    see("Parc Astérix - billet journée\nE-billet 1\n");
    search("Zoé");
    see("Aucun résultat pour \"Zoé\"\n");
    // An empty query brings back every row.
    search("");
    see(ALL);
  }

  /** States: signed out; failed sync without rows, synced again by its retry, or over rows with a retry. */
  @Test
  public void states() throws Exception {
    // Signed out after reset, the tab shows the sign-in prompt, and its button starts an activity
    // for result with request code 3.
    open(false);
    see("Connectez.*");
    v.findViewById(R.id.stateful_button).performClick();
    assertEquals(3, shadowOf(a).getNextStartedActivityForResult().requestCode);
    // Stores a session, then stops the server. The next open(false) keeps that session but its
    // sync fails, which shows the service error with no rows.
    signIn(a);
    stopServer();
    open(false);
    see("Service.*");
    // Each server instance keeps its tokens in memory, so the restarted one doesn't know the old
    // token and signIn must run again before the retry.
    serve(DATA);
    signIn(a);
    v.findViewById(R.id.retry_button).performClick();
    see(ALL);
    stopServer();
    pull();
    // With rows on screen, the failed pull shows its error in a bottom sheet instead, and that
    // sheet's retry must start a sync at once.
    a.getSupportFragmentManager().findFragmentByTag("ServerErrorBottomSheet").getView().findViewById(R.id.retry_button).performClick();
    assertEquals(IN_PROGRESS, getInstance().getSyncStatus());
  }
}
