/*
 * Shows a label whose look is chosen by an integer state, using a table of per-state styles. The
 * constructor sets a bordered, centered, filled, bold box with empty text. setState stores the
 * number and fires a "state" property change. When initialized in the designer, the component
 * builds an example styles dataset and passes it to setStyles.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

@PropertyAmendments(
        removals = {
                @PropRemoved(value = "opaque"),
                @PropRemoved(value = "rotation"),
        },
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled")
        }
)
public class PMIMultiStateIndicator extends PMILabel implements DesignerInitializable {

    // Starts at 0, which matches the "Off" row of the example styles built in initialize.
    int state = 0;

    public PMIMultiStateIndicator() {
        super();
        // Opaque and fill-background are both switched on, so the per-state background colors are
        // painted.
        setOpaque(true);
        setFillBackground(true);
        setPreferredSize(new Dimension(75, 25));
        setText("");
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(BorderFactory.createLineBorder(Color.black,1));
        setFont(new Font("Dialog", Font.BOLD, 12));
    }

   public int getState() {
       return state;
   }

   public void setState(int state) {

       int old = this.state;
       this.state = state;
       // Component's int overload of firePropertyChange sends nothing when old and new are equal,
       // so setting 2 twice notifies listeners once.
       firePropertyChange("state", old, state);
   }

    @Override
    public void initialize() {
        // The last two rows both have state 3, with animationIndex 1 and 2 and durations 500 and
        // 1000, so "Fault" has two entries that differ in colors and border width.
        Dataset exampleData = DatasetBuilder.newBuilder()
                .colNames("state", "animationIndex", "animationDuration", "background", "border", "foreground", "text")
                .colTypes(Integer.class, Integer.class, Integer.class, Color.class, String.class, Color.class, String.class)
                .addRow(0, 0, 50, new Color(213, 213, 213), "border(line;color(0,0,0,255);1)", new Color(0,0,0), "Off")
                .addRow(1, 0, 50, new Color(0, 255, 0), "border(line;color(0,0,0,255);1)", new Color(0,0,0), "Auto")
                .addRow(2, 0, 50, new Color(255, 255, 0), "border(line;color(0,0,0,255);1)", new Color(0,0,0), "Manual")
                .addRow(3, 1, 500,  new Color(255, 0, 0), "border(line;color(0,0,0,255);2)", new Color(255, 255, 255), "Fault")
                .addRow(3, 2, 1000,  new Color(213, 213, 213), "border(line;color(0,0,0,255);2)", new Color(0,0,0), "Fault")
                .build();
        setStyles(exampleData);
    }
}
