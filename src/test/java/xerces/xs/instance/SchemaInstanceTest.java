/*
 * JUnit tests of SchemaInstance. They generate a sample instance from a bundled schema and check
 * its structure, load a schema from a jar URL, and check the error messages for a schema without a
 * single root. The TemporaryFolder rule supplies the temporary files and deletes them after each
 * test.
 */
package xerces.xs.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class SchemaInstanceTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void writesSampleOfTheRootElement() throws Exception {
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        new SchemaInstance(getClass().getResource("sample.xsd")).generateInstance(lOut);
        // The written bytes are parsed back, so the checks run on the DOM rather than on the text.
        Element lRoot =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(lOut.toByteArray())).getDocumentElement();

        assertEquals("root", lRoot.getNodeName());
        assertEquals("A1", lRoot.getAttribute("code"));
        assertEquals(3, lRoot.getElementsByTagName("item").getLength());
        assertEquals("true", lRoot.getElementsByTagName("item").item(2).getTextContent());
        assertEquals("StringType", lRoot.getElementsByTagName("note").item(0).getTextContent());
        // both parties of the one type are filled, and the types that hold
        // each other stop at the first repeat
        assertEquals(2, lRoot.getElementsByTagName("who").getLength());
        assertEquals(0, lRoot.getElementsByTagName("agent").item(1).getChildNodes().getLength());
    }

    // The whole URL is loaded, not only its path: here a schema inside a jar
    @Test
    public void loadsTheSchemaFromItsWholeURL() throws Exception {
        File lJar = mFolder.newFile("schemas.jar");
        // The jar is closed before it is opened by URL, so that its entry is fully written.
        JarOutputStream lOut = new JarOutputStream(new FileOutputStream(lJar));
        lOut.putNextEntry(new JarEntry("only.xsd"));
        lOut.write(("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xsd:element name=\"only\"/></xsd:schema>").getBytes("UTF-8"));
        lOut.close();
        // The URL has the form "jar:" plus the file URI plus "!/only.xsd". Its path alone does not
        // locate the entry.
        assertEquals("only", new SchemaInstance(new URL("jar:" + lJar.toURI() + "!/only.xsd"))
            .getRootSchemaElement().getName());
    }

    @Test
    public void rootMustBeTheOneUnreferencedGlobalElement() throws Exception {
        // Two unreferenced global elements give more than one candidate.
        assertRootError(
            "<xsd:element name=\"a\"/><xsd:element name=\"b\"/>",
            "Could not resolve root element in the schema decleration");
        // A schema with no global element at all gives no candidate.
        assertRootError(
            "<xsd:complexType name=\"t\"/>",
            "No root element found in the schema decleration");
    }

    /**
     * Wraps the declarations in a minimal schema in a new temporary file and loads it by file
     * path. generateInstance must then throw with exactly the given message.
     */
    private void assertRootError(String aDeclarations, String aMessage) throws Exception {
        File lSchema = mFolder.newFile();
        FileWriter lWriter = new FileWriter(lSchema);
        lWriter.write("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + aDeclarations + "</xsd:schema>");
        lWriter.close();
        try {
            new SchemaInstance(lSchema.getPath()).generateInstance(new ByteArrayOutputStream());
            // fail throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail("expected: " + aMessage);
        } catch (Exception e) {
            // The message must match exactly, so any rewording of it breaks this test.
            assertEquals(aMessage, e.getMessage());
        }
    }
}
