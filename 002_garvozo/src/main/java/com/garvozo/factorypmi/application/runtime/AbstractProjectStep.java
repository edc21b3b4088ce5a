/*
 * Base for launch steps that pull project changes from a gateway. downloadDiffs serializes the
 * client's project snapshots to JSON and POSTs them to the gateway's diff endpoint with the
 * session cookie. It then reads the body through a progress-reporting stream, Base64/GZIP-decodes
 * it and deserializes the list of diffs under a class allow-list. Subclasses supply an icon URL.
 * They share the logger, the i18n lookup under the "fpmi." prefix and the formatted log helper.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.steps.HttpResponseException;
import com.garvozo.ignition.client.launch.steps.StepInputStreamWrapper;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

abstract class AbstractProjectStep extends AbstractLaunchStep {

    /** The classes a list of project diffs is made of; any other class in the response is rejected. */
    private static final ObjectInputFilter DIFFS_FILTER = ObjectInputFilter.Config.createFilter(
            "java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.Collections$Unmodifiable*;"
            + "java.util.Map$Entry;java.lang.Object;com.garvozo.ignition.common.StringPath;"
            + "com.garvozo.ignition.common.project.ProjectDiff*;com.garvozo.ignition.common.project.ChangeOperation*;"
            + "com.garvozo.ignition.common.project.resource.*;com.garvozo.ignition.common.resourcecollection.ChangeOperation;"
            + "com.garvozo.ignition.common.resourcecollection.ResourceId;com.garvozo.ignition.common.resourcecollection.ResourcePath;"
            + "com.garvozo.ignition.common.resourcecollection.ResourceType;!*");

    /**
     * Shared with subclasses; the log helper below writes through it at info level.
     */
    protected final LoggerEx log;

    AbstractProjectStep(LoggerEx log) {
        this.log = log;
    }

    List<ProjectDiff.AbsoluteDiff> downloadDiffs(HttpURL address,
                                                 List<ProjectSnapshot> snapshots)
            throws Exception {


        // The port follows the address's SSL flag: the HTTPS port when SSL is on, otherwise the
        // HTTP port.
        return downloadDiffs(address.getProtocol(),
                address.getAddress(),
                address.isSsl() ? address.getHttpsPort() : address.getHttpPort(),
                snapshots);
    }

    private List<ProjectDiff.AbsoluteDiff> downloadDiffs(String protocol,
                                                         String address,
                                                         int port,
                                                         List<ProjectSnapshot> snapshots)
            throws Exception {

        setMessage(BundleUtil.i18n("fpmi.DownloadProject.DownloadingDiffs"));
        // The bar stays indeterminate until the response length is known.
        setIndeterminate(true);

        // The multi-part URI constructor quotes illegal characters in host and path, and
        // toASCIIString then makes the result usable by URL.
        URI escapedUrl = new URI(protocol, null, address, port, "/data/vision/client/diff", null, null);

        URL url = new URL(escapedUrl.toASCIIString());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setUseCaches(false);
        // Connecting may take up to 15 seconds; the read timeout is 60 seconds.
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);

        // Sends the current gateway session's cookie so the request runs in that session.
        con.setRequestProperty("gw-session-cookie",
                GatewayConnectionManager.getInstance().getGatewayInterface().getCookie());

        // Custom adapters are registered because snapshots and byte arrays need their own JSON
        // form.
        String snapshotsEncoded = new GsonBuilder()
                .registerTypeAdapter(ProjectSnapshot.class, new ProjectSnapshot.GsonAdapter())
                .registerTypeAdapter(byte[].class, new JsonUtilities.ByteArrayAdapter())
                .create()
                .toJson(snapshots);


        // The body must be written and the writer closed before the response code is requested.
        try (OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(snapshotsEncoded);
            writer.flush();
        }

        con.connect();

        int rc = con.getResponseCode();
        // Only 200 counts as success; any other status, including other 2xx codes, throws.
        if (rc != 200)
            throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());

        setIndeterminate(false);
        setProgress(0);

        // getContentLength gives -1 when the server sends no length; the value is passed on to the
        // progress wrapper.
        int len = con.getContentLength();
        log("Starting download of %,d bytes", len);
        try (Reader reader = new InputStreamReader(new StepInputStreamWrapper(this, con.getInputStream(), len), StandardCharsets.UTF_8)) {
            String response = IOUtils.toString(reader);
            // The whole text is read first, then trimmed, decoded with the GZIP option and fed to
            // Java deserialization.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(response.trim(), Base64.GZIP)))) {
                // The filter must be installed before readObject, so it checks each class as it is
                // read.
                in.setObjectInputFilter(DIFFS_FILTER);
                return (List<ProjectDiff.AbsoluteDiff>) in.readObject();
            }
        }
    }

    protected abstract URL getIconURL();

    /**
     * Returns null when reading fails; the IOException is only logged.
     */
    public Image getIcon() {

        Image image = null;

        try {
            image = ImageIO.read(getIconURL());
        } catch (IOException ioe) {
            log.warn("Unable to locate image.", ioe);
        }

        return image;
    }

    protected String getString(String resourceKey) {
        // Example: "Title" is looked up as "fpmi.Title".
        return BundleUtil.i18n("fpmi." + resourceKey);
    }

    public void log(String message, Object... args) {
        // String.format throws if the message's specifiers do not match the arguments.
        log.info(String.format(message, args));
    }
}
