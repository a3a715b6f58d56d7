/*
 * Runs each class as the native host would, one after another on a shared Activity, with every
 * callback overridden to print. The output shows the order in which callbacks arrive. The static
 * helpers reach private members by reflection, act as the web engine or page script, make a small
 * image and drain the main looper; the test classes import them. Several steps call idle() because
 * results posted to the main looper appear only once it runs.
 */
package com.pelrivia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Plays the native host under Robolectric: creates each class with an Activity and a peer, calls
 * it, and prints each native callback it receives. Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class HostExample {
    /**
     * One peer value given to every object built here.
     */
    static final long PEER = 42;

    static void print(String line) {
        System.out.println(line);
    }

    /** Reads a private field, as the native host does through JNI. */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself, so callers pass the named
        // class rather than the anonymous subclass's getClass().
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A navigation request as the web engine hands it to a WebViewClient. */
    static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so it fits only code that calls
        // nothing but getUrl on the request.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** The page script's {@code <messenger>.postMessage(message)} through the registered JS interface. */
    static void postMessage(WebView webView, String messenger, String message) throws Exception {
        // The shadow keeps each object added with addJavascriptInterface under its name.
        Object javascriptInterface = shadowOf(webView).getJavascriptInterface(messenger);
        Method postMessage = javascriptInterface.getClass().getMethod("postMessage", String.class);
        // Needed because the interface object's class need not be public even though its method
        // is.
        postMessage.setAccessible(true);
        postMessage.invoke(javascriptInterface, message);
    }

    /** Calls the private CaptureTexture, as the native host does through JNI. */
    static void captureTexture(PelriviaWebView creative) throws Exception {
        // getDeclaredMethod finds the private method, which getMethod would not.
        Method captureTexture = PelriviaWebView.class.getDeclaredMethod("CaptureTexture");
        captureTexture.setAccessible(true);
        captureTexture.invoke(creative);
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap encoded as PNG gives a small valid image for SetImage; PNG is
        // lossless, so the quality argument has no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted callbacks, delivered
        // broadcasts and service connections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // One Activity serves all five sections, which run in this order and print as they go.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        notificationPreview(activity);
        hardwareDescription(activity);
        tabs(activity);
        webView(activity);
        scheduler(activity);
    }

    void notificationPreview(Activity activity) throws Exception {
        AndroidNotificationPreview preview = new AndroidNotificationPreview(activity, PEER, "ready", "previewMessenger") {
            @Override public void OnClicked() { print("AndroidNotificationPreview.OnClicked()"); }
            @Override public void OnPageLoaded(String url) { print("AndroidNotificationPreview.OnPageLoaded(" + url + ")"); }
            @Override public void OnReceivedError(String error) { print("AndroidNotificationPreview.OnReceivedError(" + error + ")"); }
        };
        preview.SetSettings(0.9f, 12, 0.3f, 0.8f, 0.2f, 0.5f, 0.3f);
        // Set before Show, so the image covers the web view until the ready message below.
        preview.SetImage(png(), 200);
        preview.Show("https://example.com/preview", "window.started = true;");
        print("preview shown at (" + preview.containerX + ", " + preview.containerY + ") size "
                + preview.containerWidth + "x" + preview.containerHeight);
        WebView webView = (WebView) field(AndroidNotificationPreview.class, preview, "webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://example.com/preview", null);
        client.onPageFinished(webView, "https://example.com/preview");
        postMessage(webView, "previewMessenger", "ready");
        print("web view visible after ready message: " + (webView.getVisibility() == View.VISIBLE));
        ((View) field(AndroidNotificationPreview.class, preview, "roundedFrameLayout")).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.Hide();
        preview.Delete();
        print("preview hidden and deleted");
    }

    void hardwareDescription(Activity activity) throws Exception {
        HardwareDescriptionProvider provider = new HardwareDescriptionProvider(activity, PEER) {
            @Override public void Log(String error) { print("HardwareDescriptionProvider.Log(" + error + ")"); }
        };
        print("model " + provider.GetModelName() + ", OS " + provider.GetOSName() + ", locale "
                + provider.GetSystemLocale() + ", " + provider.GetWidthPixels() + "x" + provider.GetHeightPixels());
        print("user agent " + provider.GetUserAgent());
        // Set before the worker starts; the shadow's volatile field makes the value visible to
        // that thread.
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", true);
        // Runs on a worker thread because the update refuses to run on the main thread.
        Thread update = new Thread(() -> print("UpdateAdvertisingInfo() = " + provider.UpdateAdvertisingInfo()));
        update.start();
        update.join();
        print("advertising id " + provider.GetAdvertisingId() + ", tracking limited " + provider.IsTrackingLimited());
    }

    void tabs(Activity activity) {
        // Installed before the client is created so its binding finds the service. The idle()
        // below completes that connection before Open.
        BrowserService browser = BrowserService.install(activity.getApplication());
        PelriviaTabs tabs = new PelriviaTabs(activity, PEER) {
            @Override public void OnBrowserFinishedLoading(String url) { print("PelriviaTabs.OnBrowserFinishedLoading(" + url + ")"); }
            @Override public void OnBrowserOpened() { print("PelriviaTabs.OnBrowserOpened()"); }
            @Override public void OnBrowserClosed() { print("PelriviaTabs.OnBrowserClosed()"); }
            @Override public void OnReceivedError(String errorText) { print("PelriviaTabs.OnReceivedError(" + errorText + ")"); }
        };
        idle();
        tabs.Open("https://example.com/landing");
        // Prints the intent that Open passed to startActivity.
        print("launched " + shadowOf(activity).getNextStartedActivity());
        browser.sendNavigationEvent(CustomTabsCallback.TAB_SHOWN);
        browser.sendNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED);
        browser.sendNavigationEvent(CustomTabsCallback.TAB_HIDDEN);
        // Drains the work that the navigation events queued on the main looper, so their callbacks
        // print before the next section.
        idle();
    }

    void webView(Activity activity) throws Exception {
        // The first pass captures into a bitmap, the second into the attached WebSurface.
        for (boolean capturingBitmap : new boolean[] {true, false}) {
            PelriviaWebView creative = new PelriviaWebView(activity, 320, 50, capturingBitmap, PEER) {
                @Override public void Log(String message) { print("PelriviaWebView.Log(" + message + ")"); }
                @Override public void OnHtmlLoaded() { print("PelriviaWebView.OnHtmlLoaded()"); }
                @Override public void OnClicked(String url) { print("PelriviaWebView.OnClicked(" + url + ")"); }
                @Override public void OnBitmapCaptured(Bitmap bitmap) {
                    print("PelriviaWebView.OnBitmapCaptured(" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                }
                @Override public void OnReceivedError(int errorCode, String errorText) {
                    print("PelriviaWebView.OnReceivedError(" + errorCode + ", " + errorText + ")");
                }
            };
            WebSurface surface = new WebSurface(320, 50, PEER) {
                @Override public void NotifyFrameAvailable() { print("WebSurface.NotifyFrameAvailable()"); }
                @Override public void Log(String error) { print("WebSurface.Log(" + error + ")"); }
            };
            creative.AttachWebSurface(surface);
            creative.LoadData("<a href='https://example.com/click'>ad</a>", "https://example.com/");
            WebView webView = (WebView) field(PelriviaWebView.class, creative, "webView");
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Page events are sent by hand: a start followed by a finish reports OnHtmlLoaded.
            client.onPageStarted(webView, "https://example.com/", null);
            client.onPageFinished(webView, "https://example.com/");
            // The touch comes first, so the navigation that follows counts as a click and is
            // reported through OnClicked.
            creative.Touch(10, 10);
            client.shouldOverrideUrlLoading(webView, request("https://example.com/click"));
            captureTexture(creative);
            // Frame notifications are posted to the main looper, so they print only here.
            idle();
            creative.Destroy();
            surface.Destroy();
        }
    }

    void scheduler(Activity activity) throws Exception {
        ThreadScheduler scheduler = new ThreadScheduler(activity, PEER) {
            @Override public void RunPendingRunnables() {
                print("ThreadScheduler.RunPendingRunnables() on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // Run is called from a worker, and the queued work runs on the main thread at idle(),
        // after which Flush has nothing left to wait for.
        Thread worker = new Thread(scheduler::Run);
        worker.start();
        worker.join();
        idle();
        scheduler.Flush();
        print("ThreadScheduler.Flush() returned");
    }
}
