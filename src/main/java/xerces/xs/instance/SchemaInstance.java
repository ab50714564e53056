/*
 * Loads an XML Schema through the Xerces XS-Loader into an XSModel, resolves its one root element
 * declaration and builds a sample instance document from it, then serializes that document with
 * indentation and CRLF line endings to a file or stream. generateInstance drives the run: it
 * creates an empty DOM document, resolves the root, and calls parseSchema, which seeds the name
 * stack and hands off to parseSchemaElement. That method creates the element and its attributes,
 * then descends through handleParticle and handleGroup, which call back into parseSchemaElement
 * for each child element. The two name vectors are shared across this recursion to stop cyclic
 * types from expanding forever, and every node is created from mGeneratedDoc, so generateInstance
 * sets it first.
 */
package xerces.xs.instance;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom3.bootstrap.DOMImplementationRegistry;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSImplementation;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import t2xml.DocumentHelper;
import t2xml.xerces.IXercesInstance;

public class SchemaInstance implements IXercesInstance {

    /**
     * Declaration that generation starts from; generateInstance overwrites it with the resolved
     * root on every call.
     */
    protected XSObject mRootSchemaElement = null;

    /**
     * Schema location as given, or the string form of the URL constructor's argument.
     */
    protected String mSchemaFileURI = null;

    /**
     * Document under construction; replaced on each generateInstance call, and parseSchemaElement
     * creates every element and attribute from it.
     */
    protected Document mGeneratedDoc = null;

    protected DOMImplementationRegistry mRegistry = null;

    protected Hashtable mAppSpecificVariables = new Hashtable();

    /**
     * Schema model loaded by the constructor; both generateInstance overloads resolve the root
     * from it.
     */
    protected XSModel mModel = null;

    /**
     * Element names on the current descent path inside the current named type; handleParticle
     * skips any element whose name is already here, and parseSchemaElement swaps in a fresh vector
     * when entering a named complex type.
     */
    protected Vector mCurrentNodeNames = new Vector();

    /**
     * Names of the named complex types being expanded on the current path; meeting one again marks
     * a cycle, and that type's content is not expanded.
     */
    protected Vector mCurrentTypeNames = new Vector();

    public SchemaInstance(String aURLOrFileName) throws Exception {
        super();
        mSchemaFileURI = aURLOrFileName;

        // DOMImplementationRegistry.newInstance reads this property, so it must be set before the
        // registry is created; it is a JVM-wide system property.
        System.setProperty(
            "org.w3c.dom.DOMImplementationSourceList",
            "org.apache.xerces.dom.DOMXSImplementationSourceImpl");
        // Get an instance of the DOMImplemetation registry
        mRegistry = DOMImplementationRegistry.newInstance();

        // Create a Load object
        XSImplementation impl =
            (XSImplementation) mRegistry.getDOMImplementation("XS-Loader");
        XSLoader schemaLoader = impl.createXSLoader(null);

        // If mModel ends up null, getRootSchemaElement returns null and generateInstance writes a
        // document without a root element.
        mModel = schemaLoader.loadURI(aURLOrFileName);

    }

    /**
     * Same steps as the string constructor, loading from the URL's string form.
     */
    public SchemaInstance(URL aURL) throws Exception {
        super();
        mSchemaFileURI = aURL.toString();

        System.setProperty(
            "org.w3c.dom.DOMImplementationSourceList",
            "org.apache.xerces.dom.DOMXSImplementationSourceImpl");
        // Get an instance of the DOMImplemetation registry
        mRegistry = DOMImplementationRegistry.newInstance();

        // Create a Load object
        XSImplementation impl =
            (XSImplementation) mRegistry.getDOMImplementation("XS-Loader");
        XSLoader schemaLoader = impl.createXSLoader(null);

        mModel = schemaLoader.loadURI(mSchemaFileURI);
    }

    public XSObject getRootSchemaElement() throws Exception {
        return getRootSchemaElement(mModel);
    }

    /**
     * Accepts exactly one candidate from RootElementFinder; zero or several candidates throw
     * rather than picking one. A null model returns null instead of throwing.
     */
    public XSObject getRootSchemaElement(XSModel aModel) throws Exception {
        if (aModel != null) {
            RootElementFinder lFinder = new RootElementFinder(aModel);
            Vector lRootNodes = lFinder.getRootNodes();
            if (lRootNodes.size() == 1) {
                return (XSElementDeclaration) lRootNodes.get(0);
            } else if (lRootNodes.size() == 0) {
                throw (new Exception("No root element found in the schema decleration"));
            } else {
                throw (new Exception("Could not resolve root element in the schema decleration"));
            }
        }
        return null;
    }

    /**
     * Has no lasting effect before generateInstance, which resets the field from the model.
     */
    public void setRootSchemaElement(XSObject aElem) {
        mRootSchemaElement = aElem;
    }

    /**
     * The new document must exist before parseSchema runs, because parseSchemaElement builds every
     * node from mGeneratedDoc; with no root, the empty document is still written.
     */
    public void generateInstance(String aFilePath) throws Exception {
        // Now parse and generate an XML schema document
        // Step 1: Create a new DOMDocument
        DocumentBuilderFactory lDomfactory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder lBuilder = lDomfactory.newDocumentBuilder();
        mGeneratedDoc = lBuilder.newDocument();
        // Step 2: See if we can resolve the root element in the schema
        setRootSchemaElement(getRootSchemaElement(mModel));
        if (mRootSchemaElement != null) {
            // Step 3: Something has been resolved okay. Lets parse the schema and
            // create the valid node.
            parseSchema(mRootSchemaElement, mGeneratedDoc, null);
        }
        // Step 4: Save the generated doc in the specified path
        writeDocument(mGeneratedDoc, aFilePath);
    }

    /**
     * Same flow as the file overload, serialized to the caller's stream instead of a file path.
     */
    public void generateInstance(OutputStream aOut) throws Exception {
        // Now parse and generate an XML schema document
        // Step 1: Create a new DOMDocument
        DocumentBuilderFactory lDomfactory =
            DocumentBuilderFactory.newInstance();
        DocumentBuilder lBuilder = lDomfactory.newDocumentBuilder();
        mGeneratedDoc = lBuilder.newDocument();
        // Step 2: See if we can resolve the root element in the schema
        setRootSchemaElement(getRootSchemaElement(mModel));
        if (mRootSchemaElement != null) {
            // Step 3: Something has been resolved okay. Lets parse the schema and
            // create the valid node.
            parseSchema(mRootSchemaElement, mGeneratedDoc, null);
        }
        // Step 4: Write the generated doc to the given stream
        writeDocument(mGeneratedDoc, aOut);
    }

    /**
     * Serializes the whole document to a new FileWriter on the path, using CRLF line separators
     * and indentation.
     */
    public void writeDocument(Document aContent, String aFilePath)
        throws Exception {
        OutputFormat format = new OutputFormat(aContent);
        format.setLineSeparator("\r\n");
        format.setIndenting(true);

        XMLSerializer serializer =
            new XMLSerializer(new FileWriter(aFilePath), format);
        serializer.asDOMSerializer();
        serializer.serialize(aContent);
    }

    /**
     * Same format settings as the file overload, written to the given stream.
     */
    public void writeDocument(Document aContent, OutputStream aOut)
        throws Exception {
        OutputFormat format = new OutputFormat(aContent);
        format.setLineSeparator("\r\n");
        format.setIndenting(true);

        XMLSerializer serializer = new XMLSerializer(aOut, format);
        serializer.asDOMSerializer();
        serializer.serialize(aContent);
    }

    public void parseSchema(
        XSObject aSchemaElem,
        Node aContext,
        Object aFillerObject)
        throws Exception {
        // Clears names left from an earlier run, then seeds the root element's name so a
        // descendant element with the same name is not expanded again.
        mCurrentNodeNames.removeAllElements();

        if (aSchemaElem instanceof XSElementDeclaration) {
            mCurrentNodeNames.add(aSchemaElem.getName());
        }

        parseSchemaElement(aSchemaElem, aContext, aFillerObject);
    }

    public Node parseSchemaElement(
        XSObject aSchemaElem,
        Node aContext,
        Object aFillerObject)
        throws Exception {
        // Step 1: First create the element for the schema component. Sample
        // structures include:
        // <xsd:element name="elemName" type="string" minOccurs="1" maxOccurs="1"/>
        // <element xsi:element="anotherElem" minOccurs="2" maxOccurs="unbounded"/>
        // We need to cycle through the collection of attributes, and then for each of 
        // the attribute name try to get the corresponding attrib value and
        // create the attribute.
        // Step 2: Once step 1 is complete, handle the content to child elements amd
        // return the content element (as we are going in for each of the internal
        // elements

        Element lContentElem =
            DocumentHelper.createElement(
                mGeneratedDoc,
                "",
                aSchemaElem.getName());
        // Appended before its content is built, so the element already has a parent when
        // handleParticle clones it as a sibling.
        aContext.appendChild(lContentElem);

        XSTypeDefinition tDefinition = null;

        if (aSchemaElem instanceof XSElementDeclaration) {
            tDefinition = ((XSElementDeclaration) aSchemaElem).getTypeDefinition();
        } else if (aSchemaElem instanceof XSTypeDefinition) {
            tDefinition = (XSTypeDefinition) aSchemaElem;
        }

        if (tDefinition instanceof XSComplexTypeDefinition) {
            XSComplexTypeDefinition ctDef = (XSComplexTypeDefinition) tDefinition;
            // Each attribute use becomes an attribute; its default or fixed constraint value is
            // used when non-empty, and handleAttribute then fills a placeholder only when that
            // value is null.
            XSObjectList attList = ctDef.getAttributeUses();
            for (int i = 0; i < attList.getLength(); i++) {
                XSAttributeUse lObject = (XSAttributeUse) attList.item(i);
                String attribname = lObject.getAttrDeclaration().getName();
                String lVal = lObject.getConstraintValue();

                if (!DocumentHelper.isEmpty(attribname)) {
                    Attr lGenAttrib =
                        DocumentHelper.createAttribute(
                            mGeneratedDoc,
                            "",
                            attribname);
                    if (!DocumentHelper.isEmpty(lVal))
                        lGenAttrib.setValue(lVal);
                    handleAttribute(lObject, lGenAttrib, lVal);
                    lContentElem.setAttributeNode(lGenAttrib);
                }
            }
            XSParticle particle = ctDef.getParticle();
            String lName = tDefinition.getName();
            // Named types get a cycle guard. Example: type T has a child element c of type T;
            // entering T pushes "T", and c's own type lookup finds "T" in mCurrentTypeNames, so c
            // is printed as cyclic and left with attributes but no children.
            if (lName != null) {
                if (mCurrentNodeNames.contains(lName) || mCurrentTypeNames.contains(lName)) {
                    System.out.println(
                        new StringBuffer("cyclic refence:").append(lName).toString());
                } else {
                    // Saves the outer path and starts a fresh one holding only the type name, then
                    // pops the type and restores the outer path so sibling branches see the stack
                    // as it was.
                    Vector lOuterNodeNames = (Vector) mCurrentNodeNames.clone();
                    mCurrentNodeNames.removeAllElements();
                    mCurrentNodeNames.add(lName);
                    mCurrentTypeNames.add(lName);
                    handleParticle(particle, lContentElem, aFillerObject);
                    mCurrentTypeNames.remove(lName);
                    mCurrentNodeNames = lOuterNodeNames;
                }

            } else
                handleParticle(particle, lContentElem, aFillerObject);
        } else if (tDefinition instanceof XSSimpleTypeDefinition) {
            // Simple content always gets the placeholder for its built-in kind, since no value is
            // passed.
            handleSimpleValueTypes(((XSSimpleTypeDefinition) tDefinition).getBuiltInKind(), lContentElem, null);
        }
        // Called after children and attributes exist, so an override sees the complete subtree.
        fillupData(aSchemaElem, lContentElem, aFillerObject);
        return lContentElem;
    }

    /**
     * Expands particles in order; for a choice only the first particle is expanded, while sequence
     * and all expand every particle.
     */
    protected void handleGroup(
        XSModelGroup aGroup,
        Element aContext,
        Object aFillerObject)
        throws Exception {
        XSObjectList lList = aGroup.getParticles();
        short lGrpType = aGroup.getCompositor();
        for (int i = 0; i < lList.getLength(); i++) {
            XSObject lObject = lList.item(i);
            if (lObject instanceof XSParticle) {
                handleParticle((XSParticle) lObject, aContext, aFillerObject);
                if (lGrpType == XSModelGroup.COMPOSITOR_CHOICE) {
                    // As it's of a choice, one of the elems are enough so exit
                    return;
                }
            }
        }
    }

    /**
     * A null particle yields no children; terms that are neither model groups nor element
     * declarations, such as wildcards, produce nothing.
     */
    protected void handleParticle(
        XSParticle particle,
        Element aContentElem,
        Object aFillerObject)
        throws Exception {
        if (particle != null) {
            XSTerm term = particle.getTerm();
            if (term instanceof XSModelGroup) {
                handleGroup((XSModelGroup) term, aContentElem, aFillerObject);
            } else if (term instanceof XSElementDeclaration) {
                String lName = term.getName();
                String lTypeName =
                    ((XSElementDeclaration) term).getTypeDefinition().getName();
                // Pushed names are not popped here; they stay until the enclosing named type
                // restores the stack. Example: a sequence of two particles both named item expands
                // the first and skips the second, since "item" is still on the stack.
                if (!mCurrentNodeNames.contains(lName)) {
                    // Current node name does not match the name is the node stack so, it's
                    // not a recursive node, lets dig deeper into the next levels.
                    // We also check that if the node name is that same as it's type
                    // we need not insert it in the current node stack
                    if (!lName.equals(lTypeName)) {
                        // An element named like its type is not pushed, leaving the cycle check
                        // for it to the type-name stack in parseSchemaElement.
                        mCurrentNodeNames.add(lName);
                    }
                    Node lCurrentNode =
                        parseSchemaElement(
                            term,
                            aContentElem,
                            aFillerObject);
                    // Occurrence count is capped at 3; the node already built counts as one, so a
                    // count of 0 still leaves one instance.
                    int lNumOccours =
                        getNumOccours(
                            particle,
                            3);
                    // Repeat the generated node until the wanted occurrence count is reached
                    for (int i = 0; i < lNumOccours - 1; i++) {
                        // Deep clones copy the generated content, including anything fillupData
                        // added, and are appended after the original under the same parent.
                        Node lNewElem = lCurrentNode.cloneNode(true);
                        // A Document may hold only one element child, so no copies are added at
                        // that level.
                        if (!(lCurrentNode.getParentNode() instanceof Document))
                            lCurrentNode.getParentNode().appendChild(lNewElem);
                    }
                }
            }
        }
    }

    // Fills in a sample value for the given built-in simple type kind when none is given
    protected void handleSimpleValueTypes(
        short asType,
        Node aGenNode,
        String aVal) {
        // A given value is written as is; otherwise the kind picks a fixed placeholder. Kinds
        // without a case, such as int or token, leave the node unchanged.
        switch (asType) {
            case XSConstants.ANYSIMPLETYPE_DT :
                if (aVal == null)
                    aVal = "anySimpleType";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.STRING_DT :
                if (aVal == null)
                    aVal = "StringType";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.BOOLEAN_DT :
                if (aVal == null)
                    aVal = "true";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.DECIMAL_DT :
            case XSConstants.FLOAT_DT :
            case XSConstants.DOUBLE_DT :
                if (aVal == null)
                    aVal = "100.0";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.DURATION_DT :
                if (aVal == null)
                    aVal = "04042";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.DATETIME_DT :
                if (aVal == null)
                    aVal = "040420041315";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.DATE_DT :
                if (aVal == null)
                    aVal = "04042004";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.BASE64BINARY_DT :
                if (aVal == null)
                    aVal = "base64binary";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.ANYURI_DT :
                if (aVal == null)
                    aVal = "http://schema.example/schema";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.INTEGER_DT :
            case XSConstants.LONG_DT :
            case XSConstants.SHORT_DT :
                if (aVal == null)
                    aVal = "99";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.BYTE_DT :
                if (aVal == null)
                    aVal = "b";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.LISTOFUNION_DT :
                if (aVal == null)
                    aVal = "list-type";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.LIST_DT :
                if (aVal == null)
                    aVal = "list-type";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            case XSConstants.UNAVAILABLE_DT :
                if (aVal == null)
                    aVal = "type-not-known";
                DocumentHelper.setNodeStringValue(aGenNode, aVal);
                break;
            default :
                break;

        }
    }

    protected void handleAttribute(
        XSAttributeUse aAttr,
        Attr aGenAttr,
        String aVal) {
        // Uses the built-in kind of the attribute's declared type; any Throwable from the lookup
        // or the setter is discarded, so the attribute keeps the value set from its constraint.
        try {
            short lsType =
                aAttr.getAttrDeclaration().getTypeDefinition().getBuiltInKind();
            handleSimpleValueTypes(lsType, aGenAttr, aVal);
        } catch (Throwable thw) {

        }
    }

    // Hook for filling user specific data into a generated node; does nothing by default
    public void fillupData(
        XSObject aCaptureNode,
        Node aContentElem,
        Object aFillerObject) {
    }

    /**
     * Trace: min 2 and max 2 return 2 without capping; min 0 with a negative max uses aAllowedMax
     * 3 and returns 3; min 1 and max 10 take 10, capped to 3; min 5 and max 10 also give 3, below
     * the minimum.
     */
    public int getNumOccours(XSParticle aParticle, int aAllowedMax) {
        int lMinOccours = aParticle.getMinOccurs();
        int lMaxOccours = aParticle.getMaxOccurs();
        if (lMinOccours == lMaxOccours)
            return lMinOccours;
        else if (lMaxOccours < 0)
            lMaxOccours = aAllowedMax;
        int numOccours;
        if (lMinOccours >= lMaxOccours) {
            numOccours = lMinOccours;
        } else {
            numOccours = lMaxOccours;
        }
        if (numOccours > aAllowedMax)
            numOccours = aAllowedMax;
        return numOccours;
    }

    /**
     * A missing first argument throws ArrayIndexOutOfBoundsException, which the catch below
     * prints.
     */
    public static void main(String[] argc) {
        try {
            if (DocumentHelper.isEmpty(argc[0])) {
                System.out.println("Please type in the path to valid schema file");
            } else {
                SchemaInstance lInstance;
                String lStr;
                lStr = argc[0];
                
                
                // Strips the directory part using the platform separator, keeping only the file
                // name for the default output name.
                if(lStr.lastIndexOf(File.separator) != -1) {
                	lStr = argc[0].substring(argc[0].lastIndexOf(File.separator) + 1);
                }
                // The schema is still loaded from the full path given.
                lInstance = new SchemaInstance(argc[0]);
                if (argc.length > 1) {
                    lInstance.generateInstance(argc[1]);
                } else {
                    // Cuts at the first dot, so "order.v2.xsd" becomes "order-output.xml", written
                    // relative to the working directory.
                    int lDot = lStr.indexOf(".");
                    lInstance.generateInstance(
                        new StringBuffer(
                            lDot == -1 ? lStr : lStr.substring(0, lDot))
                            .append("-output.xml")
                            .toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
