package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.BoundValueHolder;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.SimpleBoundColorAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundPropertyAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.UDTSubPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.expression.BoundVariableExpression;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.beans.DescriptorComparator;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.BoundTagExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.naming.NoPermissionException;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class BindUtilities {
    public static final String OPEN_DELIM = "{";
    public static final String CLOSE_DELIM = "}";
    public static final String RELPATH_SOURCE = "$";
    public static final String RELPATH_PARENT = "\\";

    /**
     * Recursively collects the property listeners of all bound variable expressions in the expression tree.
     *
     * @param e The root of the expression tree
     * @param list The list to add the interactions to
     */
    public static void addAllInteractions(Expression e, List<InteractionDescriptor> list) {
        if (e instanceof BoundVariableExpression) {
            BoundVariableExpression bve = (BoundVariableExpression) e;
            // Listeners are de-duplicated with List.contains, so a path that appears twice in the
            // tree is added once.
            if (!list.contains(bve.getPropertyListener())) {
                list.add(bve.getPropertyListener());
            }
        }

        // The whole tree is walked depth-first. Bound variables in child expressions are collected
        // in visiting order.
        for (int i = 0; i < e.getChildren().length; i++) {
            addAllInteractions(e.getChildren()[i], list);
        }
    }

    /**
     * Get the property type of the feature descriptor. This method will return the property class for any of the
     * various feature descriptors that refer to actual properties (like real properties, dynamic properties, or
     * UDT sub properties).
     * @param fd The feature descriptor for which to return the property class
     * @return The class of the property that this feature descriptor refers to.
     */
    public static Class getPropertyType(FeatureDescriptor fd) {
        if (fd == null) {
            throw new NullPointerException("Feature descriptor is null");
        }
        if (fd instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) fd).getPropertyType();
        } else if (fd instanceof DynamicPropertyDescriptor) {
            return ((DynamicPropertyDescriptor) fd).getPropertyType();
        } else if (fd instanceof UDTSubPropertyDescriptor) {
            return ((UDTSubPropertyDescriptor) fd).getPropertyType();
        } else {
            // Only the three property-like descriptor kinds have a property type. Any other kind
            // is rejected.
            throw new IllegalArgumentException("Unknown feature descriptor type: " + fd);
        }
    }


    /**
     * Check to see if this property is already bound on this component.
     * @param component The JComponent to look for a binding.
     * @param propertyName The property name to look for.
     * @return True if the specific property is already bound, false otherwise.
     */
    public static boolean isBound(JComponent component, String propertyName) {
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, component);
        // A component not yet inside a BindingRoot is never reported as bound.
        return root != null && root.getInteractionController().getPropertyAdapter(component, propertyName) != null;
    }

	/**
    * To test if this string is bound, test if the opening and closing braces come out even and there is at least
    * one pair.
    * @param s String
    * @return boolean
    */
   public static boolean isBound(String s) {
       // Only the counts are compared, not their order. "{a}{b}" is bound, and so is "}a{".
       int open = StringUtils.countMatches(s, OPEN_DELIM);
       int close = StringUtils.countMatches(s, CLOSE_DELIM);
       return open == close && open > 0;
   }

    /**
     * Check to determine if a binding is to the DB system.
     * @param component JComponent
     * @param propertyName String
     * @return boolean
     */
    public static boolean isDBBound(@Nonnull JComponent component, @Nonnull String propertyName) {
        boolean isBound = isBound(component, propertyName);
        if (isBound) {
            BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, component);
            // Root is non-null here because isBound returned true only after finding it.
            PropertyAdapter propAdapter = root.getInteractionController().getPropertyAdapter(component, propertyName);
            return PropertyAdapter.PAType.DB == propAdapter.getReferenceType();
        }
        return false;
    }

    @Deprecated
    public static TagPath derelativezie(TagPath tagPath, TagPath parentPath) throws RuntimeException {
        return TagPathParser.derelativize(tagPath, parentPath);
    }

   /**
    * Parse context that resolves bound paths to either tag or component property expressions.
    */
   private static class Binder
           implements ExpressionParseContext {
       TagManager tagManager;
       BindingRoot root;
       TagPath localPath;
       FunctionFactory funcFactory;


       public Binder(BindingRoot root, TagManager tagManager, TagPath localPath, FunctionFactory funcFactory) {
           this.root = root;
           this.tagManager = tagManager;
           this.localPath = localPath;
           this.funcFactory = funcFactory;
       }


       /**
        * getFunctionFactory
        *
        * @return FunctionFactory
        */
       public FunctionFactory getFunctionFactory() {
           return funcFactory;
       }

       /**
        * Create a bound expression component
        * @param path String
        * @throws RuntimeException
        * @return Expression
        */
       public Expression createBoundExpression(String path) throws RuntimeException {
           if (path == null || path.length() < 1) {
               throw new RuntimeException("Empty path");
           }
           boolean isPathTag = false;
           // A slash, backslash or leading "[" marks the path as a tag path with no further
           // checks. Other paths are tested as component properties first.
           if (path.contains("/") || path.contains("\\") || path.startsWith("[")) {
               isPathTag = true;
           } else {
               String[] bits = path.split("\\.");
               // More than two dot-separated parts is taken as a component property path, such as
               // "Root Container.Label.text", without consulting the window.
               if (bits.length > 2) {
                   isPathTag = false;
               } else {
                   // If we're in a binding window, we want to first check if it's a property
                   if (root != null && isPropertyDefined(root, path)) {
                       isPathTag = false;
                   } else {
                       isPathTag = true;
                   }
               }
           }

           if (isPathTag) {
               try {
                   TagPath tagPath = TagPathParser.parse(path);
                   // Relative tag paths are resolved against localPath only when one was given.
                   // Without it the parsed path is used as written.
                   if(localPath != null)
                       tagPath = TagPathParser.derelativize(tagPath, localPath);
                   return new BoundTagExpression(tagPath);
               } catch (IOException ex) {
                   throw new RuntimeException("Invalid tag path: '" + path + "'. " + ex.getMessage(), ex);
               }
           } else {
               BoundVariableExpression expr = new BoundVariableExpression();
               expr.setPath(path);
               BindingRoot window = root;
               // A property reference needs a window to resolve against. Without a root, only tag
               // paths can be bound.
               if (window == null) throw new RuntimeException("Cannot use a property reference from a tag binding");
               PropertyNode propNode = getPropertyNodeForPath(window, expr.getPath(), true);
               expr.setType(propNode.getType());
               return expr;
           }
       }

   }

    public static ExpressionParseContext newBinder(BindingRoot selectedWindow,
                                             TagManager tagManager, TagPath localPath, FunctionFactory funcFactory) {
        return new Binder(selectedWindow, tagManager, localPath, funcFactory);
    }


    public static PropertyListenerDescriptor getPLDForPath(BindingRoot selectedWindow, String path) throws Exception {
        PropertyNode propNode = getPropertyNodeForPath(selectedWindow, path, true);
        QualifiedValue initValue = propNode.getQValue();
        PropertyListenerDescriptor propListener = new PropertyListenerDescriptor();
        propListener.setQValue(initValue);
        propListener.setSource(propNode.getParent());
        propListener.setSourceProperty(propNode.getProperty().getName());
        return propListener;
    }

    static void connectBindings(BindingRoot window, TagManager manager, Expression expr, Adapter adapter,
                                Map<String, PropertyListenerDescriptor> paths, Map<String, TagListener> tagListeners,
                                InteractionListener interactionListener) throws RuntimeException {
        if (expr instanceof BoundVariableExpression) {
            BoundVariableExpression boundExpr = (BoundVariableExpression) expr;
            // Identical paths within one expression tree share a single
            // PropertyListenerDescriptor. That descriptor is cached in paths and retargeted to the
            // same adapter and listener.
            PropertyListenerDescriptor propListener = paths.get(boundExpr.getPath());
            if (propListener == null) {
                try {
                    propListener = getPLDForPath(window, boundExpr.getPath());
                } catch (Exception err) {
                    // Only the message of the lookup failure is carried over, not its cause.
                    throw new RuntimeException(err.getMessage());
                }
                paths.put(boundExpr.getPath(), propListener);
            }
            if (propListener == null) {
                throw new RuntimeException("Path '" + boundExpr.getPath() + "' not defined.");
            }
            assert (adapter != null && interactionListener != null);
            propListener.setAdapter(adapter);
            propListener.setInteractionListener(interactionListener);
            boundExpr.setPropertyListener(propListener);
        } else if(expr instanceof BoundTagExpression) {
            BoundTagExpression tagExpr = (BoundTagExpression)expr;
            TagPath tagPath = tagExpr._getTagPath();
            // Tag listeners are keyed by the full string form of the path. A tag referenced
            // several times in one expression is therefore read once, and all references share one
            // listener.
            TagListener listener = tagListeners.get(tagPath.toStringFull());
            if(listener==null){
                // This blocks until the initial read completes. A missing value gives a listener
                // with a null value and Uncertain quality.
                QualifiedValue value = manager.readAsync(Collections.singletonList(tagPath))
                    .join().get(0);
                listener = new TagListener(tagExpr._getTagPath(), value == null ? null : value.getValue(),
                                                value == null ? QualityCode.Uncertain : value.getQuality());
                tagListeners.put(tagPath.toStringFull(), listener);
            }
            tagExpr.setTagListenerDelegate(listener);
        }
        // Recursion reaches every child, so bound paths nested inside function calls are connected
        // too.
        for (int i = 0; i < expr.getChildren().length; i++) {
            connectBindings(window, manager, expr.getChildren()[i], adapter, paths, tagListeners, interactionListener);
        }
    }

    public static void connectBindings(BindingRoot window, TagManager manager, Expression expr, Adapter adapter,
                                       InteractionListener interactionListener) throws RuntimeException {
        // Fresh caches on every call: sharing of listeners happens only within this one
        // expression.
        connectBindings(window, manager, expr, adapter, new HashMap(), new HashMap(), interactionListener);
    }

    public static QueryHolder createQueryHolderForTagBinding(String query, TagManager manager, TagPath localPath) throws Exception {
        return _createQueryHolder(query, manager, localPath, null, null, null);
    }

    public static QueryHolder createQueryHolder(String query, TagManager manager, BindingRoot selectedWindow,
                                                PropertyAdapter adapter, String thisPath) throws Exception {
        return _createQueryHolder(query, manager, null, selectedWindow, adapter, thisPath);
    }

    private static QueryHolder _createQueryHolder(String query, TagManager manager, TagPath localPath,
                                                  BindingRoot selectedWindow, PropertyAdapter adapter,
                                                  String thisPath) throws Exception {

        HashMap<String, PropertyListenerDescriptor> paths = new HashMap<String, PropertyListenerDescriptor>();
        QueryHolder queryHolder = new QueryHolder();
        StringOrPath[] parts = parseQueryWithBoundPaths(query);
        ArrayList<QueryHolder.QueryNode> nodes = new ArrayList<QueryHolder.QueryNode>(parts.length);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isPath()) {
                boolean isTagPath = false;
                String tok = parts[i].getString();

                // The keyword "this" is replaced by thisPath before classification. It is then
                // always treated as a component property, because isTagPath stays false on this
                // branch.
                if (thisPath != null && tok.equalsIgnoreCase("this")) {
                    tok = thisPath;
                } else if (tok.contains("/") || tok.contains("\\") || tok.startsWith("[")) {
                    isTagPath = true;
                } else {
                    // A path starting with "Root Container" is a component property path, so only other
                    // paths are checked against the tag manager.
                    if (!tok.startsWith("Root Container")) {
                        isTagPath = isTagPath(manager, tok);
                    }
                }

                QueryHolder.QueryNode node = new QueryHolder.QueryNode();
                if (isTagPath) {
                    TagPath tagPath = TagPathParser.parse(tok);
                    if(localPath != null) tagPath = TagPathParser.derelativize(tagPath, localPath);
                    QualifiedValue v = manager.readAsync(Collections.singletonList(tagPath))
                        .join().get(0);
                    // A tag that reads back as null or Bad_NotFound fails the whole query holder,
                    // not just this node.
                    if(v == null || QualityCode.Bad_NotFound.equals(v.getQuality()))
                       throw new Exception("Cannot find tag '" + tok + "'");
                    TagListener tagListener = new TagListener(tagPath, v);
                    node.setTagListener(tagListener);
                } else {
                    if (adapter == null)
                        throw new Exception("Cannot use a component property path in this context.");
                    // Repeated property paths in one query reuse one descriptor, and the query
                    // holder is registered as its interaction listener.
                    PropertyListenerDescriptor pld = paths.get(tok);
                    if (pld == null) {
                        pld = getPLDForPath(selectedWindow, tok);
                        paths.put(tok, pld);
                    }
                    pld.setAdapter(adapter);
                    pld.setInteractionListener(queryHolder);
                    node.setProperty(pld);
                }
                nodes.add(node);
            } else {
                // Literal text between bound paths is kept as its own node, so the original order
                // of text and paths is preserved.
                QueryHolder.QueryNode node = new QueryHolder.QueryNode();
                node.setString(parts[i].getString());
                nodes.add(node);
            }
        }
        QueryHolder.QueryNode[] nodeArray = nodes.toArray(new QueryHolder.QueryNode[nodes.size()]);
        queryHolder.setNodes(nodeArray);
        return queryHolder;
    }

    private static StringOrPath[] parseQueryWithBoundPaths(String query) throws Exception {
        List<StringOrPath> parts = new ArrayList<StringOrPath>();

        // The tokenizer returns the braces themselves as tokens, so "a {x} b" yields "a ", "{",
        // "x", "}", " b". Each call to parseNextStringOrPath consumes either one literal token or
        // an open/path/close triple.
        StringTokenizer st = new StringTokenizer(query, OPEN_DELIM + CLOSE_DELIM, true);
        while (st.hasMoreTokens()) {
            parts.add(parseNextStringOrPath(st));
        }
        return parts.toArray(new StringOrPath[parts.size()]);
    }

    private static StringOrPath parseNextStringOrPath(StringTokenizer st) throws Exception {
        String tok = st.nextToken();
        // An opening brace must be followed by exactly one token and then a closing brace. The
        // token between them is kept verbatim as the path, and anything else after it is an error.
        if (tok.equals(OPEN_DELIM)) {
            if (st.hasMoreTokens()) {
                StringOrPath path = new StringOrPath(st.nextToken(), true);
                if (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    if (!tok.equals(CLOSE_DELIM)) throw new Exception(String.format("Expecting close delimiter '%s' but found: '%s'", CLOSE_DELIM, tok));
                } else {
                    throw new Exception(String.format("Opening delimiter '%s' without closing delimiter '%s'", OPEN_DELIM, CLOSE_DELIM));
                }
                return path;
            } else {
                throw new Exception(String.format("Opening delimiter '%s' without closing delimiter '%s'", OPEN_DELIM, CLOSE_DELIM));
            }
        }
        // Any token that is not an opening brace is literal text, including a stray closing brace.
        return new StringOrPath(tok, false);
    }

	private static List<PropertyNode> getProperties(Object o, boolean onlyBound) {
        BeanInfo bi = BeanInfoFactory.getBeanInfo(o.getClass());
        List<PropertyNode> props = new ArrayList<PropertyNode>();

        if (bi != null) {
            ArrayList<PropertyDescriptor> propDescs =
                    new ArrayList<PropertyDescriptor>();
            PropertyDescriptor[] propsArr = bi.getPropertyDescriptors();
            for (int i = 0; i < propsArr.length; i++) {
                // Bound properties are included even when hidden. Unbound ones are included only
                // when onlyBound is false and they are not hidden.
                if (propsArr[i].isBound() || (!onlyBound && !propsArr[i].isHidden())) {
                    propDescs.add(propsArr[i]);
                }
            }

            // Only the bean properties are sorted. Dynamic properties are appended after them in
            // provider order.
            Collections.sort(propDescs, DESCRIPTOR_COMPARATOR);
            for (PropertyDescriptor pd : propDescs) {
                // The cast requires any object with bean info to be a JComponent.
                props.add(new StaticPropertyNode(pd, (JComponent) o));
            }

        }

        if (o instanceof DynamicPropertyProvider) {
            DynamicPropertyProvider dpp = (DynamicPropertyProvider) o;
            DynamicPropertyDescriptor[] propsArr = dpp.getProperties();

            for (int i = 0; i < propsArr.length; i++) {
                DynamicPropertyDescriptor property = propsArr[i];
                props.add(new DynamicPropertyNode(property, dpp));
            }
        }

        return props;
    }

    public static BoundValueHolder createValueHolder(String expression, TagManager manager,
                                                     BindingRoot selectedWindow, PropertyAdapter adapter,
                                                     String thisPath) throws Exception {
        BoundValueHolder valueHolder = new BoundValueHolder();
        StringOrPath parsed;
        StringTokenizer st = new StringTokenizer(expression, OPEN_DELIM + CLOSE_DELIM, true);
        // An empty expression yields no tokens and becomes an empty literal value.
        if (st.hasMoreTokens()) {
            parsed = parseNextStringOrPath(st);
        } else {
            parsed = new StringOrPath(expression, false);
        }
        // Only the first token is parsed. Text after the first literal or the first braced path is
        // not examined.
        if (parsed.isPath()) {
            String tok = parsed.getString();
            if (isTagPath(manager, tok)) {
                TagPath tagPath = TagPathParser.parse(tok);
                // The path is derelativized with no parent path.
                tagPath = TagPathParser.derelativize(tagPath, null);
                QualifiedValue v = manager.readAsync(Collections.singletonList(tagPath)).join().get(0);
                if(v == null || QualityCode.Bad_NotFound.equals(v.getQuality()))
                    throw new Exception("Cannot find tag '" + tok + "'");
                TagListener tagListener = new TagListener(tagPath, v);
                valueHolder.setTagListener(tagListener);
            } else {
                if (adapter == null)
                    throw new Exception("Cannot use a component property path in this context.");
                // Here "this" is replaced only after the tag check has failed, so a tag readable
                // under the name "this" wins.
                if (thisPath != null && tok.equalsIgnoreCase("this")) tok = thisPath;
                PropertyListenerDescriptor pld = getPLDForPath(selectedWindow, tok);
                pld.setAdapter(adapter);
                pld.setInteractionListener(valueHolder);
                valueHolder.setProperty(pld);
            }
        } else {
            valueHolder.setValue(parsed.getString());
        }
        return valueHolder;
    }

    private static boolean isTagPath(TagManager manager, String tok) {
        boolean isTagPath = false;
        if (tok.contains("/") || tok.contains("\\") || tok.startsWith("[")) {
            isTagPath = true;
        } else {
            // A path starting with "Root Container" is a component property path; any other path is a tag path
            // only if the tag manager can read it.
            if (!tok.startsWith("Root Container")) {
                try {
                    TagPath path = TagPathParser.parse(tok);
                    QualifiedValue v = manager.readAsync(Collections.singletonList(path)).join().get(0);
                    // Any quality other than Bad_NotFound counts as a tag, including other bad
                    // qualities.
                    isTagPath = (v != null && !QualityCode.Bad_NotFound.is(v.getQuality()));
                } catch (Exception e) {
                    // Unparseable or unreadable paths are not tag paths
                }
            }
        }
        return isTagPath;
    }

    /**
     * Obtain all the bound properties on the specified object, regardless of their visibility, followed by any
     * dynamic properties.
     * @param o The object whose bound properties are to be returned.
     * @return A List of the properties on the object.
     */
    public static List<PropertyNode> getBoundProperties(Object o) {
        return getProperties(o, true);
    }

    /**
     * Obtain all the bound properties and all the visible properties on the specified object, followed by any
     * dynamic properties.
     * @param o The object whose properties are to be returned.
     * @return A List of the properties on the object.
     */
    public static List<PropertyNode> getAllProperties(Object o) {
        return getProperties(o, false);
    }

    /**
     * Dynamic properties are always bindable; bean properties are bindable if they are bound.
     * @param fd FeatureDescriptor
     * @return boolean
     */
    public static boolean isPropertyBindable(FeatureDescriptor fd) {
        if (fd instanceof DynamicPropertyDescriptor) {
            return true;
        } else if (fd instanceof PropertyDescriptor) {
            // Bean properties are bindable only when they fire property change events.
            return ((PropertyDescriptor) fd).isBound();
        } else {
            return false;
        }
    }


    /**
     * Prints the component part of a sample property path.
     * @param args String[]
     */
    public static void main(String[] args) {
        // This prints "RC.Path.ToComponnt", which is everything before the last dot.
        String[] res = StringUtils.split("RC.Path.ToComponnt.Pump", ".");
        System.out.println(StringUtils.join(res, ".", 0, res.length - 1));
    }

    // Given a propPath, such as "{RC.IA.grafer.Graph.font}" returns "RC.IA.grafer.Graph.font"
    private static String chompBraces(String path) {
        // Braces are removed only when both are present. A path without them passes through
        // unchanged.
        if (path.startsWith(OPEN_DELIM) && path.endsWith(CLOSE_DELIM))
            return path.substring(1, path.length() - 1);
        return path;
    }

    /**
     * Test to see if a property is defined in a window.
     * @param window The window to examine.
     * @param path The path of the component and property to look for.
     * @return True if the specified property is defined in the specified window.
     */
    public static boolean isPropertyDefined(BindingRoot window, String path) {
        // The text is split at the first "::" only, so the property name is taken from the part
        // before it. For "{Root Container.Tank.udt::a.b}", compPath is "Root Container.Tank" and
        // propName is "udt::a.b".
        String[] parts = StringUtils.splitByWholeSeparator(chompBraces(path), "::", 2);
        path = parts[0];
        int lastPeriod = path.lastIndexOf('.');
        // A path without a dot has no component part and cannot name a property.
        if (lastPeriod < 0) return false;
        String compPath = path.substring(0, lastPeriod);
        String propName = path.substring(lastPeriod + 1, path.length());
        if (parts.length == 2) {
            propName = propName + "::" + parts[1];
        }
        Component source = window.getComponentForPath(compPath);
        if (source != null) {
            // onlyBindable is false here, so visible unbound properties also count as defined.
            return findPropertyNode(source, propName, false) != null;
        }
        return false;
    }

    /**
     * Return true if this string is a path, that is, a non-empty string enclosed in braces such as
     * {path.to.component.property}.
     * @param s The string which may be a path...
     * @return True if it is a path, false otherwise.
     */
    public static boolean isPath(String s) {
        // At least one character is required between the braces, so "{}" is not a path.
        return (s != null && s.length() > 2 && s.startsWith(OPEN_DELIM) && s.endsWith(CLOSE_DELIM));
    }

    /**
     * Return true if this path is a relative path, false otherwise.
     * @param s The string to test
     * @return True if it is a relative path, false otherwise.
     */
    public static boolean isRelativePath(String s) {
        // A relative path begins "{$" and needs something after the "$". "{$}" is rejected.
        return (isPath(s) && s.length() > 3 && s.substring(1, 2).equals("$"));
    }

    /**
     * Determine the full PropertyNode for the given path.
     * @param window The root window to use for this path.
     * @param path The path in the form of {path.to.component.property}. If additionally the string has a
     * double colon optionally followed by a named UDT sub-property like so, {path.to.component.property::optional}
     * then a UDTSubPropertyDescriptor will be returned. This only applies to properties of type UDTProperty.
     * @throws RuntimeException If the path cannot be found.
     * @return The property node.
     */
    public static PropertyNode getPropertyNodeForPath(BindingRoot window, String path,
                                                      boolean onlyBindable) throws RuntimeException {
        // The "::" suffix is split off before the dots are split, so dots inside a UDT
        // sub-property stay out of the component path.
        String[] gross = StringUtils.splitByWholeSeparator(chompBraces(path), "::", 2);
        String[] parts = StringUtils.split(gross[0], ".");
        // At least one component name and one property name are required. For "A.B.c", compPath is
        // "A.B" and propertyName is "c".
        if (parts.length < 2) throw new RuntimeException("Path '" + path + "' is not well-formed.");
        String compPath = StringUtils.join(parts, ".", 0, parts.length - 1);
        String propertyName = parts[parts.length - 1];
        Component source = window.getComponentForPath(compPath);
        if (source != null) {
            if (gross.length == 2) {
                propertyName = propertyName + "::" + gross[1];
            }
            return getPropertyNode(source, propertyName, onlyBindable);
        }
        throw new RuntimeException(String.format("Unable to find component for path: '%s'", path));
    }

    /**
     * Determine the PropertyNode for a relative path such as {$\\child.property}. The number of backslashes after
     * the $ is the number of levels to go up from the given component before following the child names.
     */
    public static PropertyNode getPropertyNodeForRelativePath(JComponent relativeTo, String path,
                                                              boolean onlyBindable) throws RuntimeException {
        String[] gross = StringUtils.splitByWholeSeparator(chompBraces(path), "::", 2);
        path = gross[0];
        // The "::" suffix has been removed already, so the "$" check and the last-dot split apply
        // to the base path only.
        if (!path.startsWith(RELPATH_SOURCE))
            throw new RuntimeException("Path '" + path + "' does not appear to be a relative path.");
        int lastPeriod = path.lastIndexOf('.');
        if (lastPeriod < 0)
            throw new RuntimeException("Path '" + path + "' is not well-formed, there is no property name.");
        String compPath = path.substring(0, lastPeriod);
        String propName = path.substring(lastPeriod + 1, path.length());
        JComponent source = null;
        int count = 0;

        // This counts the backslashes right after the leading "$". For "$\\\\Tank.value", compPath
        // is "$\\\\Tank" and count becomes 2.
        while (count < compPath.length() - 1
                && compPath.substring(count + 1, count + 2).equals(RELPATH_PARENT))
            count++;
        // Drops the "$" and the counted backslashes, so the example leaves "Tank" as the child
        // path to follow.
        compPath = compPath.substring(count + 1, compPath.length());
        JComponent parent = null;
        // With no backslashes the child names are resolved under relativeTo itself. One backslash
        // starts at its parent, and each further backslash moves up one more level.
        if (count == 0) {
            parent = relativeTo;
        } else {
            parent = (JComponent) relativeTo.getParent();
            // The loop starts at 1 because the first level up was already taken above. It throws
            // as soon as an ancestor is missing or is not a JComponent.
            for (int i = 1; i < count; i++) {
                Component c = parent.getParent();
                if (c == null || !(c instanceof JComponent))
                    throw new RuntimeException("Relative path '" + path + "' travels too far up the component tree.");
                parent = (JComponent) c;
            }
        }
        String[] pathParts = StringUtils.split(compPath, ".");
        // Children are matched by component name, one level per dot-separated segment. The first
        // name with no match aborts the lookup.
        for (String child : pathParts) {
            if (child.length() > 0) {
                parent = findChild(parent, child);
                if (parent == null)
                    throw new RuntimeException("Component '" + child + "' in path does not exist.");
            }
        }
        source = parent;
        if (source != null) {
            if (gross.length == 2) {
                propName = propName + "::" + gross[1];
            }
            return getPropertyNode(source, propName, onlyBindable);
        }
        throw new RuntimeException("Path '" + compPath + "' not defined.");
    }

    private static JComponent findChild(JComponent comp, String childName) {
        for (int i = 0; i < comp.getComponentCount(); i++) {
            if (childName != null && childName.equals(comp.getComponent(i).getName()))
                return (JComponent) comp.getComponent(i);
        }
        return null;
    }

    /**
     * Get the property node for the property on the component. Throw a runtime exception if the property cannot be
     * found on the component.
     * @param source The component to find the property node on.
     * @param propName The name of the property.
     * @param onlyBindable True if only bindable properties should be returned. False otherwise.
     * @throws RuntimeException If the property cannot be found.
     * @return The PropertyNode.
     */
    public static PropertyNode getPropertyNode(Component source, String propName,
                                               boolean onlyBindable) throws RuntimeException {
        PropertyNode propNode = findPropertyNode(source, propName, onlyBindable);
        if (propNode == null) {
            // The message is HTML because it is meant for display in the designer.
            throw
                    new RuntimeException("<HTML><P>Property '" + propName + "' not defined " +
                    (onlyBindable ? "or not bindable for " : "") + "<P>component '" +
                    source.getName() + "'</HTML>");
        }
        return propNode;
    }

    /**
     * Find a property node for the specified path. The path may optionally refer to a named, bound UDT sub-property
     * like so,  "propertyName::named.sub.property".
     * @param source The component to find the property on.
     * @param propName The property name to use for this search.
     * @param onlyBindable Whether to only find bound properties. Setting this to false will also include the
     * visible properties that are not bound.
     * @return The PropertyNode found, or null if the property cannot be found.
     */
    private static PropertyNode findPropertyNode(Component source,
                                                 String propName, boolean onlyBindable) {
        String subProperty = null;
        if (propName.contains("::")) {
            String[] parts = StringUtils.splitByWholeSeparator(propName, "::", 2);
            propName = parts[0];
            subProperty = parts[1];
        }
        List<PropertyNode> properties = getProperties(source, onlyBindable);
        for (int i = 0; i < properties.size(); i++) {
            PropertyNode pn = properties.get(i);
            // The first property with a matching name wins. Since bean properties come first in
            // the list, a bean property shadows a dynamic property of the same name.
            if (pn.getProperty().getName().equals(propName)) {
                if (subProperty == null) {
                    return pn;
                } else {
                    // A "::" sub-property resolves only on properties whose type is exactly
                    // UDTProperty. On any other type the search continues and may end in null.
                    if (pn.getType() == UDTProperty.class) {
                        // The sub-property is split on dots into the segments of a tag path with
                        // no source. For "a.b", the segments are "a" and "b".
                        TagPath path = new BasicTagPath(null, Arrays.asList(StringUtils.split(subProperty, ".")));
                        UDTSubPropertyDescriptor desc = new UDTSubPropertyDescriptor(
                                pn.getProperty(), path);
                        return new UDTPropertyNode(pn, desc);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the current value of the property described by the property node.
     * @param property PropertyNode
     * @throws Exception
     * @return Object
     */
    @Deprecated
    public static Object getCurrentValue(PropertyNode property) throws
            Exception {
        return property.getQValue().getValue();
    }

    /**
     * Get the qualified value for this component and this property descriptor. The component and property parameter
     * cannot be null, or this method will throw an exception.
     * @param component The component for which the qualified value is sought.
     * @param property The property whose qualified value is sought.
     * @throws NoPermissionException if the property is null
     * @throws IllegalArgumentException if the property specified is not a property on the component specified
     * @throws NullPointerException if the component is null
     * @throws Exception if there is a problem obtaining the value of the property
     * @return The qualified value of the property for the specified component
     */
    public static QualifiedValue getQValue(Component component, FeatureDescriptor property)
            throws Exception {
        if (component == null) {
            throw new NullPointerException("Component is null");
        }
        if (property == null) {
            // A null property is reported as NoPermissionException, as the javadoc above states.
            throw new NoPermissionException("Property is null");
        }
        // Only the name is used. The descriptor is looked up again on this component, with visible
        // unbound properties included.
        PropertyNode node = findPropertyNode(component, property.getName(), false);
        if (node != null) {
            return node.getQValue();
        }
        throw new IllegalArgumentException(String.format("Cannot find property '%s' on component '%s'",
                property.getName(), component.getName()));
    }

    /**
     * Pull the current values of all the sources of the adapter's interactions.
     * @param adapter The PropertyAdapter to pull these values for.
     **/
    public static void pullCurrentValues(PropertyAdapter adapter) {
        // Single-interaction adapters take their source from getInteraction(). Any other adapter
        // must hold only PropertyListenerDescriptor interactions, or the cast below fails.
        if (adapter instanceof SimpleBoundColorAdapter) {
            SimpleBoundColorAdapter sbca = (SimpleBoundColorAdapter) adapter;
            PropertyNode pn = getPropertyNode(sbca.getInteraction().getSource(),
                    getFeatureDescriptor(sbca.getInteraction().getSource(), sbca.getInteraction().getSourceProperty()));
            setValue(sbca, pn, adapter, sbca.getInteraction().getSource(), sbca.getInteraction().getSourceProperty());
        } else if (adapter instanceof SimpleBoundPropertyAdapter) {
            SimpleBoundPropertyAdapter sbpa = (SimpleBoundPropertyAdapter) adapter;
            PropertyNode pn = getPropertyNode(sbpa.getInteraction().getSource(),
                    getFeatureDescriptor(sbpa.getInteraction().getSource(), sbpa.getInteraction().getSourceProperty()));
            setValue(sbpa, pn, adapter, sbpa.getInteraction().getSource(), sbpa.getInteraction().getSourceProperty());
        } else {
            InteractionDescriptor[] interactions = adapter.getInteractions();
            for (InteractionDescriptor id : interactions) {
                PropertyListenerDescriptor pld = (PropertyListenerDescriptor) id;
                PropertyNode pn = getPropertyNode(pld.getSource(), getFeatureDescriptor(pld.getSource(), pld.getSourceProperty()));
                setValue(pld, pn, adapter, pld.getSource(), pld.getSourceProperty());
            }
        }
    }

    private static void setValue(Adapter.ValueHolder vh, PropertyNode pn, PropertyAdapter adapter,
                                 Component source, String propName) {

        // A null node means the source property was not found. The binding stays connected either
        // way, and only a warning or error is shown.
        if (pn != null) {
            try {
                // If reading the initial value fails, the error is shown and the holder keeps
                // whatever value it had before.
                vh.setQValue(pn.getQValue());
            } catch (Exception e) {
                String format = MessageFormat.format("<HTML>Error connecting binding for target <B><code>{0}.{1}</code></b><BR>" +
                        "There was a problem getting the initial value for binding <b><code>{2}.{3}</code></b>.<BR>" +
                        "<i>(Binding will still be connected, but will probably not function correctly.)</i>",
                        adapter.getTarget().getName(), adapter.getTargetPropertyName(),
                        pn.getParent().getName(), pn.getProperty().getName());
                ErrorUtil.showError(format, "Binding Connect Error", e);
            }
        } else {
            String message = MessageFormat.format("<HTML>Warning: While connecting binding for target <b><code>{0}.{1}</code></b><BR>" +
                    "The following bound property was not found. <b><code>{2}.{3}</code></b>.<BR>" +
                    "<i>(Binding will still be connected, but will probably not function correctly.)</i>",
                    adapter.getTarget().getName(), adapter.getTargetPropertyName(),
                    source == null ? "null" : source.getName(), propName);

            ErrorUtil.showWarning(message, "Binding Connect Warning");
        }
    }

    /**
     * Convenience method to obtain the FeatureDescriptor of a named property on a component. The name may refer to
     * a named UDT sub property like so, "propertyName::named.sub.property".
     * @param parent The component on which the FeatureDescriptor is a feature of.
     * @param propName The name of the property to look for the FeatureDescriptor for.
     * @return A FeatureDescriptor for the named property and component, or null if it cannot be found.
     */
    public static FeatureDescriptor getFeatureDescriptor(Component parent, String propName) {
        PropertyNode node = findPropertyNode(parent, propName, false);
        return node == null ? null : node.getProperty();
    }

    /**
     * Return a property node for the FeatureDescriptor
     * @param parent The specific component represented by the feature descriptor specified here.
     * @param fd The feature descriptor
     * @return A PropertyNode that represents this property, or null if the feature descriptor is of an unknown
     * type. For a UDT sub property, the node wraps the node of its base property.
     */
    public static PropertyNode getPropertyNode(Component parent, FeatureDescriptor fd) {
        if (fd instanceof DynamicPropertyDescriptor) {
            // The parent must implement DynamicPropertyProvider here and be a JComponent in the
            // next branch. Otherwise the cast throws.
            return new DynamicPropertyNode((DynamicPropertyDescriptor) fd, (DynamicPropertyProvider) parent);
        } else if (fd instanceof PropertyDescriptor) {
            return new StaticPropertyNode((PropertyDescriptor) fd, (JComponent) parent);
        } else if (fd instanceof UDTSubPropertyDescriptor) {
            UDTSubPropertyDescriptor sub = (UDTSubPropertyDescriptor) fd;
            // A sub-property node wraps a node built for its base property, resolved recursively
            // against the same parent.
            return new UDTPropertyNode(getPropertyNode(parent, sub.getBaseProperty()), sub);
        } else {
            // Unknown descriptor types yield null, and setValue turns that into a warning.
            return null;
        }
    }

    private static final Comparator<? super FeatureDescriptor> DESCRIPTOR_COMPARATOR = new DescriptorComparator();

    private static class StringOrPath {
        String s;
        boolean path;

        public StringOrPath(String s, boolean path) {
            this.s = s;
            this.path = path;
        }

        public boolean isPath() {
            return path;
        }

        public String getString() {
            return s;
        }

        @Override
        public String toString() {
            return s;
        }

    }

}
