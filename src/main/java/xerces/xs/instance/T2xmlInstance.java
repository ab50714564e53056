/*
 * Converts a flat text data file into an XML instance of a schema, guided by "t2xml:" variables
 * read from each element declaration's annotation. The inherited traversal walks the schema. For
 * each container element that has an end token, handleParticle reads one record from the shared
 * FileReader, checks it against keyword rules and wraps it in a DelimitedContainer or
 * FixedLengthContainer. That container is passed down as the filler object, and fillupData takes
 * one field from it for each element marked as an object and writes it as the node's text.
 */
package xerces.xs.instance;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import t2xml.DelimitedContainer;
import t2xml.DocumentHelper;
import t2xml.FileReader;
import t2xml.FixedLengthContainer;
import t2xml.IContainer;
import t2xml.IParseProperties;

public class T2xmlInstance extends SchemaInstance implements IParseProperties {
	/**
	 * Single reader shared by every container, so records are consumed in schema traversal order.
	 */
	protected FileReader mFlatFileReader = null;
	/**
	 * Maps symbolic tokens used in separator and end-token annotations to one-character strings.
	 * It is static, so all instances share it.
	 */
	public static Hashtable mTokenMappings = new Hashtable();

	static {
		// Built from a byte array with the platform default charset, unlike the two entries below,
		// which are built from chars.
		mTokenMappings.put("os:linesep", new String(new byte[] {13}));
		mTokenMappings.put("os:newline", new String(new char[] {10}));
		mTokenMappings.put("os:spacechar", new String(new char[] {32}));
	}

	public T2xmlInstance(String aURLOrFileName, String aDataFileStr)
			throws Exception {
		super(aURLOrFileName);
		mFlatFileReader = new FileReader(aDataFileStr);
	}

	public T2xmlInstance(String aSchemaInput, URL aDataFile) throws Exception {
		super(aSchemaInput);
		mFlatFileReader = new FileReader(aDataFile.openStream());
	}

	/**
	 * Exactly one candidate root is accepted; zero or several throw, and a null model yields null.
	 */
	public XSObject getRootSchemaElement(XSModel aModel) throws Exception {
		XSObject lRootNode = null;
		if (aModel != null)
		{
			Vector lRootNodes = (new AppSpecificRootElemFinder(aModel))
					.getRootNodes();
			if (lRootNodes.size() == 1) {
				lRootNode = (XSElementDeclaration) lRootNodes.get(0);
			} else if (lRootNodes.size() == 0) {
				throw new Exception(
						"No root element found in the schema decleration");
			} else {
				throw new Exception(
						"Could not resolve root element in the schema decleration");
			}
		}
		return lRootNode;
	}


	/**
	 * Reparses the annotation string on every call and returns null when there is no annotation or
	 * no such variable.
	 */
	private String getVariableValue(XSElementDeclaration aNode, String aName) {
		XSAnnotation lAnnot = aNode.getAnnotation();
		if (lAnnot != null) {
			ApplicationSpecificVariables lvars = new ApplicationSpecificVariables(
					lAnnot.getAnnotationString());
			if (lvars.getVariable(aName) != null) {
				return lvars.getVariable(aName);
			}
		}
		return null;
	}

	/**
	 * Compares the value case-insensitively, so "TRUE" and "true" both match; false when the
	 * annotation or variable is absent.
	 */
	private boolean isVariableOfValue(XSElementDeclaration aNode,
			String aVarName, String aVarValue) {
		XSAnnotation lAnnot = aNode.getAnnotation();
		if (lAnnot != null) {
			ApplicationSpecificVariables lvars = new ApplicationSpecificVariables(
					lAnnot.getAnnotationString());
			if (lvars.getVariable(aVarName) != null
					&& lvars.getVariable(aVarName).equalsIgnoreCase(aVarValue)) {
				return true;
			}
		}
		return false;
	}

	protected void handleParticle(XSParticle particle, Element aContentElem,
			Object aFillerObject) throws Exception {
		if (particle != null) {
			XSTerm term = particle.getTerm();
			if (term instanceof XSModelGroup) {
				handleGroup((XSModelGroup) term, aContentElem, aFillerObject);
			} else if (term instanceof XSElementDeclaration) {
				
				String lName = term.getName();// element name
				XSElementDeclaration lElement = (XSElementDeclaration) term;
				String lTypeName = lElement.getTypeDefinition().getName(); // type name

				// avoid cyclic recursion
				if (!mCurrentNodeNames.contains(lName)) {
					// Only names that differ from their type name are recorded, so an element
					// named after its own type can still recur.
					if (!lName.equals(lTypeName))
						mCurrentNodeNames.add(lName);

					// Handling unbounded maxoccours
					int numOccours = getNumOccours(particle, 99);
					// Each pass may consume input; the loop leaves early through a return when the
					// reader is exhausted or a record fails its keyword check.
					for (int i = 0; i < numOccours; i++) {
						Object lFillerObject = aFillerObject;
						String lEscapeChar = getVariableValue(lElement,
								"t2xml:escape_char");
						if (isVariableOfValue(lElement, "t2xml:container",
								"true")) {
							String lConEndTok = getVariableValue(lElement,
									"t2xml:container_endtoken");

							if (lConEndTok == null) {
								// nested container: take its content from the enclosing container
								String lContainerContent = null;
								if (aFillerObject instanceof DelimitedContainer) {
									DelimitedContainer lDelCon = (DelimitedContainer) aFillerObject;
									lContainerContent = lDelCon.nextField();
								} else if (aFillerObject instanceof FixedLengthContainer) {
									FixedLengthContainer lFixCon = (FixedLengthContainer) aFillerObject;
									// Integer.parseInt throws NumberFormatException if object_len
									// is missing or not numeric.
									String lFldLen = getVariableValue(lElement,
											"t2xml:object_len");
									lContainerContent = lFixCon
											.nextField(Integer.parseInt(lFldLen));

								}
								// If the enclosing filler is neither container type, the content
								// stays null and the nested filler becomes null.
								lFillerObject = setupFillerObject(lElement,
										lContainerContent, lEscapeChar);
							} else {

								lConEndTok = resolveToken(lConEndTok);

								// Returns from the whole particle, skipping its remaining
								// occurrences once all data has been read.
								if (mFlatFileReader != null
										&& mFlatFileReader.isReadCompleted())
									return;

								String lContainerContent = null;
								if (lEscapeChar != null) {
									lContainerContent = mFlatFileReader
											.nextRecord(lConEndTok, lEscapeChar);
								} else {
									lContainerContent = mFlatFileReader
											.nextRecord(lConEndTok);
								}

						

								// On a mismatch the record is pushed back so that a later particle
								// can try to claim it.
								boolean lbContinue = matchDataWithSchemaRepresetation(
										lElement, lContainerContent);
								
								
								if (!lbContinue) {
									mFlatFileReader.rollBackOneRecord();
									return;
								}
								lFillerObject = setupFillerObject(lElement,
										lContainerContent, lEscapeChar);
							}
							// Clears cycle tracking after each container record, so elements seen
							// under the previous record can be visited again.
							mCurrentNodeNames.removeAllElements();
						}
						parseSchemaElement(lElement,
								aContentElem, lFillerObject);
					}
				}
			}
		}
	}

	/**
	 * Delimited positions count fields from one: keyword "HDR", position 1 and content "HDR,x"
	 * read one field, "HDR", and match, while position 0 leaves the keyword null. Fixed positions
	 * are zero-based offsets: content "xxHDRyy" at position 2 gives substring(2,5), which is
	 * "HDR".
	 */
	protected boolean matchDataWithSchemaRepresetation(
			XSElementDeclaration aElement, String aContent) {
		boolean lbRes = false;
		String lKeyword = null;

		if (isVariableOfValue(aElement, "t2xml:container_keyword", "generic")) {
			lbRes = true;
		} else if (getVariableValue(aElement, "t2xml:container_keyword") != null) {
			String lVarVal = getVariableValue(aElement, "t2xml:container_keyword");
			String lPosStr = getVariableValue(aElement,
					"t2xml:container_position");
			String lEscapeChar = getVariableValue(aElement, "t2xml:escape_char");

			try {
				// A missing or non-numeric position ends in the catch below and yields false.
				int lPos = Integer.parseInt(lPosStr);

				if (isVariableOfValue(aElement, "t2xml:container_type",
						"delimited")) {
					String lObjeSep = getVariableValue(aElement, "t2xml:object_separator");
					if (lObjeSep != null) {
						lObjeSep = resolveToken(lObjeSep);
						DelimitedContainer lObject = new DelimitedContainer(
								aContent, lObjeSep, lEscapeChar);
						for (int index = 0; index < lPos; index++) {
							lKeyword = lObject.nextField();
						}
					}
				} else if (isVariableOfValue(aElement, "t2xml:container_type",
						"fixed")) {
					// Bounds check, so a record shorter than position plus keyword length is
					// treated as a mismatch instead of throwing.
					if (lPos >= 0 && aContent.length() >= lPos + lVarVal.length()) {
						lKeyword = aContent.substring(lPos, lPos + lVarVal.length());
					}
				}

				if (lKeyword != null && lKeyword.equals(lVarVal)) {
					lbRes = true;

				}
			} catch (NumberFormatException e) {
				lbRes = false;
			}
		} else {
			// no value to test. return true;
			lbRes = true;
		}
		return lbRes;
	}

	/**
	 * Returns null for null content, for an unknown container type, or for a delimited type
	 * without a separator.
	 */
	private Object setupFillerObject(XSElementDeclaration aElement,
			String aContainerContent, String aEscapeChar) {
		Object lFillerObject = null;
		if (aContainerContent != null) {
			if (isVariableOfValue(aElement, "t2xml:container_type", "delimited")) {
				String lObjeSep = getVariableValue(aElement, "t2xml:object_separator");

				if (lObjeSep != null) {
					lObjeSep = resolveToken(lObjeSep);
					lFillerObject = new DelimitedContainer(aContainerContent,
							lObjeSep, aEscapeChar);
				}
			} else if (isVariableOfValue(aElement, "t2xml:container_type",
					"fixed")) {
				lFillerObject = new FixedLengthContainer(aContainerContent);
			}
		}
		return lFillerObject;
	}

	protected String resolveToken(String aToken) {
		// Unmapped tokens are returned unchanged, so a literal separator such as "|" works as is.
		if (mTokenMappings.get(aToken) != null)
			return mTokenMappings.get(aToken).toString();
		return aToken;
	}

	public void fillupData(XSObject aElement, Node aContentElem,
			Object aFillerObject) {

		if (aElement instanceof XSElementDeclaration) {
			// Only elements flagged as objects consume a field; others keep the filler untouched
			// for their children.
			if (isVariableOfValue((XSElementDeclaration) aElement,
					"t2xml:object", "true")) {
				String lContent = null;
				// get the string value
				if (aFillerObject != null) {
					// With object_len only a fixed-length filler yields text, and without it only
					// a delimited filler does; any other pairing leaves the content null.
					if (getVariableValue((XSElementDeclaration) aElement,
							"t2xml:object_len") != null) {
						if (aFillerObject instanceof FixedLengthContainer) {
							FixedLengthContainer lFixCon = (FixedLengthContainer) aFillerObject;
							String lFldLen = getVariableValue(
									(XSElementDeclaration) aElement,
									"t2xml:object_len");
							lContent = lFixCon
									.nextField(Integer.parseInt(lFldLen));
						}
					} else if (aFillerObject instanceof DelimitedContainer) {
						DelimitedContainer lDelCon = (DelimitedContainer) aFillerObject;	
						lContent = lDelCon.nextField();
					}
					
					// keep-current rolls the container back, so the next element reads the same
					// field again.
					if(isVariableOfValue((XSElementDeclaration) aElement,"t2xml:keep-current","true"))
					{
						((IContainer)aFillerObject).rollbackObject();
					}
					
					DocumentHelper.setNodeStringValue(aContentElem, lContent);
				}
			}
			// Applied after filling, whatever the object flag, so the ignored field is still
			// consumed but its node is removed.
			if (isVariableOfValue((XSElementDeclaration) aElement,
					"t2xml:ignore", "true")) {
				aContentElem.getParentNode().removeChild(aContentElem);
			}

		}
	}

	/**
	 * Arguments are the schema location, the data file and an optional output path.
	 */
	public static void main(String[] argc) {
		String lStr = "";
		try {
			if (argc.length < 2) {
				System.out
						.println("usage: [arg[0]=schema_file_location] [arg[1]=flat_file_location][optional arg[2]=output_file_location]");
			} else {
				lStr = argc[0];
				// Strips the directory part using the platform separator to get the schema's base
				// file name.
				if (lStr.lastIndexOf(File.separator) != -1) {
					lStr = argc[0].substring(argc[0]
							.lastIndexOf(File.separator) + 1);
				}
				T2xmlInstance lInstance = new T2xmlInstance(argc[0],argc[1]);

				if(argc.length > 2) {
						lInstance.generateInstance(argc[2]);
				}
				else
				{
						// The default output name is the base name up to its first dot plus
						// "-output.xml"; for example "po.v1.xsd" gives "po-output.xml".
						lInstance.generateInstance(lStr.substring(0, lStr.indexOf(".")) +"-output.xml");			
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
