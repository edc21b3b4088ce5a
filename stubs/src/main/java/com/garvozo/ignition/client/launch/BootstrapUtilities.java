// Stand-in for the host platform: file helpers of the launcher.
package com.garvozo.ignition.client.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BootstrapUtilities {

    /** The folder of this name in the parent, made if missing. */
    public static File subdir(File parent, String name) {
        File f = new File(parent, name);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IllegalStateException("Unable to make folder " + f);
        }
        return f;
    }

    /** The file of this name in the parent (not made). */
    public static File subfile(File parent, String name) {
        return new File(parent, name);
    }

    /** The MD5 hash of the file's content, as lower-case hex. */
    public static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
