// Stand-in for org.webrtc (stubs/webrtc, see README): a channel that never opens, since there is
// no transport here.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private State state = State.CONNECTING;

    public void registerObserver(Observer observer) {}

    public State state() { return state; }

    /** Nothing can be sent without a transport. */
    public boolean send(Buffer buffer) { return false; }

    void close() { state = State.CLOSED; }
}
