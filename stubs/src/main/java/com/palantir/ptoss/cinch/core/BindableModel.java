// Stand-in for cinch (com.palantir.ptoss.cinch, not served): a model that tells its bindings when it changes.
package com.palantir.ptoss.cinch.core;

public interface BindableModel {
    void bind(Binding toBind);

    void unbind(Binding toUnbind);

    <T extends Enum<T> & ModelUpdate> void modelUpdated(T... changed);
}
