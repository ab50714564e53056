package xerces.xs.instance;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

// The variables that an xsd:annotation carries in its xsd:appinfo, such as
// <t2xml:container>true</t2xml:container>: each child element of appinfo is
// a variable named by its qualified name, with its text as its value
public class ApplicationSpecificVariables {

    /**
     * This factory is not namespace aware by default, so each node name is the qualified name as
     * written in the annotation.
     */
    protected static DocumentBuilderFactory mFactory =
        DocumentBuilderFactory.newInstance();

    protected Hashtable mVariables = new Hashtable();

    public ApplicationSpecificVariables(String aAnnotation) {
        // Any parse failure becomes an IllegalArgumentException that carries only the cause's
        // text.
        try {
            Document lDoc =
                mFactory.newDocumentBuilder().parse(
                    new InputSource(new StringReader(aAnnotation)));
            // Only direct children of the annotation are read. An appinfo with any prefix counts,
            // and documentation is skipped.
            for (Node lInfo = lDoc.getDocumentElement().getFirstChild();
                lInfo != null;
                lInfo = lInfo.getNextSibling()) {
                if (lInfo.getNodeType() == Node.ELEMENT_NODE
                    && lInfo.getNodeName().endsWith("appinfo")) {
                    for (Node lVar = lInfo.getFirstChild();
                        lVar != null;
                        lVar = lVar.getNextSibling()) {
                        // A later variable of the same name, even from another appinfo, replaces
                        // the earlier one. The value is all descendant text, untrimmed.
                        if (lVar.getNodeType() == Node.ELEMENT_NODE)
                            mVariables.put(
                                lVar.getNodeName(),
                                lVar.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    // Returns the value of the named variable, null when it is not there
    public String getVariable(String aName) {
        return (String) mVariables.get(aName);
    }
}
