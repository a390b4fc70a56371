/*
 * Replacement for the maker's trust management library, which no registry serves: called members only.
 */
package com.jaltatia.mgmt.trust.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The TM client inventory: a TMClientInventory root holding IDCert and SignerStore elements.
 */
public class TMClientInventory {

    private static final String ROOT = "TMClientInventory";
    private static final String ID_CERT = "IDCert";
    private static final String SIGNER_STORE = "SignerStore";

    private final File file;
    private final List<Object> entries = new ArrayList<>();

    /**
     * @param tmHome TM home that holds TMClientInv.xml
     */
    public TMClientInventory(String tmHome) {
        this(new File(tmHome, "TMClientInv.xml"));
    }

    /**
     * @param file Inventory file, or a CRD file of the same format
     */
    public TMClientInventory(File file) {
        this.file = file;
    }

    public boolean doesInventoryExist() {
        return file.exists();
    }

    /**
     * Reads the file.
     * @param create true to start an empty inventory when the file does not exist
     */
    public void Load(boolean create) throws IOException {
        entries.clear();
        if (!file.exists()) {
            if (create) {
                return;
            }
            throw new FileNotFoundException(file.getPath());
        }
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new IOException("Unable to read " + file, e);
        }
        for (Node node = doc.getDocumentElement().getFirstChild(); node != null;
                node = node.getNextSibling()) {
            TMClientInventory_Entry entry;
            if (ID_CERT.equals(node.getNodeName())) {
                entry = new TMClientInventory_IDCert();
            } else if (SIGNER_STORE.equals(node.getNodeName())) {
                entry = new TMClientInventory_SignerStore();
            } else {
                continue;
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    entry.fields.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
            entries.add(entry);
        }
    }

    /**
     * Writes every entry back to the file.
     */
    public void Save() throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            for (Object object : entries) {
                TMClientInventory_Entry entry = (TMClientInventory_Entry) object;
                Element element = doc.createElement(
                        entry instanceof TMClientInventory_IDCert ? ID_CERT : SIGNER_STORE);
                for (Map.Entry<String, String> field : entry.fields.entrySet()) {
                    Element child = doc.createElement(field.getKey());
                    child.setTextContent(field.getValue());
                    element.appendChild(child);
                }
                root.appendChild(element);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IOException("Unable to write " + file, e);
        }
    }

    /**
     * @return The entries in document order; changes to the list are saved by Save()
     */
    public List<Object> getEntries() {
        return entries;
    }

    /**
     * @param type An object of the entry class wanted
     * @return The entries of that class, in document order
     */
    public List<Object> getObjectArrayList(Object type) {
        List<Object> result = new ArrayList<>();
        for (Object entry : entries) {
            if (entry.getClass() == type.getClass()) {
                result.add(entry);
            }
        }
        return result;
    }
}
