// Stand-in for Synthetica add-ons: the add-on combo box UI, here the basic Swing combo box UI.
package de.javasoft.syntheticaaddons.ui;

import javax.swing.plaf.basic.BasicComboBoxUI;

public class SyntheticaComboBoxUI extends BasicComboBoxUI {
}
