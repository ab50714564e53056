package xerces.xs.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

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
        Element lRoot =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(lOut.toByteArray())).getDocumentElement();

        assertEquals("root", lRoot.getNodeName());
        assertEquals("A1", lRoot.getAttribute("code"));
        assertEquals(3, lRoot.getElementsByTagName("item").getLength());
        assertEquals("true", lRoot.getElementsByTagName("item").item(2).getTextContent());
        assertEquals("StringType", lRoot.getElementsByTagName("note").item(0).getTextContent());
    }

    @Test
    public void rootMustBeTheOneUnreferencedGlobalElement() throws Exception {
        assertRootError(
            "<xsd:element name=\"a\"/><xsd:element name=\"b\"/>",
            "Could not resolve root element in the schema decleration");
        assertRootError(
            "<xsd:complexType name=\"t\"/>",
            "No root element found in the schema decleration");
    }

    private void assertRootError(String aDeclarations, String aMessage) throws Exception {
        File lSchema = mFolder.newFile();
        FileWriter lWriter = new FileWriter(lSchema);
        lWriter.write("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + aDeclarations + "</xsd:schema>");
        lWriter.close();
        try {
            new SchemaInstance(lSchema.getPath()).generateInstance(new ByteArrayOutputStream());
            fail("expected: " + aMessage);
        } catch (Exception e) {
            assertEquals(aMessage, e.getMessage());
        }
    }
}
