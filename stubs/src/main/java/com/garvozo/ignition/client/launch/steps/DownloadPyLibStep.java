// Stand-in for the host platform: downloads the gateway's script library (a zip) and unpacks
// it into the client's pylib folder.
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchStep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class DownloadPyLibStep {
    public static final String PYLIB_PATH = "/system/pylib";

    /** Downloads the script library zip from the gateway's web address into the file. */
    public static void download(LaunchStep step, String gatewayWebUrl, File dest, int attempt) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(gatewayWebUrl + PYLIB_PATH).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        if (con.getResponseCode() != 200) {
            throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());
        }
        try (InputStream in = new StepInputStreamWrapper(step, con.getInputStream(), con.getContentLengthLong());
             OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
        }
    }

    /** Unpacks the zip into the folder, emptying it first when clean is set. */
    public static void unzipPyLib(File zip, File outputDir, LaunchStep step, boolean clean) throws IOException {
        if (clean && outputDir.exists()) {
            FileUtils.deleteDirectory(outputDir);
        }
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            throw new IOException("Unable to make folder " + outputDir);
        }
        String root = outputDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new StepInputStreamWrapper(step, zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File f = new File(outputDir, e.getName());
                if (!f.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        in.transferTo(out);
                    }
                }
            }
        }
    }
}
