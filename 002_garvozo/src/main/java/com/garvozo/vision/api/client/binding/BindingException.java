/*
 * A checked exception for binding failures that pairs a QualityCode with a message, a cause, or
 * both. Callers can read the quality back through getQuality.
 */
package com.garvozo.vision.api.client.binding;

import com.garvozo.ignition.common.model.values.QualityCode;

/**
 * Represents an error in execution or setup of a binding.
 *
 */
public class BindingException extends Exception {

    /**
     * Set in every constructor and never changed; it is null when a null code is passed.
     */
    private QualityCode quality;

    public BindingException(QualityCode q, String msg) {
        super(msg);
        quality = q;
    }

    public BindingException(QualityCode q, Throwable ex) {
        super(ex);
        quality = q;
    }

    public BindingException(QualityCode q, String msg, Throwable ex) {
        super(msg, ex);
        quality = q;
    }

    public QualityCode getQuality() {
        return quality;
    }
}
