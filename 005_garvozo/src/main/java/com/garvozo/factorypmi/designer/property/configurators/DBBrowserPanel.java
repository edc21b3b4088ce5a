/*
 * Builds a designer panel for choosing a database table, its columns, key columns with their
 * values and sort columns, and turns that choice into a SELECT query and, when exactly one column
 * is chosen, an UPDATE query. The tree on the left drives the other two parts. Tree changes
 * rebuild the key boxes and reload the table. Table selection changes copy the selected row's key
 * values into the key boxes. Any table or key-box change rebuilds both queries and fires a
 * "queries" property change. The static generateQueries holds all the query text logic and works
 * without a panel.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.interchange.DBBrowseBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.eventhandling.PropertyDialog;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.TypeUtilities;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class DBBrowserPanel extends JPanel implements PropertyChangeListener {
   public static final String NONE = "[None]";
  
   DBBrowseTree treePanel;
   DBBrowseTable tablePanel;
   KeyPanel keyPanel;
  
   /**
    * Text placed after "SET col =" in the generated UPDATE. It is inserted verbatim by
    * generateQueries and set only in the constructor.
    */
   String updateValue;
  
   /**
    * Cached selection state. getConfig refreshes it from the child panels and setSelection writes
    * it directly, so the getters below return whatever the last of those two calls stored.
    */
   String dsn;
   String tableName;
   String[] selectedCols;
   String[] keyCols;
   String[] orderCols;
   String[] keyVals;
  
   /**
    * Results of the last updateQuery run; both stay null until a table selection or key edit has
    * triggered one.
    */
   String selectQuery;
   String updateQuery;
  
   VisionDesignerImpl fpmi;

   /**
    * multiSelect goes to both the tree and the table; relativePaths goes to the key panel and its
    * property dialog.
    */
   public DBBrowserPanel(VisionDesignerImpl fpmi, String updateValue, boolean multiSelect, boolean relativePaths) {
      super();
      this.fpmi = fpmi;
      this.updateValue = updateValue;
     
      initComponents(multiSelect, relativePaths);
   }

   protected void initComponents(boolean multiSelect, boolean relativePaths) {
      // The table is built first because the tree receives it as a constructor argument.
      tablePanel = new DBBrowseTable(this,multiSelect);

      treePanel = new DBBrowseTree(this,fpmi.getDesignerContext(),multiSelect,tablePanel);
     
      JSplitPane tableTreeSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      tableTreeSplit.setLeftComponent(treePanel);
      tableTreeSplit.setRightComponent(tablePanel);
      tableTreeSplit.setDividerLocation(240);

      // The key panel's property dialog is bound to whichever container the workspace has selected
      // at construction time.
      keyPanel = new KeyPanel(fpmi,fpmi.getWorkspace().getSelectedContainer(),relativePaths);
      JScrollPane keyScroller = new JScrollPane(keyPanel);
      keyScroller.setBorder(null);
      // Giving the viewport the key panel's colour means any viewport area the flow layout leaves
      // uncovered looks the same as the panel.
      keyScroller.getViewport().setBackground(keyPanel.getBackground());
     
      // Two columns, a fixed 2px gutter and a growing fill column, and four rows: header,
      // tree/table split (the growing row), header, and key area with a 45px minimum height. The
      // headers span both columns and the content sits in column 1.
      setLayout(new MigLayout("ins 0","[2px!][grow,fill]","[][grow][][45px:pref:n]"));
      add(new HeaderLabel("Browse Database"), "cell 0 0 2 1");
      add(tableTreeSplit,"cell 1 1");
      add(new HeaderLabel("Key Columns"),"cell 0 2 2 1");
      add(keyScroller,"cell 1 3");
     
      // Listeners are attached last, so propertyChange never runs before all three child panels
      // exist.
      addListeners();
   }
  
   private void addListeners() {
      treePanel.addPropertyChangeListener("tree.changed", this);
      tablePanel.addPropertyChangeListener("table.selection.changed", this);
      keyPanel.addPropertyChangeListener(KeyPanel.KEYVAL_CHANGE_PROPERTY, this);
   }

   /**
    * The source stored by the key panel is captured only by key boxes created afterwards, so call
    * this before setSelection or a tree change builds the boxes.
    */
   public void displayed(BindingRoot root, Component source) {
      treePanel.displayed();
      keyPanel.displayed(root,source);
   }
  
   public void clearSelection() {
      treePanel.clearSelection();
   }
  
   /**
    * Disabling also clears the tree selection. Only the tree and the table are toggled; the key
    * panel is left as it is.
    */
   @Override
   public void setEnabled(boolean enabled) {
      if (enabled == false) {
         clearSelection();
      }
      treePanel.setEnabled(enabled);
      tablePanel.setEnabled(enabled);

   }
     
   /**
    * Routes events by their source panel. Note that a tree change does not rebuild the queries
    * itself; only table selection changes and key-box edits do.
    */
   public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() == treePanel) {
         String[] keyCols = treePanel.getKeyColumns();
         keyPanel.setKeyColumns(keyCols);
         tablePanel.setTableParams(treePanel.getSelectedDSN(),
                                   treePanel.getSelectedDSNType(),
                                   treePanel.getSelectedTableName(),
                                   true);
         // These are pushed after setTableParams has switched the table, so they apply to the
         // newly chosen table.
         tablePanel.setKeyColumns(keyCols);
         tablePanel.setSelectedColumns(treePanel.getSelectedColumns());
      }
      else if (evt.getSource() == tablePanel) {
         // if a column had been selected
         String[] selCols = tablePanel.getSelectedColumns();
         String[] keyCols = treePanel.getKeyColumns();
         // With no selected rows every key box is emptied; otherwise each box takes the table's
         // value for that key column. setKeyValue suppresses the key panel's document events, so
         // these writes do not start extra rebuilds and updateQuery runs once below.
         if (keyCols != null) {
            for (int k=0; k<keyCols.length; k++) {
               // clear key val if col deselected
               if (selCols==null || selCols.length==0) {
                  keyPanel.setKeyValue(keyCols[k], null);
               }
               else {
                  keyPanel.setKeyValue(keyCols[k],tablePanel.getKeyValue(keyCols[k]));
               }
            }
         }
         updateQuery();
      }
      else if (evt.getSource() == keyPanel) {
         updateQuery();

      }
   }
  
   /**
    * The old value is null, so firePropertyChange always delivers the event even though the new
    * value never changes.
    */
   private synchronized void updateQuery() {
      DBBrowseBindingConfig config = getConfig();

      // Key values that are {path} strings are resolved against the workspace's currently selected
      // container.
      String[] queries = generateQueries(config, fpmi.getWorkspace().getSelectedContainer(), updateValue);
      selectQuery = queries[0];
      updateQuery = queries[1];
   
      firePropertyChange("queries", null, "queries changed");
   }

   /**
    * Refreshes the cached fields from the tree, table and key panel and wraps them in a config.
    * keyVals is rebuilt, one entry per key column in the same order, only when a DSN, a table and
    * at least one key column are present.
    */
   public DBBrowseBindingConfig getConfig() {
      dsn = treePanel.getSelectedDSN();
      tableName = treePanel.getSelectedTableName();
      keyCols = treePanel.getKeyColumns();
      selectedCols = tablePanel.getSelectedColumns();
      orderCols = treePanel.getOrderColumns();

      if (dsn != null &&
          tableName != null &&
          !empty(keyCols)) {

         keyVals = new String[keyCols.length];

         for (int k=0; k< keyCols.length; k++) {
            String value = keyPanel.getKeyValue(keyCols[k]);
            keyVals[k] = value;
         }
      }

      DBBrowseBindingConfig config = new DBBrowseBindingConfig(dsn, tableName, keyCols, keyVals, selectedCols, orderCols);
      return config;
   }

   /**
    * Restores a saved selection into the cache, the tree and the key boxes. Key values are applied
    * only when there are at least as many as key columns, and extra values are ignored. The
    * queries are not regenerated here.
    */
   public void setSelection(String dsn, String strTable, String[] selectedCols, String[] keyCols, String[] keyValues, String[] orderCols) {
      this.dsn = dsn;
      this.tableName = strTable;
      this.selectedCols = selectedCols;
      this.keyCols = keyCols;
      this.keyVals = keyValues;
     
      this.orderCols = orderCols;
   
      treePanel.setSelection(dsn, strTable, keyCols, keyValues, selectedCols, orderCols);
      keyPanel.setKeyColumns(keyCols);

      if (keyCols!=null && keyValues!= null && keyValues.length >= keyCols.length) {
         for (int i=0; i<keyCols.length; i++) {
            keyPanel.setKeyValue(keyCols[i], keyValues[i]);
         }
      }
   }

   public String getDsn() {
      return dsn;
   }

   public String getTableName() {
      return tableName;
   }

   public String getSelectQuery() {
      return selectQuery;
   }

   public String getUpdateQuery() {
      return updateQuery;
   }

   public String[] getSelectedColumns() {
      return selectedCols;
   }

   public String[] getOrderColumns() {
      return orderCols;
   }

   public String[] getKeyColumns() {
      return keyCols;
   }

   public String[] getKeyValues() {
      return keyVals;
   }
  
   private static boolean empty(String[] arr){
      return arr == null || arr.length == 0;
   }


   /**
    * Returns [select, update]. Both entries stay null when the DSN or table is null. Example:
    * selected [Name], table T, key ID with value 5, order [^Date] and updateValue V give "SELECT
    * Name FROM T WHERE ID = 5 ORDER BY Date DESC" and "UPDATE T SET Name = V WHERE ID = 5".
    */
   public static String[] generateQueries(DBBrowseBindingConfig config, BindingRoot window, String updateValue) throws IllegalArgumentException {
      String dsn = config.database;
      String tableName = config.tableName;
      String[] keyCols = config.keyColumns;
      String[] keyVals = config.keyValues;
      String[] selectedCols = config.selectColumns;
      String[] orderCols = config.orderColumns;
  
      String[] ret = new String[2];
      if (dsn != null && tableName != null) {
         StringBuilder selQ = new StringBuilder();
         StringBuilder updQ = new StringBuilder();
        
         boolean upd = true;
         // With no selected columns all columns are read and no UPDATE is produced, because there
         // is no single SET target.
         if (empty(selectedCols)) {
            selQ.append("SELECT * ");
            upd = false;
         }
         else {
            selQ.append("SELECT ");

            // Each column is followed by a space, and all but the last also by a comma, so [A,B]
            // gives "SELECT A, B FROM ...".
            for (int i=0; i<selectedCols.length; i++) {
               selQ.append(selectedCols[i]);
               if (i<selectedCols.length-1) {
                  selQ.append(",");
               }
               selQ.append(" ");
            }
            
            // An UPDATE is possible only with exactly one selected column; two or more columns
            // switch it off.
            if (selectedCols.length == 1){
               updQ.append("UPDATE ");
               updQ.append(tableName);
               updQ.append(" SET ");
               updQ.append(selectedCols[0]);
               updQ.append(" = ");
               updQ.append(updateValue);
            }
            else {
               upd = false;
            }
         }
     
         selQ.append("FROM ");
         selQ.append(tableName);
  
         if (!empty(keyCols)) {
            StringBuilder where = new StringBuilder();
            where.append(" WHERE ");
            
            // Every key column needs a value at the same index. A count mismatch aborts with
            // IllegalArgumentException instead of producing a partial WHERE clause.
            if (keyVals == null || keyCols.length != keyVals.length) {
               throw new IllegalArgumentException("Found " + keyCols.length + " key columns, but only " +
                                                  (keyVals == null ? 0 : keyVals.length) + " key values.");
            }

            for (int k=0; k < keyCols.length; k++) {
               String value = keyVals[k];

               where.append(keyCols[k]);
               where.append(" = ");
               
               // Values that coerce to Double are written bare. Other values are quoted, except a
               // {path} value whose resolved property type is numeric. For example, 42 gives ID =
               // 42 and abc gives ID = 'abc'.
               boolean useQuotes = true;
               
               // try to see if this string is a number
               try {
                  TypeUtilities.coerce(value, Double.class);
                  useQuotes = false;
               }
               catch(Exception ingored){
                  if (value.startsWith("{") && value.endsWith("}")){
                     try {
	                     // The brace path is resolved relative to the window argument. Its
	                     // property type, not its current value, decides the quoting.
	                     PropertyNode node  = BindUtilities.getPropertyNodeForPath( window, value, true );
	                     Class type = node.getType();
	                     useQuotes = !TypeUtilities.isProperNumber(type);
                     }
                     catch (RuntimeException e){
                        // path could not be resolved; keep the quotes
                     }
                  }
               }
               
               if (useQuotes){
                  where.append("'");
               }
               
               where.append(value);
               
               if (useQuotes){
                  where.append("'");
               }
               
               if (k<keyCols.length-1) {
                  where.append(" AND ");
               }
            }
            
            selQ.append(where); 
            
            // The UPDATE shares the exact WHERE text of the SELECT, so both address the same rows.
            if (upd) {
               updQ.append(where);
            }
         }
  
         if (!empty(orderCols)) {
            selQ.append(" ORDER BY ");

            for (int i=0; i<orderCols.length; i++) {
               String col = orderCols[i];

               // A leading ^ marks a descending column and is stripped, so [^Date, Name] gives
               // "ORDER BY Date DESC, Name ASC".
               if (col.startsWith("^")) {
                  selQ.append(col.substring(1));
                  selQ.append(" DESC");
               }
               else {
                  selQ.append(col);
                  selQ.append(" ASC");

               }
               if (i < orderCols.length-1) {
                  selQ.append(", ");
               }
            }
         }

         ret[0] = selQ.toString();
        
         // Once a table is chosen, an empty string rather than null signals that no UPDATE could
         // be built.
         if (upd) {
            ret[1] = updQ.toString();
         }
         else{
            ret[1] = "";
         }
      }
     
      return ret;
   }

   /**
    * Shows one labelled text box per key column, with AND labels between them. It reports user
    * edits in the boxes as key.value.changed events but stays silent for values written through
    * setKeyValue.
    */
   private static class KeyPanel extends JPanel implements Scrollable,DocumentListener {
     
      public static String KEYVAL_CHANGE_PROPERTY = "key.value.changed";
      /**
       * This flag is raised around programmatic writes so the document listener does not report
       * them as user edits.
       */
      boolean ignoreDocumentChanges = false;
      boolean relativePaths;
      PropertyDialog propDialog;
      Component source;
     
      /**
       * Key column names in box order; the index of a name locates its box among the child
       * components.
       */
      List<String> keyCols = null;

      KeyPanel(VisionDesignerImpl fpmi, BindingRoot window, boolean relativePaths) {
         super(new FlowLayout(FlowLayout.LEFT,10,2));
        
         this.relativePaths = relativePaths;
        
         propDialog = new PropertyDialog(fpmi,this,window,!relativePaths);
      }
     
      public void displayed(BindingRoot root, Component source) {
         propDialog.setBindingRoot(root);
         this.source = source;
      }
     

      /**
       * Replaces all boxes and discards any values typed so far. Each new box gets the source last
       * set by displayed. For example, [A,B,C] yields box A, AND, box B, AND, box C.
       */
      public void setKeyColumns(String[] keyCols) {

         this.removeAll();
        
         if (keyCols== null) {
            this.keyCols = null;
         }
         else {
            this.keyCols = Arrays.asList(keyCols);
           
            if (keyCols!=null && keyCols.length>0) {
               for (int i=0; i<keyCols.length; i++) {
                  this.add(
                     new KeySelectionBox(
                        keyCols[i],
                        this,
                        propDialog,
                        source,
                        relativePaths)
                  );
                 
                  if (i<keyCols.length-1) {
                     this.add(new JLabel("AND"));
                  }
               }
            }
         }
        
         this.revalidate();
         this.repaint();
      }

      /**
       * The flag is cleared after the write, so later typing in the box still fires events.
       */
      public void setKeyValue(String key, Object value) {
         ignoreDocumentChanges = true;
        
         KeySelectionBox box = getBoxFor(key);
         box.setValue(value);
        
         ignoreDocumentChanges = false;
      }
     
      public String getKeyValue(String keyName) {
         KeySelectionBox box = getBoxFor(keyName);
         return box == null ? null : box.getValue();
      }
     
      /**
       * Boxes sit at even component indexes because an AND label follows every box except the
       * last, so key k is component 2k; the third key, for instance, is component 4. Returns null
       * when the key is unknown or no columns are set.
       */
      private KeySelectionBox getBoxFor(String key) {
        
         // account for AND labels interspersed
         if (keyCols != null && keyCols.contains(key)) {
            return (KeySelectionBox)getComponent(keyCols.indexOf(key)*2);
         }
         return null;
      }

      /**
       * The fixed old value 0 and new value 1 differ, so every user insert or removal reaches
       * DBBrowserPanel.
       */
      public void insertUpdate(DocumentEvent e) {
         if (!ignoreDocumentChanges) {
            firePropertyChange(KEYVAL_CHANGE_PROPERTY, 0, 1);
         }
      }

      public void removeUpdate(DocumentEvent e) {
         if (!ignoreDocumentChanges) {
            firePropertyChange(KEYVAL_CHANGE_PROPERTY, 0, 1);
         }
      }

      public void changedUpdate(DocumentEvent e) {
         // attribute changes don't affect the key value
      }

      /**
       * One key row item: a bold "name =" label, a text field sized to its text, and a button that
       * opens the property dialog and puts the chosen path into the field.
       */
      private static class KeySelectionBox extends JPanel {
      
         JTextField valueField;
         JLabel label;
         JButton button;
        
         String keyName;
        
         PropertyDialog propDialog;

         public KeySelectionBox(String keyName, DocumentListener listener, PropertyDialog propDialog, Component source, boolean relativePaths) {
            super(new FlowLayout(FlowLayout.CENTER,2,1));
            this.keyName = keyName;
            valueField = new JTextField() {
               // Preferred width follows the text: 10px plus the text width plus the left and
               // right insets. If 10 plus the text width is under 15, the width is 15 with no
               // insets added. For example, a 40px text with insets of 2 and 2 gives 54.
               public Dimension getPreferredSize() {
                  Dimension size = super.getPreferredSize();

                  String text = getText();
                  int width = 10;
                  if (text!=null) {
                     FontMetrics fm = this.getFontMetrics(this.getFont());
                     width += fm.stringWidth(text);
                  }
                 
                  Insets insets = getInsets();
                  size.width = width<15 ? 15 : width+insets.left+insets.right;

                  return size;
               }
            };
           
            label = new JLabel(" " + keyName + " =");
            label.setFont(label.getFont().deriveFont(Font.BOLD));
           
            button = new JideButton(
               new AbstractAction("",VectorIcons.get("property")) {
                  public void actionPerformed(ActionEvent e) {
                     // A null path leaves the field unchanged. A chosen path is set as text, which
                     // fires document events and so rebuilds the queries.
                     String path =propDialog.getPropertyPath(source,valueField.getText(),relativePaths);
                  
                     if (path!=null) {
                        valueField.setText(path);
                     }
                  }
               }
            );
           
            this.add(label);
            this.add(valueField);
            this.add(button);
                       
            // The shared listener reports value changes upward. The second listener only re-lays
            // out the box so the text-based preferred width is re-read.
            valueField.getDocument().addDocumentListener(listener);


            valueField.getDocument().addDocumentListener( new DocumentListener() {
               public void insertUpdate(DocumentEvent e) {
                  KeySelectionBox.this.revalidate();
               }

               public void removeUpdate(DocumentEvent e) {
                  KeySelectionBox.this.revalidate();

               }

               public void changedUpdate(DocumentEvent e) {
               }
            });
         }
        
         public void setValue(Object value) {
            // A null value becomes an empty field; any other value is coerced to a String. The
            // column count is then set to the text length.
            String str = value == null ? "" : (String)TypeUtilities.coerce(value,String.class);
            valueField.setText(str);
            valueField.setColumns(str.length());
         }
        
         public String getValue() {
            return valueField.getText();
         }
      }

      /**
       * The viewport prefers 200x75. The width does not track the viewport, so long key rows
       * scroll horizontally, while the height always fits the viewport.
       */
      public Dimension getPreferredScrollableViewportSize() {
         return new Dimension(200,75);
      }

      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 1;
      }

      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
         return 10;
      }

      public boolean getScrollableTracksViewportWidth() {
         return false;
      }

      public boolean getScrollableTracksViewportHeight() {
         return true;
      }
   }
}
