// Stand-in for ExoPlayer's RtpDataChannel (its RTSP module is not served here): only the types
// that RtpDataChannel$Factory$_CC names.
package com.google.android.exoplayer2.source.rtsp;

public interface RtpDataChannel {

    /**
     * Declares no methods, unlike ExoPlayer's Factory, which requires createAndOpenDataChannel.
     */
    interface Factory {}
}
