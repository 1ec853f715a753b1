/*
 * Models the <Authentication> element: an inter-tenant default contract reference, lists of
 * contract executables, local contracts, contract groups, default contracts, UI brandings and
 * external handlers, and optional single <AuthCards> and <Protocols> children, the last two
 * defined here as nested classes along with <DefaultContract>. The private element constructor
 * fills each list through newCollection with the matching factory; contract executables use the
 * built-in factories plus any ContractExecutableFactoryImpl found by ServiceLoader. The id and URI
 * lookups scan a list and return its first match, while getProtocols and getAuthCards create and
 * store empty children on first use. validate, createElement and buildString walk the same
 * children in the same fixed order.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.HttpDomain;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.ContractExecutableFactoryImpl;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGBearerTokenAuthentication;
import internal.osp.oidp.configuration.auth.CFGBootstrapUserConfig;
import internal.osp.oidp.configuration.auth.CFGContractSelectAuthentication;
import internal.osp.oidp.configuration.auth.CFGHttpBasicAuthentication;
import internal.osp.oidp.configuration.auth.CFGHttpProtectedBasicAuthentication;
import internal.osp.oidp.configuration.auth.CFGIDPAuthentication;
import internal.osp.oidp.configuration.auth.CFGPasswordAuthentication;
import internal.osp.oidp.configuration.auth.CFGPasswordWithContractSelectAuthentication;
import internal.osp.oidp.configuration.auth.CFGProtectedPasswordAuthentication;
import internal.osp.oidp.configuration.auth.CFGSelectPrincipal;
import internal.osp.oidp.configuration.auth.CFGSilentNamePasswordAuthentication;
import internal.osp.oidp.configuration.auth.idp.CFGIDPAdministratorMapping;
import internal.osp.oidp.configuration.auth.idp.CFGIDPIntroduction;
import internal.osp.oidp.configuration.auth.idp.CFGIDPSelection;
import internal.osp.oidp.configuration.auth.importedprincipal.CFGImportPrincipal;
import internal.osp.oidp.configuration.auth.oauth2.CFGOAuth2Authentication;
import internal.osp.oidp.configuration.auth.oauth2.oidc.CFGOpenIdAuthentication;
import internal.osp.oidp.configuration.auth.redirect.CFGRedirectAuthentication;
import internal.osp.oidp.configuration.auth.spnego.CFGKerberosTokenAuthentication;
import internal.osp.oidp.configuration.auth.spnego.CFGSpnegoAuthentication;
import internal.osp.oidp.configuration.auth.sspr.CFGSSPRChecks;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import java.util.Map;
import java.util.ServiceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The authentication part of the service configuration: methods, contracts, cards, groups, brandings and protocols.
 */
public class CFGAuthentication
        extends XMLBase
{
    private static final String TAG_NAME = "Authentication";

    private static final String ATTR_DEFAULT_INTER_TENANT_CONTRACT_REF_ID = "defaultInterTenantContractRef";

    /**
     * Only the inter-tenant reference is an attribute of this element; the lists are child
     * elements, checked in validate.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_DEFAULT_INTER_TENANT_CONTRACT_REF_ID));

    /**
     * The only path from an element to the private element constructor.
     */
    private static final XMLBaseFactory<CFGAuthentication> FACTORY = new CFGFactoryBase<CFGAuthentication>(TAG_NAME)
    {
        @Override
        public CFGAuthentication newInstance(Element element)
        {
            return new CFGAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * Stored, serialized and printed, but getDefaultContractRefIds does not read it; that method
     * uses only the DefaultContract children.
     */
    private String m_defaultInterTenantContractRefId;
    /**
     * Holds executables of any registered type; getContractExecutable and
     * getContractExecutablesByType scan it.
     */
    private final List<CFGContractExecutable> m_contractExecutables = new ArrayList<>();
    private final List<CFGAuthContract> m_authLocalContracts = new ArrayList<>();
    private final List<CFGAuthContractGroup> m_authContractGroups = new ArrayList<>();
    private final List<CFGDefaultContract> m_defaultContracts = new ArrayList<>();
    private final List<CFGUIBranding> m_UIBrandings = new ArrayList<>();
    private final List<CFGExternalHandler> m_externalHandlers = new ArrayList<>();
    /**
     * Can be null: the copy constructor, validate and createElement all check for it, and
     * getAuthCards replaces null with an empty list on its first call.
     */
    private CFGAuthCardList m_authCardsElement;
    /**
     * Handled like the card list: null-checked everywhere it is read directly, and replaced by an
     * empty CFGProtocols in getProtocols.
     */
    private CFGProtocols m_protocolsElement;

    /**
     * Creates an element with empty lists; both single children stay null until set or lazily
     * created.
     */
    public CFGAuthentication()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAuthentication(CFGAuthentication that)
    {
        super(that);
        m_defaultInterTenantContractRefId = that.m_defaultInterTenantContractRefId;
        // Executables are added by reference, not copied, so the copy and the source share the
        // same executable objects, while every other list below is rebuilt with copy constructors.
        for (CFGContractExecutable item : that.m_contractExecutables)
        {
            m_contractExecutables.add(item);
        }
        for (CFGAuthContract item : that.m_authLocalContracts)
        {
            m_authLocalContracts.add(new CFGAuthContract(item));
        }
        for (CFGAuthContractGroup item : that.m_authContractGroups)
        {
            m_authContractGroups.add(new CFGAuthContractGroup(item));
        }
        for (CFGDefaultContract item : that.m_defaultContracts)
        {
            m_defaultContracts.add(new CFGDefaultContract(item));
        }
        for (CFGUIBranding item : that.m_UIBrandings)
        {
            m_UIBrandings.add(new CFGUIBranding(item));
        }
        for (CFGExternalHandler item : that.m_externalHandlers)
        {
            m_externalHandlers.add(new CFGExternalHandler(item));
        }
        // Single children are copied only when present, so a null stays null in the copy.
        m_authCardsElement = (null != that.m_authCardsElement) ? new CFGAuthCardList(that.m_authCardsElement) : null;
        m_protocolsElement = (null != that.m_protocolsElement) ? new CFGProtocols(that.m_protocolsElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAuthentication(Element element)
    {
        super(element);
        m_defaultInterTenantContractRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_INTER_TENANT_CONTRACT_REF_ID);
        // The factory array is gathered again for each parsed <Authentication> element, which
        // repeats the ServiceLoader lookup each time.
        m_contractExecutables.addAll(newCollection(element, getContractExecutableFactories()));
        m_authLocalContracts.addAll(newCollection(element, CFGAuthContract.getFactory()));
        m_authContractGroups.addAll(newCollection(element, CFGAuthContractGroup.getFactory()));
        m_defaultContracts.addAll(newCollection(element, CFGDefaultContract.getFactory()));
        m_UIBrandings.addAll(newCollection(element, CFGUIBranding.getFactory()));
        m_externalHandlers.addAll(newCollection(element, CFGExternalHandler.getFactory()));
        m_authCardsElement = newInstance(element, CFGAuthCardList.getFactory());
        m_protocolsElement = newInstance(element, CFGProtocols.getFactory());
    }

    /**
     * Retrieves the default inter tenant contract ref id setting.
     */
    public String getDefaultInterTenantContractRefId()
    {
        return m_defaultInterTenantContractRefId;
    }

    /**
     * Sets the default inter tenant contract ref id setting.
     */
    public void setDefaultInterTenantContractRefId(String value)
    {
        m_defaultInterTenantContractRefId = value;
    }

    /**
     * Retrieves the contract executables.
     */
    public Collection<CFGContractExecutable> getContractExecutables()
    {
        // A live read-only view; executables added later through addContractExecutable show up in
        // it.
        return Collections.unmodifiableList(m_contractExecutables);
    }

    /**
     * Replaces the contract executables.
     */
    public void setContractExecutables(Collection<? extends CFGContractExecutable> values)
    {
        CollectionUtil.copy(m_contractExecutables, values);
    }

    /**
     * Adds one of the contract executables; <code>null</code> is ignored.
     */
    public void addContractExecutable(CFGContractExecutable value)
    {
        // Null is ignored, so the lookups below never see a null executable added through this
        // method.
        if (null != value)
        {
            m_contractExecutables.add(value);
        }
    }

    /**
     * Retrieves the auth local contracts.
     */
    public Collection<CFGAuthContract> getAuthLocalContracts()
    {
        return Collections.unmodifiableList(m_authLocalContracts);
    }

    /**
     * Replaces the auth local contracts.
     */
    public void setAuthLocalContracts(Collection<? extends CFGAuthContract> values)
    {
        CollectionUtil.copy(m_authLocalContracts, values);
    }

    /**
     * Adds one of the auth local contracts; <code>null</code> is ignored.
     */
    public void addAuthLocalContract(CFGAuthContract value)
    {
        if (null != value)
        {
            m_authLocalContracts.add(value);
        }
    }

    /**
     * Retrieves the auth contract groups.
     */
    public Collection<CFGAuthContractGroup> getAuthContractGroups()
    {
        return Collections.unmodifiableList(m_authContractGroups);
    }

    /**
     * Replaces the auth contract groups.
     */
    public void setAuthContractGroups(Collection<? extends CFGAuthContractGroup> values)
    {
        CollectionUtil.copy(m_authContractGroups, values);
    }

    /**
     * Adds one of the auth contract groups; <code>null</code> is ignored.
     */
    public void addAuthContractGroup(CFGAuthContractGroup value)
    {
        if (null != value)
        {
            m_authContractGroups.add(value);
        }
    }

    /**
     * Retrieves the default contracts.
     */
    public Collection<CFGDefaultContract> getDefaultContracts()
    {
        return Collections.unmodifiableList(m_defaultContracts);
    }

    /**
     * Replaces the default contracts.
     */
    public void setDefaultContracts(Collection<? extends CFGDefaultContract> values)
    {
        CollectionUtil.copy(m_defaultContracts, values);
    }

    /**
     * Adds one of the default contracts; <code>null</code> is ignored.
     */
    public void addDefaultContract(CFGDefaultContract value)
    {
        if (null != value)
        {
            m_defaultContracts.add(value);
        }
    }

    /**
     * Retrieves the uibrandings.
     */
    public Collection<CFGUIBranding> getUIBrandings()
    {
        return Collections.unmodifiableList(m_UIBrandings);
    }

    /**
     * Replaces the uibrandings.
     */
    public void setUIBrandings(Collection<? extends CFGUIBranding> values)
    {
        CollectionUtil.copy(m_UIBrandings, values);
    }

    /**
     * Adds one of the uibrandings; <code>null</code> is ignored.
     */
    public void addUIBranding(CFGUIBranding value)
    {
        if (null != value)
        {
            m_UIBrandings.add(value);
        }
    }

    /**
     * Retrieves the external handlers.
     */
    public Collection<CFGExternalHandler> getExternalHandlers()
    {
        return Collections.unmodifiableList(m_externalHandlers);
    }

    /**
     * Replaces the external handlers.
     */
    public void setExternalHandlers(Collection<? extends CFGExternalHandler> values)
    {
        CollectionUtil.copy(m_externalHandlers, values);
    }

    /**
     * Adds one of the external handlers; <code>null</code> is ignored.
     */
    public void addExternalHandler(CFGExternalHandler value)
    {
        if (null != value)
        {
            m_externalHandlers.add(value);
        }
    }

    /**
     * Retrieves the auth cards element setting.
     */
    public CFGAuthCardList getAuthCardsElement()
    {
        return m_authCardsElement;
    }

    /**
     * Sets the auth cards element setting.
     */
    public void setAuthCardsElement(CFGAuthCardList value)
    {
        m_authCardsElement = value;
    }

    /**
     * Retrieves the protocols element setting.
     */
    public CFGProtocols getProtocolsElement()
    {
        return m_protocolsElement;
    }

    /**
     * Sets the protocols element setting.
     */
    public void setProtocolsElement(CFGProtocols value)
    {
        m_protocolsElement = value;
    }

    /**
     * Collects the element factories of the built-in contract executables and of every
     * {@link ContractExecutableFactoryImpl} found through the service loader.
     */
    private static XMLBaseFactory<?>[] getContractExecutableFactories()
    {
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that could not
        // take the loaded factories; the built-in factories come first in the result.
        // BUILT_IN_EXECUTABLES is assigned during class initialization, before any element is
        // parsed, so reading it here is safe despite its later declaration.
        List<XMLBaseFactory<?>> factories = new ArrayList<>(BUILT_IN_EXECUTABLES);
        // Uses the class loader of ContractExecutableFactoryImpl, so providers visible to that
        // loader are found regardless of the calling thread's context class loader.
        for (ContractExecutableFactoryImpl factory : ServiceLoader.load(ContractExecutableFactoryImpl.class, ContractExecutableFactoryImpl.class.getClassLoader()))
        {
            for (Object itemFactory : factory.getFactories())
            {
                // getFactories yields plain objects; anything that is not an XMLBaseFactory is
                // dropped without a message.
                if (itemFactory instanceof XMLBaseFactory)
                {
                    factories.add((XMLBaseFactory<?>) itemFactory);
                }
            }
        }
        // The empty typed array only supplies the element type; toArray allocates a result of the
        // right size.
        return factories.toArray(new XMLBaseFactory<?>[0]);
    }

    /**
     * The contract executables of this part.
     */
    private static final List<XMLBaseFactory<?>> BUILT_IN_EXECUTABLES = java.util.Arrays.asList(
            CFGPasswordAuthentication.getFactory(), CFGProtectedPasswordAuthentication.getFactory(),
            CFGPasswordWithContractSelectAuthentication.getFactory(), CFGSilentNamePasswordAuthentication.getFactory(),
            CFGHttpBasicAuthentication.getFactory(), CFGHttpProtectedBasicAuthentication.getFactory(),
            CFGBearerTokenAuthentication.getFactory(), CFGSelectPrincipal.getFactory(), CFGBootstrapUserConfig.getFactory(),
            CFGContractSelectAuthentication.getFactory(), CFGIDPAuthentication.getFactory(),
            CFGIDPAdministratorMapping.getFactory(), CFGIDPIntroduction.getFactory(), CFGIDPSelection.getFactory(),
            CFGImportPrincipal.getFactory(), CFGOAuth2Authentication.getFactory(), CFGOpenIdAuthentication.getFactory(),
            CFGRedirectAuthentication.getFactory(), CFGKerberosTokenAuthentication.getFactory(),
            CFGSpnegoAuthentication.getFactory(), CFGSSPRChecks.getFactory(), CFGPrincipalMapping.getFactory(),
            CFGPrincipalProvisioning.getFactory(), CFGPrincipalValidator.getFactory(), CFGRoleAssignment.getFactory(),
            CFGRoleMapping.getFactory(), CFGX509Authentication.getFactory(), CFGInterTenantAuthNotification.getFactory());

    /**
     * Returns the first executable whose id compares equal under StringUtil.areReferencesEqual,
     * scanning in stored order, or null when none does.
     */
    public CFGContractExecutable getContractExecutable(String id)
    {
        for (CFGContractExecutable executable : m_contractExecutables)
        {
            if (StringUtil.areReferencesEqual(id, executable.getId()))
            {
                return executable;
            }
        }
        return null;
    }

    /**
     * Retrieves the contract executables of the given type.
     */
    public <T extends CFGContractExecutable> Collection<T> getContractExecutablesByType(Class<T> type)
    {
        // A new mutable list is built on each call; isInstance also accepts subclasses of type, so
        // asking for a base type returns all its descendants, in stored order.
        List<T> result = new ArrayList<>();
        for (CFGContractExecutable executable : m_contractExecutables)
        {
            if (type.isInstance(executable))
            {
                result.add(type.cast(executable));
            }
        }
        return result;
    }

    /**
     * First local contract whose id matches; null when none does.
     */
    public CFGAuthContract getAuthLocalContract(String id)
    {
        for (CFGAuthContract contract : m_authLocalContracts)
        {
            if (StringUtil.areReferencesEqual(id, contract.getId()))
            {
                return contract;
            }
        }
        return null;
    }

    /**
     * Alias of getAuthLocalContract with the words in the other order; both return the same
     * result.
     */
    public CFGAuthContract getLocalAuthContract(String id)
    {
        return getAuthLocalContract(id);
    }

    /**
     * Matches on the contract URI instead of its id; with duplicate URIs the earliest contract in
     * the list wins.
     */
    public CFGAuthContract getAuthLocalContractByUri(String uri)
    {
        for (CFGAuthContract contract : m_authLocalContracts)
        {
            if (StringUtil.areReferencesEqual(uri, contract.getUri()))
            {
                return contract;
            }
        }
        return null;
    }

    /**
     * Same first-match rule as the other lookups, comparing group ids.
     */
    public CFGAuthContractGroup getAuthContractGroupById(String id)
    {
        for (CFGAuthContractGroup group : m_authContractGroups)
        {
            if (StringUtil.areReferencesEqual(id, group.getId()))
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Same first-match rule, comparing branding ids; null when no branding matches.
     */
    public CFGUIBranding getUIBranding(String id)
    {
        for (CFGUIBranding branding : m_UIBrandings)
        {
            if (StringUtil.areReferencesEqual(id, branding.getId()))
            {
                return branding;
            }
        }
        return null;
    }

    /**
     * Retrieves the configuration of the protocol with the given ID; <code>null</code> if none.
     */
    public CFGProtocol getProtocol(String id)
    {
        // Goes through getProtocols, so on a configuration without <Protocols> it first creates an
        // empty protocols child and then returns null.
        return getProtocols().getProtocol(id);
    }

    /**
     * Retrieves the protocol settings; defaults when not configured.
     */
    public CFGProtocols getProtocols()
    {
        // Lazily creates and stores an empty CFGProtocols; from then on createElement writes a
        // <Protocols> child even if none was parsed.
        if (null == getProtocolsElement())
        {
            setProtocolsElement(new CFGProtocols());
        }
        return getProtocolsElement();
    }

    /**
     * Retrieves the authentication cards.
     */
    public CFGAuthCards getAuthCards()
    {
        // Same lazy pattern as getProtocols; the empty list is kept, so later calls and
        // serialization see it.
        if (null == getAuthCardsElement())
        {
            setAuthCardsElement(new CFGAuthCardList());
        }
        return getAuthCardsElement();
    }

    /**
     * Retrieves every authentication card, enabled or not.
     */
    public Iterable<? extends CFGAuthCard> getAllAuthCards()
    {
        // Triggers the lazy creation in getAuthCards when no card list was configured.
        return getAuthCards().getAllAuthCards();
    }

    /**
     * Retrieves the ID of the default contract.
     */
    public String getDefaultContractRefId()
    {
        // The general default lives under OTHER; null when no DefaultContract child has that type.
        return getDefaultContractRefIds().get(AuthClassType.OTHER);
    }

    /**
     * Retrieves the ID of the default contract for the given class type.
     */
    public String getDefaultContractRefId(AuthClassType type)
    {
        // Null when no DefaultContract child has the given type; nothing falls back to the OTHER
        // entry here.
        return getDefaultContractRefIds().get(type);
    }

    /**
     * Retrieves the default contracts by class type; the general default is under {@link AuthClassType#OTHER}.
     */
    public Map<AuthClassType, String> getDefaultContractRefIds()
    {
        // Built fresh on each call as an EnumMap keyed by class type; when two DefaultContract
        // children share a type, the later overwrites the earlier. Example: OTHER to a, then OTHER
        // to b, gives OTHER to b. A child without a contract reference stores a null value, which
        // reads the same as a missing type.
        Map<AuthClassType, String> result = new java.util.EnumMap<>(AuthClassType.class);
        for (CFGDefaultContract contract : m_defaultContracts)
        {
            result.put(contract.getType(), contract.getContractRefId());
        }
        return result;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Appends this element's definition only when the base returns a collection.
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
        // The lists are validated in the same order createElement writes them.
        validate(messages, getContractExecutables());
        validate(messages, getAuthLocalContracts());
        validate(messages, getAuthContractGroups());
        validate(messages, getDefaultContracts());
        validate(messages, getUIBrandings());
        validate(messages, getExternalHandlers());
        // Reads the field rather than getAuthCards so that validating never creates an empty
        // child; the singleton lets the collection overload handle a single element.
        if (null != m_authCardsElement)
        {
            validate(messages, Collections.singleton(m_authCardsElement));
        }
        if (null != m_protocolsElement)
        {
            validate(messages, Collections.singleton(m_protocolsElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_INTER_TENANT_CONTRACT_REF_ID, getDefaultInterTenantContractRefId());
        // Children are written grouped by kind, in this fixed order.
        append(element, m_contractExecutables);
        append(element, m_authLocalContracts);
        append(element, m_authContractGroups);
        append(element, m_defaultContracts);
        append(element, m_UIBrandings);
        append(element, m_externalHandlers);
        // Absent single children are left out rather than written empty; once getAuthCards or
        // getProtocols has been called they are present and written.
        if (null != m_authCardsElement)
        {
            append(element, m_authCardsElement);
        }
        if (null != m_protocolsElement)
        {
            append(element, m_protocolsElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Default inter tenant contract ref id", getDefaultInterTenantContractRefId(), indent + 1);
        StringUtil.toString(sb, m_contractExecutables, indent + 1);
        StringUtil.toString(sb, m_authLocalContracts, indent + 1);
        StringUtil.toString(sb, m_authContractGroups, indent + 1);
        StringUtil.toString(sb, m_defaultContracts, indent + 1);
        StringUtil.toString(sb, m_UIBrandings, indent + 1);
        StringUtil.toString(sb, m_externalHandlers, indent + 1);
        // The single children are printed with labels and can be null at this point.
        StringUtil.toString(sb, "Auth cards element", m_authCardsElement, indent + 1);
        StringUtil.toString(sb, "Protocols element", m_protocolsElement, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;DefaultContract&gt;.
     */
    public static class CFGDefaultContract
            extends XMLBase
    {
        /**
         * Maps one class type to a contract reference; getDefaultContractRefIds collects these
         * into a map with one value per type.
         */
        private static final String TAG_NAME = "DefaultContract";

        private static final String ATTR_TYPE = "type";

        private static final String ATTR_CONTRACT_REF_ID = "contractRef";

        /**
         * The type defaults to OTHER, matching the field initializer, setType(null) and the parse
         * default, so a DefaultContract without a type supplies the general default.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_TYPE, AuthClassType.OTHER).defaultValue(AuthClassType.OTHER),
                new AttrDefString(ATTR_CONTRACT_REF_ID));

        private static final XMLBaseFactory<CFGDefaultContract> FACTORY = new CFGFactoryBase<CFGDefaultContract>(TAG_NAME)
        {
            @Override
            public CFGDefaultContract newInstance(Element element)
            {
                return new CFGDefaultContract(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGDefaultContract> getFactory()
        {
            return FACTORY;
        }

        private AuthClassType m_type = AuthClassType.OTHER;
        private String m_contractRefId;

        public CFGDefaultContract()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGDefaultContract(CFGDefaultContract that)
        {
            super(that);
            m_type = that.m_type;
            m_contractRefId = that.m_contractRefId;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGDefaultContract(Element element)
        {
            super(element);
            // A missing type attribute reads as OTHER.
            m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, AuthClassType.OTHER);
            m_contractRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTRACT_REF_ID);
        }

        /**
         * Retrieves the type setting.
         */
        public AuthClassType getType()
        {
            return m_type;
        }

        /**
         * Sets the type setting; <code>null</code> restores the default.
         */
        public void setType(AuthClassType value)
        {
            m_type = (null != value) ? value : AuthClassType.OTHER;
        }

        /**
         * Retrieves the contract ref id setting.
         */
        public String getContractRefId()
        {
            return m_contractRefId;
        }

        /**
         * Sets the contract ref id setting.
         */
        public void setContractRefId(String value)
        {
            m_contractRefId = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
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
            Element element = super.createElement(document);
            // Passes OTHER as the default, matching the parser, so a general default keeps its
            // meaning when read back.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType(), AuthClassType.OTHER);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTRACT_REF_ID, getContractRefId());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Type", getType(), indent + 1);
            StringUtil.toString(sb, "Contract ref id", getContractRefId(), indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;AuthCards&gt;.
     */
    public static class CFGAuthCardList
            extends CFGElementListBase<CFGAuthCard>
            implements CFGAuthCards
    {
        /**
         * Keeps its cards in the base list returned by getItemList, and the card operations below
         * all go through that list.
         */
        private static final String TAG_NAME = "AuthCards";

        private static final XMLBaseFactory<CFGAuthCardList> FACTORY = new CFGFactoryBase<CFGAuthCardList>(TAG_NAME)
        {
            @Override
            public CFGAuthCardList newInstance(Element element)
            {
                return new CFGAuthCardList(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGAuthCardList> getFactory()
        {
            return FACTORY;
        }

        public CFGAuthCardList()
        {
            super(TAG_NAME);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGAuthCardList(CFGAuthCardList that)
        {
            // Each card is copied through the CFGAuthCard copy constructor passed in as a
            // function.
            super(that, CFGAuthCard::new);
        }

        /**
         * Creates an instance from its element.
         */
        private CFGAuthCardList(Element element)
        {
            // Cards are built from child elements by the CFGAuthCard factory.
            super(element, CFGAuthCard.getFactory());
        }

        /**
         * Retrieves the auth cards.
         */
        public Collection<CFGAuthCard> getAuthCards()
        {
            // A read-only live view over the item list.
            return Collections.unmodifiableList(getItemList());
        }

        /**
         * Replaces the auth cards.
         */
        public void setAuthCards(Collection<? extends CFGAuthCard> values)
        {
            // Replaces the list contents in place, so views returned earlier by getAuthCards
            // reflect the new cards.
            CollectionUtil.copy(getItemList(), values);
        }

        /**
         * Adds one of the auth cards; <code>null</code> is ignored.
         */
        public void addAuthCard(CFGAuthCard value)
        {
            if (null != value)
            {
                getItemList().add(value);
            }
        }

        @Override
        public Iterable<? extends CFGAuthCard> getAllAuthCards()
        {
            return getAuthCards();
        }

        @Override
        public CFGAuthCard getAuthCard(String id)
        {
            // Returns the first card whose id compares equal, or null when none does.
            for (CFGAuthCard card : getItemList())
            {
                if (StringUtil.areReferencesEqual(id, card.getId()))
                {
                    return card;
                }
            }
            return null;
        }

        @Override
        public CFGAuthCard removeAuthCard(String id)
        {
            // If no card has the id, card is null and the result is null either way.
            CFGAuthCard card = getAuthCard(id);
            return removeAuthCard(card);
        }

        @Override
        public CFGAuthCard removeAuthCard(CFGAuthCard authCard)
        {
            // List.remove compares with equals and removes only the first occurrence; the card is
            // returned only when something was removed.
            return getItemList().remove(authCard) ? authCard : null;
        }

        @Override
        public CFGAuthCard replaceAuthCard(CFGAuthCard authCard)
        {
            // authCard must not be null, since its id is read first. The old card with that id is
            // removed and the new one appended, so a replaced card moves to the end of the list;
            // with no match, the card is simply added and null is returned.
            CFGAuthCard removed = removeAuthCard(authCard.getId());
            addAuthCard(authCard);
            return removed;
        }

        @Override
        public boolean isEmpty()
        {
            return getItemList().isEmpty();
        }

        @Override
        public int size()
        {
            return getItemList().size();
        }

        /**
         * Reports the image sets that the enabled cards name but that cannot be resolved.
         */
        @Override
        public void validate(ReferenceResolver resolver, ValidationMessages messages)
        {
            // Only enabled cards are checked, and each of their image-set references is put to the
            // resolver separately.
            for (CFGAuthCard card : getItemList())
            {
                if (card.isEnabled())
                {
                    for (String imageSetRefId : card.getImageSetRefIds())
                    {
                        // Warns only on a definite FALSE; any other TernaryValue, such as
                        // UNDEFINED, produces no message.
                        if (TernaryValue.FALSE == resolver.isResolvable(imageSetRefId, ReferenceType.IMAGE_SET))
                        {
                            // The card is pushed as message context for the warning and popped by
                            // try-with-resources when the block ends; a card with two unknown
                            // references gets two warnings.
                            try (ValidationMessages cardMessages = messages.pushContext(card))
                            {
                                cardMessages.addWarning("Unknown image set reference: " + imageSetRefId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Configuration element &lt;Protocols&gt;.
     */
    public static class CFGProtocols
            extends XMLBase
    {
        /**
         * Protocol-wide settings plus one child per configured protocol, parsed with the factories
         * from getProtocolFactories.
         */
        private static final String TAG_NAME = "Protocols";

        private static final String ATTR_IGNORE_INVALID_ENTITIES_VALUE = "ignoreInvalidEntities";

        private static final String ATTR_SIGN_AUTHN_REQUESTS = "signAuthnRequests";

        private static final String ATTR_REQUIRE_SIGNED_AUTHN_REQUESTS = "requireSignedAuthnRequests";

        private static final String ATTR_REQUIRE_SIGNED_ASSERTIONS = "requireSignedAssertions";

        private static final String ATTR_SHOW_LOGOUT_CONFIRMATION = "showLogoutConfirmation";

        private static final String ATTR_SPINTRO_DOMAIN_VALUE = "spIntroDomain";

        private static final String ATTR_IDPINTRO_DOMAIN_VALUE = "idpIntroDomain";

        private static final String ATTR_IDPINTRO_COMMON_DOMAIN_VALUE = "idpIntroCommonDomain";

        /**
         * These defaults (UNDEFINED, false, unset strings) match the field initializers and the
         * parse defaults.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_IGNORE_INVALID_ENTITIES_VALUE, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
                new AttrDefBoolean(ATTR_SIGN_AUTHN_REQUESTS).defaultValue(false),
                new AttrDefBoolean(ATTR_REQUIRE_SIGNED_AUTHN_REQUESTS).defaultValue(false),
                new AttrDefBoolean(ATTR_REQUIRE_SIGNED_ASSERTIONS).defaultValue(false),
                new AttrDefBoolean(ATTR_SHOW_LOGOUT_CONFIRMATION).defaultValue(false),
                new AttrDefString(ATTR_SPINTRO_DOMAIN_VALUE),
                new AttrDefString(ATTR_IDPINTRO_DOMAIN_VALUE),
                new AttrDefString(ATTR_IDPINTRO_COMMON_DOMAIN_VALUE));

        private static final XMLBaseFactory<CFGProtocols> FACTORY = new CFGFactoryBase<CFGProtocols>(TAG_NAME)
        {
            @Override
            public CFGProtocols newInstance(Element element)
            {
                return new CFGProtocols(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGProtocols> getFactory()
        {
            return FACTORY;
        }

        /**
         * Three-valued so an unset value can be told apart from an explicit false; see
         * isIgnoreInvalidEntitiesSet.
         */
        private TernaryValue m_ignoreInvalidEntitiesValue = TernaryValue.UNDEFINED;
        private boolean m_signAuthnRequests = false;
        private boolean m_requireSignedAuthnRequests = false;
        private boolean m_requireSignedAssertions = false;
        private boolean m_showLogoutConfirmation = false;
        private String m_SPIntroDomainValue;
        private String m_IDPIntroDomainValue;
        private String m_IDPIntroCommonDomainValue;
        private final List<CFGProtocol> m_protocols = new ArrayList<>();

        public CFGProtocols()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGProtocols(CFGProtocols that)
        {
            super(that);
            m_ignoreInvalidEntitiesValue = that.m_ignoreInvalidEntitiesValue;
            m_signAuthnRequests = that.m_signAuthnRequests;
            m_requireSignedAuthnRequests = that.m_requireSignedAuthnRequests;
            m_requireSignedAssertions = that.m_requireSignedAssertions;
            m_showLogoutConfirmation = that.m_showLogoutConfirmation;
            m_SPIntroDomainValue = that.m_SPIntroDomainValue;
            m_IDPIntroDomainValue = that.m_IDPIntroDomainValue;
            m_IDPIntroCommonDomainValue = that.m_IDPIntroCommonDomainValue;
            // Protocols are added by reference, so the copy shares its protocol objects with the
            // source; only the flags and strings are independent.
            for (CFGProtocol item : that.m_protocols)
            {
                m_protocols.add(item);
            }
        }

        /**
         * Creates an instance from its element.
         */
        private CFGProtocols(Element element)
        {
            super(element);
            // A missing attribute reads as UNDEFINED, not FALSE.
            m_ignoreInvalidEntitiesValue = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_IGNORE_INVALID_ENTITIES_VALUE, TernaryValue.UNDEFINED);
            m_signAuthnRequests = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SIGN_AUTHN_REQUESTS, false);
            m_requireSignedAuthnRequests = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_AUTHN_REQUESTS, false);
            m_requireSignedAssertions = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_ASSERTIONS, false);
            m_showLogoutConfirmation = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW_LOGOUT_CONFIRMATION, false);
            m_SPIntroDomainValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SPINTRO_DOMAIN_VALUE);
            m_IDPIntroDomainValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_IDPINTRO_DOMAIN_VALUE);
            m_IDPIntroCommonDomainValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_IDPINTRO_COMMON_DOMAIN_VALUE);
            // The protocol children are built with the four factories from getProtocolFactories.
            m_protocols.addAll(newCollection(element, getProtocolFactories()));
        }

        /**
         * Retrieves the ignore invalid entities value setting.
         */
        public TernaryValue getIgnoreInvalidEntitiesValue()
        {
            return m_ignoreInvalidEntitiesValue;
        }

        /**
         * Sets the ignore invalid entities value setting; <code>null</code> restores the default.
         */
        public void setIgnoreInvalidEntitiesValue(TernaryValue value)
        {
            m_ignoreInvalidEntitiesValue = (null != value) ? value : TernaryValue.UNDEFINED;
        }

        /**
         * Indicates the sign authn requests setting.
         */
        public boolean isSignAuthnRequests()
        {
            return m_signAuthnRequests;
        }

        /**
         * Sets the sign authn requests setting.
         */
        public void setSignAuthnRequests(boolean value)
        {
            m_signAuthnRequests = value;
        }

        /**
         * Indicates the require signed authn requests setting.
         */
        public boolean isRequireSignedAuthnRequests()
        {
            return m_requireSignedAuthnRequests;
        }

        /**
         * Sets the require signed authn requests setting.
         */
        public void setRequireSignedAuthnRequests(boolean value)
        {
            m_requireSignedAuthnRequests = value;
        }

        /**
         * Indicates the require signed assertions setting.
         */
        public boolean isRequireSignedAssertions()
        {
            return m_requireSignedAssertions;
        }

        /**
         * Sets the require signed assertions setting.
         */
        public void setRequireSignedAssertions(boolean value)
        {
            m_requireSignedAssertions = value;
        }

        /**
         * Indicates the show logout confirmation setting.
         */
        public boolean isShowLogoutConfirmation()
        {
            return m_showLogoutConfirmation;
        }

        /**
         * Sets the show logout confirmation setting.
         */
        public void setShowLogoutConfirmation(boolean value)
        {
            m_showLogoutConfirmation = value;
        }

        /**
         * Retrieves the spintro domain value setting.
         */
        public String getSPIntroDomainValue()
        {
            return m_SPIntroDomainValue;
        }

        /**
         * Sets the spintro domain value setting.
         */
        public void setSPIntroDomainValue(String value)
        {
            m_SPIntroDomainValue = value;
        }

        /**
         * Retrieves the idpintro domain value setting.
         */
        public String getIDPIntroDomainValue()
        {
            return m_IDPIntroDomainValue;
        }

        /**
         * Sets the idpintro domain value setting.
         */
        public void setIDPIntroDomainValue(String value)
        {
            m_IDPIntroDomainValue = value;
        }

        /**
         * Retrieves the idpintro common domain value setting.
         */
        public String getIDPIntroCommonDomainValue()
        {
            return m_IDPIntroCommonDomainValue;
        }

        /**
         * Sets the idpintro common domain value setting.
         */
        public void setIDPIntroCommonDomainValue(String value)
        {
            m_IDPIntroCommonDomainValue = value;
        }

        /**
         * Retrieves the protocols.
         */
        public Collection<CFGProtocol> getProtocols()
        {
            // A live read-only view; protocols added through addProtocol show up in it.
            return Collections.unmodifiableList(m_protocols);
        }

        /**
         * Replaces the protocols.
         */
        public void setProtocols(Collection<? extends CFGProtocol> values)
        {
            CollectionUtil.copy(m_protocols, values);
        }

        /**
         * Adds one of the protocols; <code>null</code> is ignored.
         */
        public void addProtocol(CFGProtocol value)
        {
            if (null != value)
            {
                m_protocols.add(value);
            }
        }

        private static XMLBaseFactory<?>[] getProtocolFactories()
        {
            // Builds a new array of four fixed factories on each call.
            return new XMLBaseFactory<?>[] {
                internal.osp.oidp.configuration.protocol.saml1.CFGSAML1Protocol.getFactory(),
                internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol.getFactory(),
                internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedProtocol.getFactory(),
                internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Protocol.getFactory() };
        }

        public boolean isIgnoreInvalidEntitiesSet()
        {
            // True for TRUE or FALSE; false only for UNDEFINED.
            return TernaryValue.UNDEFINED != getIgnoreInvalidEntitiesValue();
        }

        public boolean isIgnoreInvalidEntities()
        {
            // Only an explicit TRUE counts. Example: FALSE gives set true and ignore false, while
            // UNDEFINED gives set false and ignore false, so only isIgnoreInvalidEntitiesSet tells
            // those two apart.
            return TernaryValue.TRUE == getIgnoreInvalidEntitiesValue();
        }

        /**
         * A get-style alias of isSignAuthnRequests; the next two methods are the same kind of
         * alias for their flags.
         */
        public boolean getSignAuthnRequests()
        {
            return isSignAuthnRequests();
        }

        public boolean getRequireSignedAuthnRequests()
        {
            return isRequireSignedAuthnRequests();
        }

        public boolean getRequireSignedAssertions()
        {
            return isRequireSignedAssertions();
        }

        public HttpDomain getSPIntroDomain()
        {
            // Builds a new HttpDomain from the stored string on each call, or returns null when
            // StringUtil.isDefined rejects the value; the two methods below follow the same rule.
            return StringUtil.isDefined(getSPIntroDomainValue()) ? new HttpDomain(getSPIntroDomainValue()) : null;
        }

        public HttpDomain getIDPIntroDomain()
        {
            return StringUtil.isDefined(getIDPIntroDomainValue()) ? new HttpDomain(getIDPIntroDomainValue()) : null;
        }

        public HttpDomain getIDPIntroCommonDomain()
        {
            return StringUtil.isDefined(getIDPIntroCommonDomainValue()) ? new HttpDomain(getIDPIntroCommonDomainValue()) : null;
        }

        /**
         * Retrieves the configuration of the protocol with the given ID; <code>null</code> if none.
         */
        public CFGProtocol getProtocol(String id)
        {
            // Returns the first protocol whose id matches, or null when none does.
            for (CFGProtocol protocol : m_protocols)
            {
                if (StringUtil.areReferencesEqual(id, protocol.getId()))
                {
                    return protocol;
                }
            }
            return null;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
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
            // Each protocol is validated after the protocol-wide attributes.
            validate(messages, getProtocols());
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Each attribute is written with the same default the parser uses, so default values
            // round-trip unchanged.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IGNORE_INVALID_ENTITIES_VALUE, getIgnoreInvalidEntitiesValue(), TernaryValue.UNDEFINED);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGN_AUTHN_REQUESTS, isSignAuthnRequests(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_AUTHN_REQUESTS, isRequireSignedAuthnRequests(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_SIGNED_ASSERTIONS, isRequireSignedAssertions(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_LOGOUT_CONFIRMATION, isShowLogoutConfirmation(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SPINTRO_DOMAIN_VALUE, getSPIntroDomainValue());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IDPINTRO_DOMAIN_VALUE, getIDPIntroDomainValue());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IDPINTRO_COMMON_DOMAIN_VALUE, getIDPIntroCommonDomainValue());
            // Protocol children follow the attributes, in list order.
            append(element, m_protocols);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Ignore invalid entities value", getIgnoreInvalidEntitiesValue(), indent + 1);
            StringUtil.toString(sb, "Sign authn requests", Boolean.valueOf(isSignAuthnRequests()), indent + 1);
            StringUtil.toString(sb, "Require signed authn requests", Boolean.valueOf(isRequireSignedAuthnRequests()), indent + 1);
            StringUtil.toString(sb, "Require signed assertions", Boolean.valueOf(isRequireSignedAssertions()), indent + 1);
            StringUtil.toString(sb, "Show logout confirmation", Boolean.valueOf(isShowLogoutConfirmation()), indent + 1);
            StringUtil.toString(sb, "Spintro domain value", getSPIntroDomainValue(), indent + 1);
            StringUtil.toString(sb, "Idpintro domain value", getIDPIntroDomainValue(), indent + 1);
            StringUtil.toString(sb, "Idpintro common domain value", getIDPIntroCommonDomainValue(), indent + 1);
            StringUtil.toString(sb, m_protocols, indent + 1);
            return sb;
        }
    }
}
