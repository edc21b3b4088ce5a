// Stand-in for the host platform: an entry of the status overview's connections: a title, the page
// it links to, an icon, and lines of text (*bold* marks emphasis).
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsEntry {
    private final String title;
    private final String link;
    private final String iconPath;
    private final List<Line> lines = new ArrayList<>();

    public ConnectionsEntry(String title, String link, String iconPath) {
        this.title = title;
        this.link = link;
        this.iconPath = iconPath;
    }

    public ConnectionsEntry addLine(String text, boolean warning) {
        lines.add(new Line(text, warning));
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getIconPath() {
        return iconPath;
    }

    public List<Line> getLines() {
        return List.copyOf(lines);
    }

    public record Line(String text, boolean warning) {
    }
}
