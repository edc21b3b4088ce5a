// Stand-in for JIDE Grids combo boxes: the date combo box of the "Ex" family; it behaves as
// DateComboBox.
package com.jidesoft.combobox;

public class DateExComboBox extends DateComboBox {
}
