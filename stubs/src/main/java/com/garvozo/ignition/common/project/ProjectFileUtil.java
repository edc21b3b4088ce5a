// Stand-in for the host platform: reads and writes project exports (common.project).
package com.garvozo.ignition.common.project;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;

public class ProjectFileUtil {

    /**
     * Reads a project export in XML:
     * <pre>
     * &lt;project&gt;
     *   &lt;resource module="..." type="..." path="a/b" scope="7" version="1" folder="false"&gt;
     *     &lt;attribute name="..."&gt;JSON&lt;/attribute&gt;
     *     &lt;data key="data.bin"&gt;Base64&lt;/data&gt;
     *   &lt;/resource&gt;
     * &lt;/project&gt;
     * </pre>
     * The resources are given the project name.
     */
    public static ProjectImport importFromXml(InputStream in, String projectName) throws IOException {
        Document doc;
        try {
            doc = XMLUtil.createSafeDocumentBuilderFactory().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a project export: " + e.getMessage(), e);
        }
        List<ProjectResource> resources = new ArrayList<>();
        NodeList nodes = doc.getDocumentElement().getElementsByTagName("resource");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            ResourceType type = new ResourceType(e.getAttribute("module"), e.getAttribute("type"));
            ProjectResourceBuilder b = ProjectResource.newBuilder()
                .setProjectName(projectName)
                .setResourcePath(new ResourcePath(type, e.getAttribute("path")))
                .setApplicationScope(intAttr(e, "scope", 7))
                .setVersion(intAttr(e, "version", 1))
                .setFolder(Boolean.parseBoolean(e.getAttribute("folder")));
            NodeList attrs = e.getElementsByTagName("attribute");
            for (int j = 0; j < attrs.getLength(); j++) {
                Element a = (Element) attrs.item(j);
                b.putAttribute(a.getAttribute("name"), JsonParser.parseString(a.getTextContent()));
            }
            NodeList data = e.getElementsByTagName("data");
            for (int j = 0; j < data.getLength(); j++) {
                Element d = (Element) data.item(j);
                String key = d.getAttribute("key").isEmpty() ? ProjectResource.DEFAULT_DATA_KEY : d.getAttribute("key");
                b.putData(key, Base64.getMimeDecoder().decode(d.getTextContent().trim()));
            }
            resources.add(b.build());
        }
        return new ProjectImport(projectName, resources);
    }

    /** Writes the resources as a project export in the XML that importFromXml reads. */
    public static void exportToXml(java.util.Collection<ProjectResource> resources, java.io.OutputStream out) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project>\n");
        for (ProjectResource r : resources) {
            ResourcePath path = r.getResourcePath();
            xml.append(String.format("  <resource module=\"%s\" type=\"%s\" path=\"%s\" scope=\"%d\" version=\"%d\" folder=\"%s\">%n",
                XMLUtil.quoteCharacters(path.getResourceType().getModuleId()), XMLUtil.quoteCharacters(path.getResourceType().getTypeId()),
                XMLUtil.quoteCharacters(path.getFolderPath()), r.getApplicationScope(), r.getVersion(), r.isFolder()));
            r.getAttributes().forEach((name, value) -> xml.append("    <attribute name=\"").append(XMLUtil.quoteCharacters(name))
                .append("\">").append(XMLUtil.quoteCharacters(value.toString())).append("</attribute>\n"));
            for (String key : r.getDataKeys()) {
                xml.append("    <data key=\"").append(XMLUtil.quoteCharacters(key)).append("\">")
                    .append(Base64.getEncoder().encodeToString(r.getData(key))).append("</data>\n");
            }
            xml.append("  </resource>\n");
        }
        out.write(xml.append("</project>\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static int intAttr(Element e, String name, int def) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? def : Integer.parseInt(v.trim());
    }
}
