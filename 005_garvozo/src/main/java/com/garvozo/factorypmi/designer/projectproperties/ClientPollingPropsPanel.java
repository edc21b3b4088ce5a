/*
 * Edits client polling rates, timeouts and a connection concurrency limit in a Swing panel backed
 * by a PollingProps object. The constructor builds the widgets, registers them with the inherited
 * change listening, and ties the concurrency spinner to its checkbox. initProps must run before
 * commit: it keeps the props object in a field and copies its values into the widgets, and commit
 * writes the widget values back into that same object and returns it. An unlimited concurrency
 * setting is shown as an unchecked box and stored as 0.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.PollingProps;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ClientPollingPropsPanel extends AbstractPropertyEditorPanel {

    private JSpinner baseRate;
    private JSpinner socketTimeout;
    private JSpinner connectTimeout;
    private JSpinner opcBrowseTimeout;

    private JCheckBox concurrencyEnabled;
    private JSpinner httpConcurrency;

    /**
     * Set by initProps to the caller's object or a fresh PollingProps; commit changes and returns
     * this same instance.
     */
    PollingProps props;

    public ClientPollingPropsPanel() {
        initComponents();
        listenTo(baseRate, socketTimeout, connectTimeout, httpConcurrency, opcBrowseTimeout);
        listenTo(new AbstractButton[]{concurrencyEnabled});


        // Starts disabled to match the checkbox's initial unchecked state; the item listener is
        // handed the spinner so later toggles of the box can change that.
        httpConcurrency.setEnabled(false);
        concurrencyEnabled.addItemListener(new EnablerItemListener(false, new JComponent[]{httpConcurrency}));
    }

    private void initComponents() {
        // Column one is a fixed 2px gutter and column two grows; headers span both columns while
        // each input uses skip to land in column two, indenting it under its header.
        setLayout(new MigLayout("", "[2px!][grow]"));

        JLabel lblPollingRates = new HeaderLabel("Polling Base Rate");
        // wrap r leaves a related gap under each header, while wrap u after each input leaves a
        // larger unrelated gap between sections.
        add(lblPollingRates, "spanx 2, wrap r");

        baseRate = new JSpinner();
        baseRate.setName("prop-client-timing-baserate-spinner");
        baseRate.setToolTipText("<html><p style=\"width:300px;\">The base rate for all polling bindings. Specified in milliseconds.");
        // Default 5000 ms, floor 200 ms, no upper bound because the maximum is null, arrow step
        // 500 ms.
        baseRate.setModel(new SpinnerNumberModel(new Integer(5000), new Integer(200), null, new Integer(500)));
        add(baseRate, "skip, wmin 85, wrap u");

        JLabel lblConnectTimeout = new HeaderLabel("Connect Timeout");
        add(lblConnectTimeout, "spanx 2, wrap r");

        connectTimeout = new JSpinner();
        connectTimeout.setName("prop-client-timing-connect-timeout-spinner");
        connectTimeout.setToolTipText("<html><p style=\"width:300px;\">The maximum amount of time to wait for connections to the Gateway to be " +
                "established. Specified in milliseconds.");
        connectTimeout.setModel(new SpinnerNumberModel(new Integer(10000), new Integer(200), null, new Integer(1000)));
        add(connectTimeout, "skip, wmin 85, wrap u");

        JLabel lblSocketTimeout = new HeaderLabel("Read Timeout");
        add(lblSocketTimeout, "spanx 2, wrap r");

        socketTimeout = new JSpinner();
        socketTimeout.setName("prop-client-timing-read-timeout-spinner");
        socketTimeout.setToolTipText("<html><p style=\"width:300px;\">The maximum amount of time for socket connections to the Gateway to remain open. Specified in " +
                "milliseconds.");
        // 1000 * 60 gives a default of 60000 ms, one minute; floor 5000 ms, step 10000 ms.
        socketTimeout.setModel(new SpinnerNumberModel(new Integer(1000 * 60), new Integer(5000), null, new Integer(10000)));
        add(socketTimeout, "skip, wmin 85, wrap u");

        JLabel lblOpcTimeout = new HeaderLabel("OPC Browse Timeout");
        add(lblOpcTimeout, "spanx 2, wrap r");

        opcBrowseTimeout = new JSpinner();
        opcBrowseTimeout.setName("prop-client-timing-opc-browse-timeout-spinner");
        opcBrowseTimeout.setToolTipText("<html><p style=\"width:300px;\">The maximum amount of time to wait for OPC browses to complete. Specified in " +
                "milliseconds.");
        // 1000 * 60 * 2 gives 120000 ms, two minutes, with the same floor and step as the read
        // timeout.
        opcBrowseTimeout.setModel(new SpinnerNumberModel(new Integer(1000 * 60 * 2), new Integer(5000), null, new Integer(10000)));
        add(opcBrowseTimeout, "skip, wmin 85, wrap u");

        JLabel lblConnectionConcurrency = new HeaderLabel("Connection Concurrency");
        add(lblConnectionConcurrency, "spanx 2, wrap r");

        concurrencyEnabled = new JCheckBox("Limit Concurrent Connections", false);
        concurrencyEnabled.setName("prop-client-timing-concurrent-chk");
        httpConcurrency = new JSpinner();
        httpConcurrency.setName("prop-client-timing-concurrent-spinner");
        httpConcurrency.setToolTipText("<html><p style=\"width:300px;\">The number of concurrent connections to the gateway that each client is allowed to make.");
        // Bounded 1 to 999, so the spinner itself can never hold 0; a saved 0 only comes from the
        // unchecked box in commit.
        httpConcurrency.setModel(new SpinnerNumberModel(10, 1, 999, 1));

        add(concurrencyEnabled, "skip, split");
        add(httpConcurrency, "wmin 85, wrap u");
    }


    public void initProps(Object o) {

        if (o == null) {
            props = new PollingProps();
        } else {
            props = (PollingProps) o;
        }

        baseRate.setValue(props.getQueryBaseRate());
        connectTimeout.setValue(props.getConnectTimeout());
        socketTimeout.setValue(props.getSocketTimeout());
        opcBrowseTimeout.setValue(props.getOpcBrowseTimeout());

        // A stored value of 0 or less means no limit: the box is cleared and the spinner shows 5
        // as a starting value, saved only if the box is later ticked. A stored 3 instead ticks the
        // box and shows 3.
        if (props.getHttpConcurrency() < 1) {
            concurrencyEnabled.setSelected(false);
            httpConcurrency.setValue(5);
        } else {
            concurrencyEnabled.setSelected(true);
            httpConcurrency.setValue(props.getHttpConcurrency());
        }
    }

    public Object commit() {
        props.setQueryBaseRate(intValueOf(baseRate));
        props.setConnectTimeout(intValueOf(connectTimeout));
        props.setSocketTimeout(intValueOf(socketTimeout));
        props.setOpcBrowseTimeout(intValueOf(opcBrowseTimeout));

        int concur;
        if (concurrencyEnabled.isSelected()) {
            concur = intValueOf(httpConcurrency);
        } else {
            // initProps reads 0 back as no limit, so an unlimited setting round-trips as 0
            // whatever number the disabled spinner shows.
            concur = 0;
        }
        props.setHttpConcurrency(concur);

        return props;
    }

    /**
     * No checks are added beyond the ranges the spinner models already enforce.
     */
    public boolean dryCommit() {
        return true;
    }

    public String getCategory() {
        return "vision.polling";
    }

    public Icon getIcon() {
        return null;
    }

    public ResourceType getResourceType() {
        return PollingProps.RESOURCE_TYPE;
    }

    public int getResourceScope() {
        return 4;
    }

    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.Polling.Title";
    }
}
