package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.ExpressionPropertyAdapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.expression.ComponentRunScriptExpression;
import com.garvozo.factorypmi.application.binding.interchange.ExpressionBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ExpressionConfigurator extends AbstractConfigurator implements BindingNamspaceKeys {

    CodeEditor expressionTA;
    
    JButton opButton;
    JButton funcButton;

    JCheckBox overlayOptOut;

    InsertPropertyAction insertPropertyAction;
    TagReferenceAction insertTagAction;

    boolean startupEmpty = false;

    @Override
    public void init(VisionDesignerImpl context,
                     Component bean,
                     String propName,
                     PropertyAdapter adapter,
                     InteractionController controller) {
        super.init(context, bean, propName, adapter, controller);

        // There is only one configurator panel created for this configurator; check if the
        // editor field is null before re-init'ing the components.
        initComponents();

        if (adapter instanceof ExpressionPropertyAdapter) {
            startupEmpty = false;
            ExpressionPropertyAdapter epa = (ExpressionPropertyAdapter)adapter;
            // The source is taken from the adapter relative to the current binding root rather
            // than the stored text, so the editor shows paths as they read from this window.
            String updatedSource = epa.getUpdatedSource(getBindingRoot());
            expressionTA.setText(updatedSource);
            overlayOptOut.setSelected(epa.isOverlayOptOut());
        }
        else {
            // Marks the editor as unseeded so displayed() may fill it from a property or tag
            // picked before the configurator opened; an existing expression is never overwritten
            // that way.
            startupEmpty = true;
        }



    }

    @Override
    public void displayed() {
        // Seeding happens only for a new binding; a property selection takes precedence over a tag
        // selection when the shared namespace holds both keys.
        if (startupEmpty) {

            // If seeded with a property or tag node,
            // set it into the binding (after clearing it).
            if (getSharedNamespace().containsKey("selectedProperty")) {
                PropertyNode pn = (PropertyNode)getSharedNamespace().get("selectedProperty");
                if (pn != null) {
                    String path = getBindingRoot().getPathForComponent(pn.getParent());
                    // The reference is the component path plus the property name, e.g. a component
                    // at "Root Container.Label" and property "text" gives "{Root
                    // Container.Label.text}".
                    path = path + "." + pn.getProperty().getName();

                    expressionTA.setText("{" + path + "}");
                }
            }
            else if (getSharedNamespace().containsKey("selectedTag")) {
                BrowseTreeNode tag = (BrowseTreeNode)getSharedNamespace().get("selectedTag");
                // Meta nodes are skipped, leaving the editor empty, since they have no tag path to
                // reference.
                if ((tag != null) && (! tag.isMetaNode())){
                    expressionTA.setText("{" + tag.getTagPath().toStringFull() + "}");
                }
            }

        }
    }

    protected void initComponents() {

        // This configurator has a single panel for all possible properties,
        // so recycle the components where possible.
        if (expressionTA == null) {

            expressionTA = CodeEditorFactory.newExpressionLanguageEditor(getDesignerContext().getExpressionFunctionFactory());

            expressionTA.setPreferredSize(new Dimension(200,500));
            expressionTA.setMinimumSize(new Dimension(300,300));

            DefaultToolBar bar = new DefaultToolBar(SwingConstants.VERTICAL);
            bar.setFloatable(false);
            bar.setRollover(true);

            // Both insert actions write into the editor at the caret through the same text adapter
            // that the context menu also uses.
            insertPropertyAction = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(expressionTA));
            JButton b = new JButton(insertPropertyAction);
            b.setText("");
            bar.add(b);

            insertTagAction = new TagReferenceAction(TextlikeComponent.of(expressionTA), null, () -> TagSelectionTreePanel.fullBrowseTree(getDesignerContext()))
                .setStyle(TagReferenceAction.ReferenceStyle.Expression);
            b = new JButton(insertTagAction);
            b.setText("");
            bar.add(b);

            opButton = new JButton(IconUtil.getIcon("operator"));
            opButton.setToolTipText("Operators");
            bar.add(opButton);

            funcButton = new JButton(VectorIcons.get("functions"));
            funcButton.setToolTipText("Functions");
            bar.add(funcButton);

            overlayOptOut = new JCheckBox(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Name"));
            overlayOptOut.setToolTipText(BundleUtil.get().getString("fpmi.Configurators.OverlayOptOut.Tooltip"));


            JPanel main = new JPanel(new BorderLayout());
            main.add(expressionTA, BorderLayout.CENTER);
            main.add(bar, BorderLayout.EAST);


            // The first column is a fixed 2px gutter; headers span both columns while the editor
            // and checkbox skip into the second, giving them an indent under each header.
            setLayout(new MigLayout("ins 16, fill", "[2px!][]"));

            add(HeaderLabel.forKey("fpmi.Configurators.ExpressionConfigurator.Title"),
                "spanx 2, wrap r");

            add(main, "skip, grow, push, wrap u");
            add(HeaderLabel.forKey("words.options"), "spanx 2, wrap r");
            add(overlayOptOut, "skip");

            // Called only on first construction; calling it again on reuse would stack duplicate
            // mouse and button listeners.
            addContextMenu();
        }
        else {
            // On reuse every per-property state is cleared and both insert actions are re-pointed
            // at the editor, so text or options from the previously configured property cannot
            // leak into this one.
            expressionTA.setText("");
            insertPropertyAction.reset(TextlikeComponent.of(expressionTA));
            insertTagAction.reset(TextlikeComponent.of(expressionTA));
            overlayOptOut.setSelected(false);
        }

    }

    void addContextMenu() {
        ExpressionEditorContextMenu menu = ExpressionEditorContextMenu
                .createForCodeEditor(getDesignerContext().getExpressionFunctionFactory(),
                    expressionTA,
                    new Action[]{insertPropertyAction, insertTagAction});

        // The listener goes on the painter because that is the surface receiving clicks; focus and
        // caret are forced first so a menu insertion lands at a visible caret.
        expressionTA.getPainter().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                expressionTA.requestFocus();
                expressionTA.setCaretVisible(true);

                // Right button shows the context menu
                if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)  {
                    menu.show(expressionTA.getPainter(), e.getX(), e.getY());
                }
            }
        });
        
        opButton.addActionListener(e -> {
            expressionTA.requestFocus();
            expressionTA.setCaretVisible(true);

            // Both toolbar popups open just below their button, anchored at its left edge.
            menu.getOpPopup().show(opButton, 0, opButton.getHeight());
        });

        funcButton.addActionListener(e -> {
            expressionTA.requestFocus();
            expressionTA.setCaretVisible(true);

            menu.getFuncPopup().show(funcButton, 0, funcButton.getHeight());
        });
    }

    @Override
    public boolean tryCommit() {

        // If the binding fails, the error dialog is shown internally.
        // That's why the boolean is returned in full for this call instead of just
        // returning true after performing the binding.
        return bind(getBindContext(), new ExpressionBindingConfig(expressionTA.getText(), overlayOptOut.isSelected()));
    }

    @Override
    public boolean handlesType(PropertyAdapter adapter) {
        return adapter instanceof ExpressionPropertyAdapter;
    }

    @Override
    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        return DynamicDataConfigurator.BindingCategory.Property;
    }


    /**
     * An extension of the normal {@link FunctionFactory} to allow
     * for component-specific function addition. For any given property, it might
     * only be useful in the context of that property's component.
     */
    private static class ComponentFunctionFactory extends AbstractFunctionFactory {

        /**
         * The parent factory supplies all standard functions; only runScript is replaced, so it
         * runs against this binding's component.
         */
        ComponentFunctionFactory(BindingContext context) {
            super(context.getContext().getExpressionFunctionFactory());

            String category = "Advanced";

            // The default function also needs to know what component's
            // script handler to pass execution off to.
            ComponentRunScriptExpression runScriptOveride = new ComponentRunScriptExpression((JComponent)context.getComponent());
            addFunction("runScript", category, runScriptOveride);
        }

    }


    /**
     * Returns false after showing the error to the user, for either a parse failure or a failure
     * connecting bound variables; in both cases nothing on the component changes.
     */
    public static boolean bind(BindingContext context, ExpressionBindingConfig binding) {

        BindingRoot window = context.getBindingRoot();
        String propName = context.getProperty().getName();

        ELParserHarness parser = new ELParserHarness();

        FunctionFactory functionFactory = new ComponentFunctionFactory(context);
        // The component-specific factory is passed to the binder so runScript calls in this
        // expression resolve to the component override.
        ExpressionParseContext binder = BindUtilities.newBinder(window, context.getTagManager(), null, functionFactory);
        Expression expr;
        try {
            // If parsing throws an exception, report it to the user and do nothing else
            expr = parser.parse(binding.expression, binder);
        }
        catch (Exception ex) {
            // Alert the user to problems with the parse and return.
            ErrorUtil.showError(ex.getMessage());
            return false;
        }

        // At this point the parse was successful; create the new adapter that is discarded
        // if binding fails (same as with the parser failing above).
        ExpressionPropertyAdapter newAdapter = new ExpressionPropertyAdapter();

        // Bind any variables
        try {
            BindUtilities.connectBindings(window, context.getTagManager(), expr, newAdapter, newAdapter);
        }
        // Show a generic message, or the exception's message if there is one.
        catch (RuntimeException e) {
            // A null or empty message falls back to a generic text so the dialog is never blank.
            if (e.getMessage() == null || e.getMessage().isEmpty()) {
                ErrorUtil.showError("Unknown error occurred during bound variable connection.", e);
            }
            else {
                ErrorUtil.showError(e.getMessage(), e);
            }
            return false;
        }

        // This is the component targeted for binding, even if the namespace represents the window.
        Component component = context.getComponent();

        // The old adapter is removed only after both the parse and the variable connection have
        // succeeded, so a failed commit leaves the existing binding in place.
        context.getController().removePropertyAdapter(component, propName);

        // The adapter keeps both the parsed expression and its source text; the source is what
        // init() later reloads into the editor.
        newAdapter.setExpression(expr);
        newAdapter.setExpressionSource(binding.expression);
        newAdapter.setOverlayOptOut(binding.overlayOptOut);

        // This must be called before setting the bound property.
        initializeNewPropertyAdapter(newAdapter, context.getProperty(), component);
        // Installing the adapter last means the controller only ever sees a fully configured,
        // initialized adapter.
        context.getController().setPropertyAdapter(component, propName, newAdapter);

        return true;
    }
}
