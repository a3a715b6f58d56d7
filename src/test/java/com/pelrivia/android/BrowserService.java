// Stand-in for a browser app's Custom Tabs service (the browser side of androidx.browser), for
// Robolectric: registered as the device's browser, it keeps the session that PelriviaTabs opens
// and sends navigation events through it, as a browser does.
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

public class BrowserService extends CustomTabsService {
    /**
     * Used both for the browser's resolve info and for the bind intent, so a client that looks up
     * the browser package and binds to it reaches this service.
     */
    static final String PACKAGE = "org.example.browser";

    /**
     * Set when the client calls warmup; the tabs test reads it after the main looper has run.
     */
    boolean warmedUp;
    /**
     * Null until the client opens a session, so sendNavigationEvent may be called only after that.
     */
    CustomTabsSessionToken session;

    /** Registers this service as the browser and hands its binder to bindService. */
    static BrowserService install(Application application) {
        ComponentName component = new ComponentName(PACKAGE, BrowserService.class.getName());
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = PACKAGE;
        browser.activityInfo.name = "BrowserActivity";
        // Answering ACTION_VIEW for http links makes this package the device's browser for package
        // lookups.
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        packageManager.addServiceIfNotPresent(component);
        // The Custom Tabs connection filter lets a query for Custom Tabs services find this
        // component.
        packageManager.addIntentFilterForService(component, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        BrowserService service = Robolectric.setupService(BrowserService.class);
        // Binding returns the binder of this already created instance, so the client and the tests
        // share one object. install must run before the client binds.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), component, service.onBind(null));
        return service;
    }

    void sendNavigationEvent(int navigationEvent) {
        // Extras are null; the callback is the one the client registered with its session.
        session.getCallback().onNavigationEvent(navigationEvent, null);
    }

    @Override
    protected boolean warmup(long flags) {
        warmedUp = true;
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        session = sessionToken;
        return true;
    }

    /**
     * The remaining operations refuse or return nothing, since only warmup and newSession are
     * exercised.
     */
    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
