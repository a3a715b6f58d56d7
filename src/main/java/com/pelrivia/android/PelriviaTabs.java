/*
 * Opens URLs in a browser Custom Tab and reports tab events to native code. The constructor finds
 * a Custom Tabs provider and binds to its service. When the connection arrives, the code stores
 * the client, warms it up and creates a session whose callback turns tab shown, tab hidden and
 * navigation finished into OnBrowserOpened, OnBrowserClosed and OnBrowserFinishedLoading. Open
 * checks the URL, remembers it for the finished event and launches an intent built on the current
 * session. Binding and launch failures are passed to OnReceivedError and are not thrown.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

public class PelriviaTabs {
     private CustomTabsCallback tabsCallback;
     private CustomTabsClient tabsClient;
     private CustomTabsSession tabsSession;
     private CustomTabsServiceConnection tabsServiceConnection;
     /**
      * Set once during binding: false when no provider package was found, in which case no
      * callback or connection is ever created.
      */
     private boolean isSupported;
     private final Activity currentActivity;
     private final long peer;
     private String currentUrl;

    public native void OnBrowserFinishedLoading(String url);

    public native void OnBrowserOpened();

    public native void OnBrowserClosed();

    public native void OnReceivedError(String errorText);

    public PelriviaTabs(Activity activity, long peer) {
        currentActivity = activity;
        this.peer = peer;
        BindCustomTabsService();
    }

    private void BindCustomTabsService() {
        // With a null package list, getPackageName picks from the installed browsers and returns
        // null when none offers a Custom Tabs service.
        String packageName = CustomTabsClient.getPackageName(currentActivity.getApplicationContext(), null);
        if (packageName == null) {
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
            return;
        }
        isSupported = true;
        tabsCallback = new CustomTabsCallback() {
          @Override
          public void onNavigationEvent(int navigationEvent, Bundle extras) {
            switch (navigationEvent) {
              case CustomTabsCallback.TAB_SHOWN:
                  OnBrowserOpened();
                  break;
              case CustomTabsCallback.TAB_HIDDEN:
                  OnBrowserClosed();
                  break;
              case CustomTabsCallback.NAVIGATION_FINISHED:
                  // Reports the URL last passed to Open, not the page the tab ended on, and null
                  // if no Open has happened yet.
                  OnBrowserFinishedLoading(currentUrl);
                  break;

            }
          }
        };
        tabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client)
            {
                tabsClient  = client;
                // Only tabs launched with this session deliver events to tabsCallback.
                tabsClient.warmup(0L);
                tabsSession = tabsClient.newSession(tabsCallback);
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // With the session null, Open still launches a tab, but no navigation events come
                // back.
                tabsClient = null;
                tabsSession = null;
            }
        };
        // Binding is asynchronous, so tabsSession stays null until the connection callback runs.
        CustomTabsClient.bindCustomTabsService(currentActivity, packageName, tabsServiceConnection);
    }

    public boolean IsTabsSupported(){
        return isSupported;
    }

    public void Open(String url) {
        // A null, empty or scheme-less string fails this check and is reported without launching.
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }

        try{
            // Stored before launching so that the finished-navigation callback has a URL to
            // report.
            currentUrl = url;
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(tabsSession);
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            safedk_CustomTabsIntent_launchUrl(customTabsIntent, currentActivity, Uri.parse(url));
        }
        catch (Exception ex){
            OnReceivedError("Failed to open PelriviaTabs. " + ex.toString());
        }
    }

    
/**
 * Logs the call, returns quietly on a null uri, and passes the uri to
 * BrandSafetyUtils.detectAdClick before launching the tab.
 */
public static void safedk_CustomTabsIntent_launchUrl(CustomTabsIntent customTabsIntent, Context context, Uri uri){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
            if(uri == null) { return; }
        BrandSafetyUtils.detectAdClick(uri, "com.pelrivia");
        customTabsIntent.launchUrl(context, uri);
    }

}
