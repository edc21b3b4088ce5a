// Stand-in for the host platform: runs Jython scripts for a project. Script modules (Java objects
// or classes) are mounted under dotted paths ("system.util"): their public methods become Python
// functions (Jython's own method binding, which also passes keyword arguments to methods written as
// (PyObject[] args, String[] keywords)) and their public static fields become values. Scripts see
// the root modules ("system", ...) in their namespace; system.dataset and system.file hold the
// platform's dataset and file functions from the start.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.FileUtilities;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;

public class ScriptManager {
    private static final Set<String> OBJECT_METHODS = new HashSet<>();
    private static volatile CompletableFuture<Void> init;

    static {
        for (Method m : Object.class.getMethods()) {
            OBJECT_METHODS.add(m.getName());
        }
    }

    /** A script that should define a function does not. */
    public static class UndefinedFunctionException extends Exception {
        private static final long serialVersionUID = 1L;

        public UndefinedFunctionException(String message) {
            super(message);
        }
    }

    private final String projectName;
    private final Map<String, PyModule> modules = new LinkedHashMap<>();
    private final Map<String, PyModule> roots = new LinkedHashMap<>();
    private final Map<String, List<ScriptFunctionHint>> hints = new TreeMap<>();
    private volatile boolean paused;

    public ScriptManager(String projectName) {
        this.projectName = projectName;
        ensureInitialized();
        // the platform's functions of every scope
        addScriptModule("system.dataset", DatasetUtilities.class);
        addScriptModule("system.file", FileUtilities.class);
    }

    /** Starts the interpreter in the background; the script library folder goes on its path. */
    public static synchronized void asynchInit(String pylibPath) {
        if (init == null) {
            init = CompletableFuture.runAsync(() -> initialize(pylibPath));
        }
    }

    private static synchronized void initialize(String pylibPath) {
        Properties post = new Properties();
        if (pylibPath != null) {
            post.setProperty("python.path", pylibPath);
        }
        post.setProperty("python.import.site", "false");
        post.setProperty("python.console.encoding", "UTF-8");
        PySystemState.initialize(System.getProperties(), post, new String[0]);
        if (pylibPath != null && new File(pylibPath).isDirectory()) {
            Py.getSystemState().path.append(Py.newString(pylibPath));
        }
    }

    private static void ensureInitialized() {
        CompletableFuture<Void> f;
        synchronized (ScriptManager.class) {
            if (init == null) {
                init = CompletableFuture.runAsync(() -> initialize(null));
            }
            f = init;
        }
        f.join();
    }

    public String getProjectName() {
        return projectName;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Pauses the project's scheduled scripts (timers) while true. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The module at the dotted path, made (with its parents) if missing. */
    public synchronized PyModule getModule(String path) {
        PyModule m = modules.get(path);
        if (m != null) {
            return m;
        }
        int dot = path.lastIndexOf('.');
        m = new PyModule(path);
        modules.put(path, m);
        if (dot < 0) {
            roots.put(path, m);
        } else {
            getModule(path.substring(0, dot)).__setattr__(path.substring(dot + 1), m);
        }
        Py.getSystemState().modules.__setitem__(path, m);
        return m;
    }

    /**
     * Runs the Python code as the body of the module at the dotted path (made with its parents if
     * missing): what it defines becomes the module's attributes. The code sees the root modules.
     */
    public synchronized void addPythonModule(String path, String code) throws JythonExecException {
        PyModule m = getModule(path);
        PyObject dict = m.__dict__;
        roots.forEach((name, root) -> {
            if (dict.__finditem__(name) == null) {
                dict.__setitem__(name, root);
            }
        });
        PyCode compiled;
        try {
            compiled = Py.compile_flags(code, "<module:" + path + ">", CompileMode.exec, new CompilerFlags());
            Py.runCode(compiled, dict, dict);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    public void addScriptModule(String path, Object module) {
        addScriptModule(path, module, null);
    }

    /**
     * Mounts the public methods (and public static fields) of the object, or the static ones of a
     * class, as the functions of the module at the path. A later module at the same path adds to
     * it, replacing functions of the same name.
     */
    public synchronized void addScriptModule(String path, Object module, ScriptFunctionDocProvider docProvider) {
        PyModule m = getModule(path);
        boolean isClass = module instanceof Class;
        Class<?> clazz = isClass ? (Class<?>) module : module.getClass();
        PyObject target = isClass ? Py.java2py(clazz) : Py.java2py(module);
        Set<String> done = new HashSet<>();
        List<ScriptFunctionHint> moduleHints = hints.computeIfAbsent(path, p -> new ArrayList<>());
        for (Method method : clazz.getMethods()) {
            String name = method.getName();
            if (OBJECT_METHODS.contains(name) || !Modifier.isPublic(method.getDeclaringClass().getModifiers())
                || (isClass && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            if (done.add(name)) {
                PyObject fn = target.__findattr__(name);
                if (fn != null) {
                    m.__setattr__(name, fn);
                }
                moduleHints.removeIf(h -> h.getName().equals(name));
            }
            if (!method.isAnnotationPresent(NoHint.class)) {
                moduleHints.add(hint(path, method, docProvider));
            }
        }
        for (Field f : clazz.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                try {
                    m.__setattr__(f.getName(), Py.java2py(f.get(null)));
                } catch (IllegalAccessException e) {
                    // not readable: left out
                }
            }
        }
    }

    private static ScriptFunctionHint hint(String path, Method method, ScriptFunctionDocProvider docs) {
        List<String> params = new ArrayList<>();
        List<String> paramDocs = new ArrayList<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            String pname = "arg" + i;
            for (Annotation a : annotations[i]) {
                if (a instanceof ScriptArg sa) {
                    pname = sa.value();
                }
            }
            params.add(pname);
            paramDocs.add(docs == null ? null : docs.getParameterDescription(path, method, pname));
        }
        return new ScriptFunctionHint(method.getName(), params, paramDocs,
            docs == null ? null : docs.getMethodDescription(path, method));
    }

    /** The functions of the module paths as a tree of packages (the root has the empty name). */
    public synchronized PackageTreeNode getHintsTree() {
        PackageTreeNode root = new PackageTreeNode("");
        hints.forEach((path, fns) -> {
            PackageTreeNode n = root;
            for (String part : path.split("\\.")) {
                n = n.getOrCreateChild(part);
            }
            fns.forEach(n::addFunction);
        });
        return root;
    }

    /** The functions of each module path, for script editors. */
    public synchronized Map<String, List<ScriptFunctionHint>> getHintsMap() {
        Map<String, List<ScriptFunctionHint>> copy = new TreeMap<>();
        hints.forEach((k, v) -> copy.put(k, List.copyOf(v)));
        return copy;
    }

    /** A new namespace holding the root modules ("system", ...). */
    public synchronized PyStringMap createLocalsMap() {
        PyStringMap map = new PyStringMap();
        roots.forEach(map::__setitem__);
        return map;
    }

    private PyStringMap globalsFor(PyStringMap locals) {
        PyStringMap g = createLocalsMap();
        g.update(GlobalMapScriptAccess.globals);
        return g;
    }

    public void runCode(PyCode code, PyStringMap locals) throws JythonExecException {
        runCode(code, locals, globalsFor(locals));
    }

    public void runCode(PyCode code, PyStringMap locals, PyStringMap globals) throws JythonExecException {
        try {
            Py.runCode(code, locals, globals);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    /** Compiles and runs the script text; the file name shows in tracebacks. */
    public void runCode(String code, PyStringMap locals, String filename) throws JythonExecException {
        PyCode compiled;
        try {
            compiled = Py.compile_flags(code, filename, CompileMode.exec, new CompilerFlags());
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
        runCode(compiled, locals, locals);
    }

    public PyObject runFunction(PyObject function, PyObject... args) throws JythonExecException {
        try {
            return function.__call__(args);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    /** Runs the script text (which must define the function) and gives the function. */
    public ScriptFunction compileFunction(String description, String functionName, String code)
        throws JythonExecException, UndefinedFunctionException {
        PyStringMap ns = createLocalsMap();
        runCode(code, ns, description);
        PyObject fn = ns.__finditem__(functionName);
        if (!(fn instanceof PyFunction)) {
            throw new UndefinedFunctionException(description + " does not define the function '" + functionName + "'");
        }
        return new ScriptFunction(this, description, fn);
    }

    /** Forgets the modules imported from the script library folder, so they are imported afresh. */
    public void clearThirdPartyModules() {
        PyObject sysModules = Py.getSystemState().modules;
        List<PyObject> keys = new ArrayList<>();
        for (PyObject k : sysModules.asIterable()) {
            keys.add(k);
        }
        for (PyObject k : keys) {
            PyObject mod = sysModules.__finditem__(k);
            PyObject file = mod == null ? null : mod.__findattr__("__file__");
            if (file != null && file != Py.None && !modules.containsKey(k.toString())) {
                sysModules.__delitem__(k);
            }
        }
    }
}
