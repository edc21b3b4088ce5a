// Stand-in for the host platform: named query (common.db.namedquery).
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query saved in the project under a path: its SQL, the datasource it runs on, its kind, its
 * parameters, who may run it and the value to give when it returns nothing.
 */
public class NamedQuery implements Serializable {
    /** Named queries are project resources of this type. */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "named-query");

    public enum Type {
        /** Returns a dataset. */
        Query,
        /** Returns the first value of the first row. */
        ScalarQuery,
        /** Changes rows; returns the number of rows changed. */
        UpdateQuery
    }

    public enum ParameterType {
        /** A value passed to the database as a query parameter. */
        Parameter,
        /** Text put into the query itself before it runs. */
        QueryString
    }

    /** One parameter of the query: how it is used, its name and its data type. */
    public static class Parameter implements Serializable {
        private final ParameterType type;
        private final String identifier;
        private final DataType sqlType;

        public Parameter(ParameterType type, String identifier, DataType sqlType) {
            this.type = type;
            this.identifier = identifier;
            this.sqlType = sqlType;
        }

        public ParameterType getType() {
            return type;
        }

        public String getIdentifier() {
            return identifier;
        }

        public DataType getSqlType() {
            return sqlType;
        }
    }

    private String query;
    private String database;
    private Type type = Type.Query;
    private List<Parameter> parameters = new ArrayList<>();
    private List<ZoneRoleRequirement> permissions = new ArrayList<>();
    private boolean fallbackEnabled;
    private String fallbackValue;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<ZoneRoleRequirement> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public String getFallbackValue() {
        return fallbackValue;
    }

    public void setFallbackValue(String fallbackValue) {
        this.fallbackValue = fallbackValue;
    }
}
