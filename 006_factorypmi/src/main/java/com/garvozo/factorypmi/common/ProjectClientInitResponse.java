/*
 * Immutable carrier for a project's name, display title, description and its general, launch and
 * login properties, each held as a String. All fields are public final and set once in the
 * constructor, so readers access them directly.
 */
package com.garvozo.factorypmi.common;

public class ProjectClientInitResponse {

    public final String name;
    public final String displayTitle;
    public final String description;
    public final String generalProps;
    public final String launchProps;
    public final String loginProps;

    public ProjectClientInitResponse(
        String name,
        String displayTitle,
        String description,
        String generalProps,
        String launchProps,
        String loginProps) {
        this.name = name;
        this.displayTitle = displayTitle;
        this.description = description;
        this.generalProps = generalProps;
        this.launchProps = launchProps;
        this.loginProps = loginProps;
    }
}
