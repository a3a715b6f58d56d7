// Stand-in for SafeDK's CreativeInfoManager (an ad-quality SDK that no registry here serves): the
// calls this project makes; a response passes through unchanged.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
    private CreativeInfoManager() {}

    public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackageName, WebView view,
                                                                   WebResourceRequest request,
                                                                   WebResourceResponse response) {
        return response;
    }

    public static void onResourceLoaded(String sdkPackageName, WebView view, String url) {}
}
