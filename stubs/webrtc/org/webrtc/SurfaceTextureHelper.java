// Stand-in for org.webrtc (stubs/webrtc, see README). Stands in for the capture device: there is
// no GL here, so forceFrame() delivers an I420 frame of the texture size (a grey ramp) to the
// listener, on the helper's own thread as the real one does.
package org.webrtc;

import android.graphics.SurfaceTexture;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceTextureHelper {
    private final ExecutorService thread;
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    private volatile VideoSink listener;
    private volatile int width;
    private volatile int height;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The sharedContext argument is ignored here, while org.webrtc uses it to create the helper's
     * EGL context.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /**
     * Non-positive sizes are accepted here, unlike org.webrtc, which throws; forceFrame then
     * delivers no frame.
     */
    public void setTextureSize(int textureWidth, int textureHeight) {
        width = textureWidth;
        height = textureHeight;
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    /**
     * A second call silently replaces the sink, whereas org.webrtc throws IllegalStateException
     * when a listener is already set.
     */
    public void startListening(VideoSink sink) { listener = sink; }

    public void stopListening() { listener = null; }

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    public void forceFrame() {
        thread.execute(() -> {
            VideoSink sink = listener;
            if (sink == null || width <= 0 || height <= 0) return;
            VideoFrame frame = new VideoFrame(new Plain(width, height), 0, System.nanoTime());
            sink.onFrame(frame);
            frame.release();
        });
    }

    public void dispose() {
        listener = null;
        thread.shutdown();
        surfaceTexture.release();
    }

    /** An I420 buffer in Java heap memory. */
    private static class Plain implements VideoFrame.I420Buffer {
        private final int w, h;
        private final ByteBuffer y, u, v;

        Plain(int w, int h) {
            this.w = w; this.h = h;
            int cw = (w + 1) / 2, ch = (h + 1) / 2;
            y = ByteBuffer.allocateDirect(w * h);
            for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) y.put((byte) (32 + 192 * (r + c) / (w + h)));
            u = ByteBuffer.allocateDirect(cw * ch);
            v = ByteBuffer.allocateDirect(cw * ch);
            for (int i = 0; i < cw * ch; i++) { u.put((byte) 128); v.put((byte) 128); }
            y.rewind(); u.rewind(); v.rewind();
        }

        @Override public ByteBuffer getDataY() { return y.duplicate(); }
        @Override public ByteBuffer getDataU() { return u.duplicate(); }
        @Override public ByteBuffer getDataV() { return v.duplicate(); }
        @Override public int getStrideY() { return w; }
        @Override public int getStrideU() { return (w + 1) / 2; }
        @Override public int getStrideV() { return (w + 1) / 2; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public VideoFrame.I420Buffer toI420() { return this; }
        /**
         * Reference counting does nothing in this stub, so the release in forceFrame frees
         * nothing.
         */
        @Override public void retain() {}
        @Override public void release() {}
        @Override public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            throw new UnsupportedOperationException("cropAndScale is not used by the app");
        }
    }
}
