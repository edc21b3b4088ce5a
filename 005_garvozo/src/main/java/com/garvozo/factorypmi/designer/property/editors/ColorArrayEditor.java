/*
 * Edits a Color[] property: the panel shows the colors as a row of numbered slanted swatches, and
 * a button opens a modal dialog where rows can be added, deleted and recoloured in a table. The
 * dialog edits a copy of the array and hands it back only when OK is pressed, after which inspect
 * stores it with setValue, which repaints the swatches. The dialog is created on first use and
 * reused for later edits by the same editor. Unlike the configurator editors, it builds its own
 * panel and has no dynamic options button.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

/**
 * Any property that needs to edit a list of colors can use this.
 */
public class ColorArrayEditor extends SwingEditorSupport {

    JButton inspectButton;
    ColorArrPainter display;
    ColorArrViewer viewer;

    public ColorArrayEditor() {
        initComponents();
    }

    protected void initComponents() {
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        display = new ColorArrPainter();
        display.setBackground(Color.WHITE);

        inspectButton = new EditorButton(IconUtil.getIcon("window_colors"));
        inspectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                inspect();
            }
        });

        panel.add(display);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(inspectButton);

    }

    @Override
    public void setValue(Object o) {
        super.setValue(o);
        if(o != null) {
            Color[] colorArr = (Color[]) o;
            display.setColors(colorArr);
        }
        else {
            display.setColors(null);
        }
    }

    protected void inspect() {
        if( viewer == null ) {
            // A JDialog needs a Frame or Dialog owner, so the viewer can only be built once the
            // panel sits inside one; otherwise an error is shown and nothing is edited.
            Window window = SwingUtilities.getWindowAncestor( panel );
            if (window != null && window instanceof Frame) {
                viewer = new ColorArrViewer((Frame) window);
            }
            else if (window != null && window instanceof Dialog) {
                viewer = new ColorArrViewer((Dialog) window);
            }
            else {
                ErrorUtil.showError( "Could not find parent Window for component: " + panel );
                return;
            }
        }
        // A null value is edited as an empty list; editColors copies its length.
        Color[] current = (Color[]) getValue();
        Color[] newColors = viewer.editColors( current == null ? new Color[0] : current );
        // A non-null result means OK was pressed; getColors returns that same edited array.
        if( newColors != null ) {
            setValue( viewer.getColors() );
        }
    }

    static class ColorArrPainter extends JComponent {

        private static final int SPAN = 20;
        private static final int SLANT = 10;
        private static final int GAP = 4;

        private static final String NO_COL_STRING = "No Colors";

        Color colors[];

        public ColorArrPainter() {
            setFont( new Font( "Dialog", Font.BOLD, 12 ));
            setBackground(UIManager.getColor("Panel.background"));
            setOpaque( true );
        }

        public void setColors( Color colors[] ) {
            this.colors = colors;
            // Preferred width budgets SPAN + SLANT + GAP = 34 pixels per color, so three colors
            // ask for 102 by 22; a null array asks for the width of the placeholder text. An empty
            // array asks for zero width yet still paints the placeholder.
            Dimension prefSize = new Dimension( colors == null ? getFontMetrics( getFont() ).stringWidth( NO_COL_STRING ) : (SPAN + SLANT + GAP) * colors.length , 22 );
            // Only set when it differs, so repeated calls with same-length arrays leave the layout
            // alone.
            if( !prefSize.equals( getPreferredSize() ) )
                setPreferredSize( prefSize );
            repaint();
        }

        @Override
        protected void paintComponent( Graphics g ) {
            Rectangle bounds = SwingUtilities.calculateInnerArea( this, null );
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont( getFont() );
            g2.setColor( getBackground() );
            g2.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );

            if( colors == null || colors.length == 0 ) {
                g2.setColor( Color.black );
                drawString( g2, NO_COL_STRING, bounds );
            }
            else {
                // Each swatch is a parallelogram 20 wide with its top edge shifted 10 right;
                // stepping SPAN + GAP = 24 leaves a 4-pixel gap along both slanted edges. Each
                // swatch spans offset to offset + 30 and is labelled with its 1-based position,
                // centred on that box.
                int offset = bounds.x;
                int top = bounds.y + 1;
                int bottom = bounds.y + bounds.height - 2;
                int idx = 1;
                for( Color color : colors ) {
                    GeneralPath path = new GeneralPath();
                    path.moveTo( offset,                        bottom);
                    path.lineTo( offset + SLANT,                top);
                    path.lineTo( offset + SLANT + SPAN,         top);
                    path.lineTo( offset +         SPAN,         bottom);
                    path.closePath();

                    g2.setColor( color );
                    g2.fill( path );
                    g2.setColor( Color.black );
                    drawString( g2, "" + (idx++), new Rectangle( offset, top, SPAN + SLANT, bottom - top ) );
                    offset += SPAN + GAP;
                }
            }
        }

        protected void drawString( Graphics g, String s, Rectangle r ) {
            int width = g.getFontMetrics().stringWidth(s);
            int ascent = g.getFontMetrics().getAscent();

            //draw in center of given bounds rect
            int x = r.x + (r.width - width) / 2;
            // Baseline sits half the ascent below the midline so the text looks vertically
            // centred: a height of 18 and an ascent of 12 give r.y + 15.
            int y = r.y + (r.height/2 + ascent/2);

            g.drawString( s, x, y );
        }
    }

    static class ColorArrViewer extends JDialog {

        JTable table;
        ColorTableModel model;
        Color[] colors;
        /**
         * Reset to true at the start of each edit and cleared only by OK, so Cancel and closing
         * the window both count as cancelled.
         */
        boolean canceled = true;

        public ColorArrViewer( Dialog parent ) {
            // Modal, so setVisible(true) in editColors blocks until OK or Cancel hides the dialog.
            super( parent, "Color Array Viewer", true );
            model = new ColorTableModel();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            setSize( 300, 300 );
            setLocation( 200, 200 );
        }

        public ColorArrViewer( Frame parent ) {
            super( parent, "Color Array Viewer", true );
            model = new ColorTableModel();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            setSize( 300, 300 );
            setLocation( 200, 200 );
        }

        void addRow() {
            // The new black row goes after the selected row, or at the end if none is selected:
            // with three colors and row 1 selected it lands at index 2 and the old index 2 moves
            // to 3.
            int index = table.getSelectedRow();
            if( index == -1 ) {
                index = colors.length;
            }
            else
                index++;

            Color[] oldData = colors;
            Color[] newData = new Color[ colors.length + 1 ];

            for( int i = 0; i < index; i++ )
                newData[i] = oldData[i];

            for( int i = index + 1; i < newData.length; i++ )
                newData[i] = oldData[i - 1];

            newData[index] = Color.black;
            colors = newData;

            // A structure change makes the table re-read the row count from the replaced array;
            // the renderer and editor registered by class on the table stay in place.
            model.update();
        }

        void deleteRow() {
            // Keeps the unselected rows in their order; with no selection the array is copied
            // unchanged. The length arithmetic relies on the selected indices being distinct.
            int[] sel = table.getSelectedRows();
            Color[] oldData = colors;
            Color[] newData = new Color[ oldData.length - sel.length ];

            int rowsCopied = 0;
            for( int i = 0; i < oldData.length; i++ ) {
                if( !isSel( i, sel ) )
                    newData[rowsCopied++] = oldData[i];
            }

            colors = newData;

            model.update();
        }

        boolean isSel( int idx, int[] sel ) {
            for( int i = 0; i < sel.length; i++ )
                if( sel[i] == idx )
                    return true;
            return false;
        }

        public Color[] editColors(Color[] colors) {
            // Copied so table edits never reach the caller's array; the result only leaves through
            // the return value when OK is pressed.
            this.colors = new Color[colors.length];
            System.arraycopy(colors, 0, this.colors, 0, colors.length);

            canceled = true;
            // Table, toolbar and buttons are built only on the first call; later calls reuse them
            // with the new array.
            if( table == null ) { // initialize
                table = new JTable( model );
                table.setDefaultRenderer( Color.class, new ArbitraryEditorTableCellRenderer( ColorEditor.createTableCellEditor() ) );
                table.setDefaultEditor( Color.class, ColorEditor.createTableCellEditor() );
                table.setRowHeight( 26 );

                DefaultToolBar tbar = new DefaultToolBar(DefaultToolBar.VERTICAL);

                tbar.setRollover(true);
                tbar.setFloatable(false);

                AbstractAction addRow = new AbstractAction( "Add Row", IconUtil.getIcon( "row_add", IconUtil.S_24 ) ) {
                    public void actionPerformed(ActionEvent e) {
                        addRow();
                    }
                };
                AbstractAction delRow = new AbstractAction( "Delete Row", IconUtil.getIcon( "row_delete", IconUtil.S_24 ) ) {
                    public void actionPerformed(ActionEvent e) {
                        deleteRow();
                    }
                };
                tbar.add( addRow );
                tbar.add( delRow );

                JPanel buttons = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
                JButton okButton = new JButton( "OK" );
                JButton cancelButton = new JButton( "Cancel" );

                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        canceled = false;
                        setVisible(false);
                    }
                });
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setVisible(false);
                    }
                });
                buttons.add( okButton );
                buttons.add( cancelButton );

                getContentPane().add( new JScrollPane( table ), BorderLayout.CENTER );
                getContentPane().add( tbar, BorderLayout.EAST );
                getContentPane().add( buttons, BorderLayout.SOUTH );
            }
            // Refreshed before showing so the table reflects the array just copied in.
            model.update();
            super.setVisible(true);
            // Reached only after the modal dialog has been hidden or closed.
            if(canceled)
                return null;
            return this.colors;
        }

        public Color[] getColors() {
            return colors;
        }

        /**
         * Reads the enclosing dialog's colors field on every call, so replacing that array in
         * addRow or deleteRow only needs update to take effect.
         */
        private class ColorTableModel extends AbstractTableModel {

            public int getColumnCount() {
                return 2;
            }

            public void update() {
                fireTableStructureChanged();
            }

            public int getRowCount() {
                return colors.length;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                // Column 0 is a read-only label numbered from 1; column 1 holds the Color and is
                // the only editable column.
                if(columnIndex == 0) {
                    return "Series " + (rowIndex + 1);
                }
                else return colors[rowIndex];
            }

            public Class<?> getColumnClass(int col) {
                if(col == 0)
                    return String.class;
                else return Color.class;
            }

            @Override
            public String getColumnName(int column) {
                if(column == 0)
                    return "Series";
                else return "Color";
            }

            @Override
            public boolean isCellEditable(int row, int col) {
                return col == 1;
            }

            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if(columnIndex == 1) {
                    // Writes straight into the working array that editColors returns.
                    colors[rowIndex] = (Color) aValue;
                    fireTableCellUpdated(rowIndex, columnIndex);
                }
            }


        }
    }
}
