/*
 * Returns null as the default fallback factory, so a factory without its own gets no fallback.
 */
package com.google.android.exoplayer2.source.rtsp;

import androidx.annotation.Nullable;

/** Default method bodies for {@link RtpDataChannel.Factory}. */
public final class RtpDataChannel$Factory$_CC {
    @Nullable
    public static RtpDataChannel.Factory $default$createFallbackDataChannelFactory(RtpDataChannel.Factory factory) {
        // The factory argument is ignored, so the result is null for every input.
        return null;
    }
}
