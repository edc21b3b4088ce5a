// Stand-in for cinch (com.palantir.ptoss.cinch, not served): the general kinds of model change.
package com.palantir.ptoss.cinch.core;

public enum ModelUpdates implements ModelUpdate {
    ALL, UNSPECIFIED, DATA, META
}
