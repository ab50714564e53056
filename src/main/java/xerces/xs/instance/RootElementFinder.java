/*
 * Collects every global element that is referenced from some complex type's content model, then
 * returns the global elements that were not collected. getRootNodes drives the walk. It visits the
 * types of all global elements and all named global types, and descends through model groups into
 * the types of local elements. It then asks isRootElement about each global element, and
 * subclasses can override that check. The two vectors are filled during the walk and never
 * cleared, so a second call adds to the first call's results.
 */
package xerces.xs.instance;

import java.util.Vector;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;

// Finds the global element declarations of a schema that no content model
// refers to: the candidates for the root of an instance document
public class RootElementFinder {

    protected XSModel mModel = null;

    /**
     * Global elements met as particle terms. The same element can be added more than once, and
     * contains() is unaffected by that.
     */
    protected Vector mReferredElements = new Vector();

    /**
     * Complex types already walked. This stops the recursion on types that contain each other,
     * directly or through local elements.
     */
    protected Vector mVisitedTypes = new Vector();

    public RootElementFinder(XSModel aModel) {
        mModel = aModel;
    }

    public Vector getRootNodes() {
        XSNamedMap lElements =
            mModel.getComponents(XSConstants.ELEMENT_DECLARATION);
        XSNamedMap lTypes = mModel.getComponents(XSConstants.TYPE_DEFINITION);
        for (int i = 0; i < lElements.getLength(); i++) {
            visitType(
                ((XSElementDeclaration) lElements.item(i)).getTypeDefinition());
        }
        // Named types are walked as well, so an element referenced only from a type that no
        // element uses still counts as referenced.
        for (int i = 0; i < lTypes.getLength(); i++) {
            visitType((XSTypeDefinition) lTypes.item(i));
        }
        Vector lRootNodes = new Vector();
        for (int i = 0; i < lElements.getLength(); i++) {
            XSElementDeclaration lElement =
                (XSElementDeclaration) lElements.item(i);
            if (isRootElement(lElement))
                lRootNodes.add(lElement);
        }
        return lRootNodes;
    }

    protected boolean isRootElement(XSElementDeclaration aElement) {
        // The base rule only asks whether the walk met the element. Subclasses add further
        // exclusions before falling back to this.
        return !mReferredElements.contains(aElement);
    }

    protected void visitType(XSTypeDefinition aType) {
        // Simple types have no particle and are skipped. A type is marked before its particle is
        // walked, so a cycle back to it returns at once.
        if (aType instanceof XSComplexTypeDefinition
            && !mVisitedTypes.contains(aType)) {
            mVisitedTypes.add(aType);
            visitParticle(((XSComplexTypeDefinition) aType).getParticle());
        }
    }

    protected void visitParticle(XSParticle aParticle) {
        // A complex type with empty or simple content has no particle.
        if (aParticle == null)
            return;
        XSTerm lTerm = aParticle.getTerm();
        if (lTerm instanceof XSModelGroup) {
            XSObjectList lList = ((XSModelGroup) lTerm).getParticles();
            for (int i = 0; i < lList.getLength(); i++) {
                visitParticle((XSParticle) lList.item(i));
            }
        } else if (lTerm instanceof XSElementDeclaration) {
            XSElementDeclaration lElement = (XSElementDeclaration) lTerm;
            // A global element here is a reference. It is recorded but not descended into, because
            // its type is visited from getRootNodes. A local element is never a root candidate, so
            // only its type is walked.
            if (lElement.getScope() == XSConstants.SCOPE_GLOBAL)
                mReferredElements.add(lElement);
            else
                visitType(lElement.getTypeDefinition());
        }
    }
}
