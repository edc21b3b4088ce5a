// Stand-in for the host platform: keeps the completion providers of open code editors, so project
// scripts can be offered for completion in them.
package com.garvozo.ignition.designer.gui.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptIndexer {
    private static final List<Object> providers = new CopyOnWriteArrayList<>();

    public static void register(Object completionProvider) {
        providers.add(completionProvider);
    }

    public static void unregister(Object completionProvider) {
        providers.remove(completionProvider);
    }
}
