package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.SpacerIcon;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.awt.LayoutManager;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * An base class for components that display a GUI and are used for generating
 * Jython code to set into the method node in the action script tree model.
 *
 */
public abstract class JythonBuilder extends JPanel {
    private static final String DOT_DELIMITER = ".";
    private static final String PADDED_EQ = " = ";
    private static final String NEWLINE = "\n";
    private static final String DOUBLE_NEWLINE = "\n\n";
    private static final String DOT_STYLE_ACCESS_REGEX = "\\.([^\\.]*[ ][^\\.]*)";
    private static final String DICTIONARY_STYLE_ACCESS_REPLACEMENT = "[\"$1\"]";
    private static final String SCRIPT_WARNING_I18N_KEY = "fpmi.JythonBuilder.Warning";

    private BindingRoot root;
    private MethodDescriptorNode methodNode;
    private PropertyDialog propertyDialog;
    protected ComponentScriptEditor parent;
    protected VisionDesignerImpl fpmi;

    public JythonBuilder(LayoutManager layout, ComponentScriptEditor parent) {
        super(layout);
        this.parent = parent;
        fpmi = parent.getVision();
    }

    /**
     * Determines if the provided String is a path.
     * @param string the potential path object
     * @return is a String a relative or absolute path
     */
    static boolean isPath(final String string) {
        return BindUtilities.isPath(string);
    }

    /**
     * Escapes backslashes and single quotes, so the text stays inside a single-quoted literal of
     * the generated script.
     */
    static String quote(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Set the method node the panel should be editing.
     *
     * @param methodNode The node being edited.
     */
    public void setMethodNode(MethodDescriptorNode methodNode) {
        this.methodNode = methodNode;
        updateDisplay();
    }

    /**
     * Get the method node being edited.
     *
     * @return The method node belonging to this builder.
     */
    public MethodDescriptorNode getMethodNode() {
        return methodNode;
    }

    /**
     * Get the bean that is being edited.
     *
     * @return The bean belonging to the current builder.
     */
    protected JComponent getBean() {
        return parent.getBean();
    }

    /**
     * Fires node changed events, indicating that the method node tree has been updated.
     * This will force the JTree to update.
     */
    protected void fireNodeUpdated() {
        parent.getTreeModel().nodeChanged(methodNode);
    }

    /**
     * Set the properties of the fields of the Jython generator to the properties
     * set in the method node.
     * Will update the text fields and checkboxes.
     */
    public abstract void updateDisplay();

    /**
     * Find out if this builder handles the provided method node
     *
     * @param node - the node that is selected in the tree
     * @return does this builder panel build this type of method node?
     */
    public abstract boolean handles(MethodDescriptorNode node);

    /**
     * Get the display name for this builder;
     * It should show up in a header panel
     *
     * @return display name
     */
    public abstract String getDisplayName();

    /**
     * Get the icon that will be used in the header
     *
     * @return header icon
     */
    public abstract Icon getIcon();

    /**
     * Get the spaced version of the icon that will be used in the header
     *
     * @return header icon
     */
    public Icon getSpacedIcon() {
        return new SpacerIcon(getIcon(), 2, 0, 2, 0);
    }

    /**
     * Get the path-browsing window for this bean
     * @return the window
     */
    public BindingRoot getBindingRoot() {
        return root;
    }

    /**
     * Set the path-browsing window for this bean
     * @param root the window
     */
    public void setBindingRoot(BindingRoot root) {
        this.root = root;
        // Marks the root as changed so that the next propertyDialog() call passes the new root to
        // an already created dialog.
        rootChanged = true;
    }

    private boolean rootChanged = true;

    /**
     * Helper method to get the property selection dialog
     *
     * @return property selection dialog
     */
    protected PropertyDialog propertyDialog() {
        // The dialog is created lazily with the current root. Later root changes are pushed to the
        // existing dialog only once per change, through the rootChanged flag.
        if (propertyDialog == null) {
            propertyDialog = new PropertyDialog(fpmi, this, root, false);
        } else if (rootChanged) { // only override this if its been changed
            propertyDialog.setBindingRoot(root);
            rootChanged = false;
        }
        return propertyDialog;
    }

    /**
     * Is the String a number? e.g. 0.00, 12 ...
     *
     * @param s the string in question
     * @return is the string a number
     */
    protected static boolean isStringNumber(String s) {
        try {
            // Anything Double.valueOf accepts counts as a number, including forms like "1e3",
            // "NaN" and "Infinity", and surrounding whitespace is allowed. A null argument throws
            // NullPointerException, which is not caught here.
            Double.valueOf(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Does the provided string represent a valid tag path?
     * @param s the string to evaluate
     * @return true if valid tag path
     */
    static boolean isTagPath(String s) {
        try {
            TagPathParser.parse(s);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses and presents the relative or absolute path in property node form.
     *
     * @param bean The FPMIComponent that is the basis of a relative path's property node
     * @param window The FPMIWindow that serves as the basis of an absolute path
     * @param path The path String
     * @return A property node version of the given path
     */
    static PropertyNode getPropertyNode(JComponent bean, BindingRoot window, String path) {
        if (BindUtilities.isRelativePath(path))
            return BindUtilities.getPropertyNodeForRelativePath(bean, path, false);
        else if (BindUtilities.isPath(path))
            return BindUtilities.getPropertyNodeForPath(window, path, false);
        else return null;
    }

    /**
     * Parses and presents the relative or absolute path in a property node form using
     * the GUI's BindingRoot
     *
     * @param path The path String
     * @return A property node version of the given path
     */
    protected PropertyNode getPropertyNode(String path) {
        return getPropertyNode(getBean(), root, path);
    }

    /**
     * Appends the header for the Jython script warning, notifying the user that editing
     * the Jython script isn't advised
     *
     * @param script The StringBuilder that the header should be appended to
     * @param builderName The display name of the builder that's generating the script
     */
    protected static void appendWarning(StringBuilder script, final String builderName) {
        // The builder name is passed twice because the warning message can refer to it in two
        // places.
        script.append(BundleUtil.i18n(SCRIPT_WARNING_I18N_KEY, builderName, builderName));
    }

    /**
     * Appends the necessary accessor code for components that are nested.
     *
     *
     * @param realBuilder The actual StringBuilder that will hold and eventually be returned to callers
     * @param path The path to this component
     * @param valueNode The nodal representation of said component
     * @param compName The name of the component we're appending
     * @param varName The name of the variable associated with the associated object
     * @param setValue The value to which we should set the specified property
     * @param tab The tabs to apply to the specified property
     */
    protected static void buildPropertyReference(final StringBuilder realBuilder, String path,
                                                 final PropertyNode valueNode, final String compName,
                                                 final String varName, final String setValue, final String tab) {

        // A null compName selects compressed output: one expression with no intermediate component
        // variable. A non-null compName first binds the component to that name on its own line.
        final boolean compressed = compName == null;
        final StringBuilder buffer = new StringBuilder();

        buffer.append(tab);
        if (compressed && varName != null)
            buffer.append(varName).append(PADDED_EQ);

        if (BindUtilities.isRelativePath(path)) {
            // Drop the first and last character of the relative path, presumably its enclosing
            // delimiters, before splitting it into component path and property name.
            path = path.substring(1, path.length() - 1);

            // Split only at the first "::" so that a property name holding a sub-field, like
            // "data::x", keeps everything after it as one suffix that is added back below.
            String[] gross = StringUtils.splitByWholeSeparator(path, "::", 2);
            path = gross[0];
            int lastPeriod = path.lastIndexOf('.');
            // A relative path needs at least one dot before the property name; with none, compPath
            // would be empty and the property name would be the whole path.
            assert lastPeriod > 0: "Invalid Path '" + path + "'";

            String compPath = path.substring(0, lastPeriod);
            String checkPropertyName = path.substring(lastPeriod + 1);
            if (gross.length == 2)
                checkPropertyName += "::" + gross[1];

            // The node passed in must describe the same property the path names; the "::" suffix
            // is put back first so that names with sub-fields still compare equal.
            assert valueNode.getProperty().getName().equals(checkPropertyName) :
                    "Invalid Path '" + path + "' (\"" + valueNode.getProperty().getName() + " != " + checkPropertyName + ")";

            // first count the number of parent backreferences
            int count = 0;
            // Each backslash after the first character counts as one step up to a parent. For
            // example, with compPath "{\\\\Button" the count is 2, which emits
            // "event.source.parent.parent".
            while (count < compPath.length() - 1 && compPath.substring(count + 1, count + 2).equals("\\")) {
                count += 1;
            }
            // Strip the leading character and the backreferences so that only the dotted child
            // component names remain.
            compPath = compPath.substring(count + 1); // strip the path of the variance

            if (compressed) {
                buffer.append("event.source");
            } else {
                buffer.append(compName).append(PADDED_EQ).append("event.source");
            }
            for (int i = 0; i < count; i++) {
                buffer.append(".parent");
            }

            // StringUtils.split drops empty tokens, and the isEmpty check also guards against
            // them, so doubled dots never produce a getComponent('') call.
            String[] pathParts = StringUtils.split(compPath, DOT_DELIMITER);
            for (String child : pathParts) {
                if (!child.isEmpty()) {
                    buffer.append(".getComponent('").append(child).append("')");
                }
            }

            if (!compressed)
                buffer.append(NEWLINE);

        } else if (BindUtilities.isPath(path)) {

            // if it's an absolute path, just write it out
            final BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class,
                    valueNode.getParent());
            String valueCompPath = root.getPathForComponent(valueNode.getParent());

            if (!compressed)
                buffer.append(compName).append(PADDED_EQ);

            buffer.append("system.gui.getParentWindow(event).getComponentForPath('")
                  .append(valueCompPath)
                  .append("')");

            if (!compressed)
                buffer.append(NEWLINE);
        } else
            throw new IllegalArgumentException("Path '" + path + "' isn't valid.");

        // There are three output forms. With varName set, the property is read into a variable.
        // With setValue set, the property is assigned that value. With neither, a bare property
        // reference is left with no trailing newline so the caller can embed it. varName takes
        // precedence if both are given.
        if (varName != null) {
            if (!compressed)
                buffer.append(tab)
                      .append(varName)
                      .append(PADDED_EQ)
                      .append(compName);
            buffer.append(".")
                  .append(parseNodePropertyValue(valueNode))
                  .append(DOUBLE_NEWLINE);
        } else if (setValue != null) {
            if (!compressed)
                buffer.append(tab).append(compName);
            buffer.append(".")
                  .append(parseNodePropertyValue(valueNode))
                  .append(PADDED_EQ)
                  .append(setValue)
                  .append(DOUBLE_NEWLINE);
        } else {
            if (!compressed) {
                buffer.append(tab)
                      .append(compName);
            }
            buffer.append(".")
                  .append(parseNodePropertyValue(valueNode));
        }

        // Output is built in a local buffer and appended only at the end, so an
        // IllegalArgumentException for an invalid path leaves realBuilder unchanged.
        realBuilder.append(buffer);
    }

    /**
     * Appends the correct nodal value, necessary for Jython reference purposes.
     *
     * @param valueNode The PropertyNode to inspect
     * @return The computed final value based on the provided Property Node
     */
    protected static String parseNodePropertyValue(final PropertyNode valueNode) {
        // A "::" sub-field separator becomes attribute access. For example, "data::my field"
        // becomes "data.my field", and then "data[\"my field\"]".
        return applyDictionaryStyleAccess(valueNode.getProperty()
                                                   .getName()
                                                   .replace("::", DOT_DELIMITER));
    }


    /**
     * Modifies out-of-spec &lt;fieldName&gt; in path.&lt;fieldName&gt; strings to path
     * ["&lt;fieldName&gt;"] form so Jython can accept the property names.
     *
     * @param str The string to modify
     * @return The computed result of the original string filtered through this method
     */
    protected static String applyDictionaryStyleAccess(final String str) {
        // Only a dot segment holding a space is rewritten, since such a name is not a valid Jython
        // attribute. For example, "a.b c.d" becomes "a[\"b c\"].d"; "a.b" is left unchanged.
        return str == null ? null : str.replaceAll(DOT_STYLE_ACCESS_REGEX, DICTIONARY_STYLE_ACCESS_REPLACEMENT);
    }



}
