/*
 * Models the PrincipalProvisioning configuration element and its nested NameRule, PasswordRule,
 * Characters, Placement and Segment elements as mutable Java objects that convert to and from DOM
 * elements. Each class's factory calls its private element constructor, which reads attributes
 * with fallbacks, lists of child text values, expressions and nested objects built through their
 * own factories. createElement writes the same data back in a fixed order, and the copy
 * constructors rebuild every nested object rather than sharing it. Each attribute's default is
 * repeated in four places: the field initialiser, the reader fallback, the writer default and the
 * validation definition. Expression parse failures are recorded as construction messages, while
 * expression write failures throw XmlCreationException.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;PrincipalProvisioning&gt;.
 */
public class CFGPrincipalProvisioning
        extends CFGContractExecutableBase
{
    /**
     * Used both as the element name for new instances and by FACTORY to identify the element it
     * parses.
     */
    private static final String TAG_NAME = "PrincipalProvisioning";

    /**
     * Returned by getJavaClass as a plain string, so this schema class has no compile-time
     * dependency on the named class.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.provisioning.PrincipalProvisioning";

    /**
     * All attribute names below are read and written in the null namespace, while child elements
     * such as RequiredAttribute are looked up in CFGO_NS.
     */
    private static final String ATTR_AUTH_SOURCE_REF_ID = "authSourceRef";

    private static final String ATTR_USER_LOOKUP_REF_ID = "userLookupRef";

    private static final String ATTR_CREATE_NEW_PRINCIPAL = "createNewPrincipal";

    private static final String ATTR_UPDATE_EXISTING_PRINCIPAL = "updateExistingPrincipal";

    private static final String ATTR_USE_PROVISIONED_PRINCIPAL = "useProvisionedPrincipal";

    private static final String ATTR_ERROR_PAGE_ON_FAIL = "errorPageOnFail";

    private static final String ATTR_LOWERCASE_USERNAME = "lowercaseUsername";

    private static final String ATTR_USE_CONTINUE_BUTTON = "continueButton";

    private static final String ATTR_USE_HINTS = "useHints";

    private static final String ATTR_ALLOW_SHOW_HIDE = "allowShowHide";

    private static final String ATTR_SHOW_HIDE_INITIAL_STATE = "showHideInitialState";

    /**
     * Every default given here must match the field initialiser, the fallback passed when reading
     * and the default passed when writing; for example, createNewPrincipal uses true in all four
     * places. If one copy is changed on its own, validation, parsing and serialisation disagree
     * about what an absent attribute means.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_SOURCE_REF_ID),
            new AttrDefString(ATTR_USER_LOOKUP_REF_ID),
            new AttrDefBoolean(ATTR_CREATE_NEW_PRINCIPAL).defaultValue(true),
            new AttrDefBoolean(ATTR_UPDATE_EXISTING_PRINCIPAL).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_PROVISIONED_PRINCIPAL).defaultValue(true),
            new AttrDefBoolean(ATTR_ERROR_PAGE_ON_FAIL).defaultValue(true),
            new AttrDefBoolean(ATTR_LOWERCASE_USERNAME).defaultValue(false),
            new AttrDefBoolean(ATTR_USE_CONTINUE_BUTTON).defaultValue(true),
            new AttrDefBoolean(ATTR_USE_HINTS).defaultValue(false),
            new AttrDefEnum(ATTR_ALLOW_SHOW_HIDE, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
            new AttrDefEnum(ATTR_SHOW_HIDE_INITIAL_STATE, AuthFactorVisibility.UNDEFINED).defaultValue(AuthFactorVisibility.UNDEFINED));

    /**
     * In the shown code, this anonymous factory is the only caller of the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGPrincipalProvisioning> FACTORY = new CFGFactoryBase<CFGPrincipalProvisioning>(TAG_NAME)
    {
        @Override
        public CFGPrincipalProvisioning newInstance(Element element)
        {
            return new CFGPrincipalProvisioning(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPrincipalProvisioning> getFactory()
    {
        return FACTORY;
    }

    /**
     * Kept as raw text; nothing in this class resolves the referenced source or lookup.
     */
    private String m_authSourceRefId;
    private String m_userLookupRefId;
    /**
     * These initial values equal the fallbacks used in the element constructor, so an instance
     * built in code and one read from an element without these attributes start with the same
     * settings.
     */
    private boolean m_createNewPrincipal = true;
    private boolean m_updateExistingPrincipal = false;
    private boolean m_useProvisionedPrincipal = true;
    private boolean m_errorPageOnFail = true;
    private boolean m_lowercaseUsername = false;
    private boolean m_useContinueButton = true;
    private boolean m_useHints = false;
    /**
     * Both enum settings use UNDEFINED as their default, and their setters replace null with
     * UNDEFINED.
     */
    private TernaryValue m_allowShowHide = TernaryValue.UNDEFINED;
    private AuthFactorVisibility m_showHideInitialState = AuthFactorVisibility.UNDEFINED;
    /**
     * The lists are final; setters and the copy constructor change their contents in place instead
     * of swapping in another list.
     */
    private final List<String> m_requiredAttributes = new ArrayList<>();
    private final List<String> m_optionalAttributes = new ArrayList<>();
    /**
     * Both expressions are optional; a null field causes createElement to write no MatchExisting
     * or ProvisionIf child.
     */
    private MatchingExpression m_matchExistingExpression;
    private SelectExpression m_provisionIfExpression;
    /**
     * Both lists hold CFGAttributeProvisioning objects; they differ only in the factory used to
     * read them, with m_values read through the factory for the Value element.
     */
    private final List<CFGAttributeProvisioning> m_attrDefinitions = new ArrayList<>();
    private final List<CFGAttributeProvisioning> m_values = new ArrayList<>();
    /**
     * At most one name rule and one password rule are kept, and either may be null.
     */
    private CFGNameRule m_nameRule;
    private CFGPasswordRule m_passwordRule;
    private final List<CFGPlacement> m_placementContexts = new ArrayList<>();

    /**
     * Builds an instance in code with every setting at its default; the base class receives an
     * empty list for its collection argument.
     */
    public CFGPrincipalProvisioning(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPrincipalProvisioning(CFGPrincipalProvisioning that)
    {
        // The base copy constructor runs first, and the fields of this class are then copied one
        // by one.
        super(that);
        m_authSourceRefId = that.m_authSourceRefId;
        m_userLookupRefId = that.m_userLookupRefId;
        m_createNewPrincipal = that.m_createNewPrincipal;
        m_updateExistingPrincipal = that.m_updateExistingPrincipal;
        m_useProvisionedPrincipal = that.m_useProvisionedPrincipal;
        m_errorPageOnFail = that.m_errorPageOnFail;
        m_lowercaseUsername = that.m_lowercaseUsername;
        m_useContinueButton = that.m_useContinueButton;
        m_useHints = that.m_useHints;
        m_allowShowHide = that.m_allowShowHide;
        m_showHideInitialState = that.m_showHideInitialState;
        // Strings are immutable, so copying the references into new lists is enough to keep the
        // two instances' lists independent.
        m_requiredAttributes.addAll(that.m_requiredAttributes);
        m_optionalAttributes.addAll(that.m_optionalAttributes);
        // The copy is cast back to MatchingExpression, so copyOf must return an object of the same
        // kind or a ClassCastException is thrown here.
        m_matchExistingExpression = (null != that.m_matchExistingExpression) ? (MatchingExpression) that.m_matchExistingExpression.copyOf() : null;
        m_provisionIfExpression = (null != that.m_provisionIfExpression) ? that.m_provisionIfExpression.copyOf() : null;
        // Each child is rebuilt through its copy constructor so that editing an item in the copy
        // does not alter the original's item.
        for (CFGAttributeProvisioning item : that.m_attrDefinitions)
        {
            m_attrDefinitions.add(new CFGAttributeProvisioning(item));
        }
        for (CFGAttributeProvisioning item : that.m_values)
        {
            m_values.add(new CFGAttributeProvisioning(item));
        }
        // Rules are copied only when present; a null rule stays null in the copy.
        m_nameRule = (null != that.m_nameRule) ? new CFGNameRule(that.m_nameRule) : null;
        m_passwordRule = (null != that.m_passwordRule) ? new CFGPasswordRule(that.m_passwordRule) : null;
        for (CFGPlacement item : that.m_placementContexts)
        {
            m_placementContexts.add(new CFGPlacement(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPrincipalProvisioning(Element element)
    {
        // The base constructor reads the element first, so getNamespace and
        // getConstructionMessages are ready before the expressions below are parsed.
        super(element, Collections.emptyList());
        // String attributes are read without a fallback.
        m_authSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_ID);
        m_userLookupRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_LOOKUP_REF_ID);
        // The third argument is the fallback and matches the field initialiser and the validation
        // default for the same attribute.
        m_createNewPrincipal = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CREATE_NEW_PRINCIPAL, true);
        m_updateExistingPrincipal = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_UPDATE_EXISTING_PRINCIPAL, false);
        m_useProvisionedPrincipal = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_PROVISIONED_PRINCIPAL, true);
        m_errorPageOnFail = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ERROR_PAGE_ON_FAIL, true);
        m_lowercaseUsername = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_LOWERCASE_USERNAME, false);
        m_useContinueButton = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, true);
        m_useHints = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, false);
        // Enum attributes fall back to UNDEFINED, the same value the setters substitute for null.
        m_allowShowHide = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, TernaryValue.UNDEFINED);
        m_showHideInitialState = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, AuthFactorVisibility.UNDEFINED);
        // Each RequiredAttribute child contributes its text value to the list, in document order
        // as returned by XMLUtil.
        m_requiredAttributes.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "RequiredAttribute"));
        m_optionalAttributes.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "OptionalAttribute"));
        // MatchExisting is optional: when the child is missing, the expression is null and the
        // field is set to null without an error.
        try
        {
            Element source = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, "MatchExisting");
            // A fresh expression factory bound to this element's namespace parses the
            // MatchExisting element itself.
            SelectExpression expression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
            // A missing child (null) and a MatchingExpression are both accepted, because casting
            // null is allowed.
            if (null == expression || expression instanceof MatchingExpression)
            {
                m_matchExistingExpression = (MatchingExpression) expression;
            }
            else
            {
                // Any other kind of expression is reported as a construction error, and
                // m_matchExistingExpression stays null rather than holding the wrong type.
                getConstructionMessages().addConstructionError("Not a matching expression: " + expression);
            }
        }
        catch (ExpressionParseException exception)
        {
            // A parse failure is recorded instead of thrown, so the remaining attributes and
            // children are still read and the field stays null.
            getConstructionMessages().addConstructionMessage(exception);
        }
        try
        {
            // ProvisionIf accepts any SelectExpression; unlike MatchExisting, there is no check on
            // its kind.
            Element source = XMLUtil.getChildElementNS(element, CFGOConstants.CFGO_NS, "ProvisionIf");
            m_provisionIfExpression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
        }
        catch (ExpressionParseException exception)
        {
            getConstructionMessages().addConstructionMessage(exception);
        }
        // Nested objects come from each type's own factory, so each nested class parses its own
        // attributes and children.
        m_attrDefinitions.addAll(newCollection(element, CFGAttributeProvisioning.getFactory()));
        // getValueFactory yields a factory with the tag Value whose instances are built by
        // CFGAttributeProvisioning's own factory.
        m_values.addAll(newCollection(element, getValueFactory()));
        // newInstance yields a single object, and the rule fields can be null.
        m_nameRule = newInstance(element, CFGNameRule.getFactory());
        m_passwordRule = newInstance(element, CFGPasswordRule.getFactory());
        m_placementContexts.addAll(newCollection(element, CFGPlacement.getFactory()));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // The same constant is returned for every instance; nothing in this class depends on the
        // object's own settings here.
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the auth source ref id setting.
     */
    public String getAuthSourceRefId()
    {
        return m_authSourceRefId;
    }

    /**
     * Sets the auth source ref id setting.
     */
    public void setAuthSourceRefId(String value)
    {
        m_authSourceRefId = value;
    }

    /**
     * Retrieves the user lookup ref id setting.
     */
    public String getUserLookupRefId()
    {
        return m_userLookupRefId;
    }

    /**
     * Sets the user lookup ref id setting.
     */
    public void setUserLookupRefId(String value)
    {
        m_userLookupRefId = value;
    }

    /**
     * Indicates the create new principal setting.
     */
    public boolean isCreateNewPrincipal()
    {
        return m_createNewPrincipal;
    }

    /**
     * Sets the create new principal setting.
     */
    public void setCreateNewPrincipal(boolean value)
    {
        m_createNewPrincipal = value;
    }

    /**
     * Indicates the update existing principal setting.
     */
    public boolean isUpdateExistingPrincipal()
    {
        return m_updateExistingPrincipal;
    }

    /**
     * Sets the update existing principal setting.
     */
    public void setUpdateExistingPrincipal(boolean value)
    {
        m_updateExistingPrincipal = value;
    }

    /**
     * Indicates the use provisioned principal setting.
     */
    public boolean isUseProvisionedPrincipal()
    {
        return m_useProvisionedPrincipal;
    }

    /**
     * Sets the use provisioned principal setting.
     */
    public void setUseProvisionedPrincipal(boolean value)
    {
        m_useProvisionedPrincipal = value;
    }

    /**
     * Indicates the error page on fail setting.
     */
    public boolean isErrorPageOnFail()
    {
        return m_errorPageOnFail;
    }

    /**
     * Sets the error page on fail setting.
     */
    public void setErrorPageOnFail(boolean value)
    {
        m_errorPageOnFail = value;
    }

    /**
     * Indicates the lowercase username setting.
     */
    public boolean isLowercaseUsername()
    {
        return m_lowercaseUsername;
    }

    /**
     * Sets the lowercase username setting.
     */
    public void setLowercaseUsername(boolean value)
    {
        m_lowercaseUsername = value;
    }

    /**
     * Indicates the use continue button setting.
     */
    public boolean isUseContinueButton()
    {
        return m_useContinueButton;
    }

    /**
     * Sets the use continue button setting.
     */
    public void setUseContinueButton(boolean value)
    {
        m_useContinueButton = value;
    }

    /**
     * Indicates the use hints setting.
     */
    public boolean isUseHints()
    {
        return m_useHints;
    }

    /**
     * Sets the use hints setting.
     */
    public void setUseHints(boolean value)
    {
        m_useHints = value;
    }

    /**
     * Retrieves the allow show hide setting.
     */
    public TernaryValue getAllowShowHide()
    {
        return m_allowShowHide;
    }

    /**
     * Sets the allow show hide setting; <code>null</code> restores the default.
     */
    public void setAllowShowHide(TernaryValue value)
    {
        // Replacing null with UNDEFINED keeps createElement and buildString working with a real
        // enum constant.
        m_allowShowHide = (null != value) ? value : TernaryValue.UNDEFINED;
    }

    /**
     * Retrieves the show hide initial state setting.
     */
    public AuthFactorVisibility getShowHideInitialState()
    {
        return m_showHideInitialState;
    }

    /**
     * Sets the show hide initial state setting; <code>null</code> restores the default.
     */
    public void setShowHideInitialState(AuthFactorVisibility value)
    {
        m_showHideInitialState = (null != value) ? value : AuthFactorVisibility.UNDEFINED;
    }

    /**
     * Retrieves the required attributes.
     */
    public Collection<String> getRequiredAttributes()
    {
        // Collections.unmodifiableList returns a read-only view, so callers see later changes made
        // through the setters and add methods but cannot modify the list through it.
        return Collections.unmodifiableList(m_requiredAttributes);
    }

    /**
     * Replaces the required attributes.
     */
    public void setRequiredAttributes(Collection<? extends String> values)
    {
        // The list object itself is kept; only its contents are handled by CollectionUtil.copy.
        CollectionUtil.copy(m_requiredAttributes, values);
    }

    /**
     * Retrieves the optional attributes.
     */
    public Collection<String> getOptionalAttributes()
    {
        return Collections.unmodifiableList(m_optionalAttributes);
    }

    /**
     * Replaces the optional attributes.
     */
    public void setOptionalAttributes(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_optionalAttributes, values);
    }

    /**
     * Retrieves the match existing expression setting.
     */
    public MatchingExpression getMatchExistingExpression()
    {
        return m_matchExistingExpression;
    }

    /**
     * Sets the match existing expression setting.
     */
    public void setMatchExistingExpression(MatchingExpression value)
    {
        // The expression is stored by reference, not copied; setting null drops the MatchExisting
        // child from the next createElement.
        m_matchExistingExpression = value;
    }

    /**
     * Retrieves the provision if expression setting.
     */
    public SelectExpression getProvisionIfExpression()
    {
        return m_provisionIfExpression;
    }

    /**
     * Sets the provision if expression setting.
     */
    public void setProvisionIfExpression(SelectExpression value)
    {
        // Stored by reference like the match expression; null drops the ProvisionIf child on
        // write.
        m_provisionIfExpression = value;
    }

    /**
     * Retrieves the attr definitions.
     */
    public Collection<CFGAttributeProvisioning> getAttrDefinitions()
    {
        // A read-only live view of the list; modify it through setAttrDefinitions or
        // addAttrDefinition.
        return Collections.unmodifiableList(m_attrDefinitions);
    }

    /**
     * Replaces the attr definitions.
     */
    public void setAttrDefinitions(Collection<? extends CFGAttributeProvisioning> values)
    {
        CollectionUtil.copy(m_attrDefinitions, values);
    }

    /**
     * Adds one of the attr definitions; <code>null</code> is ignored.
     */
    public void addAttrDefinition(CFGAttributeProvisioning value)
    {
        // The object is added without copying, so later changes the caller makes to it show up in
        // this configuration.
        if (null != value)
        {
            m_attrDefinitions.add(value);
        }
    }

    /**
     * Retrieves the values.
     */
    public Collection<CFGAttributeProvisioning> getValues()
    {
        // A read-only live view of the Value definitions.
        return Collections.unmodifiableList(m_values);
    }

    /**
     * Replaces the values.
     */
    public void setValues(Collection<? extends CFGAttributeProvisioning> values)
    {
        CollectionUtil.copy(m_values, values);
    }

    /**
     * Adds one of the values; <code>null</code> is ignored.
     */
    public void addValue(CFGAttributeProvisioning value)
    {
        // Added by reference, and null is skipped so the list holds no null entries from this
        // path.
        if (null != value)
        {
            m_values.add(value);
        }
    }

    /**
     * Retrieves the name rule setting.
     */
    public CFGNameRule getNameRule()
    {
        return m_nameRule;
    }

    /**
     * Sets the name rule setting.
     */
    public void setNameRule(CFGNameRule value)
    {
        // Passing null removes the NameRule child from later output and from validation.
        m_nameRule = value;
    }

    /**
     * Retrieves the password rule setting.
     */
    public CFGPasswordRule getPasswordRule()
    {
        return m_passwordRule;
    }

    /**
     * Sets the password rule setting.
     */
    public void setPasswordRule(CFGPasswordRule value)
    {
        // Passing null removes the PasswordRule child from later output and from validation.
        m_passwordRule = value;
    }

    /**
     * Retrieves the placement contexts.
     */
    public Collection<CFGPlacement> getPlacementContexts()
    {
        // A read-only live view of the Placement children.
        return Collections.unmodifiableList(m_placementContexts);
    }

    /**
     * Replaces the placement contexts.
     */
    public void setPlacementContexts(Collection<? extends CFGPlacement> values)
    {
        CollectionUtil.copy(m_placementContexts, values);
    }

    /**
     * Adds one of the placement contexts; <code>null</code> is ignored.
     */
    public void addPlacementContext(CFGPlacement value)
    {
        // Added by reference without copying.
        if (null != value)
        {
            m_placementContexts.add(value);
        }
    }

    /**
     * Value definitions are read from their own element name.
     */
    private static XMLBaseFactory<CFGAttributeProvisioning> getValueFactory()
    {
        // A new factory is created on every call; its tag Value differs from the tag of
        // CFGAttributeProvisioning's own factory, which is how values and attribute definitions
        // are told apart.
        return new CFGFactoryBase<CFGAttributeProvisioning>("Value")
        {
            @Override
            public CFGAttributeProvisioning newInstance(Element element)
            {
                // Construction is delegated to CFGAttributeProvisioning's factory, so a Value
                // element is built in the same way as an attribute definition.
                return CFGAttributeProvisioning.getFactory().newInstance(element);
            }
        };
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class collects its own items first; a null result is passed through unchanged
        // instead of being filled.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // Appends the attribute definitions of this element, including the defaults listed in
            // VALIDATION_ITEMS.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Base validation runs first, then each nested element adds its messages to the same
        // ValidationMessages.
        super.validate(messages);
        // Child lists are validated through the read-only views; an empty list adds nothing.
        validate(messages, getAttrDefinitions());
        validate(messages, getValues());
        // Nullable single children are wrapped in a singleton only when present, so that the same
        // collection-based validate helper can be used.
        if (null != m_nameRule)
        {
            validate(messages, Collections.singleton(m_nameRule));
        }
        if (null != m_passwordRule)
        {
            validate(messages, Collections.singleton(m_passwordRule));
        }
        // Placements are validated last, following the order in which they are written.
        validate(messages, getPlacementContexts());
    }

    @Override
    public Element createElement(Document document)
    {
        // The base class creates the element and writes its shared content before the attributes
        // of this class are added.
        Element element = super.createElement(document);
        // String attributes are passed without a default value.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_ID, getAuthSourceRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_LOOKUP_REF_ID, getUserLookupRefId());
        // The final argument repeats the default used when reading, so reading and writing agree
        // about the value of an absent attribute.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CREATE_NEW_PRINCIPAL, isCreateNewPrincipal(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_UPDATE_EXISTING_PRINCIPAL, isUpdateExistingPrincipal(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_PROVISIONED_PRINCIPAL, isUseProvisionedPrincipal(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ERROR_PAGE_ON_FAIL, isErrorPageOnFail(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOWERCASE_USERNAME, isLowercaseUsername(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, isUseContinueButton(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, isUseHints(), false);
        // Enum attributes use UNDEFINED as their default, matching the reader fallback and the
        // validation definition.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, getAllowShowHide(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, getShowHideInitialState(), AuthFactorVisibility.UNDEFINED);
        // Each list entry becomes its own RequiredAttribute or OptionalAttribute child in CFGO_NS,
        // in list order.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "RequiredAttribute", m_requiredAttributes);
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "OptionalAttribute", m_optionalAttributes);
        // The expression XML goes inside a MatchExisting wrapper element, which is the element the
        // constructor hands to the parser.
        if (null != m_matchExistingExpression)
        {
            try
            {
                // A new expression factory for this element's namespace converts the expression
                // into DOM nodes of the target document.
                XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, "MatchExisting").appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_matchExistingExpression));
            }
            catch (ExpressionException exception)
            {
                // Unlike parsing, a write failure is not recorded; it is rethrown as
                // XmlCreationException, and no element is returned.
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        if (null != m_provisionIfExpression)
        {
            try
            {
                // ProvisionIf is written in the same way as MatchExisting, wrapper first, then the
                // expression inside it.
                XMLUtil.appendChildNS(element, CFGOConstants.CFGO_NS, "ProvisionIf").appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_provisionIfExpression));
            }
            catch (ExpressionException exception)
            {
                throw new XmlCreationException("Error creating expression XML representation", exception);
            }
        }
        // Child order is attribute definitions, values, name rule, password rule, then placements,
        // after the expressions.
        append(element, m_attrDefinitions);
        append(element, m_values);
        // Absent rules write no child element.
        if (null != m_nameRule)
        {
            append(element, m_nameRule);
        }
        if (null != m_passwordRule)
        {
            append(element, m_passwordRule);
        }
        append(element, m_placementContexts);
        // The returned element carries the base content, the attributes, the expressions and all
        // nested children.
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // The base text comes first, and each field of this class follows one indent level deeper.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth source ref id", getAuthSourceRefId(), indent + 1);
        StringUtil.toString(sb, "User lookup ref id", getUserLookupRefId(), indent + 1);
        StringUtil.toString(sb, "Create new principal", Boolean.valueOf(isCreateNewPrincipal()), indent + 1);
        StringUtil.toString(sb, "Update existing principal", Boolean.valueOf(isUpdateExistingPrincipal()), indent + 1);
        StringUtil.toString(sb, "Use provisioned principal", Boolean.valueOf(isUseProvisionedPrincipal()), indent + 1);
        StringUtil.toString(sb, "Error page on fail", Boolean.valueOf(isErrorPageOnFail()), indent + 1);
        StringUtil.toString(sb, "Lowercase username", Boolean.valueOf(isLowercaseUsername()), indent + 1);
        StringUtil.toString(sb, "Use continue button", Boolean.valueOf(isUseContinueButton()), indent + 1);
        StringUtil.toString(sb, "Use hints", Boolean.valueOf(isUseHints()), indent + 1);
        StringUtil.toString(sb, "Allow show hide", getAllowShowHide(), indent + 1);
        StringUtil.toString(sb, "Show hide initial state", getShowHideInitialState(), indent + 1);
        // The string lists are rendered as one combined string through StringUtil.toSingleString.
        StringUtil.toString(sb, "Required attributes", StringUtil.toSingleString(m_requiredAttributes), indent + 1);
        StringUtil.toString(sb, "Optional attributes", StringUtil.toSingleString(m_optionalAttributes), indent + 1);
        StringUtil.toString(sb, "Match existing expression", m_matchExistingExpression, indent + 1);
        StringUtil.toString(sb, "Provision if expression", m_provisionIfExpression, indent + 1);
        // Object lists are passed without a label; StringUtil renders each item.
        StringUtil.toString(sb, m_attrDefinitions, indent + 1);
        StringUtil.toString(sb, m_values, indent + 1);
        StringUtil.toString(sb, "Name rule", m_nameRule, indent + 1);
        StringUtil.toString(sb, "Password rule", m_passwordRule, indent + 1);
        StringUtil.toString(sb, m_placementContexts, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;NameRule&gt;.
     */
    public static class CFGNameRule
            extends XMLBase
    {
        /**
         * Tag of the single optional child that holds the rules for building a name.
         */
        private static final String TAG_NAME = "NameRule";

        private static final String ATTR_MAX_LENGTH = "maxLength";

        /**
         * The integer bounds given are the full int range, with 0 as the default for maxLength.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefInteger(ATTR_MAX_LENGTH, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

        /**
         * In the shown code, this factory is the only caller of the private element constructor of
         * CFGNameRule.
         */
        private static final XMLBaseFactory<CFGNameRule> FACTORY = new CFGFactoryBase<CFGNameRule>(TAG_NAME)
        {
            @Override
            public CFGNameRule newInstance(Element element)
            {
                return new CFGNameRule(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGNameRule> getFactory()
        {
            return FACTORY;
        }

        /**
         * Defaults to 0, the same value used when reading, writing and validating.
         */
        private int m_maxLength = 0;
        /**
         * Ordered list of segments, read from and written as Segment children.
         */
        private final List<CFGSegment> m_segments = new ArrayList<>();

        public CFGNameRule()
        {
            // The element is created in the CFGO_NS namespace with tag NameRule.
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGNameRule(CFGNameRule that)
        {
            // Segments are rebuilt through their copy constructor so the copy's segments are
            // independent of the original's.
            super(that);
            m_maxLength = that.m_maxLength;
            for (CFGSegment item : that.m_segments)
            {
                m_segments.add(new CFGSegment(item));
            }
        }

        /**
         * Creates an instance from its element.
         */
        private CFGNameRule(Element element)
        {
            super(element);
            // Falls back to 0 when read, the same value as the field initialiser.
            m_maxLength = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, 0);
            // Segment children are read through CFGSegment's factory.
            m_segments.addAll(newCollection(element, CFGSegment.getFactory()));
        }

        /**
         * Retrieves the max length setting.
         */
        public int getMaxLength()
        {
            return m_maxLength;
        }

        /**
         * Sets the max length setting.
         */
        public void setMaxLength(int value)
        {
            m_maxLength = value;
        }

        /**
         * Retrieves the segments.
         */
        public Collection<CFGSegment> getSegments()
        {
            // A read-only live view of the segments.
            return Collections.unmodifiableList(m_segments);
        }

        /**
         * Replaces the segments.
         */
        public void setSegments(Collection<? extends CFGSegment> values)
        {
            // Keeps the same list object and updates its contents through CollectionUtil.copy.
            CollectionUtil.copy(m_segments, values);
        }

        /**
         * Adds one of the segments; <code>null</code> is ignored.
         */
        public void addSegment(CFGSegment value)
        {
            // Added by reference, and null is skipped.
            if (null != value)
            {
                m_segments.add(value);
            }
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // A null result from the base is passed through unchanged.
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
            // Each segment is validated after the name rule's own attributes.
            validate(messages, getSegments());
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // The maxLength default of 0 matches the reader fallback; segments follow as children.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, getMaxLength(), 0);
            append(element, m_segments);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // The int is boxed so StringUtil receives an object like the other fields.
            StringUtil.toString(sb, "Max length", Integer.valueOf(getMaxLength()), indent + 1);
            StringUtil.toString(sb, m_segments, indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;PasswordRule&gt;.
     */
    public static class CFGPasswordRule
            extends XMLBase
    {
        /**
         * Tag of the optional child that holds password settings and character groups.
         */
        private static final String TAG_NAME = "PasswordRule";

        private static final String ATTR_GENERATE = "generate";

        private static final String ATTR_MIN_LENGTH = "minLength";

        private static final String ATTR_MAX_LENGTH = "maxLength";

        /**
         * Defaults are generate false, minLength 0 and maxLength 512, repeated in the field
         * initialisers, reader and writer.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_GENERATE).defaultValue(false),
                new AttrDefInteger(ATTR_MIN_LENGTH, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
                new AttrDefInteger(ATTR_MAX_LENGTH, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(512));

        private static final XMLBaseFactory<CFGPasswordRule> FACTORY = new CFGFactoryBase<CFGPasswordRule>(TAG_NAME)
        {
            @Override
            public CFGPasswordRule newInstance(Element element)
            {
                return new CFGPasswordRule(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGPasswordRule> getFactory()
        {
            return FACTORY;
        }

        /**
         * minLength and maxLength are stored independently; this class does not compare them with
         * each other.
         */
        private boolean m_generate = false;
        private int m_minLength = 0;
        private int m_maxLength = 512;
        /**
         * Ordered list of character groups, read from and written as Characters children.
         */
        private final List<CFGCharacters> m_characterGroups = new ArrayList<>();

        public CFGPasswordRule()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGPasswordRule(CFGPasswordRule that)
        {
            // Scalars are copied directly, and each character group is rebuilt through its copy
            // constructor.
            super(that);
            m_generate = that.m_generate;
            m_minLength = that.m_minLength;
            m_maxLength = that.m_maxLength;
            for (CFGCharacters item : that.m_characterGroups)
            {
                m_characterGroups.add(new CFGCharacters(item));
            }
        }

        /**
         * Creates an instance from its element.
         */
        private CFGPasswordRule(Element element)
        {
            super(element);
            // Fallbacks false, 0 and 512 match the field initialisers, so a PasswordRule without
            // attributes yields the same settings as a new instance.
            m_generate = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_GENERATE, false);
            m_minLength = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MIN_LENGTH, 0);
            m_maxLength = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, 512);
            // Characters children are parsed through CFGCharacters' factory.
            m_characterGroups.addAll(newCollection(element, CFGCharacters.getFactory()));
        }

        /**
         * Indicates the generate setting.
         */
        public boolean isGenerate()
        {
            return m_generate;
        }

        /**
         * Sets the generate setting.
         */
        public void setGenerate(boolean value)
        {
            m_generate = value;
        }

        /**
         * Retrieves the min length setting.
         */
        public int getMinLength()
        {
            return m_minLength;
        }

        /**
         * Sets the min length setting.
         */
        public void setMinLength(int value)
        {
            m_minLength = value;
        }

        /**
         * Retrieves the max length setting.
         */
        public int getMaxLength()
        {
            return m_maxLength;
        }

        /**
         * Sets the max length setting.
         */
        public void setMaxLength(int value)
        {
            m_maxLength = value;
        }

        /**
         * Retrieves the character groups.
         */
        public Collection<CFGCharacters> getCharacterGroups()
        {
            // A read-only live view of the groups.
            return Collections.unmodifiableList(m_characterGroups);
        }

        /**
         * Replaces the character groups.
         */
        public void setCharacterGroups(Collection<? extends CFGCharacters> values)
        {
            // Keeps the same list object and updates its contents through CollectionUtil.copy.
            CollectionUtil.copy(m_characterGroups, values);
        }

        /**
         * Adds one of the character groups; <code>null</code> is ignored.
         */
        public void addCharacterGroup(CFGCharacters value)
        {
            // Added by reference, and null is skipped.
            if (null != value)
            {
                m_characterGroups.add(value);
            }
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // A null result from the base is passed through unchanged.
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
            // Each character group is validated after the rule's own attributes.
            validate(messages, getCharacterGroups());
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Each default passed here equals the reader fallback for the same attribute.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_GENERATE, isGenerate(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MIN_LENGTH, getMinLength(), 0);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, getMaxLength(), 512);
            append(element, m_characterGroups);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Primitives are boxed before being passed to StringUtil.
            StringUtil.toString(sb, "Generate", Boolean.valueOf(isGenerate()), indent + 1);
            StringUtil.toString(sb, "Min length", Integer.valueOf(getMinLength()), indent + 1);
            StringUtil.toString(sb, "Max length", Integer.valueOf(getMaxLength()), indent + 1);
            StringUtil.toString(sb, m_characterGroups, indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;Characters&gt;.
     */
    public static class CFGCharacters
            extends XMLBase
    {
        /**
         * Tag of one character group inside a PasswordRule.
         */
        private static final String TAG_NAME = "Characters";

        /**
         * The Java name differs from the XML attribute, which is called value.
         */
        private static final String ATTR_CHARACTERS = "value";

        private static final String ATTR_MIN_OCCURRENCES = "minOccurrences";

        private static final String ATTR_MAX_OCCURRENCES = "maxOccurrences";

        /**
         * maxOccurrences defaults to -1 and minOccurrences to 0 in every place each default is
         * repeated.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_CHARACTERS),
                new AttrDefInteger(ATTR_MIN_OCCURRENCES, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
                new AttrDefInteger(ATTR_MAX_OCCURRENCES, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1));

        /**
         * In the shown code, this factory is the only caller of the private element constructor of
         * CFGCharacters.
         */
        private static final XMLBaseFactory<CFGCharacters> FACTORY = new CFGFactoryBase<CFGCharacters>(TAG_NAME)
        {
            @Override
            public CFGCharacters newInstance(Element element)
            {
                return new CFGCharacters(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGCharacters> getFactory()
        {
            return FACTORY;
        }

        /**
         * Read from the value attribute, with no fallback.
         */
        private String m_characters;
        private int m_minOccurrences = 0;
        /**
         * Starts at -1, the same default used when reading, writing and validating.
         */
        private int m_maxOccurrences = -1;

        public CFGCharacters()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGCharacters(CFGCharacters that)
        {
            super(that);
            // Every field is immutable or primitive, so copying the values is enough for an
            // independent copy.
            m_characters = that.m_characters;
            m_minOccurrences = that.m_minOccurrences;
            m_maxOccurrences = that.m_maxOccurrences;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGCharacters(Element element)
        {
            super(element);
            // Integer attributes fall back to 0 and -1, matching the field initialisers.
            m_characters = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CHARACTERS);
            m_minOccurrences = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MIN_OCCURRENCES, 0);
            m_maxOccurrences = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_OCCURRENCES, -1);
        }

        /**
         * Retrieves the characters setting.
         */
        public String getCharacters()
        {
            return m_characters;
        }

        /**
         * Sets the characters setting.
         */
        public void setCharacters(String value)
        {
            m_characters = value;
        }

        /**
         * Retrieves the min occurrences setting.
         */
        public int getMinOccurrences()
        {
            return m_minOccurrences;
        }

        /**
         * Sets the min occurrences setting.
         */
        public void setMinOccurrences(int value)
        {
            m_minOccurrences = value;
        }

        /**
         * Retrieves the max occurrences setting.
         */
        public int getMaxOccurrences()
        {
            return m_maxOccurrences;
        }

        /**
         * Sets the max occurrences setting.
         */
        public void setMaxOccurrences(int value)
        {
            m_maxOccurrences = value;
        }

        /**
         * Convenience constructor: this() sets the tag and namespace, then the setters store each
         * value exactly as given.
         */
        public CFGCharacters(String characters, int minOccurrences, int maxOccurrences)
        {
            this();
            setCharacters(characters);
            setMinOccurrences(minOccurrences);
            setMaxOccurrences(maxOccurrences);
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // A null result from the base is passed through unchanged.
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
            // The characters are written to the value attribute, the name under which they are
            // read back.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHARACTERS, getCharacters());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MIN_OCCURRENCES, getMinOccurrences(), 0);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_OCCURRENCES, getMaxOccurrences(), -1);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Labels the characters, then the minimum and maximum occurrence counts, one indent
            // level deeper.
            StringUtil.toString(sb, "Characters", getCharacters(), indent + 1);
            StringUtil.toString(sb, "Min occurrences", Integer.valueOf(getMinOccurrences()), indent + 1);
            StringUtil.toString(sb, "Max occurrences", Integer.valueOf(getMaxOccurrences()), indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;Placement&gt;.
     */
    public static class CFGPlacement
            extends XMLBase
    {
        /**
         * Tag of one placement entry under PrincipalProvisioning.
         */
        private static final String TAG_NAME = "Placement";

        private static final String ATTR_CONTEXT_NUMBER = "contextNumber";

        /**
         * contextNumber has the full int range as bounds and defaults to 0.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefInteger(ATTR_CONTEXT_NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

        /**
         * In the shown code, this factory is the only caller of the private element constructor of
         * CFGPlacement.
         */
        private static final XMLBaseFactory<CFGPlacement> FACTORY = new CFGFactoryBase<CFGPlacement>(TAG_NAME)
        {
            @Override
            public CFGPlacement newInstance(Element element)
            {
                return new CFGPlacement(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGPlacement> getFactory()
        {
            return FACTORY;
        }

        /**
         * Defaults to 0 in the initialiser, the reader and the writer.
         */
        private int m_contextNumber = 0;
        /**
         * Optional expression; null means no expression child is written.
         */
        private SelectExpression m_selectionExpression;

        public CFGPlacement()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGPlacement(CFGPlacement that)
        {
            super(that);
            m_contextNumber = that.m_contextNumber;
            // The expression is copied through copyOf when present, so the two placements do not
            // share it.
            m_selectionExpression = (null != that.m_selectionExpression) ? that.m_selectionExpression.copyOf() : null;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGPlacement(Element element)
        {
            super(element);
            // Falls back to 0, the same value as the field initialiser.
            m_contextNumber = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CONTEXT_NUMBER, 0);
            try
            {
                // There is no wrapper child here: the Placement element itself is handed to the
                // parser, and createElement appends the expression XML directly under Placement.
                Element source = element;
                m_selectionExpression = (null != source) ? XmlFactory.newGeneralInstance(getNamespace()).fromXml(source) : null;
            }
            catch (ExpressionParseException exception)
            {
                // Parse failures are recorded on the construction messages; the expression stays
                // null and the object is still built.
                getConstructionMessages().addConstructionMessage(exception);
            }
        }

        /**
         * Retrieves the context number setting.
         */
        public int getContextNumber()
        {
            return m_contextNumber;
        }

        /**
         * Sets the context number setting.
         */
        public void setContextNumber(int value)
        {
            m_contextNumber = value;
        }

        /**
         * Retrieves the selection expression setting.
         */
        public SelectExpression getSelectionExpression()
        {
            return m_selectionExpression;
        }

        /**
         * Sets the selection expression setting.
         */
        public void setSelectionExpression(SelectExpression value)
        {
            m_selectionExpression = value;
        }

        /**
         * Convenience constructor that sets only the context number, leaving the expression null.
         */
        public CFGPlacement(int contextNumber)
        {
            this();
            setContextNumber(contextNumber);
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // A null result from the base is passed through unchanged.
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
            // The default 0 matches the reader fallback.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTEXT_NUMBER, getContextNumber(), 0);
            if (null != m_selectionExpression)
            {
                try
                {
                    // A new expression factory for this element's namespace converts the
                    // expression into nodes of the target document.
                    element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, m_selectionExpression));
                }
                catch (ExpressionException exception)
                {
                    // Write errors abort createElement with XmlCreationException instead of being
                    // recorded.
                    throw new XmlCreationException("Error creating expression XML representation", exception);
                }
            }
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Boxes the context number and prints the expression by reference.
            StringUtil.toString(sb, "Context number", Integer.valueOf(getContextNumber()), indent + 1);
            StringUtil.toString(sb, "Selection expression", m_selectionExpression, indent + 1);
            return sb;
        }
    }

    /**
     * Configuration element &lt;Segment&gt;.
     */
    public static class CFGSegment
            extends XMLBase
    {
        /**
         * Tag of one part of a name rule.
         */
        private static final String TAG_NAME = "Segment";

        private static final String ATTR_TYPE = "type";

        private static final String ATTR_ATTR_NAME = "attrName";

        private static final String ATTR_VALUE = "value";

        private static final String ATTR_PATTERN = "pattern";

        private static final String ATTR_JUNCTION = "junction";

        private static final String ATTR_MAX_LENGTH = "maxLength";

        private static final String ATTR_RADIX = "radix";

        private static final String ATTR_REQUIRED = "required";

        /**
         * Defaults are type ATTRIBUTE, maxLength 0, radix 10 and required false; the four string
         * attributes have none.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefEnum(ATTR_TYPE, SegmentType.ATTRIBUTE).defaultValue(SegmentType.ATTRIBUTE),
                new AttrDefString(ATTR_ATTR_NAME),
                new AttrDefString(ATTR_VALUE),
                new AttrDefString(ATTR_PATTERN),
                new AttrDefString(ATTR_JUNCTION),
                new AttrDefInteger(ATTR_MAX_LENGTH, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
                new AttrDefInteger(ATTR_RADIX, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(10),
                new AttrDefBoolean(ATTR_REQUIRED).defaultValue(false));

        /**
         * In the shown code, this factory is the only caller of the private element constructor of
         * CFGSegment.
         */
        private static final XMLBaseFactory<CFGSegment> FACTORY = new CFGFactoryBase<CFGSegment>(TAG_NAME)
        {
            @Override
            public CFGSegment newInstance(Element element)
            {
                return new CFGSegment(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGSegment> getFactory()
        {
            return FACTORY;
        }

        /**
         * Each default here is repeated in the reader fallback, the writer default and
         * VALIDATION_ITEMS.
         */
        private SegmentType m_type = SegmentType.ATTRIBUTE;
        private String m_attrName;
        private String m_value;
        private String m_pattern;
        private String m_junction;
        private int m_maxLength = 0;
        private int m_radix = 10;
        private boolean m_required = false;

        public CFGSegment()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGSegment(CFGSegment that)
        {
            // All fields are enums, strings or primitives, so copying the values gives an
            // independent copy.
            super(that);
            m_type = that.m_type;
            m_attrName = that.m_attrName;
            m_value = that.m_value;
            m_pattern = that.m_pattern;
            m_junction = that.m_junction;
            m_maxLength = that.m_maxLength;
            m_radix = that.m_radix;
            m_required = that.m_required;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGSegment(Element element)
        {
            super(element);
            // The type falls back to ATTRIBUTE, the same value setType uses for null.
            m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, SegmentType.ATTRIBUTE);
            m_attrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME);
            m_value = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALUE);
            m_pattern = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PATTERN);
            m_junction = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JUNCTION);
            m_maxLength = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, 0);
            // radix falls back to 10, matching the initialiser and the validation default.
            m_radix = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_RADIX, 10);
            m_required = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, false);
        }

        /**
         * Retrieves the type setting.
         */
        public SegmentType getType()
        {
            return m_type;
        }

        /**
         * Sets the type setting; <code>null</code> restores the default.
         */
        public void setType(SegmentType value)
        {
            // Keeps m_type set to a real constant so createElement and buildString get an enum
            // value.
            m_type = (null != value) ? value : SegmentType.ATTRIBUTE;
        }

        /**
         * Retrieves the attr name setting.
         */
        public String getAttrName()
        {
            return m_attrName;
        }

        /**
         * Sets the attr name setting.
         */
        public void setAttrName(String value)
        {
            m_attrName = value;
        }

        /**
         * Retrieves the value setting.
         */
        public String getValue()
        {
            return m_value;
        }

        /**
         * Sets the value setting.
         */
        public void setValue(String value)
        {
            m_value = value;
        }

        /**
         * Retrieves the pattern setting.
         */
        public String getPattern()
        {
            return m_pattern;
        }

        /**
         * Sets the pattern setting.
         */
        public void setPattern(String value)
        {
            m_pattern = value;
        }

        /**
         * Retrieves the junction setting.
         */
        public String getJunction()
        {
            return m_junction;
        }

        /**
         * Sets the junction setting.
         */
        public void setJunction(String value)
        {
            m_junction = value;
        }

        /**
         * Retrieves the max length setting.
         */
        public int getMaxLength()
        {
            return m_maxLength;
        }

        /**
         * Sets the max length setting.
         */
        public void setMaxLength(int value)
        {
            m_maxLength = value;
        }

        /**
         * Retrieves the radix setting.
         */
        public int getRadix()
        {
            return m_radix;
        }

        /**
         * Sets the radix setting.
         */
        public void setRadix(int value)
        {
            m_radix = value;
        }

        /**
         * Indicates the required setting.
         */
        public boolean isRequired()
        {
            return m_required;
        }

        /**
         * Sets the required setting.
         */
        public void setRequired(boolean value)
        {
            m_required = value;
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
            // The type is written through SegmentType.toXml, with ATTRIBUTE given as its default.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType(), SegmentType.ATTRIBUTE);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME, getAttrName());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALUE, getValue());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PATTERN, getPattern());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JUNCTION, getJunction());
            // Integer and boolean attributes repeat the defaults 0, 10 and false used when
            // reading.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_LENGTH, getMaxLength(), 0);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RADIX, getRadix(), 10);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRED, isRequired(), false);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Prints every segment setting on its own line, one indent level deeper.
            StringUtil.toString(sb, "Type", getType(), indent + 1);
            StringUtil.toString(sb, "Attr name", getAttrName(), indent + 1);
            StringUtil.toString(sb, "Value", getValue(), indent + 1);
            StringUtil.toString(sb, "Pattern", getPattern(), indent + 1);
            StringUtil.toString(sb, "Junction", getJunction(), indent + 1);
            StringUtil.toString(sb, "Max length", Integer.valueOf(getMaxLength()), indent + 1);
            StringUtil.toString(sb, "Radix", Integer.valueOf(getRadix()), indent + 1);
            StringUtil.toString(sb, "Required", Boolean.valueOf(isRequired()), indent + 1);
            return sb;
        }

        /**
         * Kinds of segment; each constant's XML text is passed explicitly to the constructor.
         */
        public static enum SegmentType implements XMLEnum<SegmentType>
        {
            /**
             * Each XML string equals its constant's name.
             */
            ATTRIBUTE("ATTRIBUTE"),
            CONSTANT("CONSTANT"),
            RANDOM("RANDOM"),
            COUNTER("COUNTER");

            private final String m_xml;

            /**
             * Stores the text returned by toXml.
             */
            SegmentType(String xml)
            {
                m_xml = xml;
            }

            /**
             * Gives the text written into the type attribute.
             */
            @Override
            public String toXml()
            {
                return m_xml;
            }

            /**
             * An instance method, so any constant can be used to look up another by its XML text;
             * the lookup is done by XMLEnumImpl.
             */
            @Override
            public SegmentType fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            /**
             * values() returns a new array on each call, so callers cannot change the enum's own
             * constants through it.
             */
            @Override
            public SegmentType[] enumValues()
            {
                return values();
            }
        }
    }
}
