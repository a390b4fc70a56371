/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.tmclient;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes objects into an XMLEncoder document and reads them back.
 */
public class TMServiceRequestEncoderDecoder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private XMLEncoder encoder;
    private final List<Object> objects = new ArrayList<>();

    public void encodeObject(Object object) {
        if (encoder == null) {
            encoder = new XMLEncoder(out);
        }
        encoder.writeObject(object);
    }

    /**
     * @return The document of the objects encoded so far
     */
    public String endEncoding() {
        if (encoder == null) {
            encoder = new XMLEncoder(out);
        }
        encoder.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void buildObjectList(String xml) {
        objects.clear();
        XMLDecoder decoder = new XMLDecoder(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            while (true) {
                objects.add(decoder.readObject());
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            // no more objects
        } finally {
            decoder.close();
        }
    }

    public List<?> getObjects() {
        return objects;
    }

    /**
     * @param type Class of the object wanted
     * @param remove true to take the object off the list
     * @return The first object of that class, or null
     */
    public Object getObjectOfType(Class<?> type, boolean remove) {
        for (Iterator<Object> it = objects.iterator(); it.hasNext();) {
            Object object = it.next();
            if (type.isInstance(object)) {
                if (remove) {
                    it.remove();
                }
                return object;
            }
        }
        return null;
    }
}
