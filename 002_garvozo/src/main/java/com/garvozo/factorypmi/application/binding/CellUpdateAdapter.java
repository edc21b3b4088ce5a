/*
 * Overwrites individual cells of a Dataset property on a target component. Each spec names a row,
 * a column and a value holder. eval copies the current dataset, writes each resolved cell and
 * pushes the copy back through updateValue. Evaluation is triggered by target property changes,
 * which carry the new dataset, and by events from the specs' value holders, which schedule a
 * delayed re-read. setUpdates registers this adapter with the holders, and the updating flag keeps
 * the adapter's own write to the target from being processed again.
 */
package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.CellUpdateBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CellUpdateAdapter extends AbstractPropertyAdapter implements PropertyChangeListener, SearchablePropertyAdapter {

    List<CellUpdateSpec> updates;
    String getterMethodName;
    /**
     * Lazily built concatenation of every spec's interactions in list order; it is transient, so
     * it is rebuilt on first call after deserialization.
     */
    private transient InteractionDescriptor[] interactions;
    /**
     * True only while updateTarget runs, so propertyChange can tell the adapter's own write apart
     * from an outside change.
     */
    private transient boolean updating = false;


    @Override
    public PAType getReferenceType() {
        return PAType.OTHER;
    }

    /**
     * Each spec becomes a string triple; the row uses RowIdentifier.toString, so a lookup row
     * appears as Name=Pump and an index row as 3.
     */
    @Override
    public BindingConfiguration getBindingConfiguration() {
        List<CellUpdateBindingConfig.Spec> list = new ArrayList<>(updates.size());
        for (CellUpdateSpec spec : updates) {
            String row = spec.getRow().toString();
            String col = spec.getColumn();
            String val = spec.getValue().getBindingRepresentation();
            list.add(new CellUpdateBindingConfig.Spec(row, col, val));
        }
        return new CellUpdateBindingConfig(list);
    }

    @Override
    public void connect(VisionClientContext appContext) {
        super.connect(appContext);
        getTarget().addPropertyChangeListener(getTargetPropertyName(), this);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        getTarget().removePropertyChangeListener(getTargetPropertyName(), this);
    }


    @Override
    public void startup() {
        super.startup();
        for (CellUpdateSpec spec : updates) {
            spec.getValue().startup(appContext);
        }
        // Schedules a first evaluation after 50 ms, so the target gets its cells written before
        // any change event arrives.
        EDTUtil.coalescingInvokeLater(evalLater, 50);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        for (CellUpdateSpec spec : updates) {
            spec.getValue().shutdown();
        }
    }

    @Override
    public InteractionDescriptor[] getInteractions() {
        if (interactions == null) {
            List<InteractionDescriptor> list = new ArrayList<>();
            for (CellUpdateSpec spec : updates) {
                list.addAll(Arrays.asList(spec.getValue().getInteractions()));
            }
            interactions = list.toArray(new InteractionDescriptor[list.size()]);
        }
        return interactions;
    }

    /**
     * Reads the target's current dataset through DynamicPropertyProvider for dynamic properties,
     * or else by reflectively calling the no-argument getter named by getterMethodName. Any
     * failure, including a value that is not a Dataset, is reported through handleError with
     * Error_Exception quality and yields null, which makes eval do nothing.
     */
    private Dataset getSourceDataset() {
        try {
            if (isTargetPropertyDynamic) {
                DynamicPropertyProvider dpp = (DynamicPropertyProvider) target;
                return (Dataset) dpp.getPropertyValue(targetPropertyName);
            } else {
                Method meth = target.getClass().getMethod(getterMethodName);
                return (Dataset) meth.invoke(target);
            }
        } catch (Exception ex) {
            handleError(new Exception("Error retrieving value for cell update binding on:\n" + getTargetFullPath(), ex), QualityCode.Error_Exception);
        }
        return null;
    }

    private void eval() {
        Dataset ds = getSourceDataset();
        eval(ds);
    }

    /**
     * Works on a BasicDataset copy, so the source dataset is left untouched; its data array is
     * indexed column first, hence data[col][r].
     */
    private void eval(Dataset ds) {
        if (ds != null && updates != null) {
            BasicDataset bds = new BasicDataset(ds);
            Object[][] data = bds.getData();
            // changed and flawed together pick the outcome. Any write publishes the copy, with
            // Error_ExpressionEval quality if some spec also failed. A failure without a write
            // republishes the unmodified source with that error quality. Neither case leaves the
            // target alone.
            boolean changed = false;
            boolean flawed = false;
            for (CellUpdateSpec spec : updates) {
                int col;
                try {
                    // An unknown column name is handled through this catch; the spec is skipped
                    // and marked flawed.
                    col = ds.getColumnIndex(spec.getColumn());
                } catch (ArrayIndexOutOfBoundsException ex) {
                    Logger.getLogger(getClass()).warn("Cell update binding has invalid column: " + spec.getColumn());
                    flawed = true;
                    continue;
                }

                List<Integer> rows;
                try {
                    // resolve throws IllegalArgumentException for a bad lookup or a non-numeric
                    // index, since NumberFormatException is a subclass, and either marks the spec
                    // flawed.
                    rows = spec.getRow().resolve(ds);
                } catch(IllegalArgumentException ex) {
                    flawed = true;
                    continue;
                }

                // null means no matching row or an index outside 0..rowCount-1; such a spec is
                // skipped without marking the result flawed.
                if (rows == null) {
                    continue;
                }

                String replacementString = spec.getValue().getQuery();
                Class<?> colType = ds.getColumnType(col);
                Object replacement;

                try {
                    // A blank replacement clears the cells to null. Otherwise the text is
                    // converted to the column's type, for example "5" for an Integer column, and a
                    // failed conversion skips the spec as flawed.
                    replacement = StringUtils.isBlank(replacementString) ? null : TypeUtilities.coerceLocaleSafe(replacementString, colType);
                } catch(Exception ex) {
                    flawed = true;
                    Logger.getLogger(getClass()).warn(String.format(
                            "Cell update binding could not convert value at col \"%s\", row(s) %s. Value=\"%s\", conversion type=\"%s\"",
                            spec.getColumn(), rows, replacementString, colType.getSimpleName()), ex);
                    continue;
                }

                // A lookup row can match several rows, so one spec may write many cells; when
                // specs target the same cell, the later spec in the list wins.
                for (int r : rows) {
                    data[col][r] = replacement;
                    changed = true;
                }
            }

            if (changed) {
                updateValue(new BasicQualifiedValue(bds, flawed ? QualityCode.Error_ExpressionEval : QualityCode.Good));
            } else if (flawed){
                updateValue(new BasicQualifiedValue(ds, QualityCode.Error_ExpressionEval));
            }
        }
    }

    // PropertyChangeListener implementation.

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Check if this change event came because we're the ones propagating it.
        // This avoids invoking eval() unnecessarily.
        if (evt.getSource() == getTarget()) {
            // An event from the target carries the new dataset, so it is evaluated at once, unless
            // it came from this adapter's own updateTarget, which would otherwise re-run eval on
            // its own output.
            if (!updating) {
                eval((Dataset) evt.getNewValue());
            }
        } else {
            // Any other source, such as a spec's value holder, schedules the shared evalLater
            // after 50 ms, and that run re-reads the target's dataset itself.
            EDTUtil.coalescingInvokeLater(evalLater, 50);
        }
    }

    private Runnable evalLater = () -> eval();

    @Override
    protected void updateTarget() {
        try {
            // The flag is reset in finally, so an exception in the superclass cannot leave target
            // events ignored for good.
            updating = true;
            super.updateTarget();
        } finally {
            updating = false;
        }
    }


    public List<CellUpdateSpec> getUpdates() {
        return updates;
    }

    /**
     * Detaches this adapter from the old specs' holders before attaching it to the new ones, so
     * discarded holders no longer trigger evaluations; a null list leaves no listeners attached.
     */
    public void setUpdates(List<CellUpdateSpec> newList) {
        if (updates != null) {
            for (CellUpdateSpec spec : updates) {
                spec.getValue().setListener(null);
            }
        }
        updates = newList;
        if (updates != null) {
            for (CellUpdateSpec spec : updates) {
                spec.getValue().setListener(this);
            }
        }
    }

    public String getGetterMethodName() {
        return getterMethodName;
    }

    public void setGetterMethodName(String getterMethodName) {
        this.getterMethodName = getterMethodName;
    }

    public static class CellUpdateSpec {

        RowIdentifier row;
        String column;
        QueryHolder value;

        @Deprecated
        public CellUpdateSpec() {}

        public CellUpdateSpec(RowIdentifier row, String column, QueryHolder value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }

        public RowIdentifier getRow() {
            return row;
        }

        public void setRow(RowIdentifier row) {
            this.row = row;
        }

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public QueryHolder getValue() {
            return value;
        }

        public void setValue(QueryHolder value) {
            this.value = value;
        }
    }

    /**
     * Selects rows in one of two forms: a zero-based index when columnName is null, or a lookup
     * column plus a value that selects every row whose cell equals that value.
     */
    public static class RowIdentifier {

        String columnName;
        String identifier;

        /**
         * Splits at the first '=', so "Name=Pump" gives column Name and value Pump, "a=b=c" gives
         * column a and value b=c, and an empty value is allowed. Text without '=' must parse as an
         * int: "3" gives row 3, while "x" throws.
         */
        public static RowIdentifier parse(String s) throws IllegalArgumentException {
            if (StringUtils.isBlank(s)) {
                throw new IllegalArgumentException("Empty row id.");
            }

            if (s.indexOf('=') != -1) {
                String colName = s.substring(0, s.indexOf('='));
                String value = s.substring(s.indexOf('=') + 1, s.length());
                if (StringUtils.isBlank(colName)) {
                    throw new IllegalArgumentException("Empty column name for lookup-style row id.");
                }
                return new RowIdentifier(colName, value);
            }

            try {
                int row = Integer.parseInt(s);
                return new RowIdentifier(row);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid row id, not a number.", e);
            }
        }

        @Deprecated
        public RowIdentifier() {}

        public RowIdentifier(int rowNum) {
            this(null, Integer.toString(rowNum));
        }

        public RowIdentifier(String columnName, String identifier) {
            this.columnName = columnName;
            this.identifier = identifier;
        }

        public String getColumnName() {
            return columnName;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public String toString() {
            // Renders the form that parse reads, for example Name=Pump or 3.
            if (columnName == null) {
                return identifier;
            }
            return columnName + "=" + identifier;
        }

        public List<Integer> resolve(Dataset ds) throws IllegalArgumentException {
            if (columnName != null) {
                try {
                    List<Integer> ret = new ArrayList<>(2);
                    int col = ds.getColumnIndex(columnName);
                    // The identifier is converted to the lookup column's type before comparing, so
                    // "5" can match an Integer cell 5; every matching row index is collected in
                    // ascending order.
                    Object match = TypeUtilities.coerce(identifier, ds.getColumnType(col));
                    for (int r = 0; r < ds.getRowCount(); r++) {
                        Object o = ds.getValueAt(r, col);
                        if (TypeUtilities.equals(match, o)) {
                            ret.add(r);
                        }
                    }
                    if (ret.isEmpty()) {
                        return null;
                    } else {
                        return ret;
                    }
                } catch(Exception ex) {
                    Logger.getLogger(getClass()).warn("Cell update binding has bad row spec.", ex);
                    throw new IllegalArgumentException();
                }
            } else {
                // A non-numeric identifier throws NumberFormatException to the caller; an
                // out-of-range index, such as 5 in a five-row dataset, returns null instead.
                int r = Integer.parseInt(identifier);
                if (r < 0 || r >= ds.getRowCount()) {
                    return null;
                } else {
                    return Collections.singletonList(r);
                }
            }
        }
    }
}
