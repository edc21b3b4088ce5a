// Stand-in for the host platform: the diagnostics of a tag at a path (whether it was found).
package com.garvozo.ignition.common.tags.status;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.tags.model.TagPath;

public class TagDiagnostics {
    private final TagPath path;
    private final boolean found;
    private final DiagnosticsSample diagnostics;

    public TagDiagnostics(TagPath path, boolean found) {
        this.path = path;
        this.found = found;
        this.diagnostics = new DiagnosticsSample(path == null ? "" : path.toStringFull());
    }

    public TagPath getPath() {
        return path;
    }

    public boolean isFound() {
        return found;
    }

    public DiagnosticsSample getDiagnostics() {
        return diagnostics;
    }
}
