// Stand-in for the host platform: writes objects as XML, through delegates registered per class or
// per supertype and a bean-property default. The "binary" form is that XML in UTF-8, gzipped when
// asked; the deserializer reads both.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class XMLSerializer {
    static final DefaultObjectSerializationDelegate DEFAULT_DELEGATE = new DefaultObjectSerializationDelegate();
    private static final Map<Class<?>, Object> CLEAN_COPIES = new ConcurrentHashMap<>();

    private final Map<Class<?>, SerializationDelegate> delegates = new LinkedHashMap<>();
    private final Map<Class<?>, SerializationDelegate> supertypeDelegates = new LinkedHashMap<>();
    private final Map<String, String> rootAttributes = new LinkedHashMap<>();
    private final ClassNameResolver classNameMap = new ClassNameResolver();
    private final List<Object> objects = new ArrayList<>();
    private List<SerializationException> warnings = new ArrayList<>();

    public XMLSerializer() {
        classNameMap.addDefaults();
    }

    /** The unchanged instance that properties of the class's objects are compared with. */
    public static void setCleanCopy(Class<?> clazz, Object cleanCopy) {
        CLEAN_COPIES.put(clazz, cleanCopy);
    }

    static Object getCleanCopy(Class<?> clazz) {
        return CLEAN_COPIES.get(clazz);
    }

    /** The delegate for objects of exactly this class. */
    public void addSerializationDelegate(Class<?> clazz, SerializationDelegate delegate) {
        delegates.put(clazz, delegate);
    }

    /** The delegate for objects of this class and its subclasses; the first one registered that fits wins. */
    public void addSupertypeDelegate(Class<?> clazz, SerializationDelegate delegate) {
        supertypeDelegates.put(clazz, delegate);
    }

    public SerializationDelegate getDelegate(Class<?> clazz) {
        SerializationDelegate d = delegates.get(clazz);
        if (d != null) {
            return d;
        }
        for (Map.Entry<Class<?>, SerializationDelegate> e : supertypeDelegates.entrySet()) {
            if (e.getKey().isAssignableFrom(clazz)) {
                return e.getValue();
            }
        }
        return null;
    }

    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }

    public void addRootAttribute(String key, String value) {
        rootAttributes.put(key, value);
    }

    public void addObject(Object obj) {
        objects.add(obj);
    }

    /** The problems met in the last run that did not stop it (properties that could not be written). */
    public List<SerializationException> getWarnings() {
        return warnings;
    }

    /** The objects added, as XML bytes, gzipped when compress is true. */
    public byte[] serializeBinary(boolean compress) throws SerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes;
            write(out, objects);
        } catch (IOException e) {
            throw new SerializationException(e);
        }
        return bytes.toByteArray();
    }

    /** The one object, as XML bytes, gzipped when compress is true; the objects added are left alone. */
    public byte[] serializeBinary(Object obj, boolean compress) throws SerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes;
            write(out, List.of(obj));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
        return bytes.toByteArray();
    }

    /** Writes the objects added to the stream as XML bytes, and closes it. */
    public void serializeBinary(OutputStream out) throws SerializationException {
        try {
            write(out, objects);
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }

    /** The objects added, as XML text. */
    public String serializeXML() throws SerializationException {
        StringWriter w = new StringWriter();
        try {
            writeXml(w, buildTree(objects));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
        return w.toString();
    }

    private void write(OutputStream out, List<Object> roots) throws SerializationException, IOException {
        Element tree = buildTree(roots);
        try (Writer w = new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            writeXml(w, tree);
        }
    }

    private Element buildTree(List<Object> roots) throws SerializationException {
        XMLSerializationContext context = new XMLSerializationContext(this);
        Element root = new Element("objects");
        rootAttributes.forEach(root::setAttribute);
        for (Object o : roots) {
            root.addChild(context.serialize(o));
        }
        warnings = context.getWarnings();
        return root;
    }

    private static void writeXml(Writer w, Element root) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeElement(w, root, 0);
    }

    private static void writeElement(Writer w, Element e, int depth) throws IOException {
        w.write("  ".repeat(depth));
        w.write('<');
        w.write(e.getName());
        for (Map.Entry<String, String> a : e.getAttributes().entrySet()) {
            w.write(' ');
            w.write(a.getKey());
            w.write("=\"");
            w.write(escape(a.getValue(), true));
            w.write('"');
        }
        boolean hasText = e.getText() != null && !e.getText().isEmpty();
        if (!hasText && e.getChildren().isEmpty()) {
            w.write("/>\n");
            return;
        }
        w.write('>');
        if (hasText) {
            w.write(escape(e.getText(), false));
        }
        if (!e.getChildren().isEmpty()) {
            w.write('\n');
            for (Element c : e.getChildren()) {
                writeElement(w, c, depth + 1);
            }
            w.write("  ".repeat(depth));
        }
        w.write("</");
        w.write(e.getName());
        w.write(">\n");
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append(attribute ? "&quot;" : "\"");
                case '\n' -> sb.append(attribute ? "&#10;" : "\n");
                case '\r' -> sb.append("&#13;");
                case '\t' -> sb.append(attribute ? "&#9;" : "\t");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Whether XML 1.0 can hold the text as it is. */
    static boolean isXmlSafe(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFE || c == 0xFFFF) {
                return false;
            }
        }
        return true;
    }
}
