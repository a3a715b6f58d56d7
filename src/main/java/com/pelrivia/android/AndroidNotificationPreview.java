/*
 * Shows a popup preview that slides down over the activity. The popup is a rounded, tinted frame
 * holding an image view with a WebView stacked above it. Native code drives it through Show, Hide,
 * SetImage and Delete, and hears back through OnClicked, OnPageLoaded and OnReceivedError. The
 * constructor builds the WebView client, then the WebView, and registers a configuration receiver;
 * SetSettings must then run to create the popup window before Show. Show sizes the window from
 * screen fractions for the current orientation, animates it in and loads the page. When the page
 * posts the ready message through the JavaScript bridge, the WebView replaces any image.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

public class AndroidNotificationPreview {

    /**
     * Callback used by OrientationChangeReceiver; the constructor's implementation recomputes the
     * popup geometry.
     */
    public interface OrientationChangeListener {
        void onOrientationChanged(int orientation);
    }

    public class OrientationChangeReceiver extends BroadcastReceiver {

        private OrientationChangeListener listener;

        public OrientationChangeReceiver(OrientationChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the orientation from the resources' current configuration, so any
            // configuration change broadcast, not only a rotation, calls the listener.
            Configuration newConfig = context.getResources().getConfiguration();
            listener.onOrientationChanged(newConfig.orientation);
        }
    }

    // Popup content: imageView with webView stacked above it, clipped to rounded corners.
    private class RoundedFrameLayout extends FrameLayout {
        private Path clipPath;
        private float cornerRadius;

        public RoundedFrameLayout(Context context) {
            super(context);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init(context);
        }

        private void init(Context context) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The int cast truncates before scaling to pixels: a CornerRadius of 12.7 at density
            // 2.0 gives 12 * 2.0 = 24 px. Settings are read here, so they must be filled before
            // CreatePopupWindow builds this layout, as SetSettings does.
            cornerRadius = (int)settings.CornerRadius * displayMetrics.density;
            clipPath = new Path();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Resetting first keeps old rectangles from piling up, so the clip always matches the
            // current bounds.
            clipPath.reset();
            clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
            clipPath.close();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Only the children (image and WebView) are clipped; restoring to the saved count
            // removes the clip before anything drawn afterwards.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Reports each touch to DetectTouchUtils before normal dispatch, without changing the
            // result.
            DetectTouchUtils.viewOnTouch("com.pelrivia", this, ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Shows static images through the normal ImageView path and GIFs by drawing a Movie itself in
     * onDraw.
     */
    public class NotificationImageView extends ImageView {
        private boolean isImageAnimated;
        private Movie movie;
        private boolean imageSet;
        /**
         * Zero means playback has not started; onDraw sets it at the first animated frame.
         */
        private long movieStart;

        public NotificationImageView(Context context) {
            super(context);
        }

        private boolean IsGifImage(byte[] data)
        {
            // Checks the six-byte GIF signature; null data or fewer than six bytes counts as not a
            // GIF.
            return data != null
                    && data.length >= 6
                    && (new String(data, 0, 6).startsWith("GIF87a")
                    || new String(data, 0, 6).startsWith("GIF89a"));
        }

        public void SetAnimatedImage(byte[] data) {
            // Resetting movieStart restarts playback from the first frame on the next draw.
            movie = Movie.decodeByteArray(data, 0, data.length);
            movieStart = 0;
            invalidate();
        }

        /**
         * Decode exceptions propagate to the caller, and SetImage catches them. imageSet turns
         * true once a decode returns, and Show and the ready callback use it to choose between
         * image and page.
         */
        public void SetImageData(byte[] data) {
            if (IsGifImage(data)) {
                SetAnimatedImage(data);
                isImageAnimated = true;
            } else {
                setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                isImageAnimated = false;
            }
            imageSet = true;
        }

        public boolean IsImageSet() {
            return imageSet;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            DetectTouchUtils.viewOnTouch("com.pelrivia", this, ev);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Static bitmaps are fully drawn by super.onDraw.
            if (!isImageAnimated)
                return;

            if (movie != null) {
                long now = SystemClock.uptimeMillis();
                if (movieStart == 0) {
                    movieStart = now;
                }
                int duration = movie.duration();
                // Guards the modulo below against a movie reporting zero duration, which then
                // loops every 1000 ms.
                if (duration == 0) {
                    duration = 1000;
                }
                // Example: 2500 ms since start with an 800 ms movie gives 2500 % 800 = frame time
                // 100 ms.
                int relTime = (int)((now - movieStart) % duration);
                movie.setTime(relTime);
                int movieWidth = movie.width();
                int movieHeight = movie.height();
                int viewWidth = getWidth();
                int viewHeight = getHeight();

                float scaleX = (float) viewWidth / (float) movieWidth;
                float scaleY = (float) viewHeight / (float) movieHeight;
                // Fits while keeping the aspect ratio: a 150x150 movie in a 300x200 view gives
                // scales 2.0 and 1.333, so it draws at 200x200 with x = (300 - 200) / 2 = 50 and y
                // = 0.
                float scale = Math.min(scaleX, scaleY);

                float x = (viewWidth - movieWidth * scale) / 2.0f;
                float y = (viewHeight - movieHeight * scale) / 2.0f;
                canvas.save();
                canvas.translate(x, y);
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
                // Schedules the next draw so the animation keeps advancing.
                invalidate();
            }
        }
    }

    /**
     * Filled by SetSettings: sizes are fractions of the screen, Opaque is the background alpha
     * fraction, and AnimationTime is in seconds. Fields never assigned keep Java's zero or null
     * defaults.
     */
    private class NotificationSettings {
        public int PreviewShowTime;
        public String PreviewScript;
        public float Opaque;
        public float CornerRadius;
        public float AnimationTime;
        public float PortraitWidth;
        public float PortraitHeight;
        public float LandscapeWidth;
        public float LandscapeHeight;
    }

    /**
     * Registered on the WebView under the name held in previewMessenger.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void postMessage(String message) {
            // Bridge methods run off the UI thread, so the view changes are posted to the
            // activity's UI thread. Only a message exactly equal to previewReadyMessage has an
            // effect.
            if (message.equals(previewReadyMessage)) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        if (imageView.IsImageSet())
                            imageView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private OrientationChangeReceiver orientationChangeReceiver;

    private PopupWindow popupWindow;
    private WebView webView;
    private WebViewClient webViewClient;
    private View.OnTouchListener touchListener;
    private NotificationImageView imageView;
    NotificationSettings settings;
    private RoundedFrameLayout roundedFrameLayout;

    String previewReadyMessage;
    String previewMessenger;
    String js;
    String previewJsScript;
    /**
     * isLoading is true between page start and finish, and isAlreadyLoaded limits script injection
     * to once per navigation. isVisible lets orientation changes move only a shown popup.
     */
    private boolean isLoading = false;
    private boolean isAlreadyLoaded = false;
    private boolean isVisible = false;

    private final long peer;
    private final Activity currentActivity;

    /**
     * Rebuilds the popup window around the existing image and web views, so it must run before
     * Show, which uses that window.
     */
    public void SetSettings(float opaque, float cornerRadius, float animationTime,
                            float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        settings.Opaque = opaque;
        settings.CornerRadius = cornerRadius;
        settings.AnimationTime = animationTime;
        settings.PortraitWidth = portraitWidth;
        settings.PortraitHeight = portraitHeight;
        settings.LandscapeWidth = landscapeWidth;
        settings.LandscapeHeight = landscapeHeight;
        CreatePopupWindow();
    }

    /**
     * Popup geometry in pixels, recomputed by PrepareWindow.
     */
    float screenWidth;
    float screenHeight;
    float containerX;
    float containerY;
    float containerWidth;
    float containerHeight;

    /**
     * Order matters: the client must exist before CreateWebview attaches it. The receiver
     * registered here stays registered until Delete.
     */
    public AndroidNotificationPreview(Activity activity, long peer, String previewReadyMessage, String previewMessenger) {
        currentActivity = activity;
        imageView = new NotificationImageView(currentActivity);
        settings = new NotificationSettings();
        this.peer = peer;
        this.previewReadyMessage = previewReadyMessage;
        this.previewMessenger = previewMessenger;
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch but calls OnClicked only on the first finger down, once per
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    OnClicked();
                return true;
            }
        };
        CreateWebViewClient();
        CreateWebview();

        orientationChangeReceiver = new OrientationChangeReceiver(new OrientationChangeListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                PrepareWindow();
                // A hidden popup is left alone, since Show calls PrepareWindow again anyway.
                if (popupWindow != null && isVisible) {
                    popupWindow.update((int)containerX, (int)containerY, (int)containerWidth, (int)containerHeight, true);
                }
            }
        });
        IntentFilter orientationFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        currentActivity.registerReceiver(orientationChangeReceiver, orientationFilter);
    }

    /**
     * Returns 0 when the platform defines no navigation_bar_height dimension.
     */
    public int GetNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    void PrepareWindow() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Cache values from settings in local variables
        float setWidth = settings.LandscapeWidth;
        float setHeight = settings.LandscapeHeight;
        float additionalBottomSpace = 0;

        // Portrait uses the portrait fractions with no offset; otherwise the landscape fractions
        // apply and the navigation bar height is added to x.
        if (currentActivity.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            setWidth = settings.PortraitWidth;
            setHeight  = settings.PortraitHeight;
        } else {
            additionalBottomSpace = GetNavigationBarHeight(currentActivity);
        }

        containerWidth = screenWidth * setWidth;
        containerHeight = screenHeight * setHeight;
        containerX = (screenWidth - containerWidth) / 2 + additionalBottomSpace;
        // Example: in landscape at 2400x1080 with fractions 0.5 and 0.3 and a 126 px bar, the size
        // is 1200x324, x = (2400 - 1200) / 2 + 126 = 726 and y = -324, one full height above the
        // top.
        containerY = -containerHeight;
    }

    void CreatePopupWindow() {
        // A view can have only one parent, so the old layout releases the same imageView and
        // webView before they are added to the new one.
        if (roundedFrameLayout != null)
            roundedFrameLayout.removeAllViews();
        roundedFrameLayout = new RoundedFrameLayout(currentActivity);
        // The image is added first so the WebView stacks above it.
        roundedFrameLayout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        roundedFrameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Created with WRAP_CONTENT; Show sets the real size and position through update.
        popupWindow = new PopupWindow(roundedFrameLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        GradientDrawable roundedRectangleDrawable = new GradientDrawable();
        roundedRectangleDrawable.setColor(GetTransparantColor());
        roundedRectangleDrawable.setCornerRadius(settings.CornerRadius);
        roundedFrameLayout.setBackground(roundedRectangleDrawable);
        roundedFrameLayout.setOnTouchListener(touchListener);
    }

    void CreateWebViewClient() {
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // onPageFinished can fire more than once per load; the flag below limits injection
                // and the native callback to once per onPageStarted.
                isLoading = false;
                super.onPageFinished(view, url);
                if (isAlreadyLoaded)
                    return;
                isAlreadyLoaded = true;
                // Injects the script passed to Show, then tells native code the page is loaded.
                webView.evaluateJavascript(previewJsScript, null);
                OnPageLoaded(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                // Clearing the flag lets the next navigation's finish inject again.
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                OnReceivedError(description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Fallback text when no response object is given.
                String description = "NotificationPreview http error";
                if (errorResponse != null) {
                    description = errorResponse.getReasonPhrase();
                }
                OnReceivedError(description);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // After the renderer crashes, the web view is destroyed and replaced in the popup
                // layout. Returning true keeps the app alive.
                if (webView != null) {
                    roundedFrameLayout.removeView(webView);
                    webView.destroy();
                    // The new view gets the same client, bridge and touch listener but starts
                    // hidden and blank; nothing here reloads the page.
                    CreateWebview();
                    roundedFrameLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // The default response is handed to the CreativeInfoManager hook, and whatever the
                // hook returns is what the WebView uses.
                WebResourceResponse resourceResponse = super.shouldInterceptRequest(view, request);
                return CreativeInfoManager.onWebViewResponseWithHeaders("com.pelrivia", view, request, resourceResponse);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                CreativeInfoManager.onResourceLoaded("com.pelrivia", view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean superRet = super.shouldOverrideUrlLoading(view, url);
                // The default navigation decision is reported to BrandSafetyUtils and kept
                // unchanged.
                BrandSafetyUtils.onShouldOverrideUrlLoading("com.pelrivia", view, url, superRet);
                return superRet;
            }
        };
    }

    void CreateWebview() {
        webView = new WebView(currentActivity);
        // With wide viewport and overview mode off, the page lays out at 100 percent scale to the
        // popup size. JavaScript is needed for the injected script and the bridge.
        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Tint is taken at creation time; in the constructor Opaque is still zero, so that view's
        // background has alpha 0.
        webView.setBackgroundColor(GetTransparantColor());
        webView.addJavascriptInterface(new JavaScriptInterface(), previewMessenger);
        // Stays hidden until Show or the ready message makes it visible.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(webViewClient);
        webView.setOnTouchListener(touchListener);
    }

    private int GetTransparantColor() {
        // Maps the 0 to 1 fraction to white with alpha: an Opaque of 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(settings.Opaque * 255), 255, 255, 255);
    }

    /**
     * Requires SetSettings first, since popupWindow is created there. A set image is shown while
     * the page loads.
     */
    void Show(final String url, String js) {
        previewJsScript = js;
        PrepareWindow();
        if (imageView.IsImageSet()) {
            webView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
        popupWindow.update((int)containerX, (int)containerY, (int)containerWidth, (int)containerHeight);
        // Starts the content offset by containerY and slides it to its resting place; fillAfter
        // keeps the end position after the animation.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, (int)containerY, 0.0f);
        // Seconds to milliseconds: an AnimationTime of 0.35 gives 350.
        translateAnimation.setDuration((long)(settings.AnimationTime * 1000));
        translateAnimation.setFillAfter(true);

        popupWindow.showAtLocation(currentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int)containerX, (int)containerY);
        roundedFrameLayout.startAnimation(translateAnimation);
        isVisible = true;
        // Loading begins after the popup is shown; the client callbacks then inject the script and
        // report the load.
        webView.loadUrl(url);
    }

    /**
     * Keeps all views and the window, so Show can run again.
     */
    void Hide() {
        webView.setVisibility(View.GONE);
        if (imageView.IsImageSet())
            imageView.setVisibility(View.GONE);
        popupWindow.dismiss();
        isVisible = false;
    }

    /**
     * Releases the WebView, the window and the receiver; the object cannot be shown again
     * afterwards.
     */
    void Delete() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (webView != null) {
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
        roundedFrameLayout.removeAllViews();
        roundedFrameLayout = null;
        popupWindow = null;
        imageView = null;
        currentActivity.unregisterReceiver(orientationChangeReceiver);
        orientationChangeReceiver = null;
    }

    public void SetImage(byte[] data, int statusCode) {
        // Null data is ignored, and decode exceptions are reported through OnReceivedError instead
        // of thrown.
        if (data != null) {
            try {
                imageView.SetImageData(data);
            } catch (Exception e) {
                OnReceivedError("Preview image error: " + e.getMessage());
            }
        }
    }

    /**
     * Callbacks into native code for a touch, a finished page load and any error.
     */
    public native void OnClicked();
    public native void OnPageLoaded(String url);
    public native void OnReceivedError(String error);
}
