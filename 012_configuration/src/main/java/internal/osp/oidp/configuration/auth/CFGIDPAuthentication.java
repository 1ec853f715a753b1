/*
 * Holds the settings of the IDPAuthentication configuration element and moves them between a DOM
 * element, a Java object and a text dump. Parsing goes through the static FACTORY, which calls the
 * private element constructor. That constructor lets the superclass read its part first and then
 * reads seven attributes from the no-namespace set. createElement writes the same attributes back
 * with the defaults that VALIDATION_ITEMS declares, and buildString lists them. Each override runs
 * the superclass step first and then adds this class's part, so inherited content always comes
 * before these attributes.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;IDPAuthentication&gt;.
 */
public class CFGIDPAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "IDPAuthentication";

    /**
     * Fully qualified class name handed out by getJavaClass; in this class it is only a string and
     * nothing here loads it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.protocol.authentication.classes.IDPAuthenticationClass";

    private static final String ATTR_AUTH_CARD_REF_ID = "authCardRefId";

    private static final String ATTR_AUTH_CARD_ID_FROM_PARAMETER = "authCardIdFromParameter";

    private static final String ATTR_ALLOW_CLIENT_CARD_SELECTION = "allowClientCardSelection";

    private static final String ATTR_AUTH_TRACKING_ID_ATTR_NAME = "authTrackingIdAttrName";

    private static final String ATTR_BEARER_ONLY = "bearerOnly";

    private static final String ATTR_PASS_THROUGH_LOGIN_HINT = "passThroughLoginHint";

    private static final String ATTR_REQUEST_SUBJECT = "requestSubject";

    /**
     * Attribute rules for this element only; getValidationItems appends them after the superclass
     * rules. The default of false for each boolean must stay equal to the default passed in the
     * element constructor and in createElement, or parsing, writing and validation would disagree.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_CARD_REF_ID),
            new AttrDefBoolean(ATTR_AUTH_CARD_ID_FROM_PARAMETER).defaultValue(false),
            new AttrDefBoolean(ATTR_ALLOW_CLIENT_CARD_SELECTION).defaultValue(false),
            new AttrDefString(ATTR_AUTH_TRACKING_ID_ATTR_NAME),
            new AttrDefBoolean(ATTR_BEARER_ONLY).defaultValue(false),
            new AttrDefBoolean(ATTR_PASS_THROUGH_LOGIN_HINT).defaultValue(false),
            new AttrDefBoolean(ATTR_REQUEST_SUBJECT).defaultValue(false));

    /**
     * Parser bound to TAG_NAME; its newInstance is the only path to the private element
     * constructor, so elements can be turned into instances only through getFactory.
     */
    private static final XMLBaseFactory<CFGIDPAuthentication> FACTORY = new CFGFactoryBase<CFGIDPAuthentication>(TAG_NAME)
    {
        @Override
        public CFGIDPAuthentication newInstance(Element element)
        {
            return new CFGIDPAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIDPAuthentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * The two string settings stay null until they are set or read from the element; createElement
     * and buildString pass them on unchanged, null included.
     */
    private String m_authCardRefId;
    private boolean m_authCardIdFromParameter = false;
    private boolean m_allowClientCardSelection = false;
    private String m_authTrackingIdAttrName;
    private boolean m_bearerOnly = false;
    private boolean m_passThroughLoginHint = false;
    private boolean m_requestSubject = false;

    public CFGIDPAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIDPAuthentication(CFGIDPAuthentication that)
    {
        // Every field of this class is a String or a boolean, so copying the values gives an
        // independent copy. Any field added later must also be copied here, or copies will
        // silently fall back to its initial value.
        super(that);
        m_authCardRefId = that.m_authCardRefId;
        m_authCardIdFromParameter = that.m_authCardIdFromParameter;
        m_allowClientCardSelection = that.m_allowClientCardSelection;
        m_authTrackingIdAttrName = that.m_authTrackingIdAttrName;
        m_bearerOnly = that.m_bearerOnly;
        m_passThroughLoginHint = that.m_passThroughLoginHint;
        m_requestSubject = that.m_requestSubject;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIDPAuthentication(Element element)
    {
        // The superclass reads its own attributes and children from the element first; only then
        // are this class's attributes read, each with the same default used in createElement.
        super(element, Collections.emptyList());
        m_authCardRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_REF_ID);
        m_authCardIdFromParameter = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_ID_FROM_PARAMETER, false);
        m_allowClientCardSelection = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_CLIENT_CARD_SELECTION, false);
        m_authTrackingIdAttrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_TRACKING_ID_ATTR_NAME);
        m_bearerOnly = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_BEARER_ONLY, false);
        m_passThroughLoginHint = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PASS_THROUGH_LOGIN_HINT, false);
        m_requestSubject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUEST_SUBJECT, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the auth card ref id setting.
     */
    public String getAuthCardRefId()
    {
        return m_authCardRefId;
    }

    /**
     * Sets the auth card ref id setting.
     */
    public void setAuthCardRefId(String value)
    {
        m_authCardRefId = value;
    }

    /**
     * Indicates the auth card id from parameter setting.
     */
    public boolean isAuthCardIdFromParameter()
    {
        return m_authCardIdFromParameter;
    }

    /**
     * Sets the auth card id from parameter setting.
     */
    public void setAuthCardIdFromParameter(boolean value)
    {
        m_authCardIdFromParameter = value;
    }

    /**
     * Indicates the allow client card selection setting.
     */
    public boolean isAllowClientCardSelection()
    {
        return m_allowClientCardSelection;
    }

    /**
     * Sets the allow client card selection setting.
     */
    public void setAllowClientCardSelection(boolean value)
    {
        m_allowClientCardSelection = value;
    }

    /**
     * Retrieves the auth tracking id attr name setting.
     */
    public String getAuthTrackingIdAttrName()
    {
        return m_authTrackingIdAttrName;
    }

    /**
     * Sets the auth tracking id attr name setting.
     */
    public void setAuthTrackingIdAttrName(String value)
    {
        m_authTrackingIdAttrName = value;
    }

    /**
     * Indicates the bearer only setting.
     */
    public boolean isBearerOnly()
    {
        return m_bearerOnly;
    }

    /**
     * Sets the bearer only setting.
     */
    public void setBearerOnly(boolean value)
    {
        m_bearerOnly = value;
    }

    /**
     * Indicates the pass through login hint setting.
     */
    public boolean isPassThroughLoginHint()
    {
        return m_passThroughLoginHint;
    }

    /**
     * Sets the pass through login hint setting.
     */
    public void setPassThroughLoginHint(boolean value)
    {
        m_passThroughLoginHint = value;
    }

    /**
     * Indicates the request subject setting.
     */
    public boolean isRequestSubject()
    {
        return m_requestSubject;
    }

    /**
     * Sets the request subject setting.
     */
    public void setRequestSubject(boolean value)
    {
        m_requestSubject = value;
    }

    /**
     * Adds a reference to the authentication source with the given ID.
     */
    public void addAuthSourceRefId(String refId)
    {
        // The reference is kept in the inherited reference list with type AUTHENTICATION_SOURCE,
        // not in a field of this class, so it is copied, validated and written by the superclass
        // code.
        addReference(new CFGOReference(refId, ReferenceType.AUTHENTICATION_SOURCE));
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Superclass items come first; if the superclass returns null, that null is passed on and
        // nothing from this class is added.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        // Starts from the element the superclass built, which already carries the tag and
        // inherited content. Each boolean is written with false as its default, the same value
        // used when parsing, so a write followed by a read gives back the same settings.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_REF_ID, getAuthCardRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_CARD_ID_FROM_PARAMETER, isAuthCardIdFromParameter(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_CLIENT_CARD_SELECTION, isAllowClientCardSelection(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_TRACKING_ID_ATTR_NAME, getAuthTrackingIdAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BEARER_ONLY, isBearerOnly(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PASS_THROUGH_LOGIN_HINT, isPassThroughLoginHint(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_SUBJECT, isRequestSubject(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each field is written one level deeper than the indent passed in, after whatever the
        // superclass wrote into the same builder.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth card ref id", getAuthCardRefId(), indent + 1);
        StringUtil.toString(sb, "Auth card id from parameter", Boolean.valueOf(isAuthCardIdFromParameter()), indent + 1);
        StringUtil.toString(sb, "Allow client card selection", Boolean.valueOf(isAllowClientCardSelection()), indent + 1);
        StringUtil.toString(sb, "Auth tracking id attr name", getAuthTrackingIdAttrName(), indent + 1);
        StringUtil.toString(sb, "Bearer only", Boolean.valueOf(isBearerOnly()), indent + 1);
        StringUtil.toString(sb, "Pass through login hint", Boolean.valueOf(isPassThroughLoginHint()), indent + 1);
        StringUtil.toString(sb, "Request subject", Boolean.valueOf(isRequestSubject()), indent + 1);
        return sb;
    }
}
