// Stand-in for the host platform: imports resources from a project export (a zip file) into the
// open project. Each zip entry is one data file of a resource:
// "<module id>/<type id>/<resource path>/<data key>"; a resource whose path is taken is left out.
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ProjectImporter {

    /** Lets the user pick a project export and imports it. */
    public static void importProject(DesignerContext context) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(context.getFrame()) == JFileChooser.APPROVE_OPTION) {
            importProject(context, chooser.getSelectedFile());
        }
    }

    /** Imports the resources of the file; returns how many were added. */
    public static int importProject(DesignerContext context, File file) {
        Map<ResourcePath, ProjectResourceBuilder> builders = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String[] parts = entry.getName().split("/");
                if (parts.length < 4) {
                    continue;
                }
                ResourceType type = new ResourceType(parts[0], parts[1]);
                String path = String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length - 1));
                ResourcePath rp = type.subPath(path);
                ProjectResourceBuilder b = builders.computeIfAbsent(rp, p -> ProjectResource.newBuilder()
                    .setProjectName(context.getProject().getName()).setResourcePath(p));
                b.putData(parts[parts.length - 1], in.readAllBytes());
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(context.getFrame(), "Unable to import " + file.getName() + ": " + e.getMessage());
            return 0;
        }
        int added = 0;
        for (Map.Entry<ResourcePath, ProjectResourceBuilder> e : builders.entrySet()) {
            if (context.getProject().getResource(e.getKey()).isEmpty()) {
                context.getProject().createResource(e.getValue().build());
                added++;
            }
        }
        return added;
    }
}
