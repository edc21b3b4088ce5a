// Stand-in for the host platform: the state of one serialization run: turns values into elements
// (through the serializer's delegates), keeps object identities and the clean copies that
// properties are compared with.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.Collectors;

public class XMLSerializationContext {
    private final XMLSerializer serializer;
    private final Map<Object, String> ids = new IdentityHashMap<>();
    private final Map<Class<?>, Object> cleanCopies = new HashMap<>();
    private final List<SerializationException> warnings = new ArrayList<>();

    XMLSerializationContext(XMLSerializer serializer) {
        this.serializer = serializer;
    }

    public ClassNameResolver getClassNameMap() {
        return serializer.getClassNameMap();
    }

    public List<SerializationException> getWarnings() {
        return warnings;
    }

    public void addWarning(SerializationException warning) {
        warnings.add(warning);
    }

    /**
     * An unchanged instance of the class, which properties are compared with: the one given to
     * XMLSerializer.setCleanCopy, else a new instance made by the public no-argument constructor,
     * else null.
     */
    public Object getCleanCopy(Class<?> clazz) {
        Object registered = XMLSerializer.getCleanCopy(clazz);
        if (registered != null) {
            return registered;
        }
        return cleanCopies.computeIfAbsent(clazz, c -> {
            try {
                return Modifier.isAbstract(c.getModifiers()) ? null : c.getConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        });
    }

    /** Marks the object as written under the element, so that later uses of it are references. */
    public void register(Object obj, Element elm) {
        String id = Integer.toString(ids.size() + 1);
        ids.put(obj, id);
        elm.setAttribute("id", id);
    }

    /** The element for a value: a reference to an object already written, a value element, or an object element. */
    public Element serialize(Object obj) throws SerializationException {
        if (obj == null) {
            return new Element("null");
        }
        String ref = ids.get(obj);
        if (ref != null) {
            Element elm = new Element("ref");
            elm.setAttribute("id", ref);
            return elm;
        }
        Class<?> cls = obj.getClass();
        SerializationDelegate delegate = serializer.getDelegate(cls);
        if (delegate != null) {
            return delegate.serialize(this, obj);
        }
        Element value = serializeValue(obj, cls);
        if (value != null) {
            return value;
        }
        if (hasPublicNoArgConstructor(cls) || XMLSerializer.getCleanCopy(cls) != null) {
            return XMLSerializer.DEFAULT_DELEGATE.serialize(this, obj);
        }
        if (obj instanceof Serializable) {
            return javaSerialized(obj);
        }
        throw new SerializationException("Can't serialize an instance of " + cls.getName());
    }

    private Element serializeValue(Object obj, Class<?> cls) throws SerializationException {
        if (obj instanceof String s) {
            return text("str", s);
        } else if (obj instanceof Integer) {
            return text("int", obj.toString());
        } else if (obj instanceof Long) {
            return text("long", obj.toString());
        } else if (obj instanceof Double) {
            return text("double", obj.toString());
        } else if (obj instanceof Float) {
            return text("float", obj.toString());
        } else if (obj instanceof Boolean) {
            return text("bool", obj.toString());
        } else if (obj instanceof Short) {
            return text("short", obj.toString());
        } else if (obj instanceof Byte) {
            return text("byte", obj.toString());
        } else if (obj instanceof Character c) {
            return text("char", Integer.toString(c));
        } else if (obj instanceof Enum<?> e) {
            Element elm = text("enum", e.name());
            elm.setAttribute("cls", getClassNameMap().toName(e.getDeclaringClass()));
            return elm;
        } else if (obj instanceof Class<?> c) {
            return text("class", getClassNameMap().toName(c));
        } else if (cls == Date.class) {
            return text("date", Long.toString(((Date) obj).getTime()));
        } else if (obj instanceof Color c && (cls == Color.class || cls.getName().equals("javax.swing.plaf.ColorUIResource"))) {
            return text("color", c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
        } else if (obj instanceof Font f && !f.hasLayoutAttributes() && f.getTransform().isIdentity()) {
            Element elm = new Element("font");
            elm.setAttribute("name", f.getName());
            elm.setAttribute("style", f.getStyle());
            elm.setAttribute("size", f.getSize2D());
            return elm;
        } else if (cls == Dimension.class) {
            Dimension d = (Dimension) obj;
            return attrs("dim", "w", d.width, "h", d.height);
        } else if (cls == DoubleDimension.class) {
            DoubleDimension d = (DoubleDimension) obj;
            return attrs("ddim", "w", d.getWidth(), "h", d.getHeight());
        } else if (cls == BasicStroke.class) {
            BasicStroke s = (BasicStroke) obj;
            Element elm = attrs("stroke", "w", s.getLineWidth(), "cap", s.getEndCap(), "join", s.getLineJoin(),
                "ml", s.getMiterLimit(), "dp", s.getDashPhase());
            if (s.getDashArray() != null) {
                elm.addChild(serialize(s.getDashArray()));
            }
            return elm;
        } else if (cls == BitSet.class) {
            // the indices of the set bits
            return text("bitset", ((BitSet) obj).stream().mapToObj(Integer::toString).collect(Collectors.joining(",")));
        } else if (cls == Point.class) {
            Point p = (Point) obj;
            return attrs("pt", "x", p.x, "y", p.y);
        } else if (obj instanceof Point2D p && (cls == Point2D.Double.class || cls == Point2D.Float.class)) {
            Element elm = attrs("pt2d", "x", p.getX(), "y", p.getY());
            elm.setAttribute("f", cls == Point2D.Float.class);
            return elm;
        } else if (cls == Rectangle.class) {
            Rectangle r = (Rectangle) obj;
            return attrs("rect", "x", r.x, "y", r.y, "w", r.width, "h", r.height);
        } else if (obj instanceof Rectangle2D r && (cls == Rectangle2D.Double.class || cls == Rectangle2D.Float.class)) {
            Element elm = attrs("rect2d", "x", r.getX(), "y", r.getY(), "w", r.getWidth(), "h", r.getHeight());
            elm.setAttribute("f", cls == Rectangle2D.Float.class);
            return elm;
        } else if (obj instanceof Ellipse2D e && (cls == Ellipse2D.Double.class || cls == Ellipse2D.Float.class)) {
            Element elm = attrs("ellipse2d", "x", e.getX(), "y", e.getY(), "w", e.getWidth(), "h", e.getHeight());
            elm.setAttribute("f", cls == Ellipse2D.Float.class);
            return elm;
        } else if (cls == GeneralPath.class) {
            return path((GeneralPath) obj);
        } else if (obj instanceof EventSetDescriptor esd) {
            // rebuilt from its methods: the add method's class, the listener type and its methods
            Element elm = new Element("esd");
            elm.setAttribute("n", esd.getName());
            elm.setAttribute("cls", getClassNameMap().toName(esd.getAddListenerMethod().getDeclaringClass()));
            elm.setAttribute("l", getClassNameMap().toName(esd.getListenerType()));
            elm.setAttribute("add", esd.getAddListenerMethod().getName());
            elm.setAttribute("rem", esd.getRemoveListenerMethod().getName());
            if (esd.getGetListenerMethod() != null) {
                elm.setAttribute("get", esd.getGetListenerMethod().getName());
            }
            elm.setAttribute("m", Arrays.stream(esd.getListenerMethods()).map(java.lang.reflect.Method::getName).collect(Collectors.joining(",")));
            return elm;
        } else if (obj instanceof MethodDescriptor md && md.getMethod() != null) {
            Element elm = new Element("md");
            elm.setAttribute("cls", getClassNameMap().toName(md.getMethod().getDeclaringClass()));
            elm.setAttribute("n", md.getMethod().getName());
            elm.setAttribute("t", Arrays.stream(md.getMethod().getParameterTypes()).map(getClassNameMap()::toName).collect(Collectors.joining(",")));
            return elm;
        } else if (cls == Insets.class) {
            Insets i = (Insets) obj;
            return attrs("insets", "t", i.top, "l", i.left, "b", i.bottom, "r", i.right);
        } else if (obj instanceof com.garvozo.ignition.common.Dataset ds) {
            Element elm = new Element("dataset");
            elm.setAttribute("cls", getClassNameMap().toName(cls));
            elm.addChild(serialize(ds.getColumnNames().toArray(new String[0])));
            elm.addChild(serialize(ds.getColumnTypes().toArray(new Class<?>[0])));
            Object[][] columns = new Object[ds.getColumnCount()][ds.getRowCount()];
            for (int c = 0; c < columns.length; c++) {
                for (int r = 0; r < columns[c].length; r++) {
                    columns[c][r] = ds.getValueAt(r, c);
                }
            }
            elm.addChild(serialize(columns));
            return elm;
        } else if (cls == byte[].class) {
            return text("bytes", Base64.getEncoder().encodeToString((byte[]) obj));
        } else if (cls.isArray()) {
            Element elm = new Element("arr");
            elm.setAttribute("cls", getClassNameMap().toName(cls.getComponentType()));
            for (int i = 0; i < Array.getLength(obj); i++) {
                elm.addChild(serialize(Array.get(obj, i)));
            }
            return elm;
        } else if (obj instanceof Collection<?> c && isPlainCollection(cls)) {
            Element elm = new Element("list");
            elm.setAttribute("cls", getClassNameMap().toName(collectionClass(cls, obj)));
            comparator(elm, obj instanceof SortedSet<?> ss ? ss.comparator() : null);
            for (Object o : c) {
                elm.addChild(serialize(o));
            }
            return elm;
        } else if (obj instanceof Map<?, ?> m && isPlainCollection(cls)) {
            Element elm = new Element("map");
            elm.setAttribute("cls", getClassNameMap().toName(collectionClass(cls, obj)));
            comparator(elm, obj instanceof SortedMap<?, ?> sm ? sm.comparator() : null);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                elm.addChild(serialize(e.getKey()));
                elm.addChild(serialize(e.getValue()));
            }
            return elm;
        }
        return null;
    }

    /** java.util collections (sorted ones with their comparator) and the unmodifiable ones are written element by element. */
    private static boolean isPlainCollection(Class<?> cls) {
        return cls.getName().startsWith("java.util.") && !cls.getName().startsWith("java.util.concurrent.");
    }

    private static Class<?> collectionClass(Class<?> cls, Object obj) {
        if (Modifier.isPublic(cls.getModifiers()) && hasPublicNoArgConstructor(cls)) {
            return cls;
        }
        if (obj instanceof Map<?, ?>) {
            return java.util.LinkedHashMap.class;
        }
        return obj instanceof Set<?> ? java.util.LinkedHashSet.class : ArrayList.class;
    }

    /**
     * A sorted collection's comparator, as the first child (attribute cmp), when it can be written;
     * without it the collection reads back sorted by the natural order of its elements.
     */
    private void comparator(Element elm, Comparator<?> comparator) {
        if (comparator != null) {
            try {
                elm.addChild(serialize(comparator));
                elm.setAttribute("cmp", true);
            } catch (SerializationException e) {
                addWarning(new SerializationException("The comparator of a sorted collection was not written", e));
            }
        }
    }

    /** A path as its winding rule and its segments: M x y, L x y, Q x1 y1 x y, C x1 y1 x2 y2 x y, Z. */
    private static Element path(GeneralPath path) {
        StringBuilder sb = new StringBuilder();
        float[] c = new float[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int points = switch (type) {
                case PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> 1;
                case PathIterator.SEG_QUADTO -> 2;
                case PathIterator.SEG_CUBICTO -> 3;
                default -> 0;
            };
            sb.append(sb.length() == 0 ? "" : " ").append("MLQCZ".charAt(type));
            for (int i = 0; i < points * 2; i++) {
                sb.append(' ').append(c[i]);
            }
        }
        Element elm = text("gpath", sb.toString());
        elm.setAttribute("wr", path.getWindingRule());
        return elm;
    }

    private Element javaSerialized(Object obj) throws SerializationException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            return text("ser", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (IOException e) {
            throw new SerializationException("Can't serialize an instance of " + obj.getClass().getName(), e);
        }
    }

    static boolean hasPublicNoArgConstructor(Class<?> cls) {
        if (Modifier.isAbstract(cls.getModifiers()) || cls.isInterface()) {
            return false;
        }
        try {
            cls.getConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static Element text(String name, String text) {
        Element elm = new Element(name);
        if (XMLSerializer.isXmlSafe(text)) {
            elm.setText(text);
        } else {
            elm.setAttribute("b64", "true");
            elm.setText(Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        return elm;
    }

    private static Element attrs(String name, Object... keysAndValues) {
        Element elm = new Element(name);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            elm.setAttribute((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return elm;
    }
}
