package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * RegExDialog has a GUI to allow selecting regular expression patterns.
 * The following code is an example used to set the regular expression string for a text field.
 *<code>
 *String regEx = RegExDialog.showDialog(new JFrame(), this, "Commonly Used Regular Expressions",  "Regular Expression Chooser", RegExDialog.regExAry, RegExDialog.regExAry[1]);
 *if (regEx.length() > 0) {
 *        	txtRegEx.setText(regEx);
 *}
 *</code>
 */
public class RegExDialog extends JDialog implements ActionListener {


    /**
     * Static state shared by all callers: each showDialog replaces the dialog, and value holds the
     * choice made in the current call.
     */
    private static RegExDialog dialog;
    /**
     * Cleared by each showDialog and set by the dialog, including the Cancel placeholder
     * whose expression is empty.
     */
    private static RegexDescription value;   
    private JTable regExTable;
    

    /* Sample regular expressions */
    public static final RegexDescription[] regExAry = {
          new RegexDescription("Email Address","^(([\\w\\.-]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?))*$","administrator@bigfoundry.com"),
          new RegexDescription("Last, First","\\p{Upper}\\p{Lower}*, \\p{Upper}\\p{Lower}*","Rubble, Barney"),
          new RegexDescription("Social Security Number","\\d{3}-\\d{2}-\\d{4}","000-00-0000"),
          new RegexDescription("IP Address","\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}","128.0.0.1"),
          new RegexDescription("HTTP URL","http://.*","http://www.sun.com"),
          new RegexDescription("Alpha only, no spaces allowed","^[a-zA-Z]*$","EiffelTower"),
          new RegexDescription("Alpha only, spaces allowed", "^[a-zA-Z\\s]*$", "Barney Jones"),
          new RegexDescription("All characters, no spaces allowed", "^[\\w\\p{Punct}]*$", "Barney-FieferThe1st!"),
          new RegexDescription("All characters, spaces allowed", "^[\\w\\p{Punct}\\s]*$", "Jimmey Hoffa-Jones Jr."),
          new RegexDescription("6 digit Hexidecimal","^[a-f0-9A-F]{6}$","6FCA24"),
          new RegexDescription("Positive Numeric, spaces allowed","^[0-9\\s]*$", "34 65 87 769"),
          new RegexDescription("Positive Numeric, no spaces allowed","^[0-9]*$", "34894" ),
          new RegexDescription("Integers","^[-]?[0-9]*$","34894"),
          new RegexDescription("Real numbers","^(([-]?[0-9]+)|([-]?[0-9]+)([\\x2e]{1})([0-9]+))$","374.394")
      };
    
    /* Sample formatted masks */
    public static final RegexDescription[] formattedMaskAry = {
                    	new RegexDescription("Phone Number","(###) ###-####","(555) 555-5555"),
       					new RegexDescription("HTML Color Code Hex Characters","HHHHHH","6F3B44"),
       					new RegexDescription("Percent","PERCENT","6.35"),
                        new RegexDescription("Formatted Decimal Number","FORMATTED_DECIMAL","354,699.435"),
                        new RegexDescription("Unformatted Decimal Number","UNFORMATTED_DECIMAL","354699.435"),
                        new RegexDescription("Integer","INTEGER","5976"),
                        new RegexDescription("Dollar Amount","FORMATTED_DOLLAR","$35,183.57"),
                        new RegexDescription("Date (MySQL Default)","FORMATTED_DATE","2004-08-06 22:06:39")
		};


    /**
     * Blocks until the modal dialog closes and returns the chosen expression, or "" on cancel;
     * initialValue is not used to preselect a row.
     */
    public static String showDialog( Component frameComp, Component locationComp, String labelText, String title, RegexDescription[] possibleValues,RegexDescription initialValue ) {
        // Retrieve the Frame to pass into the JDialog constructor.
        Frame frame = JOptionPane.getFrameForComponent(frameComp);
        // The dialog is modal, so setVisible below does not return until the dialog is hidden.
        value = null;
        dialog = new RegExDialog(frame, locationComp, labelText, title, possibleValues, initialValue);

        dialog.setVisible(true);
        // Null if no choice was recorded in this use, for example when the window is closed
        // without a selection.
        if(value != null)
        	return value.getRegularExpression();
        else
        	return "";
    }

    private RegExDialog(Frame frame, Component locationComp, String labelText, String title, Object[] data, RegexDescription initialValue) {
        // Modal, so showDialog can read the result right after setVisible returns.
        super( frame, title, true );

        //Create and initialize the buttonPane.
        final JButton cancelButton = new JButton( "Cancel" );
        // Cancel has no action command set, so it reaches the else branch of actionPerformed.
        cancelButton.addActionListener( this );

        final JButton setButton = new JButton("Set");
        // The Set button's command is what actionPerformed tests to tell Set from Cancel.
        setButton.setActionCommand( "Set" );
        setButton.addActionListener( this );
        getRootPane().setDefaultButton( setButton );

        regExTable = new JTable();
        regExTable.setRowSelectionAllowed(true);
        regExTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        regExTable.getTableHeader().setReorderingAllowed(false);
        regExTable.addMouseListener(new DoubleClickRegExMouseAdapter());
       
        Vector<Vector<Object>> vDisbData = new Vector<Vector<Object>>();
        Vector<String> vDisbColumns = new Vector<String>();
        vDisbColumns.add("Pattern");
        vDisbColumns.add("Description");

        for(int i=0; i<data.length;i++) {
            Vector<Object> vRowData = new Vector<Object>();
            // Column 0 holds the RegexDescription itself; its toString gives the shown text, and
            // the handlers read the pick back from this cell.
            vRowData.addElement(data[i]);
            // Although the column is named Description, it shows the sample value.
            vRowData.addElement(((RegexDescription) data[i]).getInitialValue());
            vDisbData.addElement(vRowData);
        }
        // Data is passed as Object[] but every element must be a RegexDescription or the cast
        // throws.
        regExTable.setModel(new RegExTableModel(vDisbData,vDisbColumns));


        // Create and initialize the list pane.
        JPanel listPane = new JPanel();
        listPane.setLayout( new BoxLayout( listPane, BoxLayout.PAGE_AXIS ) );
        JLabel label = new JLabel(labelText);
        listPane.add( label );
        listPane.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
        JScrollPane listScroller = new JScrollPane();
        listScroller.setPreferredSize(new Dimension(200, 100));
        listScroller.setViewportView(regExTable);
        listPane.add( listScroller );
        listPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout( new BoxLayout( buttonPane, BoxLayout.LINE_AXIS ) );
        buttonPane.setBorder( BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );
        buttonPane.add( Box.createHorizontalGlue() );
        buttonPane.add( cancelButton );
        buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
        buttonPane.add( setButton );

        // Create the Dialog.
        Container contentPane = getContentPane();
        contentPane.add( listPane, BorderLayout.CENTER );
        contentPane.add( buttonPane, BorderLayout.PAGE_END );

        pack();
        this.setLocationRelativeTo(locationComp);
    }



    /**
     * Catch the left mouse button double click and have it set the value in the Regular Expression Chooser Dialog
     */
    class DoubleClickRegExMouseAdapter extends MouseAdapter{
    	/**
    	 * A double click counts only when the press falls strictly inside the selected row's
    	 * height, so clicks below the last row are ignored.
    	 */
    	public void mousePressed(MouseEvent e){
    		if(e.getClickCount() == 2){
    			Point p = e.getPoint();
    			// With nothing selected the row is -1 and getCellRect returns an empty rectangle,
    			// so the test fails.
    			int r = regExTable.getSelectedRow();
    			Rectangle rect = regExTable.getCellRect(r, 0, true);
        			if(p.y > rect.y && p.y < rect.y + rect.height){
        				value = (RegexDescription) regExTable.getModel().getValueAt(regExTable.getSelectedRow(),0);
                		dialog.setVisible(false);
        			}
    		}
    	}
    }


    public void actionPerformed( ActionEvent e ) {
       if ("Set".equals( e.getActionCommand() ) ) {
    	   
    	   /*
    	    * If no row is currently selected, then warn the user to make a selection or click
    	    * on the Cancel button.
    	    */
    	   if(regExTable.getSelectedRowCount() <= 0){
   				ErrorUtil.showWarning("<HTML><P>You must select a regular expression <P>from the list, or click \"Cancel\"");
   				return;
    	   }
    	   
           // Reads the RegexDescription object from column 0, not its display text.
           value = (RegexDescription) ((RegExTableModel)regExTable.getModel()).getValueAt(regExTable.getSelectedRow(),0);
       } else {
           // user didn't chose anything.
           value = new RegexDescription("","","");
       }
       // Hiding the modal dialog releases the setVisible call in showDialog.
       dialog.setVisible( false );
    }



    /**
     * Read-only model: cell writes are ignored and no cell can be edited.
     */
    class RegExTableModel extends DefaultTableModel{
		public RegExTableModel(Vector vData, Vector vColumnNames){
			super(vData, vColumnNames);
		}

		// invoked when a table cell is changed
	    public void setValueAt(Object value, int row, int col) {
	    	// do nothing at this time
	    }

        // override this method to make the cell uneditable
        public boolean isCellEditable(int row, int col) { return false; }

	}



    /**
     * Holds a label, an expression and a sample value; displayKey decides which one toString
     * shows.
     */
    public static class RegexDescription{
	   	private String regex;
	   	private String description;

	   	private String initialValue;
	   	private String displayKey;

	   	public static final String DESCRIPTION = "DESCRIPTION";
	   	public static final String REGEX = "REGEX";
	   	public static final String VALUE = "VALUE";
	       // value could contain things like a sample email address.

	   	public RegexDescription(String description, String regex, String value){
	   		this.description = description;
	           this.regex = regex;
	           this.initialValue = value;
	   	}

	    public RegexDescription(String description, String regex, String value, String displayKey)
	    {
	       this(description, regex, value);
	       this.displayKey = displayKey;
	    }

	   	public String getInitialValue(){
	   		return initialValue;
	   	}

	       public String getRegularExpression() {
	           return regex;
	       }

	       public String getDescription() {
	           return description;
	       }

	   	public String toString() {
                // REGEX or VALUE show that field; null or any other key shows the description.
                if (displayKey != null && displayKey.equals(REGEX))
                    return regex;
                else if (displayKey != null && displayKey.equals(VALUE))
                    return initialValue;
                else
                    return description;
	   	}

    }
}
