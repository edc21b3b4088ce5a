/*
 * Checked exception that carries only a message; VisionDesignerInterface.openBindingDialog
 * declares it.
 */
package com.garvozo.vision.api.designer;

public class NotBindableException extends Exception {
    public NotBindableException(String message) {
        super(message);
    }
}
