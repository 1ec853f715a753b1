package internal.osp.oidp.service.authentication.card.schema;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOBaseNamedValues;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.servlet.http.HttpServletRequest;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class representing an authentication card.
 *
 */
public class SCHAuthCard extends CFGOBaseNamedValues
{
    /**
     * Returns a factory capable of creating {@link SCHAuthCard} instances.
     *
     * @return factory capable of creating {@link SCHAuthCard} instances
     */
    public static XMLBaseFactory<SCHAuthCard> getFactory()
    {
        return new XMLBaseFactoryImpl<SCHAuthCard>(CFGOConstants.CFGO_NS, TAG_NAME)
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public SCHAuthCard newInstance(Element element)
            {
                return new SCHAuthCard(element);
            }
        };
    }

    private static final String TAG_NAME = "AuthenticationCard";

    private static final String ATTR_PROTOCOL = "protocol";
    private static final String ATTR_USE = "use";
    private static final String ATTR_LOGIN_URL = "loginURL";
    private static final String ATTR_END_POINT_URL = "endPointURL";
    private static final String ATTR_END_POINT_TYPES = "endPointTypes";
    private static final String ATTR_USER_AGENT_TYPES = "userAgentTypes";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_AUTH_REQUIRED = "authRequired";
    private static final String ATTR_ENTITY_ID = "entityId";

    private String m_protocol;
    private String m_use;
    private String m_loginUrl;
    private String m_endpointUrl;
    private final Collection<String> m_endPointTypes = new ArrayList<String>();
    private final Collection<String> m_userAgentTypes = new ArrayList<String>();

    private boolean m_authRequired = true;
    private String m_name;
    private String m_description;
    private String m_entityId;

    private final Collection<SCHAuthCardIcon> m_icons = new ArrayList<SCHAuthCardIcon>();

    /**
     * Class constructor.
     *
     * @param id identifier
     * @param displayName display name
     */
    public SCHAuthCard(String id,
                       String displayName)
    {
        super(id, displayName, TAG_NAME);

        setNamedValues(new ConfigNamedValues(CFGOConstants.CFGO_NS));
    }

    /**
     * Class constructor.
     *
     * @param request servlet request
     * @param provider identity provider
     * @param locale locale
     * @param authCard authentication card instance
     */
    public SCHAuthCard(HttpServletRequest request,
                       NIDPAuthenticationService provider,
                       Locale locale,
                       AuthenticationCard authCard)
    {
        this(request, provider, locale, authCard.getConfigurationAuthCard(), authCard);
    }

    /**
     * Class constructor.
     *
     * @param request servlet request
     * @param provider identity provider
     * @param locale locale
     * @param authCard authentication card instance
     */
    public SCHAuthCard(HttpServletRequest request,
                       NIDPAuthenticationService provider,
                       Locale locale,
                       CFGAuthCard authCard)
    {
        this(request, provider, locale, authCard, null);
    }

    /**
     * Private class constructor.
     *
     * @param request servlet request
     * @param provider identity provider
     * @param locale locale
     * @param authCard authentication card instance
     * @param otherAuthCard other authentication card instance
     */
    private SCHAuthCard(HttpServletRequest request,
                        NIDPAuthenticationService provider,
                        Locale locale,
                        CFGAuthCard authCard,
                        AuthenticationCard otherAuthCard)
    {
        // Chaining to the (id, displayName) constructor installs an empty named-value set first,
        // so the card is complete even before the configured named values are copied in near the
        // end.
        this(authCard.getId(), authCard.getDisplayName());
        setEndpointUrl(authCard.getEndpointUrl());
        setEndpointTypes(authCard.getEndpointTypes());
        setUserAgentTypes(authCard.getUserAgentTypes());

        // Name and description are only set when a reference id is defined; otherwise they stay
        // null rather than being looked up with an empty key.
        if (StringUtil.isDefined(authCard.getNameRefId()))
            setName(ResourceManager.getInstance().getString(provider, authCard.getNameRefId(), locale));

        if (StringUtil.isDefined(authCard.getDescriptionRefId()))
            setDescription(ResourceManager.getInstance().getString(provider, authCard.getDescriptionRefId(), locale));

        // The base URL is read from the thread-local request context, so this constructor must run
        // on a thread serving a request.
        UriConstructor request_uri_constructor = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(27);

        // A LinkedHashSet keeps insertion order and drops duplicates, so the card's own image set
        // comes first and a reference id listed twice yields its icons only once.
        Collection<String> image_set_ref_ids = new LinkedHashSet<String>();

        // When built from a live AuthenticationCard, its own image set takes precedence over the
        // configured ones; the CFGAuthCard-only constructor passes null and skips this.
        if (otherAuthCard != null && StringUtil.isDefined(otherAuthCard.getImageSetRefId()))
            image_set_ref_ids.add(otherAuthCard.getImageSetRefId());

        image_set_ref_ids.addAll(authCard.getImageSetRefIds());

        // Icons come either from image sets or from the card itself, never both; the fallback
        // branch runs only when no image set reference id exists at all.
        if (!CollectionUtil.isEmpty(image_set_ref_ids))
        {
            for (String image_set_ref_id : image_set_ref_ids)
            {
                ImageSet image_set = OSPImagePool.getInstance().getImageSet(provider.getTenant().getId(), provider.getId(), image_set_ref_id);

                // An image set id that the pool cannot resolve is skipped silently, so a stale
                // reference gives no icons instead of failing the card.
                if (null != image_set)
                {
                    for (Image image : image_set.getImages().values())
                    {
                        // One image may cover several locales, so it produces one icon per parsed
                        // locale, each with a URL for that locale; an image covering two locales
                        // adds two icons.
                        for (String image_locale : Image.parseLocales(image.getLocale()))
                        {
                            SCHAuthCardIcon icon = new SCHAuthCardIcon();

                            icon.setDisplayName(image.getAltText());
                            icon.setLocale(image_locale);
                            icon.setMediaType(image.getMediaType());
                            // Every icon takes the image set's height and width, not the
                            // individual image's size.
                            icon.setHeight(image_set.getHeight());
                            icon.setWidth(image_set.getWidth());
                            icon.setIconUrl(OSPImagePool.getInstance().getImageUrl(request_uri_constructor, provider.getTenant().getId(), provider.getId(), image_set_ref_id, new Locale(image_locale)));

                            m_icons.add(icon);
                        }
                    }
                }
            }
        }
        else if (otherAuthCard != null)
        {
            // No image sets configured, so the icon is taken from the authentication card itself.

            SCHAuthCardIcon old_icon = new SCHAuthCardIcon();

            // No locale is set on this fallback icon, so trimToLocale keeps it for any locale.
            old_icon.setDisplayName(otherAuthCard.getImageLabel(request));

            // The card's image is scaled to fit within 1024 by 1024, and the bounded size is
            // recorded; a 2048 by 1024 image would be reported as 1024 by 512 if scaled
            // proportionally.
            Dimension image_bounded_dimensions = otherAuthCard.getImageBoundedDimensions(OSPRequestContext.getThreadLocal().getLocale(), 1024, 1024);

            old_icon.setHeight(image_bounded_dimensions.height);
            old_icon.setWidth(image_bounded_dimensions.width);
            old_icon.setIconUrl(otherAuthCard.getImageURL(request, request_uri_constructor));

            old_icon.setMediaType(otherAuthCard.getImageMediaType());

            m_icons.add(old_icon);
        }

        // This replaces the empty named-value set installed by the chained constructor;
        // setNamedValues copies each value, so later changes to the configuration card's values do
        // not show through.
        setNamedValues(authCard.getNamedValues());

        // The entity id is only filled for provider cards, taken from the trusted provider's id.
        if (otherAuthCard instanceof ProviderAuthenticationCard)
            setEntityId(((ProviderAuthenticationCard)otherAuthCard).getTrustedProvider().getProviderID());
    }

    /**
     * Private class constructor.
     *
     * @param element element
     */
    private SCHAuthCard(Element element)
    {
        super (element);

        // Named values are reset to an empty set because only the attributes below are read from
        // the element.
        setNamedValues(new ConfigNamedValues(CFGOConstants.CFGO_NS));
        setLoginUrl(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOGIN_URL));
        setEndpointUrl(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_END_POINT_URL));
        setProtocol(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROTOCOL));
        setUse(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USE));
        // A missing authRequired attribute means true, the same as the field's initial value.
        setAuthRequired(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_AUTH_REQUIRED, true));
        setName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME));
        setDescription(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DESCRIPTION));
        setEntityId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENTITY_ID));

        String end_point_types = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_END_POINT_TYPES);

        // List attributes are only parsed when present; absent or empty attributes leave the lists
        // empty.
        if (StringUtil.isDefined(end_point_types))
        {
            Collection<? extends String> types = StringUtil.fromSingleString(end_point_types, ",");

            setEndpointTypes(types);
        }

        String user_agent_types = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_AGENT_TYPES);

        if (StringUtil.isDefined(user_agent_types))
        {
            Collection<? extends String> types = StringUtil.fromSingleString(user_agent_types, ",");

            setUserAgentTypes(types);
        }

        // Child Icon elements are parsed with the icon factory and replace any icons held so far.
        setIcons(newCollection(element, SCHAuthCardIcon.getFactory()));
    }

    /**
     * Returns the protocol.
     *
     * @return protocol or null if none
     */
    public String getProtocol()
    {
        return m_protocol;
    }

    /**
     * Sets the protocol.
     *
     * @param protocol protocol or null if none
     */
    public void setProtocol(String protocol)
    {
        m_protocol = protocol;
    }

    /**
     * Returns the use.
     *
     * @return use string
     */
    public String getUse()
    {
        return m_use;
    }

    /**
     * Sets the use.
     *
     * @param use use string
     */
    public void setUse(String use)
    {
        m_use = use;
    }

    /**
     * Sets the name of the card.
     *
     * @param name name
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Returns the name of the card.
     *
     * @return name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the description of the card.
     *
     * @param description description
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * Returns the description of the card.
     *
     * @return description
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Returns the entity ID.
     *
     * @return entity ID
     */
    public String getEntityId()
    {
        return m_entityId;
    }

    /**
     * Sets the entity ID.
     *
     * @param entityId entity ID
     */
    public void setEntityId(String entityId)
    {
        // Passed through StringUtil.notEmpty, so an empty entity id is stored in normalized form;
        // equals and hashCode then compare the normalized value.
        m_entityId = StringUtil.notEmpty(entityId);
    }

    /**
     * Returns the login URL.
     *
     * @return login URL or null if none
     */
    public String getLoginUrl()
    {
        return m_loginUrl;
    }

    /**
     * Sets the login URL.
     *
     * @param loginUrl login URL or null if none
     */
    public void setLoginUrl(String loginUrl)
    {
        m_loginUrl = loginUrl;
    }

    /**
     * Returns the endpoint URL.
     *
     * @return endpoint URL or null
     */
    public String getEndpointUrl()
    {
        return m_endpointUrl;
    }

    /**
     * Sets the endpoint URL.
     *
     * @param endpointUrl endpoint URL or null
     */
    public void setEndpointUrl(String endpointUrl)
    {
        m_endpointUrl = endpointUrl;
    }

    /**
     * Returns the collection of endpoint types.
     *
     * @return collection of endpoint types
     */
    public Collection<? extends String> getEndpointTypes()
    {
        // Callers get a read-only view of the live list, so it changes when setEndpointTypes is
        // called later.
        return Collections.unmodifiableCollection(m_endPointTypes);
    }

    /**
     * Sets the collection of endpoint types.
     *
     * @param endpointTypes collection of endpoint types
     */
    public void setEndpointTypes(Collection<? extends String> endpointTypes)
    {
        // The setters copy into the internal list, so the caller's collection is not kept and
        // later changes to it have no effect here.
        CollectionUtil.copy(m_endPointTypes, endpointTypes);
    }

    /**
     * Returns the collection of user agent types.
     *
     * @return collection of user agent types
     */
    public Collection<? extends String> getUserAgentTypes()
    {
        return Collections.unmodifiableCollection(m_userAgentTypes);
    }

    /**
     * Sets the collection of user agent types.
     *
     * @param userAgentTypes collection of user agent types
     */
    public void setUserAgentTypes(Collection<? extends String> userAgentTypes)
    {
        CollectionUtil.copy(m_userAgentTypes, userAgentTypes);
    }

    /**
     * Returns the collection of authentication card icons.
     *
     * @return collection of authentication card icons
     */
    public Collection<? extends SCHAuthCardIcon> getIcons()
    {
        return Collections.unmodifiableCollection(m_icons);
    }

    /**
     * Sets the collection of authentication card icons.
     *
     * @param icons collection of authentication card icons
     */
    public void setIcons(Collection<? extends SCHAuthCardIcon> icons)
    {
        // Copies into the owned list; getIcons returns a read-only view and the only way to change
        // icons is through this method.
        CollectionUtil.copy(m_icons, icons);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void setNamedValues(ConfigNamedValues namedValues)
    {
        // Copies the supplied named values instead of keeping the caller's instance.

        ConfigNamedValues cloned_named_values = new ConfigNamedValues(CFGOConstants.CFGO_NS);

        // A null argument leaves the card with an empty named-value set rather than null.
        if (null != namedValues)
        {
            for (ConfigNamedValue named_value : namedValues.getNamedValues())
                cloned_named_values.add(new ConfigNamedValue(CFGOConstants.CFGO_NS, named_value));
        }

        // Set the cloned named values...

        super.setNamedValues(cloned_named_values);
    }

    /**
     * Returns the flag indicating whether authentication is required for this card.
     *
     * @return true if this card requires authentication, false if not
     */
    public boolean getAuthRequired()
    {
        return m_authRequired;
    }

    /**
     * Sets the flag indicating whether authentication is required for this card.
     *
     * @param authRequired true if this card requires authentication and false if not
     */
    public void setAuthRequired(boolean authRequired)
    {
        m_authRequired = authRequired;
    }

    /**
     * Trims the card content to the specified locale.
     *
     * @param locale locale
     */
    public void trimToLocale(String locale)
    {
        // Keeps the icons whose locale matches exactly, is the wildcard "*" or is not set; matching
        // is exact string comparison, so "en" does not match "en_US".
        Collection<SCHAuthCardIcon> icons = new ArrayList<SCHAuthCardIcon>();

        for (SCHAuthCardIcon icon : getIcons())
        {
            // An icon without a locale applies to every locale.
            if (null == icon.getLocale() || icon.getLocale().equals(locale) || icon.getLocale().equals("*"))
                icons.add(icon);
        }

        setIcons(icons);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Element createElement(Document doc)
    {
        Element element = super.createElement(doc);

        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROTOCOL, getProtocol());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE, getUse());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOGIN_URL, getLoginUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_END_POINT_URL, getEndpointUrl());
        // The lists are written as comma-joined strings and split on commas when read back, so a
        // type holding a comma will not survive a round trip.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_END_POINT_TYPES, StringUtil.toSingleString(getEndpointTypes(), ","));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_AGENT_TYPES, StringUtil.toSingleString(getUserAgentTypes(), ","));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DESCRIPTION, getDescription());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_REQUIRED, getAuthRequired());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENTITY_ID, getEntityId());

        append(element, getIcons());

        return element;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createJson(JSONHandler json)
        throws IOException
    {
        super.createJson(json);

        JSONUtils.value(json, ATTR_AUTH_REQUIRED, getAuthRequired());
        JSONUtils.value(json, ATTR_PROTOCOL, getProtocol());
        JSONUtils.value(json, ATTR_ENTITY_ID, getEntityId());
        JSONUtils.value(json, ATTR_USE, getUse());
        JSONUtils.value(json, ATTR_NAME, getName());
        JSONUtils.value(json, ATTR_DESCRIPTION, getDescription());
        JSONUtils.value(json, ATTR_LOGIN_URL, getLoginUrl());
        JSONUtils.value(json, ATTR_END_POINT_URL, getEndpointUrl());
        JSONUtils.stringValues(json, ATTR_END_POINT_TYPES, getEndpointTypes());
        JSONUtils.stringValues(json, ATTR_USER_AGENT_TYPES, getUserAgentTypes());
        JSONUtils.jsonValues(json, SCHAuthCardIcon.getFactory().getLocalName(), getIcons());
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;

        // The super.equals check comes first so the id and display name from the base class also
        // take part; the lists compare ignoring order, matching hashIgnoreOrder in hashCode.
        if (!super.equals(object) || !(object instanceof SCHAuthCard))
            return false;

        SCHAuthCard other = (SCHAuthCard)object;

        return (StringUtil.areReferencesEqual(getProtocol(), other.getProtocol()) &&
                StringUtil.areReferencesEqual(getUse(), other.getUse()) &&
                StringUtil.areReferencesEqual(getLoginUrl(), other.getLoginUrl()) &&
                StringUtil.areReferencesEqual(getEndpointUrl(), other.getEndpointUrl()) &&
                StringUtil.areReferencesEqual(getName(), other.getName()) &&
                StringUtil.areReferencesEqual(getDescription(), other.getDescription()) &&
                StringUtil.areReferencesEqual(getEntityId(), other.getEntityId()) &&
                getAuthRequired() == other.getAuthRequired() &&
                CollectionUtil.equalsIgnoreOrder(getEndpointTypes(), other.getEndpointTypes()) &&
                CollectionUtil.equalsIgnoreOrder(getUserAgentTypes(), other.getUserAgentTypes()) &&
                CollectionUtil.equalsIgnoreOrder(getIcons(), other.getIcons()));
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int hashCode()
    {
        int hash = super.hashCode();

        hash = HashCodeUtil.hash(hash, getProtocol());
        hash = HashCodeUtil.hash(hash, getUse());
        hash = HashCodeUtil.hash(hash, getLoginUrl());
        hash = HashCodeUtil.hash(hash, getEndpointUrl());
        hash = HashCodeUtil.hash(hash, getName());
        hash = HashCodeUtil.hash(hash, getDescription());
        hash = HashCodeUtil.hash(hash, getEntityId());
        hash = HashCodeUtil.hash(hash, getAuthRequired());

        // The collections are hashed ignoring order to stay consistent with equalsIgnoreOrder in
        // equals.
        hash = HashCodeUtil.hashIgnoreOrder(hash, getEndpointTypes());
        hash = HashCodeUtil.hashIgnoreOrder(hash, getUserAgentTypes());
        hash = HashCodeUtil.hashIgnoreOrder(hash, getIcons());

        return hash;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public StringBuilder buildString(StringBuilder result,
                                     int indent)
    {
        result = super.buildString(result, indent);

        StringUtil.toString(result, "Authentication required", Boolean.valueOf(getAuthRequired()), indent + 1);
        StringUtil.toString(result, "Protocol", getProtocol(), indent + 1);
        StringUtil.toString(result, "Use", getUse(), indent + 1);
        StringUtil.toString(result, "Login URL", getLoginUrl(), indent + 1);
        StringUtil.toString(result, "Endpoint URL", getEndpointUrl(), indent + 1);
        StringUtil.toString(result, "Endpoint types", getEndpointTypes(), indent + 1);
        StringUtil.toString(result, "User agent types", getUserAgentTypes(), indent + 1);
        StringUtil.toString(result, "Name", getName(), indent + 1);
        StringUtil.toString(result, "Description", getDescription(), indent + 1);
        StringUtil.toString(result, "Entity identifier", getEntityId(), indent + 1);
        StringUtil.toString(result, getIcons(), indent + 1);

        return result;
    }
}   // End class SCHAuthCard

// End of file.
