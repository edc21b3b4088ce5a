// Stand-in for the host platform: the tag functions of system.tag in client scope: blocking reads
// and writes of tag paths (text or TagPath) through the client's tag manager, and whether a tag
// exists.
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.python.core.Py;
import org.python.core.PyObject;

public class ClientTagUtilities {
    /** How long a blocking call waits by default, in milliseconds. */
    public static final long DEFAULT_TIMEOUT = 45000;

    private final ClientContext context;
    private final ClientTagManager tagManager;

    public ClientTagUtilities(ClientContext context, ClientTagManager tagManager) {
        this.context = context;
        this.tagManager = tagManager;
    }

    /** The paths of a Python string or sequence of strings (relative paths use the default provider). */
    List<TagPath> toPaths(PyObject paths) {
        List<TagPath> out = new ArrayList<>();
        Iterable<PyObject> items = paths instanceof org.python.core.PyBaseString ? List.of(paths) : paths.asIterable();
        for (PyObject item : items) {
            Object o = item.__tojava__(Object.class);
            if (o instanceof TagPath tp) {
                out.add(tp);
            } else {
                out.add(parse(item.toString()));
            }
        }
        return out;
    }

    TagPath parse(String path) {
        try {
            return TagPathParser.parse(context == null ? null : context.getDefaultTagProviderName(), path);
        } catch (IOException e) {
            throw Py.ValueError("Invalid tag path '" + path + "': " + e.getMessage());
        }
    }

    /** The values of the tags, in order (Bad_NotFound for a path no tag has). */
    public List<QualifiedValue> readBlocking(@ScriptArg("tagPaths") PyObject tagPaths) throws Exception {
        return tagManager.readAsync(toPaths(tagPaths)).get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /** Writes the values to the tags; gives the quality of each write. */
    public List<QualityCode> writeBlocking(@ScriptArg("tagPaths") PyObject tagPaths,
                                           @ScriptArg("values") PyObject values) throws Exception {
        List<TagPath> paths = toPaths(tagPaths);
        List<Object> vals = new ArrayList<>();
        Iterable<PyObject> items = paths.size() == 1 && !(values instanceof org.python.core.PySequenceList)
            ? List.of(values) : values.asIterable();
        for (PyObject v : items) {
            Object o = v.__tojava__(Object.class);
            vals.add(v == Py.None ? null : o == Py.NoConversion ? v.toString() : o);
        }
        if (vals.size() != paths.size()) {
            throw Py.ValueError("There are " + paths.size() + " tag paths and " + vals.size() + " values");
        }
        return tagManager.writeAsync(paths, vals).get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /** Whether a tag is at the path. */
    public boolean exists(@ScriptArg("tagPath") String tagPath) throws Exception {
        QualifiedValue v = tagManager.readAsync(List.of(parse(tagPath))).get(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS).get(0);
        return v != null && !QualityCode.Bad_NotFound.equals(v.getQuality());
    }
}
