// Stand-in for the host platform: conversions between the historical tag path strings the client
// stores ("[provider]folder/tag", provider "~" for the client's default provider, or a qualified path
// "id:value:/id:value") and qualified paths.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.QualifiedPath;

public class ClientQualifiedPathUtils {
    public static final String DEFAULT_PROVIDER = "~";

    /**
     * The qualified path of a historical path string: "[p]a/b" gives "prov:p:/tag:a/b" (with "~"
     * resolved to the context's default tag provider when it has one); a qualified path string is
     * parsed as such.
     */
    public static QualifiedPath toPathFromHistoricalString(ClientContext context, String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty historical tag path.");
        }
        String s = path.trim();
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) {
                throw new IllegalArgumentException("Invalid historical tag path \"" + path + "\".");
            }
            String provider = s.substring(1, close);
            String tag = s.substring(close + 1);
            if (DEFAULT_PROVIDER.equals(provider) || provider.isEmpty()) {
                String def = context == null ? null : context.getDefaultTagProviderName();
                provider = def == null || def.isEmpty() ? DEFAULT_PROVIDER : def;
            }
            return QualifiedPath.of("prov", provider, "tag", tag);
        }
        return QualifiedPath.parse(s);
    }

    /** The string form of a historical path: "[p]a/b" for a provider and tag path, else the qualified path. */
    public static String toStringFromHistoricalPath(QualifiedPath path) {
        if (path.getPathLength() == 2 && path.hasPathComponent("prov") && path.hasPathComponent("tag")) {
            return "[" + path.getPathComponent("prov") + "]" + path.getPathComponent("tag");
        }
        return path.toString();
    }
}
