/*
 * Collects device facts for native code: display size, model name, OS string, locale, WebView user
 * agent and the advertising ID with its tracking-limit flag. Display metrics are read once and
 * cached, so later calls return the size from the first request. The advertising values come from
 * a snapshot that UpdateAdvertisingInfo stores. Before a successful update, GetAdvertisingId
 * returns an empty string and IsTrackingLimited returns false, each after logging the exception.
 * Failures go to the native Log instead of being thrown.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class HardwareDescriptionProvider {

    private Activity mainActivity;
    private long peer;

    private DisplayMetrics displaymetrics = null;
    private AdvertisingIdClient.Info adIdInfo = null;

    HardwareDescriptionProvider(Activity mainActivity, long peer) {
        this.peer = peer;
        this.mainActivity = mainActivity;
    }

    private String Capitalize(String s) {
        // A null or one-character input yields an empty string; an input already starting
        // uppercase is returned as is.
        if (s == null || s.length() < 2) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void UpdateDisplayMetricsIfNeeded() {
        if (displaymetrics == null) {
            displaymetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
    }

    public String GetAdvertisingId() {
        String adId = "";
        try {
            adId = adIdInfo.getId();
        } catch (Exception e) {
            Log(e.toString());
        }
        return adId;
    }

    public int GetHeightPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.heightPixels;
    }

    public String GetModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker, ignoring case: maker "maker" with model "X1" gives "Maker
        // X1", and with model "maker X1" gives "Maker X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return Capitalize(model);
        } else {
            return Capitalize(manufacturer) + " " + model;
        }
    }

    public String GetOSName() {
        return String.format("Android %s, SDK %d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    public String GetSystemLocale() {
        // Language and country joined by an underscore, such as en_US; a locale with no country
        // leaves a trailing underscore.
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    public String GetUserAgent() {
        String userAgent = "";
        try {
            userAgent = WebSettings.getDefaultUserAgent(mainActivity.getApplicationContext());
        } catch (Exception e) {
            Log(e.toString());
        }
        return userAgent;
    }

    public int GetWidthPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.widthPixels;
    }

    public boolean IsTrackingLimited() {
        boolean limited = false;
        try {
            limited = adIdInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Log(e.toString());
        }
        return limited;
    }

    public boolean UpdateAdvertisingInfo() {
        try {
            // The library call blocks and throws on the main thread, so call this from a worker
            // thread. A failure keeps the previous snapshot and returns false.
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());
            return true;
        } catch (Exception e) {
            Log(e.toString());
        }
        return false;
    }

    public native void Log(String error);
}
