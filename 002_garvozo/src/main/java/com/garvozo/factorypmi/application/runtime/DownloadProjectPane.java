/*
 * Shows a splash panel while a single launch step obtains the project's resource collection on a
 * background thread, then hands the result to the client panel. The step first tries a local cache
 * file, checked against a separate check file, and asks the gateway for diffs against the cached
 * snapshots. If the cache or the diff fails, it downloads the full gzip-compressed project and
 * verifies its length and CRC32 against the response headers. A CompletableFuture links the step
 * to the panel: the step completes it with the project, the runner's error handler completes it
 * exceptionally, and the callback registered in the constructor reports either outcome to
 * ClientPanel.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.AbstractStepRunner;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.splash.SplashPanel;
import com.garvozo.ignition.client.launch.splash.SplashPanelFactory;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.steps.HttpResponseException;
import com.garvozo.ignition.client.launch.steps.StepInputStreamWrapper;
import com.garvozo.ignition.client.launch.steps.ValidationException;
import com.garvozo.ignition.client.launch.util.CRC32InputStream;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Centered container for the shared splash panel. Nothing is downloaded until start is called.
 */
class DownloadProjectPane extends JPanel {

    private static final LoggerEx LOG = VisionModule.getLogger("DownloadProjectPane");

    private final SplashPanel splash;
    private final ClientPanel clientPanel;
    private final List<LaunchStep> steps;
    /**
     * Completed normally by DownloadProject.run or exceptionally by the runner's handleError. Only
     * the first completion counts, so exactly one of the two ClientPanel callbacks fires.
     */
    private final CompletableFuture<ResourceCollection> projectCompletableFuture = new CompletableFuture<>();


    DownloadProjectPane(ClientPanel panel, ProjectInitializationParams params) {
        // Centers the splash panel horizontally and vertically within this pane.
        super(new MigLayout("ax 50%, ay 50%"));
        this.clientPanel = panel;

        splash = SplashPanelFactory.getShared().createSplashPanel();

        steps = new ArrayList<>();
        steps.add(new DownloadProject());
        // The splash panel is given the same list the runner will execute, so it can show each
        // step's description, icon and progress.
        splash.init(steps);

        add(splash);

        // Registered before start, so the callback runs on the thread that completes the future,
        // normally the ProjectDownloader thread rather than the Swing event thread.
        projectCompletableFuture.whenComplete((project, problem) -> {
            if (problem != null) {
                ErrorUtil.showError(problem);
                clientPanel.onProjectDownloadFailed(params);
            } else {
                clientPanel.onProjectDownloadFinished(project, params);
            }
        });
    }

    public void start() {
        Runnable stepRunner = new AbstractStepRunner(steps, splash) {
            @Override
            protected void handleError(LaunchStep step, Throwable ex) {
                projectCompletableFuture.completeExceptionally(ex);
            }

            @Override
            protected void stepsFinished() {
            }
        };
        // Runs the steps off the calling thread, so network and disk work do not block the caller
        // while the splash panel updates.
        new Thread(stepRunner, "ProjectDownloader").start();
    }


    /**
     * Launch step that produces the project, either from the updated cache or from a full
     * download, and publishes it through the enclosing pane's future.
     */
    private class DownloadProject extends AbstractProjectStep {

        DownloadProject() {
            super(LOG);
        }

        @Override
        public String getDescription() {
            return BundleUtil.i18n("fpmi.DownloadProject.Desc");
        }

        @Override
        protected URL getIconURL() {
            return AbstractLaunchStep.class.getResource("/images/server_to_client.png");
        }

        @Override
        public void run() throws Exception {
            ResourceCollection project = initProject(clientPanel.getLaunchContext());
            projectCompletableFuture.complete(project);
        }


        /**
         * Falls back in stages: cache plus diffs, then full download, then failure. writeCache is
         * set only when the project differs from what is on disk, so an unchanged, up-to-date
         * cache is not rewritten.
         */
        private ResourceCollection initProject(LaunchContext context) throws Exception {
            RuntimeResourceCollection cache = null;
            RuntimeResourceCollection fullProj = null;
            boolean writeCache = false;

            // LOAD THE CACHED PROJECT - USE IT WITH CAUTION
            try {
                // Any problem reading or validating the cache is only logged, and the code
                // proceeds as if there were no cache.
                cache = readProjectFromCache(context.getProjectCacheFile(), context.getProjectCacheChkFile(), context);
            } catch (Exception e) {
                // loading from cache met a problem, just load from the server
                log.error("Error loading cached project.", e);
            }
            // IF WE HAVE A PROJECT FROM CACHE, UPDATE WITH SERVER
            if (null != cache) {
                context.log("Cache file %s loaded sucessfully from cache, downloading diff...", context.getProjectCacheFile().getName());
                try {
                    // GET THE CHANGES
                    List<ResourceCollectionDiff.AbsoluteDiff> diffs = downloadDiffs(cache.getSnapshots());
                    if (null != diffs) {
                        // Totals the change operations across all diffs. For example, diffs with 3
                        // and 0 operations give 3, so they are applied and the cache is rewritten.
                        // A total of 0 means the cache is current and is used as is.
                        int changeCount = diffs.stream().mapToInt(d -> d.getChangeOperations().size()).sum();
                        if (changeCount > 0) {
                            setMessage(BundleUtil.i18n("fpmi.DownloadProject.ApplyingDiffs"));
                            // WE HAVE MODIFICATIONS
                            cache.applyChange(diffs);
                            // WRITE THE NEW CACHE
                            log.info(String.format("Cached project updated with %d changes.", changeCount));
                            writeCache = true;
                        }
                    }
                    // eiher an up to date project or a changed one
                    fullProj = cache;

                } catch (Exception e) {
                    // either an exception while downloading, or not able to properly apply diff
                    log.error("Error downloading or applying project diff, will download full project.", e);
                }
            }

            // LOADING FROM THE CACHE FAILED, GET THE FULL PROJECT
            if (null == fullProj) {
                try {
                    fullProj = downloadProject(context);
                    writeCache = true;
                } catch (ResourceCollectionInvalidException pi) {
                    //ensure we halt on project name problem
                    throw new ValidationException(BundleUtil.i18n("fpmi.LaunchHook.InvalidProjectName", context.getProjectName()));
                } catch (Exception e) {
                    log.error("Error downloading or decoding full project.", e);
                }
            }
            // CONFIRM WE HAVE A PROJECT
            if (null == fullProj) {
                // no cache, no luck with the server, arghh
                throw new ValidationException(BundleUtil.i18n("fpmi.LaunchHook.NoProject"));
            }

            if (writeCache) {
                setMessage(BundleUtil.i18n("fpmi.DownloadProject.UpdatingCache"));
                setIndeterminate(true);
                ProjectWriter.updateProjectCache(context, fullProj);
            }

            // UPDATING THE CACHE MAY HAVE MESSED WITH PROGRESS, DON'T TRUST IT
            setMessage(BundleUtil.i18n("fpmi.DownloadProject.Starting"));
            setIndeterminate(true);
            setProgress(0);

            return fullProj;
        }


        /**
         * Returns null when either the cache file or the check file is absent. A present but
         * unusable pair instead throws ValidationException, which initProject logs before
         * downloading.
         */
        private RuntimeResourceCollection readProjectFromCache(File cacheFile, File chkFile, LaunchContext context) throws Exception {
            if (cacheFile == null || !cacheFile.exists() || chkFile == null || !chkFile.exists()) {
                // no cache -> not an error
                return null;
            }
            // The whole file is buffered in a byte array whose capacity must be a positive int, so
            // empty files and files over Integer.MAX_VALUE bytes are rejected.
            if (cacheFile.length() == 0 || cacheFile.length() > Integer.MAX_VALUE) {
                throw new ValidationException(String.format("Invalid cache file length: %s, file=%s", cacheFile.length(), cacheFile));
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) cacheFile.length());
            // The CRC32 wrapper accumulates a checksum of every byte read, which is compared with
            // the check file's first long after the loop.
            CRC32InputStream input = new CRC32InputStream(new StepInputStreamWrapper(this, cacheFile));
            try (input) {
                setMessagef("DownloadProject.ReadingFromCache");
                setIndeterminate(false);
                setProgress(0);
                byte[] buf = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buf)) != -1) {
                    baos.write(buf, 0, bytesRead);
                }
            }

            long projectCrc;
            long actualChkCrc;
            long expectedChkCrc;

            // The check file holds two longs: the project CRC, then a CRC of those first 8 bytes.
            // actualChkCrc is taken after the first readLong and before the second, so it covers
            // only the first long.
            CRC32InputStream chkCrcInput = new CRC32InputStream(new FileInputStream(chkFile));
            try (DataInputStream chk = new DataInputStream(chkCrcInput)) {
                projectCrc = chk.readLong();
                actualChkCrc = chkCrcInput.getChecksum();
                expectedChkCrc = chk.readLong();
            } catch (Exception e) {
                log.debug("Error reading check file.", e);
                throw new ValidationException("Error reading project cache check file.");
            }

            if (expectedChkCrc != actualChkCrc) {
                throw new ValidationException(String.format(
                    "Check file %s checksum incorrect. Expected %X != actual %X",
                    chkFile.getPath(), expectedChkCrc, actualChkCrc));
            }

            // The cache contents are trusted only after both checks pass; a stale or corrupted
            // file throws here and the full project is downloaded instead.
            if (projectCrc != input.getChecksum()) {
                throw new ValidationException(String.format(
                    "Project file %s checksum incorrect. Expected %X != actual %X",
                    cacheFile.getPath(), projectCrc, input.getChecksum()));
            }

            context.log("Successfully read project %s from cache.", cacheFile.getName());
            setMessage(BundleUtil.i18n("fpmi.DownloadProject.DecodingCachedProject"));

            // Decodes from the in-memory bytes; the wrapper lets decoding report progress on this
            // step.
            return ProjectEncoder.get().resourceCollectionFromJson(new StepInputStreamWrapper(this, baos.toByteArray()));
        }


        /**
         * Fetches the compressed project from the gateway and checks the received byte count and
         * CRC32 against the response's Content-Length and ProjectChecksum header before decoding.
         */
        private RuntimeResourceCollection downloadProject(LaunchContext context) throws Exception {
            setMessage(BundleUtil.i18n("fpmi.DownloadProject.Downloading"));
            setIndeterminate(true);

            HttpURL gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress();
            // The project name is URL-encoded before being placed in the path, so characters such
            // as spaces or slashes cannot change the path structure.
            URI escapedUrl = new URI(
                gatewayAddress.getProtocol(),
                null,
                gatewayAddress.getAddress(),
                gatewayAddress.isSsl() ? gatewayAddress.getHttpsPort() : gatewayAddress.getHttpPort(),
                String.format("/data/vision/client/project/%s", URLEncoder.encode(context.getProjectName(), StandardCharsets.UTF_8)),
                null,
                null
            );

            log("Downloading \"%s\"...", escapedUrl.toString());
            HttpURLConnection con = (HttpURLConnection) new URL(escapedUrl.toASCIIString()).openConnection();
            con.setUseCaches(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setRequestMethod("GET");
            // Sends the gateway session cookie as a header, which the gateway uses to identify the
            // client session.
            con.setRequestProperty("X-Ignition-Session", GatewayConnectionManager.getInstance().getGatewayInterface().getCookie());
            con.connect();

            // For example, a project named "My Project" contains a space and fails the pattern, so
            // the caller reports an invalid name. A legal name with a non-200 response produces an
            // HttpResponseException with the server's code instead.
            if (con.getResponseCode() != 200) {
                // If we got a bad HTTP response, the project could have an invalid name... best to check.
                if (!context.getProjectName().matches("[A-Za-z_][A-Za-z0-9_-]*")) {
                    throw new ResourceCollectionInvalidException("Project does not have a legal name for use with Vision");
                } else {
                    throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());
                }
            }

            log("Connect successful.");

            // Content-Length counts compressed bytes as sent, which is what crc32.getByteCount
            // measures later.
            int len = con.getContentLength();
            String checksumHeader = con.getHeaderField("ProjectChecksum");
            if (checksumHeader == null) {
                log(con.getHeaderFields().toString());
                throw new ValidationException("HTTP response does not contain required \"ProjectChecksum\" header.");
            }

            long checksum;
            try {
                // The header carries the checksum as a decimal long.
                checksum = Long.parseLong(checksumHeader);
            } catch (NumberFormatException ex) {
                throw new ValidationException("HTTP \"ProjectChecksum\" header not readable. " + ex);
            }

            InputStream input = con.getInputStream();
            log("Starting download of %,d bytes", len);

            setIndeterminate(false);
            setProgress(0);

            // The CRC wrapper sits between the network stream and the gzip decoder, so the
            // checksum and byte count cover the compressed bytes, not the decoded JSON.
            CRC32InputStream crc32 = new CRC32InputStream(input);
            input = new GZIPInputStream(new StepInputStreamWrapper(this, crc32, len));

            ByteArrayOutputStream output = new ByteArrayOutputStream(len);

            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            input.close();
            output.close();

            // Catches truncated or padded transfers even when the gzip stream itself ended
            // cleanly.
            if (len != crc32.getByteCount()) {
                throw new ValidationException(String.format("Number of bytes received does not match content-length header. (%d != %d)", crc32.getByteCount(), len));
            }

            if (checksum != crc32.getChecksum()) {
                throw new ValidationException(String.format("Checksum mismatch for project download. (%X != %X)", checksum, crc32.getChecksum()));
            }

            log("Download successful");
            setMessage(BundleUtil.i18n("fpmi.DownloadProject.DecodingProject"));
            setProgress(0);

            // Decodes from the fully verified buffer, so a corrupted download is never parsed.
            return ProjectEncoder.get().resourceCollectionFromJson(
                new StepInputStreamWrapper(this, output.toByteArray())
            );
        }
    }
}
