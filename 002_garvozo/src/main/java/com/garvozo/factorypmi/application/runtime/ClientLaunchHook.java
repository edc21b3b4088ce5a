/*
 * Implements the client launch hook. setup connects to the gateway, obtains the project, builds
 * the client context and panel, and tries to log in automatically; startup later puts that panel
 * on screen. The project comes from a checksum-verified local cache brought up to date with a
 * gateway diff, or otherwise from a full gzip download whose byte count and CRC are checked, and
 * any change is written back to the cache. Login runs through an inner delegate that reads the
 * hook's deserialized launch params and client context. startup relies on the panel and launch
 * params that setup stores in fields, so setup must run first.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchHook;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.steps.HttpResponseException;
import com.garvozo.ignition.client.launch.steps.StepInputStreamWrapper;
import com.garvozo.ignition.client.launch.steps.ValidationException;
import com.garvozo.ignition.client.launch.util.CRC32InputStream;
import com.garvozo.ignition.client.util.ClientLoggingSystem;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.user.ADSSOAuthChallenge;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthChallenge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class ClientLaunchHook implements LaunchHook {

    protected LaunchContext launchContext;
    /**
     * Stays null unless the launch user object deserializes into params; both the login delegate
     * and startup accept null here.
     */
    protected ProjectInitializationParams launchParams;
    /**
     * Created in setup once the project is known; the inner login delegate reads login properties
     * from it.
     */
    protected ClientContextImpl clientContext;

    static {
        ApplicationScope.init(4);
    }

    Logger log = Logger.getLogger(getClass());

    /**
     * Built at the end of setup and shown by startup.
     */
    private ClientPanel panel;

    public void staticSetup() {
        IgnitionLookAndFeel.init();
    }


    /**
     * Initialize the application and connect to the gateway, but don't display the desktop.
     */
    public void setup(final LaunchStep step, LaunchContext context) throws Exception {
        this.launchContext = context;

        // Logging is initialized first so that every later launch step can log.
        ClientLoggingSystem.init();

        ImageLoader.setCacheDir(context.getGwCacheDir());

        // These JDK HttpURLConnection settings keep connections alive and pool up to the given
        // number per host; they are set before any gateway or download connection is opened.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "12");

        BundleUtil.get().addCommonBundle("common");
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addBundle("fpmi", ClientLaunchHook.class.getClassLoader(), "fpmi_client");
        BundleUtil.get().addReplacement("FACTORYPMI", BundleUtil.get().getString("fpmi.FactoryPMI.Name"));
        log.info(BundleUtil.get().getPlatformName() + " " + BundleUtil.get().getClientName() +
                " v" + BundleUtil.get().getPlatformVersionString());

        FPMISystem.setMode(FPMISystem.Mode.RUNTIME);

        step.setMessage(BundleUtil.get().getString("fpmi.LaunchHook.ScriptInit"));
        // Script initialization is started asynchronously with a pylib directory under the gateway
        // cache dir, so it can run while the rest of setup continues.
        ScriptManager.asynchInit(context.getGwCacheDir() + File.separator + "pylib");


        UIManager.put("Tree.collapsedIcon", getInternalIcon("tree_plus.png"));
        UIManager.put("Tree.expandedIcon", getInternalIcon("tree_minus.png"));

        UIManager.put("FileChooser.viewMenuLabelText", "View");
        UIManager.put("FileChooser.refreshActionLabelText", "Refresh");
        UIManager.put("FileChooser.newFolderActionLabelText", "New Folder");
        UIManager.put("FileChooser.listViewActionLabelText", "List");
        UIManager.put("FileChooser.detailsViewActionLabelText", "Details");

        // The connection manager is static, so a launch into a JVM that is already connected is
        // rejected instead of opening a second connection.
        if (GatewayConnectionManager.isInitialized() && GatewayConnectionManager.getInstance().isConnected()) {
            throw new ValidationException("Gateway Connection Manager already connected.");
        } else {
            step.setMessage(BundleUtil.get().getString("fpmi.LaunchHook.Connecting"));

            List<HttpURL> urls = GatewayConnectionManager.toHttpURLList(launchContext.getGatewayAddresses());
            GatewayConnectionManager.setConnection(new ClientGatewayConnection(launchContext));
            // The manager is installed with a ClientGatewayConnection here; startup later casts
            // the instance back to that type.
            GatewayConnectionManager.getInstance().connect(urls);
            // connect can return without a working link, so the state is checked and the manager
            // disconnected before failing the launch.
            if (!GatewayConnectionManager.getInstance().isConnectionUp()) {
                GatewayConnectionManager.getInstance().disconnect();
                throw new ValidationException("Unable to communicate with gateway.");
            }
        }

        // Must come after connecting, because initProject asks the gateway interface for a project
        // diff.
        final Project project = initProject(step, context);

        step.setMessage(BundleUtil.get().getString("fpmi.LaunchHook.Starting"));

        clientContext = new ClientContextImpl(launchContext, project);
        // The localization manager loads its translation database and is attached to the context
        // before it starts listening for notifications.
        ClientLocalizationManagerImpl lmgr = new ClientLocalizationManagerImpl(clientContext);
        lmgr.loadTranslationDatabase(launchContext.getTranslationDBLocation());
        clientContext.setLocalizationManager(lmgr);
        lmgr.initNotificationListener();

        ClientProgressManager.getInstance().startup();

        // Locales are requested from the gateway after the localization manager is in place;
        // failures there are only logged.
        initI18N();

        clientContext.loadModules(GatewayConnectionManager.getInstance().getGatewayInterface().getModules());

        panel = new ClientPanel(launchContext, clientContext);

        // The launch's user object may be a serialized `ProjectInitializationParams`, which can carry
        // an auth challenge used to log in automatically.
        if (context.getUserObject() != null) {
            try {
                // Any deserialization failure, including a wrong class in the cast, is logged and
                // leaves launchParams null, so the launch falls back to the standard login path.
                ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(context.getUserObject()));
                launchParams = (ProjectInitializationParams) input.readObject();
            } catch (Exception ex) {
                log.error("Error deserializing launch params, will start standard launch.", ex);
            }
        }

        // The delegate is built after launchParams is assigned because it reads that field from
        // this hook when authenticating.
        AutoLoginDelegate autoLoginHelper = createLoginDelegate(launchContext, project);
        autoLoginHelper.authenticate();
    }

    protected AutoLoginDelegate createLoginDelegate(LaunchContext launchContext, Project project) {
        return new AutoLoginDelegate(launchContext, project);
    }

    /**
     * Inner class, so it reads launchParams and clientContext from the enclosing hook; its own
     * launchContext field hides the hook's field of the same name.
     */
    public class AutoLoginDelegate {

        LaunchContext launchContext;
        Project project;

        public AutoLoginDelegate(LaunchContext launch, Project project) {
            this.launchContext = launch;
            this.project = project;
        }

        /**
         * Tries each login source in a fixed order and stops at the first success: mobile SSO
         * attributes, then launch params, then login-properties auto-login, then AD SSO.
         * Auto-login is decisive: when enabled, its result is returned and AD SSO is never tried.
         * Returns false when no source applies or all tried ones fail.
         */
        public boolean authenticate() {
            if (isMobileSsoLogin()) {
                String ssoUsername = (String) launchContext.getAttribute("sso-username");
                String ssoPassword = (String) launchContext.getAttribute("sso-password");
                if (loginMobileSso(ssoUsername, ssoPassword)) {
                    return true;
                }
            }
            if (isLaunchParamLogin() && loginLaunchParams()) {
                return true;
            }
            if (isPropsAutoLogin()) {
                return autoLoginPropsLogin();
            }
            if (isAdSsoLogin() && loginAdSso()) {
                return true;
            }

            return false;
        }

        protected boolean isAdSsoLogin() {
            // AD SSO is only considered on Windows and only when the project's login properties
            // enable it.
            return isOSWindows() && clientContext.getLoginProps().isADSSOEnabled();
        }

        protected boolean isOSWindows() {
            return SystemUtils.IS_OS_WINDOWS;
        }

        /**
         * Requires both the sso-username and sso-password attributes; if either is missing, mobile
         * SSO is skipped.
         */
        protected boolean isMobileSsoLogin() {
            if (launchContext != null) {
                String ssoUsername = (String) launchContext.getAttribute("sso-username");
                String ssoPassword = (String) launchContext.getAttribute("sso-password");
                return (ssoUsername != null && ssoPassword != null);
            }
            return false;
        }

        protected boolean isLaunchParamLogin() {
            return launchParams != null
                && launchParams.getAuthChallenge() != null;
        }

        protected boolean isPropsAutoLogin() {
            return clientContext.getLoginProps().isAutoLogin();
        }

        /**
         * Logs in with the auth challenge carried by the deserialized launch params. A
         * GatewayException with error code 318 also shows its cause to the user; every failure
         * returns false so the next source is tried.
         */
        protected boolean loginLaunchParams() {
            try {
                GatewayConnectionManager.getInstance()
                    .login(project.getName(), launchParams.getAuthChallenge());
                return true;
            } catch (GatewayException ex) {
                if (ex.getErrorCode() == 318)
                    ErrorUtil.showError(ex.getCause());
                log.error("Retarget login failed.", ex);
                return false;
            }
        }

        protected boolean loginMobileSso(String ssoUsername, String ssoPassword) {
            try {
                GatewayConnectionManager.getInstance()
                    .login(project.getName(), new BasicAuthChallenge(ssoUsername, ssoPassword));
                return true;
            } catch (GatewayException ex) {
                log.error("SSO login failed.", ex);
                return false;
            }
        }

        /**
         * Builds a basic challenge from the auto-login username and password in the login
         * properties; a gateway rejection is logged and returns false.
         */
        protected boolean autoLoginPropsLogin() {
            try {
                AuthChallenge challenge = new BasicAuthChallenge(
                    clientContext.getLoginProps().getAutoLoginUsername(),
                    clientContext.getLoginProps().getAutoLoginPassword());

                GatewayConnectionManager.getInstance()
                    .login(project.getName(), challenge);
                return true;
            } catch (GatewayException ex) {
                log.error("Auto login failed.", ex);
                return false;
            }
        }

        /**
         * Fetching the Windows user and domain may fail outright, which is logged at debug level
         * and treated as no SSO. A blank username or domain also returns false without contacting
         * the gateway; only a failed gateway login is logged as an error.
         */
        protected boolean loginAdSso() {
            try {
                final Pair<String, String> ad;
                try {
                    ad = ADSSOAuthChallenge.getSSOUsernameAndDomain();
                } catch (Exception ex) {
                    log.debug("Unable to find AD credentials", ex);
                    return false;
                }

                final String ssoUsername = ad.getLeft();
                final String ssoDomain = ad.getRight();
                if (StringUtils.isNotBlank(ssoDomain) && StringUtils.isNotBlank(ssoUsername)) {
                    AuthChallenge challenge = new ADSSOAuthChallenge(ssoUsername, ssoDomain);
                    GatewayConnectionManager.getInstance().login(project.getName(), challenge);
                    return true;
                } else {
                    return false;
                }
            } catch (GatewayException ex) {
                error("AD SSO login failed.", ex);
                return false;
            }
        }

        protected void debug(String message, Exception e) {
            log.debug(message, e);
        }

        protected void error(String message, Exception e) {
            log.error(message, e);
        }
    }


    /**
     * Shows the client panel and starts it with the launch params, if any.
     */
    public void startup() throws Exception {
        // Relies on setup having built the panel; the panel becomes the parent's content before
        // the connection is given a reference to it.
        launchContext.getParent().setContent(launchContext, panel);
        ((ClientGatewayConnection) GatewayConnectionManager.getInstance()).setClientPanel(panel);
        panel.startup(launchParams);
    }


    /**
     * Loads an icon bundled on the classpath under /images; returns null when the resource is
     * missing.
     */
    private ImageIcon getInternalIcon(String name) {
        URL path = getClass().getResource("/images/" + name);
        if (path != null) return new ImageIcon(path);
        else return null;
    }


    /**
     * Adds the locales the gateway reports for the client scope to the bundle system. A gateway
     * error is logged and the client keeps its default locale set; a null result adds nothing.
     */
    protected void initI18N() {
        try {
            @SuppressWarnings("unchecked")
            List<Locale> locales = (List<Locale>) GatewayConnectionManager
                .getInstance()
                .getGatewayInterface()
                .invoke("I18N.getAvailableLocales", new Serializable[]{ApplicationScope.CLIENT});

            if (locales != null)
                BundleUtil.get().addSupportedLocales(locales);

        } catch (GatewayException e) {
            log.error("Unable to retrieve available locales from gateway.", e);
        }
    }


    /**
     * Returns null if the cache contains no data, throws if cache contents are invalid.
     *
     * @throws Exception on error, including when there is bad cache data.
     */
    protected RuntimeProject loadVerifiedCacheProject(File cacheFile, File chkFile,
                                                      LaunchStep step, LaunchContext context) throws Exception {
        // A missing cache or check file simply means there is no cache (null), while an empty file
        // or one over Integer.MAX_VALUE bytes counts as corrupt, because the whole file is
        // buffered in a ByteArrayOutputStream sized by an int.
        if (cacheFile == null || !cacheFile.exists() || chkFile == null || !chkFile.exists()) {
            return null;
        } else if (cacheFile.length() == 0 || cacheFile.length() > Integer.MAX_VALUE) {
            throw new ValidationException(String.format("Invalid cache file length: %s, file=%s", cacheFile.length(), cacheFile));
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) cacheFile.length());
        // The cache file is read through a CRC wrapper so its checksum is known once the copy loop
        // ends; the step wrapper drives the progress bar.
        CRC32InputStream input = new CRC32InputStream(new StepInputStreamWrapper(step, cacheFile));
        try {
            step.setMessagef("ProjectStep.ReadingFromCache");
            step.setIndeterminate(false);
            step.setProgress(0);

            byte[] buf = new byte[8192];

            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                baos.write(buf, 0, bytesRead);
            }
        } finally {
            input.close();
        }

        // The check file holds two longs: the expected CRC of the project file, then a CRC of that
        // first value.
        CRC32InputStream chkCrcInput = new CRC32InputStream(new FileInputStream(chkFile));
        DataInputStream chk = new DataInputStream(chkCrcInput);

        long projectCrc;
        long actualChkCrc;
        long expectedChkCrc;
        try {
            projectCrc = chk.readLong();

            // The checksum is taken between the two reads, so it covers only the bytes read so
            // far, the stored project CRC, and not the trailing value it is compared with.
            actualChkCrc = chkCrcInput.getChecksum();
            expectedChkCrc = chk.readLong();
        } catch (Exception e) {
            log.debug("Error reading check file.", e);
            // Any read error, such as a truncated check file, is reported as invalid cache data,
            // which initProject logs before falling back to a download.
            throw new ValidationException("Error reading project cache check file.");
        } finally {
            chk.close();
        }

        if (expectedChkCrc != actualChkCrc) {
            throw new ValidationException(String.format("Check file %s checksum incorrect. Expected %X != actual %X",
                    chkFile.getPath(),
                    expectedChkCrc,
                    actualChkCrc));
        }

        // Only a check file that verifies itself is trusted to judge the project file; both must
        // match before the cached bytes are decoded.
        if (projectCrc != input.getChecksum()) {
            throw new ValidationException(String.format("Project file %s checksum incorrect. Expected %X != actual %X",
                    cacheFile.getPath(),
                    projectCrc,
                    input.getChecksum()));
        }

        context.log("Successfully read project %s from cache.", cacheFile.getName());
        step.setMessage(BundleUtil.get().getStringLenient("fpmi.LaunchHook.DecodingCachedProject"));
        // Decoding runs from the in-memory copy, so the cache file is already closed at this
        // point.
        return RuntimeProjectJsonSerializer.fromJson(new StepInputStreamWrapper(step, baos.toByteArray()));
    }

    /**
     * Downloads the whole project over HTTP. attempt 0 shows the plain messages, while a higher
     * number is shown in attempt-numbered messages.
     */
    private RuntimeProject downloadProject(LaunchStep step, LaunchContext context, int attempt) throws Exception {
        step.setIndeterminate(true);
        if (attempt < 1)
            step.setMessagef("DownloadProjectStep.Connecting");
        else
            step.setMessagef("DownloadProjectStep.ConnectingAttempt", attempt);

        final GatewayAddress gatewayAddress = context.getGatewayAddress();

        // Build through URI and URL so that characters are escaped properly
        URI escapedUrl = new URI(gatewayAddress.getProtocol(),
                null,
                gatewayAddress.getAddress(),
                gatewayAddress.getPort(),
                String.format("/system/project/%s/%s",
                        context.getScopeCode(),
                        URLEncoder.encode(context.getProjectName(), StandardCharsets.UTF_8.name())),
                null, null);


        step.log("Downloading \"%s\"...", escapedUrl.toString());

        HttpURLConnection con = (HttpURLConnection) new URL(escapedUrl.toASCIIString()).openConnection();
        con.setUseCaches(false);
        // Connecting may take up to 15 seconds and each read may block for up to 60 seconds before
        // the download fails.
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setRequestMethod("GET");
        con.connect();

        if (con.getResponseCode() != 200) {

            if (!context.getProjectName().matches("[A-Za-z_][A-Za-z0-9_]*"))
                throw new ProjectInvalidException("Project does not have a legal name for use with Vision");
            throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());
        } else {
            step.log("Connect successful.");
        }

        int len = con.getContentLength();

        String checksumHeader = con.getHeaderField("ProjectChecksum");
        if (checksumHeader == null) {
            step.log(con.getHeaderFields().toString());
            throw new ValidationException("HTTP response does not contain required \"ProjectChecksum\" header.");
        }

        long checksum;

        try {
            // The header must be a decimal long; anything else fails validation before the body is
            // read.
            checksum = Long.parseLong(checksumHeader);
        } catch (NumberFormatException ex) {
            throw new ValidationException("HTTP \"ProjectChecksum\" header not readable. " + ex.toString());
        }

        InputStream input = con.getInputStream();

        step.log("Starting download of %,d bytes", len);


        step.setIndeterminate(false);
        step.setProgress(0);
        if (attempt < 1)
            step.setMessagef("DownloadProjectStep.Downloading");
        else
            step.setMessagef("DownloadProjectStep.DownloadingAttempt", attempt);

        // Checksum the raw stream before gzip decoding, not after
        CRC32InputStream crc32 = new CRC32InputStream(input);

        // The byte count passed to the step wrapper is the content length, which scales the
        // progress bar.
        input = new GZIPInputStream(new StepInputStreamWrapper(step, crc32, len));

        ByteArrayOutputStream output = new ByteArrayOutputStream(len);
        byte[] buf = new byte[1024];

        int bytesRead;
        while ((bytesRead = input.read(buf)) != -1) {
            output.write(buf, 0, bytesRead);
        }

        input.close();
        output.close();

        // Both checks use the counters of the raw stream, so the content length and the header
        // checksum describe the compressed bytes as sent by the gateway.
        if (len != crc32.getByteCount()) {
            throw new ValidationException(String.format("Number of bytes received does not match content-length header. (%d != %d)", crc32.getByteCount(), len));
        } else if (checksum != crc32.getChecksum()) {
            throw new ValidationException(String.format("Checksum mismatch for project download. (%X != %X)", checksum, crc32.getChecksum()));
        }

        step.log("Download successful");
        step.setMessage(BundleUtil.get().getString("fpmi.LaunchHook.DecodingProject"));

        // The unzipped JSON is decoded only after both checks pass.
        return RuntimeProjectJsonSerializer.fromJson(new StepInputStreamWrapper(step, output.toByteArray()));
    }


    /**
     * Loads the project from the local cache, if there is one, and applies the gateway's diff to it.
     * If that fails, the full project is downloaded. The cache is rewritten whenever the project changed.
     */
    private Project initProject(LaunchStep startupStep, LaunchContext context) throws Exception {
        RuntimeProject cache = null;
        RuntimeProject fullProj = null;
        boolean writeCache = false;

        // Always try to load an available cache file; errors are only logged
        try {
            // Any failure while loading the cache is only logged; cache stays null and the code
            // falls through to a full download.
            cache = loadVerifiedCacheProject(context.getProjectCacheFile(), context.getProjectCacheChkFile(), startupStep, context);
        } catch (Exception e) {
            log.error("Error loading cached project.", e);
        }

        if (cache != null) {
            context.log("Cache file %s loaded sucessfully from cache, downloading diff...", context.getProjectCacheFile().getName());
            ProjectDiff diff = null;
            try {
                // The gateway compares the cache's effective snapshot with the current project and
                // returns the changes to apply.
                diff = GatewayConnectionManager.getInstance().getGatewayInterface().getProjectDiff(cache.getEffectiveSnapshot());
                if (diff == null || diff.getChangeOperations().isEmpty()) {
                    // still use the cache, but don't write to disk again.
                    fullProj = cache;
                } else {
                    // There's a cache and a successful diff; set the 'full' project!
                    cache.applyChange(Collections.singletonList(diff));
                    log.info(String.format("Cached project updated with %d changes.", diff.getChangeOperations().size()));
                    writeCache = true;
                    fullProj = cache;
                }
            } catch (Exception e) {
                log.error("Error downloading or applying project diff, will download full project.", e);
            }
        }

        // Reached with no project when there was no usable cache, or when the diff request or
        // applying it failed.
        if (fullProj == null) {
            // Now try to download full project
            try {
                fullProj = downloadProject(startupStep, context, 0);
                writeCache = true;
            } catch (ProjectInvalidException pi) {
                throw new ValidationException(BundleUtil.get().getString("fpmi.LaunchHook.InvalidProjectName", context.getProjectName()));
            } catch (Exception e) {
                // Other download errors are logged and lead to the NoProject launch error below.
                log.error("Error downloading or decoding full project.", e);
            }
        }

        if (fullProj != null) {
            // Downloading or loading from the cache was successful, we have the project
            if (writeCache) ProjectWriter.updateProjectCache(context, fullProj);
            return fullProj;
        }

        // No project could be obtained; fail the launch.
        throw new ValidationException(BundleUtil.get().getString("fpmi.LaunchHook.NoProject"));
    }

    private boolean empty(byte[] arr) {
        return arr == null || arr.length == 0;
    }
}
