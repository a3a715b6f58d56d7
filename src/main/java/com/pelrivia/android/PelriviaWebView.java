/*
 * Renders HTML in an off-screen WebView and passes its frames, load events, errors and link clicks
 * to native code. The view is sized by hand with layout, and CaptureTexture draws it either into a
 * reused ARGB bitmap handed to OnBitmapCaptured or onto an attached WebSurface canvas, as chosen
 * by isCapturingBitmap at construction. Touch sends a synthetic down/up pair. Any navigation the
 * view requests outside a page load is reported through OnClicked and cancelled, so the displayed
 * page stays put. The isLoading and isAlreadyLoaded flags make OnHtmlLoaded fire once per started
 * load.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public class PelriviaWebView {
    private WebView webView;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int width, height;
    private Activity mainActivity;
    private boolean isCapturingBitmap;
    private WebViewClient webViewClient;
    private WebSurface webSurface;
    private long peer;
    private boolean isLoading = false;
    private boolean isAlreadyLoaded = false;
    /**
     * Set true by Touch and cleared only when a navigation is intercepted as a click, so it stays
     * true after a tap that follows no link.
     */
    boolean isUnderClickProcessing = false;

    public PelriviaWebView(Activity activity, int width, int height, boolean isCapturingBitmap, long peer) {
        this.peer = peer;
        mainActivity = activity;
        this.isCapturingBitmap = isCapturingBitmap;
        this.width = width;
        this.height = height;

        webView = new WebView(mainActivity);
        // A scale of 100 percent, together with overview mode and the wide viewport turned off,
        // renders the page at one CSS pixel per view pixel.
        webView.setInitialScale(100);
        // The view is not attached to any window here, so nothing else lays it out, and draw uses
        // exactly these bounds.
        webView.layout(0, 0, width, height);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        // Compatibility mode lets a secure page load some insecure subresources instead of
        // blocking all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webViewClient = new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
                WebResourceResponse wrr = super.shouldInterceptRequest(view, request);

                // The WebView uses whatever response CreativeInfoManager returns; a null response
                // lets the request load normally.
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, wrr);
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                BrandSafetyUtils.onWebViewReceivedError("com.pelrivia", view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Logger.d("Pelrivia|SafeDK: Execution> Lcom/pelrivia/android/PelriviaWebView$1;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z");
                boolean result = false;
                // Between onPageStarted and onPageFinished, navigations such as redirects proceed
                // because result stays false. After the load has finished, a tapped link to X goes
                // to OnClicked(X), and returning true keeps the current page.
                if (!isLoading) {
                    isUnderClickProcessing = false;
                    OnClicked(request.getUrl().toString());
                    result = true;
                }

                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, request, result);

                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can run more than once for one load, so isAlreadyLoaded lets only
                // the first call reach OnHtmlLoaded.
                isLoading = false;
                super.onPageFinished(view, url);
                if (isAlreadyLoaded)
                    return;
                isAlreadyLoaded = true;
                OnHtmlLoaded();
            }

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon){
                isLoading = true;
                // Re-arms OnHtmlLoaded for the load that is starting.
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // If no response object is given, native code receives -1 and an empty reason.
                int statusCode = -1;
                String reasonPhrase = "";
                if (errorResponse != null)
                {
                    statusCode = errorResponse.getStatusCode();
                    reasonPhrase = errorResponse.getReasonPhrase();
                }
                OnReceivedError(statusCode, reasonPhrase);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The field is nulled so that the null-checked methods become no-ops; LoadData has
                // no check, so its NullPointerException is caught and logged.
                if (webView != null) {
                    webView.destroy();
                    webView = null;
                }
                // Returning true tells the system the crash was handled, so the app process is not
                // killed with the renderer.
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
    }

    public native void Log(String message);

    public native void OnHtmlLoaded();

    public native void OnClicked(String url);

    public native void OnBitmapCaptured(Bitmap bitmap);

    public native void OnReceivedError(int errorCode, String errorText);

    public void AttachWebSurface(WebSurface webSurface) {
        this.webSurface = webSurface;
    }

    public void LoadData(String data, String url) {
        try {

            // The url acts as the base for resolving relative links and resources in data; no
            // history URL is recorded.
            webView.loadDataWithBaseURL(url, data, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void Resize(int width, int height) {

        if (webView != null)
            webView.layout(0, 0, width, height);
        this.width = width;
        this.height = height;
        // When frames go to a WebSurface, no bitmap exists, so only the stored size changes.
        if (!isCapturingBitmap) {
            return;
        }
        if (bitmap != null) {
            bitmap.recycle();
        }

        // The canvas is dropped with the bitmap because it draws into that bitmap; the next
        // capture recreates both at the new size.
        bitmap = null;
        bitmapCanvas = null;
    }

    public void Touch(int x, int y) {
        try{
            this.isUnderClickProcessing = true;
            long downTime = SystemClock.uptimeMillis();
            // Both events share one down time, with the event time 100 ms later, so the view reads
            // them as one quick tap at (x, y).
            long eventTime = SystemClock.uptimeMillis() + 100;
            if(webView != null){
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
                webView.onTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
            }
        }

        catch (Exception ex){
            Log(ex.toString());
        }
    }

    public boolean IsUnderClickProcessing(){
        return this.isUnderClickProcessing;
    }

    public void EvaluateJavascript(String script) {
        // The script's result is discarded because no callback is given.
        if (webView != null)
            webView.evaluateJavascript(script, null);
    }

    private void CaptureTexture() {
        if (webView == null) {
            return;
        }

        if (isCapturingBitmap) {
            if (bitmap == null) {
                // Created lazily at the current size; a zero width or height makes createBitmap
                // throw IllegalArgumentException, which is not caught here.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            if (bitmapCanvas == null) {
                bitmapCanvas = new Canvas(bitmap);
            }

            webView.draw(bitmapCanvas);
            // The same bitmap object is passed on every capture, and the next capture overwrites
            // its pixels.
            OnBitmapCaptured(bitmap);
        } else {
            if (webSurface != null) {
                Canvas canvas = webSurface.GetCanvas();
                webView.draw(canvas);
                // The canvas from GetCanvas is drawn on and then handed back through
                // UnlockAndPostCanvas.
                webSurface.UnlockAndPostCanvas(canvas);
            }
        }
    }

    public void Destroy() {
        try {
            // Detaching the surface first means a later capture draws nothing to it.
            webSurface = null;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                bitmapCanvas = null;
            }
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception ex) {
            Log(ex.toString());
        }
    }

    public void SetWebContentsDebuggingEnabled(boolean enabled) {
        if (webView != null) {
            // This setting is static and applies to every WebView in the app; the null check only
            // decides whether the call is made.
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }


}
