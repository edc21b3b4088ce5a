// Stand-in for the host platform: a package of script functions ("system", "system.tag"...) with
// its sub packages and functions, for script editors (common.script).
package com.garvozo.ignition.common.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

public class PackageTreeNode {
    private final String name;
    private final Map<String, PackageTreeNode> children = new TreeMap<>();
    private final List<ScriptFunctionHint> functions = new ArrayList<>();

    /** A package (the root has the empty name). */
    public PackageTreeNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The sub package of the name, made when missing. */
    public PackageTreeNode getOrCreateChild(String childName) {
        return children.computeIfAbsent(childName, PackageTreeNode::new);
    }

    /** The package at the dotted path below this one ("tag" or "util.net"), or null. */
    public PackageTreeNode find(String dottedPath) {
        PackageTreeNode n = this;
        for (String part : dottedPath.split("\\.")) {
            n = n.children.get(part);
            if (n == null) {
                return null;
            }
        }
        return n;
    }

    /** The sub packages, by name. */
    public List<PackageTreeNode> getChildren() {
        return new ArrayList<>(children.values());
    }

    public List<ScriptFunctionHint> getFunctions() {
        return Collections.unmodifiableList(functions);
    }

    public void addFunction(ScriptFunctionHint hint) {
        functions.add(hint);
    }

    @Override
    public String toString() {
        return name;
    }
}
