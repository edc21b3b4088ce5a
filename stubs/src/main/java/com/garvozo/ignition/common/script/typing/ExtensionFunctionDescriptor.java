// Stand-in for the host platform: describes a Python function that the user fills in (an event
// script or an extension function): its name and arguments. The stored script is the whole
// function; the user edits its body.
package com.garvozo.ignition.common.script.typing;

public class ExtensionFunctionDescriptor {
    private final String name;
    private final java.util.List<String> parameters;

    public ExtensionFunctionDescriptor(String name, String... parameters) {
        this.name = name;
        this.parameters = java.util.List.of(parameters);
    }

    /** The names of the function's arguments. */
    public java.util.List<String> getParameters() {
        return parameters;
    }

    /**
     * The whole function: its "def" line and the user's body. A body whose lines are not all
     * indented is indented by a tab; an empty body becomes "pass".
     */
    public String buildMethod(String userScript) {
        StringBuilder sb = new StringBuilder("def ").append(name).append('(')
            .append(String.join(", ", parameters)).append("):\n");
        String body = userScript == null ? "" : userScript.replace("\r\n", "\n");
        if (body.isBlank()) {
            return sb.append("\tpass").toString();
        }
        boolean indented = body.lines().filter(l -> !l.isBlank()).allMatch(l -> Character.isWhitespace(l.charAt(0)));
        if (indented) {
            return sb.append(body).toString();
        }
        String[] lines = body.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            sb.append(i == 0 ? "" : "\n").append(lines[i].isEmpty() ? "" : "\t" + lines[i]);
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    /**
     * The body of the function of that name in the script: the lines after its "def" line. A
     * script without that function is returned as it is.
     */
    public static String extractUserScript(String script, String methodName) {
        if (script == null) {
            return "";
        }
        String[] lines = script.split("\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();
            if (trimmed.startsWith("def " + methodName + "(") && trimmed.endsWith(":")) {
                StringBuilder body = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    if (body.length() > 0) {
                        body.append('\n');
                    }
                    body.append(lines[j]);
                }
                return body.toString();
            }
        }
        return script;
    }
}
