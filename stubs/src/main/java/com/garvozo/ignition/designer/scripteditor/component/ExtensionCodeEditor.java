// Stand-in for the host platform: the script editor of a component's extension functions; builds
// the header (def line and docstring) of such a function.
package com.garvozo.ignition.designer.scripteditor.component;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.WordUtils;

public class ExtensionCodeEditor {

    public static FunctionHeaderBuilder headerBuilder() {
        return new FunctionHeaderBuilder();
    }

    /**
     * Builds the Python source of an extension function: its def line, a docstring with the
     * description and the arguments, and the default body ("pass" when there is none), indented
     * one tab.
     */
    public static class FunctionHeaderBuilder {

        private static final String SELF_DESC = "A reference to the component that is invoking this function.";

        private String name;
        private String desc;
        private String defaultImpl;
        private final List<String[]> args = new ArrayList<>();

        public FunctionHeaderBuilder addSelf() {
            return arg("self", SELF_DESC);
        }

        public FunctionHeaderBuilder name(String name) {
            this.name = name;
            return this;
        }

        public FunctionHeaderBuilder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public FunctionHeaderBuilder defaultImpl(String impl) {
            this.defaultImpl = impl;
            return this;
        }

        public FunctionHeaderBuilder arg(String argName, String argDesc) {
            args.add(new String[]{argName, argDesc});
            return this;
        }

        /**
         * The function's source; docstring text is wrapped to lines of at most width columns
         * (the tab indent not counted).
         */
        public String build(int width) {
            StringBuilder sb = new StringBuilder("def ").append(name).append('(');
            for (int i = 0; i < args.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(args.get(i)[0]);
            }
            sb.append("):\n");

            sb.append("\t\"\"\"\n");
            if (desc != null && !desc.isBlank()) {
                appendWrapped(sb, desc, width, "\t");
                sb.append('\n');
            }
            if (!args.isEmpty()) {
                sb.append("\tArguments:\n");
                for (String[] arg : args) {
                    appendWrapped(sb, arg[0] + ": " + (arg[1] == null ? "" : arg[1]), width - 1, "\t\t");
                }
            }
            sb.append("\t\"\"\"\n");

            // The body is dedented (the indentation all its lines share is taken off), then every
            // line is indented one tab.
            if (defaultImpl == null || defaultImpl.isBlank()) {
                sb.append("\tpass");
            } else {
                String[] lines = defaultImpl.split("\r?\n", -1);
                int common = commonIndent(lines);
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].isBlank() ? "" : lines[i].substring(common);
                    sb.append(i == 0 ? "" : "\n").append('\t').append(line);
                }
            }
            return sb.toString();
        }

        private static int commonIndent(String[] lines) {
            String prefix = null;
            for (String line : lines) {
                if (line.isBlank()) {
                    continue;
                }
                int n = 0;
                while (n < line.length() && (line.charAt(n) == ' ' || line.charAt(n) == '\t')) {
                    n++;
                }
                String indent = line.substring(0, n);
                if (prefix == null) {
                    prefix = indent;
                } else {
                    int k = 0;
                    while (k < prefix.length() && k < indent.length() && prefix.charAt(k) == indent.charAt(k)) {
                        k++;
                    }
                    prefix = prefix.substring(0, k);
                }
            }
            return prefix == null ? 0 : prefix.length();
        }

        private static void appendWrapped(StringBuilder sb, String text, int width, String indent) {
            String wrapped = WordUtils.wrap(text, Math.max(1, width), "\n", false);
            for (String line : wrapped.split("\n", -1)) {
                sb.append(indent).append(line).append('\n');
            }
        }
    }
}
