/*
 * Builds a two-tab Swing picker for component borders and turns borders into a text form. Each
 * nested option panel stands for one border kind. Its controls write into three shared maps
 * (colors, numbers, strings), and each change rebuilds the border from those maps and shows it as
 * a preview around the panel itself. All radio buttons share one ButtonGroup, so getSelectedBorder
 * asks the one selected option to build its border. setSelectedBorder resets every option, lets
 * each try to load the given border, and switches to the tab of the winner, while getBorderString
 * runs fresh options and keeps the last non-null text.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.application.components.border.TranslatablePanelTitledBorder;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.ignition.client.util.gui.FormPanel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.color.TransparencyColorChooser;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.gui.border.PanelTitledBorder;
import com.garvozo.ignition.designer.gui.FontChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Tab 0 holds the SIMPLE options and tab 1 the TITLED ones; setSelectedBorder depends on that
 * index order when it switches tabs.
 */
public class BorderChooser extends JTabbedPane {

	/**
	 * Built once by createOptions. Its order decides which option is the fallback selection and
	 * which option wins when several claim the same border.
	 */
	private List<BorderOption> choosers;

	public BorderChooser() {
		choosers = createOptions();

		Box simple = Box.createVerticalBox();
		Box titled = Box.createVerticalBox();

		// One group spans both tabs, so at most one radio button is selected overall, and picking
		// a titled option clears a simple one.
		ButtonGroup bg = new ButtonGroup();
		for (BorderOption o : choosers) {
			// initComponents must run before defaults, init or isSelected, because those use the
			// controls it creates; createOptions alone does not call it.
			o.initComponents(bg);
			switch (o.getType()) {
				case SIMPLE:
					simple.add(o);
					break;
				case TITLED:
					titled.add(o);
					break;
				default:
					throw new IllegalArgumentException("Unknown border type: " + o.getType());
			}
		}
		// Glue takes the spare height so the options stay packed at the top of each tab.
		simple.add(Box.createVerticalGlue());
		titled.add(Box.createVerticalGlue());

		addTab("Simple", simple);
		addTab("Titled", titled);

	}

	/**
	 * Returns nine fresh option panels whose controls are not yet built. The first one (Etched) is
	 * the fallback selection in setSelectedBorder, and in getBorderString a later option overrides
	 * an earlier one, e.g. LineTitled after EtchedTitled.
	 */
	static List<BorderOption> createOptions() {
		List<BorderOption> choosers = new ArrayList<BorderOption>(9);
		choosers.add(new EtchedBorderOption());
		choosers.add(new BevelBorderOption());
		choosers.add(new ButtonBorderOption());
		choosers.add(new FieldBorderOption());
		choosers.add(new LineBorderOption());
		choosers.add(new MatteBorderOption());

		choosers.add(new EtchedTitledBorderOption());
		choosers.add(new LineTitledBorderOption());
		choosers.add(new PanelTitledBorderOption());

		return choosers;
	}

	/**
	 * One selectable border kind, shown as a row with a bold radio button and its own controls.
	 * Each subclass seeds in its constructor every map key its createBorder reads, since
	 * createBorder unboxes those values and can run before any control is touched.
	 */
	static abstract class BorderOption extends JPanel {
		/**
		 * The simple type works for any border. A titled border option must use the Title panel
		 * to allow access to the various title properties
		 */
		public enum OptionType {SIMPLE, TITLED}

		protected OptionType type;
		protected String name;
		protected JRadioButton radioButton;
		/**
		 * Current setting values keyed by control name, e.g. "color" or "width"; the control
		 * factories below write here and createBorder reads from here.
		 */
		protected Map<String, Color> colors;
		protected Map<String, Integer> numbers;
		protected Map<String, String> strings;

		public BorderOption(String name, OptionType type) {
			super(new FlowLayout(FlowLayout.LEADING));
			this.name = name;
			this.type = type;

			colors = new HashMap<String, Color>(2);
			numbers = new HashMap<String, Integer>(4);
			strings = new HashMap<String, String>(2);
		}

		/**
		 * Called when the tab panel containing this option is created. Should add the radio button,
		 * and any other choosers that the option needs.
		 */
		public void initComponents(ButtonGroup bg) {
			// The base row is only the radio button; options with no settings, such as Button and
			// Field, use just this.
			add(createRadioButton(bg));
		}

		protected JRadioButton createRadioButton(ButtonGroup bg) {
			// show the option name in bold
			radioButton = new JRadioButton(name);
			radioButton.setFont(radioButton.getFont().deriveFont(Font.BOLD));

			bg.add(radioButton);
			return radioButton;
		}

		/**
		 * Creates a JButton that opens the standard color chooser used through-out designer.
		 * When a color is chosen, the <code>colors</code> map will contain the new color at
		 * the specified <code>name</code> key.
		 */
		protected JButton createColorChooser(final String name) {
			// The three icons are loaded as resources next to ColorEditor, for the normal, pressed
			// and rollover states.
			JButton colorChooserButton = new JButton(new ImageIcon(ColorEditor.class.getResource("colorwheel.png")));
			colorChooserButton.setPressedIcon(new ImageIcon(ColorEditor.class.getResource("colorwheel_dark.png")));
			colorChooserButton.setRolloverIcon(new ImageIcon(ColorEditor.class.getResource("colorwheel_light.png")));
			colorChooserButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Touching any control selects this option; every control factory in this
					// class does the same.
					radioButton.setSelected(true);
					Color color = colors.get(name);
					color = TransparencyColorChooser.showDialog(BorderOption.this, "Color Chooser", color);
					// A null result, as when the dialog is cancelled, keeps the stored color; the
					// preview is rebuilt either way.
					if (color != null) {
						colors.put(name, color);
					}

					setBorder(createBorder());
				}
			});
			colorChooserButton.setMargin(new Insets(1, 1, 1, 1));
			return colorChooserButton;
		}

		/**
		 * Starts from the current strings entry, so the key should be seeded before the call. Each
		 * insert or removal stores the whole text and rebuilds the preview.
		 */
		protected JTextComponent createTextBox(final String name) {
			String initial = strings.get(name);
			final JTextField field = new JTextField(initial, 10);

			field.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				public void removeUpdate(DocumentEvent e) {
					update();
				}

				// Attribute changes carry no text edit, so they are ignored.
				public void changedUpdate(DocumentEvent e) {
				}

				private void update() {
					radioButton.setSelected(true);
					strings.put(name, field.getText());
					setBorder(createBorder());
				}
			});

			return field;
		}

		protected JSpinner createIntSpinner(final String name, int init, int min, int max, String tooltip) {
			// The init value is not written to numbers until the spinner changes, so callers keep
			// it equal to the value seeded in the constructor, e.g. width 1 for Line.
			final JSpinner spinner = new JSpinner(new SpinnerNumberModel(init, min, max, 1));
			spinner.setToolTipText(tooltip);
			spinner.setPreferredSize(new Dimension(70, 24));
			spinner.setMaximumSize(new Dimension(120, 24));
			spinner.getModel().addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					radioButton.setSelected(true);
					// The model's min and max keep the stored value in range, e.g. 1 to 1000 for a
					// line width.
					Integer newNum = ((SpinnerNumberModel) spinner.getModel()).getNumber().intValue();
					numbers.put(name, newNum);

					setBorder(createBorder());
				}
			});

			return spinner;
		}

		/**
		 * Creates a combo box with options specified by two parallel arrays. <code>optValues</code> represents
		 * the actual numeric values that will be stored in the numbers map for the selected value, while
		 * <code>optNames</code> is the string that is displayed for the various options.
		 *
		 * @param name the key into the number map that the selected enum value will be stored in
		 * @param optNames the strings to display
		 * @param optValues the actual numeric values that are associated with each display string
		 */
		@SuppressWarnings("all")
		protected JComboBox createIntEnumChooser(final String name, String[] optNames, Integer[] optValues) {
			// Names and values are paired by index, so both arrays need the same length; this
			// check only runs with assertions enabled.
			assert optNames.length == optValues.length;

			EnumOption[] arr = new EnumOption[optNames.length];
			for (int i = 0; i < optNames.length; i++)
				arr[i] = new EnumOption(optNames[i], optValues[i]);

			final JComboBox box = new JComboBox(arr) {

				// Selects by value: EnumOption.equals compares only value, so a throwaway
				// EnumOption("", v) picks the element whose value is v. Nothing changes when the
				// item already equals the current selection or when no element matches.
				public void setSelectedItem(Object anObject) {
					Object oldSelection = selectedItemReminder;
					if (oldSelection == null || !oldSelection.equals(anObject)) {
						if (anObject != null) {
							for (int i = 0; i < dataModel.getSize(); i++) {
								if (anObject.equals(dataModel.getElementAt(i)))
									dataModel.setSelectedItem(dataModel.getElementAt(i));
							}
						}
					}
				}
			};
			box.setEditable(false);
			// Index 0 is chosen before the listener is attached, so the map keeps the
			// constructor's seeded value. Each caller therefore lists that seeded value first,
			// e.g. STANDARD for the plain titled style.
			box.setSelectedIndex(0);

			box.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					radioButton.setSelected(true);
					EnumOption selected = (EnumOption) box.getSelectedItem();
					// Stores the numeric value, not the display text or the index.
					numbers.put(name, selected.value);
					setBorder(createBorder());
				}
			});
			// Caps the width so a Box layout does not stretch the combo across the row.
			box.setMaximumSize(box.getPreferredSize());
			return box;
		}

		/**
		 * Combo entry that shows display but is identified by value alone.
		 */
		protected static class EnumOption {

			String display;
			Integer value;

			EnumOption(String display, Integer value) {
				this.display = display;
				this.value = value;
			}

			public String toString() {
				return display;
			}

			/**
			 * Only value takes part; display is ignored, which lets callers match entries with an
			 * empty display string.
			 */
			public boolean equals(Object o) {
				if (o instanceof EnumOption) {
					return ((EnumOption) o).value.equals(value);
				} else
					return false;
			}
		}

		/**
		 * Every preview passes through here: the chosen border is drawn inside an empty margin of
		 * 6 px top and bottom and 20 px left and right.
		 */
		public void setBorder(Border b) {
			super.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 20, 6, 20), b));
		}

		/**
		 * Needs initComponents to have run, since that creates the radio button.
		 */
		public boolean isSelected() {
			return radioButton.isSelected();
		}

		public OptionType getType() {
			return type;
		}

		/**
		 * Called to create the border provided by the current option.
		 */
		public abstract Border createBorder();

		/**
		 * Called to initialize this option to show the properties
		 * from the passed border. Returns true if this option is the one
		 * that should be selected for this border
		 */
		public abstract boolean init(Border b);

		/**
		 * Called by the border chooser before a new border is shown. Clients
		 * should use this method to reset the values back to default.
		 */
		public abstract void defaults();

		/**
		 * Returns this option's text form of b, or null when b is not its kind. It reads only b,
		 * never this option's controls, so it works on panels that were never built out.
		 */
		public abstract String borderToString(Border b);
	}

	/**
	 * Etched border with a Lowered or Raised choice stored under "style".
	 */
	private static class EtchedBorderOption extends BorderOption {
		JComboBox style;

		public EtchedBorderOption() {
			super("Etched", BorderOption.OptionType.SIMPLE);
			// Seeded to LOWERED, which is the first combo entry, so the map and the combo agree
			// from the start.
			numbers.put("style", EtchedBorder.LOWERED);
			setBorder(createBorder());
		}

		public void initComponents(ButtonGroup bg) {
			super.initComponents(bg);
			add(style = createIntEnumChooser("style",
											 new String[]{"Lowered", "Raised"},
											 new Integer[]{EtchedBorder.LOWERED, EtchedBorder.RAISED}));
		}

		public Border createBorder() {
			return BorderFactory.createEtchedBorder(numbers.get("style"));
		}

		public boolean init(Border b) {
			if (b instanceof EtchedBorder) {
				radioButton.setSelected(true);
				// Any etch type other than LOWERED shows as Raised; the combo's listener then
				// copies the value into numbers.
				if (((EtchedBorder) b).getEtchType() == EtchedBorder.LOWERED)
					style.setSelectedIndex(0);
				else
					style.setSelectedIndex(1);
				return true;
			} else
				return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof EtchedBorder) {
				// The etch type is written as its Swing int, e.g. "border(etched;1)" for LOWERED.
				return "border(etched;" + ((EtchedBorder) b).getEtchType() + ")";
			}
			return null;
		}

		public void defaults() {
			style.setSelectedIndex(0);
		}
	}

	/**
	 * Has no settings: it only recognises and builds a ButtonBorder, so defaults has nothing to
	 * reset.
	 */
	private static class ButtonBorderOption extends BorderOption {
		public ButtonBorderOption() {
			super("Button", BorderOption.OptionType.SIMPLE);
			setBorder(createBorder());
		}

		public void initComponents(ButtonGroup bg) {
			super.initComponents(bg);
		}

		public Border createBorder() {
			return new ButtonBorder();
		}

		public boolean init(Border b) {
			if (b instanceof ButtonBorder) {
				radioButton.setSelected(true);
				return true;
			} else
				return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof ButtonBorder) {
				return "border(button)";
			}
			return null;
		}

		public void defaults() {

		}
	}


	/**
	 * Has no settings: it only recognises and builds a FieldBorder, so defaults has nothing to
	 * reset.
	 */
	private static class FieldBorderOption extends BorderOption {
		public FieldBorderOption() {
			super("Field", BorderOption.OptionType.SIMPLE);
			setBorder(createBorder());
		}

		public void initComponents(ButtonGroup bg) {
			super.initComponents(bg);
		}

		public Border createBorder() {
			return new FieldBorder();
		}

		public boolean init(Border b) {
			if (b instanceof FieldBorder) {
				radioButton.setSelected(true);
				return true;
			} else
				return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof FieldBorder) {
				return "border(field)";
			}
			return null;
		}

		public void defaults() {

		}
	}

	private static class BevelBorderOption extends BorderOption {

		/**
		 * Style key for the raised-outside, lowered-inside compound. It differs from BevelBorder's
		 * own two type values, and borderToString writes it as 1010.
		 */
		private static final int DOUBLE = 1010;
		JComboBox style;

		public BevelBorderOption() {
			super("Bevel", BorderOption.OptionType.SIMPLE);
			// EtchedBorder.LOWERED has the same value as BevelBorder.LOWERED, so this matches the
			// Lowered entry at index 0.
			numbers.put("style", EtchedBorder.LOWERED);
			setBorder(createBorder());
		}

		public void initComponents(ButtonGroup bg) {
			super.initComponents(bg);
			add(style = createIntEnumChooser("style",
											 new String[]{"Lowered", "Raised", "Double"},
											 new Integer[]{BevelBorder.LOWERED, BevelBorder.RAISED, DOUBLE}));
		}

		public Border createBorder() {
			int style = numbers.get("style");
			// DOUBLE builds a raised bevel outside a lowered one; any other value is passed to
			// Swing as a bevel type.
			if (style == DOUBLE)
				return BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
														 BorderFactory.createLoweredBevelBorder());
			else
				return BorderFactory.createBevelBorder(numbers.get("style"));
		}

		public boolean init(Border b) {
			if (b instanceof BevelBorder) {
				BevelBorder bor = (BevelBorder) b;
				radioButton.setSelected(true);
				// Any bevel type other than LOWERED shows as Raised.
				style.setSelectedIndex(bor.getBevelType() == BevelBorder.LOWERED ? 0 : 1);
				return true;
			}

			// Any compound whose two parts are both bevels counts as Double, whichever way each
			// part is raised.
			if (b instanceof CompoundBorder) {
				CompoundBorder bor = (CompoundBorder) b;
				if (bor.getOutsideBorder() instanceof BevelBorder && bor.getInsideBorder() instanceof BevelBorder) {
					radioButton.setSelected(true);
					style.setSelectedIndex(2);
					return true;
				}
			}

			return false;
		}

		public String borderToString(Border b) {

			if (b instanceof BevelBorder) {
				BevelBorder bor = (BevelBorder) b;
				return "border(bevel;" + bor.getBevelType() + ")";
			}

			if (b instanceof CompoundBorder) {
				CompoundBorder bor = (CompoundBorder) b;
				if (bor.getOutsideBorder() instanceof BevelBorder && bor.getInsideBorder() instanceof BevelBorder) {
					// Written with the DOUBLE key whatever the two parts' bevel types are.
					return "border(bevel;1010)";
				}
			}

			return null;
		}

		public void defaults() {
			style.setSelectedIndex(0);
		}
	}

	/**
	 * Solid line border with a width spinner and a color button.
	 */
	private static class LineBorderOption extends BorderOption {
		JSpinner width;

		public LineBorderOption() {
			super("Line", BorderOption.OptionType.SIMPLE);
			numbers.put("width", 1);
			colors.put("color", Color.black);
			setBorder(createBorder());
		}

		public void initComponents(ButtonGroup bg) {
			super.initComponents(bg);
			add(new JLabel("Width: "));
			// Min 1, so a zero-width line cannot be chosen here.
			add(width = createIntSpinner("width", 1, 1, 1000, "Line Width"));
			add(createColorChooser("color"));
		}

		public Border createBorder() {
			return BorderFactory.createLineBorder(colors.get("color"), numbers.get("width").intValue());
		}

		public boolean init(Border b) {
			if (b instanceof LineBorder) {
				LineBorder bor = (LineBorder) b;
				radioButton.setSelected(true);
				// The color has no control that shows it, so it goes straight into the map;
				// setSelectedBorder rebuilds the preview afterwards.
				colors.put("color", bor.getLineColor());
				// setValue fires the spinner listener only if the value differs; the listener
				// stores the width and selects this option.
				width.setValue(bor.getThickness());
				return true;
			} else
				return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof LineBorder) {
				LineBorder bor = (LineBorder) b;
				Color clr = bor.getLineColor();
				String colorStr = "color(" + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + "," + clr.getAlpha() + ")";
				return "border(line;" + colorStr + ";" + bor.getThickness() + ")";
			}
			return null;
		}

		public void defaults() {
			colors.put("color", Color.black);
			width.setValue(1);
		}
	}

	/**
	 * Matte border with one color and a separate width for each of the four sides.
	 */
	private static class MatteBorderOption extends BorderOption {
		JSpinner top;
		JSpinner left;
		JSpinner bottom;
		JSpinner right;

		public MatteBorderOption() {
			super("Matte", BorderOption.OptionType.SIMPLE);
			// Replaces the inherited FlowLayout so the radio row can sit above the grid of side
			// spinners.
			setLayout(new BorderLayout());
			numbers.put("top", 1);
			numbers.put("left", 1);
			numbers.put("bottom", 1);
			numbers.put("right", 1);
			colors.put("color", Color.black);
			setBorder(createBorder());
			// Caps the height at 200 inside the vertical Box of the tab while letting the width
			// stretch.
			setMaximumSize(new Dimension(Short.MAX_VALUE, 200));
		}


		/**
		 * Does not call super.initComponents, because the radio button goes into its own top row
		 * instead of straight onto this panel.
		 */
		public void initComponents(ButtonGroup bg) {
			JPanel top = new JPanel(new FlowLayout(FlowLayout.LEADING));
			top.add(createRadioButton(bg));
			top.add(new JLabel("Color: "));
			top.add(createColorChooser("color"));

			JPanel sizes = new JPanel(new BorderLayout());
			// Each spinner sits on the side it controls, around a fixed 30x22 gap; min 0 lets any
			// side be left empty.
			sizes.add(wrapSpinner(this.top = createIntSpinner("top", 1, 0, 1000, "Top Width"), true), BorderLayout.NORTH);
			sizes.add(wrapSpinner(left = createIntSpinner("left", 1, 0, 1000, "Left Width"), false), BorderLayout.WEST);
			sizes.add(Box.createRigidArea(new Dimension(30, 22)), BorderLayout.CENTER);
			sizes.add(wrapSpinner(bottom = createIntSpinner("bottom", 1, 0, 1000, "Bottom Width"), true), BorderLayout.SOUTH);
			sizes.add(wrapSpinner(right = createIntSpinner("right", 1, 0, 1000, "Right Width"), false), BorderLayout.EAST);
			sizes.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

			add(top, BorderLayout.NORTH);
			add(sizes, BorderLayout.CENTER);
		}

		/**
		 * Top and bottom spinners are centred in a flow row; left and right ones are centred
		 * vertically between glue.
		 */
		private JComponent wrapSpinner(JSpinner spin, boolean horiz) {
			if (horiz) {
				JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
				p.add(spin);
				return p;
			} else {
				Box b = Box.createVerticalBox();
				b.add(Box.createVerticalGlue());
				b.add(spin);
				b.add(Box.createVerticalGlue());
				return b;
			}
		}

		public Border createBorder() {
			return BorderFactory.createMatteBorder(
					numbers.get("top"), numbers.get("left"), numbers.get("bottom"), numbers.get("right"),
					colors.get("color"));
		}

		public boolean init(Border b) {
			if (b instanceof MatteBorder) {
				MatteBorder bor = (MatteBorder) b;
				radioButton.setSelected(true);
				colors.put("color", bor.getMatteColor());
				// The matte's insets are the four side widths.
				Insets ins = bor.getBorderInsets();
				top.setValue(ins.top);
				left.setValue(ins.left);
				bottom.setValue(ins.bottom);
				right.setValue(ins.right);
				return true;
			} else
				return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof MatteBorder) {
				MatteBorder bor = (MatteBorder) b;
				Color clr = bor.getMatteColor();
				String colorStr = "color(" + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + "," + clr.getAlpha() + ")";
				Insets ins = bor.getBorderInsets();
				// Example: black with all sides 1 gives "border(matte;color(0,0,0,255);1;1;1;1)".
				return "border(matte;" + colorStr + ";"
									   + ins.top + ";" + ins.left + ";" + ins.bottom + ";" + ins.right + ")";
			}
			return null;
		}

		public void defaults() {
			colors.put("color", Color.black);
			top.setValue(1);
			left.setValue(1);
			bottom.setValue(1);
			right.setValue(1);
		}
	}

	/**
	 * Titled border whose frame is one of six styles; STANDARD keeps the plain titled frame from
	 * the base class.
	 */
	private static class EtchedTitledBorderOption extends TitledBorderOption {

		/**
		 * Style keys stored in numbers. They are not the combo indices: the combo lists STANDARD
		 * first, so key 5 is index 0.
		 */
		private static final int ETCHED_LOWERED = 0;
		private static final int ETCHED_RAISED = 1;
		private static final int BEVEL_LOWERED = 2;
		private static final int BEVEL_RAISED = 3;
		private static final int BEVEL_DOUBLE = 4;
		private static final int STANDARD = 5;

		JComboBox style;

		public EtchedTitledBorderOption() {
			super("Plain");
			numbers.put("style", STANDARD);
		}

		protected void addMoreComponents(FormPanel fp) {
			// Adds a Style row to the shared titled form.
			fp.addPair("Style", style = createIntEnumChooser("style",
															 new String[]{"Standard", "Etched Lowered", "Etched Raised", "Bevel Lowered", "Bevel Raised", "Bevel Double"},
															 new Integer[]{STANDARD, ETCHED_LOWERED, ETCHED_RAISED, BEVEL_LOWERED, BEVEL_RAISED, BEVEL_DOUBLE}));
		}

		protected TranslatableTitledBorder createTitledBorder() {
			switch (numbers.get("style")) {
				case ETCHED_LOWERED:
					return new TranslatableTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), strings.get("title"));
				case ETCHED_RAISED:
					return new TranslatableTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), strings.get("title"));
				case BEVEL_LOWERED:
					return new TranslatableTitledBorder(BorderFactory.createLoweredBevelBorder(), strings.get("title"));
				case BEVEL_RAISED:
					return new TranslatableTitledBorder(BorderFactory.createRaisedBevelBorder(), strings.get("title"));
				case BEVEL_DOUBLE:
					return new TranslatableTitledBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
																						   BorderFactory.createLoweredBevelBorder()), strings.get("title"));
				case STANDARD:
					// Standard uses the base class's titled border, which is built from the title
					// alone.
					return super.createTitledBorder();
			}
			// A stored style outside the six keys is passed to createEtchedBorder as an etch type.
			return new TranslatableTitledBorder(BorderFactory.createEtchedBorder(numbers.get("style")), strings.get("title"));
		}

		public boolean init(Border b) {
			// Panel titled borders belong to PanelTitledBorderOption, so they are refused here.
			if (!(b instanceof TitledBorder) || b instanceof PanelTitledBorder || b instanceof TranslatablePanelTitledBorder)
				return false;

			TranslatableTitledBorder tb;
			// A plain TitledBorder is wrapped, so the rest of the method reads it through one
			// type.
			if (b instanceof TranslatableTitledBorder)
				tb = (TranslatableTitledBorder) b;
			else
				tb = new TranslatableTitledBorder(b);

			// the indices below are positions in the style combo box
			if (tb.getBorder().getClass() == UIManager.getBorder("TitledBorder.border").getClass()) {
				// A frame of the same class as the look and feel's default titled frame is shown
				// as Standard.
				radioButton.setSelected(true);
				initBasicTitleProps(tb);
				style.setSelectedIndex(0);
				return true;
			} else if (tb.getBorder() instanceof EtchedBorder) {
				radioButton.setSelected(true);
				initBasicTitleProps(tb);
				EtchedBorder etc = (EtchedBorder) tb.getBorder();
				if (etc.getEtchType() == EtchedBorder.LOWERED)
					style.setSelectedIndex(1);
				else
					style.setSelectedIndex(2);
				return true;
			} else if (tb.getBorder() instanceof BevelBorder) {
				radioButton.setSelected(true);
				initBasicTitleProps(tb);
				BevelBorder etc = (BevelBorder) tb.getBorder();
				if (etc.getBevelType() == BevelBorder.LOWERED)
					style.setSelectedIndex(3);
				else
					style.setSelectedIndex(4);
				return true;
			} else if (tb.getBorder() instanceof CompoundBorder && (((CompoundBorder) tb.getBorder()).getInsideBorder() instanceof BevelBorder &&
																	((CompoundBorder) tb.getBorder()).getOutsideBorder() instanceof BevelBorder)) {
				// Index 5 is Bevel Double.
				radioButton.setSelected(true);
				initBasicTitleProps(tb);
				style.setSelectedIndex(5);
				return true;
			}

			// Any other frame, such as a LineBorder, is left for LineTitledBorderOption to claim.
			return false;
		}

		@Override
		public String borderToString(Border b) {
			if (b instanceof TitledBorder && !(b instanceof PanelTitledBorder)) {
				TranslatableTitledBorder tb;
				if (b instanceof TranslatableTitledBorder)
					tb = (TranslatableTitledBorder) b;
				else
					tb = new TranslatableTitledBorder(b);

				// Starts at STANDARD, so a frame no branch matches, e.g. a LineBorder, is written
				// as style 5; getBorderString then lets LineTitledBorderOption's later result
				// replace it.
				int style = STANDARD;
				if (tb.getBorder().getClass() == UIManager.getBorder("TitledBorder.border").getClass()) {
					style = STANDARD;
				} else if (tb.getBorder() instanceof EtchedBorder) {
					EtchedBorder etc = (EtchedBorder) tb.getBorder();
					if (etc.getEtchType() == EtchedBorder.LOWERED)
						style = ETCHED_LOWERED;
					else
						style = ETCHED_RAISED;
				} else if (tb.getBorder() instanceof BevelBorder) {
					BevelBorder etc = (BevelBorder) tb.getBorder();
					if (etc.getBevelType() == BevelBorder.LOWERED)
						style = BEVEL_LOWERED;
					else
						style = BEVEL_RAISED;
				} else if (tb.getBorder() instanceof CompoundBorder && (((CompoundBorder) tb.getBorder()).getInsideBorder() instanceof BevelBorder &&
																		((CompoundBorder) tb.getBorder()).getOutsideBorder() instanceof BevelBorder)) {
					style = BEVEL_DOUBLE;
				}

				Color fontClr = tb.getTitleColor();
				String titleColorStr = "color(" + fontClr.getRed() + "," + fontClr.getGreen() + "," + fontClr.getBlue() + "," + fontClr.getAlpha() + ")";
				// Writes the style key, not the combo index, followed by justification, position,
				// title color and the font coerced to a string.
				return "border(etchedtitled;" + tb.getTitle() + ";" +
											style + ";" +
											tb.getTitleJustification() + ";" +
											tb.getTitlePosition() + ";" +
											titleColorStr + ";" +
											TypeUtilities.coerce(tb.getTitleFont(), String.class) + ")";
			}
			return null;
		}

		@Override
		public void defaults() {
			// super.defaults resets the shared title settings first; then the style goes back to
			// Standard.
			super.defaults();
			style.setSelectedIndex(0);
		}
	}

	/**
	 * Titled panel border with a style, shadow size, main color and background color on top of the
	 * shared title settings.
	 */
	private static class PanelTitledBorderOption extends TitledBorderOption {
		JSpinner shadowSize;
		JButton colorChooser;
		JButton backgroundChooser;
		JComboBox styleChooser;

		public PanelTitledBorderOption() {
			super("Titled Panel");
			numbers.put("shadowSize", 3);
			numbers.put("style", 0);
			colors.put("color", new Color(114, 125, 130));
			colors.put("background", new Color(238, 236, 232));
			colors.put("titleColor", Color.white);
			// Uses a bold form of the look and feel's titled border font rather than the plain
			// font the base class seeds.
			font = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
		}

		protected void addMoreComponents(FormPanel fp) {
			// The style values 0 to 4 equal their combo positions, which init relies on when it
			// selects by index.
			styleChooser = createIntEnumChooser("style",
												new String[]{"South-North", "West-East", "North-South", "East-West", "Plain"},
												new Integer[]{0, 1, 2, 3, 4});

			shadowSize = createIntSpinner("shadowSize", 3, 0, 100, "Shadow Size");
			colorChooser = createColorChooser("color");
			backgroundChooser = createColorChooser("background");

			// This local panel shadows the colors map field for the rest of the method.
			JPanel colors = new JPanel(new FlowLayout(FlowLayout.LEFT));
			colors.add(colorChooser);
			colors.add(Box.createHorizontalStrut(5));
			colors.add(new JLabel("Background"));
			colors.add(backgroundChooser);

			fp.addPair("Style", styleChooser);
			fp.addPair("Shadow Size", shadowSize);
			fp.addPair("Color", colors);
		}

		@Override
		protected TranslatableTitledBorder createTitledBorder() {
			TranslatablePanelTitledBorder border = new TranslatablePanelTitledBorder(colors.get("color"),
																					 colors.get("background"),
																					 strings.get("title"));

			border.setShadowSize(numbers.get("shadowSize"));
			border.setStyle(numbers.get("style"));

			return border;
		}

		@Override
		protected boolean shouldAddPosition() {
			return false;
		}

		@Override
		public boolean init(Border b) {
			if (!(b instanceof PanelTitledBorder) && !(b instanceof TranslatablePanelTitledBorder))
				return false;

			radioButton.setSelected(true);

			TranslatablePanelTitledBorder bor;
			if (b instanceof TranslatablePanelTitledBorder)
				bor = (TranslatablePanelTitledBorder) b;
			else
				bor = new TranslatablePanelTitledBorder((PanelTitledBorder) b);

			initBasicTitleProps(bor);

			// Uses the stored style directly as the combo index, relying on values 0 to 4 matching
			// their positions.
			styleChooser.setSelectedIndex(bor.getStyle());
			// The two colors have no control that shows them, so they go straight into the map.
			colors.put("color", bor.getMainColor());
			colors.put("background", bor.getBackground());
			shadowSize.setValue(bor.getShadowSize());
			return true;
		}

		@Override
		public String borderToString(Border b) {
			if (!(b instanceof PanelTitledBorder) && !(b instanceof TranslatablePanelTitledBorder))
				return null;

			TranslatablePanelTitledBorder bor;
			if (b instanceof TranslatablePanelTitledBorder)
				bor = (TranslatablePanelTitledBorder) b;
			else
				bor = new TranslatablePanelTitledBorder((PanelTitledBorder) b);

			Color mainClr = bor.getMainColor();
			Color backgroundClr = bor.getBackground();
			Color fontClr = bor.getTitleColor();
			String mainColorStr = String.format("color(%d,%d,%d,%d)", mainClr.getRed(), mainClr.getGreen(), mainClr.getBlue(), mainClr.getAlpha());
			String backgroundColorStr = String.format("color(%d,%d,%d,%d)", backgroundClr.getRed(), backgroundClr.getGreen(), backgroundClr.getBlue(), backgroundClr.getAlpha());
			String titleColorStr = String.format("color(%d,%d,%d,%d)", fontClr.getRed(), fontClr.getGreen(), fontClr.getBlue(), fontClr.getAlpha());
			// Field order: title, style, main color, background, shadow size, justification,
			// position, title color, font.
			return String.format("border(paneltitled;%s;%d;%s;%s;%d;%d;%d;%s;%s)",
								 bor.getTitle(),
								 bor.getStyle(),
								 mainColorStr,
								 backgroundColorStr,
								 bor.getShadowSize(),
								 bor.getTitleJustification(),
								 bor.getTitlePosition(),
								 titleColorStr,
								 TypeUtilities.coerce(bor.getTitleFont(), String.class));
		}

		@Override
		public void defaults() {
			// super.defaults resets the shared title settings first; the lines after replace its
			// plain font and look-and-feel title color with this option's bold font and white.
			super.defaults();
			shadowSize.setValue(3);
			styleChooser.setSelectedIndex(0);
			colors.put("color", new Color(114, 125, 130));
			colors.put("background", new Color(238, 236, 232));
			colors.put("titleColor", Color.white);
			font = UIManager.getFont("TitledBorder.font").deriveFont(Font.BOLD);
			fontChooser.setFont(font);
		}
	}

	/**
	 * Titled border framed by a solid line of a chosen width and color.
	 */
	private static class LineTitledBorderOption extends TitledBorderOption {
		JSpinner width;

		public LineTitledBorderOption() {
			super("Line");
			numbers.put("width", 1);
			colors.put("color", Color.black);

		}

		protected void addMoreComponents(FormPanel fp) {
			Box box = Box.createHorizontalBox();
			// Min 1, matching the width of 1 seeded in the constructor.
			box.add(width = createIntSpinner("width", 1, 1, 1000, "Line Width"));
			box.add(Box.createHorizontalStrut(3));
			box.add(createColorChooser("color"));

			fp.addPair("Line Style", box);
		}

		protected TranslatableTitledBorder createTitledBorder() {
			return new TranslatableTitledBorder(BorderFactory.createLineBorder(colors.get("color"), numbers.get("width")), strings.get("title"));
		}

		public boolean init(Border b) {
			// Refuses titled borders whose frame has the default frame's class, leaving those to
			// the Standard style of EtchedTitledBorderOption.
			if (!(b instanceof TitledBorder) || !(((TitledBorder) b).getBorder() instanceof LineBorder) ||
				((TitledBorder) b).getBorder().getClass() == UIManager.getBorder("TitledBorder.border").getClass()) {
				return false;
			}

			radioButton.setSelected(true);
			TranslatableTitledBorder tb;
			if (b instanceof TranslatableTitledBorder)
				tb = (TranslatableTitledBorder) b;
			else
				tb = new TranslatableTitledBorder(b);

			initBasicTitleProps(tb);
			// The cast is safe because the check above already required a LineBorder frame.
			LineBorder line = (LineBorder) ((TitledBorder) b).getBorder();
			width.setValue(line.getThickness());
			colors.put("color", line.getLineColor());

			return true;
		}

		@Override
		public String borderToString(Border b) {
			if (!(b instanceof TitledBorder) || !(((TitledBorder) b).getBorder() instanceof LineBorder) ||
				((TitledBorder) b).getBorder().getClass() == UIManager.getBorder("TitledBorder.border").getClass()) {
				return null;
			}

			TranslatableTitledBorder tb;
			if (b instanceof TranslatableTitledBorder)
				tb = (TranslatableTitledBorder) b;
			else
				tb = new TranslatableTitledBorder(b);

			LineBorder line = (LineBorder) tb.getBorder();

			Color lineClr = line.getLineColor();
			Color fontClr = tb.getTitleColor();
			String lineColorStr = String.format("color(%d,%d,%d,%d)", lineClr.getRed(), lineClr.getGreen(), lineClr.getBlue(), lineClr.getAlpha());
			String titleColorStr = String.format("color(%d,%d,%d,%d)", fontClr.getRed(), fontClr.getGreen(), fontClr.getBlue(), fontClr.getAlpha());
			// Field order: title, line width, line color, justification, position, title color,
			// font.
			return String.format("border(linetitled;%s;%d;%s;%d;%d;%s;%s)",
								 tb.getTitle(),
								 line.getThickness(),
								 lineColorStr,
								 tb.getTitleJustification(),
								 tb.getTitlePosition(),
								 titleColorStr,
								 TypeUtilities.coerce(tb.getTitleFont(), String.class));
		}

		@Override
		public void defaults() {
			super.defaults();
			width.setValue(1);
			colors.put("color", Color.black);
		}
	}

	/**
	 * Shared base for titled kinds. It owns the title text, justification, position, title color
	 * and font, and wraps them around whatever frame createTitledBorder supplies. Subclasses add
	 * rows through addMoreComponents and can drop the Position row through shouldAddPosition.
	 */
	private static class TitledBorderOption extends BorderOption {
		/**
		 * Kept in a field rather than a map; the font button and initBasicTitleProps write it.
		 */
		Font font;

		JTextComponent titleField;
		JComboBox justChooser;
		JComboBox posChooser;
		JButton fontChooser;

		public TitledBorderOption() {
			this("Default");
		}

		protected TitledBorderOption(String name) {
			super(name, BorderOption.OptionType.TITLED);
			// The title starts as the option's own name, e.g. "Line".
			strings.put("title", name);
			numbers.put("just", TitledBorder.LEADING);
			numbers.put("pos", TitledBorder.TOP);
			colors.put("titleColor", UIManager.getColor("TitledBorder.titleColor"));
			font = UIManager.getFont("TitledBorder.font");
		}

		/**
		 * Matches only titled borders whose frame has the default frame's class.
		 */
		public boolean init(Border b) {
			if (!(b instanceof TitledBorder))
				return false;

			TranslatableTitledBorder tb;
			if (b instanceof TranslatableTitledBorder) {
				tb = (TranslatableTitledBorder) b;
			} else
				tb = new TranslatableTitledBorder(b);

			if (tb.getBorder().getClass() == UIManager.getBorder("TitledBorder.border").getClass()) {
				radioButton.setSelected(true);
				initBasicTitleProps(tb);
				return true;
			}

			return false;
		}

		/**
		 * Copies the shared title settings into both the controls and the maps. The maps are
		 * written directly too, so they hold the border's values even when a combo was already
		 * showing that value and fired nothing.
		 */
		protected void initBasicTitleProps(TitledBorder bor) {
			titleField.setText(bor.getTitle());
			justChooser.setSelectedItem(new EnumOption("", bor.getTitleJustification()));
			posChooser.setSelectedItem(new EnumOption("", bor.getTitlePosition()));

			strings.put("title", bor.getTitle());
			numbers.put("just", bor.getTitleJustification());
			numbers.put("pos", bor.getTitlePosition());
			colors.put("titleColor", bor.getTitleColor());
			font = bor.getTitleFont();
			fontChooser.setFont(font);
			// The button shows the family name in the chosen font itself.
			fontChooser.setText(font.getFamily());
		}

		/**
		 * Resets the title to the option's name and the shared settings to LEADING, TOP and the
		 * look-and-feel font and color, in both the controls and the maps.
		 */
		public void defaults() {
			titleField.setText(name);
			justChooser.setSelectedItem(new EnumOption("", TitledBorder.LEADING));
			posChooser.setSelectedItem(new EnumOption("", TitledBorder.TOP));
			font = UIManager.getFont("TitledBorder.font");
			fontChooser.setFont(font);

			strings.put("title", name);
			numbers.put("just", TitledBorder.LEADING);
			numbers.put("pos", TitledBorder.TOP);
			colors.put("titleColor", UIManager.getColor("TitledBorder.titleColor"));
		}


		public void initComponents(ButtonGroup bg) {
			// Replaces the inherited FlowLayout so the title row sits above the settings form.
			setLayout(new BorderLayout());
			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			topPanel.add(createRadioButton(bg));
			topPanel.add(titleField = createTextBox("title"));

			FormPanel bottomPanel = new FormPanel();

			justChooser = createIntEnumChooser("just", new String[]{"Leading", "Trailing", "Left", "Center", "Right"},
											   new Integer[]{TitledBorder.LEADING, TitledBorder.TRAILING, TitledBorder.LEFT, TitledBorder.CENTER, TitledBorder.RIGHT});

			posChooser = createIntEnumChooser("pos", new String[]{"Top", "Bottom", "Above-Top", "Above-Bottom", "Below-Top", "Below-Bottom"},
											  new Integer[]{TitledBorder.TOP, TitledBorder.BOTTOM, TitledBorder.ABOVE_TOP, TitledBorder.ABOVE_BOTTOM, TitledBorder.BELOW_TOP, TitledBorder.BELOW_BOTTOM});

			JButton colChooser = createColorChooser("titleColor");
			colChooser.setMargin(new Insets(2, 2, 2, 2));

			fontChooser = new JButton();
			fontChooser.setText(fontChooser.getFont().getFamily());
			fontChooser.setFont(font);
			fontChooser.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					radioButton.setSelected(true);
					Font f = FontChooser.showFontChooser(TitledBorderOption.this, font);
					// A null result keeps the current font and leaves the preview as it is.
					if (f != null) {
						fontChooser.setFont(f);
						fontChooser.setText(f.getFamily());
						font = f;
						setBorder(createBorder());
					}
				}
			});

			Box fontAndColor = Box.createHorizontalBox();
			fontAndColor.add(fontChooser);
			fontAndColor.add(Box.createHorizontalStrut(3));
			fontAndColor.add(colChooser);

			bottomPanel.addPair("Justification", justChooser);

			// posChooser is created either way, so initBasicTitleProps and defaults can still use
			// it when the row is left out.
			if (shouldAddPosition())
				bottomPanel.addPair("Position", posChooser);

			bottomPanel.addPair("Font", fontAndColor);

			addMoreComponents(bottomPanel);

			// createForm is called after every pair, including those from addMoreComponents, has
			// been added.
			bottomPanel.createForm();


			add(topPanel, BorderLayout.NORTH);
			add(bottomPanel, BorderLayout.CENTER);

			// Titled options build their first preview here, once the controls exist, rather than
			// in their constructors.
			setBorder(createBorder());
		}

		protected void addMoreComponents(FormPanel fp) {
		}

		protected boolean shouldAddPosition() {
			return true;
		}

		/**
		 * The subclass supplies the frame and title; the shared settings are applied on top, so
		 * every titled kind uses the chosen position, justification, color and font.
		 */
		public Border createBorder() {
			TranslatableTitledBorder tb = createTitledBorder();
			tb.setTitlePosition(numbers.get("pos"));
			tb.setTitleJustification(numbers.get("just"));
			tb.setTitleColor(colors.get("titleColor"));
			tb.setTitleFont(font);

			return tb;
		}

		protected TranslatableTitledBorder createTitledBorder() {
			return new TranslatableTitledBorder(strings.get("title"));
		}

		@Override
		public String borderToString(Border b) {
			// The base kind has no text form; only the subclasses produce one.
			return null;
		}

	}

	/**
	 * Returns a new border from the first option whose radio button is selected, or null when none
	 * is, as before setSelectedBorder runs or the user picks one.
	 */
	public Border getSelectedBorder() {
		for (BorderOption opt : choosers) {
			if (opt.isSelected()) {
				return opt.createBorder();
			}
		}
		return null;
	}

	public void setSelectedBorder(Border b) {
		// Resets every option first. Control listeners may select radio buttons while values
		// change here; the fallback below overrides that when nothing matches.
		for (BorderOption opt : choosers) {
			opt.defaults();
		}
		
		boolean matchFound = false;
		for (BorderOption opt : choosers) {
			if (b != null) {
				// Every option is offered the border. Each match selects its own radio button, and
				// the shared group leaves the last match selected.
				matchFound |= opt.init(b);
			}

			// Refreshes every preview, since init writes some colors straight into the maps
			// without going through a listener.
			opt.setBorder(opt.createBorder());
		}

		if (b == null || !matchFound) {
			// With no border or no match, the first option (Etched) is selected, so one option is
			// always chosen.
			choosers.get(0).radioButton.setSelected(true);
		}

		BorderOption sel = null;
		// The group allows at most one selected button, so this finds the single selected option.
		for (BorderOption opt : choosers) {
			if (opt.isSelected())
				sel = opt;
		}

		if (sel != null) {
			// Switches to the tab holding that option: 0 for simple kinds, 1 for titled ones.
			switch (sel.getType()) {
				case SIMPLE:
					setSelectedIndex(0);
					break;
				case TITLED:
					setSelectedIndex(1);
					break;
				default:
					throw new IllegalArgumentException("Unknown border type: " + sel.getType());
			}
		}
	}

	/**
	 * Offers b to every fresh option and keeps the last non-null text, so later options in
	 * createOptions override earlier ones. Returns null when no option recognises b, including
	 * when b is null.
	 */
	public static String getBorderString(Border b) {
		List<BorderOption> choosers = BorderChooser.createOptions();
		String val = null;
		for (BorderOption option : choosers) {
			String tmp = option.borderToString(b);
			if (tmp != null) {
				val = tmp;
			}
		}
		return val;
	}
}
