// Stand-in for the host platform: holds the latest value of one tag for the bindings that read
// it. startup subscribes through the client's tag manager; each change is kept and the
// interaction listeners are told. Several users may start it (a tag read twice in one binding
// shares one listener); shutdown ends the subscription for all of them. Saved with a window, it
// keeps its path (the bean property tagPath) and reads the tag anew when it starts.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TagListener implements TagChangeListener {
    private TagPath tagPath;
    private volatile QualifiedValue value;
    private final List<InteractionListener> listeners = new CopyOnWriteArrayList<>();
    private ClientTagManager subscribedTo;

    public TagListener() {
        this(null, null);
    }

    public TagListener(TagPath tagPath, Object value, QualityCode quality) {
        this(tagPath, new BasicQualifiedValue(value, quality == null ? QualityCode.Uncertain : quality));
    }

    public TagListener(TagPath tagPath, QualifiedValue value) {
        this.tagPath = tagPath;
        this.value = value == null ? new BasicQualifiedValue(null, QualityCode.Uncertain) : value;
    }

    /** The listened tag's path as written in bindings ("[provider]path"). */
    public String getTagPath() {
        return tagPath == null ? null : tagPath.toStringFull();
    }

    public void setTagPath(String path) throws IOException {
        tagPath = path == null ? null : TagPathParser.parse(path);
    }

    /** The latest value (the initial one until the first change arrives). */
    public QualifiedValue getTagQualifiedValue() {
        return value;
    }

    /** Adds the listener and, the first time, subscribes to the tag through the context's tag manager. */
    public synchronized void startup(CommonContext context, InteractionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (subscribedTo == null && context instanceof ClientContext cc && cc.getTagManager() != null) {
            subscribedTo = cc.getTagManager();
            subscribedTo.subscribeAsync(tagPath, this);
        }
    }

    /** Ends the subscription and forgets the listeners. */
    public synchronized void shutdown() {
        if (subscribedTo != null) {
            subscribedTo.unsubscribeAsync(tagPath, this);
            subscribedTo = null;
        }
        listeners.clear();
    }

    public boolean isRunning() {
        return subscribedTo != null;
    }

    @Override
    public void tagChanged(TagChangeEvent e) {
        QualifiedValue v = e.getValue();
        value = v == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound) : v;
        for (InteractionListener l : listeners) {
            l.childInteractionUpdated();
        }
    }

    @Override
    public String toString() {
        return "TagListener[" + tagPath + " = " + value + "]";
    }
}
