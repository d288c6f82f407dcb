/*
 * Follows a cold start with nobody signed in. The splash must launch MainActivity, and the
 * activity built from that same intent must then show texts served by the local API server.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.landaza.generic.activity.MainActivity;
import com.landaza.generic.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Signed out, no account required: splash, then the news tab with the server's texts. */
    @Test
    public void splashOpensMainWithTheNews() {
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Waits up to 10 s for the splash to start its next activity.
        TestSupport.settle(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Builds MainActivity from the very intent the splash sent, so its extras arrive as they
        // would in the app.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The texts load asynchronously, so this waits for one expected text before the other two
        // are read.
        TestSupport.settle(() -> TestSupport.texts(main.getWindow().getDecorView()).contains("Permanence du CE"));
        String texts = TestSupport.texts(main.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Bienvenue sur votre CE"));
        assertTrue(texts, texts.contains("Arbre de Noël"));
    }
}
