package com.garvozo.factorypmi.application.binding.interchange;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Cell update binding settings: the list of cells to update, each as the row (an index or a
 * key), the column name and the value (a literal or a bound path, in binding text form).
 */
public class CellUpdateBindingConfig implements BindingConfiguration {

    public static final String TYPE = "cell";

    @Searchable
    public List<Spec> updates;

    public CellUpdateBindingConfig(List<Spec> updates) {
        // The caller's list is copied, so later changes to it do not reach this config. Null gives
        // an empty list.
        this.updates = updates == null ? new ArrayList<>() : new ArrayList<>(updates);
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Lists compare element by element, so the same specs in another order make a different
        // config.
        return Objects.equal(updates, ((CellUpdateBindingConfig) o).updates);
    }

    @Override
    public int hashCode() {
        // Built from the same list as equals, so equal configs hash alike.
        return Objects.hashCode(updates);
    }

    /**
     * One cell to update: the row and column as written, and the value in binding text form.
     */
    public static class Spec {
        /**
         * The fields are public and settable, and equals and hashCode follow them. A spec changed
         * while in a hash set or map is no longer found there.
         */
        @Searchable
        public String row;
        @Searchable
        public String column;
        @Searchable
        public String value;

        public Spec(String row, String column, String value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }

        public String getRow() {
            return row;
        }

        public String getColumn() {
            return column;
        }

        public String getValue() {
            return value;
        }

        public void setRow(String row) {
            this.row = row;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Spec spec = (Spec) o;
            return Objects.equal(row, spec.row) && Objects.equal(column, spec.column) && Objects.equal(value, spec.value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(row, column, value);
        }

        @Override
        public String toString() {
            // Example: row "3", column "Name", value "abc" gives "3/Name=abc"; null parts print as
            // "null".
            return row + "/" + column + "=" + value;
        }
    }
}
