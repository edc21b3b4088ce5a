/*
 * Holds a container's thumbnail in two forms, the decoded image and its encoded bytes. Bytes set
 * directly are decoded on the first getWindowThumbnail call, and are unzipped first when they
 * begin with the gzip header. Setting an image re-encodes it as PNG bytes.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.ignition.common.xmlserialization.Transient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Contains info about a top-level container, such as its thumbnail image.
 */
public class TopLevelContainerInfoBase {
    /**
     * TemplateManager compares a project resource's version against these constants to pick how to
     * decode it.
     */
    public static final int PROJECT_RESOURCE_LEGACY_VERSION = 1;
    public static final int PROJECT_RESOURCE_8_VERSION = 2;
    public static final String THUMBNAIL_KEY = "thumbnail.png";

    protected BufferedImage windowThumbnail;

    protected byte[] windowThumbnailBytes;

    @Transient
    public BufferedImage getWindowThumbnail() {
        // A decode failure or an unreadable format leaves the image null, so the next call tries
        // again.
        if (windowThumbnail == null && windowThumbnailBytes != null) {
            // defer reading
            try {

                InputStream stream = new ByteArrayInputStream(windowThumbnailBytes);

                if (isGzip(windowThumbnailBytes)) {
                    stream = new GZIPInputStream(stream);
                }

                windowThumbnail = ImageIO.read(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return windowThumbnail;
    }

    private static boolean isGzip(byte[] bytes) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int b = in.readUnsignedByte();
            // The first two bytes form a little-endian value: 0x1f then 0x8b gives 0x8b1f, which
            // equals GZIP_MAGIC. Input shorter than two bytes ends in the IOException branch and
            // returns false.
            int header = (in.readUnsignedByte() << 8 | b);
            return header == GZIPInputStream.GZIP_MAGIC;
        } catch (IOException ex) {
            return false;
        }
    }

    @Transient
    public void setWindowThumbnail(BufferedImage windowThumbnail) {
        // A null image is ignored while anything is stored, so passing null cannot clear an
        // existing thumbnail.
        if (windowThumbnail == null && (this.windowThumbnail != null || windowThumbnailBytes != null)) {
            return;
        }

        byte[] bytes = null;

        if (windowThumbnail != null) {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // If encoding fails, the image is still stored but the bytes stay null.
                ImageIO.write(windowThumbnail, "png", out);
                bytes = out.toByteArray();
            } catch (IOException ignored) {
            }
        }

        this.windowThumbnail = windowThumbnail;
        this.windowThumbnailBytes = bytes;
    }

    public byte[] getWindowThumbnailBytes() {
        return windowThumbnailBytes;
    }

    /**
     * An image that was already decoded stays cached, because getWindowThumbnail decodes bytes
     * only when no image is held.
     */
    public void setWindowThumbnailBytes(byte[] thumbnailBytes) {
        this.windowThumbnailBytes = thumbnailBytes;
    }
}
