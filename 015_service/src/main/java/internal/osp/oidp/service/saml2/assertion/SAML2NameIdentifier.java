/*
 * Wraps whichever identifier an element carries (a NameID, Issuer, BaseID or EncryptedID) behind
 * one type. Callers ask getNameID, getIssuer or getBaseID and get null for kinds the wrapper does
 * not hold. The static create(Element, ...) parses the child elements, each typed create overload
 * wraps an object that is already built, and create() gives an empty placeholder. Each wrapper
 * passes appending, string building and validation to the object it wraps. For an encrypted
 * identifier, getNameID reads the identifier out of the encrypted element on each call, and that
 * can throw XmlDecryptionException.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SAML2NameIdentifier implements HasBuildString, CanAppend, HasValidation {

    /**
     * Tries the child elements of elem against the NameID, Issuer, BaseID and EncryptedID
     * factories in that order and wraps the first non-null result. If none match it returns null
     * rather than an empty identifier, so callers must check for null. A later factory is only
     * built when the earlier ones find nothing.
     */
    public static SAML2NameIdentifier create(final Element elem, final MeProvider that, final NIDPAuthenticationService service, final Properties props) {
        Collection<Element> elems = XMLUtil.getChildElements(elem);
        SAML2NameID nameId = SAML2NameID.getFactory(that).newInstance(elems);
        if (nameId != null)
            return create(nameId);
        SAML2Issuer issuer = SAML2Issuer.getFactory(that).newInstance(elems);
        if (issuer != null)
            return create(issuer);
        SAML2BaseID baseId = SAML2BaseID.getFactory().newInstance(elems);
        if (baseId != null)
            return create(baseId);
        // The key resolver is read from props by a fixed key and cast, so props must be non-null
        // by the time this branch runs.
        SAML2EncryptedID eid = SAML2EncryptedID.getFactory((LibraryKeyResolver)props.get("internal.osp.framework.library-key-resolver"),that, service, props).newInstance(elems);
        if (eid != null)
            return create(eid);
        return null;
    }

    public static SAML2NameIdentifier create(final SAML2BaseID baseId) {
        return new SAML2NameIdentifier.BaseIDImpl(baseId);
    }

    public static SAML2NameIdentifier create(final SAML2NameID nameId) {
        return new SAML2NameIdentifier.NameIDImpl(nameId);
    }

    public static SAML2NameIdentifier create(final SAML2Issuer issuer) {
        return new SAML2NameIdentifier.IssuerImpl(issuer);
    }

    public static SAML2NameIdentifier create(final SAML2EncryptedID eid) {
        return new SAML2NameIdentifier.EncryptedImpl(eid);
    }

    /**
     * The placeholder's getters all return null, and its append adds nothing to the parent.
     */
    public static SAML2NameIdentifier create() {
        return new SAML2NameIdentifier.EmptyNameIdentifier();
    }

    public abstract SAML2BaseID getBaseID();
    public abstract SAML2NameID getNameID() throws XmlDecryptionException;
    public abstract SAML2Issuer getIssuer();

    public abstract Element append(Node parent);

    @Override
    public abstract StringBuilder buildString(StringBuilder str, int indentation);

    /**
     * Holds one wrapped XML object. All three typed getters return null by default, and each
     * concrete subclass overrides only the getter that matches its type, so a NameIDImpl, for
     * example, still returns null from getIssuer.
     */
    private static abstract class BaseImpl<T extends XMLBase> extends SAML2NameIdentifier {
        private final T m_id;

        protected BaseImpl(final T id) {
            m_id = id;
        }

        @Override
        public SAML2BaseID getBaseID() {
            return null;
        }

        @Override
        public SAML2NameID getNameID() throws XmlDecryptionException {
            return null;
        }

        @Override
        public SAML2Issuer getIssuer() {
            return null;
        }

        @Override
        public Element append(final Node parent) {
            // Calls the wrapped object directly, so it must be non-null here, whereas the
            // validation methods below tolerate null.
            return getId().append(parent);
        }

        @Override
        public StringBuilder buildString(final StringBuilder str, final int indentation) {
            // Writes the wrapped object one indentation level deeper than the level passed in.
            StringUtil.toString(str, getId(), indentation + 1);
            return str;
        }

        @Override
        public String getValidationName() {
            // An absent wrapped object yields an empty validation name, and validate then adds no
            // messages.
            if (getId() != null)
                return getId().getValidationName();
            return "";
        }

        public void validate(final ValidationMessages messages) {
            if (getId() != null)
                getId().validate(messages);
        }

        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
            // Adds no items of its own and returns the given collection unchanged.
            return items;
        }

        protected T getId() {
            return m_id;
        }

    } // abstract class SAML2NameIdentifier.BaseImpl

    private static class BaseIDImpl extends BaseImpl<SAML2BaseID> {
        BaseIDImpl(final SAML2BaseID baseId) {
            super(baseId);
        }

        @Override
        public SAML2BaseID getBaseID() {
            return getId();
        }
    } // class SAML2NameIdentifier.BaseIDImpl

    private static class NameIDImpl extends BaseImpl<SAML2NameID> {
        NameIDImpl(final SAML2NameID nameId) {
            super(nameId);
        }
        @Override
        public SAML2NameID getNameID() {
            return getId();
        }
    } // class SAML2NameIdentifier.NameIDImpl

    private static class IssuerImpl extends BaseImpl<SAML2Issuer> {
        IssuerImpl(final SAML2Issuer issuer) {
            super(issuer);
        }
        @Override
        public SAML2Issuer getIssuer() {
            return getId();
        }
    } // class SAML2NameIdentifier.IssuerImpl

    private static class EncryptedImpl extends BaseImpl<SAML2EncryptedID> {
        EncryptedImpl(final SAML2EncryptedID id) {
            super(id);
        }
        @Override
        public SAML2NameID getNameID() throws XmlDecryptionException {
            // Reading the identifier from the encrypted element can throw XmlDecryptionException.
            // A result that is some other SAML2NameIDType subclass gives null, and getBaseID and
            // getIssuer stay null for this wrapper.
            SAML2NameIDType base = getId().getIdentifier();
            if (base instanceof SAML2NameID)
                return (SAML2NameID)base;
            return null;
        }
    } // class SAML2NameIdentifier.EncryptedImpl

    private static class EmptyNameIdentifier extends SAML2NameIdentifier {

        @Override
        public SAML2BaseID getBaseID() {
            return null;
        }

        @Override
        public SAML2NameID getNameID() {
            return null;
        }

        @Override
        public SAML2Issuer getIssuer() {
            return null;
        }

        @Override
        public Element append(final Node parent) {
            return null;
        }

        @Override
        public StringBuilder buildString(final StringBuilder str, final int indentation) {
            // Appends a fixed marker and ignores the indentation.
            return str.append("No Identifier");
        }

        @Override
        public String getValidationName() {
            return "NameIdentifier";
        }

        /**
         * There is nothing to validate, so an empty identifier never produces a message here.
         */
        public void validate(final ValidationMessages messages) {}

        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
            return items;
        }

    } // class SAML2NameIdentifier.EmptyNameIdentifier
}
