// Stand-in for the host platform: the gateway web interface's navigation: sections holding
// categories of pages, each page mounted at a path with the component that renders it.
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class NavigationModel {
    private final Section home = new Section("home");

    public Section getHome() {
        return home;
    }

    public static class Section {
        private final String id;
        private final Map<String, Category> categories = new LinkedHashMap<>();

        Section(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** Adds (or extends) the category with the id. */
        public synchronized Section addCategory(String id, Consumer<Category> configure) {
            configure.accept(categories.computeIfAbsent(id, Category::new));
            return this;
        }

        public synchronized List<Category> getCategories() {
            return List.copyOf(categories.values());
        }
    }

    public static class Category {
        private final String id;
        private String label;
        private PermissionType requiredPermission;
        private final List<Page> pages = new ArrayList<>();

        Category(String id) {
            this.id = id;
        }

        public Category label(String label) {
            this.label = label;
            return this;
        }

        public Category requiredPermission(PermissionType permission) {
            this.requiredPermission = permission;
            return this;
        }

        public Category addPage(String title, Consumer<Page> configure) {
            Page page = new Page(title);
            configure.accept(page);
            pages.add(page);
            return this;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public PermissionType getRequiredPermission() {
            return requiredPermission;
        }

        /** The pages in order of position. */
        public List<Page> getPages() {
            return pages.stream().sorted(Comparator.comparingInt(Page::getPosition)).toList();
        }
    }

    public static class Page {
        private final String title;
        private int position;
        private String path;
        private String component;
        private SystemJsModule module;
        private PermissionType requiredPermission;

        Page(String title) {
            this.title = title;
        }

        public Page position(int position) {
            this.position = position;
            return this;
        }

        public Page mount(String path, String component, SystemJsModule module) {
            this.path = path;
            this.component = component;
            this.module = module;
            return this;
        }

        public Page requiredPermission(PermissionType permission) {
            this.requiredPermission = permission;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public int getPosition() {
            return position;
        }

        public String getPath() {
            return path;
        }

        public String getComponent() {
            return component;
        }

        public SystemJsModule getModule() {
            return module;
        }

        public PermissionType getRequiredPermission() {
            return requiredPermission;
        }
    }
}
