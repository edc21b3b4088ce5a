/*
 * Client-side scripting functions mounted under system.util, each delegating to the app passed to
 * the constructor, to the GatewayConnectionManager singleton, or to the app's localization
 * manager. Flag, edition, timeout and locale functions read or change client state directly. exit
 * shuts down the app and the gateway session before stopping the JVM. invokeLater defers Python
 * calls onto the Swing event thread, with the delayed form chaining into the immediate one.
 * retarget serializes ProjectInitializationParams, records a retarget counter and the first
 * originating license in the launch context, resolves gateway addresses, then queues a Restarter
 * that asks the launch parent to restart the client.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.runtime.ProjectInitializationParams;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
@PythonBuiltinLib(mountPath = "system.util", scope = "C")
public class ClientSystemUtilities {

    protected static final Logger log = LoggerFactory.getLogger(SystemUtilities.class);

    /**
     * The flags are distinct powers of two, so getSystemFlags can OR them into one int; for
     * example, a full-screen Web Start client over https yields 0x4|0x8|0x20|0x40 = 0x6C (108).
     */
    public static final int DESIGNER_FLAG   = 0x1;
    public static final int PREVIEW_FLAG    = 0x2;
    public static final int CLIENT_FLAG     = 0x4;
    public static final int WEBSTART_FLAG   = 0x8;
    public static final int APPLET_FLAG     = 0x10;
    public static final int FULLSCREEN_FLAG = 0x20;
    public static final int SSL_FLAG        = 0x40;
    public static final int MOBILE_FLAG     = 0x80;

    /**
     * Fetched once in the constructor from the app's adapter context; both invokeLater forms run
     * Python functions through it.
     */
    ScriptManager scriptManager;
    FPMIApp app;


    static {
        // Registers this class's resource bundle under its simple name once, when the class loads,
        // locating it by turning the qualified class name into a path with dots replaced by
        // slashes.
        BundleUtil.get().addBundle(ClientSystemUtilities.class.getSimpleName(),
                ClientSystemUtilities.class.getClassLoader(),
                ClientSystemUtilities.class.getName().replace('.', '/'));
    }

    @NoHint
    public ClientSystemUtilities(FPMIApp app) {
        this.app = app;
        // Requires the app to already have an adapter context, since the script manager is cached
        // here rather than looked up per call.
        scriptManager = app.getAdapterContext().getScriptManager();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public int getSystemFlags() {
        // Design mode gives DESIGNER and preview gives DESIGNER|PREVIEW. Runtime gives CLIENT plus
        // launch-flavor, full-screen and mobile bits. SSL is checked in every mode.
        int flags = 0;

        FPMISystem.Mode mode = FPMISystem.getMode();
        if ((mode == FPMISystem.Mode.DESIGN) || (mode == FPMISystem.Mode.PREVIEW)){
            flags |= DESIGNER_FLAG;
            if (mode == FPMISystem.Mode.PREVIEW){
                flags |= PREVIEW_FLAG;
            }
        }

        if (mode == FPMISystem.Mode.RUNTIME){
            flags |= CLIENT_FLAG;
            LaunchParent.LaunchFlavor flavor = app.getLaunchContext().getParent().getLaunchFlavor();
            // Only windowed or full-screen Web Start and applet flavors are accepted; any other
            // flavor throws a RuntimeException, so a new flavor needs a case here.
            switch (flavor){
                case JWS_WINDOWED:
                case JWS_FULLSCREEN:
                    flags |= WEBSTART_FLAG;
                    break;
                case APPLET:
                    flags |= APPLET_FLAG;
                    break;
                default:
                    throw new RuntimeException("Received unknown launch flavor " + flavor);
            }

            // The property must equal "true" exactly; when it is missing, the null value simply
            // fails the equals check.
            if ("true".equals(System.getProperty("ignition.fullscreen"))){
                flags |= FULLSCREEN_FLAG;
            }

            if (FPMISystem.isMobile()){
                flags |= MOBILE_FLAG;
            }
        }

        // The scheme comparison is case-sensitive, so only a lowercase "https" sets SSL_FLAG.
        if (GatewayConnectionManager.getInstance().getScheme().equals("https")){
            flags |= SSL_FLAG;
        }

        return flags;
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public String getEdition() {
        // Reads the "edition" detail of the module license for "com.garvozo.vision", returning
        // null when there is no license state or no module license.
        LicenseState state = app.getAdapterContext().getLicenseState("com.garvozo.vision");

        if (state != null && state.getModuleLicense() != null) {
            return state.getModuleLicense().getLicenseDetail("edition");
        }

        return null;
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static int getConnectTimeout() {
        // The timeout accessors are static and act on the singleton, so they change the connection
        // for the whole client, not per instance; the read timeout maps to the socket timeout.
        return GatewayConnectionManager.getInstance().getConnectTimeout();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static void setConnectTimeout(@ScriptArg("connectTimeout") int connectTimeout) {
        GatewayConnectionManager.getInstance().setConnectTimeout(connectTimeout);
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static int getReadTimeout() {
        return GatewayConnectionManager.getInstance().getSocketTimeout();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static void setReadTimeout(@ScriptArg("readTimeout") int readTimeout) {
        GatewayConnectionManager.getInstance().setSocketTimeout(readTimeout);
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static void setConnectionMode(@ScriptArg("mode") int mode) {
        // Only modes 1, 2 and 3 reach the connection manager; any other value raises a Python
        // ValueError whose translated message includes the rejected mode.
        switch(mode){
            case 1:
            case 2:
            case 3:
                GatewayConnectionManager.getInstance().setConnectionMode(mode);
                break;
            default:
                throw Py.ValueError(TranslationUtils._t("ClientSystemUtilities.Error.UnknownConnectionMode", mode));
        }
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static int getConnectionMode() {
        return GatewayConnectionManager.getInstance().getConnectionMode();
    }


    @NoHint
    public void exit(){
        // Same as exit(false), so the app may still veto the shutdown.
        exit(false);
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public void exit(@ScriptArg(value = "force", optional = true) boolean force){
        // Outside runtime (designer or preview) exit only shows an error dialog. In runtime
        // without force, a false shutdownAllowed() makes the call do nothing.
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME){
            if (force || app.shutdownAllowed()) {
                // Order matters: the app shuts down first, then the gateway session is logged out,
                // and System.exit(0) comes last because nothing after it runs.
                app.shutdown(true);
                GatewayConnectionManager.getInstance().logout();
                System.exit(0);
            }
        }
        else {
            ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Exit"));
        }
   }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public long getInactivitySeconds(){
        // Anything under one second, including a negative difference, returns 0. Otherwise integer
        // division truncates, so 2,999 ms gives 2.
        long millis = System.currentTimeMillis() - app.getLastActivity();
        if (millis < 1000L) {
            return 0L;
        }
        else {
            return (millis / 1000L);       // convert millis to seconds
        }
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public String getLocale(){
        return app.getLocalizationManager().getCurrentLocale().toString();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public Collection<String> getAvailableLocales(){
        // Collections2.transform returns a lazy view, so each Locale is converted to its toString
        // form (such as en_US) when the collection is read.
        return Collections2.transform(app.getLocalizationManager().getAvailableLocales(), new Function<Locale, String>() {
            public String apply(Locale input) {
                return input.toString();
            }
        });
    }

    @NoHint
    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public Collection<String> getAvailableTerms(){
        return app.getLocalizationManager().getAvailableKeys();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public void setLocale(@ScriptArg("locale") String locale){
        // LocaleUtils.toLocale returns null for a null string, leaving the current locale
        // unchanged, and throws IllegalArgumentException for a malformed one.
        Locale l = LocaleUtils.toLocale(locale);
        if (l != null) {
            app.getLocalizationManager().setCurrentLocale(l);
        }
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public String translate(@ScriptArg("term") String term){
        return app.getLocalizationManager().getString(term);
    }
   
    @NoHint
    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public String translate(@ScriptArg("term") String term,
                            @ScriptArg("locale") String locale,
                            @ScriptArg("strict") Boolean strict){
        // A null or blank locale falls back to the client's current locale. The strict flag is
        // unboxed, so passing None for it throws NullPointerException.
        Locale l = StringUtils.isBlank(locale) ? app.getLocalizationManager().getCurrentLocale() :
                LocaleUtils.toLocale(locale);
        
        return strict ? app.getLocalizationManager().getStrict(l, term)
                : app.getLocalizationManager().get(l, term);
    }

    @NoHint
    public void modifyTranslation(@ScriptArg("term") String term,
                                  @ScriptArg("translation") String translation) {
        // A null locale makes the three-argument form use the current locale.
        modifyTranslation(term, translation, null);
    }

    /**
     * Saves a new translation for a localization term. If no locale is specified, the current locale for
     * this client is used.
     *
     * @param term the term to modify
     * @param translation the new translation
     * @param locale a locale string, or null for the current locale
     */
    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public void modifyTranslation(@ScriptArg("term") String term,
                                  @ScriptArg("translation") String translation,
                                  @ScriptArg(value = "locale", optional = true) String locale){

        try {
            // Any failure, from a malformed locale string to the gateway call, is caught and shown
            // as an error dialog. The change is stored only through the gateway's
            // Localization.storeDiff call, not locally.
            Locale l = StringUtils.isBlank(locale) ? app.getLocalizationManager().getCurrentLocale() :
                    LocaleUtils.toLocale(locale);

            // The change is sent to the gateway as a translation package diff
            TranslationPackageDiff diff = new TranslationPackageDiff();
            diff.addTranslation(term, l, translation);

            GatewayConnectionManager.getInstance().getGatewayInterface()
                    .invoke("Localization.storeDiff", new Serializable[]{diff});

        }
        catch (Exception e) {
            ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Save.Translation"), e);
        }
    }

    @NoHint
    public void invokeLater(final PyObject fun){
        // Queues the call on the AWT event thread with no arguments. Exceptions from the Python
        // function are shown as a dialog instead of propagating on the event thread.
        EventQueue.invokeLater(new Runnable(){
            public void run() {
                try {
                    scriptManager.runFunction(fun, new PyObject[0]);
                }
                catch (Exception e) {
                    ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.InvokeLater"), e);
                }
            }
        });
    }


    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public synchronized void invokeLater(@ScriptArg("function") final PyObject fun,
                                         @ScriptArg(value="delay", optional = true) final int time) {

        // A delay of zero or less behaves exactly like the immediate form. Otherwise EDTUtil waits
        // the delay and then calls the immediate form, which queues the function once more on the
        // event queue.
        if (time <= 0){
            invokeLater(fun);
        }
        else {
            EDTUtil.invokeLater(new Runnable() {
                public void run() {
                    invokeLater(fun);
                }
            }, time);
        }
    }

	@SuppressWarnings("unused")
	@ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
	@NoHint
    @Deprecated
    public PyObject invokeGateway(@ScriptArg("function") String function, @ScriptArg("args") PyObject ... args) throws GatewayException {
        log.error(TranslationUtils._t("ClientSystemUtilities.Error.Deprecated"));
        return null;
    }


    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static String getGatewayAddress(){
        // Returns the connection manager's web URL string as is.
        return GatewayConnectionManager.getInstance().getGatewayWebURL();
    }

    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public static String getClientId() {
        String cookie = GatewayConnectionManager.getInstance().getGatewayInterface().getCookie();

        // Without a session cookie (null or empty) there is no client id. Otherwise the id is the
        // hex form of the cookie's String.hashCode, so it is derived from a 32-bit int.
        if (cookie == null || cookie.equals("")) {
            return null;
        }

        return HexUtils.toHexString(cookie.hashCode());
    }

    @NoHint
    public void retarget(String projectName){
        // The shorter overloads pass null for the missing trailing arguments: all known addresses
        // of the current gateway, no extra parameters, and no startup windows.
        retarget(projectName, null, null, null);
    }
    
    
    @NoHint
    public void retarget(String projectName, String gatewayAddr){
        retarget(projectName, gatewayAddr, null, null);
    }
    
    @NoHint
    public void retarget(String projectName, String gatewayAddr, PyDictionary params){
        retarget(projectName, gatewayAddr, params, null);
    }


    @ScriptFunction(docBundlePrefix = "ClientSystemUtilities")
    public void retarget(@ScriptArg("projectName") String projectName,
                         @ScriptArg(value="gatewayAddress", optional = true) String gatewayAddr,
                         @ScriptArg(value="params", optional = true) PyDictionary params,
                         @ScriptArg(value="startupWindows", optional = true) String[] startupWindows){

        // The session is checked before the mode, so an invalid session reports its own error even
        // in the designer.
        if (!GatewayConnectionManager.getInstance().isSessionValid()){
            ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Regarget.InvalidSession"));
            return;
        }

        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME){

            // Python keys are turned into map keys with str(). If two keys stringify alike, the
            // one later in the keys list wins.
            Map<String, PyObject> paramMap = new HashMap<String, PyObject>();

            if (params != null){
                PyList keys = params.keys();
                for (int i=0; i < keys.__len__(); i++){
                    PyObject key = keys.__finditem__(i);
                    String name = key.toString();
                    PyObject obj = params.get(key);
                    paramMap.put(name, obj);
                }
            }

            // These reserved entries are written after the caller's parameters, so they overwrite
            // any caller keys of the same name. They carry the current project name and full
            // gateway address to the new project.
            paramMap.put("_RETARGET_FROM_PROJECT", Py.newStringOrUnicode(app.getAdapterContext().getProject().getName()));
            paramMap.put("_RETARGET_FROM_GATEWAY", Py.newStringOrUnicode(GatewayConnectionManager.getInstance().getGatewayAddress().toStringFull()));

            ProjectInitializationParams projParams = new ProjectInitializationParams();
            // The current username and auth challenge are copied from the connection manager,
            // together with the caller's startup windows and the app's touchscreen mode.
            projParams.setUsername(GatewayConnectionManager.getInstance().getUsername());
            projParams.setAuthChallenge(GatewayConnectionManager.getInstance().getAuthChallenge());
            projParams.setGlobalScriptingParams(paramMap);
            projParams.setStartupWindows(startupWindows);
            projParams.setTouchscreen(app.isTouchscreenMode());

            // The parameters travel to the restart as Java-serialized bytes. A serialization
            // failure shows a dialog and returns before the launch context is touched.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(projParams);
                oos.close();
            } catch (Exception ex){
                ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Serialize.Parameter"), ex);
                return;
            }


            // The first call finds no attribute and gets 0. Each call reaching this point stores
            // count+1; for example, a third retarget reads 2 and stores 3.
            Integer retargetCount = (Integer) app.getLaunchContext().getAttribute("retarget-count", 0);
            app.getLaunchContext().setAttribute("retarget-count", retargetCount + 1);

            // The originating license is only recorded on the first retarget
            if (retargetCount.intValue() == 0) {
                LicenseState lic = app.getAdapterContext().getLicenseState("com.garvozo.vision");

                // A license that cannot be Base64-encoded only shows a dialog, and the retarget
                // continues without an originating-license attribute.
                if (lic != null) {
                    try {
                        String originatingLicenseString = Base64.encodeObject(lic);
                        app.getLaunchContext().setAttribute("originating-license", originatingLicenseString);
                    }
                    catch (IOException io) {
                        ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Serialize.License"), io);
                    }
                }
            }

            List<GatewayAddress> addresses;

            // With no address, the current gateway's full address list is reused. Otherwise
            // exactly one parsed address is used, and a parse failure shows a dialog and aborts.
            if (gatewayAddr == null){
                List<HttpURL> https = GatewayConnectionManager.getInstance().getAllAddresses();
                addresses = GatewayConnectionManager.toGatewayAddressList(https);
            }
            else {
                addresses = new ArrayList<GatewayAddress>(1);
                try {
                    addresses.add(GatewayAddress.parse(gatewayAddr));
                }
                catch (IllegalArgumentException ex){
                    ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Parse.Address", gatewayAddr), ex);
                    return;
                }
            }
            
            // The restart is queued on the event thread rather than run inline, so this method
            // returns before the client restarts.
            EventQueue.invokeLater(new Restarter(addresses, projectName, baos.toByteArray()));
        }
        else {
            // Retargeting is refused in designer and preview modes.
            ErrorUtil.showError(TranslationUtils._t("ClientSystemUtilities.Error.Retarget.Designer"));
        }
    }

    /**
     * Restarts the client through the launch parent against the given gateway addresses and project.
     */
    private class Restarter implements Runnable {

        /**
         * Captured at queue time, so later changes in retarget have no effect on the restart.
         */
        List<GatewayAddress> addresses;
        String projectName;
        byte[] params;

        public Restarter(List<GatewayAddress> addresses, String projectName, byte[] params) {
            this.addresses = addresses;
            this.projectName = projectName;
            this.params = params;
        }

        public void run() {
            // Passes the fixed scope "C" along with the addresses, project name and serialized
            // parameter bytes.
            app.getLaunchContext().getParent().restart(addresses, projectName, "C", params);
        }
    }
}
