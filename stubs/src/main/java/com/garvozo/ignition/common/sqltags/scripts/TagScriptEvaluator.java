// Stand-in for the host platform: the compiled event scripts of one tag; invoking an id runs that
// script (if the tag has it) with the tag, its path and the event's parameters.
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Set;

public interface TagScriptEvaluator {
    /** The ids of the scripts the tag has. */
    Set<String> getDefinedIds();

    void invoke(String id, Tag tag, TagPath path, TagScriptMonitor monitor, Object... params);
}
