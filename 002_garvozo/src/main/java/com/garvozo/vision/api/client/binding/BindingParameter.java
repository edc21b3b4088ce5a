package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.common.StringPair;

import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Represents a single parameter to a binding.
 * @param <T> the parameter type
 */
public interface BindingParameter<T> {

    /**
     * Gets the name of this binding parameter.
     * @return the name of the parameter.
     */
    public String getParameterName();

    /**
     * Gets the type of this binding parameter.
     * @return the java type of the parameter.
     */
    public Class<T> getParameterType();

    /**
     * <p>Coerces the incoming raw string value into the appropriate java type.</p>
     * @param o the incoming raw value
     * @return the java object, which hopefully matches the parameter type.
     * @throws ClassCastException thrown if the value is nonsensical or incompatible with the parameter type.
     */
    public T coerce(String o) throws ClassCastException;

    /**
     * Gets the key of the title of the parameter, used for displays in other languages.
     * @return the title key.
     */
    public String getTitleKey();

    /**
     * Gets the key of a tooltip to describe this parameter, if applicable
     * @return the tooltip key, or null if none.
     */
    public String getTooltipKey();

    /**
     * Gets the default initial value for this parameter.
     * @return a default value of the proper type.
     */

    public T getDefaultValue();

    /**
     * Gets a list of options for this binding that should be stored as String values.
     * @return the list of valid options, or null if there are no option restrictions at all.
     */
    public List<StringPair> getOptionMap();

    /**
     * <p>
     *     A helper for parameters that are bound to external data - tag paths and such.  Useful to display a tree,
     *     or check the validity of a selected item.
     * </p>
     * @return null, or a browse helper for this parameter
     */
    public BrowseHelper getBrowseHelper();

    /**
     * <p>Some binding types and some binding parameters are only suitable for client side binding.
     * </p>
     * @return whether or not the designer should display a "Bind" button for this parameter.
     */
    public boolean isBindingAllowed();

    /**
     * A helper to browse and select a binding target, if applicable.
     */
    public interface BrowseHelper {

        /**
         *
         * @return the model for a JTree
         */
        public TreeModel getTreeModel();

        /**
         * Allows a particular object at the end of the tree path to be converted to a string for saving
         * @param path the selected path
         * @return a string representation of the last object in the path (which is returned by getLastPathComponent)
         */
        public String convertElementToString(TreePath path);

        /**
         * Checks to see if an particular path can validly be selected.
         * @param path the path that a node currently resides at
         * @return true if valid and the "Ok" button should be enabled
         */
        public boolean isValidSelection(TreePath path);

        /**
         *
         * @param tree a tree that can be manipulated (ie with sortable).
         */
        public void setupTree(JTree tree);
    }
}
