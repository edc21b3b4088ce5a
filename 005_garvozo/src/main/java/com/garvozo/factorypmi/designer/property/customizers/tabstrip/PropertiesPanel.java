/*
 * Builds the property editor for a tab strip preview from combo boxes, spinners and buttons that
 * write into the shared strip through the inner forwarding model. Any combo or spinner change
 * calls updateAllValues, which pushes every control's current value to the strip. The buttons
 * instead rebuild the strip's tab dataset to add, remove or reorder a tab, then reselect a tab by
 * name. Tabs are identified by their NAME column, and each rebuilt dataset is filled column-major,
 * one array per attribute. Controls take their values from the strip before their listeners are
 * attached, so construction writes nothing back.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import com.google.common.collect.Lists;
import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.tabstrip.TabAttribute;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Displays buttons and options for setting up styles and properties of the tabstrip.
 */
public class PropertiesPanel extends JPanel implements ActionListener, ChangeListener {
  /**
   * Icons are resolved relative to PreviewPanel's package, which is this same package, under an
   * images folder.
   */
  private static final ImageIcon addIcon = new ImageIcon(PreviewPanel.class.getResource("images/plus.png"));
  private static final ImageIcon deleteIcon = new ImageIcon(PreviewPanel.class.getResource("images/trash.png"));
  private static final ImageIcon leftIcon = new ImageIcon(PreviewPanel.class.getResource("images/left.png"));
  private static final ImageIcon rightIcon = new ImageIcon(PreviewPanel.class.getResource("images/right.png"));
  private static final ImageIcon upIcon = new ImageIcon(PreviewPanel.class.getResource("images/up.png"));
  private static final ImageIcon downIcon = new ImageIcon(PreviewPanel.class.getResource("images/down.png"));

  private JComboBox orientationCombo;
  private JComboBox navigationCombo;
  private JComboBox sizeModeCombo;
  private JComboBox styleCombo;
  private JComboBox textAlignmentCombo;

  private JButton addButton;
  private JButton deleteButton;
  private JButton leftButton;
  private JButton rightButton;

  private JSpinner textOffsetField;
  private JSpinner textPaddingField;
  private JSpinner interTabSpaceField;
  private JSpinner roundingRadiusField;

  private PMITabStrip fauxTabStrip;
  /**
   * Inner forwarding object; every read and write of strip state in this class goes through it.
   */
  private PropertiesPanelStripModel tabStripModel;


  public PropertiesPanel(PMITabStrip fauxTabStrip) {
    setBorder(BorderFactory.createTitledBorder("Properties"));
    this.fauxTabStrip = fauxTabStrip;
    this.tabStripModel = new PropertiesPanelStripModel();
    initComponents();
    addComponents();
  }

  private void initComponents() {
    // Combo indices double as the strip's integer codes, so the item order must match them. For
    // orientation the codes are 0 top, 1 left, 2 bottom and 3 right, the same codes PreviewPanel
    // docks by.
    orientationCombo = new JComboBox(new String[]{"Top", "Left", "Bottom", "Right"});
    // Selecting before addActionListener keeps this initial selection from firing updateAllValues,
    // which would read controls not yet created.
    orientationCombo.setSelectedIndex(tabStripModel.getOrientation());
    orientationCombo.addActionListener(this);

    navigationCombo = new JComboBox(new String[]{"Disabled", "Swap Windows"});
    navigationCombo.setSelectedIndex(tabStripModel.getNavigationMode());
    navigationCombo.addActionListener(this);

    sizeModeCombo = new JComboBox(new String[]{"Automatic", "Individual"});
    sizeModeCombo.setSelectedIndex(tabStripModel.getSizeMode());
    sizeModeCombo.addActionListener(this);

    styleCombo = new JComboBox(new String[]{"Simple", "Fancy", "Folder"});
    styleCombo.setSelectedIndex(tabStripModel.getRenderer());
    styleCombo.addActionListener(this);

    addButton = new JButton("Add Tab", addIcon);
    addButton.setPreferredSize(new Dimension(24, 24));
    addButton.setMargin(new Insets(1, 1, 1, 1));
    addButton.addActionListener(this);
    deleteButton = new JButton("Remove Tab", deleteIcon);
    deleteButton.setPreferredSize(new Dimension(24, 24));
    deleteButton.setMargin(new Insets(1, 1, 1, 1));
    deleteButton.addActionListener(this);

    leftButton = new JButton();
    leftButton.setPreferredSize(new Dimension(24, 24));
    leftButton.setMargin(new Insets(1, 1, 1, 1));
    leftButton.addActionListener(this);

    rightButton = new JButton();
    rightButton.setPreferredSize(new Dimension(24, 24));
    rightButton.setMargin(new Insets(1, 1, 1, 1));
    rightButton.addActionListener(this);
    // Needs orientationCombo to already hold the strip's orientation, since the button labels
    // follow it.
    updateLeftRightButtons();


    textAlignmentCombo = new JComboBox(new String[]{"Center", "Left", "Right"});
    textAlignmentCombo.setSelectedIndex(tabStripModel.getTextAlignment());
    textAlignmentCombo.addActionListener(this);

    // The no-argument number model holds unbounded Integer values, which updateAllValues relies on
    // when it casts to Integer.
    textOffsetField = new JSpinner(new SpinnerNumberModel());
    textOffsetField.setValue(tabStripModel.getTextOffset());
    textOffsetField.addChangeListener(this);

    textPaddingField = new JSpinner(new SpinnerNumberModel());
    textPaddingField.setValue(tabStripModel.getTextPadding());
    textPaddingField.addChangeListener(this);


    interTabSpaceField = new JSpinner(new SpinnerNumberModel());
    interTabSpaceField.setValue(tabStripModel.getInterTabSpace());
    interTabSpaceField.addChangeListener(this);


    // Rounding radius is limited to 0 through 180 in steps of 1.
    roundingRadiusField = new JSpinner(new SpinnerNumberModel(0, 0, 180, 1));
    roundingRadiusField.setValue(tabStripModel.getRoundingRadius());
    roundingRadiusField.addChangeListener(this);

    // the offset only applies when the text is not centered (alignment 0)
    textOffsetField.setEnabled(tabStripModel.getTextAlignment() != 0);
  }

  private void addComponents() {
    // Columns are two 150-pixel fields edged and separated by 10-pixel gaps. Rows are 25 pixels
    // except the 10-pixel spacers at indices 8, 10 and 19. Constraints read column,row, or
    // column,row,endColumn,endRow for a span.
    double [][] size = new double[][]{{10, 150, 10, 150, 10}, {25, 25, 25, 25, 25, 25, 25, 25, 10, 25, 10, 25, 25, 25, 25, 25, 25, 25, 25, 10}};
    setLayout(new TableLayout(size));

    // Labels and combos in this group span columns 1 through 3, the full width including the
    // middle gap.
    add(new JLabel("Orientation"), "1,0,3,0");
    add(orientationCombo, "1,1,3,1");
    add(new JLabel("Navigation Mode"), "1,2,3,2");
    add(navigationCombo, "1,3,3,3");
    add(new JLabel("Size Mode"), "1,4,3,4");
    add(sizeModeCombo, "1,5,3,5");
    add(new JLabel("Style"), "1,6,3,6");
    add(styleCombo, "1,7,3,7");

    add(addButton, "1,9");
    add(deleteButton, "3,9");
    add(leftButton, "1,11");
    add(rightButton, "3,11");

    add(new JLabel("Text Alignment"), "1,13");
    add(textAlignmentCombo, "1,14");
    add(new JLabel("Text Offset"), "3,13");
    add(textOffsetField, "3,14");
    add(new JLabel("Text Padding"), "1,15");
    add(textPaddingField, "1,16");
    add(new JLabel("Intertab Space"), "3,15");
    add(interTabSpaceField, "3,16");
    add(new JLabel("Rounding Radius"), "1,17");
    add(roundingRadiusField, "1,18");


  }

  /**
   * Changes only the buttons' text and icons; the direction flag they pass is fixed, false for
   * left or up and true for right or down.
   */
  private void updateLeftRightButtons() {
    // vertical orientations (3 = right, 1 = left) move tabs up and down
    if (orientationCombo.getSelectedIndex() == 3 || orientationCombo.getSelectedIndex() == 1) {
      leftButton.setText("Move Up");
      leftButton.setIcon(upIcon);
      rightButton.setText("Move Down");
      rightButton.setIcon(downIcon);
    } else {
      leftButton.setText("Move Left");
      leftButton.setIcon(leftIcon);
      rightButton.setText("Move Right");
      rightButton.setIcon(rightIcon);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Every combo, orientation included, ends in a full updateAllValues push; an orientation
    // change also relabels the move buttons first.
    if (e.getSource() instanceof JComboBox) {
      JComboBox sourceComboBox = (JComboBox) e.getSource();

      if (sourceComboBox == orientationCombo) {
        updateLeftRightButtons();
      }

      updateAllValues();
    }

    // Buttons edit only the tab dataset and do not call updateAllValues.
    if (e.getSource() instanceof JButton) {
      JButton sourceButton = (JButton) e.getSource();

      if (sourceButton == addButton) {
        addDefaultTab();
      }

      if (sourceButton == deleteButton) {
        removeSelectedTab();
      }

      if (sourceButton == leftButton) {
        moveSelectedTab(false);
      }

      if (sourceButton == rightButton) {
        moveSelectedTab(true);
      }
    }
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    updateAllValues();
  }


  /**
   * Adds a new tab.  Adds it after the selected tab, and takes all the attributes (except Name, Display Name)
   * from the selected tab.  If no tab is selected, the new tab gets default attributes and is added at the end.
   */
  private void addDefaultTab() {
    // Tabs are matched by comparing NAME against the strip's selected tab name.
    String selectedTabName = tabStripModel.getSelectedTab();
    Dataset oldTabData = tabStripModel.getTabData();

    TabAttribute[] attributes = TabAttribute.values();
    List<List<Object>> rowData = new ArrayList<List<Object>>();
    List<Object> newRow = new ArrayList<Object>();
    // With tabs Tab 1 and Tab 2, the new name is Tab 3.
    String newName = getSafeName(oldTabData);
    boolean addedNewRow = false;
    // With tabs Tab 1 and Tab 2 and Tab 1 selected, the rows come out Tab 1, Tab 3, Tab 2. Tab 3
    // copies every attribute of Tab 1 except the two name columns.
    for (int row=0; row<oldTabData.getRowCount(); row++) {
      String name = TabAttribute.NAME.getString(row, oldTabData);
      List<Object> oldRow = new ArrayList<Object>();
      for (TabAttribute attr : attributes) {
        oldRow.add(attr.getObject(row, oldTabData));
        // newRow is filled while the selected row is being copied, so it can be inserted right
        // after that row on the same pass.
        if (name.equals(selectedTabName)) {
          if (attr == TabAttribute.NAME || attr == TabAttribute.DISPLAY_NAME) {
            newRow.add(newName);
          } else {
            newRow.add(attr.getObject(row, oldTabData));
          }
        }
      }
      rowData.add(oldRow);
      // Without addedNewRow, the non-empty newRow would be appended again after every later row.
      if (newRow.size() > 0 && !addedNewRow) {
        rowData.add(newRow);
        addedNewRow = true;
      }
    }
    // An empty newRow means no row matched the selected name, an empty dataset included, so a
    // default tab is appended last.
    if (newRow.size()==0) {
      for (TabAttribute attr : attributes) {
        if (attr == TabAttribute.NAME || attr == TabAttribute.DISPLAY_NAME) {
          newRow.add(newName);
        } else {
          newRow.add(attr.getDefault());
        }
      }
      rowData.add(newRow);
    }

    List<String> columnNames = new ArrayList<String>();
    List<Class<?>> columnTypes = new ArrayList<Class<?>>();
    for (TabAttribute attr : attributes) {
      // Columns are rebuilt from TabAttribute.values(), so the new dataset has one column per
      // attribute in that order, whatever the old column layout was.
      columnNames.add(attr.toString());
      columnTypes.add(attr.getType());
    }

    // Indexed as data[col][row], one inner array per column.
    Object[][] data = new Object[attributes.length][rowData.size()];
    for (int row=0; row<rowData.size(); row++) {
      for (int col=0; col<attributes.length; col++) {
        data[col][row] = rowData.get(row).get(col);
      }
    }
    Dataset tabData = new BasicDataset(columnNames, columnTypes, data);
    tabStripModel.setTabData(tabData);
    // Makes the newly added tab the selected one.
    tabStripModel.setSelectedTab(newName);
    tabStripModel.revalidate();
    tabStripModel.repaint();
  }

  /**
   * Moves the selected tab 'up' one spot in the order (by default).  if __right__ is set to true, moves the tab down.
   */
  private void moveSelectedTab(boolean right) {
    // Like adding, this builds a full copy of the dataset and replaces it with a single setTabData
    // call.
    String selectedTabName = tabStripModel.getSelectedTab();
    Dataset oldTabData = tabStripModel.getTabData();

    TabAttribute[] attributes = TabAttribute.values();
    List<List<Object>> rowData = new ArrayList<List<Object>>();
    // Fewer than two tabs leaves nothing to swap with.
    if (oldTabData.getRowCount() < 2) {
      return;
    }

    int currentIdx = -1;
    for (int row=0; row<oldTabData.getRowCount(); row++) {
      String name = TabAttribute.NAME.getString(row, oldTabData);
      if (name.equals(selectedTabName)) {
        // save this index
        currentIdx = row;
        // if we're moving left, and it's the first row, then this tab is already at the 'left'
        if (!right && row == 0) {
          return;
        }
        // if we're moving right, and it's the last row, then this tab's already at the 'right'
        if (right && row + 1 >= oldTabData.getRowCount()) {
          return;
        }
        // we've found what we need
        break;
      }
    }
    // the selected tab was not found
    if (currentIdx == -1) {
      return;
    }

    // now do the actual moving;
    for (int row=0; row<oldTabData.getRowCount(); row++) {
      // if we're moving right, skip the one just to the right of where we are (it's added together with the selected one)
      if (right && row - 1 == currentIdx) {
        continue;
      }
      // if we're moving left, skip the one just to the left of where we are (it's added together with the selected one)
      if (!right && row + 1 == currentIdx) {
        continue;
      }
      // we either do shuffling
      if (row == currentIdx) {
        // Take rows A, B, C with B selected. Moving right emits A, then C and B together, then
        // skips C, giving A, C, B. Moving left skips A, emits B and A together, then C, giving B,
        // A, C.
        List<Object> oldRow = new ArrayList<Object>();
        List<Object> oldRow2 = new ArrayList<Object>();
        for (TabAttribute attr : attributes) {
          oldRow.add(attr.getObject(row, oldTabData));
          // The index row ± 1 stays inside the dataset because the search above already returned
          // at the first row for left and the last row for right.
          oldRow2.add(attr.getObject(row + (right ? 1 : -1), oldTabData));
        }
        if (right) {
          rowData.add(oldRow2);
          rowData.add(oldRow);
        } else {
          rowData.add(oldRow);
          rowData.add(oldRow2);
        }
      // or we just save the data directly back off
      } else {
        List<Object> oldRow = new ArrayList<Object>();
        for (TabAttribute attr : attributes) {
          oldRow.add(attr.getObject(row, oldTabData));
        }
          rowData.add(oldRow);
      }
    }

    List<String> columnNames = new ArrayList<String>();
    List<Class<?>> columnTypes = new ArrayList<Class<?>>();
    for (TabAttribute attr : attributes) {
      columnNames.add(attr.toString());
      columnTypes.add(attr.getType());
    }

    Object[][] data = new Object[attributes.length][rowData.size()];
    for (int row=0; row<rowData.size(); row++) {
      for (int col=0; col<attributes.length; col++) {
        data[col][row] = rowData.get(row).get(col);
      }
    }
    Dataset tabData = new BasicDataset(columnNames, columnTypes, data);
    tabStripModel.setTabData(tabData);
    // Reselecting by the same name keeps the moved tab selected at its new position.
    tabStripModel.setSelectedTab(selectedTabName);
    tabStripModel.revalidate();
    tabStripModel.repaint();
  }


  /**
   * Returns a 'safe' name for a new tab, one that no existing tab uses yet.
   */
  private String getSafeName(Dataset oldTabData) {
    // Tries Tab 1, Tab 2 and so on until a number matches no NAME. With names Tab 2 and Tab 1, the
    // passes reject Tab 1, then Tab 2, and return Tab 3. The loop ends because each failing pass
    // bumps the number, and only finitely many rows can block a name.
    int safeNumber = 1;
    boolean found = false;
    String possibleName = "";
    while (!found) {
      possibleName = "Tab " + safeNumber;
      found = true;
      for (int row=0; row<oldTabData.getRowCount(); row++) {
        // The comparison is exact and case-sensitive, so a tab named tab 1 does not block Tab 1.
        if (TabAttribute.NAME.getString(row, oldTabData).equals(possibleName)) {
          safeNumber++;
          found = false;
        }
      }
    }

    return possibleName;
  }

  /**
   * Removes the currently selected tab, and selects the one before it (or the first tab).
   */
  @SuppressWarnings("unchecked")
  private void removeSelectedTab() {
    String selectedTabName = tabStripModel.getSelectedTab();
    Dataset oldTabData = tabStripModel.getTabData();
    // At least one tab must remain, so a strip with zero or one tab is left unchanged.
    if (oldTabData.getRowCount() <= 1) {  // one tab at minimum!
      return;
    }
    int rowWithSelectedTab = -1;
    for (int row=0; row<oldTabData.getRowCount(); row++) {
      if (TabAttribute.NAME.getString(row, oldTabData).equals(selectedTabName)) {
        rowWithSelectedTab = row;
        break;
      }
    }
    if (rowWithSelectedTab == -1) { // the selected tab was not found
      return;
    }

    // Unlike add and move, removal keeps the dataset's existing column names and types and drops
    // only one row.
    List<String> columnNames = Lists.newArrayList(oldTabData.getColumnNames());
    List<Class<?>> columnTypes = Lists.newArrayList(oldTabData.getColumnTypes());
    Object[][] rowData = new Object[columnNames.size()][oldTabData.getRowCount()-1];
    // Rows before the removed one keep their index, and rows after it shift down by one. For
    // example, removing index 1 of four rows copies rows 0, 2 and 3 to 0, 1 and 2.
    for (int row=0; row<rowWithSelectedTab; row++) {
      for (int col=0; col<columnNames.size(); col++) {
        rowData[col][row] = oldTabData.getValueAt(row, col);
      }
    }
    for (int row=rowWithSelectedTab+1; row<oldTabData.getRowCount(); row++) {
      for (int col=0; col<columnNames.size(); col++) {
        rowData[col][row-1] = oldTabData.getValueAt(row, col);
      }
    }


    Dataset newTabData = new BasicDataset(columnNames, columnTypes, rowData);
    tabStripModel.setTabData(newTabData);
    // Selects the tab just before the removed position, or the first tab if the first was removed.
    // Removing index 2 selects the tab now at index 1.
    String selectedTab = newTabData.getRowCount() == 0 ? "" :
            TabAttribute.NAME.getString(rowWithSelectedTab>0?rowWithSelectedTab-1 : 0, newTabData);
    tabStripModel.setSelectedTab(selectedTab);
  }


  /**
   * Sets all the magic values back into the viewing tabstrip.
   */
  private void updateAllValues() {
    // All nine values are written on every change, so the strip ends up matching every control,
    // not just the one that fired.
    tabStripModel.setOrientation(orientationCombo.getSelectedIndex());
    tabStripModel.setNavigationMode(navigationCombo.getSelectedIndex());
    tabStripModel.setRenderer(styleCombo.getSelectedIndex());
    tabStripModel.setSizeMode(sizeModeCombo.getSelectedIndex());
    tabStripModel.setTextAlignment(textAlignmentCombo.getSelectedIndex());
    tabStripModel.setTextOffset((Integer)textOffsetField.getValue());
    tabStripModel.setTextPadding((Integer)textPaddingField.getValue());
    tabStripModel.setInterTabSpace((Integer)interTabSpaceField.getValue());
    tabStripModel.setRoundingRadius((Integer) roundingRadiusField.getValue());

    // Reapplied after each change so that the offset spinner's enabled state follows the alignment
    // combo.
    textOffsetField.setEnabled(tabStripModel.getTextAlignment() != 0);
  }

  /**
   * Thin model class that forwards to the faux tabstrip.
   */
  private class PropertiesPanelStripModel {
    public void repaint() {
      fauxTabStrip.repaint();
    }

    public void revalidate() {
      fauxTabStrip.revalidate();
    }

    public String getSelectedTab() {
      return fauxTabStrip.getSelectedTab();
    }

    /**
     * The setters for selected tab, tab data and orientation run with the strip's observable flag
     * switched off and then back on. The style and spacing setters call the strip directly.
     */
    public void setSelectedTab(String newName) {
      fauxTabStrip.setObservable(false);
      fauxTabStrip.setSelectedTab(newName);
      fauxTabStrip.setObservable(true);
    }

    public Dataset getTabData() {
      return fauxTabStrip.getTabData();
    }

    public void setTabData(Dataset tabData) {
      fauxTabStrip.setObservable(false);
      fauxTabStrip.setTabData(tabData);
      fauxTabStrip.setObservable(true);
    }

    public int getOrientation() {
      return fauxTabStrip.getOrientation();
    }

    public void setOrientation(int selectedIndex) {
      fauxTabStrip.setObservable(false);
      fauxTabStrip.setOrientation(selectedIndex);
      fauxTabStrip.setObservable(true);
    }

    public int getNavigationMode() {
      return fauxTabStrip.getNavigationMode();
    }

    public void setNavigationMode(int selectedIndex) {
      fauxTabStrip.setNavigationMode(selectedIndex);
    }

    public int getSizeMode() {
      return fauxTabStrip.getSizeMode();
    }

    public void setSizeMode(int selectedIndex) {
      fauxTabStrip.setSizeMode(selectedIndex);
    }

    public int getRenderer() {
      return fauxTabStrip.getRenderer();
    }

    public void setRenderer(int selectedIndex) {
      fauxTabStrip.setRenderer(selectedIndex);
    }

    public int getTextAlignment() {
      return fauxTabStrip.getTextAlignment();
    }

    public void setTextAlignment(int selectedIndex) {
      fauxTabStrip.setTextAlignment(selectedIndex);
    }

    public int getTextOffset() {
      return fauxTabStrip.getTextOffset();
    }

    public void setTextOffset(int selectedIndex) {
      fauxTabStrip.setTextOffset(selectedIndex);
    }

    /**
     * The padding, spacing and radius getters return Object, which is passed straight into the
     * spinners' setValue.
     */
    public Object getTextPadding() {
      return fauxTabStrip.getTextPadding();
    }

    public void setTextPadding(Integer value) {
      fauxTabStrip.setTextPadding(value);
    }

    public Object getInterTabSpace() {
      return fauxTabStrip.getInterTabSpace();
    }

    public void setInterTabSpace(Integer value) {
      fauxTabStrip.setInterTabSpace(value);
    }

    public Object getRoundingRadius() {
      return fauxTabStrip.getRoundingRadius();
    }

    public void setRoundingRadius(Integer value) {
      fauxTabStrip.setRoundingRadius(value);
    }
  }
}
