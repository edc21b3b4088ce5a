/*
 * A client-side tag that takes its value from an expression, SQL query or named query binding,
 * built from its own attributes. startBinding sets bindingShouldRun and has createTagBinding build
 * and start a TagBinding. After that, setEnabled starts or stops the binding, but only while that
 * flag is set, and stopBinding tears it down. The binding reports results through bindingCallback,
 * which fixes up quality, coerces to the tag's data type and stores the result only when the value
 * or quality changed. setCurrentValue turns stale quality into good quality for every stored
 * value.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.binding.BoundValueHolder;
import com.garvozo.factorypmi.application.binding.QueryHolder;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.sqltags.AbstractClientTag;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProjectTag extends AbstractClientTag {

    /**
     * The logger name is "vision." plus the simple class name, so this class's messages can be
     * filtered as one group.
     */
    static final LoggerEx log = LoggerEx.newBuilder().build("vision." + ProjectTag.class.getSimpleName());

    // ==============================================================
    // Fields
    // ==============================================================

    private TagBinding binding;
    /**
     * True from startBinding until stopBinding. setEnabled reads it so that toggling the enabled
     * state on a tag that was never started creates no binding.
     */
    private boolean bindingShouldRun;

    /**
     * Name, data type and current value all start as null.
     */
    public ProjectTag() {
        super(null, null, null);
    }

    /**
     * Only Client tags are accepted; any other type throws IllegalArgumentException. Name, data
     * type, value, access rights, permission model and event scripts come from baseTag.
     */
    public ProjectTag(Tag baseTag) {
        super(baseTag.getName(), baseTag.getDataType(), baseTag.getCurrentValue());

        if (baseTag.getType() != TagType.Client) {
            throw new IllegalArgumentException("Cannot create a project tag from a(n) " + baseTag.getType() + " tag.");
        }

        setAccessRights(baseTag.getAccessRights());
        setPermissionModel(baseTag.getPermissionModel());
        setEventScripts(baseTag.getEventScripts());

        for (TagProp prop : TagProp.values()) {
            if (prop.isAttribute()) {
                Object defaultVal = prop.getDefaultValue();
                QualifiedValue cloneVal = baseTag.getAttribute(prop);

                // Attributes equal to their TagProp default are skipped, so this tag's attribute
                // map holds only the overrides, each wrapped in a new BasicQualifiedValue.
                if (!TypeUtilities.equals(defaultVal, cloneVal.getValue()))
                    setAttribute(prop, new BasicQualifiedValue(cloneVal));
            }
        }
    }

    @Override
    public void setCurrentValue(QualifiedValue obj) throws ClassCastException {

        // Stale values are stored with good quality
        if (obj != null && QualityCode.Bad_Stale.is(obj.getQuality())) {
            // The value and timestamp are kept and only the quality becomes Good. Null values and
            // all other qualities pass through unchanged.
            obj = new BasicQualifiedValue(
                    obj.getValue(),
                    QualityCode.Good,
                    obj.getTimestamp()
            );
        }

        super.setCurrentValue(obj);
    }

    // ==============================================================
    // Implementation
    // ==============================================================

    protected TagBinding createTagBinding() throws Exception {

        // The ExpressionType attribute is read as an Integer code. An unknown code, or a kind not
        // handled below, leads to a null return, meaning no binding. Missing text throws, and
        // startBindingImpl turns that into CONFIG_ERROR.
        ExpressionType exprType = ExpressionType.getTypeForValue(
                (Integer) getAttribute(TagProp.ExpressionType).getValue());

        if (exprType != null) {
            switch (exprType) {
                case Expression: {
                    String exprString = (String) getAttribute(TagProp.Expression).getValue();
                    if ((exprString == null) || (exprString.length() == 0)) {
                        throw new Exception("No expression defined");
                    }

                    ELParserHarness parser = new ELParserHarness();
                    // Tag references in the expression are resolved relative to pathContext
                    // through the tag manager. connectBindings runs only after the
                    // ExpressionTagBinding exists.
                    Expression expr = parser.parse(
                            exprString,
                            BindUtilities.newBinder(
                                    null,
                                    appContext.getTagManager(),
                                    pathContext,
                                    appContext.getExpressionFunctionFactory()
                            )
                    );

                    ExpressionTagBinding exprBinding = new ExpressionTagBinding(this, expr);

                    BindUtilities.connectBindings(null, appContext.getTagManager(), expr, null, null);

                    return exprBinding;
                }
                case SQL_Query: {
                    // The Expression attribute is reused: it holds the SQL text here and the query
                    // path in the named query case.
                    String queryString = (String) getAttribute(TagProp.Expression).getValue();
                    if ((queryString == null) || (queryString.length() == 0)) {
                        throw new Exception("No expression defined");
                    }

                    String datasource = (String) getAttribute(TagProp.SQLBindingDatasource).getValue();
                    // The cast assumes the PollRate attribute already holds a PollingRate object.
                    PollingRate rate = (PollingRate) getAttribute(TagProp.PollRate).getValue();

                    QueryHolder qh = BindUtilities.createQueryHolderForTagBinding(queryString, appContext.getTagManager(), pathContext);

                    return new SQLQueryTagBinding(this, qh, datasource, rate);
                }
                case Named_Query: {

                    String queryPath = (String) getAttribute(TagProp.Expression).getValue();
                    if ((queryPath == null) || (queryPath.length() == 0)) {
                        throw new Exception("No Named Query path defined");
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> paramValues = (HashMap) getAttribute(TagProp.QueryParameters).getValue();
                    PollingRate rate = (PollingRate) getAttribute(TagProp.PollRate).getValue();

                    QueryHolder qh = BindUtilities.createQueryHolderForTagBinding(queryPath, appContext.getTagManager(), pathContext);
                    // Splits the parameters into static values and tag-bound ones before the
                    // binding is built.
                    configureNqParamsForHolder(paramValues, qh);

                    return new NamedQueryTagBinding(this, qh, rate);
                }
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Each String value that BindUtilities.isBound accepts becomes a NamedQueryNode carrying its
     * parameter name, the holder's string form and its tag listener. Every other value goes into
     * the static map unchanged. For example, {"a": bound string, "b": 10} yields one dynamic node
     * "a" and static {"b": 10}. A null map gives an empty static map and an empty node array.
     */
    private void configureNqParamsForHolder(Map<String, Object> paramValues, QueryHolder queryHolder) {
        int nodeSize;

        if (paramValues != null) {
            nodeSize = paramValues.size();
        } else {
            nodeSize = 0;
        }

        ArrayList<QueryHolder.NamedQueryNode> nodes = new ArrayList<QueryHolder.NamedQueryNode>(nodeSize);
        Map<String, Object> staticParams = new HashMap<String, Object>();

        if (paramValues != null) {
            for (Map.Entry<String, Object> param : paramValues.entrySet()) {
                if ((param.getValue() instanceof String) &&
                    BindUtilities.isBound(param.getValue().toString())) {
                    try {
                        QueryHolder.NamedQueryNode node = new QueryHolder.NamedQueryNode();

                        BoundValueHolder bvh = BindUtilities.createValueHolder(
                                param.getValue().toString(),
                                appContext.getTagManager(),
                                null,
                                null,
                                null);
                        node.setParamName(param.getKey());
                        node.setString(bvh.toString());
                        node.setTagListener(bvh.getTagListener());
                        nodes.add(node);
                    } catch (Exception ex) {
                        // If the value holder cannot be created, the parameter is logged at debug
                        // level and left out of both the static and the dynamic sets.
                        log.debugf("Unable to create binding for reference:", param.getValue(), ex);
                    }
                } else {
                    staticParams.put(param.getKey(), param.getValue());
                }
            }
        }

        // Both setters always run, even when empty, so the holder never keeps parameters from an
        // earlier call.
        QueryHolder.NamedQueryNode[] dynamicParams = nodes.toArray(new QueryHolder.NamedQueryNode[nodes.size()]);
        queryHolder.setStaticNamedQueryParams(staticParams);
        queryHolder.setDynamicNamedQueryParams(dynamicParams);
    }

    // ==============================================================
    // AbstractClientTag Implementation
    // ==============================================================

    @Override
    public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
        // The superclass call comes first; it receives appContext and pathContext, which
        // startBindingImpl and createTagBinding then read.
        super.startBinding(appContext, pathContext, rootListener);
        startBindingImpl();
        // The flag is set even if binding creation failed, so a later enable toggle tries again.
        bindingShouldRun = true;
    }

    private void startBindingImpl() {
        // Any running binding is stopped first, so at most one TagBinding is active per tag.
        if (binding != null) {
            stopBindingImpl();
        }

        try {
            if (isEnabled()) {
                TagBinding b = createTagBinding();
                if (b != null) {
                    // The field is assigned before the binding starts, so stopBindingImpl can
                    // reach it even if a callback arrives during startup.
                    binding = b;
                    b.startBinding(appContext);
                }
            }
        } catch (Exception ex) {
            log.warn(String.format("Error creating tag binding for client tag '%s': %s",
                    getPath(), ex.getMessage()));
            // A failure leaves binding null and marks the tag's value as a configuration error
            // instead of propagating the exception.
            setCurrentValue(QualifiedValue.CONFIG_ERROR);
        }
    }

    @Override
    public void stopBinding() {
        super.stopBinding();
        stopBindingImpl();
        bindingShouldRun = false;
    }

    private void stopBindingImpl() {
        if (binding != null) {
            binding.stopBinding();
            binding = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean oldValue = isEnabled();
        super.setEnabled(enabled);
        // Acts only on a real change of state, and only between startBinding and stopBinding.
        if (oldValue != enabled && bindingShouldRun) {
            if (enabled) {
                startBindingImpl();
            } else {
                stopBindingImpl();
            }
        }
    }

    void bindingCallback(QualifiedValue qv) {
        // A null result is treated as UNKNOWN, and a null current value is compared as UNKNOWN as
        // well.
        if (qv == null)
            qv = QualifiedValue.UNKNOWN;

        QualifiedValue original = getCurrentValue();

        if (original == null) {
            original = QualifiedValue.UNKNOWN;
        }

        if (qv.getQuality().equals(DataQuality.NOT_FOUND)) {
            // The legacy NOT_FOUND quality is mapped to Bad_ReferenceNotFound while the value and
            // timestamp are kept.
            qv = new BasicQualifiedValue(qv.getValue(), QualityCode.Bad_ReferenceNotFound, qv.getTimestamp());
        }

        QualifiedValue newValue;
        try {
            // When isDataUsed accepts the result, a value of a different class is coerced. For
            // example, a Long 5 for an Integer tag becomes Integer 5. Otherwise the tag keeps its
            // previous value and takes only the new quality and timestamp.
            if (AbstractPropertyAdapter.isDataUsed(qv, getDataType().getJavaType())) {
                if ((qv.getValue() != null) && (qv.getValue().getClass() != getDataType().getJavaType())) {
                    Object val = TypeUtilities.coerce(qv.getValue(), getDataType().getJavaType());
                    newValue = new BasicQualifiedValue(val, qv.getQuality(), qv.getTimestamp());
                } else {
                    newValue = qv;
                }
            } else {
                newValue = new BasicQualifiedValue(original.getValue(), qv.getQuality(), qv.getTimestamp());
            }
        } catch (ClassCastException cce) {
            log.error("Type mismatch handling tag binding.", cce);
            // A failed coercion stores a null value with Error_TypeConversion quality.
            newValue = new BasicQualifiedValue(null, QualityCode.Error_TypeConversion);
        }

        // Quality is compared by reference and the value by TypeUtilities.equals. An identical
        // result is not stored again, so repeated polls that return the same data cause no extra
        // setCurrentValue calls.
        if (original.getQuality() != newValue.getQuality() ||
            !TypeUtilities.equals(original.getValue(), newValue.getValue())) {
            setCurrentValue(newValue);
        }
    }

    @Override
    public TagType getType() {
        return TagType.Client;
    }

    public Map<Property<?>, Object> getAttributes() {
        // Returns the live attribute map, so callers' changes affect this tag directly.
        return attributes;
    }

    public void setAttributes(Map<TagProp, Object> map) {
        // Replaces every attribute. Entries that are absent from map are removed rather than kept.
        attributes.clear();
        attributes.putAll(map);
    }
}
