package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.factorypmi.application.components.PMIPieChart;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

/**
 * A simple pie dataset implementation that uses a table as the data source.
 * <p/>
 * With {@link TableOrder#BY_COLUMN} the keys are in the first column and the values in the second, going down;
 * otherwise the column names are the keys and the values are in the first row.
 */
public class FPMIPieDataset extends AbstractDataset implements PieDataset
{
    Dataset data;
    TableOrder tableOrder;
    List keys;

    public FPMIPieDataset(PMIPieChart pieChart, Dataset ds, TableOrder tableOrder)
    {
        this.data = ds;
        this.tableOrder = tableOrder;

        // BY_COLUMN reads keys down the first column and values down the second; any other order
        // uses column names as keys and the first row as values.
        if (tableOrder == TableOrder.BY_COLUMN)
        {
            keys = new ArrayList(ds.getRowCount());
            for (int r = 0; r < ds.getRowCount(); r++)
            {
                Object raw = ds.getValueAt(r, 0);
                // A null cell becomes the key "null"; other keys pass through translation, so
                // duplicate translated keys make getIndex find only the first.
                String rKey = raw == null ? "null" : TranslationUtils.t(pieChart, raw.toString());
                keys.add(rKey);
            }
        }
        else
        {
            keys = new ArrayList(ds.getColumnCount());
            for (int c = 0; c < ds.getColumnCount(); c++)
            {
                String columnName = ds.getColumnName(c);
                keys.add(TranslationUtils.t(pieChart, columnName));
            }
        }
    }

    /**
     * Returns the index of the specified key or -1 if the key is unrecognised.
     *
     * @param key the key.
     * @return The index of the item with the specified key (or -1 if none).
     */
    public int getIndex(Comparable key)
    {
        return keys.indexOf(key);
    }

    /**
     * Returns the key at the specified index.
     *
     * @param index the index.
     * @return The key at the specified index.
     */
    public Comparable getKey(int index)
    {
        return (Comparable) keys.get(index);
    }

    /**
     * Returns a list of the keys in the dataset.
     *
     * @return A list of the keys.
     */
    public List getKeys()
    {
        return keys;
    }

    /**
     * Returns the value corresponding to the specified key.
     *
     * @param key the key.
     * @return The value.
     */
    public Number getValue(Comparable key)
    {
        Object val;
        try
        {
            if (tableOrder == TableOrder.BY_COLUMN)
            {
                // An unknown key gives index -1, which the dataset is expected to reject with
                // ArrayIndexOutOfBoundsException, reported as NaN.
                val = data.getValueAt(getIndex(key), 1);
            }
            else
            {
                val = data.getValueAt(0, getIndex(key));
            }
        } catch (ArrayIndexOutOfBoundsException ex)
        {
            return Double.NaN;
        }
        return TypeUtilities.toNumber(val);
    }

    /**
     * Returns the number of items in the dataset.  This should equal
     * the size of the <code>List</code> returned by the
     * <code>getKeys()</code> method.
     *
     * @return The item count.
     */
    public int getItemCount()
    {
        // Counts come from the live table, not from keys, so they match only while the dataset is
        // unchanged since construction.
        if (tableOrder == TableOrder.BY_COLUMN)
        {
            return data.getRowCount();
        }
        else
        {
            return data.getColumnCount();
        }
    }

    /**
     * Returns the value for the given item.
     *
     * @param item the index of the item.
     * @return The value for the given item.
     */
    public Number getValue(int item)
    {
        Object val;
        try
        {
            if (tableOrder == TableOrder.BY_COLUMN)
            {
                val = data.getValueAt(item, 1);
            }
            else
            {
                val = data.getValueAt(0, item);
            }
        } catch (ArrayIndexOutOfBoundsException ex)
        {
            return Double.NaN;
        }
        return TypeUtilities.toNumber(val);
    }
}
