package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.AuthnContextComparisonType;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;

import java.util.Collection;
import java.util.Collections;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A list of requested authentication context references that are either all class references or
 * all declaration references. The flag fixes which kind it is, and with it the child element name
 * used for the values.
 */
public class SAML2RequestedAuthnContext extends ConfigObjectCollection<String>
{
    private static final String IS_CLASS_REF_PATH = "boolean("
            + SAML2AssertionConstants.SAML_NS.constructQName("AuthnContextClassRef") + ")";
    private static final XPathExpression IS_CLASS_REF_EXP;

    private static final XMLBaseFactory<SAML2RequestedAuthnContext> FACTORY;

    /**
     * Gets the factory.
     * @return the factory
     */
    public static XMLBaseFactory<SAML2RequestedAuthnContext> getFactory()
    {
        return FACTORY;
    }

    private AuthnContextComparisonType m_compType;
    private final boolean              m_bIsClasses;

    static
    {
        try
        {
            // IS_CLASS_REF_EXP is assigned before FACTORY because the factory's newInstance
            // evaluates it. A failure to build the expression is rethrown unchecked, so the class
            // fails to initialize instead of leaving the field unassigned.
            IS_CLASS_REF_EXP = getXPathExpression(IS_CLASS_REF_PATH, Collections.singletonList(SAML2AssertionConstants.SAML_NS));
        }
        catch (CoreException e)
        {
            throw new RuntimeException(e);
        }
        FACTORY = new SAML2PFactoryBase<SAML2RequestedAuthnContext>("RequestedAuthnContext")
        {
            @Override
            public SAML2RequestedAuthnContext newInstance(Element e)
            {
                boolean bIsClassRef = true;

                try
                {
                    // The XPath boolean of a node set is true only when the set is non-empty. An
                    // element with at least one AuthnContextClassRef child is read as class
                    // references; any other element, including one with no children, is read as
                    // declaration references.
                    bIsClassRef = (Boolean) IS_CLASS_REF_EXP.evaluate(e, XPathConstants.BOOLEAN);
                }
                catch (XPathExpressionException ex)
                {
                    // ignore, defaults to class references
                }
                if (bIsClassRef)
                {
                    return new SAML2RequestedAuthnContextClassRef(e);
                }
                return new SAML2RequestedAuthnContextDeclRef(e);
            }
        };
    }

    /**
     * Used to create a new list of requested authentication classes or contexts.
     * @param bIsClasses the type of the requested values
     */
    public SAML2RequestedAuthnContext(boolean bIsClasses)
    {
        // With null contexts and a null comparison, the comparison becomes UNSPECIFIED through
        // setComparison.
        this(null, null, bIsClasses);
    }

    /**
     * Default constructor.
     *
     * @param contexts a collection of authentication contexts
     * @param compType the criteria used to compare the authentication context with existing authentications
     * @param bIsClasses the type of the items
     */
    public SAML2RequestedAuthnContext(Collection<? extends String> contexts, AuthnContextComparisonType compType,
                                      boolean bIsClasses)
    {
        super(contexts, "RequestedAuthnContext", SAML2PConstants.SAMLP_NS);
        setComparison(compType);
        m_bIsClasses = bIsClasses;
    }
    /**
     * Protected default constructor.
     * @param e the element
     * @param bIsClasses the type of the requested values
     */
    protected SAML2RequestedAuthnContext(Element e, boolean bIsClasses)
    {
        // The final flag is assigned only after super(e) returns, so anything the superclass
        // constructor calls still sees it as false.
        super(e);
        m_bIsClasses = bIsClasses;
        // A missing Comparison attribute yields UNSPECIFIED, the same value createElement passes
        // as the default when writing the attribute back.
        setComparison(XMLUtil.getEnumAttributeNS(e, Namespace.NULL, "Comparison", AuthnContextComparisonType.UNSPECIFIED));
    }

    /** {@inheritDoc} */
    @Override
    protected ObjectFactory<String> getObjectFactory()
    {
        return getStringFactory(SAML2AssertionConstants.SAML_NS,
                                isClassReferences() ? "AuthnContextClassRef" : "AuthnContextDeclRef");
    }

    /**
     * Returns true if the values represent authentication class references, false if they represent
     * authentication context declaration references.
     * @return true if classes, false if context declarations
     */
    public boolean isClassReferences()
    {
        return m_bIsClasses;
    }

    /**
     * Sets a criteria of {@link AuthnContextComparisonType#MINIMUM}.
     */
    public void setMinimumComparison()
    {
        setComparison(AuthnContextComparisonType.MINIMUM);
    }
    /**
     * Sets a criteria of {@link AuthnContextComparisonType#MAXIMUM}.
     */
    public void setMaximumComparison()
    {
        setComparison(AuthnContextComparisonType.MAXIMUM);
    }
    /**
     * Sets a criteria of {@link AuthnContextComparisonType#EXACT}.
     */
    public void setExactComparison()
    {
        setComparison(AuthnContextComparisonType.EXACT);
    }
    /**
     * Sets a criteria of {@link AuthnContextComparisonType#BETTER}.
     */
    public void setBetterComparison()
    {
        setComparison(AuthnContextComparisonType.BETTER);
    }

    /**
     * Returns the comparison criteria used to compare the authentication context with existing authentications.
     *
     * @return the criteria type
     */
    public AuthnContextComparisonType getComparison()
    {
        return m_compType;
    }
    /**
     * Sets the criteria used to compare the authentication context with existing authentications.
     * @param compType the comparison criteria type
     */
    public void setComparison(AuthnContextComparisonType compType)
    {
        // Null maps to UNSPECIFIED, so getComparison never returns null. getCompareString and the
        // is...Comparison checks rely on that.
        m_compType = compType != null ? compType : AuthnContextComparisonType.UNSPECIFIED;
    }

    /**
     * Determines whether or not the comparison criteria type is
     * {@link AuthnContextComparisonType#MINIMUM}.
     *
     * @return true if it is a minimum comparison, false otherwise
     */
    public boolean isMinimumComparison()
    {
        return isComparison(AuthnContextComparisonType.MINIMUM);
    }
    /**
     * Determines whether or not the comparison criteria type is
     * {@link AuthnContextComparisonType#BETTER}.
     *
     * @return true if it is a better comparison, false otherwise
     */
    public boolean isBetterComparison()
    {
        return isComparison(AuthnContextComparisonType.BETTER);
    }
    /**
     * Determines whether or not the comparison criteria type is
     * {@link AuthnContextComparisonType#EXACT}.
     *
     * @return true if it is a exact comparison, false otherwise
     */
    public boolean isExactComparison()
    {
        return isComparison(AuthnContextComparisonType.EXACT);
    }
    /**
     * Determines whether or not the comparison criteria type is
     * {@link AuthnContextComparisonType#MAXIMUM}.
     *
     * @return true if it is a maximum comparison, false otherwise
     */
    public boolean isMaximumComparison()
    {
        return isComparison(AuthnContextComparisonType.MAXIMUM);
    }
    /**
     * Determines whether or not the comparison criteria type in not defined.
     *
     * @return true if no comparison, false otherwise
     */
    public boolean isNoComparison()
    {
        return getComparison() == AuthnContextComparisonType.UNSPECIFIED;
    }

    /**
     * Sets this comparison criteria type to not be defined.
     */
    protected void setNoComparison()
    {
        setComparison(AuthnContextComparisonType.UNSPECIFIED);
    }
    /**
     * Determines whether or not the comparison criteria type matches the given one.
     *
     * @param compType the comparison criteria
     * @return true if the comparison criteria matches the given one, false otherwise
     */
    public boolean isComparison(AuthnContextComparisonType compType)
    {
        return getComparison() == compType;

    }

    /**
     * Gets a collection of references to authentication classes or contexts.
     * @return the collection of references or an empty collection
     */
    public Collection<? extends String> getReferences()
    {
        return getValues();
    }

    /**
     * Adds an authentication class or context reference.
     * @param sReference the reference
     */
    public void addReference(String sReference)
    {
        // References that StringUtil.isDefined rejects, null included, are dropped without being
        // added.
        if (StringUtil.isDefined(sReference))
        {
            addValue(sReference);
        }
    }

    @Override
    public Element createElement(Document doc)
    {
        Element e = super.createElement(doc);

        XMLUtil.setAttributeNS(e, Namespace.NULL, "Comparison", getComparison(), AuthnContextComparisonType.UNSPECIFIED);
        return e;
    }

    /**
     * Returns the comparison criteria as its XML value.
     *
     * @return the comparison criteria
     */
    public String getCompareString()
    {
        return getComparison().toXml();
    }

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(StringBuilder sb, int p)
    {
        sb = super.buildString(sb, p);
        StringUtil.toString(sb, "Reference type", isClassReferences() ? "class" : "context declaration", p + 1);
        StringUtil.toString(sb, "Comparison", getComparison(), AuthnContextComparisonType.UNSPECIFIED, p + 1);
        return sb;
    }

    /**
     * Created only by FACTORY, for parsed elements that contain an AuthnContextClassRef child.
     */
    private static class SAML2RequestedAuthnContextClassRef extends SAML2RequestedAuthnContext
    {
        SAML2RequestedAuthnContextClassRef(Element e)
        {
            super(e, true);
        }

        /**
         * Both subclasses name the child element directly instead of going through
         * isClassReferences. That way the name does not depend on a final field that is still
         * unassigned while the superclass constructor runs.
         */
        @Override
        protected ObjectFactory<String> getObjectFactory()
        {
            return getStringFactory(SAML2AssertionConstants.SAML_NS, "AuthnContextClassRef");
        }

        protected String getValueLabel()
        {
            return "Class references";
        }
    }

    /**
     * Created only by FACTORY, for parsed elements without any AuthnContextClassRef child, or when
     * the XPath evaluation says so.
     */
    private static class SAML2RequestedAuthnContextDeclRef extends SAML2RequestedAuthnContext
    {
        SAML2RequestedAuthnContextDeclRef(Element e)
        {
            super(e, false);
        }

        @Override
        protected ObjectFactory<String> getObjectFactory()
        {
            return getStringFactory(SAML2AssertionConstants.SAML_NS, "AuthnContextDeclRef");
        }

        protected String getValueLabel()
        {
            return "Context declaration references";
        }
    }
}
