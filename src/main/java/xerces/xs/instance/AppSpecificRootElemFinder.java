package xerces.xs.instance;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;

// Root finder of T2xmlInstance: a global element that its own t2xml
// variables mark as a record or a field is never the document
public class AppSpecificRootElemFinder extends RootElementFinder {

    public AppSpecificRootElemFinder(XSModel aModel) {
        super(aModel);
    }

    protected boolean isRootElement(XSElementDeclaration aElement) {
        // Elements without an annotation follow the plain rule.
        if (aElement.getAnnotation() != null) {
            ApplicationSpecificVariables lVars =
                new ApplicationSpecificVariables(
                    aElement.getAnnotation().getAnnotationString());
            // Names are matched with the "t2xml" prefix exactly as written. Only the values ignore
            // case, and they are not trimmed.
            if ("true".equalsIgnoreCase(lVars.getVariable("t2xml:container"))
                || "true".equalsIgnoreCase(lVars.getVariable("t2xml:object")))
                return false;
        }
        return super.isRootElement(aElement);
    }
}
