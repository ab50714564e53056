package xerces.xs.instance;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class T2xmlInstanceTest {

    // Converts the test's <aName>.txt laid out by <aName>.xsd, and returns the
    // XML without its declaration and the white space between its tags
    private String convert(String aName) throws Exception {
        // The schema is passed as the resource's file path, so the test resources must sit on the
        // file system.
        T2xmlInstance lInstance = new T2xmlInstance(
            getClass().getResource(aName + ".xsd").getPath(),
            getClass().getResource(aName + ".txt"));
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        lInstance.generateInstance(lOut);
        // A field made only of blanks would be emptied here as well.
        String lXml = lOut.toString("UTF-8").replaceAll(">\\s+<", "><").trim();
        // The output is expected to begin with an XML declaration. Only the text after its "?>" is
        // kept.
        return lXml.substring(lXml.indexOf("?>") + 2);
    }

    // The lines repeat until the end record's keyword does not match, which
    // hands that record on to the end type, whose separator is a token; the
    // unreferenced global field "spare" is no root
    @Test
    public void convertsDelimitedRecords() throws Exception {
        assertEquals(
            "<batch><line><field>L</field><field>apple</field><field>3</field></line>"
                + "<line><field>L</field><field>pear</field><field>5</field></line>"
                + "<end><field>E</field><field>2</field></end></batch>",
            convert("delimited"));
    }

    @Test
    public void convertsFixedLengthRecords() throws Exception {
        // Fixed-length values keep their padding, as in "  12".
        assertEquals(
            "<stock><row><code>01RW</code><count>  12</count></row>"
                + "<row><code>02RW</code><count> 345</count></row></stock>",
            convert("fixed"));
    }

    // Escaped separator and end token, keep-current read again by an ignored
    // field, a nested container cut from each of the next fields; the
    // unreferenced global record "spare" is no root
    @Test
    public void appliesEscapesKeepCurrentIgnoreAndNestedContainers() throws Exception {
        // The escapes themselves do not appear in the output.
        assertEquals(
            "<doc><entry><text>a,b</text><mark>x#y</mark>"
                + "<pair><left>P</left><right>Q</right></pair>"
                + "<pair><left>R</left><right>S</right></pair></entry></doc>",
            convert("rules"));
    }
}
