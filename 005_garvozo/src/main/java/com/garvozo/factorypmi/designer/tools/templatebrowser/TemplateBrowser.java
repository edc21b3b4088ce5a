/*
 * A Swing window for browsing templates held by a remote web service, paging through them,
 * previewing one, installing it into the open project or deleting a private one. Login state
 * (forum user id, ticket, username) is read from the designer preferences at construction, re-read
 * by a preference listener, and shared by every request, where a nonempty ticket is sent in place
 * of the forum id. Categories and template pages are fetched on background workers and applied on
 * the event thread. The Paginator keeps the current category, search filter and page, builds each
 * listing request from them, and rebuilds its page links from the count and limit in each reply.
 * Selecting a thumbnail drives the PreviewPanel, whose install action imports the template file
 * into the project and opens each imported template.
 */
package com.garvozo.factorypmi.designer.tools.templatebrowser;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.tools.IAWebServiceUtils;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.thumbnailbrowser.AbstractBrowsableGalleryPanel;
import com.garvozo.ignition.designer.thumbnailbrowser.Browsable;
import com.garvozo.ignition.designer.thumbnailbrowser.BrowsableLibrary;
import com.garvozo.ignition.designer.thumbnailbrowser.BrowsableSelectionModel;
import com.jidesoft.dialog.BannerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TemplateBrowser extends LazyFrame {

    /**
     * Page size sent as "limit". The offset is the page times this value, so page 2 asks for
     * offset 50.
     */
    public static final int PAGINATION_LIMIT = 25;

    /**
     * Default status address for checkGlobalLoginServer, used unless the system property
     * vision.cloudTemplates.statusUrl is set.
     */
    public static final String GLOBAL_STATUS_URL = "https://account.vendor.example/rest/status";

    /**
     * checkGlobalLoginServer compares the text of the status reply's first "active" element with
     * TRUE. Any other text, or no element, counts as unavailable.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Listing requests send this key when a ticket is held, and only fall back to FORUM_ID when it
     * is not.
     */
    public static final String TICKET_ID_PARAM = "ticketId";
    /**
     * doGlobalLogin reads this reply field and compares it with the two status values below. An
     * absent field leaves the status null, which is handled like an unknown status.
     */
    public static final String TICKET_STATUS = "ticket_status";
    public static final String TICKET_VALID = "valid";
    public static final String TICKET_EXPIRED = "expired";

    /**
     * Used both as a request key and as a reply field that doGlobalLogin reads to learn the user
     * id.
     */
    public static final String FORUM_ID = "forumId";
    public static final String GLOBAL_LOGIN_ID = "globalLoginId";
    public static final String GLOBAL_LOGIN_USERNAME = "user";

    static final Logger logger = Logger.getLogger(TemplateBrowser.class);

    /**
     * Preference keys for the stored login. loginListener watches only the id and token keys, and
     * reads the username key along with them.
     */
    public static final String CLOUD_TEMPLATES_LOGGED_IN_ID = "CloudTemplates.LoggedInId";
    public static final String CLOUD_TEMPLATES_LEGACY_LOGIN = "CloudTemplates.LegacyLogin";
    public static final String CLOUD_TEMPLATES_LOGGED_IN_TOKEN = "CloudTemplates.LoggedInToken";
    public static final String CLOUD_TEMPLATES_LOGGED_IN_USERNAME = "CloudTemplates.LoggedInUsername";

    /**
     * Short locale date format for the preview's last-edited line. It is separate from the
     * library's parse format for reply dates.
     */
    private final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    protected final VisionDesignerImpl vision;
    protected final Gallery gallery;
    protected final TemplateLibrary library;

    /**
     * Set only when the user clicks the sign-in label. While it is true, every successful listing
     * reply is passed through doGlobalLogin.
     */
    private boolean isSsoAvailable = false;

    /**
     * Zero means no forum user. getCategoryGroups and the sign-in label both test for it.
     */
    private long forumUserId = 0;
    private String forumUsername = "";
    /**
     * Every check treats a null ticket the same as this empty default.
     */
    private String ticket = "";

    public TemplateBrowser(VisionDesignerImpl visionCtx) {
        super(BundleUtil.i18n("fpmi.CloudTemplates.Title"));
        setIconImage(IconUtil.getIcon("cloud").getImage());
        vision = visionCtx;

        // Only id and token changes reach the listener. A username change on its own does not
        // refresh anything.
        vision.getCurrentPrefs().addPropertyChangeListener(CLOUD_TEMPLATES_LOGGED_IN_ID, loginListener);
        vision.getCurrentPrefs().addPropertyChangeListener(CLOUD_TEMPLATES_LOGGED_IN_TOKEN, loginListener);

        // Seeds the login fields directly, because the listener only reacts to later changes.
        forumUserId = vision.getCurrentPrefs().getLong(CLOUD_TEMPLATES_LOGGED_IN_ID);
        ticket = vision.getCurrentPrefs().getString(CLOUD_TEMPLATES_LOGGED_IN_TOKEN);
        forumUsername = vision.getCurrentPrefs().getString(CLOUD_TEMPLATES_LOGGED_IN_USERNAME);

        // The library must exist before the gallery: the gallery is built over it and takes the
        // library's paginator as its south panel. The library constructor already starts a
        // category fetch.
        library = new TemplateLibrary();
        gallery = new Gallery(library);

        gallery.setPreferredSize(new Dimension(750, 575));

        setContentPane(gallery);
    }

    @Override
    protected Component getCenteringParent() {
        return vision.getDesignerContext().getFrame();
    }

    /**
     * Logs at trace level and also shows the message to the user. The download task calls it
     * through invokeLater, so it runs on the event thread.
     */
    private void handleInvalidXml(String message, Exception ex) {
        logger.trace(message, ex);
        ErrorUtil.showError(message, ex);
    }

    /**
     * Ignores the event's value and re-reads all three login preferences on the event thread. The
     * gallery therefore refetches categories and rebuilds its groups and sign-in label from one
     * consistent login state.
     */
    PropertyChangeListener loginListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            EventQueue.invokeLater(() -> {
                forumUserId = vision.getCurrentPrefs().getLong(CLOUD_TEMPLATES_LOGGED_IN_ID);
                ticket = vision.getCurrentPrefs().getString(CLOUD_TEMPLATES_LOGGED_IN_TOKEN);
                forumUsername = vision.getCurrentPrefs().getString(CLOUD_TEMPLATES_LOGGED_IN_USERNAME);
                gallery.updateCategories();
            });
        }

    };

    /**
     * Gallery panel over the template library. Its category groups, sign-in label and paginator
     * all come from the shared login fields and the library.
     */
    private class Gallery extends AbstractBrowsableGalleryPanel<TemplateBrowsable, TemplateCategory> {

        Gallery(TemplateLibrary library) {
            super(library, null, false, 2);

            // Right-click menu on the thumbnail area, offering a refresh of the current page.
            JPopupMenu popup = new JPopupMenu();
            popup.add(refresh);

            thumbnailPanel.setComponentPopupMenu(popup);
        }

        /**
         * Refetches the page the paginator currently points at, keeping its category, filter and
         * page, and replaces the thumbnails with the result.
         */
        private Action refresh = new AbstractAction(BundleUtil.i18n("words.refresh")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TemplateBrowser.this.library.new RefreshTask().execute();
            }
        };

        @Override
        protected void onRefresh() {
            updateCategories();
        }

        /**
         * Categories are fetched on a worker. updateCategoryPanel runs from the worker's done
         * method, which is on the event thread, and only after the library's categories field has
         * been replaced.
         */
        public void updateCategories() {
            TemplateBrowser.this.library.new FetchCategoriesTask(this::updateCategoryPanel).execute();
        }

        @Override
        protected JComponent createPreviewPanel(BrowsableSelectionModel<TemplateBrowsable> selectionModel) {
            return new PreviewPanel(selectionModel);
        }

        /**
         * The decision rests on forumUserId alone. With id 0 only "Public" is offered, even when a
         * ticket is held; a signed-in user also sees "Private".
         */
        @Override
        protected String[] getCategoryGroups() {
            if (forumUserId == 0)
                return new String[]{"Public"};
            return new String[]{"Private", "Public"};
        }

        /**
         * Called from RefreshTask.done with one fetched page, which replaces the displayed
         * thumbnails.
         */
        public void update(List<TemplateBrowsable> newTemplates) {
            setBrowsables(newTemplates);
        }

        @Override
        protected JComponent createBannerPanel() {
            BannerPanel banner = new BannerPanel(BundleUtil.i18n("fpmi.CloudTemplates.Title"));
            banner.setSubtitle(BundleUtil.i18n("fpmi.CloudTemplates.SubTitle"));
            // Colors come from the bundle, with the given fallbacks when a key is absent.
            banner.setForeground(BundleUtil.get().getColor("HeaderPanel.Foreground", Color.WHITE));
            banner.setGradientPaint(
                    BundleUtil.get().getColor("HeaderPanel.LeftColor", Color.RED),
                    BundleUtil.get().getColor("HeaderPanel.RightColor", Color.GREEN),
                    false);
            banner.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.darkGray, Color.darkGray, Color.gray));
            banner.setMinimumSize(new Dimension(0, 50));

            return banner;
        }

        @Override
        protected JComponent createCategoryNorthPanel() {
            JLabel label = new JLabel();
            label.setForeground(new Color(0, 62, 105));
            label.setCursor(new Cursor(Cursor.HAND_CURSOR));
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 9, 0));

            // The sign-in text appears only when there is both no user id and no ticket. Either
            // one alone produces the sign-out label with the stored username.
            if (forumUserId == 0 && (ticket == null || ticket.isEmpty())) {
                label.setText(BundleUtil.i18n("fpmi.CloudTemplates.SignIn"));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent arg0) {
                        // This status check runs inside the mouse handler, so the click can wait
                        // for the five-second connect and read timeouts. Its result decides
                        // whether later listing replies go through doGlobalLogin.
                        isSsoAvailable = checkGlobalLoginServer();
                        SendTemplate.showLoginFrame(vision, isSsoAvailable);
                    }
                });
            } else {
                label.setText(BundleUtil.i18n("fpmi.CloudTemplates.SignOut", new Object[]{forumUsername}));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent arg0) {
                        doLogout();
                    }
                });
            }

            return label;
        }

        @Override
        protected JComponent createThumbnailSouthPanel() {
            return TemplateBrowser.this.library.getPaginator();
        }

    }

    /**
     * Clears the fields first, so any fetch built afterwards sends neither a ticket nor a forum
     * id. It then stores the same empty values under the preference keys that loginListener
     * watches.
     */
    private void doLogout() {
        forumUserId = 0;
        forumUsername = "";
        ticket = "";
        vision.getCurrentPrefs().setString(CLOUD_TEMPLATES_LOGGED_IN_TOKEN, ticket);
        vision.getCurrentPrefs().setLong(CLOUD_TEMPLATES_LOGGED_IN_ID, forumUserId);
        vision.getCurrentPrefs().setString(CLOUD_TEMPLATES_LOGGED_IN_USERNAME, forumUsername);
    }

    /**
     * Returns true only for an HTTP 200 reply whose first "active" element reads exactly "true". A
     * non-200 code, a missing element, or a network or parse exception gives false, and the error
     * is logged. No UI is touched, so any thread may call it.
     */
    public static boolean checkGlobalLoginServer() {

        boolean ssoAvailable = false;
        try {
            // Caching is off so each call sees the current status.
            HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("vision.cloudTemplates.statusUrl", GLOBAL_STATUS_URL)).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.connect();

            int responseCode = con.getResponseCode();
            String responseMessage = con.getResponseMessage();

            // The body is parsed only for a 200. Other codes are logged together with the server's
            // message.
            if (HttpURLConnection.HTTP_OK == responseCode) {

                DocumentBuilderFactory dbFactory = XMLUtil.createSafeDocumentBuilderFactory();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(con.getInputStream());

                // Only the first matching element is read; any later ones are ignored.
                NodeList statusNode = doc.getElementsByTagName("active");

                String status = null;
                if (statusNode.getLength() > 0) {
                    status = statusNode.item(0).getTextContent();
                }
                ssoAvailable = TRUE.equals(status);
            } else {
                logger.error(String.format("Status check error: http %d (%s)", responseCode, responseMessage));
            }

        } catch (Exception e) {
            logger.error("Exception thrown when attempting to contact Single Sign On server", e);
        }

        return ssoAvailable;
    }

    /**
     * Shared fallback icon for templates built with null screenshot bytes.
     */
    private static ImageIcon noThumbnailImage = new ImageIcon(IconUtil.getRootIcon("no_thumb.png").getImage());

    /**
     * Library backed by the web service. Categories are cached in a field, while templates are
     * fetched one page at a time on each request and never cached.
     */
    private class TemplateLibrary extends BrowsableLibrary<TemplateBrowsable, TemplateCategory> {

        /**
         * Parses the "lastEdited" strings in listing replies. A string in another layout throws
         * ParseException and fails the whole page.
         */
        private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        /**
         * Empty until the first category fetch completes. After that, FetchCategoriesTask.done
         * replaces it as a whole on the event thread.
         */
        List<TemplateCategory> categories;
        private final Paginator paginator = new Paginator();

        public TemplateLibrary() {
            categories = new ArrayList<>();
            // The first fetch fires a state change when it completes, so the gallery rereads the
            // categories.
            new FetchCategoriesTask(() -> fireStateChanged()).execute();
        }

        /**
         * Fetches categories in the background. done stores the list and then runs the callback;
         * on failure it shows an error, keeps the old categories and skips the callback.
         */
        private class FetchCategoriesTask extends SwingWorker<List<TemplateCategory>, Void> {
            private Runnable onDone;

            private FetchCategoriesTask(Runnable onDone) {
                this.onDone = onDone;
            }

            @Override
            protected List<TemplateCategory> doInBackground() throws Exception {
                return collectCategories();
            }

            @Override
            protected void done() {
                try {
                    categories = get();
                    if (onDone != null)
                        onDone.run();
                } catch (Exception e) {
                    ErrorUtil.showError("Unable to get template categories", e);
                }
            }
        }

        /**
         * Fetches the paginator's current page in the background and hands it to the gallery. On
         * failure an error is shown and the displayed thumbnails stay as they were.
         */
        private class RefreshTask extends SwingWorker<List<TemplateBrowsable>, Void> {
            @Override
            protected List<TemplateBrowsable> doInBackground() throws Exception {
                return collectTemplates();
            }

            @Override
            protected void done() {
                try {
                    gallery.update(get());
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                }
            }
        }

        /**
         * An unsuccessful service result returns an empty list instead of throwing, unlike
         * collectTemplates. With single sign-on on, doGlobalLogin may update the login fields or
         * throw first.
         */
        private List<TemplateCategory> collectCategories() throws Exception {
            List<TemplateCategory> categories = new ArrayList<>();

            JSONObject req = new JSONObject();

            // The ticket takes priority. For example, ticket "" with id 42 sends forumId 42, while
            // any nonempty ticket sends only the ticket.
            if (ticket != null && !ticket.isEmpty()) {
                req.put(TICKET_ID_PARAM, ticket);
            } else if (forumUserId != 0) {
                req.put(FORUM_ID, forumUserId);
            }

            IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("listcategories", req, "Collecting all template browsing categories");
            if (res.isSuccess()) {
                JSONObject obj = res.getObj();

                // The login check runs before the categories are read, so a rejected or expired
                // ticket aborts the whole fetch with its exception.
                if (isSsoAvailable) {
                    doGlobalLogin(obj);
                }

                JSONArray array = obj.getJSONArray("categories");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject cat = array.getJSONObject(i);
                    // Each entry must have id, name and group. A missing field throws
                    // JSONException, and the whole category fetch fails.
                    categories.add(new TemplateCategory(cat.getLong("id"), cat.getString("name"), cat.getString("group")));
                }
            }
            return categories;
        }

        /**
         * An unsuccessful service result throws a localized error here. Callers either show it or
         * report it from done.
         */
        private List<TemplateBrowsable> collectTemplates() throws Exception {
            List<TemplateBrowsable> templates = new ArrayList<>();

            // Starts from the paginator's category, filter, limit and offset. The login keys are
            // added on top.
            JSONObject req = paginator.getRequestFilter();

            if (ticket != null && !ticket.isEmpty()) {
                req.put("ticketId", ticket);
            } else if (forumUserId != 0) {
                req.put("forumId", forumUserId);
            }


            IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("listtemplates", req, "Collecting templates");
            if (res.isSuccess()) {
                JSONObject obj = res.getObj();

                if (isSsoAvailable) {
                    doGlobalLogin(obj);
                }

                // The reply must carry count and limit; a missing offset defaults to 0. The
                // paginator marks its own page field as current, not this offset.
                int count = obj.getInt("count");
                int limit = obj.getInt("limit");
                int offset = 0;
                if (obj.has("offset")) {
                    offset = obj.getInt("offset");
                }
                // Posts the link rebuild to the event thread before the templates are parsed, so
                // links can update even if a later entry fails to parse.
                paginator.update(count, limit, offset);

                JSONArray array = obj.getJSONArray("templates");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // The screenshot arrives as Base64 text and is decoded to image bytes for the
                    // thumbnail.
                    byte[] screenshot = Base64.decode(json.getString("screenshot"));
                    // The category comes from the paginator, not the reply. A search resets it to
                    // null, so search results never show the delete button.
                    TemplateBrowsable template = new TemplateBrowsable(
                            json.getLong("id"),
                            json.getString("name"),
                            json.getString("description"),
                            json.getInt("size"),
                            screenshot,
                            df.parse(json.getString("lastEdited")),
                            json.getString("author"),
                            json.getString("fileURL"),
                            paginator.getCategory());
                    templates.add(template);
                }
                return templates;
            } else {
                throw new Exception(BundleUtil.i18n("fpmi.CloudTemplates.TemplatesError"));
            }
        }

        /**
         * A "valid" status takes the user id from forumId, or from globalLoginId when that left it
         * below 1, and the username from "user". It succeeds only if the id is above 0 and the
         * name is nonempty. Any other non-expired status, including a missing one, logs out and
         * throws. "expired" logs out and throws only while a ticket is held. The new fields are
         * not written to the preferences.
         */
        private boolean doGlobalLogin(JSONObject obj) throws Exception {
            boolean loginSuccess = false;

            String ticketStatus = null;
            if (obj.has(TICKET_STATUS)) {
                ticketStatus = obj.getString(TICKET_STATUS);
            }
            if (TICKET_VALID.equals(ticketStatus)) {
                if (obj.has(FORUM_ID)) {
                    String forumUserIdStr = obj.getString(FORUM_ID);
                    if (forumUserIdStr != null) {
                        // Long.valueOf throws NumberFormatException for non-numeric text, and that
                        // exception propagates out of the fetch.
                        forumUserId = Long.valueOf(forumUserIdStr);
                    }
                }
                // globalLoginId is used only when forumId was absent or gave a value below 1.
                if (forumUserId < 1 && obj.has(GLOBAL_LOGIN_ID)) {
                    String forumUserIdStr = obj.getString(GLOBAL_LOGIN_ID);
                    if (forumUserIdStr != null) {
                        forumUserId = Long.valueOf(forumUserIdStr);
                    }
                }
                if (obj.has(GLOBAL_LOGIN_USERNAME)) {
                    forumUsername = obj.getString(GLOBAL_LOGIN_USERNAME);
                }
                if (forumUserId > 0 && forumUsername != null && !forumUsername.isEmpty()) {
                    loginSuccess = true;
                }
            } else if (!TICKET_EXPIRED.equals(ticketStatus)) {
                // A missing status field also lands here, and the error message then carries null
                // as the status.
                doLogout();
                throw new Exception(BundleUtil.i18n("fpmi.CloudTemplates.LoginError", new Object[]{ticketStatus}));
            } else if (ticket != null && !ticket.isEmpty()) {
                // Reached for "expired" while a ticket is held. With no ticket, the method returns
                // false without throwing.
                doLogout();
                throw new Exception(BundleUtil.i18n("fpmi.CloudTemplates.SessionExpired"));
            }
            return loginSuccess;
        }

        public JPanel getPaginator() {
            return paginator;
        }

        /**
         * Templates are only fetched per category or per search, one page at a time, so there is
         * no full list to return.
         */
        public List<TemplateBrowsable> getAllBrowsables() {
            // not really all, actually
            return Collections.emptyList();
        }

        public List<TemplateCategory> getCategories() {
            return categories;
        }

        /**
         * Resets to page 0 of this category with no filter, then fetches synchronously on the
         * calling thread. An error is shown and an empty list returned.
         */
        @Override
        public List<TemplateBrowsable> getBrowsables(TemplateCategory category) {
            paginator.reset(category, null);
            try {
                return collectTemplates();
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }
            return Collections.emptyList();
        }

        /**
         * Searches across all categories: the category is null and the filter is sent instead of a
         * categoryId.
         */
        public List<TemplateBrowsable> getSearchBrowsables(String filter) {
            paginator.reset(null, filter);
            try {
                return collectTemplates();
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }
            return Collections.emptyList();
        }

        /**
         * Page controls shown under the thumbnails. The fields below are volatile because the
         * event thread writes them while worker threads read them in getRequestFilter.
         */
        private class Paginator extends JPanel {

            private volatile int page = 0;
            private volatile TemplateCategory category;
            private volatile String filter;
            /**
             * centered holds the prev link, page links and next link, all rebuilt on every update.
             * countLabel shows the total.
             */
            private JPanel centered;
            private JLabel countLabel;

            Paginator() {
                super(new MigLayout("ins 0"));
                centered = new JPanel(new MigLayout("ins 0"));
                countLabel = new JLabel();
                countLabel.setForeground(Color.DARK_GRAY);
                countLabel.setFont(new Font("Dialog", Font.PLAIN, 10));

                // "pushx, ax 50%" gives centered the spare width and centers its content, leaving
                // countLabel at the right edge.
                add(centered, "pushx, ax 50%");
                add(countLabel);
            }

            /**
             * Going back to page 0 makes a new category or search always start at its first page.
             */
            public void reset(TemplateCategory category, String filter) {
                page = 0;
                this.category = category;
                this.filter = filter;
            }

            public TemplateCategory getCategory() {
                return category;
            }

            /**
             * For example, category id 7, page 3 and no filter give categoryId 7, limit 25 and
             * offset 75.
             */
            public JSONObject getRequestFilter() throws JSONException {
                JSONObject req = new JSONObject();
                if (category != null) {
                    req.put("categoryId", category.getId());
                }
                if (filter != null) {
                    req.put("filter", filter);
                }
                req.put("limit", PAGINATION_LIMIT);
                req.put("offset", page * PAGINATION_LIMIT);
                return req;
            }

            public int getPage() {
                return page;
            }

            /**
             * Only the page changes before RefreshTask runs, so the category and filter from the
             * last reset carry over.
             */
            protected void setPage(int newPage) {
                page = newPage;
                new RefreshTask().execute();
            }

            /**
             * Disables itself after a click until the next update sets its enabled state from the
             * new page. This blocks repeated clicks while a fetch is pending.
             */
            private Action prev = new AbstractAction(BundleUtil.i18n("words.previous").toLowerCase()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (page > 0) {
                        setPage(page - 1);
                        setEnabled(false);
                    }
                }
            };

            /**
             * There is no upper bound here. update disables the action on the last page, and the
             * click disables it until the reply arrives.
             */
            private Action next = new AbstractAction(BundleUtil.i18n("words.next").toLowerCase()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setPage(page + 1);
                    setEnabled(false);
                }
            };

            /**
             * Runs on the event thread and rebuilds every link from scratch.
             */
            public void update(int count, int limit, int offset) {

                EventQueue.invokeLater(() -> {
                    countLabel.setText(BundleUtil.i18n("fpmi.CloudTemplates.TotalFound", new Object[]{count}));

                    // Number of pages. For example, 120 templates with limit 25 give ceil(4.8) =
                    // 5.
                    int sectionCount = (int) Math.ceil((double) count / limit);
                    centered.removeAll();
                    // With one page or none, centered is only emptied, so no controls are shown.
                    if (sectionCount > 1) {
                        prev.setEnabled(page > 0);
                        next.setEnabled(page < sectionCount - 1);

                        LinkButton button = new LinkButton(prev);
                        button.setMouseUpColor(Color.BLACK);
                        centered.add(button);

                        // Holds at most nine entries: first page, gap, five pages around the
                        // current one, gap, last page.
                        List<Integer> sections = new ArrayList<Integer>(9);

                        int last = sectionCount - 1;
                        // Windowing for more than 7 pages. With 20 pages (last 19): page 2 shows 0
                        // to 5, gap, 19; page 17 shows 0, gap, 14 to 19; page 10 shows 0, gap, 8
                        // to 12, gap, 19.
                        if (sectionCount > 7) {
                            if (page < 4) {
                                for (int s = 0; s <= 5; s++) {
                                    sections.add(s);
                                }
                                sections.add(null);
                                sections.add(last);
                            } else if (page > last - 4) {
                                sections.add(0);
                                sections.add(null);
                                for (int s = last - 5; s <= last; s++) {
                                    sections.add(s);
                                }
                            } else {
                                sections.add(0);
                                sections.add(null);
                                for (int s = page - 2; s <= page + 2; s++) {
                                    sections.add(s);
                                }
                                sections.add(null);
                                sections.add(last);
                            }
                        } else {
                            for (int s = 0; s < sectionCount; s++) {
                                sections.add(s);
                            }
                        }

                        for (Integer s : sections) {
                            // A null entry marks a gap, drawn as "...".
                            if (s == null) {
                                centered.add(new JLabel("..."));
                            } else {
                                LinkButton link = new LinkButton(new PageAction(s));
                                link.setHorizontalAlignment(SwingConstants.CENTER);
                                link.setMouseUpColor(Color.BLACK);
                                // The current page is bold with a rollover-colored line border.
                                // The others get a 1-pixel empty border so they keep the same
                                // size.
                                if (s == getPage()) {
                                    link.setFont(new Font("Dialog", Font.BOLD, 12));
                                    link.setBorder(new LineBorder(UIManager.getColor("Button.rolloverIndicator")));
                                } else {
                                    link.setBorder(new EmptyBorder(1, 1, 1, 1));
                                }
                                // The "sg a" size group gives every page link the same width.
                                centered.add(link, "sg a");
                            }
                        }

                        button = new LinkButton(next);
                        button.setMouseUpColor(Color.BLACK);
                        centered.add(button);
                    }

                    centered.revalidate();
                });

            }

            /**
             * Action for one page link. Clicking it jumps straight to that page.
             */
            private class PageAction extends AbstractAction {
                private final int pageNumber;

                public PageAction(int pageNumber) {
                    // The label is one-based: page 0 shows "1".
                    super("" + (pageNumber + 1));
                    this.pageNumber = pageNumber;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    setPage(pageNumber);
                }
            }
        }

    }

    /**
     * Detail pane for the selected thumbnail. Each selection change calls setTemplate, which fills
     * the labels and switches header, prompt and button visibility.
     */
    private class PreviewPanel extends JPanel implements ChangeListener {

        BrowsableSelectionModel<TemplateBrowsable> selectionModel;

        ThumbnailViewer viewer;
        JLabel noTemplate, label;
        JLabel desc, author, size, lastEdited;
        HeaderLabel descHeader, authorHeader, sizeHeader, lastEditedHeader;
        JButton install, delete;

        TemplateBrowsable template;

        PreviewPanel(BrowsableSelectionModel<TemplateBrowsable> selectionModel) {
            super(new MigLayout("fill"));

            this.selectionModel = selectionModel;

            // The panel listens for the rest of its life, and each change re-reads the model's
            // current selection.
            selectionModel.addChangeListener(this);

            noTemplate = new JLabel(BundleUtil.i18n("fpmi.CloudTemplates.Browser.SelectTemplate"));
            noTemplate.setVisible(false);
            noTemplate.setBackground(new Color(221, 231, 238));
            noTemplate.setForeground(new Color(0, 21, 110));
            noTemplate.setFont(noTemplate.getFont().deriveFont(Font.BOLD, 16));
            add(noTemplate, "growx, spanx 2, hidemode 3");

            viewer = new ThumbnailViewer();

            install = new JButton(installAction);
            install.setVisible(false);
            install.setFont(new Font("Dialog", Font.BOLD, 12));

            delete = new JButton(deleteAction);
            delete.setVisible(false);
            delete.setFont(new Font("Dialog", Font.BOLD, 12));

            JPanel leftPanel = new JPanel(new MigLayout("ins 0"));
            leftPanel.add(viewer, "wrap");
            leftPanel.add(install, "growx, wrap");
            leftPanel.add(delete, "growx");

            add(leftPanel, "aligny top");

            label = new JLabel();
            label.setBackground(new Color(221, 231, 238));
            label.setForeground(new Color(0, 21, 110));
            label.setFont(label.getFont().deriveFont(Font.BOLD, 16));

            descHeader = HeaderLabel.forKey("fpmi.CloudTemplates.Description");
            descHeader.setVisible(false);
            desc = new JLabel();

            authorHeader = HeaderLabel.forKey("fpmi.CloudTemplates.Author");
            authorHeader.setVisible(false);
            author = new JLabel();

            sizeHeader = HeaderLabel.forKey("fpmi.CloudTemplates.Size");
            sizeHeader.setVisible(false);
            size = new JLabel();

            lastEditedHeader = HeaderLabel.forKey("fpmi.CloudTemplates.LastEdited");
            lastEditedHeader.setVisible(false);
            lastEdited = new JLabel();

            // labels on the right
            JPanel rightPanel = new JPanel(new MigLayout("fillx"));
            rightPanel.add(label, "spanx 2, wrap 8px");
            rightPanel.add(descHeader, "growx, spanx 2, wrap 0");
            rightPanel.add(desc, "gapleft 5px, spanx 2, wrap 8px");

            rightPanel.add(authorHeader);
            rightPanel.add(author, "pushx, growx, wrap");

            rightPanel.add(sizeHeader);
            rightPanel.add(size, "pushx, growx, wrap");

            rightPanel.add(lastEditedHeader);
            rightPanel.add(lastEdited, "pushx, growx");

            add(rightPanel, "push, grow");

            // Sets up the display for the current selection, which may be null.
            setTemplate((TemplateBrowsable) selectionModel.getSelected());
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            setTemplate((TemplateBrowsable) selectionModel.getSelected());
        }

        /**
         * Downloads whatever is selected at the moment of the click, run through the client
         * progress manager.
         */
        private Action installAction = new AbstractAction(BundleUtil.i18n("fpmi.CloudTemplates.Template.Install")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ClientProgressManager.getInstance().runTask(new DownloadTemplate((TemplateBrowsable) selectionModel.getSelected()));
            }
        };

        /**
         * Asks for confirmation, shows a loading icon on the action, and sends the delete request
         * in the background. Whatever the outcome, it clears the icon and refreshes the current
         * page.
         */
        private Action deleteAction = new AbstractAction(BundleUtil.i18n("words.delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Boolean delete = ((Boolean) ErrorUtil.showConfirm(TemplateBrowser.this
                        , BundleUtil.i18n("phrase.AreYouSure"), BundleUtil.i18n("words.delete")));

                // showConfirm's result is boxed, so comparing with Boolean.TRUE also handles null.
                if (Boolean.TRUE.equals(delete)) {
                    putValue(Action.SMALL_ICON, LoadingLabel.LOADING_GIF);
                    new SwingWorker<Boolean, Void>() {

                        @Override
                        protected Boolean doInBackground() throws Exception {

                            JSONObject req = new JSONObject();
                            if (forumUserId != 0) {
                                req.put(FORUM_ID, forumUserId);
                            }
                            if (ticket != null && !ticket.isEmpty()) {
                                req.put(TICKET_ID_PARAM, ticket);
                            }
                            // Uses the template last passed to setTemplate, which is the one shown
                            // in this panel.
                            req.put("resourceId", template.getId());
                            IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("delete", req, "Deleting private template.");
                            return res.isSuccess();
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (Exception e1) {
                                ErrorUtil.showError(e1);
                            } finally {
                                // In finally, so the icon is cleared and the list refreshed even
                                // after an error.
                                putValue(Action.SMALL_ICON, null);
                                library.new RefreshTask().execute();
                            }
                        }
                    }.execute();
                }
            }
        };

        /**
         * Reads the template file from its URL, imports it as project XML, and creates each
         * template resource in the open project. It then opens the created templates on the event
         * thread.
         */
        private class DownloadTemplate implements AsyncClientTask {
            private TemplateBrowsable templateToDownload;

            public DownloadTemplate(TemplateBrowsable template) {
                this.templateToDownload = template;
            }

            @Override
            public String getTaskTitle() {
                return BundleUtil.i18n("fpmi.CloudTemplates.Downloading");
            }

            /**
             * No cancel is offered; the download and import run to completion or fail.
             */
            @Override
            public boolean canCancel() {
                return false;
            }

            /**
             * The progress listener is not used, so no intermediate progress is reported.
             */
            @Override
            public void run(TaskProgressListener progressListener) {
                InputStream is = null;
                try {
                    URL url = new URL(templateToDownload.getFileURL());
                    is = url.openStream();
                    ProjectImport temp = ProjectFileUtil.importFromXml(is, "");
                    List<ProjectResource> importedResources = new ArrayList<>();

                    temp.getResources().stream()
                            .filter(r -> r.getResourceType().equals(TemplateManager.RESOURCE_TYPE))
                            .filter(r -> {
                                // Folder entries are skipped so that only actual template
                                // resources are created.
                                ResourcePath resourcePath = r.getResourcePath();
                                return !resourcePath.isModuleFolder() && !resourcePath.isResourceTypeFolder();
                            })
                            .forEach(r -> {
                                DesignableProject project = vision.getProject();

                                importedResources.add(
                                        project.createResourceSafe(
                                                r.getResourcePath(),
                                                b -> b.copyFrom(r)
                                        )
                                );
                            });

                    // Opening happens only after every resource has been created, and it is
                    // deferred to the event thread because it touches the workspace.
                    SwingUtilities.invokeLater(() ->
                            importedResources.stream()
                                    .map(ProjectResource::getResourcePath)
                                    .forEach(path -> vision.getWorkspace().openTemplate(path))
                    );
                } catch (Exception ex) {

                    // Any failure in fetching, parsing or creating is reported here. Resources
                    // created before the failure stay in the project and are not opened.
                    SwingUtilities.invokeLater(() -> handleInvalidXml(BundleUtil.i18n("fpmi.CloudTemplates.Import.Error"), ex));
                } finally {
                    // closeQuietly accepts null, which covers the case where the URL stream never
                    // opened.
                    IOUtils.closeQuietly(is);
                }
            }
        }

        /**
         * A null template clears every field, shows the select prompt, and hides the headers and
         * buttons.
         */
        private void setTemplate(TemplateBrowsable template) {
            viewer.setTemplate(template);
            label.setText(template == null ? "" : template.toString());
            // The "<html>" prefix makes the label render the description as HTML, so long text
            // wraps.
            desc.setText("<html>" + (template == null ? "" : template.getDescription()));
            author.setText(template == null ? "" : template.getForumUsername());
            size.setText(template == null ? "" : FormatUtil.formatByteSize(template.getSize()));
            lastEdited.setText(template == null ? "" : df.format(template.getLastEdited()));

            noTemplate.setVisible(template == null);
            install.setVisible(template != null);
            // Delete is shown only for templates fetched under a private category. Search results
            // have no category, so it stays hidden for them.
            delete.setVisible(
                    template != null &&
                            template.getTemplateCategory() != null &&
                            template.getTemplateCategory().isPrivate());

            descHeader.setVisible(template != null);
            sizeHeader.setVisible(template != null);
            authorHeader.setVisible(template != null);
            lastEditedHeader.setVisible(template != null);
            this.template = template;
        }

        /**
         * Draws the thumbnail in a fixed 150 by 150 box, or takes no space when there is none.
         */
        private class ThumbnailViewer extends JComponent {

            TemplateBrowsable template;

            /**
             * Size changes need revalidate for the layout to take effect, and repaint to draw the
             * new image.
             */
            public void setTemplate(TemplateBrowsable template) {
                this.template = template;
                if (template != null && template.getThumbnail() != null) {
                    setPreferredSize(new Dimension(150, 150));
                    setMinimumSize(new Dimension(150, 150));
                } else {
                    setPreferredSize(new Dimension(0, 0));
                    setMinimumSize(new Dimension(0, 0));
                }
                revalidate();
                repaint();
            }

            /**
             * Fills white and draws a gray outline, then fits the image into the 140 by 140 area
             * inside a 5-pixel margin, keeping its aspect ratio.
             */
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);

                if (template != null && template.getThumbnail() != null) {
                    Image image = template.getThumbnail().getImage();

                    Graphics2D g = (Graphics2D) graphics;

                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, 150, 150);

                    g.setColor(Color.GRAY);
                    g.drawRect(0, 0, 149, 149);

                    int w = image.getWidth(null);
                    int h = image.getHeight(null);

                    // A non-positive size means the image size is not known. The box is then left
                    // empty, which also avoids dividing by zero below.
                    if (w <= 0 || h <= 0)
                        return;

                    float ratio = (float) w / (float) h;
                    float desiredRatio = 1.0f;
                    // For example, a 100x60 image is drawn unscaled at (25,45). A 280x140 image
                    // has ratio 2, so it becomes 140x70 at (5,40).
                    if (w < 140 && h < 140) {
                        // image is smaller than bounds, do not scale up
                        int offsetX = (140 - w) / 2;
                        int offsetY = (140 - h) / 2;

                        g.drawImage(image, 5 + offsetX, 5 + offsetY, w, h, this);
                    } else if (ratio > desiredRatio) {
                        // image is landscape
                        int adjustedWidth = 140;
                        // Width is 140, and the height shrinks by the ratio and is centered
                        // vertically.
                        int adjustedHeight = Math.round(140.0f / ratio);

                        int offsetY = (140 - adjustedHeight) / 2;

                        g.drawImage(image, 5, 5 + offsetY, adjustedWidth, adjustedHeight, this);
                    } else {
                        // image is portrait
                        int adjustedHeight = 140;
                        // Reached for tall images and also for a square 200x200 one, since a ratio
                        // of 1 is not above the desired ratio. A 70x280 image becomes 35x140 at
                        // (57,5).
                        int adjustedWidth = Math.round(140.0f * ratio);

                        int offsetX = (140 - adjustedWidth) / 2;

                        g.drawImage(image, 5 + offsetX, 5, adjustedWidth, adjustedHeight, this);
                    }
                }
            }
        }
    }

    /**
     * Data for one listing entry, fixed at construction. Its category is the one it was fetched
     * under.
     */
    private static class TemplateBrowsable implements Browsable {
        private final long id;
        private final String name;
        private final String forumUsername;
        private final String description;
        private final String fileUrl;
        private final int size;
        private final Date lastEdited;
        private final ImageIcon thumbnail;
        private final TemplateCategory category;

        public TemplateBrowsable(long id, String name, String description, int size, byte[] thumbnail, Date lastEdited, String forumUsername, String fileUrl, TemplateCategory category) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.size = size;
            this.lastEdited = lastEdited;
            this.forumUsername = forumUsername;
            this.fileUrl = fileUrl;
            this.category = category;
            // Null screenshot bytes fall back to the shared no-thumbnail icon.
            if (thumbnail != null) {
                this.thumbnail = new ImageIcon(thumbnail);
            } else {
                this.thumbnail = noThumbnailImage;
            }
        }

        public long getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Orders by name, ignoring case, through toString.
         */
        @Override
        public int compareTo(Browsable o) {
            return this.toString().compareToIgnoreCase(o.toString());
        }

        /**
         * The hash comes from the id alone, folding its high 32 bits into the low ones.
         */
        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }

        public String getName() {
            return name;
        }

        /**
         * Always returns null. The category is exposed through getTemplateCategory instead.
         */
        public String getCategory() {
            return null;
        }

        public TemplateCategory getTemplateCategory() {
            return category;
        }

        public ImageIcon getThumbnail() {
            return thumbnail;
        }

        public String getForumUsername() {
            return forumUsername;
        }

        public String getDescription() {
            return description;
        }

        public int getSize() {
            return size;
        }

        public Date getLastEdited() {
            return lastEdited;
        }

        public String getFileURL() {
            return fileUrl;
        }
    }
}
