// Stand-in for the host platform: one item found by an OPC browse: server, device, path, name,
// type and data type. Sent from the gateway, so serializable.
package com.garvozo.ignition.common.script.builtin.ialabs;

import java.io.Serializable;

public class OPCBrowseTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String opcServer;
    private final String opcItemPath;
    private final String name;
    private final String type;
    private final String dataType;

    public OPCBrowseTag(String opcServer, String opcItemPath, String name, String type, String dataType) {
        this.opcServer = opcServer;
        this.opcItemPath = opcItemPath;
        this.name = name;
        this.type = type;
        this.dataType = dataType;
    }

    public String getOpcServer() {
        return opcServer;
    }

    public String getOpcItemPath() {
        return opcItemPath;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return opcServer + ":" + opcItemPath;
    }
}
