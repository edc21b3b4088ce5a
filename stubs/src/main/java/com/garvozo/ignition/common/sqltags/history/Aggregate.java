// Stand-in for the host platform: an aggregation function that reduces the raw history values of a time window.
package com.garvozo.ignition.common.sqltags.history;

import java.io.Serializable;

public interface Aggregate extends Serializable {
}
