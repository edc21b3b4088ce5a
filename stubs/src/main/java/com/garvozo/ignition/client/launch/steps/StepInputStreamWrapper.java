// Stand-in for the host platform: an input stream that reports how far it has been read as the
// progress of a launch step.
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchStep;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StepInputStreamWrapper extends FilterInputStream {
    private final LaunchStep step;
    private final long length;
    private long read;

    public StepInputStreamWrapper(LaunchStep step, InputStream in, long length) {
        super(in);
        this.step = step;
        this.length = length;
    }

    public StepInputStreamWrapper(LaunchStep step, byte[] data) {
        this(step, new ByteArrayInputStream(data), data.length);
    }

    public StepInputStreamWrapper(LaunchStep step, File file) throws FileNotFoundException {
        this(step, new FileInputStream(file), file.length());
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            advance(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            advance(n);
        }
        return n;
    }

    private void advance(int n) {
        int before = percent();
        read += n;
        int after = percent();
        if (step != null && after != before) {
            step.setProgress(after);
        }
    }

    private int percent() {
        return length <= 0 ? 0 : (int) Math.min(100, read * 100 / length);
    }
}
