// Stand-in for the host platform: a byte array stream that tells a tracker how far it has been
// read: the total first, then the position after each read or skip, and when it is closed.
package com.garvozo.ignition.client.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class TrackableByteArrayInputStream extends ByteArrayInputStream {

    /** Told of the reading of the stream. */
    public interface Tracker {
        void setTotal(int total);

        void setCurrent(int current);

        void closed();
    }

    private final Tracker tracker;

    public TrackableByteArrayInputStream(byte[] buf, Tracker tracker) {
        super(buf);
        this.tracker = tracker;
        tracker.setTotal(buf.length);
    }

    @Override
    public synchronized int read() {
        int b = super.read();
        tracker.setCurrent(pos);
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int n = super.read(b, off, len);
        tracker.setCurrent(pos);
        return n;
    }

    @Override
    public synchronized long skip(long n) {
        long s = super.skip(n);
        tracker.setCurrent(pos);
        return s;
    }

    @Override
    public void close() throws IOException {
        super.close();
        tracker.closed();
    }
}
