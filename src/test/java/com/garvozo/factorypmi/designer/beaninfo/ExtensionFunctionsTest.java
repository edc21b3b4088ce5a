/*
 * Checks the extension functions that component bean infos declare in their bean descriptor. It
 * reuses the bean info scan of BeanInfoIntrospectionTest and starts Jython once. Each declared
 * function's default script runs in a fresh interpreter, and its positional argument count must
 * equal the declared arguments plus one for the component. Where the body only returns one of its
 * arguments, the function is called to check that the argument arrives in its declared place.
 * Structural problems and script errors are collected into one list, while a wrong returned value
 * fails at once.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * The extension functions that bean infos declare: each becomes a valid Python function (as the
 * script editor starts it) that takes the component and the declared arguments in order; the
 * component can hold such functions.
 */
class ExtensionFunctionsTest {

    @Test
    void declaredFunctionsGiveRunnableDefaultScriptsOnExtensibleComponents() throws Exception {
        Properties props = new Properties();
        // Skipping the site import at start-up keeps the interpreter from searching for site
        // packages the test does not have.
        props.setProperty("python.import.site", "false");
        PythonInterpreter.initialize(System.getProperties(), props, new String[0]);

        List<String> problems = new ArrayList<>();
        int functions = 0;
        for (Class<? extends CommonBeanInfo> infoClass : BeanInfoIntrospectionTest.componentBeanInfos()) {
            BeanInfo info = infoClass.getConstructor().newInstance();
            @SuppressWarnings("unchecked")
            List<ExtensionFunctionDescriptor> declared = (List<ExtensionFunctionDescriptor>)
                    info.getBeanDescriptor().getValue(ExtensionFunctionDescriptor.EXTENSION_FUNCTIONS);
            // Bean infos that declare no extension functions are not checked at all.
            if (declared == null) {
                continue;
            }
            String name = infoClass.getSimpleName();
            Class<?> component = info.getBeanDescriptor().getBeanClass();
            if (!ExtensibleComponent.class.isAssignableFrom(component)) {
                problems.add(name + ": " + component.getSimpleName() + " is not an ExtensibleComponent");
            }
            if (!hasProperty(info, "extensionFunctions")) {
                problems.add(name + ": no extensionFunctions property");
            }

            Set<String> names = new HashSet<>();
            for (ExtensionFunctionDescriptor f : declared) {
                functions++;
                // Set.add returns false for a repeated method name, so each duplicate is reported
                // once more.
                if (!names.add(f.getMethodName())) {
                    problems.add(name + ": " + f.getMethodName() + " declared twice");
                }
                // A fresh interpreter per function keeps one script's definitions from satisfying
                // another function's checks.
                try (PythonInterpreter py = new PythonInterpreter()) {
                    py.exec(f.getDefaultScript());
                    // co_argcount counts the positional parameters, the component included; two
                    // declared arguments must give 3.
                    int argCount = py.eval(f.getMethodName() + ".func_code.co_argcount").asInt();
                    if (argCount != f.getArgs().size() + 1) {
                        problems.add(name + "." + f.getMethodName() + " takes " + argCount + " arguments");
                        // With the wrong count the call below would fail, so the function's
                        // remaining checks are skipped.
                        continue;
                    }
                    // A body that hands back one of its arguments gets the one passed in that place.
                    String impl = f.getImplementation().trim();
                    // Only bodies like "return value", where value names a declared argument, are
                    // called; other bodies are run only as definitions.
                    if (impl.startsWith("return ") && names(f).contains(impl.substring(7).trim())) {
                        PyObject[] args = new PyObject[argCount];
                        // A plain Object stands in for the component, and each argument is passed
                        // its own name as a string.
                        args[0] = Py.java2py(new Object());
                        for (int i = 1; i < args.length; i++) {
                            args[i] = Py.java2py(f.getArgs().get(i - 1).getName());
                        }
                        PyObject result = py.get(f.getMethodName()).__call__(args);
                        // Passing argument names as values means the result equals the returned
                        // argument's name only when it was bound in its declared place; for
                        // example, "return b" with args (a, b) must give "b". A mismatch is an
                        // AssertionFailedError, which the catch below does not take, so it ends
                        // the test at once.
                        assertEquals(impl.substring(7).trim(), result.__tojava__(String.class), name + "." + f.getMethodName());
                    }
                } catch (Exception e) {
                    // Any exception from executing or calling the script is recorded with the
                    // function's name, and the loop goes on.
                    problems.add(name + "." + f.getMethodName() + ": " + e);
                }
            }
        }
        // The lower bound catches a scan or descriptor key that yields almost no functions.
        assertTrue(functions > 20, "functions declared: " + functions);
        assertEquals(List.of(), problems);
    }

    private static List<String> names(ExtensionFunctionDescriptor f) {
        List<String> ret = new ArrayList<>();
        f.getArgs().forEach(a -> ret.add(a.getName()));
        return ret;
    }

    private static boolean hasProperty(BeanInfo info, String property) {
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getName().equals(property)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void aFunctionNeedsANameAndADescription() {
        // A blank name is rejected by the builder, and so is a missing description.
        assertThrows(IllegalArgumentException.class,
                () -> ExtensionFunctionDescriptor.newFunction(" ").description("Does a thing.").build());
        assertThrows(IllegalArgumentException.class,
                () -> ExtensionFunctionDescriptor.newFunction("doThing").build());
    }
}
