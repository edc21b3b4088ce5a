// Stand-in for the host platform: reads tag values.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface TagManager {
    /** The values of the paths, in order (Bad_NotFound for a path no tag has). */
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths);
}
