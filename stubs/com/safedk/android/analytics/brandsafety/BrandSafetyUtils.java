// Stand-in for SafeDK's BrandSafetyUtils (an ad-quality SDK that no registry here serves): the
// calls this project makes, observing and changing nothing.
package com.safedk.android.analytics.brandsafety;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    public static void detectAdClick(Uri uri, String sdkPackageName) {}

    public static void onWebViewReceivedError(String sdkPackageName, WebView view, int errorCode,
                                              String description, String failingUrl) {}

    public static void onShouldOverrideUrlLoading(String sdkPackageName, WebView view,
                                                  WebResourceRequest request, boolean result) {}

    public static void onShouldOverrideUrlLoading(String sdkPackageName, WebView view, String url,
                                                  boolean result) {}
}
