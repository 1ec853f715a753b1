/*
 * Models a SAML 2.0 AttributeStatement holding plain attributes and encrypted attributes. Plain
 * attributes sit in a map keyed by attribute name, so a later attribute with the same name
 * replaces an earlier one. Encrypted attributes are held twice: as a list, in the order parsed or
 * set, and in a map keyed by the inner attribute's name. `decryptAttributes` fills that map, and
 * lookups call it lazily. Writing, validating, `getEncryptedAttributes` and `hasAttributes` read
 * only the map, so an encrypted attribute counts for them only once it has been added there.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2AttributeStatement
    extends XMLBase
{
    public static XMLBaseFactory<SAML2AttributeStatement> getFactory(final NIDPAuthenticationService service, final Properties secProps) {
        return new SAML2BaseFactory<SAML2AttributeStatement>("AttributeStatement", service, secProps) {
            public SAML2AttributeStatement newInstance(final Element elem) {
                return new SAML2AttributeStatement(elem, getService(), getSecurityProperties());
            }
        };
    }
    
    private final NIDPAuthenticationService m_service;
    /**
     * A `HashMap`, so iteration order, and with it the order of output, is unspecified.
     */
    private final Map<String,SAML2Attribute> m_attributes;
    /**
     * Keyed by the name of each encrypted attribute's inner attribute.
     */
    private final Map<String,SAML2EncryptedAttribute> m_decryptedAttrs;
    private final Collection<SAML2EncryptedAttribute> m_encryptedAttrs;

    public SAML2AttributeStatement(final NIDPAuthenticationService service) {
    	super("AttributeStatement", SAML2AssertionConstants.SAML_NS);
        m_attributes = new HashMap<>();
        m_decryptedAttrs = new HashMap<>();
        m_encryptedAttrs = new ArrayList<>();
        m_service = service;
    }

    /**
     * Parses `Attribute` children through the plain attribute factory and `EncryptedAttribute`
     * children through a factory given the key resolver stored in the security properties. Only
     * the encrypted list is filled here; the name-keyed map stays empty until first needed.
     */
    private SAML2AttributeStatement(final Element elem, final NIDPAuthenticationService service, final Properties secProps) {
        super(elem, secProps);
        m_attributes = new HashMap<>();
        m_decryptedAttrs = new HashMap<>();
        m_encryptedAttrs = new ArrayList<>();
        m_service = service;
        setAttributes(newCollection(elem, SAML2Attribute.getFactory(getService(), getSecurityProperties())));
        setEncryptedAttributes(newCollection(elem, SAML2EncryptedAttribute.
                                    getFactory(
                                            (LibraryKeyResolver)getSecurityProperties().get("internal.osp.framework.library-key-resolver"), 
                                             getService(), 
                                             getSecurityProperties())));
    }

    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * Clears first, so a null argument leaves no plain attributes.
     */
    protected void setAttributes(final Collection<? extends SAML2Attribute> attributes) {
        m_attributes.clear();
        if (attributes != null) {
            for (SAML2Attribute attribute : attributes) {
                addAttribute(attribute);
            }
        }
    }

    /**
     * Plain attributes win. On a miss, decryption runs only while the list has entries and the map
     * is still empty. For example, with one encrypted `mail` attribute, the first
     * `getAttribute("mail")` fills the map and returns the inner attribute, and later calls skip
     * decryption.
     */
    public SAML2Attribute getAttribute(final String name) {
        SAML2Attribute attr = m_attributes.get(name);
        if (attr == null) {
            if (m_encryptedAttrs.size() > 0 && m_decryptedAttrs.size() == 0 ) {
            	decryptAttributes();
            }
            final SAML2EncryptedAttribute encrypted = m_decryptedAttrs.get(name);
            if (encrypted != null) {
                attr = encrypted.getAttribute();
            }
        }
        return attr;
    }

    public void addAttribute(final SAML2Attribute attribute) {
        m_attributes.put(attribute.getAttributeName(), attribute);
    }

    protected void setDecryptedAttributes(final Collection<? extends SAML2EncryptedAttribute> decrypted) {
        m_decryptedAttrs.clear();
        if (decrypted != null) {
            for (SAML2EncryptedAttribute decryptedAttr : decrypted) {
            	addEncryptedAttribute(decryptedAttr);
            }
        }
    }

    /**
     * Reads the name through `getAttribute()` of the encrypted wrapper, so the inner attribute
     * must be available at this point.
     */
    public void addEncryptedAttribute(final SAML2EncryptedAttribute attribute) {
        m_decryptedAttrs.put(attribute.getAttribute().getAttributeName(), attribute);
    }

    /**
     * Changes only the list; the name-keyed map is left as it is.
     */
    protected void setEncryptedAttributes(final Collection<? extends SAML2EncryptedAttribute> encrypted) {
        CollectionUtil.copy(m_encryptedAttrs, encrypted);
    }

    public void validate(final ValidationMessages vm) {
        final ValidationMessages cntxtVM = vm.pushContext(this);
        try {
            super.validate(cntxtVM);
            // Validates the plain attributes, then the encrypted ones held in the map.
            validate(cntxtVM, getUnencryptedAttributes());
            validate(cntxtVM, getEncryptedAttributes());
        }
        finally {
            cntxtVM.close();
        }
    }

    /**
     * Declares the xsi and xsd namespaces on the statement only when at least one attribute, plain
     * or encrypted, has a defined value type. The search stops at the first one found.
     */
    public Element createElement(final Document doc) {
        boolean includeXSITypeNS = false;
        final Element stmtE = super.createElement(doc);
        for (SAML2Attribute attribute : getUnencryptedAttributes()) {
            if (StringUtil.isDefined(attribute.getAttributeValueXSIType())) {
                includeXSITypeNS = true;
                break;
            }
        }
        if (!includeXSITypeNS) {
            for (SAML2EncryptedAttribute encAttr : getEncryptedAttributes()) {
                if (encAttr.getAttribute() != null && 
                    StringUtil.isDefined(encAttr.getAttribute().getAttributeValueXSIType())) {
                    includeXSITypeNS = true;
                    break;
                }
            }
        }
        if (includeXSITypeNS) {
            XMLUtil.declareStickyNamespace(stmtE, XMLBase.XSI_NS);
            XMLUtil.declareStickyNamespace(stmtE, XMLBase.XSD_NS);
        }
        append(stmtE, getUnencryptedAttributes());
        append(stmtE, getEncryptedAttributes());
        return stmtE;
    }

    /**
     * Returns a read-only snapshot, not a live view: plain attributes first, then the inner
     * attribute of each map-held encrypted one.
     */
    public Collection<? extends SAML2Attribute> getAllAttributes() {
        if (!m_encryptedAttrs.isEmpty() && m_decryptedAttrs.isEmpty()) {
        	decryptAttributes();
        }
        final Collection<SAML2Attribute> allAttributes =
                new ArrayList<>(m_attributes.size() + m_decryptedAttrs.size());
        allAttributes.addAll(getUnencryptedAttributes());
        for (SAML2EncryptedAttribute encrypted : getEncryptedAttributes()) {
            allAttributes.add(encrypted.getAttribute());
        }
        return Collections.unmodifiableCollection(allAttributes);
    }

    /**
     * Repeat calls put the same keys again, replacing the earlier entries.
     */
    public void decryptAttributes() {
        for (SAML2EncryptedAttribute encrypted : m_encryptedAttrs) {
        	addEncryptedAttribute(encrypted);
        }
    }

    public Collection<? extends SAML2Attribute> getUnencryptedAttributes() {
        return Collections.unmodifiableCollection(m_attributes.values());
    }

    public Collection<? extends SAML2EncryptedAttribute> getEncryptedAttributes() {
        return Collections.unmodifiableCollection(m_decryptedAttrs.values());
    }

    /**
     * Encrypted attributes count here only once they are in the name-keyed map.
     */
    public boolean hasAttributes() {
        return !m_decryptedAttrs.isEmpty() || !m_attributes.isEmpty();
    }
}
