package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * Restricts use of the assertion to a specific party.
 */
public final class SAML2ProxyRestriction extends ConfigObjectCollection<String>
{
    /**
     * A single shared factory; parsing needs no provider context.
     */
    private static final XMLBaseFactory<SAML2ProxyRestriction> FACTORY =
        new SAML2BaseFactory<SAML2ProxyRestriction>("ProxyRestriction") {
            @Override public SAML2ProxyRestriction newInstance(Element element) {
                return new SAML2ProxyRestriction(element);
            }
        };

    /**
     * Obtains a factory that creates new instances of this object.
     *
     * @return A factory that creates new instances of this object.
     */
    public static XMLBaseFactory<SAML2ProxyRestriction> getFactory()
    {
        return FACTORY;
    }

    /**
     * Create a new instance of <code>SAML2ProxyRestriction</code>.
     */
    public SAML2ProxyRestriction()
    {
        super("ProxyRestriction", SAML2AssertionConstants.SAML_NS);
    }

    private SAML2ProxyRestriction(
        final Element that
    ) {
        super(that);
    }

    protected ConfigObjectCollection.ObjectFactory<String> getObjectFactory()
    {
        // Each value is read from and written to an Audience child in this element's namespace.
        return getStringFactory(getNamespace(), "Audience");
    }

    protected Collection<String> newCollection()
    {
        // A HashSet removes duplicate audiences and does not keep their order.
        return new HashSet<>();
    }

    protected String getValueLabel()
    {
        return "Audience restrictions";
    }

    /**
     * Obtains the audiences defined for this element.
     *
     * @return The set of audiences.
     */
    public Collection<? extends String> getAudiences()
    {
        return getValues();
    }

    /**
     * Adds an audience to this element.
     *
     * @param name The audience that may consume the statement within the assertion.
     */
    public void addAudience(
        final String name
    ) {
        addValue(name);
    }

    /**
     * Indicates whether the specified audience should be permitted usage of
     * the assertion.
     *
     * @param  name The name of the party.
     * @return <code>true</code> if the audience is allowed.
     */
    public boolean containsAudience(
        final String name
    ) {
        return getValues().contains(name);
    }


    /**
     * Indicates whether any of the specified audiences should be permitted usage of
     * the assertion.
     *
     * @param  audience The list of audiences.
     * @return <code>true</code> if an audience is allowed.
     */
    public boolean containsAudience(
        final Collection<String> audience
    ) {
        // A null collection matches nothing; an empty collection also returns false.
        if (audience == null) {
            return false;
        }

        for (String name : audience) {
            if (containsAudience(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages msgs = messages.pushContext(this)) {
            super.validate(msgs);
            // An empty restriction is an error, so at least one Audience is required.
            if (isEmpty()) {
                msgs.addError("No Audience instances.");
            }
        }
    }

}
