// Stand-in for the host platform: a pool of SAX XML readers (namespace aware, external entities
// off): check one out, parse, check it back in.
package com.garvozo.ignition.common;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLReaderPool {
    private final Deque<XMLReader> free = new ArrayDeque<>();

    public synchronized XMLReader checkOut() throws SAXException {
        XMLReader r = free.poll();
        if (r != null) {
            return r;
        }
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return f.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public synchronized void checkIn(XMLReader reader) {
        if (reader != null) {
            reader.setContentHandler(null);
            reader.setErrorHandler(null);
            free.push(reader);
        }
    }
}
