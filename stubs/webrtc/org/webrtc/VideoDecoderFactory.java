// Stand-in for org.webrtc (stubs/webrtc, see README).
package org.webrtc;

public interface VideoDecoderFactory {}
