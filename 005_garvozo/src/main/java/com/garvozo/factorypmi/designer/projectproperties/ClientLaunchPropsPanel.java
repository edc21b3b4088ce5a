/*
 * Shows and edits a client's launch settings in a six-column MigLayout form: launch page entries,
 * a launch icon, windowed and full screen options, and initial and maximum memory. The constructor
 * builds the controls and then registers them through the base class, with the image chooser
 * hooked through its path property. initProps copies a LaunchProps object into the controls and
 * keeps it. commit writes the controls back into that object, together with fixed applet values,
 * and returns it, so initProps must run before commit. A main method shows the panel alone in a
 * frame.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;

public class ClientLaunchPropsPanel extends AbstractPropertyEditorPanel {

    private JComboBox defaultLaunchMode;
    private JCheckBox btnWindowed;
    private JCheckBox btnFullScreen;
    private JCheckBox hideProject;
    private JSpinner screenIndex;
    private JCheckBox startMaximized;
    private JCheckBox hideExitButton;
    private JCheckBox startCentered;
    private JTextField jwsVendor;
    private JTextField jwsHomepage;
    private ImageChooserField imageChooserField;
    private JSpinner jwsHeight;
    private JSpinner jwsWidth;
    private JComboBox memMax;
    private JComboBox memInitial;

    private LaunchProps props;

    public ClientLaunchPropsPanel() {

        // The controls must exist before they are registered below, so the components are built
        // first.
        initComponents();

        listenTo(new JComboBox[]{defaultLaunchMode});
        listenTo(new AbstractButton[]{btnWindowed, btnFullScreen});
        listenTo(new JSpinner[]{screenIndex});
        listenTo(new AbstractButton[]{hideProject, startMaximized, hideExitButton, startCentered});
        listenTo(new JTextComponent[]{jwsVendor, jwsHomepage});
        // The image chooser is hooked through its bound path property, attaching the base class's
        // listener from getListener directly.
        imageChooserField.addPropertyChangeListener("path", getListener());
        listenTo(new JSpinner[]{jwsHeight, jwsWidth});
        listenTo(new JComboBox[]{memInitial});
        listenTo(new JComboBox[]{memMax});
    }

    /**
     * Opens the panel alone in a 500 by 600 frame at 200,200 that ends the JVM when closed.
     * initProps is never called here, so the controls show their construction defaults, such as
     * 800 by 600 for the window size.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("test");
        frame.setContentPane(new ClientLaunchPropsPanel());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setBounds(200, 200, 500, 600);
        frame.setVisible(true);
    }

    private void initComponents() {
        // The first column is fixed at 2 pixels. Most rows start with skip, so their labels and
        // fields begin in the second column, indented under the headers that span all six columns.
        setLayout(new MigLayout("", "[2px!][grow][grow][][grow][]"));

        JLabel lblGatewayLaunchPage = new HeaderLabel("Gateway Launch Page");
        add(lblGatewayLaunchPage, "spanx 6, wrap r");

        JLabel lblDefaultLaunchMode = new JLabel("Default Launch Mode");
        add(lblDefaultLaunchMode, "skip");

        defaultLaunchMode = new JComboBox();
        defaultLaunchMode.setName("prop-client-launch-launchmode-dropdown");
        // The launch mode at index 2 is not offered as a choice.
        LaunchProps.LaunchMode[] launchModes = ArrayUtils.remove(LaunchProps.LaunchMode.values(), 2);
        // values() follows the enum's declaration order, so reordering LaunchMode changes which
        // mode is dropped. ArrayUtils.remove returns a new, shorter array.
        defaultLaunchMode.setModel(new DefaultComboBoxModel<>(launchModes));
        lblDefaultLaunchMode.setLabelFor(defaultLaunchMode);
        defaultLaunchMode.setToolTipText("The launch mode that will be used when the project is clicked on the Launch Page");
        add(defaultLaunchMode, "spanx 4,growx, wrap r");

        btnWindowed = new JCheckBox("\"Windowed\" Button");
        btnWindowed.setName("prop-client-launch-windowed-chk");
        btnWindowed.setToolTipText("In addition to the main launch link, show a button to launch in \"Windowed\" mode.");
        // split with no count keeps placing components in this cell until the wrap on the full
        // screen checkbox, so both buttons share one row.
        add(btnWindowed, "skip, flowx, spanx 4, split");

        btnFullScreen = new JCheckBox("\"Full Screen\" Button");
        btnFullScreen.setName("prop-client-launch-fullscreen-chk");
        btnFullScreen.setToolTipText("In addition to the main launch link, show a button to launch in \"Full Screen\" mode.");
        add(btnFullScreen, "wrap");


        hideProject = new JCheckBox("Hide From Launch Page");
        hideProject.setName("prop-client-launch-hidelaunch-chk");
        hideProject.setToolTipText("Hide this project from being displayed on the Launch Page.");
        add(hideProject, "skip, spanx 2, wrap");

        JLabel lblLaunchIcon = new HeaderLabel(BundleUtil.i18n("fpmi.ProjectProps.Client.Launching.LaunchIcon.Title"));
        add(lblLaunchIcon, "spanx 6, wrap r");

        imageChooserField = new ImageChooserField();
        imageChooserField.setName("prop-client-launch-imgchoose-textfield");
        imageChooserField.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.Client.Launching.LaunchIcon.Tooltip"));
        // wrap u leaves an unrelated-size gap before the next section, while the wrap r rows use
        // the smaller related gap.
        add(imageChooserField, "skip, spanx 5, grow, wrap u");

        JLabel lblJavaWebStart = new HeaderLabel("Windowed Properties");
        add(lblJavaWebStart, "spanx 6, wrap r");

        JLabel lblVendor = new JLabel("Vendor");
        add(lblVendor, "skip");

        jwsVendor = new JTextField();
        jwsVendor.setName("prop-client-launch-vendor-textfield");
        lblVendor.setLabelFor(jwsVendor);
        jwsVendor.setToolTipText("The Vendor setting will be displayed as the project is launching through Java Web Start, as well as in the JWS application manager.");
        jwsVendor.setColumns(10);
        add(jwsVendor, "spanx 4, growx, wrap r");

        JLabel lblHomepage = new JLabel("Homepage");
        add(lblHomepage, "skip");

        jwsHomepage = new JTextField();
        jwsHomepage.setName("prop-client-launch-jwshomepage-textfield");
        lblHomepage.setLabelFor(jwsHomepage);
        jwsHomepage.setToolTipText("A URL that is displayed in the JWS application manager.");
        jwsHomepage.setColumns(10);
        add(jwsHomepage, "spanx 4, growx, wrap r");

        JLabel lblWidth = new JLabel("Width");
        add(lblWidth, "skip");

        jwsWidth = new JSpinner();
        jwsWidth.setName("prop-client-launch-jwswidth-spinner");
        // Window width starts at 800 and steps by 50 within 100 to 99999. The height spinner below
        // uses the same range and step, starting from 600.
        jwsWidth.setModel(new SpinnerNumberModel(800, 100, 99999, 50));
        lblWidth.setLabelFor(jwsWidth);
        jwsWidth.setToolTipText("The width of the client window when launched in \"Windowed\" mode.");
        // flowx with no wrap lets the Height label and spinner follow on the same row, in the next
        // columns.
        add(jwsWidth, "flowx,wmin 85");

        JLabel lblHeight = new JLabel("Height");
        add(lblHeight, "");

        jwsHeight = new JSpinner();
        jwsHeight.setName("prop-client-launch-jwsheight-spinner");
        jwsHeight.setModel(new SpinnerNumberModel(600, 100, 99999, 50));
        lblHeight.setLabelFor(jwsHeight);
        jwsHeight.setToolTipText("The height of the client window when launched in \"Windowed\" mode.");
        add(jwsHeight, "wmin 85, wrap r");

        JLabel lblScreenIndex = new JLabel("Screen Index");
        add(lblScreenIndex, "skip");

        // Screen index runs from 0 to 100 in steps of 1, starting at 0.
        screenIndex = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        screenIndex.setName("prop-client-launch-screenindex-spinner");
        screenIndex.setToolTipText("The index of the screen to use for full-screen mode. Starts at 0. Not supported on all operating systems.");
        add(screenIndex, "wmin 85, wrap r");

        startMaximized = new JCheckBox("Start Maximized");
        startMaximized.setName("prop-client-launch-startmaximized-chk");
        startMaximized.setToolTipText("When launched in \"Windowed\" mode, should the application start maximized?");
        // The three start options sit on one row, each spanning two columns, and the wrap u on the
        // last one ends the section.
        add(startMaximized, "flowx,spanx 2");

        startCentered = new JCheckBox("Start Centered");
        startCentered.setName("prop-client-launch-startcentered-chk");
        startCentered.setToolTipText("When launched in \"Windowed\" mode, should the application start centered?");
        add(startCentered, "flowx,spanx 2");

        hideExitButton = new JCheckBox("Hide Exit Button");
        hideExitButton.setName("prop-client-launch-hideexit-chk");
        hideExitButton.setToolTipText("When launched in \"Full Screen\" mode, should the exit button be hidden to prevent the application from closing?");
        add(hideExitButton, "flowx,spanx 2,wrap u");


        JLabel lblMaxMemory = new HeaderLabel(BundleUtil.i18n("fpmi.ProjectProps.General.ClientMemory"));
        lblMaxMemory.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.MaxMem.Tooltip"));
        add(lblMaxMemory, "spanx 6, wrap r");

        JLabel lblInitial = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.InitialMem"));
        add(lblInitial, "skip,flowx");

        memInitial = new JComboBox();
        memInitial.setName("prop-client-launch-initialmem-dropdown");
        // Memory sizes are plain strings with an M suffix. commit stores the selected string as it
        // is, and initProps selects it again by equality.
        memInitial.setModel(new DefaultComboBoxModel(new String[] {"16M", "32M", "64M", "128M", "256M", "512M", "1024M"}));
        memInitial.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.InitialMem.Tooltip"));
        // Right-align the memory values in the dropdown.
        ((JLabel) memInitial.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        add(memInitial, "wmin 85");

        JLabel lblMaximum = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.Maximum"));
        add(lblMaximum, "");

        memMax = new JComboBox();
        memMax.setName("prop-client-launch-maxmem-dropdown");
        memMax.setModel(new DefaultComboBoxModel(new String[] {"64M", "128M", "256M", "512M", "768M", "1024M", "2048M", "4096M"}));
        memMax.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.Maximum.Tooltip"));
        // Right-align the memory values in the dropdown.
        ((JLabel) memMax.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
        add(memMax, "wmin 85");


    }

    @Override
    public void initProps(Object o) {
        // A null argument starts from a new LaunchProps, so commit has an object to fill.
        // Otherwise the given object is kept and later changed in place.
        if ( o == null )
            props = new LaunchProps();
        else
            props = (LaunchProps) o;

        btnFullScreen.setSelected(props.isShowFullScreenButton());
        btnWindowed.setSelected(props.isShowWindowedButton());
        // The combo is not editable, so a stored launch mode that is not in its list, such as the
        // one removed at index 2, leaves the current selection unchanged. The same holds for
        // memory values that are not in the two memory lists.
        defaultLaunchMode.setSelectedItem(props.getDefaultLaunchMode());
        screenIndex.setValue(props.getScreenIndex());
        hideExitButton.setSelected(props.isHideExitButton());
        hideProject.setSelected(props.isHideFromLaunch());
        imageChooserField.setPath(props.getJwsImagePath());
        jwsHeight.setValue(props.getJwsHeight());
        jwsWidth.setValue(props.getJwsWidth());
        jwsVendor.setText(props.getJwsVendor());
        jwsHomepage.setText(props.getJwsHomepage());
        startMaximized.setSelected(props.isStartMaximized());
        startCentered.setSelected(props.isStartCentered());
        memInitial.setSelectedItem(props.getInitialMemory());
        memMax.setSelectedItem(props.getMaxMemory());
    }

    @Override
    public Object commit() {
        // The applet fields have no control behind them. Each commit writes height 800 and width
        // 600 and turns the applet button off, whatever values were loaded.
        props.setAppletHeight(800);
        props.setAppletWidth(600);
        props.setShowAppletButton(false);
        props.setShowWindowedButton(btnWindowed.isSelected());
        props.setShowFullScreenButton(btnFullScreen.isSelected());
        // The selected item is one of the LaunchMode values placed in the model, so the cast
        // matches.
        props.setDefaultLaunchMode((LaunchProps.LaunchMode) defaultLaunchMode.getSelectedItem());
        props.setScreenIndex(intValueOf(screenIndex));
        props.setHideExitButton(hideExitButton.isSelected());
        props.setHideFromLaunch(hideProject.isSelected());
        props.setJwsImagePath(imageChooserField.getPath());
        props.setJwsHeight(intValueOf(jwsHeight));
        props.setJwsWidth(intValueOf(jwsWidth));
        props.setJwsVendor(jwsVendor.getText());
        props.setJwsHomepage(jwsHomepage.getText());
        props.setStartMaximized(startMaximized.isSelected());
        props.setStartCentered(startCentered.isSelected());
        props.setInitialMemory((String) memInitial.getSelectedItem());
        props.setMaxMemory((String) memMax.getSelectedItem());
        return props;
    }

    /**
     * Always reports success, and commit performs no checks of its own either.
     */
    @Override
    public boolean dryCommit() {
        return true;
    }

    @Override
    public String getCategory() {
        return "vision.launch";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public ResourceType getResourceType() {
        return LaunchProps.RESOURCE_TYPE;
    }

    @Override
    public int getResourceScope() {
        return 5;
    }

    @Override
    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.Launch.Title";
    }
}
