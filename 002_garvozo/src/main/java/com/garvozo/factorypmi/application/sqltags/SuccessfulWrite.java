/*
 * A write operation that reports success outright: no error, no message, a SUCCESS response, and
 * setChangeListener ignores its listener. The tag path and value are only handed on to
 * AbstractWriteOperation.
 */
package com.garvozo.factorypmi.application.sqltags;

import com.garvozo.ignition.client.sqltags.impl.AbstractWriteOperation;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.event.ChangeListener;

public class SuccessfulWrite extends AbstractWriteOperation {

    public SuccessfulWrite(final TagPath tagPath, final Object value) {
        super(tagPath, value);
    }

    @Override
    public Throwable getResponseError() {
        return null;
    }

    @Override
    public String getResponseMessage() {
        return null;
    }

    @Override
    public WriteResponse getWriteResponse() {
        return WriteResponse.SUCCESS;
    }

    @Override
    public void setChangeListener(ChangeListener listener) {
    }
}
