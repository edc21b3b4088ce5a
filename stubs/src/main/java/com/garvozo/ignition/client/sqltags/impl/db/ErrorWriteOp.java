// Stand-in for the host platform: a write that failed, with its message or error.
package com.garvozo.ignition.client.sqltags.impl.db;

import com.garvozo.ignition.client.sqltags.impl.AbstractWriteOperation;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.event.ChangeListener;

public class ErrorWriteOp extends AbstractWriteOperation {
    private final String message;
    private final Throwable error;

    public ErrorWriteOp(TagPath tagPath, Object value, String message) {
        super(tagPath, value);
        this.message = message;
        this.error = null;
    }

    public ErrorWriteOp(TagPath tagPath, Object value, Exception error) {
        super(tagPath, value);
        this.message = error == null ? null : error.getMessage();
        this.error = error;
    }

    @Override
    public WriteResponse getWriteResponse() {
        return WriteResponse.FAIL;
    }

    @Override
    public String getResponseMessage() {
        return message;
    }

    @Override
    public Throwable getResponseError() {
        return error;
    }

    /** The result never changes, so the listener is never told. */
    @Override
    public void setChangeListener(ChangeListener listener) {
    }
}
