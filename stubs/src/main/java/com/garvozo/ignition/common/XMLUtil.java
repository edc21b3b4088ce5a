// Stand-in for the host platform: XML text helpers.
package com.garvozo.ignition.common;

public final class XMLUtil {
    private XMLUtil() {
    }

    /**
     * A namespace-aware document builder factory that reads no DTDs and no external entities
     * (so a document cannot make the parser fetch files or URLs).
     */
    public static javax.xml.parsers.DocumentBuilderFactory createSafeDocumentBuilderFactory() {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        try {
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException("The XML parser cannot be made safe", e);
        }
        return f;
    }

    /** The text with the XML special characters (&amp; &lt; &gt; &quot; &apos;) escaped; null stays null. */
    public static String quoteCharacters(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
