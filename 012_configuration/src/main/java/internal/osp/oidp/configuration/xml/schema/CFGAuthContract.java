/*
 * Holds the settings of one authentication contract as a mutable object that round-trips to and
 * from an XML element. The private element constructor, reached only through FACTORY, reads the
 * attributes and child elements, and createElement writes them back in the same order with the
 * same defaults. Nested children (step-up notification, card list, equivalency list, references,
 * named values) are configuration objects that the copy constructor duplicates one by one and that
 * validate checks after the base class. References share one list and are split by ReferenceType
 * through filtering helpers, and the nested list class holds the equivalencies.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.security.nist.AuthenticatorAssuranceLevel;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import java.net.URI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An authentication contract: the methods run in order to authenticate a user, with the session limits and cards that go with it.
 */
public class CFGAuthContract
        extends ConfigIdBase
        implements HasIsEnabled, HasNamedValues
{
    private static final String TAG_NAME = "AuthContract";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_URI = "uri";

    private static final String ATTR_EXPIRED_PASSWORD_URL = "expiredPasswordUrl";

    private static final String ATTR_SHOW_EXPIRED_PASSWORD_UI = "showExpiredPasswordUi";

    private static final String ATTR_TRUST_LEVEL = "trustLevel";

    private static final String ATTR_CHECK_TRUST_LEVELS = "checkTrustLevels";

    private static final String ATTR_ENDLESS_LOOP_WINDOW = "endlessLoopWindow";

    private static final String ATTR_ENDLESS_LOOP_THRESHOLD_COUNT = "endlessLoopThresholdCount";

    private static final String ATTR_INACTIVITY_TIMEOUT = "inactivityTimeout";

    private static final String ATTR_MAX_SESSION_AGE = "maxSessionAge";

    private static final String ATTR_AAL = "aal";

    private static final String ATTR_ALLOW_STEP_UP = "allowStepUp";

    private static final String ATTR_UIBRANDING_REFERENCE = "uiBrandingRef";

    /**
     * Attribute definitions reported by getValidationItems. Each default here must match the field
     * initializer, the parsing constructor and createElement, or validation, parsing and writing
     * will disagree. The numeric bounds span the whole int or long range, so these definitions
     * limit only the type, not the value.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_URI),
            new AttrDefString(ATTR_EXPIRED_PASSWORD_URL),
            new AttrDefBoolean(ATTR_SHOW_EXPIRED_PASSWORD_UI).defaultValue(true),
            new AttrDefInteger(ATTR_TRUST_LEVEL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefBoolean(ATTR_CHECK_TRUST_LEVELS).defaultValue(true),
            new AttrDefLong(ATTR_ENDLESS_LOOP_WINDOW, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
            new AttrDefInteger(ATTR_ENDLESS_LOOP_THRESHOLD_COUNT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefInteger(ATTR_INACTIVITY_TIMEOUT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(1800),
            new AttrDefInteger(ATTR_MAX_SESSION_AGE, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(Integer.MAX_VALUE),
            new AttrDefEnum(ATTR_AAL, AuthenticatorAssuranceLevel.NONE).defaultValue(AuthenticatorAssuranceLevel.NONE),
            new AttrDefBoolean(ATTR_ALLOW_STEP_UP).defaultValue(true),
            new AttrDefString(ATTR_UIBRANDING_REFERENCE));

    /**
     * Anonymous factory whose newInstance is the only caller of the private element constructor,
     * so this factory is how outside code parses an AuthContract element.
     */
    private static final XMLBaseFactory<CFGAuthContract> FACTORY = new CFGFactoryBase<CFGAuthContract>(TAG_NAME)
    {
        @Override
        public CFGAuthContract newInstance(Element element)
        {
            return new CFGAuthContract(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthContract> getFactory()
    {
        return FACTORY;
    }

    /**
     * Initial values equal the parse and write defaults, so a contract built in code matches one
     * parsed from an element that has no attributes.
     */
    private boolean m_enabled = true;
    private String m_uri;
    private String m_expiredPasswordUrl;
    private boolean m_showExpiredPasswordUi = true;
    private int m_trustLevel = 0;
    private boolean m_checkTrustLevels = true;
    private long m_endlessLoopWindow = 0L;
    private int m_endlessLoopThresholdCount = 0;
    /**
     * Default 1800 inactivity timeout, and Integer.MAX_VALUE as the maximum session age; the unit
     * of both is not fixed here.
     */
    private int m_inactivityTimeout = 1800;
    private int m_maxSessionAge = Integer.MAX_VALUE;
    /**
     * Kept non-null: the initializer, the parse default and setAAL all fall back to NONE.
     */
    private AuthenticatorAssuranceLevel m_AAL = AuthenticatorAssuranceLevel.NONE;
    private boolean m_allowStepUp = true;
    private String m_UIBrandingReference;
    /**
     * Final and owned by this object; the getter hands out a read-only view and the setter refills
     * this same list.
     */
    private final List<String> m_interTenantIds = new ArrayList<>();
    private CFGStepUpNotification m_stepUpNotification;
    /**
     * Final and never null: each constructor assigns a list, and the parsing constructor creates
     * an empty one when the element has none.
     */
    private final CFGAuthentication.CFGAuthCardList m_authCards;
    /**
     * Null until parsed, set, or created on demand by getAuthContractEquivalencyList.
     */
    private CFGAuthContractEquivalencyList m_authContractEquivalencyListElement;
    private final List<CFGOReference> m_references = new ArrayList<>();
    /**
     * Null until parsed, set, or created on demand by getNamedValues; while null, validate and
     * createElement skip it.
     */
    private ConfigNamedValues m_namedValuesElement;

    public CFGAuthContract(String id, String displayName)
    {
        // Registers the id, display name, tag name and CFGO namespace with the base class; the
        // card list starts empty.
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
        m_authCards = new CFGAuthentication.CFGAuthCardList();
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthContract(CFGAuthContract that)
    {
        // Copies the base fields first; the scalar fields below are primitives, enums or strings
        // and are copied directly.
        super(that);
        m_enabled = that.m_enabled;
        m_uri = that.m_uri;
        m_expiredPasswordUrl = that.m_expiredPasswordUrl;
        m_showExpiredPasswordUi = that.m_showExpiredPasswordUi;
        m_trustLevel = that.m_trustLevel;
        m_checkTrustLevels = that.m_checkTrustLevels;
        m_endlessLoopWindow = that.m_endlessLoopWindow;
        m_endlessLoopThresholdCount = that.m_endlessLoopThresholdCount;
        m_inactivityTimeout = that.m_inactivityTimeout;
        m_maxSessionAge = that.m_maxSessionAge;
        m_AAL = that.m_AAL;
        m_allowStepUp = that.m_allowStepUp;
        m_UIBrandingReference = that.m_UIBrandingReference;
        // The ID strings go into this object's own list, so later edits to either list do not
        // affect the other.
        m_interTenantIds.addAll(that.m_interTenantIds);
        // Child elements are copied through their copy constructors, and null stays null, so the
        // copy shares no mutable child with the source.
        m_stepUpNotification = (null != that.m_stepUpNotification) ? new CFGStepUpNotification(that.m_stepUpNotification) : null;
        // Always copies, since the source's card list is never null.
        m_authCards = new CFGAuthentication.CFGAuthCardList(that.m_authCards);
        m_authContractEquivalencyListElement = (null != that.m_authContractEquivalencyListElement) ? new CFGAuthContractEquivalencyList(that.m_authContractEquivalencyListElement) : null;
        // Each reference is copied one by one, keeping the source order.
        for (CFGOReference item : that.m_references)
        {
            m_references.add(new CFGOReference(item));
        }
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthContract(Element element)
    {
        super(element);
        // Each attribute is read with the same default that createElement passes when writing it.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_uri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URI);
        m_expiredPasswordUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_EXPIRED_PASSWORD_URL);
        m_showExpiredPasswordUi = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW_EXPIRED_PASSWORD_UI, true);
        m_trustLevel = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_TRUST_LEVEL, 0);
        m_checkTrustLevels = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CHECK_TRUST_LEVELS, true);
        m_endlessLoopWindow = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_ENDLESS_LOOP_WINDOW, 0L);
        m_endlessLoopThresholdCount = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ENDLESS_LOOP_THRESHOLD_COUNT, 0);
        m_inactivityTimeout = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_INACTIVITY_TIMEOUT, 1800);
        m_maxSessionAge = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_AGE, Integer.MAX_VALUE);
        m_AAL = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AAL, AuthenticatorAssuranceLevel.NONE);
        m_allowStepUp = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_STEP_UP, true);
        m_UIBrandingReference = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_UIBRANDING_REFERENCE);
        // Collects the text of every InterTenantId child in the CFGO namespace, in document order.
        m_interTenantIds.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "InterTenantId"));
        m_stepUpNotification = newInstance(element, CFGStepUpNotification.getFactory());
        // Each child element is parsed through its own factory; newInstance yields null when the
        // element is absent.
        CFGAuthentication.CFGAuthCardList authCards = newInstance(element, CFGAuthentication.CFGAuthCardList.getFactory());
        // Falls back to an empty list so the final field is never null and later calls on it need
        // no null check.
        m_authCards = (null != authCards) ? authCards : new CFGAuthentication.CFGAuthCardList();
        m_authContractEquivalencyListElement = newInstance(element, CFGAuthContractEquivalencyList.getFactory());
        // Every reference child is gathered into the owned list; references of all types are mixed
        // here and split later by type.
        m_references.addAll(newCollection(element, CFGOReference.getFactory()));
        m_namedValuesElement = newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS));
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the uri setting.
     */
    public String getUri()
    {
        return m_uri;
    }

    /**
     * Sets the uri setting.
     */
    public void setUri(String value)
    {
        m_uri = value;
    }

    /**
     * Retrieves the expired password url setting.
     */
    public String getExpiredPasswordUrl()
    {
        return m_expiredPasswordUrl;
    }

    /**
     * Sets the expired password url setting.
     */
    public void setExpiredPasswordUrl(String value)
    {
        m_expiredPasswordUrl = value;
    }

    /**
     * Indicates the show expired password ui setting.
     */
    public boolean isShowExpiredPasswordUi()
    {
        return m_showExpiredPasswordUi;
    }

    /**
     * Sets the show expired password ui setting.
     */
    public void setShowExpiredPasswordUi(boolean value)
    {
        m_showExpiredPasswordUi = value;
    }

    /**
     * Retrieves the trust level setting.
     */
    public int getTrustLevel()
    {
        return m_trustLevel;
    }

    /**
     * Sets the trust level setting.
     */
    public void setTrustLevel(int value)
    {
        m_trustLevel = value;
    }

    /**
     * Indicates the check trust levels setting.
     */
    public boolean isCheckTrustLevels()
    {
        return m_checkTrustLevels;
    }

    /**
     * Sets the check trust levels setting.
     */
    public void setCheckTrustLevels(boolean value)
    {
        m_checkTrustLevels = value;
    }

    /**
     * Retrieves the endless loop window setting.
     */
    public long getEndlessLoopWindow()
    {
        return m_endlessLoopWindow;
    }

    /**
     * Sets the endless loop window setting.
     */
    public void setEndlessLoopWindow(long value)
    {
        m_endlessLoopWindow = value;
    }

    /**
     * Retrieves the endless loop threshold count setting.
     */
    public int getEndlessLoopThresholdCount()
    {
        return m_endlessLoopThresholdCount;
    }

    /**
     * Sets the endless loop threshold count setting.
     */
    public void setEndlessLoopThresholdCount(int value)
    {
        m_endlessLoopThresholdCount = value;
    }

    /**
     * Retrieves the inactivity timeout setting.
     */
    public int getInactivityTimeout()
    {
        return m_inactivityTimeout;
    }

    /**
     * Sets the inactivity timeout setting.
     */
    public void setInactivityTimeout(int value)
    {
        m_inactivityTimeout = value;
    }

    /**
     * Retrieves the max session age setting.
     */
    public int getMaxSessionAge()
    {
        return m_maxSessionAge;
    }

    /**
     * Sets the max session age setting.
     */
    public void setMaxSessionAge(int value)
    {
        m_maxSessionAge = value;
    }

    /**
     * Retrieves the aal setting.
     */
    public AuthenticatorAssuranceLevel getAAL()
    {
        return m_AAL;
    }

    /**
     * Sets the aal setting; <code>null</code> restores the default.
     */
    public void setAAL(AuthenticatorAssuranceLevel value)
    {
        // A null argument becomes NONE, so getAAL never returns null after this setter.
        m_AAL = (null != value) ? value : AuthenticatorAssuranceLevel.NONE;
    }

    /**
     * Indicates the allow step up setting.
     */
    public boolean isAllowStepUp()
    {
        return m_allowStepUp;
    }

    /**
     * Sets the allow step up setting.
     */
    public void setAllowStepUp(boolean value)
    {
        m_allowStepUp = value;
    }

    /**
     * Retrieves the uibranding reference setting.
     */
    public String getUIBrandingReference()
    {
        return m_UIBrandingReference;
    }

    /**
     * Sets the uibranding reference setting.
     */
    public void setUIBrandingReference(String value)
    {
        m_UIBrandingReference = value;
    }

    /**
     * Retrieves the inter tenant ids.
     */
    public Collection<String> getInterTenantIds()
    {
        // Read-only view of the live list: it shows later changes, but callers cannot change it
        // through the view.
        return Collections.unmodifiableList(m_interTenantIds);
    }

    /**
     * Replaces the inter tenant ids.
     */
    public void setInterTenantIds(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_interTenantIds, values);
    }

    /**
     * Retrieves the step up notification setting.
     */
    public CFGStepUpNotification getStepUpNotification()
    {
        return m_stepUpNotification;
    }

    /**
     * Sets the step up notification setting.
     */
    public void setStepUpNotification(CFGStepUpNotification value)
    {
        m_stepUpNotification = value;
    }

    /**
     * Retrieves the auth cards.
     */
    public CFGAuthentication.CFGAuthCardList getAuthCards()
    {
        // Returns the live list, not a copy, so changes made through it change this contract
        // directly.
        return m_authCards;
    }

    /**
     * Replaces the auth cards.
     */
    public void setAuthCards(Collection<? extends CFGAuthCard> values)
    {
        // Refills the existing final list instead of replacing the field, so anyone holding the
        // list from getAuthCards sees the new cards.
        m_authCards.setAuthCards(values);
    }

    /**
     * Adds one of the auth cards; <code>null</code> is ignored.
     */
    public void addAuthCard(CFGAuthCard value)
    {
        // A null card is dropped here before reaching the list.
        if (null != value)
        {
            m_authCards.addAuthCard(value);
        }
    }

    /**
     * Retrieves the auth contract equivalency list element setting.
     */
    public CFGAuthContractEquivalencyList getAuthContractEquivalencyListElement()
    {
        return m_authContractEquivalencyListElement;
    }

    /**
     * Sets the auth contract equivalency list element setting.
     */
    public void setAuthContractEquivalencyListElement(CFGAuthContractEquivalencyList value)
    {
        m_authContractEquivalencyListElement = value;
    }

    /**
     * Retrieves the references.
     */
    public Collection<CFGOReference> getReferences()
    {
        // Read-only view of all references of every type; the typed getters below filter it.
        return Collections.unmodifiableList(m_references);
    }

    /**
     * Replaces the references.
     */
    public void setReferences(Collection<? extends CFGOReference> values)
    {
        CollectionUtil.copy(m_references, values);
    }

    /**
     * Adds one of the references; <code>null</code> is ignored.
     */
    public void addReference(CFGOReference value)
    {
        if (null != value)
        {
            m_references.add(value);
        }
    }

    /**
     * Retrieves the named values element setting.
     */
    public ConfigNamedValues getNamedValuesElement()
    {
        return m_namedValuesElement;
    }

    /**
     * Sets the named values element setting.
     */
    public void setNamedValuesElement(ConfigNamedValues value)
    {
        m_namedValuesElement = value;
    }

    /**
     * Builds a new list with the references whose type equals the given one, in stored order; an
     * empty list comes back when none match.
     */
    private Collection<? extends CFGOReference> getReferencesOfType(ReferenceType type)
    {
        List<CFGOReference> result = new ArrayList<>();
        for (CFGOReference reference : getReferences())
        {
            if (reference.getType() == type)
            {
                result.add(reference);
            }
        }
        return result;
    }

    /**
     * Maps each reference to its ref ID, keeping order and any duplicates.
     */
    private static Collection<String> toRefIds(Collection<? extends CFGOReference> references)
    {
        List<String> result = new ArrayList<>();
        for (CFGOReference reference : references)
        {
            result.add(reference.getRefId());
        }
        return result;
    }

    /**
     * Creates a contract.
     *
     * @param id the ID
     * @param displayName the display name
     * @param uri the URI that names the contract in requests
     */
    public CFGAuthContract(String id, String displayName, String uri)
    {
        // Delegates to the two-argument constructor so the card list is created, then sets the
        // URI.
        this(id, displayName);
        setUri(uri);
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        // Creates and stores an empty named values element in the contract's namespace on first
        // use, so from then on validate and createElement include it.
        if (null == getNamedValuesElement())
        {
            setNamedValuesElement(new ConfigNamedValues(getNamespace()));
        }
        return getNamedValuesElement();
    }

    /**
     * Fresh list on each call; editing it does not change the stored references.
     */
    public Collection<? extends CFGOReference> getContractExecutableReferences()
    {
        return getReferencesOfType(ReferenceType.CONTRACT_EXECUTABLE);
    }

    public Collection<String> getContractExecutableRefIds()
    {
        return toRefIds(getContractExecutableReferences());
    }

    /**
     * Wraps the ID in a new CONTRACT_EXECUTABLE reference and appends it; an ID already present is
     * added again.
     */
    public void addContractExecutableRefId(String refId)
    {
        addReference(new CFGOReference(refId, ReferenceType.CONTRACT_EXECUTABLE));
    }

    public Collection<? extends CFGOReference> getAuthenticationSourceReferences()
    {
        return getReferencesOfType(ReferenceType.AUTHENTICATION_SOURCE);
    }

    public Collection<String> getAuthenticationSourceRefIds()
    {
        return toRefIds(getAuthenticationSourceReferences());
    }

    /**
     * Retrieves the equivalency list; empty when none is configured.
     */
    public CFGAuthContractEquivalencyList getAuthContractEquivalencyList()
    {
        // Like getNamedValues, this stores the new empty list, so even a read through this method,
        // or through getAuthContractEquivalencies, makes createElement write an empty equivalency
        // list element.
        if (null == getAuthContractEquivalencyListElement())
        {
            setAuthContractEquivalencyListElement(new CFGAuthContractEquivalencyList());
        }
        return getAuthContractEquivalencyListElement();
    }

    /**
     * Retrieves the equivalencies that apply to principals from the given authentication source.
     */
    public Collection<? extends CFGAuthContractEquivalency> getAuthContractEquivalencies(String authSourceId)
    {
        // Walks the equivalencies in stored order and keeps those that match the given source.
        List<CFGAuthContractEquivalency> result = new ArrayList<>();
        for (CFGAuthContractEquivalency equivalency : getAuthContractEquivalencyList().getAuthContractEquivalencies())
        {
            // Kept if enabled and either its source ref ID is not defined, meaning it applies to
            // every source, or it matches authSourceId. Example: with authSourceId "A", an enabled
            // entry for "A" and an enabled entry with no source are kept, while an entry for "B"
            // or any disabled entry is dropped.
            if (equivalency.isEnabled() && (!StringUtil.isDefined(equivalency.getAuthSourceRefId())
                    || StringUtil.areReferencesEqual(authSourceId, equivalency.getAuthSourceRefId())))
            {
                result.add(equivalency);
            }
        }
        return result;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null; these attribute definitions are added only when it
        // returns a collection.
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
        // Base-class checks run first, then each child in the same order as they are written;
        // absent single children are skipped.
        super.validate(messages);
        if (null != m_stepUpNotification)
        {
            validate(messages, Collections.singleton(m_stepUpNotification));
        }
        // Cards are always validated, even when the list is empty.
        validate(messages, m_authCards.getAuthCards());
        if (null != m_authContractEquivalencyListElement)
        {
            validate(messages, Collections.singleton(m_authContractEquivalencyListElement));
        }
        validate(messages, getReferences());
        if (null != m_namedValuesElement)
        {
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each write passes the same default the parsing constructor uses, keeping a written
        // element and its re-parse in step.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URI, getUri());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_EXPIRED_PASSWORD_URL, getExpiredPasswordUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_EXPIRED_PASSWORD_UI, isShowExpiredPasswordUi(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TRUST_LEVEL, getTrustLevel(), 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHECK_TRUST_LEVELS, isCheckTrustLevels(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENDLESS_LOOP_WINDOW, getEndlessLoopWindow(), 0L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENDLESS_LOOP_THRESHOLD_COUNT, getEndlessLoopThresholdCount(), 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INACTIVITY_TIMEOUT, getInactivityTimeout(), 1800);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_AGE, getMaxSessionAge(), Integer.MAX_VALUE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AAL, getAAL(), AuthenticatorAssuranceLevel.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_STEP_UP, isAllowStepUp(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_UIBRANDING_REFERENCE, getUIBrandingReference());
        // Child elements follow in the order the parsing constructor reads them: inter-tenant IDs,
        // step-up notification, cards, equivalency list, references, named values.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "InterTenantId", m_interTenantIds);
        if (null != m_stepUpNotification)
        {
            append(element, m_stepUpNotification);
        }
        // An empty card list is not written; on parse a missing list becomes an empty one again,
        // so the round trip holds.
        if (!m_authCards.isEmpty())
        {
            append(element, m_authCards);
        }
        if (null != m_authContractEquivalencyListElement)
        {
            append(element, m_authContractEquivalencyListElement);
        }
        // References are appended with no emptiness check, unlike the single children around it.
        append(element, m_references);
        if (null != m_namedValuesElement)
        {
            append(element, m_namedValuesElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // The base class writes its own fields; each setting below is one level deeper under it.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Uri", getUri(), indent + 1);
        StringUtil.toString(sb, "Expired password url", getExpiredPasswordUrl(), indent + 1);
        StringUtil.toString(sb, "Show expired password ui", Boolean.valueOf(isShowExpiredPasswordUi()), indent + 1);
        StringUtil.toString(sb, "Trust level", Integer.valueOf(getTrustLevel()), indent + 1);
        StringUtil.toString(sb, "Check trust levels", Boolean.valueOf(isCheckTrustLevels()), indent + 1);
        StringUtil.toString(sb, "Endless loop window", Long.valueOf(getEndlessLoopWindow()), indent + 1);
        StringUtil.toString(sb, "Endless loop threshold count", Integer.valueOf(getEndlessLoopThresholdCount()), indent + 1);
        StringUtil.toString(sb, "Inactivity timeout", Integer.valueOf(getInactivityTimeout()), indent + 1);
        StringUtil.toString(sb, "Max session age", Integer.valueOf(getMaxSessionAge()), indent + 1);
        StringUtil.toString(sb, "Aal", getAAL(), indent + 1);
        StringUtil.toString(sb, "Allow step up", Boolean.valueOf(isAllowStepUp()), indent + 1);
        StringUtil.toString(sb, "Uibranding reference", getUIBrandingReference(), indent + 1);
        StringUtil.toString(sb, "Inter tenant ids", StringUtil.toSingleString(m_interTenantIds), indent + 1);
        StringUtil.toString(sb, "Step up notification", m_stepUpNotification, indent + 1);
        // Cards and references are rendered by their own objects, so no label is passed for them.
        StringUtil.toString(sb, m_authCards, indent + 1);
        StringUtil.toString(sb, "Auth contract equivalency list element", m_authContractEquivalencyListElement, indent + 1);
        StringUtil.toString(sb, m_references, indent + 1);
        StringUtil.toString(sb, "Named values element", m_namedValuesElement, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;AuthContractEquivalencyList&gt;.
     */
    public static class CFGAuthContractEquivalencyList
            extends CFGElementListBase<CFGAuthContractEquivalency>
    {
        private static final String TAG_NAME = "AuthContractEquivalencyList";

        /**
         * Factory whose newInstance is the only caller of the nested class's private element
         * constructor.
         */
        private static final XMLBaseFactory<CFGAuthContractEquivalencyList> FACTORY = new CFGFactoryBase<CFGAuthContractEquivalencyList>(TAG_NAME)
        {
            @Override
            public CFGAuthContractEquivalencyList newInstance(Element element)
            {
                return new CFGAuthContractEquivalencyList(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGAuthContractEquivalencyList> getFactory()
        {
            return FACTORY;
        }

        /**
         * Creates an empty list under the AuthContractEquivalencyList tag.
         */
        public CFGAuthContractEquivalencyList()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGAuthContractEquivalencyList(CFGAuthContractEquivalencyList that)
        {
            // Passes the single-argument constructor reference so the base class can build a
            // separate copy of each equivalency.
            super(that, CFGAuthContractEquivalency::new);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGAuthContractEquivalencyList(Element element)
        {
            // The base class builds one item for each matching child element through the
            // equivalency factory.
            super(element, CFGAuthContractEquivalency.getFactory());
        }

        /**
         * Retrieves the auth contract equivalencies.
         */
        public Collection<CFGAuthContractEquivalency> getAuthContractEquivalencies()
        {
            // Read-only view over the base class's live item list; it reflects later additions.
            return Collections.unmodifiableList(getItemList());
        }

        /**
         * Replaces the auth contract equivalencies.
         */
        public void setAuthContractEquivalencies(Collection<? extends CFGAuthContractEquivalency> values)
        {
            // Refills the base class's own item list in place rather than swapping the list.
            CollectionUtil.copy(getItemList(), values);
        }

        /**
         * Adds one of the auth contract equivalencies; <code>null</code> is ignored.
         */
        public void addAuthContractEquivalency(CFGAuthContractEquivalency value)
        {
            // A null argument is dropped, so the item list holds no null entries added this way.
            if (null != value)
            {
                getItemList().add(value);
            }
        }
    }
}
