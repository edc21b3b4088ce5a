// Stand-in for the host platform: the older tag functions of system.tag: read, readAll, write,
// writeAll (writes give 1 for success, 0 for failure).
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.python.core.PyObject;

public class LegacyClientTagUtilities {
    private final ClientTagManager tagManager;
    private final ClientTagUtilities paths;

    public LegacyClientTagUtilities(ClientContext context, ClientTagManager tagManager) {
        this.tagManager = tagManager;
        this.paths = new ClientTagUtilities(context, tagManager);
    }

    public QualifiedValue read(@ScriptArg("path") String path) throws Exception {
        return tagManager.readAsync(List.of(paths.parse(path)))
            .get(ClientTagUtilities.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS).get(0);
    }

    public List<QualifiedValue> readAll(@ScriptArg("paths") PyObject tagPaths) throws Exception {
        return tagManager.readAsync(paths.toPaths(tagPaths)).get(ClientTagUtilities.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public int write(@ScriptArg("path") String path, @ScriptArg("value") Object value) throws Exception {
        List<Object> values = new ArrayList<>();
        values.add(value);
        QualityCode q = tagManager.writeAsync(List.of(paths.parse(path)), values)
            .get(ClientTagUtilities.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS).get(0);
        return q != null && q.isGood() ? 1 : 0;
    }

    public int[] writeAll(@ScriptArg("paths") PyObject tagPaths, @ScriptArg("values") Object[] values) throws Exception {
        List<TagPath> p = paths.toPaths(tagPaths);
        List<Object> v = new ArrayList<>(List.of(values));
        List<QualityCode> qs = tagManager.writeAsync(p, v).get(ClientTagUtilities.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        int[] out = new int[qs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = qs.get(i) != null && qs.get(i).isGood() ? 1 : 0;
        }
        return out;
    }
}
