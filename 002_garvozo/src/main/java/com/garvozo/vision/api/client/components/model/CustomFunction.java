package com.garvozo.vision.api.client.components.model;

import com.google.common.base.Objects;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyMethod;

/**
 * A user-defined component method, stored as a Python "def" script whose first parameter is self.
 */
public class CustomFunction {
    private String name, script;

    private List<String> paramList;

    public static final String CLIENT_KEY = "vision.custom.functions";
    public static final String CACHE_KEY = "vision.custom.functions.cache";

    // captures the function name following 'def '
    private static final String functionName = "^def (.*?)?";

    // happens after the function name (optional)
    // get the function parameters
    // (self, [param1], ...)
    private static final String functionParams = "\\(self(?:, )?(.*?(?:, .*?)*)?\\):.";

    // captures the rest of the script after the header
    private static final String functionBody = "(.*)";

    // groups: 1 = name, 2 = parameters, 3 = body
    private static final Pattern scriptToFieldPattern = Pattern.compile(
        functionName + functionParams + functionBody,
        Pattern.DOTALL
    );

    public CustomFunction() {
        initDefaultScript();
    }

    public CustomFunction(String script) {
        this.script = script;
        // The name and params are parsed from the script. If the header does not match, they are
        // "" and an empty list.
        this.name = parseName(script);
        this.paramList = parseParams(script);
    }

    public static String parseName(String script) {
        String name = "";

        Matcher match = scriptToFieldPattern.matcher(script);
        if (match.find()) {
            name = StringUtils.defaultString(match.group(1));
        }
        return name;
    }

    public static List<String> parseParams(String script) {
        Matcher match = scriptToFieldPattern.matcher(script);
        if (match.find()) {
            String params = StringUtils.defaultString(match.group(2));
            return parseParamsDirect(params);
        }
        return new ArrayList<>(0);
    }

    /**
     * Splits a parameter string into names, keeping simple defaults. For example "a, b=2, c='x'"
     * gives [a, b=2, c='x'].
     */
    public static List<String> parseParamsDirect(String parsedParams) {
        StreamTokenizer tok = new StreamTokenizer(new StringReader(parsedParams));

        // resetSyntax clears all character classes. Characters not listed below, such as ',' and
        // '=', become single-character tokens.
        tok.resetSyntax();                              // Prevent parsing of numbers
        tok.wordChars('a', 'z');                        // accept lower case words
        tok.wordChars('A', 'Z');                        // accept upper case words
        tok.wordChars('*', '*');                        // accept * in words
        tok.wordChars('_', '_');                        // accept _ in words
        tok.wordChars('0', '9');                        // accept digits
        tok.wordChars(160, 255);                        // accept accented characters
        tok.whitespaceChars(0, ' ');                    // treat control chars and spaces as whitespace
        tok.quoteChar('\"');
        tok.quoteChar('\'');

        List<String> params = new ArrayList<String>();
        try {
            while (tok.nextToken() != StreamTokenizer.TT_EOF) {
                if (tok.ttype == StreamTokenizer.TT_WORD) {
                    String var = tok.sval;
                    // A default is kept only when it is a single word or a quoted string. Anything
                    // else is pushed back and the bare name is kept.
                    if (tok.nextToken() == '=') {
                        int next = tok.nextToken();
                        if (next == StreamTokenizer.TT_WORD) {
                            var = String.format("%s=%s", var, tok.sval);
                        }
                        else if (next == '"' || next == '\'') {
                            String q = Character.toString((char) next);
                            var = String.format("%s=%s%s%s", var, q, tok.sval, q);
                        }
                        else {
                            tok.pushBack();
                        }
                    }
                    else { // no default value
                        tok.pushBack();
                    }
                    params.add(var);
                }
            }
        }
        catch (IOException e) {
        }

        return params;
    }

    public static String parseBody(String script) {
        String body = "";

        Matcher match = scriptToFieldPattern.matcher(script);
        if (match.find()) {
            body = StringUtils.defaultString(match.group(3));
        }
        return body;
    }

    private void initDefaultScript() {
        StringBuilder sb = new StringBuilder();
        name = "newMethod";
        paramList = new ArrayList<>();

        // Tabs indent the docstring inside the generated function body.
        String docs = "	Arguments:\n" +
            "		self: A reference to the component instance this method is invoked on. This argument\n" +
            "		  is automatic and should not be specified when invoking this method.";

        String body = String.format("	\"\"\"\n%s\n	\"\"\"\n	", docs);

        sb.append(buildScriptHeader(name, paramList));
        sb.append(body);
        script = sb.toString();
    }

    /**
     * With name "f" and params [a, b], this produces "def f(self, a, b):\n". With no params it
     * produces "def f(self):\n".
     */
    public static String buildScriptHeader(String name, List<String> paramList) {
        StringBuilder header = new StringBuilder();
        header.append(String.format("def %s(self", name));

        String params = StringUtils.join(paramList, ", ");
        if (params.length() > 0) {
            header.append(String.format(", %s", params));
        }
        header.append("):\n");

        return header.toString();
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getParams() {
        return paramList;
    }

    public void setParams(List<String> params) {
        this.paramList = params;
    }

    /**
     * Lazily creates an insertion-ordered map on the component, so the functions keep the order
     * they were added in.
     */
    public static Map<String, String> get(JComponent component) {
        Map<String, String> functions = (Map<String, String>) component.getClientProperty(CLIENT_KEY);
        if (functions == null) {
            functions = new LinkedHashMap<>();
            put(component, functions);
        }
        return functions;
    }

    public static void put(JComponent component, Map<String, String> functions) {
        component.putClientProperty(CLIENT_KEY, functions);
    }

    public static Map<String, PyMethod> getCache(JComponent component) {
        Map<String, PyMethod> cache = (Map<String, PyMethod>) component.getClientProperty(CACHE_KEY);
        if (cache == null) {
            cache = new HashMap<>();
            component.putClientProperty(CACHE_KEY, cache);
        }
        return cache;
    }

    /**
     * Calling this will effectively delete the cache on the component
     *
     * @param component to clear the functions on
     */
    public static void clearCache(JComponent component) {
        // Setting the client property to null removes it. The next getCache call creates an empty
        // cache.
        component.putClientProperty(CACHE_KEY, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CustomFunction) {
            CustomFunction that = (CustomFunction) obj;
            // Equality compares the script text only. hashCode is not overridden to match.
            return Objects.equal(this.getScript(), that.getScript());
        }
        return false;
    }

    /**
     * Checks whether any public method of the component's class has the given name.
     *
     * @param component    the component to check
     * @param functionName the method name to look for
     * @return true if this name is used by any methods
     */
    public static boolean hasMethodName(JComponent component, String functionName) {
        for (Method method : component.getClass().getMethods()) {
            if (StringUtils.equals(method.getName(), functionName)) return true;
        }
        return false;
    }

    /**
     * Checks a component to see if it has any user-created methods.
     *
     * @param component to check, generally an instance
     * @return true if the component has custom functions, false otherwise
     */
    public static boolean hasCustomFunctions(JComponent component) {
        Map<String, String> functions = (Map<String, String>) component.getClientProperty(CLIENT_KEY);
        return !(functions == null || functions.isEmpty());
    }
}
