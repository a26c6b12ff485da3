// Stand-in for org.webrtc (stubs/webrtc, see README): no codecs without the native library.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
