/*
 * Models a SAML 2.0 AudienceRestriction as a collection of `Audience` strings. The base collection
 * reads and writes its values through the string factory supplied here. Values live in a
 * `HashSet`, so duplicates collapse and their order is unspecified. Validation reports an error
 * when the set is empty.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

public final class SAML2AudienceRestriction
    extends ConfigObjectCollection<String>
{
    /**
     * A single shared factory, since instances need no service or security properties.
     */
    private static final XMLBaseFactory<SAML2AudienceRestriction> FACTORY = 
            new SAML2BaseFactory<SAML2AudienceRestriction>("AudienceRestriction") {
                public SAML2AudienceRestriction newInstance(final Element elem) {
                    return new SAML2AudienceRestriction(elem);
                }
            };

    public static XMLBaseFactory<SAML2AudienceRestriction> getFactory() {
        return FACTORY;
    }

    public SAML2AudienceRestriction() {
        super("AudienceRestriction", SAML2AssertionConstants.SAML_NS);
    }

    private SAML2AudienceRestriction(final Element elem) {
        super(elem);
    }

    protected ObjectFactory<String> getObjectFactory() {
        return getStringFactory(getNamespace(), "Audience");
    }

    protected Collection<String> newCollection() {
        return new HashSet<>();
    }

    protected String getValueLabel() {
        return "Audience restrictions";
    }

    public Collection<? extends String> getAudiences() {
        return getValues();
    }

    public void setAudiences(final Collection<? extends String> values) {
        setValues(values);
    }

    /**
     * Blank or null audiences are ignored rather than stored.
     */
    public void addAudience(final String audience) {
        if (StringUtil.isDefined(audience)) {
        	addValue(audience);
        }
    }

    public boolean containsAudience(final String audience) {
        return getAudiences().contains(audience);
    }

    /**
     * True when any one of the given audiences is present; a null or empty argument gives false.
     */
    public boolean containsAudience(final Collection<? extends String> audiences) {
        if (audiences != null) {
            for (String audience : audiences) {
                if (containsAudience(audience)) {
                	return true;
                }
            }
        }
        return false;
    }

    /**
     * The context is closed in `finally` even if the base validation throws.
     */
    public void validate(final ValidationMessages vm) {
        final ValidationMessages cntxtVM = vm.pushContext(this);
        try {
            super.validate(cntxtVM);
            if (isEmpty()) {
            	cntxtVM.addError("No audience identifiers specified.");
            }
        }
        finally {
	        cntxtVM.close();
        }
    }
}
