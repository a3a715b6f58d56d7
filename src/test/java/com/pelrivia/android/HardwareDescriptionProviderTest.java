/*
 * Checks the device description provider on a Robolectric Activity, with its Log callback
 * overridden to collect messages so each test can count them. The advertising tests cover three
 * states: not yet read, updated from a worker thread through the advertising id shadow, and
 * refused on the main thread.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HardwareDescriptionProviderTest {
    private final List<String> logs = new ArrayList<>();
    private HardwareDescriptionProvider provider;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = new HardwareDescriptionProvider(activity, 1) {
            @Override public void Log(String error) { logs.add(error); }
        };
    }

    @Test
    public void describesDevice() {
        // The manufacturer is capitalised and put in front of the model unless the model already
        // starts with it: "samsung Galaxy" becomes "Samsung Galaxy", not "Samsung samsung Galaxy".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", provider.GetModelName());
        ShadowBuild.setModel("samsung Galaxy");
        assertEquals("Samsung Galaxy", provider.GetModelName());
        // These values follow the SDK level, locale and 320x470 screen that Robolectric supplies
        // by default.
        assertEquals("Android 15, SDK 35", provider.GetOSName());
        assertEquals("en_US", provider.GetSystemLocale());
        assertEquals(320, provider.GetWidthPixels());
        assertEquals(470, provider.GetHeightPixels());
        assertFalse(provider.GetUserAgent().isEmpty());
        assertTrue(logs.isEmpty());
    }

    @Test
    public void advertisingInfoIsEmptyAndLoggedBeforeUpdate() {
        // Before any update both reads return defaults, and together they leave two log entries.
        assertEquals("", provider.GetAdvertisingId());
        assertFalse(provider.IsTrackingLimited());
        assertEquals(2, logs.size());
    }

    /**
     * The shadow replaces the static Play services call, and the package must be instrumented for
     * the shadow to take effect.
     */
    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void updateOffMainThreadReadsPlayServices() throws Exception {
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-id", true);
        AtomicBoolean updated = new AtomicBoolean();
        // Runs on a separate thread because the update fails on the main thread, as the last test
        // shows; join() makes sure the result is set before the asserts.
        Thread thread = new Thread(() -> updated.set(provider.UpdateAdvertisingInfo()));
        thread.start();
        thread.join();
        assertTrue(updated.get());
        assertEquals("ad-id", provider.GetAdvertisingId());
        assertTrue(provider.IsTrackingLimited());
        assertTrue(logs.isEmpty());
    }

    @Test
    public void updateOnMainThreadFailsAndLogs() {
        // Robolectric runs the test on the main thread, so this call refuses, logs once and leaves
        // the id empty.
        assertFalse(provider.UpdateAdvertisingInfo());
        assertEquals(1, logs.size());
        assertEquals("", provider.GetAdvertisingId());
    }
}
