// Stand-in for the host platform: the frame that edits a module's global event scripts. The scripts
// are one script configuration, kept in the project's singleton resource of the editor's type
// (serialized with the designer's serializer); each panel edits one kind of script in it. Save (the
// OK and Apply buttons) lets every panel write into the configuration and stores it back in the
// project; Cancel closes the editor without storing.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.slf4j.LoggerFactory;

public abstract class GlobalScriptEditor extends JFrame {
    protected final DesignerContext context;
    protected List<ScriptConfigPanel> panels;
    private JTabbedPane tabs;
    private ScriptConfig config;
    /** The script hit being located (find/replace): the editor opened meanwhile shows its panel. */
    static AbstractScriptSearchProvider.AbstractScriptSearchObject locating;

    protected GlobalScriptEditor(String titleKey, Icon icon, DesignerContext context) {
        super(BundleUtil.i18n(titleKey));
        this.context = context;
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        if (icon instanceof javax.swing.ImageIcon) {
            setIconImage(((javax.swing.ImageIcon) icon).getImage());
        }
    }

    /** The singleton resource type the configuration is stored in. */
    protected abstract ResourceType getResourceType();

    protected abstract int getApplicationScope();

    protected abstract List<ScriptConfigPanel> initPanels();

    protected abstract ScriptConfig newScriptConfig();

    /** Builds the panels, once. */
    protected void lazyInit() {
        panels = new ArrayList<>(initPanels());
        tabs = new JTabbedPane(JTabbedPane.LEFT);
        for (ScriptConfigPanel p : panels) {
            tabs.addTab(BundleUtil.i18n(p.getTitleKey()), p.getIcon(), p);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("words.ok", () -> {
            if (save()) {
                close();
            }
        }));
        buttons.add(button("words.cancel", this::close));
        buttons.add(button("words.apply", this::save));
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(900, 650);
    }

    private JButton button(String key, Runnable action) {
        JButton b = new JButton(BundleUtil.i18n(key));
        b.addActionListener(e -> action.run());
        return b;
    }

    /** Loads the configuration from the project into the panels and shows the editor. */
    public void open() {
        if (panels == null) {
            lazyInit();
        }
        config = load();
        for (ScriptConfigPanel p : panels) {
            p.init(config);
        }
        for (int i = 0; locating != null && i < panels.size(); i++) {
            if (locating.showIn(panels.get(i))) {
                tabs.setSelectedIndex(i);
                break;
            }
        }
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            setVisible(true);
            toFront();
        }
    }

    public ScriptConfig getScriptConfig() {
        return config;
    }

    public List<ScriptConfigPanel> getPanels() {
        return panels;
    }

    private ScriptConfig load() {
        Optional<ProjectResource> resource = context.getProject().getSingletonResource(getResourceType());
        if (resource.isPresent() && resource.get().getData() != null && resource.get().getData().length > 0) {
            try {
                Object o = XMLDeserializer.deserialize(context.createDeserializer(), resource.get().getData(),
                    LoggerFactory.getLogger(getClass()));
                if (o instanceof ScriptConfig) {
                    return (ScriptConfig) o;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("Unable to read the script configuration", e);
            }
        }
        return newScriptConfig();
    }

    /**
     * Lets every panel write into the configuration and stores it in the project; false (nothing
     * stored) when a panel refuses.
     */
    public boolean save() {
        if (config == null) {
            return false;
        }
        try {
            for (ScriptConfigPanel p : panels) {
                p.doSave(config);
            }
            byte[] bytes = context.createSerializer().serializeBinary(config, true);
            context.getProject().createOrModify(getResourceType().rootPath(),
                b -> b.setApplicationScope(getApplicationScope()).putData(bytes));
            return true;
        } catch (PropertyVetoException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save the script configuration", e);
        }
    }

    public void close() {
        setVisible(false);
    }

    /** A panel of the editor for one kind of script of the configuration. */
    public abstract static class ScriptConfigPanel extends JPanel {

        protected ScriptConfigPanel() {
            super(new BorderLayout());
        }

        /** Shows the configuration's scripts of this kind. */
        public abstract boolean init(ScriptConfig config);

        /** Writes the edited scripts into the configuration; a veto stops the save. */
        public abstract void doSave(ScriptConfig config) throws PropertyVetoException;

        public abstract String getTitleKey();

        public abstract Icon getIcon();

        /** Gives the panel's code editors the script function hints. */
        public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        }
    }
}
