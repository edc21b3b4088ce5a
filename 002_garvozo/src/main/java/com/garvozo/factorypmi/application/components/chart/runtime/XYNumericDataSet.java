/*
 * Exposes a descriptor's table as an XY chart dataset: column 0 holds X values and each further
 * column is one series of Y values, so series i reads column i + 1. The table and its column types
 * are cached at construction and in fireChange, and the value getters read that cache while counts
 * and keys re-read the descriptor. A disabled descriptor or series reports no items, and the
 * Number-returning getters hand back shared mutable holders.
 */
package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.factorypmi.application.components.chart.DataSetDescriptor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.Date;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.xy.XYDataset;

public class XYNumericDataSet extends AbstractDataset implements XYDataset, DataSetBackedXYDataset
{
    DataSetDescriptor dsDesc;

    /**
     * Reused holders returned by getX and getY; each call overwrites the value, so a caller
     * keeping the returned Number sees it change on the next call.
     */
    MutableDouble mutableDoubleX = new MutableDouble();
    MutableDouble mutableDoubleY = new MutableDouble();

    Dataset ds;
    /**
     * Column classes captured by setDataSet, indexed like the table's columns; null when the
     * descriptor holds no table.
     */
    Class[] types;

    public XYNumericDataSet(DataSetDescriptor ds)
    {
        dsDesc = ds;
        // Reads and caches the table now so the value getters work before any fireChange.
        setDataSet(getDataSet());
    }

    private void setDataSet(Dataset ds)
    {
        this.ds = ds;
        if (ds != null)
        {
            types = new Class[ds.getColumnCount()];
            for (int i = 0; i < ds.getColumnCount(); i++)
            {
                types[i] = ds.getColumnType(i);
            }
        }
        else
        {
            types = null;
        }
    }

    public String getName()
    {
        return dsDesc.getName();
    }

    public String toString()
    {
        return getName();
    }

    public void fireChange()
    {
        // Must run after the descriptor's value changes; otherwise getX and getY keep reading the
        // old table and types while counts come from the new one.
        setDataSet(getDataSet());
        fireDatasetChanged();
    }

    protected Dataset getDataSet()
    {
        return (Dataset) dsDesc.getValue();
    }

    public Dataset getDataSetForSeries(int series)
    {
        return getDataSet();
    }

    public int getDomainColumnForSeries(int series)
    {
        return 0;
    }

    public int getItemCount(int series)
    {
        // Rows count only when both the descriptor and the series, looked up by its column name,
        // are enabled; e.g. a disabled series reports 0 items even though the table has rows.
        if(dsDesc.isEnabled())
        {
            if(dsDesc.isSeriesEnabled(getSeriesKey(series).toString()))
            {
                return getDataSet().getRowCount();
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    public Number getX(int series, int item)
    {
        Class type = types[0];
        // Only numeric or Date columns pass; anything else raises an error naming the column.
        if (TypeUtilities.isProperNumber(type) || type == Date.class)
        {
            mutableDoubleX.value = ds.getPrimitiveValueAt(item, 0);
        } else
        {
            throw new IllegalArgumentException("Illegal type for X value: " + type +
                    " (column '" + ds.getColumnName(0) + "')");
        }
        return mutableDoubleX;
    }

    public double getXValue(int series, int item)
    {
        Class type = types[0];
        if (TypeUtilities.isProperNumber(type) || type == Date.class)
        {
            return ds.getPrimitiveValueAt(item, 0);
        } else
        {
            throw new IllegalArgumentException("Illegal type for X value: " + type +
                    " (column '" + ds.getColumnName(0) + "')");
        }
    }

    public Number getY(int series, int item)
    {
        // Series 0 maps to column 1, skipping the X column; the same type check as for X applies.
        Class type = types[series + 1];
        if (TypeUtilities.isProperNumber(type) || type == Date.class)
        {
            mutableDoubleY.value = ds.getPrimitiveValueAt(item, series + 1);
        } else
        {
            throw new IllegalArgumentException("Illegal type for Y value: " + type +
                    " (column '" + ds.getColumnName(series + 1) + "')");
        }
        return mutableDoubleY;
    }

    public double getYValue(int series, int item)
    {
        Class type = types[series + 1];
        if (TypeUtilities.isProperNumber(type) || type == Date.class)
        {
            return ds.getPrimitiveValueAt(item, series + 1);
        } else
        {
            throw new IllegalArgumentException("Illegal type for Y value: " + type +
                    " (column '" + ds.getColumnName(series + 1) + "')");
        }
    }

    public int getSeriesCount()
    {
        if(dsDesc.isEnabled())
        {
            Dataset dataset = getDataSet();
            if(dataset != null)
            {
                // Every column after the first is a series; max keeps a table with no columns from
                // giving -1.
                return Math.max(0, getDataSet().getColumnCount() - 1);
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    public Comparable getSeriesKey(int series)
    {
        // Keys are the column names offset by one, so series 0's key is the name of column 1.
        return (Comparable) getDataSet().getColumnNames().get(series + 1);
    }

    public DomainOrder getDomainOrder()
    {
        // Declared ascending without checking the rows.
        return DomainOrder.ASCENDING;
    }

    public static class MutableDouble extends Number implements Comparable
    {
        public double value;

        public double doubleValue()
        {
            return value;
        }

        public float floatValue()
        {
            return (float) value;
        }

        public int intValue()
        {
            return (int) value;
        }

        public long longValue()
        {
            return (long) value;
        }

        /**
         * Orders by double value against any Number; this value sorts before any non-Number, which
         * returns -1.
         */
        public int compareTo(Object o)
        {
            if (o instanceof Number)
            {
                double compareTo = ((Number) o).doubleValue();
                if (value < compareTo)
                {
                    return -1;
                }
                else if (value > compareTo)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                return -1;
            }
        }

        public String toString()
        {
            return TypeUtilities.toString(Double.valueOf(value));
        }
    }

    //JFreeChart requires an indexOf
    //It's used to find the position of the given key in the sequence of keys
    public int indexOf(Comparable seriesKey)
    {
        // Series i is column i + 1, so the X column's name (like an unknown key) gives -1.
        return getDataSet().getColumnNames().indexOf(seriesKey) - 1;
    }
}
