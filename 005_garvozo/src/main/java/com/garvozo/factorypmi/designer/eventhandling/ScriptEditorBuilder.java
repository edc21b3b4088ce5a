/*
 * Provides the free-form Jython editor panel for a method node, with toolbar and context-menu
 * helpers that insert property references or tags, plus an advanced-settings area for scope style
 * and invoke-later. initEvents routes edits to the code, checkbox and dropdown into doNotifyModel.
 * doNotifyModel copies the editor's state onto the node and switches it into script-editor mode.
 * updateDisplay loads the node into the widgets with notifyLockout raised so that loading does not
 * write back. The lockout is cleared only after the deferred text load has finished.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ExpandCollapsePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptScopeStyle;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.scripteditor.component.ScriptIntelliHints;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ScriptEditorBuilder extends JythonBuilder {

	CodeEditor actionTA;
	Action insertPropertyAction;
	InsertTagAction insertTagAction;
	/**
	 * While true, doNotifyModel ignores widget changes; updateDisplay raises it during loading.
	 */
	private boolean notifyLockout = false;
	ExpandCollapsePanel settingsPanel;
	JCheckBox invokeLater;
	JComboBox scopeDropdown;


	public ScriptEditorBuilder(ComponentScriptEditor parent) {
		super(new MigLayout("ins 0, gap 0, fill"), parent);
		setName("EventHandler-ScriptEditor-Panel");
		// initEvents must follow initComponents because it attaches listeners to the widgets
		// created there.
		initComponents();
		initEvents();
	}


	protected void initComponents() {

		
		actionTA = CodeEditorFactory.newPythonEditor();

		
		// The hints object attaches itself to the editor; no reference is kept.
		new ScriptIntelliHints(actionTA, fpmi.getDesignerContext().getScriptManager().getHintsMap());

		actionTA.setPreferredSize(new Dimension(200, 500));
		actionTA.setMinimumSize(new Dimension(300, 300));
		// The editor and actions stay disabled until updateDisplay sees a method node.
		actionTA.setEnabled(false);

		insertPropertyAction = new BaseAction("Actions.InsertProperty", VectorIcons.get("property")) {
			public void actionPerformed(ActionEvent e) {
				// The dialog opens with an empty starting path, and the chosen reference replaces
				// the current selection.
				String path = propertyDialog().getPropertyPath(getBean(), "", !(getBean() instanceof FPMIWindow));
				if (path != null) {
					PropertyNode propNode = getPropertyNode(path);
					StringBuilder script = new StringBuilder();
					JythonBuilder.buildPropertyReference(script, path, propNode, null, null, null,"");
					actionTA.setSelectedText(script.toString());
					actionTA.requestFocusInWindow();
				}
			}
		};
		insertPropertyAction.setEnabled(false);

		// The editor is wrapped as a TextlikeComponent so tag paths can be inserted into it.
		insertTagAction = new InsertTagAction(fpmi.getDesignerContext(), TextlikeComponent.of(actionTA));
		insertTagAction.setEnabled(false);


		
		DefaultToolBar bar = new DefaultToolBar(SwingConstants.VERTICAL);
		bar.setFloatable(false);
		bar.setRollover(true);

		bar.add(newToolbarButton(insertPropertyAction));
		bar.add(newToolbarButton(insertTagAction));



		addContextMenu();

		invokeLater = new JCheckBox(BundleUtil.i18n("fpmi.ActionConfig.AdvancedSettings.InvokeLater"));
		invokeLater.setToolTipText(BundleUtil.i18n("fpmi.ActionConfig.AdvancedSettings.InvokeLater.Tooltip"));

		scopeDropdown = new JComboBox(ScriptScopeStyle.values());
		scopeDropdown.setEditable(false);
		scopeDropdown.setToolTipText(BundleUtil.i18n("fpmi.ActionConfig.AdvancedSettings.Scope.Tooltip"));

		JPanel settings = new JPanel(new MigLayout("ins 2px 20px 2px 2px"));
		settings.add(scopeDropdown, "gapright 10px");
		settings.add(invokeLater);

		ExpandCollapsePanel settingsParent = new ExpandCollapsePanel(settings, BundleUtil.i18n("fpmi.ActionConfig.AdvancedSettings.Title"));




		// The first row holds the marker stripe, the editor and the toolbar; the settings panel
		// spans all three columns below.
		add(actionTA.getMarkerArea().getMarkerStripe(), "w 8px!, gaptop 8px, pushy, growy");
		add(actionTA, "push, grow");

		add(bar, "ay 0%, wrap");

		add(settingsParent, "spanx 3");




	}


	protected void initEvents() {

		// Any document change, including text set by updateDisplay, reaches doNotifyModel, which
		// the lockout filters.
		actionTA.getDocument().addDocumentListener(new CatchAllListener() {
			protected void onChange() {
				doNotifyModel();
			}
		});


		invokeLater.addItemListener(e -> doNotifyModel());

		scopeDropdown.addActionListener(e -> doNotifyModel());
	}


	
	/**
	 * Toolbar buttons show only the icon, with the action's short description as tooltip.
	 */
	private JButton newToolbarButton(Action action) {
		
		JButton b = new JButton(action);
		b.setText("");
		b.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
		return b;
	}


	void addContextMenu() {
		final JPopupMenu menu = new JPopupMenu();

		// The platform's menu shortcut mask makes the shown accelerators match the platform's
		// keys.
		int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		JMenuItem cut = new JMenuItem(BundleUtil.i18n("words.cut"));
		cut.addActionListener(DefaultInputHandler.CLIP_CUT);
		cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));

		JMenuItem copy = new JMenuItem(BundleUtil.i18n("words.copy"));
		copy.addActionListener(DefaultInputHandler.CLIP_COPY);
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));

		JMenuItem paste = new JMenuItem(BundleUtil.i18n("words.paste"));
		paste.addActionListener(DefaultInputHandler.CLIP_PASTE);
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));

		menu.add(cut);
		menu.add(copy);
		menu.add(paste);

		menu.addSeparator();
		menu.add(insertPropertyAction);


		// Focus and the caret are restored on each press on the painter, so clipboard actions
		// apply to this editor.
		actionTA.getPainter().addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				actionTA.requestFocus();

				actionTA.setCaretVisible(true);

				// right-button press opens the context menu
				if ((e.getModifiers() & Event.META_MASK) != 0) {
					menu.show(actionTA.getPainter(), e.getX(), e.getY());
				}
			}
		});

	}


	/**
	 * Writing through this path discards any builder info and marks the node as plain script (mode
	 * 0) or unused (-1), so code edited here replaces what another builder generated.
	 */
	private void doNotifyModel() {

		if (!notifyLockout) {
			if (getMethodNode() != null) {
				getMethodNode().setJythonCode(actionTA.getText());
				getMethodNode().setBuilderInfo(null);
				// mode 0 is the plain script editor, -1 means no builder
				getMethodNode().setBuilderMode(getMethodNode().isInUse() ? 0 : -1);
				getMethodNode().setInvokeLater(invokeLater.isSelected());
				getMethodNode().setScopeStyle((ScriptScopeStyle) scopeDropdown.getSelectedItem());

				fireNodeUpdated();
			}

		}

	}

	public void updateDisplay() {

		// Raised before any widget changes, so the setters below cannot trigger writes.
		notifyLockout = true;

		boolean en = getMethodNode() != null;
		insertPropertyAction.setEnabled(en);
		insertTagAction.setEnabled(en);
		actionTA.setEnabled(en);

		scopeDropdown.setEnabled(en);
		invokeLater.setEnabled(en);

		if (getMethodNode() != null) {
			scopeDropdown.setSelectedItem(getMethodNode().getScopeStyle());
			invokeLater.setSelected(getMethodNode().isInvokeLater());

			final String code = getMethodNode().getJythonCode();
			// The text is set on a later event-queue pass, and the lockout is lifted only after
			// it, so the document events from setText are still ignored.
			EventQueue.invokeLater(() -> {
				actionTA.setText(code);
				actionTA.setCaretPosition(0);
				actionTA.requestFocusInWindow();
				notifyLockout = false;
			});
		} else {
			// With no node the editor is cleared and the lockout is released immediately.
			actionTA.setText("");
			notifyLockout = false;
		}

	}

	public String getDisplayName() {
		return BundleUtil.i18n("fpmi.ActionConfig.ScriptEditor.Title");
	}

	public Icon getIcon() {
		return IconUtil.getIcon("scroll");
	}

	/**
	 * "swap".equals tolerates a missing "nav.mode" entry, returning false rather than failing.
	 */
	public boolean handles(MethodDescriptorNode node) {
		// plain scripts, and navigation builders in swap mode
		return node.getBuilderMode() == 0 ||
				(node.getBuilderMode() == 2 && "swap".equals(node.getBuilderInfo().get("nav.mode")));
	}




}
