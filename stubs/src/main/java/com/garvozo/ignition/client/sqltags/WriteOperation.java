// Stand-in for the host platform: a write of a value to a tag: its result (response, message or
// error), and a listener told when the result changes.
package com.garvozo.ignition.client.sqltags;

import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.event.ChangeListener;

public interface WriteOperation {
    TagPath getTagPath();

    Object getValue();

    WriteResponse getWriteResponse();

    String getResponseMessage();

    Throwable getResponseError();

    void setChangeListener(ChangeListener listener);
}
