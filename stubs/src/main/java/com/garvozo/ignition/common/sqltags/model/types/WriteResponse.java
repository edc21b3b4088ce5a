// Stand-in for the host platform: the result of a tag write.
package com.garvozo.ignition.common.sqltags.model.types;

public enum WriteResponse {
    SUCCESS, FAIL, PENDING
}
