/*
 * Builds one designer window that shows one of two pages: a login form for the cloud template
 * service, or an upload form for a template resource. lazyInit picks the page from the credentials
 * stored in the designer preferences and from whether a resource was given. loginAction checks the
 * credentials with an HTTP login endpoint or with the "authenticate" web service, saves the result
 * to preferences, then closes the window or rebuilds it as the upload page. submitAction validates
 * the form, and uploadTemplate asks the "upload" service whether the name exists. It then exports
 * the template as XML with a PNG thumbnail and passes the request to UploadTemplateTask. A static
 * reference keeps a single login-only window in use while it is open.
 */
package com.garvozo.factorypmi.designer.tools.templatebrowser;

import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.tools.IAWebServiceUtils;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.LazyFrame;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.hints.AbstractListIntelliHints;
import com.jidesoft.swing.SelectAllUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Dialog where the user goes to send template data to the cloud.
 * First time the user is sent, it will show the login page.
 */
public class SendTemplate extends LazyFrame {
    /**
     * Default login endpoint. The login action uses the system property
     * vision.cloudTemplates.loginUrl first and falls back to this value only when that property is
     * unset.
     */
    public static final String GLOBAL_LOGIN_URL = "https://account.garvozo.com/rest/login";
    public static final String GLOBAL_REGISTER_URL = "https://account.garvozo.com/register";
    /**
     * Sent URL-encoded as the "service" parameter of the login POST. It is never opened directly.
     */
    public static final String WS_TICKET_URL = "https://www.garvozo.com/cloud-templates";
    /**
     * Compared, case-sensitively, with the text of the first "status" element in the login
     * server's XML reply.
     */
    public static final String LOGIN_SUCCESS = "SUCCESS";


    //The ProjectResource of the selected template
    private ProjectResource resource;

    //Logged-in forum user id, read from the preferences.
    private Long forumUserId = null;

    //Store a handle to the context, used for reading and storing prefs.
    private VisionDesignerImpl context;

    //Global GUI variables.
    private JPanel main;
    /**
     * These widgets are created in lazyInit. The username, password, login and loginFail fields
     * exist only after the login page has been built. The name, tags, radio buttons and desc
     * fields exist only after the upload page has been built.
     */
    private JTextField username;
    private JTextField name;
    private JTextField tags;
    private JRadioButton publicRadio;
    private JRadioButton privateRadio;
    private JTextArea desc;
    private JPasswordField password;
    private JButton login;
    private JLabel loginFail;
    /**
     * Filled when the upload page is built. It is read by the thumbnail painter and PNG-encoded by
     * uploadTemplate.
     */
    private BufferedImage image; //Used in the upload dialog to show the selected template's thumbnail.

    /**
     * Chooses which login path loginAction takes and which banner and label texts appear. It also
     * decides whether the stored login token is added to web service requests.
     */
    private boolean isGlobalLoginAvailable = false;

    //Global logger
    static Logger logger = Logger.getLogger(SendTemplate.class);

    //Singleton method
    private static SendTemplate loginFrame = null;
    /**
     * Reuses the current login-only window while it is open, and otherwise replaces it. Because
     * this path passes a null resource, lazyInit always shows the login page, and a successful
     * login closes the window.
     */
    public static void showLoginFrame(VisionDesignerImpl context, boolean doGlobalLogin) {
        if(loginFrame == null || !loginFrame.isOpen()) {
            loginFrame = new SendTemplate(BundleUtil.i18n("fpmi.CloudTemplates.Login.Title"), context, doGlobalLogin);
        }

        loginFrame.open();
    }

    //Private constructor for showing the login page when the user just wants to log in.
    private SendTemplate(String title, VisionDesignerImpl context, boolean doGlobalLogin) {
        // Delegates with a null resource. That forces the login page and makes a successful login
        // close the window instead of showing an upload form.
        this(title, context, doGlobalLogin, null);
    }
    //Public constructor for showing the login page when the user is trying to upload something.
    public SendTemplate(VisionDesignerImpl context, boolean doGlobalLogin, ProjectResource resource) {
        // Used when uploading. A non-null resource lets lazyInit show the upload page once
        // credentials are stored.
        this(BundleUtil.i18n("fpmi.CloudTemplates.SendTo.Name"), context, doGlobalLogin, resource);
    }
    /**
     * All widgets are built later, in lazyInit. The constructor only records the context, the
     * resource and the login mode.
     */
    private SendTemplate(String title, VisionDesignerImpl context, boolean doGlobalLogin, ProjectResource resource) {
        super(title);
        setIconImage(IconUtil.getIcon("cloud").getImage());
        setName("cloud-template-dialog");
        this.context = context;
        this.resource = resource;
        this.isGlobalLoginAvailable = doGlobalLogin;
    }

    @Override
    protected void lazyInit() {
        // Credentials are read from preferences on every call and not cached. After loginAction
        // stores new values and reopens the window, this method sees them.
        forumUserId = context.getCurrentPrefs().getLong("CloudTemplates.LoggedInId");
        String ticket = context.getCurrentPrefs().getString("CloudTemplates.LoggedInToken");

        //Clear the contents of the dialog so that these don't stack on top of each other.
        getContentPane().removeAll();
        // main is created once and then kept. It is installed as the content pane only on the
        // first build, so later builds clear it with removeAll and refill the same panel.
        boolean setContentPane = false;
        if(main == null) {
            main = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0 0 0","[][grow]","[][][grow]"));
            setContentPane = true;
        }

        Dimension newSize;
        // The login page appears when the resource is null, or when there is neither a stored user
        // id (0) nor a non-empty token. For example, with a resource present, a stored id of 42
        // alone or a token alone is enough to reach the upload page.
        if((forumUserId == 0 && (ticket == null || ticket.length() == 0)) || resource == null) { //Log in page.
            newSize = new Dimension(350, 280);
            setResizable(false);

            JPanel loginPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0 0 0"));

            // Greeting text.
            String bannerText;
            // In both modes the texts come from the resource bundle. Only the key differs: the
            // non-global mode uses the keys ending in Deprecated.
            if(isGlobalLoginAvailable)
                bannerText = BundleUtil.i18n("fpmi.CloudTemplates.Login");
            else
                bannerText = BundleUtil.i18n("fpmi.CloudTemplates.Login.Deprecated");

            // Draws the cloud_login.png image at the top-left corner before the label paints its
            // text. The right-aligned text is therefore laid over the image.
            JLabel loginText = new JLabel(bannerText) {
                @Override
                protected void paintComponent(Graphics g) {
                    g.drawImage(IconUtil.getRootIcon(SendTemplate.class, "cloud_login.png").getImage(), 0, 0, null);
                    super.paintComponent(g);
                }
            };
            String loginFontColor = BundleUtil.i18n("fpmi.CloudTemplates.Login.FontColor");
            // The bundle value is parsed as a hex RGB number, so "FFFFFF" becomes 16777215, which
            // is white. A value that is not valid hex throws NumberFormatException out of
            // lazyInit.
            int rgb = Integer.parseInt(loginFontColor, 16);
            loginText.setForeground(new Color(rgb));
            loginText.setPreferredSize(new Dimension(350,60));
            loginText.setHorizontalAlignment(SwingConstants.RIGHT);
            loginPanel.add(loginText, "growx, wrap 8px");

            // Login failed text. Invisible by default.
            loginFail = new JLabel("");
            // Stays hidden until loginAction sets an error message. With hidemode 3 it takes up no
            // layout space while hidden.
            loginFail.setVisible(false);
            loginFail.setForeground(new Color(0xFF, 0x00, 0x00));
            loginPanel.add(loginFail, "gap 8px 8px 0 0, growx, wrap, hidemode 3");

            String usernameText, passwordText;
            if(isGlobalLoginAvailable) {
                usernameText = BundleUtil.i18n("fpmi.CloudTemplates.Username");
                passwordText = BundleUtil.i18n("fpmi.CloudTemplates.Password");
            } else {
                usernameText = BundleUtil.i18n("fpmi.CloudTemplates.Username.Deprecated");
                passwordText = BundleUtil.i18n("fpmi.CloudTemplates.Password.Deprecated");
            }

            // Username label.
            loginPanel.add(new HeaderLabel(usernameText), "gap 8px 8px 0 0, growx, wrap");

            // Username field.
            username = new JTextField();
            loginPanel.add(username, "gap 11px 8px 0 0, growx, wrap");

            // Password label.
            loginPanel.add(new HeaderLabel(passwordText), "gap 8px 8px 0 0, growx, wrap");

            // Password field.
            password = new JPasswordField();
            loginPanel.add(password, "gap 11px 8px 0 0, growx, wrap 15px");

            // Login button.
            login = new JButton(loginAction);
            // Makes Enter in either text field trigger loginAction.
            getRootPane().setDefaultButton(login);
            loginPanel.add(login, "gap 8px 8px 0 0, ax left, wrap 10px");

            // "Register for an account" link.
            JLabel register = new JLabel(BundleUtil.i18n("fpmi.CloudTemplates.Register"));
            register.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // Opens the registration page in the system browser when the label is pressed. An
            // IOException is swallowed, so a failed launch does nothing visible.
            register.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    try {
                        BrowserLauncher.openURL(GLOBAL_REGISTER_URL);
                    } catch (IOException ignored) {}
                }
            });
            loginPanel.add(register, "gap 8px 8px 0 0, growx");

            // Add to parent.
            main.add(loginPanel, "growx");
        } else { //Upload page.
            // Upload page. It is resizable, with a two-column grid: the banner spans both columns,
            // the thumbnail and facts are on the left, and the form is on the right.
            newSize = new Dimension(500,450);
            setResizable(true);

            BannerPanel banner = new BannerPanel(BundleUtil.i18n("fpmi.CloudTemplates.Upload"));
            banner.setSubtitle(BundleUtil.i18n("fpmi.CloudTemplates.Upload.SubTitle"));
            // Colors come from the bundle's theme keys. The literal colors are used only when a
            // key is missing.
            banner.setForeground(BundleUtil.get().getColor("HeaderPanel.Foreground", Color.WHITE));
            banner.setGradientPaint(
                    BundleUtil.get().getColor("HeaderPanel.LeftColor", Color.RED),
                    BundleUtil.get().getColor("HeaderPanel.RightColor", Color.GREEN), false);

            banner.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.darkGray, Color.darkGray, Color.gray));
            banner.setMinimumSize(new Dimension(0, 50));

            // Spans two columns of row 0, which puts the banner above both side panels.
            main.add(banner, "cell 0 0 2 1, growx");

            //Commit the designable before reading its thumbnail.
            context.getWorkspace().commitDesignable(resource.getResourcePath());

            //Grab the thumbnail for this template.
            image = context.getRoot().getTemplateManager().getTemplateThumbnail(resource.getFolderPath());
            JPanel leftPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0 0 0"));

            // Paints a 150x150 white box with a grey one-pixel border. The thumbnail is fitted
            // inside a centred 140x140 area with a 5-pixel margin, and a zero-sized image draws
            // nothing.
            JPanel templateImage = new JPanel() {
                @Override
                protected void paintComponent(Graphics graphics) {
                    super.paintComponent(graphics);
                    Graphics2D g = (Graphics2D) graphics;
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, 150, 150);
                    g.setColor(Color.GRAY);
                    g.drawRect(0, 0, 149, 149);

                    int w = image.getWidth(null);
                    int h = image.getHeight(null);
                    if(w > 0 && h > 0) {
                        float ratio = (float)w/(float)h;
                        float desiredRatio = (float)1;

                        // Images smaller than 140 on both sides keep their natural size and are
                        // centred. For example, a 100x60 image gets offsets of 20 and 40, so it is
                        // drawn at (25,45).
                        if(w < 140 && h < 140) {
                            int offsetX = (140-w) / 2;
                            int offsetY = (140-h) / 2;
                            g.drawImage(image, 5+offsetX, 5+offsetY, w, h, this);
                        } else if(ratio > desiredRatio) {
                            int adjustedWidth = 140;
                            int adjustedHeight = Math.round(140/ratio);
                            int offsetY = (140-adjustedHeight)/2;
                            g.drawImage(image, 5, 5+offsetY, adjustedWidth, adjustedHeight, this);
                        } else {
                            int adjustedHeight = 140;
                            int adjustedWidth = Math.round(140*ratio);
                            int offsetX = (140-adjustedWidth)/2;
                            g.drawImage(image, 5+offsetX, 5, adjustedWidth, adjustedHeight, this);
                        }
                    }
                }
            };
            templateImage.setPreferredSize(new Dimension(150, 150));
            templateImage.setMinimumSize(new Dimension(150, 150));
            leftPanel.add(templateImage, "wrap 15px");

            leftPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.Name")), "growx, wrap");
            leftPanel.add(new JLabel(resource.getResourceName()), "gapleft 3px, growx, wrap");

            leftPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.Size")), "gaptop 5px, growx, wrap");
            // Shows the size of the template's binary data. If the resource has no data under that
            // key, it shows zero bytes.
            byte[] data = resource.getData(TemplateInfo.TEMPLATE_BINARY_KEY);
            int dataLength = 0;
            if(data != null) dataLength = data.length;
            leftPanel.add(new JLabel(FormatUtil.formatByteSize(dataLength)), "gapleft 3px, growx, wrap");

            main.add(leftPanel, "cell 0 2, gap 8px 15px 0 0, aligny top");

            JPanel rightPanel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0 0 0, fill"));

            rightPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.Access")), "gap 0 8px 0 0, growx, wrap");
            JPanel radioButtons = new JPanel(new net.miginfocom.swing.MigLayout("insets 0 0 0 0"));
            publicRadio = new JRadioButton(BundleUtil.i18n("fpmi.CloudTemplates.Public"));
            publicRadio.setActionCommand("public");
            // Public is the default choice. The ButtonGroup below keeps the two options mutually
            // exclusive, and the hint popup reads this choice to decide which categories to fetch.
            publicRadio.setSelected(true);
            radioButtons.add(publicRadio, "gap 3px 8px 0 0");
            privateRadio = new JRadioButton(BundleUtil.i18n("fpmi.CloudTemplates.Private"));
            privateRadio.setActionCommand("private");
            radioButtons.add(privateRadio, "gap 3px 3px 0 0");

            ButtonGroup group = new ButtonGroup();
            group.add(publicRadio);
            group.add(privateRadio);
            rightPanel.add(radioButtons, "gap 3px 8px 0 0, growx, wrap 15px");

            rightPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.DisplayName")), "gap 0 8px 0 0, growx, wrap");
            // Starts with the resource name but can be edited. uploadTemplate sends the field text
            // as "name" and the resource name separately as "resourceName".
            name = new JTextField(resource.getResourceName());
            rightPanel.add(name, "gap 3px 8px 0 0, growx, wrap 15px");

            rightPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.Description")), "gap 0 8px 0 0, growx, wrap");
            desc = new JTextArea();
            // A minimal row and column count lets the scroll pane's grow/push constraint set the
            // area's size, not the text.
            desc.setRows(1);
            desc.setColumns(1);
            desc.setWrapStyleWord(true);
            desc.setLineWrap(true);
            desc.setBorder(null);
            JScrollPane scrollPane = new JScrollPane(desc);
            rightPanel.add(scrollPane, "gap 3px 8px 0 0, grow, push, wrap 15px");

            rightPanel.add(new HeaderLabel(BundleUtil.i18n("fpmi.CloudTemplates.Categories")), "gap 0 8px 0 0, growx, wrap");
            tags = new JTextField();
            SelectAllUtils.install(tags);
            // Suggests category names while typing in the comma-separated tags field. The category
            // list is fetched from the "listcategories" service and cached in this hint object.
            new AbstractListIntelliHints(tags) {
                protected JLabel messageLabel;
                // Cache of categories from the last successful fetch. lastPublic records which
                // access choice that fetch was made for.
                protected java.util.List<TemplateCategory> categories = new ArrayList<TemplateCategory>();
                protected boolean lastPublic = false;

                @Override
                public JComponent createHintsComponent() {
                    // Adds a message label to the hint popup. updateHints sets it to a title, or
                    // to an error text in red.
                    JPanel panel = (JPanel)super.createHintsComponent();
                    messageLabel = new JLabel();
                    panel.add(messageLabel, "First");
                    return panel;
                }

                @Override
                public boolean updateHints(Object value) {
                    // A null value is treated as empty text. Empty text matches every category
                    // through the prefix test below.
                    if (value == null) {
                        value = "";
                    }
                    String s = value.toString();
                    s = s.trim();

                    try {
                        // Fetches again when the cache is empty or the public/private choice has
                        // changed since the last fetch. If the service returns no categories, the
                        // cache stays empty and a fetch happens on every update.
                        if(categories.isEmpty() || lastPublic != publicRadio.isSelected()) {
                            categories.clear();
                            lastPublic = publicRadio.isSelected();

                            JSONObject req = new JSONObject();
                            req.put("static", false);
                            // For private access, the request also sends public=false and the
                            // forum user id. For public access, only static=false is sent, plus
                            // the token in global mode.
                            if(!publicRadio.isSelected()) {
                                req.put("public", false);
                                req.put("forumId", forumUserId);
                            }
                            if(isGlobalLoginAvailable) {
                                addTicket(req);
                            }
                            // On a failed result the cache stays empty. Any exception is logged,
                            // and suggestions continue from whatever categories were collected.
                            IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("listcategories", req, "Collecting all template browsing categories");

                            if (res.isSuccess()) {
                                JSONObject obj = res.getObj();
                                JSONArray array = obj.getJSONArray("categories");
                                for(int i=0; i<array.length(); i++) {
                                    JSONObject cat = array.getJSONObject(i);
                                    categories.add(new TemplateCategory(cat.getLong("id"), cat.getString("name"), cat.getString("group")));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        SendTemplate.logger.error("Error retrieving categories", ex);
                    }

                    try {
                        //Treat as comma separated list.
                        java.util.List<String> list = new ArrayList<String>();

                        java.util.List<String> tagList = new ArrayList<String>();
                        // The text is split on commas, and only the last piece is matched as a
                        // prefix. For "Motor, Pu", lastTag is "Pu" and tagList is [Motor, Pu], so
                        // "Pump" is offered but "Motor" is not. Text that is only "," splits into
                        // no pieces, so the index lookup throws, and the catch below shows the
                        // invalid-categories message.
                        String[] tags = s.split(",");
                        String lastTag = tags[tags.length-1].trim();
                        for(String tag : tags) {
                            String trimmed = tag.trim();
                            if(!"".equals(trimmed)) tagList.add(trimmed);
                        }
                        for(TemplateCategory cat : categories) {
                            String display = cat.getDisplay();
                            // A category is offered when it is not already a complete tag, has not
                            // been added yet, and either the text ends with a comma or the
                            // category starts with the last piece, ignoring case.
                            if(tagList.indexOf(display) == -1 && (s.endsWith(",") || display.toLowerCase().startsWith(lastTag.toLowerCase())) && list.indexOf(cat.getDisplay()) == -1) {
                                list.add(cat.getDisplay());
                            }
                        }
                        setListData(list.toArray(new String[list.size()]));

                        messageLabel.setText(BundleUtil.i18n("fpmi.CloudTemplates.Categories.Title"));
                        messageLabel.setForeground(Color.DARK_GRAY);
                        // Returns true on both paths, so the popup stays available even when it
                        // shows the error message.
                        return true;
                    } catch (Exception e) {
                        setListData(new Object[0]);

                        messageLabel.setText(BundleUtil.i18n("fpmi.CloudTemplates.InvalidCategories"));
                        messageLabel.setForeground(Color.RED);
                        return true;
                    }
                }

                @Override
                public void acceptHint(Object hint) {
                    // Appends the chosen hint with its first case-insensitive match of the typed
                    // fragment removed, which keeps the user's own typing. For example, "Motor,
                    // pu" with hint "Pump" appends "mp" to give "Motor, pump". Pattern.quote makes
                    // regex characters in the fragment literal. With "Motor," the fragment is
                    // "Motor", so "Pump" is appended whole as "Motor,Pump".
                    String currentText = getTextComponent().getText();
                    String[] tags = currentText.trim().split(",");
                    String lastTag = tags[tags.length-1].trim();

                    getTextComponent().setText(currentText + hint.toString().replaceFirst("(?i)"+Pattern.quote(lastTag), ""));
                }
            };
            rightPanel.add(tags, "gap 3px 8px 0 0, growx, wrap 15px");

            rightPanel.add(new JButton(submitAction), "gap 0 3px 0 0, alignx right, split 2");
            rightPanel.add(new JButton(cancelAction), "gap 0 8px 0 0, alignx right, wrap 15px");

            main.add(rightPanel, "cell 1 2, grow");
        }

        // Only the first build installs main. Later builds fill the panel that is already
        // installed.
        if(setContentPane) {
            setContentPane(main);
        }
        // The size differs by page: 350x280 for login and 500x450 for upload.
        setPreferredSize(newSize);
    }

    /**
     * Add a ticket to the request if a ticket is saved in the preferences.
     * @param req JSONObject request to web service
     * @throws Exception May throw because of preferences check.
     */
    private void addTicket(JSONObject req) throws Exception {
        // Only a non-empty stored token is added, under "ticketId". If none is stored, the request
        // goes out without one. It is called while fetching categories, while checking for an
        // existing name, and again in the upload task.
        String ticket = context.getCurrentPrefs().getString("CloudTemplates.LoggedInToken");
        if(ticket != null && ticket.length() > 0) {
            req.put("ticketId", ticket);
        }
    }

    /**
     * Centres this window over the designer's main frame.
     */
    protected Component getCenteringParent() {
        return context.getDesignerContext().getFrame();
    }

    /*
     * Global GUI Action class definitions.
     */
    private Action loginAction = new AbstractAction(BundleUtil.i18n("words.login")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Only the username is checked for blank input. An empty password is still sent to
                // the server.
                if(username.getText().equals("")) { //Check that the username hasn't been left blank.
                    loginFail.setText(BundleUtil.i18n("fpmi.CloudTemplates.NoUsername"));
                    loginFail.setVisible(true);
                }  else if(isGlobalLoginAvailable) {  //Call out to Global Login webservice
                    // The connect timeout is 10 seconds and the read timeout 30 seconds. The
                    // request body is written as a form-encoded POST.
                    HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("vision.cloudTemplates.loginUrl", GLOBAL_LOGIN_URL)).openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(30000);
                    con.setUseCaches(false);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);

                    // Each value is URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c". The result
                    // is plain ASCII, so the writeBytes call below, which keeps only the low byte
                    // of each char, loses nothing.
                    String params = String.format("username=%s&password=%s&service=%s",
                            URLEncoder.encode(username.getText(), StandardCharsets.UTF_8.name()),
                            URLEncoder.encode(new String(password.getPassword()), StandardCharsets.UTF_8.name()),
                            URLEncoder.encode(WS_TICKET_URL, StandardCharsets.UTF_8.name()));
                    DataOutputStream os = new DataOutputStream(con.getOutputStream());
                    os.writeBytes(params);
                    IOUtils.closeQuietly(os);

                    con.connect();

                    int responseCode = con.getResponseCode();
                    String responseMessage = con.getResponseMessage();

                    // Any HTTP code other than 200 is shown to the user with the server's status
                    // message, and nothing is stored.
                    if (200 == responseCode) {
                        DocumentBuilderFactory dbFactory = XMLUtil.createSafeDocumentBuilderFactory();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        // The reply is read as XML, and only the first "status", "description" and
                        // "ticket" elements are used, wherever they appear in the document.
                        Document doc = dBuilder.parse(con.getInputStream());

                        // Process the response
                        NodeList statusNode = doc.getElementsByTagName("status");
                        if (statusNode.getLength() > 0) {
                            String status = statusNode.item(0).getTextContent();

                            String errorDescr = "";
                            NodeList errorNode = doc.getElementsByTagName("description");
                            if (errorNode.getLength() > 0) {
                                errorDescr = errorNode.item(0).getTextContent();
                            }

                            // On success the token is stored, or null if the reply had no ticket
                            // element, and LegacyLogin is cleared. The user id preference is left
                            // unchanged, so the next lazyInit reaches the upload page through the
                            // token.
                            if (LOGIN_SUCCESS.equals(status)) {
                                String ticket = null;
                                NodeList ticketNode = doc.getElementsByTagName("ticket");
                                if (ticketNode.getLength() > 0) {
                                    ticket = ticketNode.item(0).getTextContent();
                                }

                                context.getCurrentPrefs().setString("CloudTemplates.LoggedInToken", ticket);
                                context.getCurrentPrefs().setBoolean("CloudTemplates.LegacyLogin", false);

                                // A login-only window just closes. An upload window clears _init
                                // and reopens so that its content is built again, this time as the
                                // upload page.
                                if (resource == null) {
                                    close();
                                } else {
                                    _init = false;
                                    open();
                                }
                            } else {
                                loginFail.setText(errorDescr);
                                loginFail.setVisible(true);
                            }
                        } else {
                            // Thrown so that the catch below reports a generic server error and
                            // logs the reply problem.
                            throw new Exception("Login status was not included in Global Login server response!");
                        }
                    } else {
                        loginFail.setText(String.format("Login server error: http %d (%s)", responseCode, responseMessage));
                        loginFail.setVisible(true);
                    }
                } else { //Call out to the webservice to authenticate the username/password combination.
                    // The non-global path sends the username and password as JSON to the
                    // "authenticate" web service.
                    JSONObject req = new JSONObject();
                    req.put("username", username.getText());
                    req.put("password", new String(password.getPassword()));

                    IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("authenticate", req, "Trying to authenticate '"+username.getText()+"'");

                    if(res.isSuccess()) {
                        JSONObject obj = res.getObj();

                        // This local variable hides the field, so the field is not updated here.
                        // The next lazyInit reads the stored id back from preferences.
                        Long forumUserId = obj.getLong("forumUserId");
                        String forumUsername = username.getText();

                        //Save the ID into the preferences.
                        context.getCurrentPrefs().setLong("CloudTemplates.LoggedInId", forumUserId);
                        context.getCurrentPrefs().setString("CloudTemplates.LoggedInUsername", forumUsername);
                        context.getCurrentPrefs().setBoolean("CloudTemplates.LegacyLogin", true);

                        //Start showing the send page.
                        if(resource == null) {
                            close();
                        } else {
                            _init = false;
                            open();
                        }
                    } else {
                        loginFail.setText(res.getError());
                        loginFail.setVisible(true);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a network, parse or JSON error, shows the generic
                // server-error text and logs the exception.
                loginFail.setText(BundleUtil.i18n("fpmi.IAWebService.ServerError"));
                loginFail.setVisible(true);
                logger.error("Error logging in to Global Login server", ex);
            }
        }
    };

    private Action submitAction = new AbstractAction(BundleUtil.i18n("words.submit")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String nameStr = name.getText();
            String descStr = desc.getText();
            String tagsStr = tags.getText();

            // The name must be 1 to 100 chars, the description 1 to 500 chars, and the categories
            // must not be empty. Whitespace-only input passes these checks, and only the first
            // failing rule is reported.
            if("".equals(nameStr) || nameStr.length() > 100) {
                ErrorUtil.showInfo(SendTemplate.this, BundleUtil.i18n("fpmi.CloudTemplates.DisplayName.Error"), "Error");
            } else if("".equals(descStr) || descStr.length() > 500) {
                ErrorUtil.showInfo(SendTemplate.this, BundleUtil.i18n("fpmi.CloudTemplates.Description.Error"), "Error");
            } else if("".equals(tagsStr)) {
                ErrorUtil.showInfo(SendTemplate.this, BundleUtil.i18n("fpmi.CloudTemplates.Categories.Error"), "Error");
            } else { //Process the upload.
                uploadTemplate();
            }
        }
    };

    private Action cancelAction = new AbstractAction(BundleUtil.i18n("words.cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            close();
        }
    };

    /**
     * Makes two service calls with the same request object. The first carries check=true and only
     * asks whether the name exists. The second, sent by UploadTemplateTask, carries the full
     * template.
     */
    private void uploadTemplate() {
        String nameStr = name.getText();
        String descStr = desc.getText();
        String tagsStr = tags.getText();

        //Check whether a template with this name already exists.
        try {
            boolean overwrite = false;
            JSONObject req = new JSONObject();
            req.put("forumId", forumUserId);
            req.put("public", publicRadio.isSelected());
            req.put("name", nameStr);
            req.put("check", true);

            // Add user's ticket
            if(isGlobalLoginAvailable) {
                addTicket(req);
            }

            IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("upload", req, "Checking to see if template '"+nameStr+"' already exists");

            // If the existence check fails, the service's error is shown and nothing is uploaded.
            if(!res.isSuccess()) {
                ErrorUtil.showInfo(this, res.getError(), "Error");
                return;
            }

            JSONObject obj = res.getObj();
            boolean exists = obj.getBoolean("exists");
            if(exists) {
                // A null answer, such as a dismissed dialog, counts as no, because only
                // Boolean.TRUE sets overwrite.
                Boolean confirmation = ErrorUtil.showConfirm(
                        this,
                        BundleUtil.i18n("fpmi.CloudTemplates.Upload.Exists", nameStr),
                        BundleUtil.i18n("fpmi.CloudTemplates.Template.Exists")
                );

                overwrite = Boolean.TRUE.equals(confirmation);
            }

            if(!exists || overwrite) {
                //Disable the buttons while the upload runs.
                submitAction.setEnabled(false);
                cancelAction.setEnabled(false);

                ByteArrayOutputStream bos = null;
                String templateXml;
                try {
                    bos = new ByteArrayOutputStream();
                    // Exports only this resource to project XML in memory and decodes it as UTF-8
                    // text.
                    ProjectFileUtil.exportToXml(Collections.singletonList(resource), bos);
                    templateXml = bos.toString(StandardCharsets.UTF_8.name());
                } finally {
                    IOUtils.closeQuietly(bos);
                }

                // Removing "check" turns the same request into a real upload. The name, public
                // flag, forum id and token are already set.
                req.remove("check");
                req.put("resourceName", resource.getResourceName());
                req.put("description", descStr);
                req.put("categories", tagsStr);
                req.put("templateXML", templateXml);
                // The thumbnail is PNG-encoded and then Base64-encoded, because the request is
                // JSON.
                req.put("imageBytes", Base64.encodeBytes(imageToBytes(image)));

                // Run the upload task.
                ClientProgressManager.getInstance().runTask(new UploadTemplateTask(this, BundleUtil.i18n("fpmi.CloudTemplates.Uploading"), req));
            }
        } catch (Exception ex) {
            ErrorUtil.showInfo(this, BundleUtil.i18n("fpmi.IAWebService.InternalError"), "Error");
            logger.error("Error uploading template", ex);
        }
    }

    /**
     * Holds the dialog as the parent for result messages, the progress title and the prepared
     * request.
     */
    private class UploadTemplateTask implements AsyncClientTask {
        private Component parent;
        private String title;
        private JSONObject req;

        public UploadTemplateTask(Component parent, String title, JSONObject req) {
            this.parent = parent;
            this.title = title;
            this.req = req;
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {
            // The progress is indeterminate because the work is one web service call with no
            // measurable steps.
            progressListener.setIndeterminate(true);

            // Adds the stored token again. put replaces any earlier ticketId with the current
            // preference value.
            if (isGlobalLoginAvailable) {
                addTicket(req);
            }

            String nameStr = req.getString("name");
            final IAWebServiceUtils.WebServiceResult res = IAWebServiceUtils.callWebService("upload", req, "Trying to upload template '"+nameStr+"'");

            // The result is shown through invokeLater, so the dialogs and button changes run on
            // the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                try {
                    if(res.isSuccess()) {
                        ErrorUtil.showInfo(parent, BundleUtil.i18n("fpmi.CloudTemplates.Upload.Success"), "Success");
                        // The window closes only after a success. After a failure it stays open so
                        // the user can retry.
                        close();
                    } else {
                        ErrorUtil.showInfo(parent, res.getError(), "Error");
                    }
                } catch (Exception ex) {
                    ErrorUtil.showInfo(parent, BundleUtil.i18n("fpmi.IAWebService.ServerError"), "Error");
                    logger.error("Error uploading template", ex);
                }

                //Re-enable the buttons.
                submitAction.setEnabled(true);
                cancelAction.setEnabled(true);
            });
        }

        @Override
        public String getTaskTitle() {
            return title;
        }

        @Override
        public boolean canCancel() {
            // The upload cannot be cancelled once it is running.
            return false;
        }
    }

    /**
     * Serialize a BufferedImage to an array of bytes. Needed so we can Base64
     * encode the data and send it to the webservice.
     *
     * @param image BufferedImage to convert to bytes.
     * @return Array of bytes representing the converted BufferedImage.
     * @throws Exception Will throw an exception if encountering issues during serialization.
     */
    private static byte[] imageToBytes(BufferedImage image) throws Exception {
        // Encodes the image as PNG into memory and returns the bytes, which uploadTemplate then
        // Base64-encodes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
        baos.flush();
        byte[] ret = baos.toByteArray();
        baos.close();
        return ret;
    }
}
