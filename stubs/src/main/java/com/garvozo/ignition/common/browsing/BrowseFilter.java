// Stand-in for the host platform: limits what a browse returns; NONE lets everything through.
package com.garvozo.ignition.common.browsing;

import java.io.Serializable;

public class BrowseFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final BrowseFilter NONE = new BrowseFilter(null);

    private final String nameFilter;

    /** nameFilter: a name pattern with * wildcards, or null for any name. */
    public BrowseFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public boolean accepts(String name) {
        if (nameFilter == null || nameFilter.isEmpty()) {
            return true;
        }
        String re = java.util.regex.Pattern.quote(nameFilter).replace("*", "\\E.*\\Q");
        return name != null && java.util.regex.Pattern.compile(re, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }
}
