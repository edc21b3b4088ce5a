// Stand-in for cinch (com.palantir.ptoss.cinch, not served): marks the enums that name what part of a model changed.
package com.palantir.ptoss.cinch.core;

public interface ModelUpdate {
}
