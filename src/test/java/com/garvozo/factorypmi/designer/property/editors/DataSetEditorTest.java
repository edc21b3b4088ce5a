package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The dataset property editor's dialog, used to add a row. */
class DataSetEditorTest {

    /** Presses the buttons (by text) of the next dialog that shows, in order; closes it when one is missing. */
    static void pressInNextDialog(String... buttons) {
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        EventQueue.invokeLater(() -> {
                            for (String text : buttons) {
                                JButton b = find(w, JButton.class, x -> text.equals(x.getText()));
                                if (b == null) {
                                    // no such button: the dialog is closed unanswered
                                    w.setVisible(false);
                                    return;
                                }
                                b.doClick();
                            }
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    void theDialogAddsARow() throws Exception {
        DataSetEditor editor = onEdt(() -> {
            DataSetEditor e = new DataSetEditor();
            e.setValue(new BasicDataset(List.of("Value", "Label"), List.of(Integer.class, String.class)));
            return e;
        });
        pressInNextDialog("Add Row", "OK");
        onEdt(() -> {
            editor.inspectButton.doClick();
            return null;
        });
        Dataset edited = (Dataset) editor.getValue();
        assertEquals(1, edited.getRowCount());
        assertEquals(2, edited.getColumnCount());
    }
}
