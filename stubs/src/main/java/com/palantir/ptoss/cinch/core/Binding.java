// Stand-in for cinch (com.palantir.ptoss.cinch, not served): told when a model it is bound to changes.
package com.palantir.ptoss.cinch.core;

public interface Binding {
    <T extends Enum<?> & ModelUpdate> void update(T... changed);
}
