// Stand-in for org.webrtc (stubs/webrtc, see README): the real library's native code does not
// load on this machine. Compiled as test sources, so it shadows the real classes in tests only.
package org.webrtc;

/** An EGL context holder; there is no GL here, so it holds nothing. */
public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
