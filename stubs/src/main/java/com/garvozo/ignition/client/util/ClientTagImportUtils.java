// Stand-in for the host platform: imports client tags from their XML export into a client tag
// provider. The XML is a <Tags> element holding <Tag name=".." type="Folder|Client"> elements;
// folders nest their tags, and a tag's settings are <Property name="..">value</Property> elements
// named after the tag properties (DataType, Value, Expression, ExpressionType, ...). Values are
// read as the property's type; the value as the tag's data type.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ClientTagImportUtils {

    /**
     * Adds the tags of the XML under the base folder of the provider, with the collision policy
     * for names already there; gives the paths of the top-level tags added.
     *
     * @throws Exception for XML that cannot be read, an unknown tag type or data type, or a
     *                   provider that refuses the tags
     */
    public static List<TagPath> importFromXml(ClientSubManager provider, String xml, TagPath base, CollisionPolicy policy,
                                              TaskProgressListener progress) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
            .getDocumentElement();
        List<Tag> top = new ArrayList<>();
        for (Element e : children(root, "Tag")) {
            top.add(read(e));
        }
        if (progress != null) {
            progress.setNote("Importing " + top.size() + " tags");
            progress.setProgressMax(top.size());
        }
        List<TagPath> added = top.isEmpty() ? new ArrayList<>() : provider.addTags(base, top, policy);
        if (progress != null) {
            progress.setProgress(top.size());
        }
        return added;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && e.getTagName().equals(name)) {
                out.add(e);
            }
        }
        return out;
    }

    private static TagDefinition read(Element e) throws Exception {
        String name = e.getAttribute("name");
        String typeName = e.getAttribute("type");
        TagType type = typeName.isEmpty() ? TagType.Client : TagType.valueOf(typeName);
        BoundPropertySet props = new BoundPropertySet();
        props.setUnchecked(TagProp.Name, name);
        props.setUnchecked(new BasicProperty<>("TagType", TagType.class, TagType.Client), type);
        String valueText = null;
        DataType dataType = null;
        for (Element p : children(e, "Property")) {
            String pname = p.getAttribute("name");
            String text = p.getTextContent();
            if ("Value".equalsIgnoreCase(pname)) {
                valueText = text;
                continue;
            }
            TagProp tp = TagProp.getProp(pname);
            Property<?> prop = tp != null ? tp : new BasicProperty<>(pname, String.class, null);
            Object v;
            if (tp == TagProp.DataType) {
                dataType = DataType.valueOf(text.trim());
                v = dataType;
            } else if (tp != null && tp.getType() != Object.class && !text.isEmpty()) {
                v = TypeUtilities.coerce(text, tp.getType());
            } else {
                v = text;
            }
            props.setUnchecked(prop, v);
        }
        TagDefinition def = new TagDefinition();
        def.merge(props);
        if (valueText != null) {
            Object value = dataType == null || valueText.isEmpty() ? valueText : TypeUtilities.coerce(valueText, dataType.getJavaType());
            def.setCurrentValue(new com.garvozo.ignition.common.model.values.BasicQualifiedValue(value));
        }
        if (type == TagType.Folder) {
            for (Element child : children(e, "Tag")) {
                def.addChild(read(child));
            }
        }
        return def;
    }
}
