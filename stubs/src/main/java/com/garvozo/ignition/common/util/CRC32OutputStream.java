// Stand-in for the host platform: an output stream that passes bytes on and keeps their CRC32.
package com.garvozo.ignition.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class CRC32OutputStream extends FilterOutputStream {
    private final CRC32 crc = new CRC32();

    public CRC32OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        crc.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        crc.update(b, off, len);
    }

    /** The CRC32 of the bytes written so far. */
    public long getChecksum() {
        return crc.getValue();
    }
}
