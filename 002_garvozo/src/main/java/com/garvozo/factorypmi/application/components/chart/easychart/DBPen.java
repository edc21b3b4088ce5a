/*
 * Database pen whose getDataGrouping returns a QueryGroupKey built from its datasource, table,
 * time column, where clause and group name.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;

import java.util.Set;

/**
 * A pen whose data comes from the database.
 */
public class DBPen extends Pen {

    public DBPen() {
        super();
    }

    public DBPen(Dataset ds, int row) {
        super(ds, row);
    }

    public DBPen(DBPen copy) {
        super(copy);
    }

    @Override
    public PenType getType() {
        return PenType.DB;
    }

    public IPenDatasourceFactory getDataGrouping(Set<String> dynamicGroups) {


        String groupName = getString(PenAttribute.GROUP_NAME);
        // The group name is kept only when a matching "group_" property is among the dynamic
        // groups; for example, group A without group_A becomes empty.
        if (!dynamicGroups.contains("group_" + groupName))
            groupName = "";
        
        return new QueryGroupKey(getString(PenAttribute.DATASOURCE),
                    getString(PenAttribute.TABLE_NAME),
                    getString(PenAttribute.XVAL_COL_NAME), getString(PenAttribute.WHERE_CLAUSE), groupName);
    }



}
