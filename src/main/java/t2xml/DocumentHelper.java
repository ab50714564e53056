/*
 * Static helpers that create DOM elements and attributes with or without a namespace, and set a
 * node's text.
 */
package t2xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentHelper {

    public static Element createElement(
        Document aDoc,
        String aNamespaceURI,
        String aName) {
        // A null, empty or all-blank namespace URI, such as " ", selects the non-namespace factory
        // method, so the new node gets no namespace at all.
        if (isEmpty(aNamespaceURI))
            return aDoc.createElement(aName);
        return aDoc.createElementNS(aNamespaceURI, aName);
    }

    public static Attr createAttribute(
        Document aDoc,
        String aNamespaceURI,
        String aName) {
        if (isEmpty(aNamespaceURI))
            return aDoc.createAttribute(aName);
        return aDoc.createAttributeNS(aNamespaceURI, aName);
    }

    public static boolean isEmpty(String aStr) {
        return aStr == null || aStr.trim().length() == 0;
    }

    // Replaces the text of the node (the value of an attribute) with the given value
    public static void setNodeStringValue(Node aNode, String aVal) {
        // A null value becomes empty text, so setting null clears the node's content.
        aNode.setTextContent(aVal == null ? "" : aVal);
    }
}
