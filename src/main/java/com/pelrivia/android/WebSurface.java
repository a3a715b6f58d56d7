/*
 * Pairs a SurfaceTexture with a Surface so that frames drawn through a locked canvas end up in an
 * OpenGL texture of fixed size. GetCanvas and UnlockAndPostCanvas bracket each frame. The texture
 * then signals onFrameAvailable, which forwards to native code unless Destroy has begun.
 * UpdateTexImage takes in the newest frame on the GL thread once AttachToGLContext has run there.
 */
package com.pelrivia.android;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public class WebSurface implements SurfaceTexture.OnFrameAvailableListener
{
    public void Destroy() {
        // Set first so a frame callback racing with teardown skips the native notify; the listener
        // is then cleared before both objects are released.
        isDestroying.set(true);
        texture.setOnFrameAvailableListener(null);
        texture.release();
        surface.release();
        texture = null;
        surface = null;
    }

    void AttachToGLContext(int texName) {
        try {
            // Attach and detach errors are logged, not thrown.
            texture.attachToGLContext(texName);
        } catch(Exception e) {
            Log(e.toString());
        }
    }

    void DetachFromGLContext() {
        try {
            texture.detachFromGLContext();
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    private final AtomicBoolean isDestroying = new AtomicBoolean(false);

    private SurfaceTexture texture;
    private Surface surface;
    private long peer;
    private int textureWidth;
    private int textureHeight;

    public WebSurface(int width, int height, long peer) {
        this.peer = peer;
        textureWidth = width;
        textureHeight = height;
        texture = new SurfaceTexture(0);
        surface = new Surface(texture);
        texture.setOnFrameAvailableListener(this);
        // Canvas frames are allocated at this size.
        texture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public Canvas GetCanvas() {
        // A null dirty rect locks the whole surface; each canvas returned here must go back
        // through UnlockAndPostCanvas.
        return surface.lockCanvas(null);
    }

    public void UnlockAndPostCanvas(Canvas c) {
        surface.unlockCanvasAndPost(c);
    }

    public void UpdateTexImage() {
        texture.updateTexImage();
    }

    public int getHeight() {
        return textureHeight;
    }

    public int getWidth() {
        return textureWidth;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!isDestroying.get())
            NotifyFrameAvailable();
    }

    public native void NotifyFrameAvailable();

    public native void Log(String error);
}
