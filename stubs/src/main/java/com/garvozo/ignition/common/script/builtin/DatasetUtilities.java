// Stand-in for the host platform: the dataset functions behind system.dataset: changed copies of
// a dataset (datasets are never changed in place), Python datasets, and CSV / HTML / Excel
// output. Values put into a column are coerced to the column's type.
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyString;

public class DatasetUtilities {

    private static Object[][] rows(Dataset ds) {
        Object[][] rows = new Object[ds.getRowCount()][ds.getColumnCount()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                rows[r][c] = ds.getValueAt(r, c);
            }
        }
        return rows;
    }

    private static BasicDataset fromRows(Dataset shape, List<Object[]> rows) {
        int cols = shape.getColumnCount();
        Object[][] data = new Object[cols][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < cols; c++) {
                data[c][r] = rows.get(r)[c];
            }
        }
        return new BasicDataset(shape.getColumnNames(), shape.getColumnTypes(), data);
    }

    private static Object coerceTo(Dataset ds, int col, Object value) {
        Object v = value instanceof PyObject p ? TypeUtilities.pyToJava(p) : value;
        if (v == null) {
            return null;
        }
        Class<?> t = ds.getColumnType(col);
        if (t == null || t == Object.class || t.isInstance(v)) {
            return v;
        }
        return TypeUtilities.coerce(v, t);
    }

    private static void checkRow(Dataset ds, int row) {
        if (row < 0 || row >= ds.getRowCount()) {
            throw new IndexOutOfBoundsException("Row " + row + " is out of range; the dataset has " + ds.getRowCount() + " rows");
        }
    }

    /** A copy of the dataset with one cell changed. */
    public static Dataset setValue(Dataset ds, int row, int col, Object value) {
        checkRow(ds, row);
        BasicDataset copy = new BasicDataset(ds);
        copy.setValueAt(row, col, coerceTo(ds, col, value));
        return copy;
    }

    /** As setValue, the column by name. */
    public static Dataset setValue(Dataset ds, int row, String colName, Object value) {
        return setValue(ds, row, ds.getColumnIndex(colName), value);
    }

    /** A copy of the dataset with a row (one value per column) added at the end. */
    public static Dataset addRow(Dataset ds, PySequence row) {
        return addRow(ds, ds.getRowCount(), row);
    }

    /** A copy of the dataset with a row inserted before the given row index. */
    public static Dataset addRow(Dataset ds, int index, PySequence row) {
        if (row.__len__() != ds.getColumnCount()) {
            throw new IllegalArgumentException("The row has " + row.__len__() + " values, the dataset " + ds.getColumnCount() + " columns");
        }
        if (index < 0 || index > ds.getRowCount()) {
            throw new IndexOutOfBoundsException("Row " + index + " is out of range");
        }
        List<Object[]> rows = new ArrayList<>(List.of(rows(ds)));
        Object[] r = new Object[ds.getColumnCount()];
        for (int c = 0; c < r.length; c++) {
            r[c] = coerceTo(ds, c, row.__getitem__(c));
        }
        rows.add(index, r);
        return fromRows(ds, rows);
    }

    /** A copy of the dataset without the row. */
    public static Dataset deleteRow(Dataset ds, int row) {
        checkRow(ds, row);
        List<Object[]> rows = new ArrayList<>(List.of(rows(ds)));
        rows.remove(row);
        return fromRows(ds, rows);
    }

    /** A copy of the dataset with the cells of one row changed: column name to new value. */
    public static Dataset updateRow(Dataset ds, int row, PyDictionary changes) {
        checkRow(ds, row);
        BasicDataset copy = new BasicDataset(ds);
        for (PyObject key : changes.keys().asIterable()) {
            String name = key.toString();
            int col = ds.getColumnIndex(name);
            copy.setValueAt(row, col, coerceTo(ds, col, changes.__getitem__(key)));
        }
        return copy;
    }

    public static PyDataSet toPyDataSet(Dataset ds) {
        return ds instanceof PyDataSet p ? p : new PyDataSet(ds);
    }

    public static Dataset toDataSet(PyDataSet pds) {
        return pds.getUnderlyingDataset();
    }

    /** A dataset from column names and rows (each a sequence of values); column types from the first non-null value. */
    public static Dataset toDataSet(PySequence headers, PySequence data) {
        int cols = headers.__len__();
        List<String> names = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            names.add(headers.__getitem__(c).toString());
        }
        int n = data.__len__();
        Object[][] values = new Object[cols][n];
        List<Class<?>> types = new ArrayList<>();
        for (int c = 0; c < cols; c++) {
            Class<?> type = null;
            for (int r = 0; r < n; r++) {
                PyObject row = data.__getitem__(r);
                if (row.__len__() != cols) {
                    throw new IllegalArgumentException("Row " + r + " has " + row.__len__() + " values, not " + cols);
                }
                Object v = TypeUtilities.pyToJava(row.__getitem__(c));
                values[c][r] = v;
                if (type == null && v != null) {
                    type = v.getClass();
                }
            }
            types.add(type == null ? Object.class : type);
        }
        return new BasicDataset(names, types, values);
    }

    // ---- text output ----

    private static String csvCell(Object v, boolean localized) {
        if (v == null) {
            return "";
        }
        String s = v instanceof Date d ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d)
            : localized ? TypeUtilities.toStringLocalized(v) : TypeUtilities.toString(v);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * The dataset as CSV (lines end with \n). With forExport, a first line "#NAMES" / "#TYPES" /
     * "#ROWS" header block is written (the form system.dataset.fromCSV reads).
     */
    public static void toCSVJavaStreaming(Dataset ds, boolean showHeaders, boolean forExport, Writer out, boolean localized)
        throws IOException {
        int cols = ds.getColumnCount();
        if (forExport) {
            out.write("\"#NAMES\"");
            for (int c = 0; c < cols; c++) {
                out.write("," + csvCell(ds.getColumnName(c), false));
            }
            out.write("\n\"#TYPES\"");
            for (int c = 0; c < cols; c++) {
                out.write("," + typeCode(ds.getColumnType(c)));
            }
            out.write("\n\"#ROWS\"," + ds.getRowCount() + "\n");
        }
        if (showHeaders && !forExport) {
            for (int c = 0; c < cols; c++) {
                out.write((c > 0 ? "," : "") + csvCell(ds.getColumnName(c), false));
            }
            out.write("\n");
        }
        for (int r = 0; r < ds.getRowCount(); r++) {
            for (int c = 0; c < cols; c++) {
                out.write((c > 0 ? "," : "") + csvCell(ds.getValueAt(r, c), localized));
            }
            out.write("\n");
        }
        out.flush();
    }

    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport, boolean localized) {
        StringWriter sw = new StringWriter();
        try {
            toCSVJavaStreaming(ds, showHeaders, forExport, sw, localized);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    public static String toCSVJava(Dataset ds, boolean showHeaders, boolean forExport) {
        return toCSVJava(ds, showHeaders, forExport, false);
    }

    private static String typeCode(Class<?> c) {
        if (c == null) {
            return "O";
        }
        if (c == Integer.class || c == int.class) {
            return "I";
        }
        if (c == Long.class || c == long.class) {
            return "L";
        }
        if (c == Double.class || c == double.class) {
            return "D";
        }
        if (c == Float.class || c == float.class) {
            return "F";
        }
        if (c == Boolean.class || c == boolean.class) {
            return "B";
        }
        if (c == String.class) {
            return "str";
        }
        if (Date.class.isAssignableFrom(c)) {
            return "date";
        }
        return "O";
    }

    private static String html(Object v) {
        if (v == null) {
            return "";
        }
        return TypeUtilities.toString(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The dataset as an HTML page with one table (the title as page title and caption). */
    public static void dataSetToHTMLStreaming(boolean showHeaders, Dataset ds, String title, Writer out) throws IOException {
        out.write("<html>\n<head><title>" + html(title) + "</title></head>\n<body>\n");
        out.write("<table border=\"1\">\n");
        if (title != null) {
            out.write("<caption>" + html(title) + "</caption>\n");
        }
        if (showHeaders) {
            out.write("<tr>");
            for (int c = 0; c < ds.getColumnCount(); c++) {
                out.write("<th>" + html(ds.getColumnName(c)) + "</th>");
            }
            out.write("</tr>\n");
        }
        for (int r = 0; r < ds.getRowCount(); r++) {
            out.write("<tr>");
            for (int c = 0; c < ds.getColumnCount(); c++) {
                out.write("<td>" + html(ds.getValueAt(r, c)) + "</td>");
            }
            out.write("</tr>\n");
        }
        out.write("</table>\n</body>\n</html>\n");
        out.flush();
    }

    /**
     * The datasets as an Excel workbook in the XML Spreadsheet 2003 form, one worksheet each.
     * Elements of the array may be Datasets or PyDataSets; with nullsEmpty, null cells are left
     * empty instead of holding "null".
     */
    public static void dataSetToExcelStreaming(boolean showHeaders, Object[] datasets, Writer out, boolean nullsEmpty)
        throws IOException {
        out.write("<?xml version=\"1.0\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n");
        out.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" "
            + "xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
        out.write(" <Styles><Style ss:ID=\"date\"><NumberFormat ss:Format=\"yyyy-mm-dd hh:mm:ss\"/></Style></Styles>\n");
        int sheet = 1;
        for (Object o : datasets) {
            Dataset ds = o instanceof PyDataSet p ? p.getUnderlyingDataset() : (Dataset) o;
            out.write(" <Worksheet ss:Name=\"Sheet" + sheet++ + "\">\n  <Table>\n");
            if (showHeaders) {
                out.write("   <Row>");
                for (int c = 0; c < ds.getColumnCount(); c++) {
                    out.write("<Cell><Data ss:Type=\"String\">" + html(ds.getColumnName(c)) + "</Data></Cell>");
                }
                out.write("</Row>\n");
            }
            for (int r = 0; r < ds.getRowCount(); r++) {
                out.write("   <Row>");
                for (int c = 0; c < ds.getColumnCount(); c++) {
                    Object v = ds.getValueAt(r, c);
                    if (v == null) {
                        out.write(nullsEmpty ? "<Cell/>" : "<Cell><Data ss:Type=\"String\">null</Data></Cell>");
                    } else if (v instanceof Number || v instanceof Boolean) {
                        String t = v instanceof Boolean ? "Boolean" : "Number";
                        String s = v instanceof Boolean b ? (b ? "1" : "0") : v.toString();
                        out.write("<Cell><Data ss:Type=\"" + t + "\">" + s + "</Data></Cell>");
                    } else if (v instanceof Date d) {
                        out.write("<Cell ss:StyleID=\"date\"><Data ss:Type=\"DateTime\">"
                            + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(d) + "</Data></Cell>");
                    } else {
                        out.write("<Cell><Data ss:Type=\"String\">" + html(v) + "</Data></Cell>");
                    }
                }
                out.write("</Row>\n");
            }
            out.write("  </Table>\n </Worksheet>\n");
        }
        out.write("</Workbook>\n");
        out.flush();
    }

    /**
     * A dataset as Python sees it: len(ds) rows, ds[i] a row (indexed by column number or name),
     * ds[i][j] or ds[i, "col"] a value, iteration over rows. The Dataset methods read the
     * underlying dataset.
     */
    public static class PyDataSet extends PyObject implements Dataset {
        private static final long serialVersionUID = 1L;
        private final Dataset ds;

        public PyDataSet(Dataset ds) {
            this.ds = ds == null ? new BasicDataset() : ds;
        }

        public Dataset getUnderlyingDataset() {
            return ds;
        }

        @Override
        public int __len__() {
            return ds.getRowCount();
        }

        @Override
        public PyObject __finditem__(int row) {
            if (row < 0) {
                row += ds.getRowCount();
            }
            if (row < 0 || row >= ds.getRowCount()) {
                return null;
            }
            return new PyRow(ds, row);
        }

        @Override
        public PyObject __finditem__(PyObject key) {
            if (key instanceof org.python.core.PyTuple t && t.__len__() == 2) {
                PyObject row = __finditem__(t.__getitem__(0).asInt());
                return row == null ? null : row.__finditem__(t.__getitem__(1));
            }
            return __finditem__(key.asInt());
        }

        @Override
        public PyObject __iter__() {
            PyList rows = new PyList();
            for (int r = 0; r < ds.getRowCount(); r++) {
                rows.append(new PyRow(ds, r));
            }
            return rows.__iter__();
        }

        @Override
        public Object __tojava__(Class<?> c) {
            if (c.isInstance(this)) {
                return this;
            }
            if (c.isInstance(ds)) {
                return ds;
            }
            return super.__tojava__(c);
        }

        public PyObject getColumnNamesPy() {
            PyList l = new PyList();
            for (String n : ds.getColumnNames()) {
                l.append(Py.newUnicode(n));
            }
            return l;
        }

        @Override
        public List<String> getColumnNames() {
            return ds.getColumnNames();
        }

        @Override
        public List<Class<?>> getColumnTypes() {
            return ds.getColumnTypes();
        }

        @Override
        public int getColumnCount() {
            return ds.getColumnCount();
        }

        @Override
        public int getRowCount() {
            return ds.getRowCount();
        }

        @Override
        public int getColumnIndex(String name) {
            return ds.getColumnIndex(name);
        }

        @Override
        public String getColumnName(int col) {
            return ds.getColumnName(col);
        }

        @Override
        public Class<?> getColumnType(int col) {
            return ds.getColumnType(col);
        }

        @Override
        public Object getValueAt(int row, int col) {
            return ds.getValueAt(row, col);
        }

        @Override
        public QualityCode getQualityAt(int row, int col) {
            return ds.getQualityAt(row, col);
        }

        @Override
        public Object getValueAt(int row, String colName) {
            return ds.getValueAt(row, colName);
        }

        @Override
        public double getPrimitiveValueAt(int row, int col) {
            return ds.getPrimitiveValueAt(row, col);
        }

        @Override
        public int binarySearch(int column, Object key) {
            return ds.binarySearch(column, key);
        }

        @Override
        public String toString() {
            return "<PyDataset rows:" + ds.getRowCount() + " cols:" + ds.getColumnCount() + ">";
        }
    }

    /** One row of a PyDataSet: row[j] or row["col"], len(row), iteration over the values. */
    public static class PyRow extends PyObject {
        private static final long serialVersionUID = 1L;
        private final Dataset ds;
        private final int row;

        public PyRow(Dataset ds, int row) {
            this.ds = ds;
            this.row = row;
        }

        @Override
        public int __len__() {
            return ds.getColumnCount();
        }

        @Override
        public PyObject __finditem__(int col) {
            if (col < 0) {
                col += ds.getColumnCount();
            }
            if (col < 0 || col >= ds.getColumnCount()) {
                return null;
            }
            return Py.java2py(ds.getValueAt(row, col));
        }

        @Override
        public PyObject __finditem__(PyObject key) {
            if (key instanceof PyString s) {
                return Py.java2py(ds.getValueAt(row, ds.getColumnIndex(s.toString())));
            }
            if (key instanceof PyInteger) {
                return __finditem__(key.asInt());
            }
            return super.__finditem__(key);
        }

        @Override
        public PyObject __iter__() {
            PyList values = new PyList();
            for (int c = 0; c < ds.getColumnCount(); c++) {
                values.append(Py.java2py(ds.getValueAt(row, c)));
            }
            return values.__iter__();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (int c = 0; c < ds.getColumnCount(); c++) {
                sb.append(c > 0 ? ", " : "").append(ds.getValueAt(row, c));
            }
            return sb.append("]").toString();
        }
    }
}
