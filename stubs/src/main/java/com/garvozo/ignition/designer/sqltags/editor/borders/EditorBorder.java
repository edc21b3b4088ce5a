// Stand-in for the host platform: the look of the section borders of the designer's editors.
package com.garvozo.ignition.designer.sqltags.editor.borders;

import java.awt.Color;
import java.awt.Font;

public class EditorBorder {
    public static final Color FIELD_BORDER_FONT_COLOR = new Color(59, 59, 59);
    public static final Font FIELD_BORDER_FONT = new Font(Font.DIALOG, Font.BOLD, 11);
}
