/*
 * Holds a client's key material as a configuration element: an enabled flag, a JWK set URI, a list
 * of key stores and an inline JWK set. Parsing an element reads the two attributes, the key store
 * children and a JWKS child whose JSON text becomes a JWKeySet. If that JSON fails to parse or
 * validate, a construction error is recorded instead of an exception being thrown. createElement
 * writes the same pieces back in a fixed order. Lookups by use go through getEnabledKeyStores, so
 * a disabled key store is never returned by getKeyStore.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;KeySet&gt;: the keys of a client: a JWK set given inline or by URI, or key stores.
 */
public class CFGKeySet
        extends XMLBase
{
    private static final String TAG_NAME = "KeySet";

    private static final String TAG_JWKS = "JWKS";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_JWKSURI = "jwksUri";

    /**
     * Attribute definitions added to validation by getValidationItems; the enabled default of true
     * here must match the field initialiser, the parse default and the default passed when
     * writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_JWKSURI));

    /**
     * Binds the tag name to the private element constructor; parsing from XML only goes through
     * this factory.
     */
    private static final XMLBaseFactory<CFGKeySet> FACTORY = new CFGFactoryBase<CFGKeySet>(TAG_NAME)
    {
        @Override
        public CFGKeySet newInstance(Element element)
        {
            return new CFGKeySet(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGKeySet> getFactory()
    {
        return FACTORY;
    }

    /**
     * True here, in the element constructor and in createElement, so a KeySet without the
     * attribute counts as enabled.
     */
    private boolean m_enabled = true;
    private String m_JWKSUri;
    private final List<CFGOKeyStore> m_keyStores = new ArrayList<>();

    public CFGKeySet()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Each key store is copied through its own copy constructor, but the inline JWK set object is
     * shared by reference between the two instances.
     */
    public CFGKeySet(CFGKeySet that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_JWKSUri = that.m_JWKSUri;
        for (CFGOKeyStore item : that.m_keyStores)
        {
            m_keyStores.add(new CFGOKeyStore(item));
        }
        m_jwks = that.m_jwks;
    }

    private CFGKeySet(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_JWKSUri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JWKSURI);
        m_keyStores.addAll(newCollection(element, CFGOKeyStore.getFactory()));
        // The JWKS child is looked up in the CFGO namespace; if it is absent or its text is not
        // defined, m_jwks stays null.
        Element jwks = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, TAG_JWKS);
        if (null != jwks && StringUtil.isDefined(XMLUtil.getText(jwks)))
        {
            try
            {
                m_jwks = JWKeySetFactory.getInstance().newInstance(XMLUtil.getText(jwks));
            }
            catch (JSONParseException | JWValidationException e)
            {
                // Construction continues after the error, so the other fields are still filled and
                // getJWKS returns null for this element.
                getConstructionMessages().addConstructionError("Invalid JWK set: " + e.getMessage(), e);
            }
        }
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public String getJWKSUri()
    {
        return m_JWKSUri;
    }

    public void setJWKSUri(String value)
    {
        m_JWKSUri = value;
    }

    /**
     * Read-only view of the live list; changes go through addKeyStore.
     */
    public Collection<CFGOKeyStore> getKeyStores()
    {
        return Collections.unmodifiableList(m_keyStores);
    }

    /**
     * A null key store is silently ignored, so the list never holds null.
     */
    public void addKeyStore(CFGOKeyStore value)
    {
        if (null != value)
        {
            m_keyStores.add(value);
        }
    }

    private JWKeySet m_jwks;

    /**
     * Retrieves the JWK set given inline; <code>null</code> if none.
     */
    public JWKeySet getJWKS()
    {
        return m_jwks;
    }

    public void setJWKS(JWKeySet value)
    {
        m_jwks = value;
    }

    /**
     * Retrieves the enabled key stores.
     */
    public Collection<CFGOKeyStore> getEnabledKeyStores()
    {
        // Builds a new list on each call, keeping configuration order and skipping stores whose
        // isEnabled is false.
        List<CFGOKeyStore> result = new ArrayList<>();
        for (CFGOKeyStore keyStore : m_keyStores)
        {
            if (keyStore.isEnabled())
            {
                result.add(keyStore);
            }
        }
        return result;
    }

    /**
     * Indicates whether any key store is enabled.
     */
    public boolean isAnyEnabledKeystore()
    {
        return !getEnabledKeyStores().isEmpty();
    }

    /**
     * Retrieves the enabled key store for the given use; <code>null</code> if none.
     */
    public CFGOKeyStore getKeyStore(CFGOKeyStore.KeyStoreUse use)
    {
        // The first enabled store in document order whose uses contain the given use wins. For
        // example, with enabled stores A and B that both list the use, A is returned and B is
        // never reached.
        for (CFGOKeyStore keyStore : getEnabledKeyStores())
        {
            if (keyStore.getUses().contains(use))
            {
                return keyStore;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty()
    {
        // The enabled flag is not consulted, so a disabled KeySet that still has a defined URI is
        // not empty.
        return null == m_jwks && !StringUtil.isDefined(m_JWKSUri) && m_keyStores.isEmpty();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass result may be null; our attribute definitions are appended only when it
        // is not.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Only the key stores are validated as children; the inline JWK set was already checked
        // when it was parsed.
        validate(messages, m_keyStores);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The last argument is the same default, true, that the element constructor uses when
        // reading.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JWKSURI, m_JWKSUri);
        // Key store children are written before the JWKS child.
        append(element, m_keyStores);
        if (null != m_jwks)
        {
            XMLUtil.setText(XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, TAG_JWKS), JSONUtils.toString(m_jwks, false));
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Jwksuri", m_JWKSUri, indent + 1);
        StringUtil.toString(sb, "Key stores", m_keyStores, indent + 1);
        return sb;
    }
}
