// Stand-in for the host platform: the kind of database behind a datasource.
package com.garvozo.ignition.common.datasource;

import java.util.Locale;

public enum DatabaseVendor {
    MYSQL, POSTGRES, MSSQL, ORACLE, DB2, SQLITE, GENERIC;

    /** The vendor of a JDBC database product name, as DatabaseMetaData reports it. */
    public static DatabaseVendor fromProductName(String productName) {
        String p = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
        if (p.contains("mysql") || p.contains("mariadb")) {
            return MYSQL;
        } else if (p.contains("postgres")) {
            return POSTGRES;
        } else if (p.contains("microsoft") || p.contains("sql server")) {
            return MSSQL;
        } else if (p.contains("oracle")) {
            return ORACLE;
        } else if (p.contains("db2")) {
            return DB2;
        } else if (p.contains("sqlite")) {
            return SQLITE;
        }
        return GENERIC;
    }
}
