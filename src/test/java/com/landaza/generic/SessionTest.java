/*
 * Checks the splash, login and version-check flows under Robolectric against the local API server,
 * using dataWith to swap one data file and reach each branch. start builds every activity from the
 * shared intent i, so extras put on i reach each activity started later in the same test. next
 * pops the next started activity and checks its class. dialog waits for a dialog other than a
 * given one.
 */
package com.landaza.generic;

import static android.R.id.*;
import static com.landaza.generic.TestSupport.*;
import static com.landaza.generic.manager.ConnectionManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Key of the bundle that the splash and login screens must pass on unchanged to MainActivity.
	 */
	static final String F = "ExtraBundleFromLogin";
	private final Application c = RuntimeEnvironment.getApplication();
	private final Bundle b = new Bundle();
	/**
	 * Shared by every start call of one test; JUnit builds a new instance per test, so extras
	 * never carry over between tests.
	 */
	private final Intent i = new Intent();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private Activity start(Class<? extends Activity> t) {
		return Robolectric.buildActivity(t, i).setup().get();
	}

	private Activity splash() {
		return start(SplashScreenActivity.class);
	}

	private Intent next(Class<?> t) {
		// Waits up to 10 s for any started activity, then takes it off the queue, so the next call
		// sees the one after it.
		settle(() -> shadowOf(c).peekNextStartedActivity() != null);
		Intent n = shadowOf(c).getNextStartedActivity();
		assertEquals(t.getName(), n.getComponent().getClassName());
		return n;
	}

	static Dialog dialog(Dialog o, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Stops when a dialog other than o is the latest, or once ms have passed. The result can
		// still be o, or null if no dialog was ever shown, and versionCheck relies on that.
		settle(() -> ShadowDialog.getLatestDialog() != o || System.currentTimeMillis() > end);
		return ShadowDialog.getLatestDialog();
	}

	private Activity typeIn(String l, String p) {
		Activity a = start(LoginActivity.class);
		((TextView) a.findViewById(R.id.login)).setText(l);
		((TextView) a.findViewById(R.id.password)).setText(p);
		a.findViewById(R.id.login_button).performClick();
		return a;
	}

	/** Splash: no server or non-2xx: retry; account mandatory (saved): Login; signed in: Main. */
	@Test
	public void splashRoutes() throws Exception {
		// ApiServer turns {base} into its bare root URL, which lacks the /api/ prefix, so the
		// anonymous requests get 404 and the splash meets the non-2xx case.
		serve(dataWith("dns.json", "{\"serverAPIUrl_anonymous\":\"{base}\"}"));
		Activity s = splash();
		Dialog d = dialog(null, 9000);
		// button2 is the dialog's negative button (android.R.id is imported statically); the first
		// splash must be finishing after it.
		d.findViewById(button2).performClick();
		// reset clears the singletons so the next splash asks again, and stopServer then leaves it
		// no server to reach.
		reset();
		stopServer();
		splash();
		// Waits for a new dialog, not the one just dismissed.
		d = dialog(d, 9000);
		assertTrue(s.isFinishing());
		assertFalse(shadowOf(d).isCancelable());
		// Brings the server back with connexion_obligatoire set to true. The positive button's
		// retry must then lead to Login and store the flag.
		serve(dataWith("connexion-obligatoire.json", "{\"connexion_obligatoire\":true}"));
		d.findViewById(button1).performClick();
		next(LoginActivity.class);
		assertTrue(isConnectionMandatory(c));
		// Once signed in, the splash must go to Main even though an account is mandatory.
		signIn(c);
		splash();
		next(MainActivity.class);
	}

	/** Splash with a login bundle renews the session; failing, logs out or asks offline. */
	@Test
	public void splashRenews() throws Exception {
		// A saved session with the token "old". With the login bundle on the intent, the splash
		// must sign in again and store a new token.
		saveConnection(c, "demo", "demo1234", "old");
		i.putExtra(F, b);
		splash();
		assertSame(b, next(MainActivity.class).getBundleExtra(F));
		assertEquals("Bearer " + getToken(c), getBearerToken(c));
		assertNotEquals("old", getToken(c));
		// With a wrong saved password the renewal fails, so the splash must open Login with
		// FLAG_ACTIVITY_CLEAR_TASK and drop the token.
		saveConnection(c, "demo", "bad", "old");
		splash();
		assertNotEquals(0, next(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertNull(getToken(c));
		saveConnection(c, "demo", "bad", "old");
		// With no active network, a dialog must appear instead.
		shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		splash();
		assertNotNull(dialog(null, 9000));
	}

	/** Login flags empty fields and a wrong password; signed in, opens Main or returns. */
	@Test
	public void login() {
		i.putExtra(F, b);
		// Both fields are empty, so each must carry an error.
		Activity a = typeIn("", "");
		assertNotNull(((TextView) a.findViewById(R.id.login)).getError());
		assertNotNull(((TextView) a.findViewById(R.id.password)).getError());
		TextView e = typeIn("demo", "bad").findViewById(R.id.login_error);
		settle(e::isShown);
		assertEquals(c.getString(R.string.login_wrongCredentials), e.getText());
		assertFalse(isUserConnected(c));
		typeIn("demo", "demo1234");
		assertSame(b, next(MainActivity.class).getBundleExtra(F));
		assertTrue(isUserConnected(c));
		// With these extras, the login screen must finish with RESULT_OK and hand back the same
		// bundle.
		i.putExtra("LoginInTheMiddleOfTheApp", "").putExtra("ExtraBundle", b);
		a = typeIn("demo", "demo1234");
		settle(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertSame(b, shadowOf(a).getResultIntent().getBundleExtra("ExtraBundle"));
	}

	/** Below the minimum version: a lasting dialog with a store button; else none. */
	@Test
	public void versionCheck() throws Exception {
		// A first launch with no server. Any dialog it shows would be the latest one during the 3
		// s check below and fail it, so neither this launch nor the one with shipped data may show
		// a dialog.
		stopServer();
		start(LoginActivity.class);
		reset();
		start(LoginActivity.class);
		assertNull(dialog(null, 3000));
		reset();
		// The test expects the app's own version code to be below 2, so this minimum must bring up
		// the dialog.
		serve(dataWith("dns.json", "{\"androidMinVersionCode\":\"2\"}"));
		start(LoginActivity.class);
		Dialog d = dialog(null, 9000);
		assertFalse(shadowOf(d).isCancelable());
		// The store button must start an activity whose data ends with the package name, and the
		// dialog must stay open after it.
		d.findViewById(button1).performClick();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(c).getNextStartedActivity().getDataString().endsWith(c.getPackageName()));
	}
}
