// Stand-in for the host platform: reads objects back from the XML that XMLSerializer writes (plain
// or gzipped). Each element whose name a handler registers is read by a fresh copy of that handler;
// the other elements are sub-elements of the handler that is reading.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ObjectDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLDeserializer {
    private static final String[] VALUE_ELEMENTS = {
        "null", "ref", "str", "int", "long", "double", "float", "bool", "short", "byte", "char", "enum", "class",
        "date", "color", "font", "dim", "pt", "pt2d", "rect", "rect2d", "insets", "bytes", "ser", "arr", "list", "map",
        "dataset", "ellipse2d", "gpath", "esd", "md", "ddim", "stroke", "bitset"};

    private final Map<String, DeserializationHandler> handlers = new HashMap<>();
    private final ClassNameResolver classNameMap = new ClassNameResolver();

    public XMLDeserializer() {
        for (String name : VALUE_ELEMENTS) {
            addHandler(new ValueHandler(name));
        }
        addHandler(new ObjectDeserializationHandler());
    }

    /** Reads the elements named by the handler's getElementName with (copies of) the handler. */
    public void addHandler(DeserializationHandler handler) {
        handlers.put(handler.getElementName(), handler);
    }

    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }

    /** Reads the first root object of the data, logging the warnings. */
    public static Object deserialize(XMLDeserializer deserializer, byte[] data, org.slf4j.Logger log) throws SerializationException {
        return firstRoot(deserializer.deserialize(data), w -> log.warn("Warning while deserializing", w));
    }

    public static Object deserialize(XMLDeserializer deserializer, byte[] data, org.apache.log4j.Logger log) throws SerializationException {
        return firstRoot(deserializer.deserialize(data), w -> log.warn("Warning while deserializing", w));
    }

    public static Object deserialize(XMLDeserializer deserializer, byte[] data, LoggerEx log) throws SerializationException {
        return deserialize(deserializer, data, log.getLogger());
    }

    private static Object firstRoot(DeserializationContext ctx, java.util.function.Consumer<SerializationException> warn) {
        ctx.getWarnings().forEach(warn);
        return ctx.getRootObjects().isEmpty() ? null : ctx.getRootObjects().get(0);
    }

    public DeserializationContext deserialize(byte[] data) throws SerializationException {
        return deserialize(new ByteArrayInputStream(data));
    }

    public DeserializationContext deserializeBinary(byte[] data) throws SerializationException {
        return deserialize(new ByteArrayInputStream(data));
    }

    /** Reads the data count times, each time into new objects. */
    public List<DeserializationContext> deserializeMultiple(byte[] data, int count) throws SerializationException {
        List<DeserializationContext> results = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            results.add(deserialize(data));
        }
        return results;
    }

    /** Reads the objects of the stream and writes them again, with the given serializer, as XML text. */
    public String transcodeToXML(InputStream in, XMLSerializer serializer) throws SerializationException {
        for (Object o : deserialize(in).getRootObjects()) {
            serializer.addObject(o);
        }
        return serializer.serializeXML();
    }

    public DeserializationContext deserialize(InputStream in) throws SerializationException {
        DeserializationContext context = new DeserializationContext(classNameMap);
        try {
            InputStream stream = new BufferedInputStream(in);
            stream.mark(2);
            int b1 = stream.read();
            int b2 = stream.read();
            stream.reset();
            if (b1 == 0x1f && b2 == 0x8b) {
                stream = new GZIPInputStream(stream);
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(stream, new Reader(context));
        } catch (SAXException e) {
            Throwable cause = e.getException() != null ? e.getException() : e;
            if (cause instanceof SerializationException se) {
                throw se;
            }
            throw new SerializationException("Unable to read serialized data: " + cause.getMessage(), cause);
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            throw new SerializationException("Unable to read serialized data", e);
        }
        return context;
    }

    /** The SAX side: a stack of handlers, each with the sub-elements it has open. */
    private final class Reader extends DefaultHandler {
        private final DeserializationContext context;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private final Deque<StringBuilder> texts = new ArrayDeque<>();
        private int skipDepth;
        private boolean skipPopsFrame;

        Reader(DeserializationContext context) {
            this.context = context;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            texts.push(new StringBuilder());
            if (skipDepth > 0) {
                skipDepth++;
                return;
            }
            AttributesMap attributes = toMap(atts);
            if (frames.isEmpty() && qName.equals("objects")) {
                context.getRootAttributes().putAll(attributes.asMap());
                return;
            }
            DeserializationHandler proto = handlers.get(qName);
            try {
                if (proto != null) {
                    DeserializationHandler h = proto.clone();
                    frames.push(new Frame(h));
                    h.startElement(qName, attributes, context);
                } else if (!frames.isEmpty()) {
                    frames.peek().subElements.push(qName);
                    frames.peek().handler.startSubElement(qName, attributes, context);
                } else {
                    throw new SerializationException("Unknown element <" + qName + ">");
                }
            } catch (Exception e) {
                // An element that can't be read is skipped, with a warning; an object element reads as null.
                context.addWarning(e instanceof SerializationException se ? se
                    : new SerializationException("Error reading <" + qName + ">: " + e, e));
                skipPopsFrame = proto != null;
                if (proto == null && !frames.isEmpty()) {
                    frames.peek().subElements.pop();
                }
                skipDepth = 1;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!texts.isEmpty()) {
                texts.peek().append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String text = texts.pop().toString();
            if (skipDepth > 0) {
                skipDepth--;
                if (skipDepth == 0 && skipPopsFrame) {
                    // the failed object's place is kept, empty
                    frames.pop();
                    if (!frames.isEmpty()) {
                        frames.peek().handler.endObject(null);
                    } else {
                        context.addRootObject(null);
                    }
                }
                return;
            }
            if (frames.isEmpty()) {
                return;
            }
            Frame frame = frames.peek();
            boolean subElement = !frame.subElements.isEmpty();
            try {
                if (subElement) {
                    frame.subElements.pop();
                    if (!text.isBlank()) {
                        frame.handler.characters(text, context);
                    }
                    frame.handler.endSubElement(qName, context);
                } else {
                    if (!text.isEmpty()) {
                        frame.handler.characters(text, context);
                    }
                    Object obj = frame.handler.endElement(context);
                    frames.pop();
                    if (frames.isEmpty()) {
                        context.addRootObject(obj);
                    } else {
                        frames.peek().handler.endObject(obj);
                    }
                }
            } catch (Exception e) {
                SerializationException se = e instanceof SerializationException s ? s
                    : new SerializationException("Error reading <" + qName + ">: " + e, e);
                if (!subElement && frames.peek() == frame) {
                    frames.pop();
                    context.addWarning(se);
                    if (frames.isEmpty()) {
                        context.addRootObject(null);
                    } else {
                        frames.peek().handler.endObject(null);
                    }
                } else {
                    context.addWarning(se);
                }
            }
        }
    }

    private static final class Frame {
        final DeserializationHandler handler;
        final Deque<String> subElements = new ArrayDeque<>();

        Frame(DeserializationHandler handler) {
            this.handler = handler;
        }
    }

    private static AttributesMap toMap(Attributes atts) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < atts.getLength(); i++) {
            map.put(atts.getQName(i), atts.getValue(i));
        }
        return new AttributesMap(map);
    }

    /** Reads the value elements that XMLSerializer writes for strings, numbers, AWT values, arrays and collections. */
    private static final class ValueHandler extends DeserializationHandler {
        private final String name;
        private AttributesMap attributes;
        private String text = "";
        private final List<Object> children = new ArrayList<>();

        ValueHandler(String name) {
            this.name = name;
        }

        @Override
        public String getElementName() {
            return name;
        }

        @Override
        public DeserializationHandler clone() {
            return new ValueHandler(name);
        }

        @Override
        public void startElement(String name, AttributesMap attributes, DeserializationContext context) {
            this.attributes = attributes;
        }

        @Override
        public void characters(String text, DeserializationContext context) {
            this.text = "true".equals(attributes.get("b64"))
                ? new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8) : text;
        }

        @Override
        public void endObject(Object obj) {
            children.add(obj);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object endElement(DeserializationContext context) throws Exception {
            String t = text.trim();
            switch (name) {
                case "null":
                    return null;
                case "ref": {
                    Object o = context.getObject(attributes.get("id"));
                    if (o == null) {
                        context.addWarning(new SerializationException("Reference to unknown object " + attributes.get("id")));
                    }
                    return o;
                }
                case "str":
                    return text;
                case "int":
                    return Integer.valueOf(t);
                case "long":
                    return Long.valueOf(t);
                case "double":
                    return Double.valueOf(t);
                case "float":
                    return Float.valueOf(t);
                case "bool":
                    return Boolean.valueOf(t);
                case "short":
                    return Short.valueOf(t);
                case "byte":
                    return Byte.valueOf(t);
                case "char":
                    return (char) Integer.parseInt(t);
                case "enum":
                    return Enum.valueOf((Class<Enum>) context.resolveClass(attributes.get("cls")), t);
                case "class":
                    return context.resolveClass(t);
                case "date":
                    return new Date(Long.parseLong(t));
                case "color": {
                    String[] p = t.split(",");
                    return new Color(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        p.length > 3 ? Integer.parseInt(p[3]) : 255);
                }
                case "font":
                    return new Font(attributes.get("name"), attributes.getInt("style", Font.PLAIN), 1)
                        .deriveFont(Float.parseFloat(attributes.get("size")));
                case "dim":
                    return new Dimension(attributes.getInt("w", 0), attributes.getInt("h", 0));
                case "ddim":
                    return new DoubleDimension(d("w"), d("h"));
                case "stroke":
                    return new BasicStroke(f("w"), attributes.getInt("cap", BasicStroke.CAP_SQUARE),
                        attributes.getInt("join", BasicStroke.JOIN_MITER), f("ml"),
                        children.isEmpty() ? null : (float[]) children.get(0), f("dp"));
                case "bitset": {
                    BitSet bits = new BitSet();
                    for (String i : t.isEmpty() ? new String[0] : t.split(",")) {
                        bits.set(Integer.parseInt(i));
                    }
                    return bits;
                }
                case "pt":
                    return new Point(attributes.getInt("x", 0), attributes.getInt("y", 0));
                case "pt2d":
                    return "true".equals(attributes.get("f"))
                        ? new Point2D.Float(f("x"), f("y")) : new Point2D.Double(d("x"), d("y"));
                case "rect":
                    return new Rectangle(attributes.getInt("x", 0), attributes.getInt("y", 0),
                        attributes.getInt("w", 0), attributes.getInt("h", 0));
                case "rect2d":
                    return "true".equals(attributes.get("f"))
                        ? new Rectangle2D.Float(f("x"), f("y"), f("w"), f("h"))
                        : new Rectangle2D.Double(d("x"), d("y"), d("w"), d("h"));
                case "insets":
                    return new Insets(attributes.getInt("t", 0), attributes.getInt("l", 0),
                        attributes.getInt("b", 0), attributes.getInt("r", 0));
                case "bytes":
                    return Base64.getDecoder().decode(t);
                case "ser":
                    return readSerialized(Base64.getDecoder().decode(t));
                case "arr": {
                    Class<?> component = context.resolveClass(attributes.get("cls"));
                    Object array = Array.newInstance(component, children.size());
                    for (int i = 0; i < children.size(); i++) {
                        Array.set(array, i, children.get(i));
                    }
                    return array;
                }
                case "list": {
                    Collection c = (Collection) newCollection(context);
                    c.addAll(children);
                    return c;
                }
                case "map": {
                    Map m = (Map) newCollection(context);
                    for (int i = 0; i + 1 < children.size(); i += 2) {
                        m.put(children.get(i), children.get(i + 1));
                    }
                    return m;
                }
                case "dataset": {
                    // a dataset of another class is rebuilt from the columns when it has a copy constructor
                    Dataset data = new BasicDataset((String[]) children.get(0), (Class<?>[]) children.get(1), (Object[][]) children.get(2));
                    Class<?> cls = context.resolveClass(attributes.get("cls"));
                    if (cls == BasicDataset.class) {
                        return data;
                    }
                    try {
                        return cls.getConstructor(Dataset.class).newInstance(data);
                    } catch (NoSuchMethodException e) {
                        return data;
                    }
                }
                case "ellipse2d":
                    return "true".equals(attributes.get("f"))
                        ? new Ellipse2D.Float(f("x"), f("y"), f("w"), f("h"))
                        : new Ellipse2D.Double(d("x"), d("y"), d("w"), d("h"));
                case "gpath":
                    return path(t, attributes.getInt("wr", GeneralPath.WIND_NON_ZERO));
                case "esd": {
                    Class<?> source = context.resolveClass(attributes.get("cls"));
                    Class<?> listener = context.resolveClass(attributes.get("l"));
                    String[] names = attributes.get("m").isEmpty() ? new String[0] : attributes.get("m").split(",");
                    Method[] methods = new Method[names.length];
                    for (int i = 0; i < names.length; i++) {
                        methods[i] = listenerMethod(listener, names[i]);
                    }
                    return new EventSetDescriptor(attributes.get("n"), listener, methods,
                        source.getMethod(attributes.get("add"), listener), source.getMethod(attributes.get("rem"), listener),
                        attributes.containsKey("get") ? source.getMethod(attributes.get("get")) : null);
                }
                case "md": {
                    String types = attributes.get("t");
                    String[] names = types == null || types.isEmpty() ? new String[0] : types.split(",");
                    Class<?>[] params = new Class<?>[names.length];
                    for (int i = 0; i < names.length; i++) {
                        params[i] = context.resolveClass(names[i]);
                    }
                    return new MethodDescriptor(context.resolveClass(attributes.get("cls")).getMethod(attributes.get("n"), params));
                }
                default:
                    throw new SerializationException("Unknown value element <" + name + ">");
            }
        }

        /** A collection or map of the written class; a sorted one with the comparator written as its first child. */
        private Object newCollection(DeserializationContext context) throws Exception {
            Class<?> cls = context.resolveClass(attributes.get("cls"));
            if ("true".equals(attributes.get("cmp")) && !children.isEmpty()) {
                Object comparator = children.remove(0);
                if (comparator != null) {
                    return cls.getConstructor(Comparator.class).newInstance(comparator);
                }
            }
            return cls.getConstructor().newInstance();
        }

        private static Method listenerMethod(Class<?> listener, String name) throws NoSuchMethodException {
            for (Method m : listener.getMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
            throw new NoSuchMethodException(listener.getName() + "." + name);
        }

        /** The path that XMLSerializationContext writes as its segments. */
        private static GeneralPath path(String segments, int windingRule) {
            GeneralPath path = new GeneralPath(windingRule);
            String[] s = segments.isEmpty() ? new String[0] : segments.split("\\s+");
            for (int i = 0; i < s.length; ) {
                char type = s[i++].charAt(0);
                float[] c = new float[type == 'C' ? 6 : type == 'Q' ? 4 : type == 'Z' ? 0 : 2];
                for (int k = 0; k < c.length; k++) {
                    c[k] = Float.parseFloat(s[i++]);
                }
                switch (type) {
                    case 'M' -> path.moveTo(c[0], c[1]);
                    case 'L' -> path.lineTo(c[0], c[1]);
                    case 'Q' -> path.quadTo(c[0], c[1], c[2], c[3]);
                    case 'C' -> path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    default -> path.closePath();
                }
            }
            return path;
        }

        private float f(String key) {
            return Float.parseFloat(attributes.get(key));
        }

        private double d(String key) {
            return Double.parseDouble(attributes.get(key));
        }

        private static Object readSerialized(byte[] bytes) throws IOException, ClassNotFoundException {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    try {
                        return Class.forName(desc.getName(), false, cl != null ? cl : XMLDeserializer.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }) {
                return in.readObject();
            }
        }
    }
}
