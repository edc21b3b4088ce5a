/*
 * Maps each kind of client event script to the resource type that stores it and to the designer
 * objects built for it: a navigation-tree node, an editor tab and a search object. Each constant
 * overrides the three abstract factory methods, so a caller holding a constant, for example one
 * looked up in BY_RESOURCE_TYPE from a resource's type, gets matching objects without switching on
 * the kind. Constants built with the singleton flag set get a single ClientScriptNode at the
 * resource type's root path, while the rest get a folder node that can hold many scripts. Five of
 * the kinds wrap their search object so that opening a result goes through
 * WindowWorkspace.openScript.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.factorypmi.designer.scripteditor.KeystrokeChooser;
import com.garvozo.factorypmi.designer.search.searchobjects.KeystrokeScriptSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.MenuNodeScriptSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ShutdownInterceptSearchObject;
import com.garvozo.factorypmi.designer.workspace.nav.ClientScriptFolderNode;
import com.garvozo.factorypmi.designer.workspace.nav.ClientScriptNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.search.MessageHandlerScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.ShutdownScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.StartupScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.TagChangeScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.TimerScriptSearchObject;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

public enum ClientEventScriptType {
    /**
     * Singleton kind: createNode places one node at the resource type's root path instead of a
     * folder.
     */
    STARTUP(
        ClientScriptConfig.STARTUP_RESOURCE_TYPE,
        true,
        "fpmi.ClientScriptEditor.StartupScript",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            // The supplier serializes a startup script with a tab indent and the startup
            // descriptor; it runs only when the node invokes it, not when the node is built.
            return new ClientScriptNode(
                workspace,
                getResourceType().rootPath(),
                getIcon(),
                () -> ScriptConfig.StartupScript.serialize("\t", true, ClientScriptConfig.STARTUP_DESCRIPTOR)

            );
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ClientStartupScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            // Anonymous subclass of the shared search object that changes only how the owner is
            // shown and how a result is opened.
            return new StartupScriptSearchObject(workspace, workspace.getDesignerContext(), resource) {
                @Override
                public String getOwnerName() {
                    // Prefixes the inherited owner name, so an owner shown as "X" is listed as
                    // "(C) X".
                    return "(C) " + super.getOwnerName();
                }

                // Opens the hit through the window workspace by resource path; the cast relies on
                // the workspace field holding the WindowWorkspace passed to the constructor.
                protected void openEditor() {
                    ((WindowWorkspace) this.workspace).openScript(this.resource.getResourcePath());
                }
            };
        }
    },
    /**
     * Same shape as STARTUP, with the shutdown descriptor, the shutdown editor tab and the
     * "scroll-stop" icon.
     */
    SHUTDOWN(
        ClientScriptConfig.SHUTDOWN_RESOURCE_TYPE,
        true,
        "fpmi.ClientScriptEditor.ShutdownScript",
        VectorIcons.getInteractive("scroll-stop")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientScriptNode(
                workspace,
                getResourceType().rootPath(), getIcon(),
                () -> ScriptConfig.ShutdownScript.serialize("\t", true, ClientScriptConfig.SHUTDOWN_DESCRIPTOR)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ClientShutdownScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            // Same owner prefix and editor routing as the STARTUP search object.
            return new ShutdownScriptSearchObject(workspace, workspace.getDesignerContext(), resource) {
                @Override
                public String getOwnerName() {
                    return "(C) " + super.getOwnerName();
                }

                protected void openEditor() {
                    ((WindowWorkspace) this.workspace).openScript(this.resource.getResourcePath());
                }
            };
        }
    },
    /**
     * Singleton that shares the "scroll-stop" icon with SHUTDOWN; its default content comes from
     * the intercept script's own serializer, which takes no descriptor.
     */
    SHUTDOWN_INTERCEPT(
        ClientScriptConfig.ShutdownInterceptScript.RESOURCE_TYPE,
        true,
        "fpmi.ClientScriptEditor.ShutdownIntercept",
        VectorIcons.getInteractive("scroll-stop")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientScriptNode(
                workspace,
                getResourceType().rootPath(), getIcon(),
                () -> ClientScriptConfig.ShutdownInterceptScript.serialize("\t", true)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ShutdownInterceptScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            // Unlike STARTUP and SHUTDOWN, this search object is used as is, without the "(C) "
            // owner prefix or the openScript routing.
            return new ShutdownInterceptSearchObject(workspace, workspace.getDesignerContext(), resource);
        }
    },
    /**
     * Singleton whose default content is the serialized default menu from ClientScriptConfig
     * rather than a script body.
     */
    MENUBAR(
        ClientScriptConfig.MenubarScript.RESOURCE_TYPE,
        true,
        "fpmi.ClientScriptEditor.MenuEditor",
        VectorIcons.getInteractive("window-up")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientScriptNode(
                workspace,
                getResourceType().rootPath(),
                getIcon(),
                () -> ClientScriptConfig.MenubarScript.serialize(ClientScriptConfig.createDefaultMenu())
            );
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new MenubarScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            // Parses the resource as a menubar script and takes its root menu node; the search
            // object is built from that root, not from the resource itself.
            MenuNode root = ClientScriptConfig.MenubarScript.ofResource(resource).rootNode();

            return new MenuNodeScriptSearchObject(workspace, null, root);
        }
    },
    /**
     * Built through the three-argument constructor, so it is not a singleton and its node is a
     * folder that holds many timer scripts.
     */
    TIMER(
        ClientScriptConfig.TIMER_RESOURCE_TYPE,
        "fpmi.ClientScriptEditor.TimerScripts",
        VectorIcons.getInteractive("scanclasses")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientTimerScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ClientTimerScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            return new TimerScriptSearchObject(workspace, workspace.getDesignerContext(), resource) {
                @Override
                public String getOwnerName() {
                    return "(C) " + super.getOwnerName();
                }

                protected void openEditor() {
                    ((WindowWorkspace) this.workspace).openScript(this.resource.getResourcePath());
                }
            };
        }

        // Folder node for timer scripts; new children start from a serialized default TimerKey
        // with a tab indent and the timer descriptor.
        public static class ClientTimerScriptFolderNode extends ClientScriptFolderNode {

            public ClientTimerScriptFolderNode(WindowWorkspace workspace) {
                super(
                    workspace,
                    ClientScriptConfig.TIMER_RESOURCE_TYPE,
                    TIMER.getTitleKey(),
                    () -> ScriptConfig.TimerScript.serialize(new TimerKey(), "\t", ClientScriptConfig.TIMER_DESCRIPTOR)
                );

                // Set after the superclass constructor has run, so these folder-specific icons
                // replace whatever the superclass assigned.
                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-timer.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-timer-open.svg");
                // New timer resources use the enum's own icon; TIMER is fully built before this
                // runs, because nodes are only created through a constant's createNode.
                this.newResourceIcon = TIMER.getIcon();
            }
        }
    },
    /**
     * Not a singleton; its folder node holds message handlers and its search object gets the same
     * "(C) " prefix and openScript routing as STARTUP.
     */
    MESSAGE(
        ClientScriptConfig.MESSAGE_RESOURCE_TYPE,
        "fpmi.ClientScriptEditor.MessageHandler",
        VectorIcons.getInteractive("mail-out")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientMessageHandlerScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ClientMessageHandlerScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            return new MessageHandlerScriptSearchObject(workspace, workspace.getDesignerContext(), resource) {
                @Override
                public String getOwnerName() {
                    return "(C) " + super.getOwnerName();
                }

                protected void openEditor() {
                    ((WindowWorkspace) this.workspace).openScript(this.resource.getResourcePath());
                }
            };
        }

        // Folder node whose new children start from a serialized default MessageHandlerKey with
        // the message descriptor.
        public static class ClientMessageHandlerScriptFolderNode extends ClientScriptFolderNode {

            public ClientMessageHandlerScriptFolderNode(WindowWorkspace workspace) {
                super(
                    workspace,
                    ClientScriptConfig.MESSAGE_RESOURCE_TYPE,
                    MESSAGE.getTitleKey(),
                    () -> ScriptConfig.MessageHandlerScript.serialize(new MessageHandlerKey(), "\t", ClientScriptConfig.MESSAGE_DESCRIPTOR)
                );

                // Replaces the superclass icons with the message folder icons, closed and open.
                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message-open.svg");
                this.newResourceIcon = MESSAGE.getIcon();
            }
        }
    },
    /**
     * Not a singleton; handled like TIMER and MESSAGE, with tag-change editor, folder node and
     * search object.
     */
    TAG_CHANGE(
        ClientScriptConfig.TAG_CHANGE_RESOURCE_TYPE,
        "fpmi.ClientScriptEditor.TagChange",
        VectorIcons.getInteractive("script-tag")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new ClientTagChangeScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new ClientTagChangeScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            return new TagChangeScriptSearchObject(workspace, workspace.getDesignerContext(), resource) {
                @Override
                public String getOwnerName() {
                    return "(C) " + super.getOwnerName();
                }

                protected void openEditor() {
                    ((WindowWorkspace) this.workspace).openScript(this.resource.getResourcePath());
                }
            };
        }

        public static class ClientTagChangeScriptFolderNode extends ClientScriptFolderNode {

            public ClientTagChangeScriptFolderNode(WindowWorkspace workspace) {
                // The default new script wraps a TagChangeScript built from a fixed name and a tab
                // string, serialized with the tag-change descriptor.
                super(
                    workspace,
                    ClientScriptConfig.TAG_CHANGE_RESOURCE_TYPE,
                    TAG_CHANGE.getTitleKey(),
                    () -> ScriptConfig.TagChangeScriptEvent.serialize(
                        new TagChangeScript("TagChange", "\t"),
                        ClientScriptConfig.TAG_CHANGE_DESCRIPTOR
                    )
                );

                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-tag-change.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-tag-change-open.svg");
                this.newResourceIcon = TAG_CHANGE.getIcon();
            }
        }
    },
    /**
     * Not a singleton; like SHUTDOWN_INTERCEPT, its search object is used without the owner prefix
     * or openScript routing.
     */
    KEYSTROKE(
        ClientScriptConfig.KeystrokeScript.RESOURCE_TYPE,
        "fpmi.ClientScriptEditor.KeyStroke",
        VectorIcons.getInteractive("keyboard-key")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(WindowWorkspace workspace) {
            return new KeystrokeScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path) {
            return new KeystrokeScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(WindowWorkspace workspace, Resource resource) {
            return new KeystrokeScriptSearchObject(workspace, workspace.getDesignerContext(), resource);
        }

        public static class KeystrokeScriptFolderNode extends ClientScriptFolderNode {

            public KeystrokeScriptFolderNode(WindowWorkspace workspace) {
                // New keystroke scripts start from the default keystroke key given by
                // KeystrokeChooser, serialized with a tab indent.
                super(
                    workspace,
                    ClientScriptConfig.KeystrokeScript.RESOURCE_TYPE,
                    KEYSTROKE.getTitleKey(),
                    () -> ClientScriptConfig.KeystrokeScript.serialize(
                        KeystrokeChooser.createDefaultKeystrokeKey(),
                        "\t"
                    )
                );

                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-key.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-key-open.svg");
                this.newResourceIcon = KEYSTROKE.getIcon();
            }
        }
    };

    /**
     * Reverse lookup from a resource's type to the kind that handles it; built once and
     * unmodifiable.
     */
    public static final Map<ResourceType, ClientEventScriptType> BY_RESOURCE_TYPE;

    static {
        // This block runs after every constant has been constructed, so values() holds all eight;
        // toUnmodifiableMap throws on a duplicate or null key, so each constant needs its own
        // non-null resource type or class initialization fails.
        BY_RESOURCE_TYPE = Arrays.stream(values()).collect(Collectors.toUnmodifiableMap(
            ClientEventScriptType::getResourceType,
            Function.identity()
        ));
    }

    private final ResourceType resourceType;
    /**
     * True for STARTUP, SHUTDOWN, SHUTDOWN_INTERCEPT and MENUBAR, which is exactly the set whose
     * createNode returns a single ClientScriptNode.
     */
    private final boolean isSingleton;
    /**
     * Used as the folder nodes' title key as well as the editor key; the tabs pass their own
     * matching literal instead of reading it from here.
     */
    private final String titleKey;
    private final Icon icon;

    /**
     * Defaults the singleton flag to false; TIMER, MESSAGE, TAG_CHANGE and KEYSTROKE use this
     * form.
     */
    ClientEventScriptType(ResourceType resourceType, String titleKey, Icon icon) {
        this(resourceType, false, titleKey, icon);
    }

    ClientEventScriptType(ResourceType resourceType, boolean isSingleton, String titleKey, Icon icon) {
        this.resourceType = resourceType;
        this.isSingleton = isSingleton;
        this.titleKey = titleKey;
        this.icon = icon;
    }

    public ResourceType getResourceType() { return resourceType; }

    public boolean isSingleton() { return isSingleton; }

    public String getTitleKey() { return titleKey; }

    public Icon getIcon() { return icon; }

    /**
     * Every constant must implement all three factories; a caller passes the workspace, plus a
     * path or resource where one is needed.
     */
    public abstract AbstractResourceNavTreeNode createNode(WindowWorkspace workspace);

    public abstract ResourceEditor<?> createEditor(WindowWorkspace workspace, ResourcePath path);

    public abstract SearchObject createSearchObject(WindowWorkspace workspace, Resource resource);
}
