/*
 * Embeds a Chromium browser from the JxBrowser library in a Swing panel, with an optional
 * back/forward/reload bar and URL field. Startup registers the panel with the shared
 * BrowserInstanceManager and waits for its engine future; when that completes, initBrowser builds
 * or reuses a Browser and BrowserView, applies proxy, network, popup and event callbacks, and lays
 * out the panel. Page loads run through loadUrl or loadHtml, which re-run initBrowser first, and
 * the browser's navigation events then update the loading state, title, current URL, current HTML
 * and button states on the event thread. Changing any proxy setting closes the browser and
 * rebuilds it so the engine gets the new proxy rules. In touchscreen mode, clicks on text inputs
 * in the page open an on-screen keyboard and write the typed value back into the page.
 */
package com.garvozo.webbrowser;

import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.JxBrowserUtil;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.jidesoft.swing.JideButton;
import com.teamdev.jxbrowser.Closeable;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.RenderProcessTerminated;
import com.teamdev.jxbrowser.browser.event.TerminationStatus;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.FormControlElement;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.TextAreaElement;
import com.teamdev.jxbrowser.dom.event.EventParams;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.dom.event.KeyEventParams;
import com.teamdev.jxbrowser.dom.event.UiEventModifierParams;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.callback.AuthenticateCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.proxy.CustomProxyConfig;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.Proxy;
import com.teamdev.jxbrowser.ui.Rect;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Property setters double as runtime controls: most of them act on the live browser only once the
 * component has a context, and before that they just store values that onStartup and initBrowser
 * apply later.
 */
public class BrowserComponent extends AbstractVisionPanel implements LocaleListener, ExtensibleComponent {
    /**
     * Mode values read by reload, setMode and the navigation bar's visibility; any other value
     * makes reload log a warning and load nothing.
     */
    public static final int MODE_URL = 0;
    public static final int MODE_HTML = 1;
    /**
     * One manager shared by every instance; it owns the engine, and each component adds itself at
     * startup and removes itself at shutdown.
     */
    public static final BrowserInstanceManager INSTANCE_MANAGER = new BrowserInstanceManager();
    /**
     * Default for startingHtml; the non-breaking space keeps the body non-blank, so loadHtml
     * encodes it as a data URL instead of falling back to about:blank.
     */
    private static final String BLANK_HTML = "<html><body>&nbsp;</body></html>";
    private static final String BLANK_URL = "about:blank";
    private static final JLabel UNSUPPORTED_OS_LABEL = new JLabel(BundleUtil.i18n("webbrowser.Unsupported.Platform"));
    /**
     * Handles for the listeners registered in initBrowserCallbacks; initBrowser unsubscribes and
     * clears them before registering again, so repeated calls do not stack duplicate listeners on
     * the browser.
     */
    private final List<Subscription> eventSubscribers = new ArrayList<>(4);
    private final LoadingLabel loadingLabel = new LoadingLabel();
    Browser browser;
    BrowserView browserView;
    LoggerEx log = BrowserInstanceManager.LOG.createSubLogger("Component");
    int mode = MODE_URL;
    String startingUrl;
    String startingHtml = BLANK_HTML;
    /**
     * Derived from the browser at run time through the title and navigation events, so they are
     * marked transient and not kept as design values.
     */
    transient String title;
    transient String currentUrl;
    transient String currentHtml;
    boolean showNavigation = true;
    boolean popupsAllowed = true;
    boolean componentEnabled = true;
    boolean useProxies = false;
    String httpProxyServer = "";
    String httpsProxyServer = "";
    String ftpProxyServer = "";
    String socksProxyServer = "";
    String proxyExceptions = "";
    /**
     * Ports are used only when the matching server string is non-blank; the setters ignore
     * negative values and keep the previous port.
     */
    int httpProxyPort = 80;
    int httpsProxyPort = 80;
    int ftpProxyPort = 80;
    int socksProxyPort = 80;
    boolean useAuthentication = false;
    String proxyUsername = "";
    String proxyPassword = "";
    JPanel navigationPanel;
    JTextField urlField;
    /**
     * 0 turns touchscreen editing of page fields off, 1 opens the keyboard on a click, 2 on a
     * double click; other values register no page listener.
     */
    int touchscreenMode = 0x01;
    private boolean loading = false;
    private final transient Icon reloadIcon = VectorIcons.get("refresh");
    private final transient Icon stopIcon = VectorIcons.get("controls-stop");

    /**
     * Designer zoom value, where 0 means normal size; componentZoomValueToJxBrowserValue converts
     * it before it reaches the browser.
     */
    double zoomLevel = 0.0d;

    private Map<String, ExtensionFunction> extensionFunctions;
    BrowserDisabledView disabledView;

    private final Action back = new AbstractAction(TranslationUtils._t("words.back"), VectorIcons.get("arrow-left")) {
        public void actionPerformed(ActionEvent e) {
            back();
        }
    };
    private final Action forward = new AbstractAction(TranslationUtils._t("words.forward"), VectorIcons.get("arrow-right")) {
        public void actionPerformed(ActionEvent e) {
            forward();
        }
    };
    /**
     * One button serves two purposes: setLoading swaps this action's icon and name between stop
     * and reload, and the handler checks the same flag to decide which call to make.
     */
    private final Action reloadOrStop = new AbstractAction(TranslationUtils._t("words.reload"), reloadIcon) {
        public void actionPerformed(ActionEvent e) {
            if (loading) {
                stopLoading();
            } else {
                reloadCurrent();
            }
        }
    };

    /**
     * Only the navigation bar is built here; the browser itself is created later, once onStartup
     * sees the engine future complete.
     */
    public BrowserComponent() {
        super(new BorderLayout());
        initNavigationPanel();
        setPreferredSize(new Dimension(454, 300));
    }

    /**
     * Safe to call repeatedly; loadUrl, loadHtml, executeJavaScript, getImage and
     * setExtensionFunctions all call it, so it reuses the existing browser and view while they
     * stay open and always rebuilds the layout.
     */
    protected void initBrowser() {
        // Proceeds only if the manager's engine exists and is open; otherwise it only logs, and
        // the layout below still runs with whatever view is already set.
        if (INSTANCE_MANAGER.withEngine(activeEngine -> activeEngine != null && !activeEngine.isClosed())) {
            // Clear out any existing subscriptions.
            if (!eventSubscribers.isEmpty()) {
                eventSubscribers.forEach(Subscription::unsubscribe);
                eventSubscribers.clear();
            }

            if (!INSTANCE_MANAGER.withEngine(Closeable::isClosed)) {
                // get or create our browser
                if (browser == null || browser.isClosed()) {
                    // A new browser needs a new view, so the old view reference is dropped and
                    // recreated just below.
                    browser = INSTANCE_MANAGER.withEngine(Engine::newBrowser);
                    browserView = null;
                }

                assert (browser != null);

                if (browserView == null || !browserView.isValid()) {
                    // get or create our browserview
                    browserView = BrowserView.newInstance(browser);
                }

                // perform other initializations
                Engine engine = browser.engine();
                // Callbacks are reapplied on every call; proxy and network settings go on the
                // shared engine, so the last component to initialize sets them for the engine.
                initProxyHandling(engine.proxy());
                initNetworkCallbacks(engine.network());
                initBrowserCallbacks();
                initPopupBehavior();
                initPreferencesCallbacks();
            }
        } else {
            log.warn("Could not initialize Web Browser, Engine was unexpectedly in a closed state.");
        }

        // Deferred to the event thread so any "initialize" extension function sees the browser and
        // view after this method has finished laying them out.
        EventQueue.invokeLater(() -> ExtensionFunction.invoke(this, log, "initialize", Void.class, null, browser,
                browserView));

        // The panel is rebuilt from scratch, which also drops the loading label or crash panel
        // that may have been in the center.
        removeAll();
        add(navigationPanel, BorderLayout.NORTH);
        // The bar is visible only when navigation is switched on and the mode is URL;
        // setShowNavigation and showCrashPanel apply the same rule.
        navigationPanel.setVisible(isShowNavigation() && mode == MODE_URL);
        add(browserView, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    /**
     * The raw zoom value will be a value like 0, 1.6, or 2.0.
     * This value needs to be substituted in 1 for 0, and add 1 to the rest.
     *
     * @param rawZoomValue the raw value from the component designer.
     * @return a value that may be passed directly {@link Browser#zoom()}.
     */
    private static double componentZoomValueToJxBrowserValue(double rawZoomValue) {
        // Worked values: 0 gives 1.0 (normal), 1.6 gives 2.6, -0.5 gives 0.5; anything at or below
        // -1 gives a zero or negative result, which is raised to the 0.1 floor.
        double potentialZoom = rawZoomValue + 1.0d;
        return (potentialZoom > 0.0d) ? potentialZoom : 0.1d;
    }

    private void initPreferencesCallbacks() {
        // Applied to every new browser so it does not ask the user to save passwords.
        JxBrowserUtil.neverAskToSavePasswords(browser);
    }

    private void initNetworkCallbacks(Network network) {
        // Read at request time, so changes to the credential fields take effect on the next
        // challenge without rebuilding the browser; only proxy challenges are answered, and server
        // challenges are always cancelled.
        network.set(AuthenticateCallback.class, (params, tell) -> {
            if (useAuthentication) {
                if (params.isProxy()) {
                    tell.authenticate(proxyUsername, proxyPassword);
                } else {
                    tell.cancel();
                }
            } else {
                tell.cancel();
            }
        });

        network.set(VerifyCertificateCallback.class, params -> JxBrowserUtil.verifyCertificate(params));
    }

    private void initProxyHandling(Proxy proxy) {
        // With proxies on, the rule string from proxyString is used, adding the exception list
        // only when it is non-blank; with proxies off, the engine connects directly.
        if (useProxies) {
            String proxyRules = proxyString();
            if (StringUtils.isNotBlank(proxyExceptions)) {
                proxy.config(CustomProxyConfig.newInstance(proxyRules, proxyExceptions));
            } else {
                proxy.config(CustomProxyConfig.newInstance(proxyRules));
            }
        } else {
            proxy.config(DirectProxyConfig.newInstance());
        }
    }

    /**
     * Each subscription is stored so the next initBrowser call can remove it; navigation events
     * arrive off the event thread, so Swing updates are queued with invokeLater.
     */
    private void initBrowserCallbacks() {
        var titleSub = browser.on(TitleChanged.class, event -> {
            setTitle(event.title());
        });
        eventSubscribers.add(titleSub);

        var renderProcessTerminatedSub = browser.on(RenderProcessTerminated.class, event -> {
            TerminationStatus status = event.status();
            // Only a crash swaps in the crash panel; other termination statuses are ignored here.
            if (TerminationStatus.PROCESS_CRASHED.equals(status)) {
                log.infof("Web browser process crashed with status of %s", status);
                EventQueue.invokeLater(this::showCrashPanel);
            }
        });
        eventSubscribers.add(renderProcessTerminatedSub);

        var frameLoadFailedSub = browser.navigation().on(FrameLoadFailed.class, event -> {
            Frame frame = null;
            try {
                frame = event.frame();
            } catch (IllegalStateException e) {
                // The event's frame may be missing; log the failure details and continue.
                log.debugf("The FrameLoadFailed event was fired, but an attempt to get the event's frame threw an" +
                        " exception because it is likely missing. Error = %s, URL = %s", event.error().name(),
                    event.url());
            }
            // Failures in sub-frames are ignored; only a failed main-frame load clears the loading
            // state, turning the button back to reload.
            if (frame != null && frame.isMain()) {
                String errorName = event.error().name();
                String url = event.url();
                log.debugf("Web browser frame failed to load. Error = %s, URL = %s", errorName, url);

                // Do update on EDT for Swing safety
                EventQueue.invokeLater(() -> {
                    setLoading(false);
                });
            }
        });
        eventSubscribers.add(frameLoadFailedSub);

        var frameDocumentLoadFinishedSub = browser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            Frame frame = null;
            try {
                frame = event.frame();
            } catch (IllegalStateException e) {
                // The event's frame may be missing; without it the event is ignored.
                log.debug("The FrameDocumentLoadFinished event was fired, but the event's frame is likely missing.");
            }

            // A new document arrives on each main-frame load, so the touchscreen listener is added
            // again for every page.
            if (frame != null && frame.isMain()) {
                frame.document()
                    .flatMap(Document::documentElement)
                    .ifPresent(element -> {
                        // Add a listener for touchscreen interactions, if touchscreen is enabled for this component.
                        if (touchscreenAllowed() && isTouchscreenEditAllowed() &&
                            getAppContext().getGuiUtil().isTouchscreenModeEnabled()) {
                            // Touchscreen mode 1 opens the keyboard on a click, mode 2 on a double click.
                            if (touchscreenMode == 0x01) {
                                element.addEventListener(EventType.CLICK, domEvent -> {
                                    updateValueFromTouchscreen(domEvent);
                                }, false);
                            } else if (touchscreenMode == 0x02) {
                                element.addEventListener(EventType.DOUBLE_CLICK, domEvent -> {
                                    updateValueFromTouchscreen(domEvent);
                                }, false);

                            }
                        }
                    });
            }
        });
        eventSubscribers.add(frameDocumentLoadFinishedSub);

        // Zoom is reapplied here because each load resets it.
        var frameLoadFinishedSub = browser.navigation().on(FrameLoadFinished.class, event -> {
            Frame frame = null;
            try {
                frame = event.frame();
            } catch (IllegalStateException e) {
                // The event's frame may be missing; without it the event is ignored.
                log.debug("The FrameLoadFinished event was fired, but the event's frame is likely missing.");
            }

            if (frame != null && frame.isMain()) {
                // Set zoom level, even when we are reloading, just in case it changed.
                event.frame().browser().zoom().level(ZoomLevel.of(componentZoomValueToJxBrowserValue(zoomLevel)));
                // Do update on EDT for Swing safety
                EventQueue.invokeLater(() -> {
                    // Runs after the page is complete: the button returns to reload, the page HTML
                    // and URL are read back from the browser, and the back/forward buttons follow
                    // the new history.
                    setLoading(false);
                    setCurrentHtml();
                    setCurrentUrl();
                    setNavButtonEnable();
                });
            }
        });
        eventSubscribers.add(frameLoadFinishedSub);

        var loadStartedSub = browser.navigation().on(LoadStarted.class, event -> {
            try {
                // The URL field shows the new address as soon as loading starts; the closed check
                // runs on the event thread because the browser may close before the queued task
                // runs.
                EventQueue.invokeLater(() -> {
                    setLoading(true);
                    if (!browser.isClosed()) {
                        urlField.setText(event.navigation().browser().url());
                    }
                });
            } catch (Exception e) {
                // Failures while handling this event are only logged.
                log.debugf("LoadStarted event fired, but threw an exception. Error = %s", e.getMessage());
            }
        });
        eventSubscribers.add(loadStartedSub);
    }

    /**
     * Updates the target element of a DOM event with a value entered on the touchscreen keyboard. The element's
     * value is set directly on the element.
     *
     * @param element any element that has been interacted with.
     */
    private void updateValueFromTouchscreen(com.teamdev.jxbrowser.dom.event.Event element) {
        // Events without a target do nothing. Inputs must take typed text and be enabled; text
        // areas only need to be enabled and never use password masking.
        element.target().ifPresent(t -> {
            String currentValue;
            String newValue;
            if (t instanceof InputElement input) {
                currentValue = input.value();
                if (isTypingInput(input) && input.isEnabled()) {
                    // Blocks until the keyboard returns; a null result or an unchanged value
                    // writes nothing, so cancelling leaves the page untouched.
                    newValue = getAppContext()
                        .getGuiUtil()
                        .showTouchscreenKeyboard(input.value(), 20, input.isPasswordField());
                    if (newValue != null && !newValue.equals(currentValue)) {
                        setElementValue(input, newValue);
                    }
                }
            } else if (t instanceof TextAreaElement textArea) {
                currentValue = textArea.value();
                if (textArea.isEnabled()) {
                    newValue = getAppContext().getGuiUtil().showTouchscreenKeyboard(textArea.value(), 20, false);
                    if (newValue != null && !newValue.equals(currentValue)) {
                        setElementValue(textArea, newValue);
                    }
                }
            }
        });

    }

    /**
     * Sets the element's value and dispatches change and Enter key events for it.
     *
     * @param element any element that has a {@link FormControlElement#value()}.
     * @param value   the value to apply to the element.
     */
    private void setElementValue(FormControlElement element, String value) {
        // The same bubbling, cancelable parameters are used for the change event and are wrapped
        // into the key events, so page handlers on ancestor elements also receive them.
        EventParams.Builder event = EventParams.newBuilder()
            .bubbles(true)
            .cancelable(true);
        KeyEventParams.Builder key = KeyEventParams.newBuilder().character("Enter")
            .uiEventModifierParams(UiEventModifierParams.newBuilder().eventParams(event.build()).build());

        // Setting the value alone fires no page events, so a change event is dispatched after each
        // assignment, letting page scripts that watch for change see the edit.
        element.value(value);
        element.dispatch(element.document().createEvent(EventType.CHANGE, event.build()));

        // Blur the element, then apply the value again.
        element.blur();

        // After the blur the value is set and announced again, then Enter is sent as key down,
        // press and up, in the order a real key stroke produces them.
        element.value(value);
        element.dispatch(element.document().createEvent(EventType.CHANGE, event.build()));
        element.dispatch(element.document().createKeyDownEvent(key.build()));
        element.dispatch(element.document().createKeyPressEvent(key.build()));
        element.dispatch(element.document().createKeyUpEvent(key.build()));
    }

    /**
     * Determines if an input element takes typed text. Inputs with the "ia_datetime_input" class are excluded.
     *
     * @param element an {@link InputElement}.
     * @return true if the element is a text, email or password field, false otherwise.
     */
    private boolean isTypingInput(@NonNull InputElement element) {
        // A missing class attribute counts as empty; the match is a substring test on the whole
        // attribute, so any class list containing that text excludes the field.
        String classes = Objects.requireNonNullElse(element.attributes().get("class"), "");
        if (classes.contains("ia_datetime_input")) {
            return false;
        }
        return element.isTextField() || element.isEmailField() || element.isPasswordField();
    }

    private boolean touchscreenAllowed() {
        // Mode 0 disables touchscreen editing even when the application's touchscreen mode is on
        // and the component is editable.
        return touchscreenMode != 0x0 &&
            isTouchscreenEditAllowed() &&
            getAppContext().getGuiUtil().isTouchscreenModeEnabled();
    }

    /**
     * Each pair builder returns "scheme=host:port;" or an empty string when its server is blank;
     * for server p1 on port 8080 this gives "http=p1:8080;".
     */
    protected String getHttpServerPair() {
        if (StringUtils.isNotBlank(httpProxyServer)) {
            return String.format("http=%s:%s;", httpProxyServer, httpProxyPort);
        } else {
            return "";
        }
    }

    protected String getHttpsServerPair() {
        if (StringUtils.isNotBlank(httpsProxyServer)) {
            return String.format("https=%s:%s;", httpsProxyServer, httpsProxyPort);
        } else {
            return "";
        }
    }

    protected String getFtpServerPair() {
        if (StringUtils.isNotBlank(ftpProxyServer)) {
            return String.format("ftp=%s:%s;", ftpProxyServer, ftpProxyPort);
        } else {
            return "";
        }
    }

    protected String getSocksServerPair() {
        if (StringUtils.isNotBlank(socksProxyServer)) {
            return String.format("socks=%s:%s;", socksProxyServer, socksProxyPort);
        } else {
            return "";
        }
    }

    /**
     * Concatenates the non-empty pairs in a fixed order: http, https, ftp, socks. With only http
     * p1:8080 and socks p2:1080 set, the result is "http=p1:8080;socks=p2:1080;"; with none set it
     * is empty.
     */
    private String proxyString() {
        String httpServer = getHttpServerPair();
        String httpsServer = getHttpsServerPair();
        String ftpServer = getFtpServerPair();
        String socksServer = getSocksServerPair();

        StringBuilder builder = new StringBuilder(40);

        if (StringUtils.isNotBlank(httpServer)) {
            builder.append(httpServer);
        }

        if (StringUtils.isNotBlank(httpsServer)) {
            builder.append(httpsServer);
        }

        if (StringUtils.isNotBlank(ftpServer)) {
            builder.append(ftpServer);
        }

        if (StringUtils.isNotBlank(socksServer)) {
            builder.append(socksServer);
        }

        String proxyStr = builder.toString();
        log.debugf("Creating proxy string for BrowserComponent set to '%s'", proxyStr);
        return proxyStr;
    }

    /**
     * Also records the flag the reload/stop action checks, so the button's icon and tooltip always
     * match what a press will do.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            reloadOrStop.putValue(AbstractAction.SMALL_ICON, stopIcon);
            reloadOrStop.putValue(AbstractAction.NAME, TranslationUtils._t("words.stop"));
        } else {
            reloadOrStop.putValue(AbstractAction.SMALL_ICON, reloadIcon);
            reloadOrStop.putValue(AbstractAction.NAME, TranslationUtils._t("words.reload"));
        }
    }

    /**
     * Placeholder shown until the engine future completes, when initBrowser clears the panel and
     * adds the browser view.
     */
    private void showLoadingState() {
        loadingLabel.setOpaque(false);
        loadingLabel.setFillBackground(false);
        loadingLabel.setIcon(LoadingLabel.LOADING_GIF);
        add(loadingLabel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    @Override
    protected void onStartup() {

        INSTANCE_MANAGER.addComponent(this);
        showLoadingState();

        // set a callback for when we get an Engine...
        INSTANCE_MANAGER.getEngineFuture().whenCompleteAsync((eng, err) -> {
            if (err != null || eng == null || eng.isClosed()) {
                log.error("Web Browser Engine initialization failed", err);
                showCrashPanel();
            } else {
                initBrowser();
                setComponentEnabled(componentEnabled);
            }
        }, EventQueue::invokeLater);
    }

    @Override
    protected void onShutdown() {
        // The browser is closed before the component unregisters from the shared manager.
        if (browser != null) {
            log.debugf("Browser at %s shutting down.", currentUrl);
            if (!browser.isClosed()) {
                browser.close();
            }
        }
        INSTANCE_MANAGER.removeComponent(this);
    }

    public Browser getBrowser() {
        return browser != null ? browser : null;
    }

    public @Nullable BrowserView getBrowserView() {
        return browserView;
    }

    /**
     * Equal values, null included, are ignored. A new URL loads right away only after startup, in
     * URL mode, and while the component is enabled; otherwise it waits for the next
     * reloadStarting.
     */
    public void setStartingUrl(final String url) {
        if (StringUtils.equals(startingUrl, url)) {
            return;
        }

        startingUrl = url;
        if (context != null && mode == MODE_URL && componentEnabled) {
            loadUrl(url);
        }
    }

    public String getStartingUrl() {
        return this.startingUrl;
    }

    /**
     * Unlike the URL setter, this loads in HTML mode after startup whether or not the component is
     * enabled.
     */
    public void setStartingHtml(final String html) {
        if (StringUtils.equals(startingHtml, html)) {
            return;
        }

        startingHtml = html;
        if (context != null && mode == MODE_HTML) {
            loadHtml();
        }
    }

    public String getStartingHtml() {
        return this.startingHtml;
    }

    /**
     * Fires a bound "title" property change so listeners see each title the page reports.
     */
    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, this.title);
    }

    public String getTitle() {
        return title;
    }

    public void setCurrentUrl() {
        setCurrentUrl(null);
    }

    /**
     * A blank argument reads the browser's current URL back into the field; a non-blank one is
     * stored and loaded. A closed or missing browser leaves the stored URL as it is, but the
     * property change and field update still happen.
     */
    public void setCurrentUrl(@Nullable final String currentUrl) {
        String oldUrl = this.currentUrl;
        if (browser != null && !browser.isClosed()) {
            if (StringUtils.isBlank(currentUrl)) {
                this.browser.navigation().entryAtIndex(this.browser.navigation().currentEntryIndex());
                this.currentUrl = this.browser.url();
            } else {
                this.currentUrl = currentUrl;
                this.browser.navigation().loadUrl(this.currentUrl);
            }
        }
        firePropertyChange("currentUrl", oldUrl, this.currentUrl);
        urlField.setText(this.currentUrl);
    }

    public boolean getComponentEnabled() {
        return componentEnabled;
    }

    /**
     * Before a browser exists only the flag and the navigation buttons change; onStartup reapplies
     * the flag once the browser is built.
     */
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        if (browser != null) {
            if (!componentEnabled) {
                disableComponent();
            } else {
                enableComponent();
            }
        }
        setNavButtonEnable();
    }

    private void disableComponent() {
        // The blurred snapshot overlay is added only if a page has been shown, since with no
        // current URL there is nothing to capture.
        if (!TypeUtilities.isNullOrEmpty(currentUrl)) {
            disabledView = new BrowserDisabledView(browser);
            add(disabledView, BorderLayout.CENTER);
        }

        if (browserView != null) {
            browserView.setEnabled(false);
        }
        reloadOrStop.setEnabled(false);
        navigationPanel.setEnabled(false);
        urlField.setEnabled(false);
    }

    /**
     * Re-enabling loads again: the starting content if nothing has loaded yet, otherwise the
     * current URL or HTML, so the page is live rather than the snapshot.
     */
    public void enableComponent() {
        navigationPanel.setEnabled(true);
        urlField.setEnabled(true);
        reloadOrStop.setEnabled(true);

        if (disabledView != null) {
            disabledView.setVisible(false);
        }

        if (currentUrl == null) {
            reloadStarting();
        } else {
            reloadCurrent();
        }

        if (browserView != null) {
            browserView.setVisible(true);
            browserView.setEnabled(true);
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentHtml() {
        setCurrentHtml(null);
    }

    /**
     * The argument is not used; the HTML is always read from the browser's main frame, and the
     * property change fires only when that frame exists.
     */
    public void setCurrentHtml(String currentHtml) {
        String oldHtml = this.currentHtml;

        if (browser != null && !browser.isClosed()) {
            browser.mainFrame().ifPresentOrElse(frame -> {
                this.currentHtml = frame.html();
                firePropertyChange("currentHtml", oldHtml, this.currentHtml);
            }, () -> {
                log.debug("Could not assign current HTML from browser frame. " +
                    "Frame was not present.");
            });
        }
    }

    public String getCurrentHtml() {
        return currentHtml;
    }

    public void setIsLoaded(boolean isLoaded) {

    }

    public boolean getIsLoaded() {
        // With no browser yet this reports loaded.
        return browser == null || !browser.navigation().isLoading();
    }

    public int getMode() {
        return mode;
    }

    /**
     * Calling setShowNavigation with the current flag reapplies the visibility rule for the new
     * mode.
     */
    public void setMode(int mode) {
        this.mode = mode;

        // The navigation panel is only ever shown in URL mode.
        setShowNavigation(isShowNavigation());

        if (context != null) {

            // If we have a browser, reload, otherwise init a new browser.
            if (browser != null && !browser.isClosed()) {
                reloadStarting();
            } else {
                initBrowser();
            }
        }

    }

    public void setShowNavigation(boolean showNavigation) {
        this.showNavigation = showNavigation;
        navigationPanel.setVisible(showNavigation && mode == MODE_URL);
        revalidate();
    }

    public boolean isShowNavigation() {
        return this.showNavigation;
    }

    public void setPopupsAllowed(boolean popupsAllowed) {
        this.popupsAllowed = popupsAllowed;
    }

    public boolean getPopupsAllowed() {
        return this.popupsAllowed;
    }

    /**
     * Stored for FrameLoadFinished to reapply after each load, and applied right away if the
     * browser is open.
     */
    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;

        if (browser != null && !browser.isClosed()) {
            browser.zoom().level(ZoomLevel.of(componentZoomValueToJxBrowserValue(this.zoomLevel)));
        }
    }

    public double getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Each proxy setter closes and rebuilds the browser so initProxyHandling runs again with the
     * new rules; before startup disposeAndInit does nothing.
     */
    public void setUseProxies(boolean useProxies) {
        this.useProxies = useProxies;
        disposeAndInit();
    }

    public boolean getUseProxies() {
        return this.useProxies;
    }

    public void setHttpProxyServer(String httpProxyServer) {
        this.httpProxyServer = httpProxyServer;
        disposeAndInit();
    }

    public String getHttpProxyServer() {
        return this.httpProxyServer;
    }

    public void setHttpsProxyServer(String httpsProxyServer) {
        this.httpsProxyServer = httpsProxyServer;
        disposeAndInit();
    }

    public String getHttpsProxyServer() {
        return this.httpsProxyServer;
    }

    public void setFtpProxyServer(String ftpProxyServer) {
        this.ftpProxyServer = ftpProxyServer;
        disposeAndInit();
    }

    public String getFtpProxyServer() {
        return this.ftpProxyServer;
    }

    public void setProxyExceptions(String proxyExceptions) {
        this.proxyExceptions = proxyExceptions;
        disposeAndInit();
    }

    public String getProxyExceptions() {
        return proxyExceptions;
    }

    /**
     * Negative ports are ignored; a new port forces a rebuild only when its server is set, since a
     * port alone adds nothing to the rule string.
     */
    public void setHttpProxyPort(int httpProxyPort) {
        if (httpProxyPort >= 0) {
            this.httpProxyPort = httpProxyPort;
            if (StringUtils.isNotBlank(this.httpProxyServer)) {
                disposeAndInit();
            }
        }
    }

    public int getHttpProxyPort() {
        return this.httpProxyPort;
    }

    public void setHttpsProxyPort(int httpsProxyPort) {
        if (httpsProxyPort >= 0) {
            this.httpsProxyPort = httpsProxyPort;
            if (StringUtils.isNotBlank(this.httpsProxyServer)) {
                disposeAndInit();
            }
        }
    }

    public int getHttpsProxyPort() {
        return this.httpsProxyPort;
    }

    public void setFtpProxyPort(int ftpProxyPort) {
        if (ftpProxyPort >= 0) {
            this.ftpProxyPort = ftpProxyPort;
            if (StringUtils.isNotBlank(this.ftpProxyServer)) {
                disposeAndInit();
            }
        }
    }

    public String getSocksProxyServer() {
        return socksProxyServer;
    }

    public void setSocksProxyServer(String socksProxyServer) {
        // The browser is rebuilt only when the server string actually changes.
        if (!socksProxyServer.equals(this.socksProxyServer)) {
            this.socksProxyServer = socksProxyServer;
            disposeAndInit();
        }
    }

    public int getSocksProxyPort() {
        return socksProxyPort;
    }

    public void setSocksProxyPort(int socksProxyPort) {
        if (socksProxyPort >= 0) {
            this.socksProxyPort = socksProxyPort;
            if (StringUtils.isNotBlank(this.socksProxyServer)) {
                disposeAndInit();
            }
        }
    }

    public int getFtpProxyPort() {
        return this.ftpProxyPort;
    }

    /**
     * Credentials need no rebuild because the authentication callback reads these fields each time
     * it is asked.
     */
    public void setUseProxyAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    public boolean isUseProxyAuthentication() {
        return useAuthentication;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    protected void reloadStarting() {
        reload(startingUrl, startingHtml);
    }

    protected void reloadCurrent() {
        reload(currentUrl, currentHtml);
    }

    /**
     * Loads URL or HTML content depending on the mode; the other argument is ignored.
     */
    protected void reload(String url, String html) {
        switch (mode) {
            case MODE_URL:
                loadUrl(url);
                break;
            case MODE_HTML:
                loadHtml(html);
                break;
            default:
                log.warn("Unknown mode in web browser component.", new IllegalArgumentException());
        }
    }


    protected void loadUrl() {
        loadUrl(startingUrl);
    }

    /**
     * Requires an existing browser, so calls before startup are ignored. A blank URL loads
     * about:blank.
     */
    protected void loadUrl(final String url) {
        if (browser != null && browser.engine() != null) {
            initBrowser();
            String urlToLoad = StringUtils.isNotBlank(url) ? url : BLANK_URL;
            browser.navigation().loadUrl(urlToLoad);
        }
    }

    protected void loadHtml() {
        loadHtml(startingHtml);
    }

    protected void loadHtml(final String html) {
        if (browser != null && browser.engine() != null) {
            initBrowser();
            if (!browser.isClosed()) {
                if (StringUtils.isNotBlank(html)) {
                    // HTML is sent as a base64 data URL in UTF-8, so the markup needs no escaping
                    // and non-ASCII text keeps its characters; blank HTML loads about:blank.
                    this.browser.navigation().loadUrl("data:text/html;base64," +
                        Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
                } else {
                    this.browser.navigation().loadUrl(BLANK_URL);
                }
            }
        }
    }

    protected void stopLoading() {
        if (browser != null && browser.engine() != null) {
            browser.navigation().stop();
        }
    }

    public void initPopupBehavior() {
        if (browser != null) {
            // The popup flag is read whenever a page asks, so setPopupsAllowed takes effect
            // without a rebuild.
            browser.set(CreatePopupCallback.class, params -> {
                if (getPopupsAllowed()) {
                    return CreatePopupCallback.Response.create();
                } else {
                    return CreatePopupCallback.Response.suppress();
                }
            });

            browser.set(OpenPopupCallback.class, params -> {
                Browser popupBrowser = params.popupBrowser();
                Rect popupBounds = params.initialBounds();

                if (getPopupsAllowed()) {
                    // The popup's Swing window is built on the event thread, while the callback
                    // answers proceed right away.
                    EventQueue.invokeLater(() -> {
                        BrowserView popupView = BrowserView.newInstance(popupBrowser);
                        popupView.setPreferredSize(new Dimension(popupBounds.width(), popupBounds.height()));
                        JFrame frame = new JFrame("Popup");
                        BootstrapSwing.brandFrame(frame);
                        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        frame.add(popupView, BorderLayout.CENTER);
                        frame.pack();
                        frame.setLocation(popupBounds.x(), popupBounds.y());
                        // pack sizes the window from the popup's requested bounds, but this call
                        // then resizes it to the size of this component.
                        frame.setSize(getWidth(), getHeight());
                        frame.setVisible(true);
                        // Closing the window closes the popup browser, and a browser closed from
                        // the page side hides the window, so each side follows the other.
                        frame.addWindowListener(new WindowAdapter() {
                            public void windowClosing(WindowEvent e) {
                                popupBrowser.close();
                            }
                        });

                        popupBrowser.on(BrowserClosed.class, event -> {
                            frame.setVisible(false);
                        });
                    });
                    return OpenPopupCallback.Response.proceed();
                }
                // Popups are not allowed, no response is given.
                return null;
            });
        }
    }

    public void back() {
        if (browser != null && browser.engine() != null && !browser.isClosed()) {
            browser.navigation().goBack();
        }
    }

    public void forward() {
        if (browser != null && browser.engine() != null && !browser.engine().isClosed() && !browser.isClosed()) {
            browser.navigation().goForward();
        }
    }

    public void refresh() {
        if (browser != null && !browser.isClosed()) {
            // Reloads the page, checking with the browser before posting form data again; with no
            // open browser it rebuilds instead.
            browser.navigation().reloadAndCheckForRepost();
        } else {
            initBrowser();
        }
    }

    /**
     * Closing first makes initBrowser create a fresh browser; nothing happens before the component
     * has a context.
     */
    protected void disposeAndInit() {
        if (context != null) {
            if (browser != null && !browser.isClosed()) {
                browser.close();
            }
            initBrowser();
        }
    }

    public void executeJavaScript(String javaScript) {
        if (StringUtils.isNotBlank(javaScript)) {
            // Runs initBrowser first, which also re-registers the event listeners. The script runs
            // in the main frame and its result is ignored.
            initBrowser();
            if (browser != null) {
                browser.mainFrame().ifPresentOrElse(
                    frame -> frame.executeJavaScript(javaScript, result -> {
        }),
                    () -> log.warnf("Could not execute javascript '%s', browser's main frame was not detected.",
                        javaScript)
);
            }
        }
    }

    /**
     * Returns the view's current pixels as JPEG bytes, or null when no browser or view can be had
     * or encoding fails; the image uses the view's current width and height.
     */
    public byte[] getImage() {

        byte[] imageInBytes = null;

        if (browser == null || browserView == null) {
            initBrowser();
        }

        if (browser != null && browserView != null && browser.engine() != null) {
            BufferedImage bufferedImage = new BufferedImage(browserView.getWidth(), browserView.getHeight(),
                BufferedImage.TYPE_INT_RGB);
            browserView.paint(bufferedImage.getGraphics());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ImageIO.write(bufferedImage, "jpg", baos);
                baos.flush();
                imageInBytes = baos.toByteArray();
                baos.close();

            } catch (IOException e) {
                log.warn("Error in extracting bytes from web page image.", e);
            }
        }

        return imageInBytes;
    }

    /**
     * Closes the browser and shows a warning in its place, keeping the navigation bar under the
     * usual visibility rule; a later initBrowser call creates a new browser and replaces this
     * panel.
     */
    private void showCrashPanel() {
        if (browser != null && !browser.isClosed()) {
            browser.close();
        }

        JPanel crashPanel = new JPanel(new MigLayout(
            new LC().wrapAfter(1).fillX().fillY(),
            new AC().align("center").grow(),
            new AC().align("center").grow()
));

        JPanel innerPanel = new JPanel(new MigLayout(
            new LC().wrapAfter(1),
            new AC().align("center"),
            new AC().align("center")
));
        innerPanel.add(new JLabel(VectorIcons.get("warning"), SwingConstants.CENTER));
        innerPanel.add(new JLabel(TranslationUtils._t(this, "process crashed"), SwingConstants.CENTER));

        crashPanel.add(innerPanel);

        removeAll();
        add(navigationPanel, BorderLayout.NORTH);
        navigationPanel.setVisible(isShowNavigation() && mode == MODE_URL);
        add(crashPanel, BorderLayout.CENTER);
        revalidate();
    }

    private void initNavigationPanel() {
        // Pressing Enter in the field, or a touchscreen edit that fires an action, loads the typed
        // text as a URL.
        urlField = new TouchField();
        urlField.setBorder(new LineBorder(Color.GRAY));
        urlField.addActionListener(e -> {
            if (browser != null && !browser.isClosed()) {
                browser.navigation().loadUrl(urlField.getText());
            }
        });
        navigationPanel = new JPanel(new MigLayout("ins 3px, fillx"));

        navigationPanel.add(newButton(back));
        navigationPanel.add(newButton(forward));
        navigationPanel.add(newButton(reloadOrStop));
        navigationPanel.add(urlField, "pushx, growx");
    }

    /**
     * Buttons are icon-only at 16 by 16, with the action's name shown as the tooltip.
     */
    protected JButton newButton(Action action) {
        JideButton button = new JideButton(action);
        button.setFocusable(false);
        button.setText("");
        button.setToolTipText((String) action.getValue(AbstractAction.NAME));
        button.setPreferredSize(new Dimension(16, 16));
        // A name change updates the tooltip, and clearing the text is queued so it runs after the
        // button's own action listener has copied the new name into the label.
        action.addPropertyChangeListener(evt -> {
            if (AbstractAction.NAME.equals(evt.getPropertyName())) {
                button.setToolTipText((String) evt.getNewValue());
                // Keep the button icon-only after the action's name changes.
                EventQueue.invokeLater(() -> {
                    button.setText("");
                });
            }
        });
        return button;
    }

    /**
     * With no open browser both history buttons are disabled.
     */
    private void setNavButtonEnable() {
        if (browser != null && !browser.isClosed()) {
            forward.setEnabled(browser.navigation().canGoForward());
            back.setEnabled(browser.navigation().canGoBack());
        } else {
            forward.setEnabled(false);
            back.setEnabled(false);
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // The reload/stop action is reset to the reload label here.
        back.putValue(Action.NAME, TranslationUtils._t("words.back"));
        forward.putValue(Action.NAME, TranslationUtils._t("words.forward"));
        reloadOrStop.putValue(Action.NAME, TranslationUtils._t("words.reload"));

        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

    private boolean isTouchscreenEditAllowed(){
        // Editing needs the component enabled and must not be blocked by the
        // "vision-disabled-permissions" client property being TRUE.
        return (componentEnabled && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> extensionFunctions) {
        this.extensionFunctions = extensionFunctions;
        initBrowser();
    }

    /**
     * URL text field that supports the touchscreen keyboard.
     */
    private class TouchField extends JTextField implements TouchscreenMouseListener.TouchscreenEnabledComponent {
        public TouchField() {
            addMouseListener(new TouchscreenMouseListener(this) {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // The old text is saved before the touchscreen handler may open the keyboard;
                    // if editing is allowed and the text changed, an action event loads the new
                    // URL as Enter would.
                    String oldText = TouchField.this.getText();
                    super.mouseReleased(e);
                    if (TouchField.this.isTouchscreenEditAllowed()
                            && !StringUtils.equals(oldText, TouchField.this.getText())) {
                        TouchField.this.fireActionPerformed();
                    }
                }
            });
        }

        /**
         * Shares the outer component's touchscreen mode, so the URL field and page fields follow
         * one setting.
         */
        public int getTouchscreenMode() {
            return touchscreenMode;
        }

        @Override
        public String getTouchscreenPropertyName() {
            return "text";
        }

        @Override
        public boolean isTouchscreenEditAllowed() {
            return BrowserComponent.this.isTouchscreenEditAllowed();
        }

        @Override
        public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
            return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
        }
    }

    private class BrowserDisabledView extends JPanel {
        Browser browser;
        boolean firstLoad;
        BufferedImage browserSnapshot;

        public BrowserDisabledView(Browser browser) {
            this.browser = browser;
            setBorder(new EmptyBorder(0, 0, 0, 0));
            this.firstLoad = true;
        }

        /**
         * The first paint captures the view into a snapshot, and later paints reuse it, so the
         * overlay stays fixed while disabled. With a closed browser or no view, nothing is drawn.
         */
        protected void paintComponent(Graphics g) {
            if (browserView != null && !browser.isClosed()) {
                if (firstLoad) {
                    setSize(browserView.getWidth(), browserView.getHeight());
                    BufferedImage currentDisabledImage = new BufferedImage(browserView.getWidth(), browserView.getHeight(), BufferedImage.TYPE_INT_RGB);
                    browserView.paint(currentDisabledImage.getGraphics());
                    // The weights add up to 0.8 (eight at 0.08 plus 0.16 at the center), so each
                    // pixel becomes a blur of its neighbours at about 80% brightness, dimming the
                    // snapshot.
                    float[] kern = {
                            0.08f, 0.08f, 0.08f,
                            0.08f, 0.16f, 0.08f,
                            0.08f, 0.08f, 0.08f
                    };

                    ConvolveOp cop = new ConvolveOp(new Kernel(3, 3, kern));
                    // ConvolveOp's default edge handling zero-fills the one-pixel border, so the
                    // snapshot's edges come out black.
                    browserSnapshot = cop.filter(currentDisabledImage, null);
                    firstLoad = false;
                }

                if (browserSnapshot != null) {
                    g.drawImage(browserSnapshot, 0, 0, null);
                }
            }
        }

    }
}
