// Stand-in for SafeDK's DetectTouchUtils (an ad-quality SDK that no registry here serves): the
// call this project makes, observing and changing nothing.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {}

    public static void viewOnTouch(String sdkPackageName, View view, MotionEvent event) {}
}
