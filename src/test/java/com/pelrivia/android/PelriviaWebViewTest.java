/*
 * Checks the creative web view at 320x50, with each callback appended to a shared list. It covers
 * HTML load reporting, capture into a bitmap or an attached WebSurface, the switch from page
 * navigation to click reporting after a touch, and HTTP error reporting. Page events are sent to
 * the web view's client by hand, and captures are triggered through the private CaptureTexture.
 */
package com.pelrivia.android;

import static com.pelrivia.android.HostExample.captureTexture;
import static com.pelrivia.android.HostExample.field;
import static com.pelrivia.android.HostExample.idle;
import static com.pelrivia.android.HostExample.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PelriviaWebViewTest {
    private static final String BASE = "https://example.com/";

    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * capturingBitmap chooses whether a capture reports a Bitmap or draws into the attached
     * surface.
     */
    private PelriviaWebView creative(boolean capturingBitmap) {
        return new PelriviaWebView(activity, 320, 50, capturingBitmap, 1) {
            @Override public void Log(String message) { calls.add("Log " + message); }
            @Override public void OnHtmlLoaded() { calls.add("HtmlLoaded"); }
            @Override public void OnClicked(String url) { calls.add("Clicked " + url); }
            @Override public void OnBitmapCaptured(Bitmap bitmap) { calls.add("Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()); }
            @Override public void OnReceivedError(int errorCode, String errorText) { calls.add("Error " + errorCode + " " + errorText); }
        };
    }

    private WebSurface surface() {
        return new WebSurface(320, 50, 1) {
            @Override public void NotifyFrameAvailable() { calls.add("Frame"); }
            @Override public void Log(String error) { calls.add("Log " + error); }
        };
    }

    private static WebView webView(PelriviaWebView creative) throws Exception {
        return (WebView) field(PelriviaWebView.class, creative, "webView");
    }

    @Test
    public void loadDataReportsHtmlLoadedOncePerLoad() throws Exception {
        PelriviaWebView creative = creative(true);
        creative.LoadData("<p>ad</p>", BASE);
        // The shadow records the last loadDataWithBaseURL call, so the HTML and base URL can be
        // checked without rendering.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView(creative)).getLastLoadDataWithBaseURL();
        assertEquals(BASE, loaded.baseUrl);
        assertEquals("<p>ad</p>", loaded.data);

        WebViewClient client = shadowOf(webView(creative)).getWebViewClient();
        client.onPageStarted(webView(creative), BASE, null);
        client.onPageFinished(webView(creative), BASE);
        // A second finish for the same load must not report a second HtmlLoaded.
        client.onPageFinished(webView(creative), BASE);
        assertEquals(List.of("HtmlLoaded"), calls);
    }

    @Test
    public void captureGivesBitmapOfCurrentSize() throws Exception {
        PelriviaWebView creative = creative(true);
        captureTexture(creative);
        // Each capture uses the size at that moment: 320x50 first, then 100x30 after Resize.
        creative.Resize(100, 30);
        captureTexture(creative);
        assertEquals(List.of("Bitmap 320x50", "Bitmap 100x30"), calls);
    }

    @Test
    public void captureWithoutBitmapDrawsIntoAttachedSurface() throws Exception {
        PelriviaWebView creative = creative(false);
        WebSurface surface = surface();
        // In surface mode with no surface attached, a capture reports nothing even after the main
        // looper runs.
        captureTexture(creative);
        idle();
        assertTrue(calls.isEmpty());

        creative.AttachWebSurface(surface);
        captureTexture(creative);
        captureTexture(creative);
        // Each capture gives one frame notification, delivered when the main looper runs.
        idle();
        assertEquals(List.of("Frame", "Frame"), calls);
    }

    @Test
    public void navigationAfterLoadIsReportedAsClick() throws Exception {
        PelriviaWebView creative = creative(true);
        WebView webView = webView(creative);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, BASE, null);
        // While the page is still loading, a navigation is left to the web view (false) and is not
        // reported.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(BASE + "frame")));
        client.onPageFinished(webView, BASE);

        // A touch marks the creative as processing a click; the next navigation is intercepted
        // (true), reported with its URL, and clears the mark.
        creative.Touch(10, 10);
        assertTrue(creative.IsUnderClickProcessing());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(BASE + "click")));
        assertFalse(creative.IsUnderClickProcessing());
        assertEquals(List.of("HtmlLoaded", "Clicked " + BASE + "click"), calls);
    }

    @Test
    public void httpErrorsAreReported() throws Exception {
        PelriviaWebView creative = creative(true);
        WebViewClient client = shadowOf(webView(creative)).getWebViewClient();
        client.onReceivedHttpError(webView(creative), null,
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        client.onReceivedHttpError(webView(creative), null, null);
        // The code and reason phrase come from the response; a null response gives −1 and empty
        // text, hence the trailing space.
        assertEquals(List.of("Error 503 Service Unavailable", "Error -1 "), calls);
    }
}
