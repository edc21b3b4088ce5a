// Stand-in for the host platform: receives the format string chosen in a format popup.
package com.garvozo.ignition.designer.gui.table;

public interface FormatSetter {
    void setFormatString(String format);
}
