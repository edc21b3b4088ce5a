package com.garvozo.factorypmi.gateway.web;

import com.garvozo.factorypmi.common.projectprops.LaunchProps;

/**
 * A project that the client launcher lists: its name, title, description and launch properties.
 */
public class LaunchableProject {

    private final String name;
    private final String title;
    private final String description;
    private final LaunchProps launchProps;

    /**
     * Arguments are stored as given, without checks.
     */
    public LaunchableProject(String name, String title, String description, LaunchProps launchProps) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.launchProps = launchProps;
    }

    public String getName() {
        return name;
    }

    /**
     * The title, or the name when the project has no title.
     */
    public String getTitle() {
        // A title of only whitespace counts as none; e.g. title "  " and name "Mixing" give
        // "Mixing".
        return title == null || title.isBlank() ? name : title;
    }

    public String getDescription() {
        return description;
    }

    public LaunchProps getLaunchProps() {
        return launchProps;
    }
}
