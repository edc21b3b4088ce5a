// Stand-in for the host platform: what to do when a tag is added where one of the same name is:
// stop with an error, replace it, give the new one a unique name, or merge into it.
package com.garvozo.ignition.common.tags.config;

public enum CollisionPolicy {
    Abort, Overwrite, Rename, MergeOverwrite
}
