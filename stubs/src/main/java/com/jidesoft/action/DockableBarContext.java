// Stand-in for JIDE Action Framework: where a dockable bar starts out (its key and side).
package com.jidesoft.action;

public class DockableBarContext {
    private String key;
    private int initSide;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getInitSide() {
        return initSide;
    }

    public void setInitSide(int initSide) {
        this.initSide = initSide;
    }
}
