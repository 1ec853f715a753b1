package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.ConfigIdWithRefsAggregator;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.auth.PrincipalAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common base class for authentication contract executables that support
 * Advanced Authentication.
 */
public abstract class CFGNaafContractExecutable
        extends CFGContractExecutableBase
        implements HasReferenceValidation,
                   PrincipalAuthentication
{
    /**
     * The repositories associated with this instance.
     */
    private final ConfigIdWithRefsAggregator<CFGRepository> m_repositories;

    /**
     * The auth methods associated with this instance.
     */
    private final ConfigIdAggregator<CFGNaafMethod> m_methods;

    /**
     * The maximum allowed password length. (Default 512)
     */
    private int m_maxPasswordLen = 512;

    /**
     * Indicates whether the continue button should be enabled on some auth methods. (Default true)
     */
    private boolean m_useContinueButton = true;

    /**
     * Indicates whether to allow show/hide for some auth methods.
     */
    private TernaryValue m_allowShowHide = ALLOW_SHOW_HIDE_DEFAULT;

    /**
     * The show/hide initial state for some auth methods.
     */
    private AuthFactorVisibility m_showHideInitialState = SHOW_HIDE_INITIAL_STATE_DEFAULT;

    /**
     * Indicates whether to display hints.
     */
    private boolean m_useHints = false;

    /**
     * Constructs a new empty instance.
     *
     * @param id the ID
     * @param name the name
     * @param repositories the repositories associated with the instance
     * @param elementName the element name
     */
    protected CFGNaafContractExecutable(String id, String name,
                                        Collection<? extends CFGRepository> repositories,
                                        String elementName)
    {
        this(id, name, repositories, null, elementName);
    }

    /**
     * Constructs a new empty instance.
     *
     * @param id the ID
     * @param name the name
     * @param repositories the repositories associated with the instance
     * @param methods the methods associated with the instance
     * @param elementName the element name
     */
    protected CFGNaafContractExecutable(String id, String name,
                                        Collection<? extends CFGRepository> repositories,
                                        Collection<? extends CFGNaafMethod> methods,
                                        String elementName)
    {
        super(id, name, Collections.emptyList(), elementName);
        // The base class gets an empty list, and repositories and methods are held in their own
        // aggregators instead.
        m_repositories = new ConfigIdWithRefsAggregator<>(this, repositories);
        m_methods = new ConfigIdAggregator<>(this, methods);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param original the original instance
     */
    protected CFGNaafContractExecutable(CFGNaafContractExecutable original)
    {
        super(original);
        m_repositories = new ConfigIdWithRefsAggregator<>(this);
        m_methods = new ConfigIdAggregator<>(this);
        // Each repository and method is copied, so later edits to the copy never reach the
        // original's children.
        for(CFGRepository repository : original.getRepositories())
        {
            addRepository(new CFGRepository(repository));
        }
        for(CFGNaafMethod method : original.getMethods())
        {
            addMethod(new CFGNaafMethod(method));
        }
        // Going through the setters applies the same null-to-default handling as the other
        // constructors.
        setMaxPasswordLen(original.getMaxPasswordLen());
        setAllowShowHide(original.getAllowShowHide());
        setShowHideInitialState(original.getShowHideInitialState());
        setUseContinueButton(original.isUseContinueButton());
        setUseHints(original.isUseHints());
    }

    /**
     * Constructs an instance using the given XML tree.
     *
     * @param node the root of the XML tree
     */
    protected CFGNaafContractExecutable(Element node)
    {
        super(node, Collections.emptyList());
        // The default of 512 must match the field initializer, the validation default and the
        // default passed to createElement, or a round trip would change the value.
        setMaxPasswordLen(XMLUtil.getIntegerAttributeNS(node, Namespace.NULL, "maxPasswordLen", 512));
        setAllowShowHide(XMLUtil.getEnumAttributeNS(node, Namespace.NULL, "allowShowHide", ALLOW_SHOW_HIDE_DEFAULT));
        setShowHideInitialState(XMLUtil.getEnumAttributeNS(node, Namespace.NULL, "showHideInitialState", SHOW_HIDE_INITIAL_STATE_DEFAULT));
        setUseContinueButton(XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, "continueButton", true));
        setUseHints(XMLUtil.getBooleanAttributeNS(node, Namespace.NULL, "useHints", false));
        // The aggregators are created after the attributes are read. The fields are final, so each
        // must be assigned exactly once in every constructor.
        m_repositories = new ConfigIdWithRefsAggregator<>(this, newCollection(node, CFGRepository.getFactory()));
        m_methods = new ConfigIdAggregator<>(this, newCollection(node, CFGNaafMethod.getFactory()));
    }

    /**
     * Retrieves the repository aggregator.
     */
    protected ConfigIdWithRefsAggregator<CFGRepository> getRepositoryAggregator()
    {
        return m_repositories;
    }

    /**
     * Retrieves the method aggregator.
     */
    protected ConfigIdAggregator<CFGNaafMethod> getMethodAggregator()
    {
        return m_methods;
    }

    /**
     * Retrieves the maximum allowed length for a password value.
     */
    public int getMaxPasswordLen()
    {
        return m_maxPasswordLen;
    }

    /**
     * Retrieves the effective maximum allowed length for a password value.
     *
     * @return the effective maximum allowed length for a password value
     */
    public int getEffectiveMaxPasswordLen()
    {
        // Zero or a negative value means no limit. For example, 0 gives Integer.MAX_VALUE and 64
        // gives 64.
        return getMaxPasswordLen() > 0 ? getMaxPasswordLen() : Integer.MAX_VALUE;
    }

    /**
     * Sets the maximum allowed length for a password value.
     *
     * @param maxPasswordLen the maximum allowed length for a password value
     */
    public void setMaxPasswordLen(int maxPasswordLen)
    {
        m_maxPasswordLen = maxPasswordLen;
    }

    /**
     * Indicates whether to enable the continue button on some auth methods.
     */
    public boolean isUseContinueButton()
    {
        return m_useContinueButton;
    }

    /**
     * Sets a value that indicates whether to enable the continue button on some auth methods.
     *
     * @param useContinueButton indicates whether to enable the continue button
     */
    public void setUseContinueButton(boolean useContinueButton)
    {
        m_useContinueButton = useContinueButton;
    }

    /**
     * Retrieves the current 'allow show/hide' setting.
     */
    public TernaryValue getAllowShowHide()
    {
        return m_allowShowHide;
    }

    /**
     * Establishes a value that indicates whether to allow show/hide for some Advanced Authentication methods.
     *
     * @param allowShowHide the new value
     */
    public void setAllowShowHide(TernaryValue allowShowHide)
    {
        // Null falls back to the default, so the getter never returns null.
        m_allowShowHide = allowShowHide != null ? allowShowHide : ALLOW_SHOW_HIDE_DEFAULT;
    }

    /**
     * Retrieves the current setting for the initial state of the 'show/hide' 
     * authentication factor visibility control.
     *
     * @return the initial state setting
     */
    public AuthFactorVisibility getShowHideInitialState()
    {
        return m_showHideInitialState;
    }

    /**
     * Sets the initial state for the 'show/hide' authentication factor visibility control.
     *
     * @param showHideInitialState the initial state setting
     */
    public void setShowHideInitialState(AuthFactorVisibility showHideInitialState)
    {
        // Null falls back to the default, so the getter never returns null.
        m_showHideInitialState = showHideInitialState != null ? showHideInitialState : SHOW_HIDE_INITIAL_STATE_DEFAULT;
    }

    /**
     * Indicates whether to display hints.
     *
     * @return a value that indicates whether to display hints
     */
    public boolean isUseHints()
    {
        return m_useHints;
    }

    /**
     * Sets a value that indicates whether to use hints.
     * @param useHints the new value
     */
    public void setUseHints(boolean useHints)
    {
        m_useHints = useHints;
    }

    /**
     * Retrieves the repositories associated with the mechanism.
     */
    public Collection<? extends CFGRepository> getRepositories()
    {
        return getRepositoryAggregator().getValues();
    }

    /**
     * Establishes the assigned repositories.
     */
    public void setRepositories(Collection<? extends CFGRepository> repositories)
    {
        getRepositoryAggregator().setValues(repositories);
    }

    /**
     * Retrieves the repository with a given ID from the mechanism.
     *
     * @param repositoryId the ID of the repository of interest
     *
     * @return the repository instance found with the given ID;
     *         <code>null</code> if no such repository is found
     */
    public CFGRepository getRepository(String repositoryId)
    {
        return getRepositoryAggregator().getValue(repositoryId);
    }

    /**
     * Adds a repository to the instance. If there is an existing repository 
     * with the same ID, it is replaced.
     *
     * @param repository the new repository; if <code>null</code>, no action is taken
     */
    public void addRepository(CFGRepository repository)
    {
        if(repository != null)
        {
            // replaceValue gives last-wins behaviour. Adding a repository whose ID is already
            // present overwrites the existing entry instead of adding a duplicate.
            getRepositoryAggregator().replaceValue(repository);
        }
    }

    /**
     * Removes the repository with a given ID from the mechanism.
     *
     * @param id the ID of the repository to remove
     *
     * @return the repository that was removed from the mechanism;
     *         <code>null</code> if no repository with the given ID was
     *         found within the mechanism
     */
    public CFGRepository removeRepository(String id)
    {
        return getRepositoryAggregator().removeValue(id);
    }

    /**
     * Replaces a repository.
     *
     * @param repository the new repository; if <code>null</code>, no action is taken
     *
     * @return the existing repository, if any, with the same ID that was replaced
     */
    public CFGRepository replaceRepository(CFGRepository repository)
    {
        CFGRepository replaced = null;
        if(repository != null)
        {
            // The lookup uses getId(), so the entry with the same key is the one removed and
            // returned.
            replaced = removeRepository(repository.getId());
            addRepository(repository);
        }
        return replaced;
    }

    /**
     * Retrieves the methods associated with the mechanism.
     */
    public Collection<? extends CFGNaafMethod> getMethods()
    {
        return getMethodAggregator().getValues();
    }

    /**
     * Establishes the assigned methods.
     */
    public void setMethods(Collection<? extends CFGNaafMethod> methods)
    {
        getMethodAggregator().setValues(methods);
    }

    /**
     * Retrieves the method configuration with a given method name from the mechanism.
     *
     * @param methodName the name of the method of interest
     *
     * @return the method configuration found with the given name;
     *         <code>null</code> if no such method is found
     */
    public CFGNaafMethod getMethod(String methodName)
    {
        return getMethodAggregator().getValue(methodName);
    }

    /**
     * Retrieves the method configuration with a given method from the mechanism.
     *
     * @param method the method of interest
     *
     * @return the method configuration found with the given name;
     *         <code>null</code> if no such method is found
     */
    public CFGNaafMethod getMethod(NaafAuthMethod method)
    {
        // Throws NullPointerException when method is null.
        return getMethod(method.getMethodName());
    }

    /**
     * Adds a method to the instance. If there is an existing method with the
     * same name, it is replaced.
     *
     * @param method the new method; if <code>null</code>, no action is taken
     */
    public void addMethod(CFGNaafMethod method)
    {
        if(method != null)
        {
            getMethodAggregator().replaceValue(method);
        }
    }

    /**
     * Removes the method with a given method name from the mechanism.
     *
     * @param methodName the name of the method to remove
     *
     * @return the method that was removed from the mechanism;
     *         <code>null</code> if no method with the given name was
     *         found within the mechanism
     */
    public CFGNaafMethod removeMethod(String methodName)
    {
        return getMethodAggregator().removeValue(methodName);
    }

    /**
     * Removes the method for a given method constant from the mechanism.
     *
     * @param method the method to remove
     *
     * @return the method that was removed from the mechanism;
     *         <code>null</code> if no method with the given constant was
     *         found within the mechanism
     */
    public CFGNaafMethod removeMethod(NaafAuthMethod method)
    {
        // Throws NullPointerException when method is null.
        return removeMethod(method.getMethodName());
    }

    /**
     * Replaces a method configuration.
     *
     * @param method the new method configuration; if <code>null</code>, no action is taken
     *
     * @return the existing method configuration, if any, with the same name that was replaced
     */
    public CFGNaafMethod replaceMethod(CFGNaafMethod method)
    {
        CFGNaafMethod replaced = null;
        if(method != null)
        {
            // Here the lookup uses getId(), so the entry with the same key is the one removed and
            // returned.
            replaced = removeMethod(method.getId());
            addMethod(method);
        }
        return replaced;
    }

    /**
     * The validation definitions associated with this instance.
     */
    @SuppressWarnings("nls")
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
        new AttrDefInteger("maxPasswordLen", 0, Integer.MAX_VALUE).defaultValue(512),
        new AttrDefEnum("allowShowHide", TernaryValue.TRUE).defaultValue(ALLOW_SHOW_HIDE_DEFAULT),
        new AttrDefEnum("showHideInitialState", AuthFactorVisibility.UNDEFINED).defaultValue(SHOW_HIDE_INITIAL_STATE_DEFAULT),
        new AttrDefBoolean("continueButton").defaultValue(true),
        new AttrDefBoolean("useHints").defaultValue(false),
        CFGNaafMethod.ELEMENT_DEF_ZERO_OR_MORE,
        CFGRepository.ELEMENT_DEF_ZERO_OR_MORE
    );

    /**
     * Retrieves the validation items associated with this instance.
     *
     * @param outputCollection the collection to which the definitions are to
     *                         be added; may be <code>null</code>
     *
     * @return a collection containing the validation items;
     *         may be <code>null</code>
     */
    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> outputCollection)
    {
        // The base items are gathered first, and this class's items are appended only when the
        // base returns a collection.
        outputCollection = super.getValidationItems(outputCollection);
        if(null != outputCollection)
        {
            outputCollection.addAll(VALIDATION_DEFINITIONS);
        }
        return outputCollection;
    }

    /**
     * Validates the instance, reporting findings or exceptions via the given collector.
     *
     * @param messages the collector for validation messages
     *
     */
    @SuppressWarnings("nls")
    @Override
    public void validate(ValidationMessages messages)
    {
        // Disabled instances are skipped completely, so they report no messages and are never
        // disabled again.
        if(isEnabled())
        {
            try(ValidationMessages messages_ = messages.pushEntityContext(this))
            {
                super.validate(messages_);
                validate(messages_, getRepositoryAggregator());
                validate(messages_, getMethodAggregator());
                // An empty repository list is reported only as information. The instance stays
                // enabled and can still be used with Advanced Authentication principals.
                if(getRepositories().isEmpty())
                {
                    messages_.addInformation("No repository specified. This contract executable instance is only usable with Advanced Authentication principals.");
                }
                for(CFGRepository repository : getRepositories())
                {
                    // A repository without an auth source reference is an error. disableIfError
                    // below then turns this instance off.
                    if(!StringUtil.isDefined(repository.getAuthSourceReferenceId()))
                    {
                        try (ValidationMessages repoMessages = messages_.pushContext(repository))
                        {
                            repoMessages.addError("Missing authentication source reference.");
                        }
                    }
                }
                // This must run last so that errors from the base class, the aggregators and the
                // repository checks are all taken into account.
                ConfigUtil.disableIfError(this, messages_);
            }
        }
    }

    /**
     * Validates the instance, reporting findings or exceptions via the given collector.
     *
     * @param resolver the resolver for cross-references
     * @param messages the collector
     */
    @Override
    public void validate(ReferenceResolver resolver, ValidationMessages messages)
    {
        if(isEnabled())
        {
            try (ValidationMessages messages_ = messages.pushContext(this))
            {
                // The base is given the outer collector, not messages_, so its findings are not
                // placed under this instance's context.
                super.validate(resolver, messages);
                ReferenceUtil.validate(resolver, messages_, getRepositoryAggregator());

                boolean someRepoAuthSourceIsDisabled = false;
                for(CFGRepository repository : getRepositories())
                {
                    String authSourceReferenceId = repository.getAuthSourceReferenceId();
                    if(!StringUtil.isDefined(authSourceReferenceId))
                    {
                        // Repositories without a reference were already reported by the other
                        // validate method, so they are skipped here.
                        continue;
                    }
                    HasIsEnabled authSource = resolver.resolve(authSourceReferenceId,
                                                                             ReferenceType.AUTHENTICATION_SOURCE,
                                                                             HasIsEnabled.class);
                    // A reference that does not resolve gives null and does not disable the
                    // instance. Only a source that resolves and is explicitly disabled does.
                    if(authSource != null && !authSource.isEnabled())
                    {
                        someRepoAuthSourceIsDisabled = true;
                        // A single disabled source is enough, so the loop stops at the first one
                        // found.
                        break;
                    }
                }
                if(someRepoAuthSourceIsDisabled)
                {
                    // Disabling here changes the configuration during validation, so later checks
                    // that look at isEnabled will skip this instance.
                    setEnabled(false);
                    messages_.addInformation("Setting to disabled because one or more of the "
                                            + "authentication sources mapped to repositories is disabled.");
                }
            }
        }
    }

    /**
     * Constructs an XML element corresponding to the current settings.
     *
     * @param document the DOM Document that is to contain the element
     *
     * @return the constructed element
     */
    @SuppressWarnings("nls")
    @Override
    public Element createElement(Document document)
    {
        Element node = super.createElement(document);
        // Each value is written only when it differs from the given default, which keeps the
        // output small. The defaults here must match the ones the parsing constructor uses.
        XMLUtil.setAttributeNS(node, Namespace.NULL, "maxPasswordLen", getMaxPasswordLen(), 512);
        XMLUtil.setAttributeNS(node, Namespace.NULL, "continueButton", isUseContinueButton(), true);
        XMLUtil.setAttributeNS(node, Namespace.NULL, "allowShowHide", getAllowShowHide(), ALLOW_SHOW_HIDE_DEFAULT);
        XMLUtil.setAttributeNS(node, Namespace.NULL, "showHideInitialState", getShowHideInitialState(), SHOW_HIDE_INITIAL_STATE_DEFAULT);
        XMLUtil.setAttributeNS(node, Namespace.NULL, "useHints", isUseHints(), false);
        // Repositories are appended before methods. Both are child elements and are read back with
        // their own factories.
        append(node, getRepositoryAggregator());
        append(node, getMethodAggregator());
        return node;
    }

    /**
     * Appends a string representation of this instance to the given object,
     * using the given indentation.
     *
     * @param result the object to which the representation should be appended, if possible;
     *               can be <code>null</code>
     * @param indent the indentation to apply to the representation
     *
     * @return an object representing the string representation
     */
    @SuppressWarnings("nls")
    @Override
    public StringBuilder buildString(StringBuilder result, int indent)
    {
        // The parent's text comes first, and this class's fields are indented one level deeper
        // beneath it.
        result = super.buildString(result, indent);
        StringUtil.toString(result, "Max password length", Integer.valueOf(getMaxPasswordLen()), indent + 1);
        StringUtil.toString(result, "Continue button", Boolean.valueOf(isUseContinueButton()), indent + 1);
        StringUtil.toString(result, "Allow show/hide", getAllowShowHide(), indent + 1);
        StringUtil.toString(result, "Show/hide initial state", getShowHideInitialState(), indent + 1);
        StringUtil.toString(result, "Use hints", Boolean.valueOf(isUseHints()), indent + 1);

        StringUtil.toString(result, getRepositoryAggregator(), indent + 1);
        StringUtil.toString(result, getMethodAggregator(), indent + 1);
        return result;
    }
}
