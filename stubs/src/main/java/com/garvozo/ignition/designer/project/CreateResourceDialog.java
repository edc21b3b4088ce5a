// Stand-in for the host platform: the dialog that names and creates a new project resource.
package com.garvozo.ignition.designer.project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

public class CreateResourceDialog {

    private final Builder config;

    private CreateResourceDialog(Builder config) {
        this.config = config;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates the resource under the folder with the name: the resource builder fills it in, the
     * project adds it, then the after-created callback gets its path. Returns that path.
     */
    public com.garvozo.ignition.common.project.resource.ResourcePath create(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("A name is needed");
        }
        String clean = name.trim();
        if (clean.contains("/")) {
            throw new IllegalArgumentException("A name may not contain '/'");
        }
        ResourcePath folder = config.folder;
        com.garvozo.ignition.common.project.resource.ResourcePath parent =
            folder instanceof com.garvozo.ignition.common.project.resource.ResourcePath p ? p
                : new com.garvozo.ignition.common.project.resource.ResourcePath(folder.getResourceType(), folder.getPath());
        com.garvozo.ignition.common.project.resource.ResourcePath path = parent.getChild(clean);
        DesignableProject project = config.context.getProject();
        project.createResource(path, b -> {
            if (config.resourceBuilder != null) {
                config.resourceBuilder.accept(b);
            }
        });
        if (config.onAfterCreated != null) {
            config.onAfterCreated.accept(path);
        }
        return path;
    }

    /**
     * Asks for the name (the extra component below it) and creates the resource. Without a screen
     * the default name is taken.
     */
    public void display() {
        if (GraphicsEnvironment.isHeadless()) {
            create(config.defaultName);
            return;
        }
        String title = config.title != null ? config.title
            : "New " + (config.noun == null ? "Resource" : config.noun);
        JTextField nameField = new JTextField(config.defaultName == null ? "" : config.defaultName, 24);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.add(new JLabel("Name"), BorderLayout.WEST);
        row.add(nameField, BorderLayout.CENTER);
        panel.add(row, BorderLayout.NORTH);
        if (config.extraComponent != null) {
            panel.add(config.extraComponent, BorderLayout.CENTER);
        }
        Component parent = config.context == null ? null : config.context.getFrame();
        while (true) {
            int res = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            if (res != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                create(nameField.getText());
                return;
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public static class Builder {
        private DesignerContext context;
        private ResourcePath folder;
        private String noun;
        private String defaultName;
        private String title;
        private JComponent extraComponent;
        private Consumer<ResourceBuilder> resourceBuilder;
        private Consumer<? super com.garvozo.ignition.common.project.resource.ResourcePath> onAfterCreated;

        public Builder setContext(DesignerContext context) {
            this.context = context;
            return this;
        }

        /** The folder the new resource goes into (a type's root path for the top level). */
        public Builder setFolder(ResourcePath folder) {
            this.folder = folder;
            return this;
        }

        /** What the resource is called in the dialog, e.g. "Window". */
        public Builder setNoun(String noun) {
            this.noun = noun;
            return this;
        }

        public Builder setDefaultName(String defaultName) {
            this.defaultName = defaultName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** More fields shown below the name. */
        public Builder setExtraComponent(JComponent extraComponent) {
            this.extraComponent = extraComponent;
            return this;
        }

        /** Fills in the new resource (data, scope). */
        public Builder setResourceBuilder(Consumer<ResourceBuilder> resourceBuilder) {
            this.resourceBuilder = resourceBuilder;
            return this;
        }

        public Builder setOnAfterCreated(Consumer<? super com.garvozo.ignition.common.project.resource.ResourcePath> onAfterCreated) {
            this.onAfterCreated = onAfterCreated;
            return this;
        }

        public CreateResourceDialog build() {
            if (context == null || folder == null) {
                throw new IllegalStateException("The context and the folder are needed");
            }
            return new CreateResourceDialog(this);
        }

        public void buildAndDisplay() {
            build().display();
        }
    }
}
