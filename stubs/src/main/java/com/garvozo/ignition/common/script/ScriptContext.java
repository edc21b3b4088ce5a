// Stand-in for the host platform: the context of the script running on this thread: a
// description, the project, the default tag provider and datasource, and the folder relative tag
// paths start in. push() sets it for a block (closed with try-with-resources).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.UnaryOperator;

public final class ScriptContext {
    private static final ThreadLocal<Deque<ScriptContext>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ScriptContext> BASE = ThreadLocal.withInitial(ScriptContext::new);

    /** Ends a pushed context. */
    public interface ContextCloseable extends AutoCloseable {
        @Override
        void close();
    }

    private String description;
    private String project;
    private String tagProvider;
    private String datasource;
    private TagPath relativeTagPathRoot;

    private ScriptContext() {
    }

    private ScriptContext(ScriptContext from) {
        description = from.description;
        project = from.project;
        tagProvider = from.tagProvider;
        datasource = from.datasource;
        relativeTagPathRoot = from.relativeTagPathRoot;
    }

    /** The context in force on this thread. */
    public static ScriptContext current() {
        Deque<ScriptContext> s = STACK.get();
        return s.isEmpty() ? BASE.get() : s.peek();
    }

    /** Sets a context, made from the current one by the function, until the result is closed. */
    public static ContextCloseable push(UnaryOperator<ScriptContext> setup) {
        ScriptContext c = setup.apply(new ScriptContext(current()));
        Deque<ScriptContext> s = STACK.get();
        s.push(c);
        return () -> s.remove(c);
    }

    public static void setDefaultDatasource(String datasource) {
        current().datasource = datasource;
    }

    public static void setDefaultTagProvider(String tagProvider) {
        current().tagProvider = tagProvider;
    }

    public static void setRelativeTagPathRoot(TagPath root) {
        current().relativeTagPathRoot = root;
    }

    public static String getDefaultDatasource() {
        return current().datasource;
    }

    public static String getDefaultTagProvider() {
        return current().tagProvider;
    }

    public static TagPath getRelativeTagPathRoot() {
        return current().relativeTagPathRoot;
    }

    public ScriptContext description(String description) {
        this.description = description;
        return this;
    }

    public ScriptContext project(String project) {
        this.project = project;
        return this;
    }

    public ScriptContext tagProvider(String tagProvider) {
        this.tagProvider = tagProvider;
        return this;
    }

    public ScriptContext datasource(String datasource) {
        this.datasource = datasource;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getProject() {
        return project;
    }
}
