/*
 * Checks under Robolectric that a WebSurface subclass reports a posted canvas through its frame
 * callback, and that a post followed by Destroy before idling reports nothing more. It also checks
 * that the default fallback factory of an RTP data channel factory is null.
 */
package com.pelrivia.android;

import static com.pelrivia.android.HostExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.exoplayer2.source.rtsp.RtpDataChannel;
import com.google.android.exoplayer2.source.rtsp.RtpDataChannel$Factory$_CC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebSurfaceTest {

    @Test
    public void postedFrameNotifiesUntilDestroyed() {
        AtomicInteger frames = new AtomicInteger();
        WebSurface surface = new WebSurface(64, 32, 1) {
            @Override public void NotifyFrameAvailable() { frames.incrementAndGet(); }
            @Override public void Log(String error) {}
        };
        surface.UnlockAndPostCanvas(surface.GetCanvas());
        idle();
        assertEquals(1, frames.get());

        surface.UnlockAndPostCanvas(surface.GetCanvas());
        // Destroy comes after the second post but before idle(), so the count stays at 1.
        surface.Destroy();
        idle();
        assertEquals(1, frames.get());
    }

    @Test
    public void rtpFactoryOffersNoFallback() {
        // The empty anonymous Factory overrides nothing, so the default helper's result is what
        // gets tested.
        assertNull(RtpDataChannel$Factory$_CC.$default$createFallbackDataChannelFactory(new RtpDataChannel.Factory() {}));
    }
}
