/*
 * Describes a scripting function that a component exposes for users to fill in: its name, return
 * type, description, ordered arguments and default body. Instances come only from the Builder
 * reached through newFunction, and build rejects a blank name or description. getDefaultScript
 * turns the descriptor into the starting script text with self ahead of the arguments, and
 * toModernDescriptor produces the platform's descriptor with the same ordered names.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExtensionFunctionDescriptor {
    /**
     * Tag to add to your beans that have custom scripting functions
     */
    public static final String EXTENSION_FUNCTIONS = "vision-extension-functions";

    private String methodName;
    private Class<?> returnType;
    private String description;
    private List<Argument> args;
    private String implementation;

    public static Builder newFunction(String methodName) {
        return new Builder(methodName);
    }

    /**
     * Stores the Builder's own argument list, so args added through that Builder after build also
     * show up here.
     */
    private ExtensionFunctionDescriptor(String methodName, Class<?> returnType, String description, List<Argument> args, String implementation) {
        this.methodName = methodName;
        this.returnType = returnType;
        this.description = description;
        this.args = args;
        this.implementation = implementation;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public String getDescription() {
        return description;
    }

    public String getImplementation() {
        return implementation;
    }

    public List<Argument> getArgs() {
        return args;
    }

    public String getDefaultScript() {
        // The header lists self first, then each argument with its description in order, followed
        // by the description and default body.
        ExtensionCodeEditor.FunctionHeaderBuilder builder = ExtensionCodeEditor.headerBuilder()
            .addSelf()
            .name(methodName)
            .desc(description)
            .defaultImpl(implementation);
        for (Argument arg : args) {
            builder.arg(arg.getName(), arg.getDescription());
        }
        return builder.build(78);
    }

    /**
     * The platform's descriptor of this function (the component, then the arguments), as the
     * extension function editor takes it.
     */
    public com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor toModernDescriptor() {
        // self is put first, so there is one more name than arguments: args a and b give self, a,
        // b.
        List<String> names = new ArrayList<>();
        names.add("self");
        for (Argument arg : args) {
            names.add(arg.getName());
        }
        return new com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor(methodName, names.toArray(new String[0]));
    }

    public static class Argument {
        String name;
        String description;

        public Argument(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }


    public static class Builder {

        private String methodName;
        /**
         * With these defaults only the name and description must be set before build succeeds.
         */
        private Class<?> returnType = Void.class;
        private String description;
        private List<Argument> args = new ArrayList<>();
        private String implementation = "";

        public Builder(String methodName) {
            this.methodName = methodName;
        }

        public Builder returns(Class<?> type) {
            returnType = type;
            return this;
        }

        public Builder description(String desc) {
            description = desc;
            return this;
        }

        /**
         * Arguments keep the order of the arg calls, and repeated names are not checked.
         */
        public Builder arg(String name, String desc) {
            args.add(new Argument(name, desc));
            return this;
        }

        public Builder defaultImpl(String python) {
            implementation = python;
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            // StringUtils.isBlank counts null, empty and whitespace-only text as blank.
            if (StringUtils.isBlank(methodName)) {
                throw new IllegalArgumentException("no method name");
            }
            if (StringUtils.isBlank(description)) {
                throw new IllegalArgumentException("no description");
            }
            return new ExtensionFunctionDescriptor(methodName, returnType, description, args, implementation);
        }

    }


}
