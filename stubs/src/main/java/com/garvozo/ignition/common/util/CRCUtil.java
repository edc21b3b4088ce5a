// Stand-in for the host platform: CRC checksums of values (here of shapes: their path segments
// and coordinates), to tell cheaply whether something changed.
package com.garvozo.ignition.common.util;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.zip.CRC32;

public class CRCUtil {
    /** A CRC-32 of the outlines of the shapes, in order; null shapes count as empty. */
    public static long crc(Collection<? extends Shape> shapes) {
        CRC32 crc = new CRC32();
        ByteBuffer buf = ByteBuffer.allocate(4 + 6 * 8);
        double[] coords = new double[6];
        for (Shape s : shapes) {
            crc.update(0x5A);
            if (s == null) {
                continue;
            }
            for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
                int type = it.currentSegment(coords);
                buf.clear();
                buf.putInt(type);
                for (double d : coords) {
                    buf.putDouble(d);
                }
                crc.update(buf.array(), 0, buf.position());
                java.util.Arrays.fill(coords, 0);
            }
        }
        return crc.getValue();
    }
}
