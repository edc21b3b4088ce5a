// Stand-in for cinch (com.palantir.ptoss.cinch, not served): a model keeping its bindings in a list; update() tells
// them all of an unspecified change.
package com.palantir.ptoss.cinch.core;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultBindableModel implements BindableModel, Serializable {
    private static final long serialVersionUID = 1L;

    private transient List<Binding> bindings;

    private List<Binding> bindings() {
        if (bindings == null) {
            bindings = new CopyOnWriteArrayList<>();
        }
        return bindings;
    }

    @Override
    public void bind(Binding toBind) {
        bindings().add(toBind);
    }

    @Override
    public void unbind(Binding toUnbind) {
        bindings().remove(toUnbind);
    }

    /** Tells every binding of an unspecified change. */
    public void update() {
        modelUpdated(ModelUpdates.UNSPECIFIED);
    }

    @Override
    @SafeVarargs
    public final <T extends Enum<T> & ModelUpdate> void modelUpdated(T... changed) {
        for (Binding b : bindings()) {
            b.update(changed);
        }
    }
}
