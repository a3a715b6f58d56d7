/*
 * Checks the Custom Tabs client against BrowserService. With a browser installed, it binds, warms
 * up, opens a session, launches a view intent and turns the browser's navigation events into
 * callbacks; with none, it reports errors instead.
 */
package com.pelrivia.android;

import static com.pelrivia.android.HostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelriviaTabsTest {
    private static final String URL = "https://example.com/landing";

    private final List<String> calls = new ArrayList<>();
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a client whose callbacks append to calls. Create it after any BrowserService.install
     * so its binding can find the browser.
     */
    private PelriviaTabs tabs() {
        return new PelriviaTabs(activity, 1) {
            @Override public void OnBrowserFinishedLoading(String url) { calls.add("FinishedLoading " + url); }
            @Override public void OnBrowserOpened() { calls.add("Opened"); }
            @Override public void OnBrowserClosed() { calls.add("Closed"); }
            @Override public void OnReceivedError(String errorText) { calls.add("Error " + errorText); }
        };
    }

    @Test
    public void opensTabAndReportsBrowserEvents() {
        BrowserService browser = BrowserService.install(activity.getApplication());
        PelriviaTabs tabs = tabs();
        // The service connection arrives on the main looper; until it runs, neither warmup nor a
        // session has happened.
        idle();
        assertTrue(tabs.IsTabsSupported());
        assertTrue(browser.warmedUp);
        assertNotNull(browser.session);

        tabs.Open(URL);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(URL, launched.getDataString());
        browser.sendNavigationEvent(CustomTabsCallback.TAB_SHOWN);
        browser.sendNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED);
        browser.sendNavigationEvent(CustomTabsCallback.TAB_HIDDEN);
        // Callbacks land only after the main looper runs, so the list is checked after idle().
        idle();
        assertEquals(List.of("Opened", "FinishedLoading " + URL, "Closed"), calls);
    }

    @Test
    public void reportsMissingBrowserAndInvalidUrl() {
        PelriviaTabs tabs = tabs();
        assertFalse(tabs.IsTabsSupported());
        tabs.Open("not a url");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The unsupported error is recorded before Open's invalid URL error, and no activity is
        // started.
        assertEquals(List.of("Error CustomTabsService is not supported", "Error PelriviaTabs. Url is not valid"), calls);
    }
}
