/*
 * Edits one custom function of a component: its name, its parameter list and its script, whose
 * header, the text up to the end of the second triple quote, is rebuilt from the name and
 * parameter fields. Selecting a non-dummy CustomFunctionNode in the parent's tree loads it, and
 * any other selection empties and disables the fields. An edit in the name or parameter field
 * builds a new header, keeps the current body and writes the whole script back into the editor,
 * while a document filter blocks typing inside the header. Every accepted edit marks the node
 * dirty.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.vision.api.client.components.model.CustomFunction;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CustomFunctionEditor extends JPanel {

    private final JTextField nameField = new JTextField();
    private final JTextField paramField = new JTextField();
    private final PythonTextArea editor = new PythonTextArea();

    /**
     * Kept so initialize can re-run name validation once the new node is in place.
     */
    private final ValidatedTextField nameFieldValidator;
    private final SelectComponentPropertyAction insertProperty;
    private final InsertTagAction insertTag;

    /**
     * Held at null while fields are being filled, so the document listeners and validators ignore
     * those programmatic updates.
     */
    private CustomFunctionNode node;

    public CustomFunctionEditor(ComponentScriptEditor parent) {
        super(new MigLayout());

        DesignerContext context = parent.getVision().getDesignerContext();
        editor.setScriptHintMap(context.getScriptManager().getHintsMap());

        // The chosen property path replaces the editor's selection, or is inserted at the caret.
        insertProperty = new SelectComponentPropertyAction(parent, this) {
            @Override
            protected void onPropertySelected(String path) {
                editor.setSelectedText(path);
                editor.requestFocusInWindow();
            }
        };

        insertTag = new InsertTagAction(context, TextlikeComponent.of(editor));

        add(HeaderLabel.forKey("fpmi.ActionConfig.CustomFunction.Name"), "wrap");
        // Returns an error message or null, and accepts anything while no node is loaded.
        // "my_func1" passes as "myfunc1"; "1abc" fails the leading-digit test; a name the bean
        // already has as a method is rejected.
        nameFieldValidator = new ValidatedTextField(nameField) {
            @Override
            protected String validate(String textValue) {
                if (node != null) {
                    if (StringUtils.isBlank(textValue)) {
                        return "Function name cannot be blank";
                    }

                    String remaining = textValue.replace("_", "");
                    if (!StringUtils.isAlphanumeric(remaining)) {
                        return "Illegal characters found in function name";
                    }

                    // The first character is checked after stripping whitespace, so "2x" gives
                    // "2", which is numeric, and the name is rejected.
                    boolean startsWithNumber = StringUtils.isNumeric(StringUtils.substring(StringUtils.strip(textValue), 0, 1));
                    if (startsWithNumber || CustomFunction.hasMethodName(node.bean, textValue)) {
                        return String.format("'%s' cannot be used for this component", textValue);
                    }
                }

                return null;
            }
        };

        add(nameFieldValidator, "gap left 2px, width 250, wrap");
        add(HeaderLabel.forKey("fpmi.ActionConfig.CustomFunction.Parameters"), "wrap");
        add(new ValidatedTextField(paramField) {
            @Override
            protected String validate(String textValue) {
                if (node != null) {
                    // Separators, quotes, equals signs and stars are removed before the check: "a,
                    // b='x', *args" leaves "abxargs", which passes, while "a-b" fails.
                    String input = textValue
                        .replace("_", "")
                        .replace(" ", "")
                        .replace(",", "")
                        .replace("'", "")
                        .replace("\"", "")
                        .replace("=", "")
                        .replace("*", "");

                    // commons-lang3 treats "" as not alphanumeric, so the blank test lets empty
                    // input, or input made only of separators such as "_, ", pass.
                    if (!StringUtils.isAlphanumeric(input) && StringUtils.isNotBlank(input)) {
                        return "Illegal characters found in function parameters";
                    }
                }

                return null;
            }
        }, "gap left 2px, width 250, wrap");

        paramField.setToolTipText("A comma-separated list of variable names");

        add(HeaderLabel.forKey("fpmi.ActionConfig.CustomFunction.Script"), "wrap");

        VerticalToolbar toolbar = editor.getToolbar();
        toolbar.addAction(insertProperty);
        toolbar.addAction(insertTag);

        add(editor, "gap left 2px, push, grow");

        editor.getDocument().setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // Inserting into an empty document is always allowed, which lets the first script
                // load.
                if (StringUtils.isNotEmpty(editor.getText()) && restricted(offset)) { return; }
                super.insertString(fb, offset, string, attr);
            }

            @Override
            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                // Only the start offset is checked; a removal that starts after the header is
                // allowed.
                if (restricted(offset)) { return; }
                super.remove(fb, offset, length);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // setText replaces the whole document, which loads a fresh script (header included).
                if (restricted(offset) && length < fb.getDocument().getLength()) { return; }
                super.replace(fb, offset, length, text, attrs);
            }

            // The boundary is four characters past the start of the second triple quote: if it
            // starts at 40, offsets 0 to 43 are blocked. With fewer than two triple quotes,
            // ordinalIndexOf gives -1 and offsets 0 to 2 are blocked.
            private boolean restricted(int offset) {
                int docEndOffset = StringUtils.ordinalIndexOf(editor.getText(), "\"\"\"", 2) + 4;
                return offset < docEndOffset;
            }
        });

        // A cleared selection (null lead path) leaves the editor as it is; a dummy node is treated
        // like no function.
        parent.getTree().addTreeSelectionListener((e) -> {
            if (e.getNewLeadSelectionPath() != null) {
                TreePath path = e.getNewLeadSelectionPath();
                Object node = path.getLastPathComponent();

                if ( node instanceof CustomFunctionNode && !((CustomFunctionNode) node).isDummy()) {
                    initialize((CustomFunctionNode) path.getLastPathComponent());
                } else {
                    initialize(null);
                }
            }
        });

        initEvents();
    }

    public CustomFunctionNode getNode() {
        return node;
    }

    private void initEvents() {
        // editor.setText replaces the whole document, which the filter allows, and the editor's
        // own listener then finds the script unchanged and only marks the node dirty.
        nameField.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                if (node != null) {
                    CustomFunction function = node.getFunction();
                    function.setName(nameField.getText().trim());

                    rebuildScript(function);
                    editor.setText(function.getScript());
                    node.setDirty(true);
                }
            }
        });

        paramField.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                if (node != null) {
                    // Trimmed text is split by CustomFunction.parseParamsDirect into the list used
                    // to rebuild the header.
                    List<String> paramList = CustomFunction.parseParamsDirect(paramField.getText().trim());
                    CustomFunction function = node.getFunction();
                    function.setParams(paramList);

                    rebuildScript(function);
                    editor.setText(function.getScript());
                    node.setDirty(true);
                }
            }
        });

        editor.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                if (node != null) {
                    CustomFunction function = node.getFunction();
                    // Skips the redundant set when the change came from rebuildScript through
                    // setText.
                    if (!StringUtils.equals(function.getScript(), editor.getText())) {
                        function.setScript(editor.getText());
                    }
                    node.setDirty(true);
                }
            }
        });
    }

    /**
     * node is cleared first so the setText calls below reach the listeners with no node and
     * neither rewrite the script nor mark anything dirty; it is assigned afterwards and the name
     * is validated against it.
     */
    private void initialize(CustomFunctionNode node) {
        this.node = null;

        if (node == null) {
            emptyFields();
            setFieldsEnabled(false);
        } else {
            initFields(node.getFunction());
            setFieldsEnabled(true);
        }

        this.node = node;
        nameFieldValidator.reevaluate();
    }

    private void emptyFields() {
        nameField.setText("");
        paramField.setText("");
        editor.setText("");
    }

    /**
     * Name and parameters are parsed from the script itself rather than taken from the function's
     * stored fields.
     */
    private void initFields(CustomFunction function) {
        String script = function.getScript();
        nameField.setText(CustomFunction.parseName(script));
        paramField.setText(String.join(", ", CustomFunction.parseParams(script)));
        editor.setText(script);
    }

    private void setFieldsEnabled(boolean isEnabled) {
        nameField.setEnabled(isEnabled);
        paramField.setEnabled(isEnabled);
        editor.setEnabled(isEnabled);
        insertProperty.setEnabled(isEnabled);
        insertTag.setEnabled(isEnabled);
    }

    /**
     * The body is parsed out of the current script, so code below the header survives a rename or
     * a parameter change.
     */
    private void rebuildScript(CustomFunction function) {
        String header = CustomFunction.buildScriptHeader(function.getName(), function.getParams());
        String body = CustomFunction.parseBody(function.getScript());
        function.setScript(header + body);
    }
}
