/*
 * Abstract base for a login card. It ties a card configuration to the authentication service, and
 * subclasses supply the protocol, login URL, authentication check and use. Image, image URL, file
 * path, label and alt text are looked up in the shared image pool by tenant id, service id and
 * image set id, mostly with the locale of the thread-local request context. The card id comes from
 * configuration unless a generated number has been assigned. Labels fall back to a localized
 * resource or the display name when the pool gives none.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImagePool;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AuthenticationCard implements HasBuildString, HasId, HasLoggableName, HasL10NName {

    public static final int    OPTIMAL_AUTHENTICATION_CARD_HEIGHT = 86;
    public static final int    OPTIMAL_AUTHENTICATION_CARD_WIDTH  = 113;

    /**
     * Returned by getUserAgentTypes when the configuration lists no user agent types.
     */
    private static final Collection<? extends String> DEFAULT_USER_AGENT_TYPES  = CollectionUtil.<String> finalCollection("desktop~browser");
    /**
     * Static, so every card draws from one counter and generated ids differ across instances; the
     * first generated id is "1".
     */
    private static final AtomicInteger                g_cardCount               = new AtomicInteger(0);

    private final CFGAuthCard          m_cfgAuthCard;
    private final String               m_nameResourceId;
    private final NIDPAuthenticationService     m_Service;
    /**
     * Once set, getId returns it instead of the configured id.
     */
    private String                     m_generatedAuthCardId             = null;
    private boolean                    m_showCard;
    private String                     m_imageSetRefId;

    public static final String
    USE_LOCAL_LOGIN       = "LocalLogin",
    USE_SP_LOGIN          = "IDPInitiatedLoginToSP",
    USE_IDP_LOGIN         = "IDPInitiatedLoginToIDP";

    protected AuthenticationCard(NIDPAuthenticationService service, CFGAuthCard configurationAuthCard, HasL10NName nameResourceId) {
        // A null holder passes a null resource id on.
        this(service, configurationAuthCard, null == nameResourceId ? null : nameResourceId.getNameResourceId());
    }

    protected AuthenticationCard(NIDPAuthenticationService service, CFGAuthCard configurationAuthCard, String nameResourceId) {

        m_Service = service;
        m_cfgAuthCard = configurationAuthCard;
        m_nameResourceId = StringUtil.notEmpty(nameResourceId);
        m_showCard = false;

    }

    /**
     * Copy constructor: builds a new CFGAuthCard from the source's configuration instead of
     * reusing its reference, and carries over the service, generated id, name resource id, image
     * set id and show flag.
     */
    protected AuthenticationCard(AuthenticationCard source) {

        m_Service = source.getService();
        if (null != source.getConfigurationAuthCard()) {
            m_cfgAuthCard = new CFGAuthCard(source.getConfigurationAuthCard());
        } else {
            m_cfgAuthCard = null;
        }
        m_generatedAuthCardId = source.m_generatedAuthCardId;
        m_nameResourceId = source.getNameResourceId();
        m_imageSetRefId = source.m_imageSetRefId;
        setLoginCard(source.showCardByDefault());

    }

    public abstract CFGOHTTPInterface getProviderInterface();

    /**
     * The login URL for this card to connect to the source.
     * 
     * @param sessionData
     */
    public abstract String getLoginUrl(NIDPSessionData sessionData);

    /**
     * Determines if this card authenticates with the source.
     * 
     * @param nidpSession
     */
    public abstract boolean isAuthenticated(NIDPSession nidpSession);

    public abstract String getProtocolId();

    public abstract String getUse();

    protected NIDPAuthenticationService getService() {
        return (m_Service);
    }

    public CFGAuthCard getConfigurationAuthCard() {
        return (m_cfgAuthCard);
    }

    public boolean showCardByDefault() {
        return (m_showCard);
    }

    public void setLoginCard(boolean loginCard) {
        m_showCard = loginCard;
    }

    /**
     * Assigns a new number when there is neither a generated id nor a configuration, or when the
     * current id is undefined. Example: configured id empty, counter at 4, so the call stores "5";
     * later calls find "5" defined and keep it.
     */
    public String getIdWithGenerate() {

        if ((null == m_generatedAuthCardId && null == getConfigurationAuthCard()) || !StringUtil.isDefined(getId())) {
            m_generatedAuthCardId = Integer.toString(g_cardCount.incrementAndGet());
        }
        return (getId());

    }

    @Override
    public String getId() {
        // A generated id takes precedence over the configured id.
        return (null != m_generatedAuthCardId ? m_generatedAuthCardId : getConfigurationAuthCard().getId());
    }

    @Override
    public String getDisplayName() {
        return (null == getConfigurationAuthCard() ? "not-specified" : getConfigurationAuthCard().getDisplayName());
    }

    @Override
    public String getNameResourceId() {
        return m_nameResourceId;
    }

    @Override
    public String getLoggableName() {
        return (StringUtil.buildLoggableName(getConfigurationAuthCard()));
    }

    /**
     * An explicitly set image set id wins over the first configured one.
     */
    public String getImageSetRefId() {
        if (StringUtil.isDefined(m_imageSetRefId)) {
            return (m_imageSetRefId);
        }
        return (CollectionUtil.getFirst(getConfigurationAuthCard().getImageSetRefIds()));
    }

    public void setImageSetRefId(String imageSetRefId) {
        m_imageSetRefId = StringUtil.notEmpty(imageSetRefId);
    }

    public String getEndpointUrl() {
        return m_cfgAuthCard.getEndpointUrl();
    }

    public Collection<? extends String> getEndPointTypes() {
        return m_cfgAuthCard.getEndpointTypes();
    }

    /**
     * Falls back to the default single type when the configuration lists none.
     */
    public Collection<? extends String> getUserAgentTypes() {
        return CollectionUtil.isEmpty(m_cfgAuthCard.getUserAgentTypes()) ? DEFAULT_USER_AGENT_TYPES : m_cfgAuthCard.getUserAgentTypes();
    }

    public boolean getAuthRequired() {
        return m_cfgAuthCard.getAuthRequired();
    }

    /**
     * The base card is never introducable; subclasses can override.
     */
    public boolean isIntroducable(NIDPSession idpSession) {
        return false;
    }

    public Image getImage(Locale locale) {
        return (OSPImagePool.getInstance().getImage(m_Service.getTenant().getId(), m_Service.getId(), getImageSetRefId(), locale));
    }

    /**
     * A null URL from the pool becomes an empty string; the locale comes from the thread-local
     * request context.
     */
    public String getImageURL(HttpServletRequest request, UriConstructor imageUrl) {

        String url = OSPImagePool.getInstance().getImageUrl(imageUrl, m_Service.getTenant().getId(), m_Service.getId(), getImageSetRefId(), OSPRequestContext.getThreadLocal().getLocale());

        if (null == url) {
            url = "";
        }

        return (url);

    }

    /**
     * Uses the request's context path as the base for the image URL.
     */
    public String getImageURL(HttpServletRequest request) {
        return getImageURL(request, new GenericURI(request.getContextPath()));
    }

    /**
     * A null path becomes an empty string.
     */
    public String getImageFilePath(Locale locale) {

        String filePath = OSPImagePool.getInstance().getImageFilePath(m_Service.getTenant().getId(), m_Service.getId(), getImageSetRefId(), locale);

        if (null == filePath) {
            filePath = "";
        }

        return (filePath);

    }

    public Dimension getImageBoundedDimensions(Locale locale, int minWidth, int minHeight) {
        return OSPImagePool.getInstance().getImageBoundedDimensions(getService().getTenant().getId(), getService().getId(), getImageSetRefId(), locale, minWidth, minHeight);
    }

    /**
     * Replaces text only when it is missing or is the pool's image-not-available label. A name
     * resource id takes priority, with locale from the thread context, else the request, else
     * null; its text is used only if defined. Otherwise the display name is used only for the
     * default image set or the not-available label. Example: null text, no resource id, custom
     * image set gives null unchanged.
     */
    protected String adjustText(String inText, HttpServletRequest request) {

        String text = inText;
        if (ImagePool.isImageNotAvailableLabel(text) || !StringUtil.isDefined(text)) {
            if (StringUtil.isDefined(getNameResourceId())) {
                Locale locale = (OSPRequestContext.getThreadLocal() != null ? OSPRequestContext.getThreadLocal().getLocale() : request != null ? request.getLocale() : null);
                String resourceText = ResourceManager.getInstance().getString(getService(), getNameResourceId(), locale);
                if (StringUtil.isDefined(resourceText)) {
                    text = resourceText;
                }
            } else if (StringUtil.isDefined(getDisplayName())) {
                if (getService().getConfigurationManager().isDefaultImageSet(getImageSetRefId()) ||
                        ImagePool.isImageNotAvailableLabel(text)) {
                    text = getDisplayName();
                }
            }
        }
        return text;
    }

    /**
     * The label from the pool goes through adjustText, so a missing label can become resource text
     * or the display name.
     */
    public String getImageLabel(HttpServletRequest request) {
        String imageLabel = OSPImagePool.getInstance().getImageLabel(getService().getTenant().getId(), getService().getId(), getImageSetRefId(), OSPRequestContext.getThreadLocal().getLocale());
        return adjustText(imageLabel, request);
    }

    public String getImageAltText(HttpServletRequest request) {
        String altText = OSPImagePool.getInstance().getImageAltText(getService().getTenant().getId(), getService().getId(), getImageSetRefId(), OSPRequestContext.getThreadLocal().getLocale());
        return adjustText(altText, request);
    }

    /**
     * Null when the pool has no image for the current locale.
     */
    public MediaType getImageMediaType() {

        Image image = OSPImagePool.getInstance().getImage(getService().getTenant().getId(), getService().getId(), getImageSetRefId(), OSPRequestContext.getThreadLocal().getLocale());
        return (image == null ? null : image.getMediaType());

    }

    public boolean hasImage() {
        // False when no image set is set or configured, because getImageSetRefId then gives null.
        return (null != getImageSetRefId() && 0 != getImageSetRefId().length());
    }

    /**
     * Makes sure an id exists before it is used as the card parameter.
     */
    protected String getCardParameter() {
        return (getIdWithGenerate());
    }

    protected UriConstructor getBaseUrl() {
        return (OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595));
    }

    /**
     * Compares the other card's id, which may be generated by this call, with this card's
     * configured id, not with its own getId.
     */
    public boolean isSameCard(AuthenticationCard card) {
        if (card == null) {
            return false;
        }
        return card.getIdWithGenerate().equals(m_cfgAuthCard.getId());
    }

    /**
     * The string is the resource key; the locale comes from the thread-local context.
     */
    protected String getJSPResource(HttpServletRequest request, String string) {
        return ResourceManager.getInstance().getString(m_Service, string, OSPRequestContext.getThreadLocal().getLocale());
    }

    /**
     * Final, so subclasses change the output only through buildString.
     */
    @Override
    public final String toString() {
        return (toString(0));
    }

    public final String toString(int indentLevel) {
        return (buildString(new StringBuilder(128), indentLevel).toString());
    }

    /**
     * Writes the simple class name, then the configuration one level deeper.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {

        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        StringUtil.toString(builder, getConfigurationAuthCard(), (indentLevel + 1));
        return (builder);
    }

}
