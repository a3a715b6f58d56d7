/*
 * Checks the notification preview under Robolectric on a live Activity. Its three callbacks are
 * overridden to append to a shared list, and its private popup, web view and image view are read
 * through reflection. Tests call the web view's client by hand in the order a page load takes,
 * post messages through its script interface, dispatch touches to the popup's content, and
 * broadcast configuration changes. Assertions cover both the recorded callback order and the
 * layout fields the preview exposes.
 */
package com.pelrivia.android;

import static com.pelrivia.android.HostExample.field;
import static com.pelrivia.android.HostExample.idle;
import static com.pelrivia.android.HostExample.png;
import static com.pelrivia.android.HostExample.postMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationPreviewTest {
    private static final String URL = "https://example.com/preview";

    /**
     * Each overridden callback appends its name and argument here, so comparing against a list
     * checks which callbacks fired, how often and in what order.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private AndroidNotificationPreview preview;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so it has a window the
        // popup can be shown over.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "ready" is the message that swaps the image for the web view, and "messenger" is the
        // name under which the page's script interface is registered, as
        // imageShowsUntilReadyMessage shows.
        preview = new AndroidNotificationPreview(activity, 1, "ready", "messenger") {
            @Override public void OnClicked() { calls.add("OnClicked"); }
            @Override public void OnPageLoaded(String url) { calls.add("OnPageLoaded " + url); }
            @Override public void OnReceivedError(String error) { calls.add("OnReceivedError " + error); }
        };
        // Every test starts from these layout fractions;
        // secondSetSettingsAndRendererLossKeepViewsInPopup applies a second set on top of them.
        preview.SetSettings(1f, 8f, 0.2f, 0.8f, 0.2f, 0.5f, 0.3f);
    }

    /**
     * Reads the field again on each call, so if the preview replaces its web view the helper
     * returns the current one.
     */
    private WebView webView() throws Exception {
        return (WebView) field(AndroidNotificationPreview.class, preview, "webView");
    }

    private View imageView() throws Exception {
        return (View) field(AndroidNotificationPreview.class, preview, "imageView");
    }

    private PopupWindow popup() throws Exception {
        return (PopupWindow) field(AndroidNotificationPreview.class, preview, "popupWindow");
    }

    private void configurationChanged() {
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The broadcast is delivered only when the main looper runs, so without idle() the preview
        // would not yet have seen it.
        idle();
    }

    @Test
    public void showSizesPlacesAndLoadsThenInjectsScriptOnce() throws Exception {
        preview.Show(URL, "window.x = 1;");

        assertTrue(popup().isShowing());
        // With the 320x470 default screen these match 0.8 × 320 = 256 wide and 0.2 × 470 = 94
        // high, centred by (320 − 256) / 2 = 32; the Y is the negative of the height.
        assertEquals(256, popup().getWidth());
        assertEquals(94, popup().getHeight());
        assertEquals(32f, preview.containerX, 0);
        assertEquals(-94f, preview.containerY, 0);
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The client is driven as the web engine would drive it for one load, then finishes a
        // second time; a second OnPageLoaded entry would fail the last assertion.
        client.onPageStarted(webView(), URL, null);
        client.onPageFinished(webView(), URL);
        client.onPageFinished(webView(), URL);
        assertEquals("window.x = 1;", shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals(List.of("OnPageLoaded " + URL), calls);
    }

    @Test
    public void imageShowsUntilReadyMessage() throws Exception {
        preview.Show(URL, "");
        assertEquals(View.VISIBLE, webView().getVisibility());

        // The image is set between two Show calls, so the second Show starts with the image in
        // front and the web view hidden.
        preview.SetImage(png(), 200);
        preview.Show(URL, "");
        assertEquals(View.VISIBLE, imageView().getVisibility());
        assertEquals(View.GONE, webView().getVisibility());

        // Any message other than the configured ready text leaves the image showing.
        postMessage(webView(), "messenger", "other");
        assertEquals(View.VISIBLE, imageView().getVisibility());
        assertEquals(View.GONE, webView().getVisibility());

        postMessage(webView(), "messenger", "ready");
        assertEquals(View.GONE, imageView().getVisibility());
        assertEquals(View.VISIBLE, webView().getVisibility());
        // Neither message produces a callback, and no page events were sent, so nothing is
        // recorded.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void secondSetSettingsAndRendererLossKeepViewsInPopup() throws Exception {
        preview.SetSettings(0.5f, 4f, 0.1f, 0.9f, 0.3f, 0.6f, 0.4f);
        // Null stands for the crash detail. After the renderer is gone, Show must still present
        // exactly one image view and one web view, with the image first so the web view is drawn
        // above it.
        shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), null);
        preview.Show(URL, "");

        ViewGroup content = (ViewGroup) popup().getContentView();
        assertEquals(2, content.getChildCount());
        assertEquals(imageView(), content.getChildAt(0));
        assertEquals(webView(), content.getChildAt(1));
        assertEquals(URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void touchDownOnPopupReportsOneClick() throws Exception {
        preview.Show(URL, "");
        View content = popup().getContentView();
        // Only the down event counts as a click; the up event that follows must not add a second
        // entry.
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(List.of("OnClicked"), calls);
    }

    @Test
    public void pageAndHttpErrorsAreReported() throws Exception {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A load error passes its description through, an HTTP error passes the response's reason
        // phrase, and a null response falls back to the fixed text in the expected list.
        client.onReceivedError(webView(), -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        client.onReceivedHttpError(webView(), null,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedHttpError(webView(), null, null);
        assertEquals(List.of("OnReceivedError net::ERR_NAME_NOT_RESOLVED", "OnReceivedError Not Found",
                "OnReceivedError NotificationPreview http error"), calls);
    }

    @Test
    public void landscapeConfigurationChangeMovesShowingPopup() throws Exception {
        preview.Show(URL, "");
        // The +land qualifier swaps the screen to 470x320. After the broadcast the width is 0.5 ×
        // 470 = 235, and the popup is 235 wide.
        RuntimeEnvironment.setQualifiers("+land");
        configurationChanged();

        float width = preview.screenWidth * 0.5f;
        assertEquals(470f, preview.screenWidth, 0);
        assertEquals(width, preview.containerWidth, 0);
        assertEquals(preview.screenHeight * 0.3f, preview.containerHeight, 0);
        int navigationBar = preview.GetNavigationBarHeight(activity);
        assertTrue(navigationBar > 0);
        // The expected X is the centred offset (470 − 235) / 2 = 117.5 plus the navigation bar
        // height, which the line above requires to be positive.
        assertEquals((preview.screenWidth - width) / 2 + navigationBar, preview.containerX, 0);
        assertEquals((int) width, popup().getWidth());
    }

    @Test
    public void hideDismissesAndDeleteUnregistersReceiver() throws Exception {
        preview.Show(URL, "");
        PopupWindow popup = popup();
        preview.Hide();
        assertFalse(popup.isShowing());

        preview.Delete();
        // A marker value: if the receiver were still registered, the broadcast would recompute the
        // width and overwrite it.
        preview.containerWidth = -1;
        configurationChanged();
        assertEquals(-1f, preview.containerWidth, 0);
    }
}
