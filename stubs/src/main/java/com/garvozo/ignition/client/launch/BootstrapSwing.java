// Stand-in for the host platform: Swing helpers of the launcher, and its bootstrap of a client: the
// main that a designer's Tools > Launch Project runs (java -classpath launchclient.jar, with the
// javaws.sr.* system properties) starts the client of the project (javaws.sr.project) on the
// gateway (javaws.sr.gateway.addr.0) in a frame, with the example launcher (ClientLauncher), its
// cache the folder of the launch jar (the designer's cache folder). A client needs java.awt opened
// and sun.swing exported to it; a JVM started without them is started again with them (its output
// where this one's goes), and this one ends with it.
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.host.ClientLauncher;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

public class BootstrapSwing {
    private static final Image ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    /** Gives the frame the launcher's window icon. */
    public static void brandFrame(JFrame frame) {
        frame.setIconImages(List.of(ICON));
    }

    /** Starts the client windowed; the arguments are not read. */
    public static void main(String[] args) throws Exception {
        launch(BootstrapSwing.class, false);
    }

    static void launch(Class<?> main, boolean fullScreen) throws Exception {
        if (!Component.class.getModule().isOpen("java.awt", BootstrapSwing.class.getModule())) {
            List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(List.of("--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
                "--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
                "-classpath", System.getProperty("java.class.path"), main.getName()));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        Properties settings = new Properties();
        settings.setProperty("gateway", System.getProperty("javaws.sr.gateway.addr.0"));
        settings.setProperty("project", System.getProperty("javaws.sr.project"));
        settings.setProperty("cache", new File(System.getProperty("java.class.path")).getAbsoluteFile().getParent());
        ClientLauncher.run(settings, fullScreen);
    }
}
