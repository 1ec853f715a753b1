package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.HtmlUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.oidp.configuration.auth.CFGCaptcha;
import internal.osp.oidp.configuration.xml.schema.CFGUIBranding;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The purpose of this class is to centralize logic for determining what branding to use and how to use it.
 */
public class UIBranding implements HasToXmlStream, HasToJson
{
  @SuppressWarnings("deprecation")
  OIDPEndUserResDesc endUserResDesc;

  /** Name of the {@link HttpServletRequest} parameter that may be used to override the login product name value. */
  public static final String PARAMETER_LOGIN_PRODUCT_NAME = "uib.lpn";

  /** Name of the {@link HttpServletRequest} parameter that may be used to override the login product image value. */
  public static final String PARAMETER_LOGIN_PRODUCT_IMAGE = "uib.lpi";

  /** Name of the property holding an additional custom CSS href. */
  private static final String PROP_CUSTOM_CSS_HREF = "com.netiq.osp.custom-css-href";

  /** A tag replaced by the year. */
  private static final String TAG_YEAR = "[year]";

  /** String tags allowed. */
  private static final String[] ALLOWED_TAGS = {"[tm]", "[reg]", "[amp]", "[br]", "[plus]", "[nbsp]", "[apos]", "[copy]", TAG_YEAR};

  /** HTML replacements for the {@link #ALLOWED_TAGS}. */
  private static final String[] REPLACEMENT_HTML = {
      "<span class=\"trade\">&trade;</span>",
      "<span class=\"reg\">&reg;</span>",
      "&amp;",
      "<br/>",
      "+",
      "&nbsp;",
      "&apos;",
      "&copy;",
      TAG_YEAR // to be replaced later
  };

  /** Legal CSS align attribute values. */
  private static final String[] ALIGN_VALUES = {"left", "right", "center", "justify", "top", "middle", "bottom", "sub", "super", "baseline"};

  /** Delimiter for lists of values. */
  private static final String DELIMITER = ",";

  private static final String BLACK = "#000000";

  private static final String COPYRIGHT_NOTICE_DEFAULT = "[copy] [year] Example[nbsp]Corp";

  /**
   * This membership decides which leading entries of a page's CSS list stay ahead of page-specific
   * CSS in getCss. The login default lists the same three names in the same order.
   */
  private static final Collection<? extends String> STANDARD_CSS = CollectionUtil.finalCollection(new String[]{"reset.css", "uistyles.css", "uistyles_loginselect.css"});
  private static final String LOGIN_CSS_DEFAULT = "reset.css,uistyles.css,uistyles_loginselect.css";
  private static final String LOGIN_PRODUCT_NAME_DEFAULT = "Example[nbsp]Corp[nbsp]Portal";
  private static final String LOGIN_PRODUCT_IMAGE_DEFAULT = null;
  private static final String LOGIN_BROWSER_TITLE_DEFAULT = "Example Corp Portal";
  
  private static final String AUTH_CSS_DEFAULT = "reset.css,uistyles.css";
  private static final String AUTH_PRODUCT_NAME_DEFAULT = "Example[nbsp]Corp[nbsp]Portal";
  private static final String AUTH_PRODUCT_IMAGE_DEFAULT = null;
  private static final String AUTH_BROWSER_TITLE_DEFAULT = "Example Corp Portal";
  
  private static final String COMMON_FAVICON_IMAGE_DEFAULT = "favicon.ico";

  /**
   * This is the tenant part of the cache key for instances built without a tenant.
   */
  private static final String ID_NO_TENANT = "{$notenant$}";
  
  /**
   * This cache is guarded by synchronizing on the map itself. Entries stay until clearTenantCache
   * removes them, so the map holds at most one instance per tenant and locale pair that has been
   * seen.
   */
  private static final Map<InstanceKey,UIBranding> CACHE = new HashMap<>();

  private final OSPTenant m_tenant;
  private final IResourceKeyResolver m_resourceResolver;
  private final Locale m_locale;
  private final boolean m_injectBranding;
  private final String m_serverVersion;
  private final String[] m_replacementHtml;

  private final Collection<? extends String> m_loginCss;
  @Deprecated
  private final int m_loginMinHeightCustomizableSpace;

  @Deprecated
  private final Boolean m_loginDisplayBannerBackground;
  @Deprecated
  private final Boolean m_loginDisplayProductName;

  private final String m_strLoginProductName;
  private final String m_strLoginProductImage;
  @Deprecated
  private final int m_loginProductImageWidth;
  @Deprecated
  private final int m_loginProductImageHeight;
  @Deprecated
  private final String m_strLoginProductImageAlign;
  @Deprecated
  private final String m_strLoginProductNameAlign;
  @Deprecated
  private final String m_strLoginProductVersionAlign;
  @Deprecated
  private final String m_strLoginProductNameTextColor;
  @Deprecated
  private final String m_strLoginProductVersionTextColor;
  @Deprecated
  private final Boolean m_bLoginHideHeader;
  @Deprecated
  private final Boolean m_bLoginHideFooter;
  @Deprecated
  private final String m_strLoginLoginButtonBkgdColor;
  @Deprecated
  private final String m_strLoginLoginButtonBkgdColorActive;
  @Deprecated
  private final String m_strLoginLoginButtonBkgdColorHover;
  @Deprecated
  private final String m_strLoginLoginButtonBorderColor;
  @Deprecated
  private final String m_strLoginLoginButtonBorderColorFocus;
  @Deprecated
  private final Boolean m_bLoginProductImageAndNameStackVertically;
  private final String m_strLoginBrowserTitle;
  
  private final Collection<? extends String> m_authCss;
  @Deprecated
  private final Boolean m_authDisplayBannerBackground;
  @Deprecated
  private final Boolean m_authDisplayProductName;

  private final String m_strAuthProductName;
  private final String m_strAuthProductImage;
  @Deprecated
  private final int m_authProductImageWidth;
  @Deprecated
  private final int m_authProductImageHeight;
  @Deprecated
  private final String m_strAuthProductImageAlign;
  @Deprecated
  private final String m_strAuthProductNameAlign;
  @Deprecated
  private final String m_strAuthProductNameTextColor;
  @Deprecated
  private final String m_strAuthUserNameTextColor;
  @Deprecated
  private final int m_authUserNameTextSize;
  private final String m_strAuthLogoutLinkTitle;
  @Deprecated
  private final Boolean m_bAuthProductImageAndNameStackVertically;
  private final String m_strAuthBrowserTitle;
  
  private final String m_strCommonVersion;
  @Deprecated
  private final String m_strCommonBkgdColorEntirePage;
  @Deprecated
  private final String m_strCommonBkgdColorOneCustomizableSpace;
  @Deprecated
  private final String m_strCommonBkgdColorTwoCustomizableSpace;
  @Deprecated
  private final String m_strCommonBkgdColorNonCustomizableSpace;

  private final String m_commonFavIconImage;
  private final String m_strProductVersion;

  @Deprecated
  private final String m_recaptchaTheme;
  @Deprecated
  private final String m_recaptcha2DataType;
  @Deprecated
  private final String m_recaptcha2DataSize;
  
  private final String m_copyrightNotice;
  
  public static UIBranding getInstance()
  {
    return getInstance(null);
  }

  /**
   * Obtain an instance associated with the OSP context.
   * @param locale The locale, or null to use the request locale.
   * @return An instance.
   */
  public static UIBranding getInstance(Locale locale)
  {
    final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

    // Without a request context or a tenant, the key uses ID_NO_TENANT. Passing that same ID to
    // clearTenantCache removes those entries.
    final String tenantId;
    if (requestContext != null && requestContext.tenantExists())
      tenantId = requestContext.getTenant().getId();
    else
      tenantId = ID_NO_TENANT;

    // A null locale means the request locale, or Locale.US when there is no request context, so
    // the cache key never carries a null locale from this path.
    if (locale == null)
    {
      if (requestContext != null)
        locale = requestContext.getLocale();
      else
        locale = Locale.US;
    }

    // Instances are cached per tenant ID and locale. They hold only resource-level values; every
    // request-level override is read from the thread-local request context on each getter call, so
    // one instance can serve many requests.
    final InstanceKey key = new InstanceKey(tenantId, locale);
    UIBranding instance;

    // Lookup and construction both happen under the CACHE lock. This guarantees one instance per
    // key, at the cost of making other callers wait while a new instance reads all of its
    // resources.
    synchronized(CACHE)
    {
      instance = CACHE.get(key);

      if (instance == null)
      {
        IResourceKeyResolver resourceResolver;

        // Resources resolve through the current service only when it is an IResourceKeyResolver.
        // Otherwise NullResourceResolver is used, and it resolves no key at all.
        if (requestContext != null && requestContext.getService() instanceof IResourceKeyResolver)
          resourceResolver = (IResourceKeyResolver)requestContext.getService();
        else
          resourceResolver = new NullResourceResolver();

        instance = new UIBranding(requestContext != null ? requestContext.getTenant() : null, resourceResolver, locale);
        CACHE.put(key, instance);
      }
    }

    return instance;
  }

  /**
   * Clear all cache for a tenant.
   * @param tenantId The tenant ID.
   */
  public static void clearTenantCache(String tenantId)
  {
    // Each pass takes a snapshot of the keys under the lock, filters it without holding the lock,
    // and then removes the matches under the lock. The lock is never held while scanning.
    boolean cleared;
    int maxIterations = 10;
    do
    {
      cleared = false;
      Collection<InstanceKey> keys = new ArrayList<>();

      synchronized(CACHE)
      {
        keys.addAll(CACHE.keySet());
      }

      Iterator<InstanceKey> it = keys.iterator();
      while (it.hasNext())
      {
        InstanceKey key = it.next();
        // Keys whose tenant ID differs are dropped from the snapshot, so what remains are the keys
        // to evict. A null tenantId matches no key and leaves the cache untouched.
        if (!key.getTenantId().equals(tenantId))
          it.remove();
      }

      if (!keys.isEmpty())
      {
        cleared = true;

        synchronized(CACHE)
        {
          for (InstanceKey key : keys)
            CACHE.remove(key);
        }
      }
    } while (cleared && maxIterations-- > 0);
  }

  /**
   * Apply the enabled named values of a CFGUIBranding override as request attributes.
   * @param override CFGUIBranding.
   */
  public static void applyOverride(CFGUIBranding override)
  {
    // A null override or a missing request context makes this a no-op. Each enabled named value
    // becomes a request attribute keyed by its end-user descriptor.
    if (override != null)
    {
      final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      if (requestContext != null)
      {
        HttpServletRequest request = requestContext.getRequest();

        for(ConfigNamedValue item : override.getNamedValues().getEnabledNamedValues())
        {
          request.setAttribute(OIDPEndUserResDesc.makeDescriptor(item.getName()), item.getValue());
        }
      }
    }
  }

  /**
   * Create an instance.
   */
  protected UIBranding(OSPTenant tenant, IResourceKeyResolver keyResolver, Locale locale)
  {
    m_tenant = tenant;
    m_resourceResolver = keyResolver;
    m_locale = locale;

    // A defined YEAR resource takes precedence over the clock. A blank or missing one falls back
    // to the current calendar year, which is fixed when the instance is built and not recomputed
    // afterwards.
    String year = getUnboundResourceValue(OIDPEndUserResDesc.YEAR, null);
    if (!StringUtil.isDefined(year))
      year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));

    // The shared REPLACEMENT_HTML array is copied so that putting the year into its TAG_YEAR slot
    // affects only this instance. Instances for different tenants or locales can resolve the year
    // differently and must not overwrite each other's replacement table.
    m_replacementHtml = Arrays.copyOf(REPLACEMENT_HTML, REPLACEMENT_HTML.length);
    for (int ii = 0; ii < m_replacementHtml.length; ii++)
    {
      if (TAG_YEAR.equals(m_replacementHtml[ii]))
      {
        m_replacementHtml[ii] = year;
        break;
      }
    }

    // Branding injection is resolved in order: resource value, then the tenant's own setting when
    // the resource is undefined and a tenant exists. Anything other than an explicit FALSE,
    // including UNDEFINED, turns injection on.
    TernaryValue injectBranding = TernaryValue.UNDEFINED.fromXml(getUnboundResourceValue(OIDPEndUserResDesc.BRANDING_INJECTION, null));
    if (injectBranding == TernaryValue.UNDEFINED && tenant != null)
      injectBranding = tenant.getBrandingInjection();
    m_injectBranding = (injectBranding != TernaryValue.FALSE);

    OSPContext context = OSPContext.getOSPContext();
    // The server version must be set before the common-version and product-version fields, which
    // use it as their default.
    m_serverVersion = context.getShortVersion();

    // login page UI parameters
    m_loginCss = getCssResourceValue(tenant, OIDPEndUserResDesc.LOGIN_PAGES_CSS, LOGIN_CSS_DEFAULT);
    m_loginDisplayBannerBackground = getBooleanResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_BANNER_BACKGROUND_DISPLAY, null);
    m_loginDisplayProductName = getBooleanResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_DISPLAY, null);
    // m_replacementHtml is already filled in at this point. Every getReplacementHtml call in this
    // constructor depends on the year having been placed above.
    m_strLoginProductName = getLimitedHTMLResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME, ALLOWED_TAGS, getReplacementHtml(), LOGIN_PRODUCT_NAME_DEFAULT);
    // The value -1 is the value kept for numeric settings when the resource is absent, non-numeric
    // or out of int range.
    m_loginMinHeightCustomizableSpace = getNumericBoundResourceValue(OIDPEndUserResDesc.LOGIN_MIN_HEIGHT_CUSTOMIZABLE_SPACE, -1);
    m_strLoginProductImage = getImageResourceValue(tenant, OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE, LOGIN_PRODUCT_IMAGE_DEFAULT);
    m_loginProductImageHeight = getNumericBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_HEIGHT, -1);
    m_loginProductImageWidth = getNumericBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_WIDTH, -1);
    m_strLoginProductImageAlign = getDiscreteBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_ALIGN, ALIGN_VALUES, null);
    m_strLoginProductNameAlign = getDiscreteBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_ALIGN, ALIGN_VALUES, null);
    m_strLoginProductVersionAlign = getDiscreteBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_VERSION_ALIGN, ALIGN_VALUES, null);
    m_strLoginProductNameTextColor = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_TEXT_COLOR, null);
    m_strLoginProductVersionTextColor = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_VERSION_TEXT_COLOR, null);
    m_bLoginHideHeader = getBooleanResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_HIDE_HEADER, null);
    m_bLoginHideFooter = getBooleanResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_HIDE_FOOTER, null);
    m_strLoginLoginButtonBkgdColor = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR, null);
    m_strLoginLoginButtonBkgdColorActive = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_ACTIVE, null);
    m_strLoginLoginButtonBkgdColorHover = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_HOVER, null);
    m_strLoginLoginButtonBorderColor = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR, null);
    m_strLoginLoginButtonBorderColorFocus = getColorBoundResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR_FOCUS, null);
    m_bLoginProductImageAndNameStackVertically = getBooleanResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY, null);
    m_strLoginBrowserTitle = getLimitedHTMLResourceValue(OIDPEndUserResDesc.LOGIN_PAGES_BROWSER_TITLE, ALLOWED_TAGS, getReplacementHtml(), LOGIN_BROWSER_TITLE_DEFAULT);

    // auth page UI parameters
    m_authCss = getCssResourceValue(tenant, OIDPEndUserResDesc.AUTH_PAGES_CSS, AUTH_CSS_DEFAULT);
    m_authDisplayBannerBackground = getBooleanResourceValue(OIDPEndUserResDesc.AUTH_PAGES_BANNER_BACKGROUND_DISPLAY, null);
    m_authDisplayProductName = getBooleanResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME_DISPLAY, null);
    m_strAuthProductName = getLimitedHTMLResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME, ALLOWED_TAGS, getReplacementHtml(), AUTH_PRODUCT_NAME_DEFAULT);
    m_strAuthProductImage = getImageResourceValue(tenant, OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE, AUTH_PRODUCT_IMAGE_DEFAULT);
    m_authProductImageHeight = getNumericBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_HEIGHT, -1);
    m_authProductImageWidth = getNumericBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_WIDTH, -1);
    m_strAuthProductImageAlign = getDiscreteBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_ALIGN, ALIGN_VALUES, null);
    m_strAuthProductNameAlign = getDiscreteBoundResourceValue(OIDPEndUserResDesc.AUTH_PRODUCT_NAME_ALIGN, ALIGN_VALUES, null);
    m_strAuthProductNameTextColor = getColorBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME_TEXT_COLOR, null);
    m_strAuthUserNameTextColor = getColorBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_USERNAME_TEXT_COLOR, null);
    m_authUserNameTextSize = getNumericBoundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_USER_NAME_TEXT_SIZE, -1);
    // The logout link title defaults to the LOGOUT_LINK resource text when no page-specific title
    // is configured.
    m_strAuthLogoutLinkTitle = getUnboundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_LOGOUT_LINK_TITLE, this.getResource(OIDPEndUserResDesc.LOGOUT_LINK));
    m_bAuthProductImageAndNameStackVertically = getBooleanResourceValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY, null);
    m_strAuthBrowserTitle = getUnboundResourceValue(OIDPEndUserResDesc.AUTH_PAGES_BROWSER_TITLE, AUTH_BROWSER_TITLE_DEFAULT);


    // common UI parameters
    m_strCommonVersion = getLimitedHTMLResourceValue(OIDPEndUserResDesc.COMMON_PRODUCT_VERSION, ALLOWED_TAGS, getReplacementHtml(), m_serverVersion);
    m_strCommonBkgdColorEntirePage = getColorBoundResourceValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_ENTIRE_PAGE, null);
    m_strCommonBkgdColorOneCustomizableSpace = getColorBoundResourceValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_ONE_CUSTOMIZABLE_SPACE, null);
    m_strCommonBkgdColorTwoCustomizableSpace = getColorBoundResourceValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_TWO_CUSTOMIZABLE_SPACE, null);
    m_strCommonBkgdColorNonCustomizableSpace = getColorBoundResourceValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_NONCUSTOMIZABLE_SPACE, null);

    m_commonFavIconImage = getImageResourceValue(tenant, OIDPEndUserResDesc.COMMON_FAVICON_IMAGE, COMMON_FAVICON_IMAGE_DEFAULT);
    // m_serverVersion is passed both as the message parameter and as the default.
    m_strProductVersion = getLimitedHTMLResourceValue(OIDPEndUserResDesc.PRODUCT_VERSION, ALLOWED_TAGS, getReplacementHtml(), m_serverVersion, m_serverVersion);

    // captcha UI parameters
    m_recaptchaTheme = getUnboundResourceValue(OIDPEndUserResDesc.RECAPTCHA_THEME, null);
    m_recaptcha2DataType = getUnboundResourceValue(OIDPEndUserResDesc.RECAPTCHA2_DATATYPE, null);
    m_recaptcha2DataSize = getUnboundResourceValue(OIDPEndUserResDesc.RECAPTCHA2_DATASIZE, null);
    
    // copyright notice UI parameter
    m_copyrightNotice = getLimitedHTMLResourceValue(OIDPEndUserResDesc.COPYRIGHT_NOTICE, ALLOWED_TAGS, getReplacementHtml(), COPYRIGHT_NOTICE_DEFAULT);
  }

  /**
   * get the current tenant.
   * @return the current tenant.
   */
  protected OSPTenant getTenant()
  {
    return m_tenant;
  }

  /**
   * get the array of tag replacement HTML.
   * @return the array of tag replacement HTML.
   */
  protected String[] getReplacementHtml()
  {
    return m_replacementHtml;
  }

  /**
   * Get an indication of whether branding to overwrite other sources should be included.
   * @return True if branding should be injected.
   */
  public boolean isInjectBranding()
  {
    // m_injectBranding is a primitive, so the default passed in is never null and the false
    // fallback below is never reached.
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.BRANDING_INJECTION, m_injectBranding);
    return bRet != null ? bRet : false;
  }

  /**
   * Obtain the qualified list of CSS.  Standard CSS comes first, then the supplied CSS, then the remaining CSS.
   * @param isLoginPage    Indicate whether this is a login page.
   * @param includeMyCss   Include my css with returned collection.
   * @return The qualified list of CSS.
   */
  public Collection<? extends String> getCss(boolean isLoginPage, Collection<? extends String> includeMyCss)
  {
    Collection<? extends String> orgCss = isLoginPage ? getLoginCss() : getAuthCss();

    // With nothing extra to include, the login or auth list is qualified as is. Either branch
    // needs a thread-local request context for the tenant.
    if (CollectionUtil.isEmpty(includeMyCss))
    {
      final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      return qualifyCss(orgCss, requestContext.getTenant());
    }
    else
    {
      // Standard CSS always comes first in a specific order.
      Collection<String> combinedCss = new ArrayList<>(orgCss.size() + includeMyCss.size());
      Iterator<? extends String> it = orgCss.iterator();
      String cssOtherThanStandard = null;

      while (it.hasNext())
      {
        String value = it.next();
        if (!STANDARD_CSS.contains(value))
        {
          cssOtherThanStandard = value;
          break;
        }
        combinedCss.add(value);
      }

      for (String string : includeMyCss)
        combinedCss.add(string);

      // cssOtherThanStandard holds the entry already taken from the iterator when the leading run
      // ended. It must be added before the iterator is drained, or that entry would be lost.
      while (cssOtherThanStandard != null)
      {
        combinedCss.add(cssOtherThanStandard);

        if (it.hasNext())
          cssOtherThanStandard = it.next();
        else
          cssOtherThanStandard = null;
      }

      final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
      return qualifyCss(combinedCss, requestContext.getTenant());
    }
  }

  /**
   * Obtain a file within the CSS path for a tenant.  Absolute paths are returned unchanged.
   * @param fileName The file name.
   * @return The file path.
   * @throws NullPointerException Null was passed in for <i>fileName</i>.
   */
  public String getCss(String fileName)
  {
    // Names starting with "/" are returned untouched. Anything else is qualified against the
    // tenant this instance was built for, not the tenant of the current request.
    if (!fileName.startsWith("/"))
    {
      fileName = CollectionUtil.getFirst(qualifyCss(Collections.singleton(fileName), getTenant()));
    }
    
    return fileName;
  }

  /**
   * Obtain a file within the JS path for a tenant.  Absolute paths are returned unchanged.
   * @param fileName The file name.
   * @return The file path.
   * @throws NullPointerException Null was passed in for <i>fileName</i>.
   */
  public String getJs(String fileName)
  {
    if (!fileName.startsWith("/"))
      fileName = qualifyJs(fileName, getTenant());
    return fileName;
  }

  /**
   * Obtain the image href for a relative image reference.
   * @param fileName The file name.
   * @return The image href.
   */
  public String getImageHref(String fileName)
  {
    // The image name is qualified against the current request's tenant, so a thread-local request
    // context must exist.
    final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
    return qualifyImageValue(fileName, requestContext.getTenant());
  }

  /**
   * Get the minimum height of the customizable space (the area in which both the username/password prompts are displayed).
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The minimum height of the customizable space.
   */
  public int getMinHeightCustomizableSpace(boolean bIsLoginSelect /*unused*/)
  {
    return getLoginMinHeightCustomizableSpace();
  }

  /**
   * Get whether the banner background should or may be displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return Whether the banner background should or may be displayed.
   */
  @Deprecated
  public boolean isDisplayBannerBackground(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? isLoginDisplayBannerBackground() : isAuthDisplayBannerBackground();
  }

  /**
   * Get the product name that should or may be displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The product name that should or may be displayed.
   */
  public String getProductName(boolean bIsLoginSelect)
  {
    if (bIsLoginSelect)
    {
      // Only the resource-level display flag is consulted here. The name is hidden only when that
      // flag is explicitly false; null or true returns the name.
      return m_loginDisplayProductName != null && !m_loginDisplayProductName ? null : getLoginProductName();
    }
    else
    {
      return m_authDisplayProductName != null && !m_authDisplayProductName ? null : getAuthProductName();
    }
  }

  /**
   * Get the file name for the image which should or may be displayed as the product image.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The file name for the image which should or may be displayed as the product image.
   */
  public String getProductImage(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginProductImage() : getAuthProductImage();
  }

  /**
   * Get the width for the image which should or may be displayed as the product image.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @param maxWidth The maximum allowed width.
   * @return The width for the image which should or may be displayed as the product image.
   */
  @Deprecated
  public int getProductImageWidth(boolean bIsLoginSelect, int maxWidth)
  {
    // The width is capped at maxWidth, but no lower bound is applied, so the -1 used when nothing
    // is configured passes through unchanged.
    int width = bIsLoginSelect ? getLoginProductImageWidth() : getAuthProductImageWidth();
    if (width > maxWidth)
      width = maxWidth;
    return width;
  }

  /**
   * Get the height for the image which should or may be displayed as the product image.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @param maxHeight The maximum allowed height.
   * @return The height for the image which should or may be displayed as the product image.
   */
  @Deprecated
  public int getProductImageHeight(boolean bIsLoginSelect, int maxHeight)
  {
    // The height is capped at maxHeight with no lower bound, so -1 passes through unchanged.
    int height = bIsLoginSelect ? getLoginProductImageHeight() : getAuthProductImageHeight();
    if (height > maxHeight)
      height = maxHeight;
    return height;
  }

  /**
   * Get the alignment for the product image, if it is displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The alignment for the product image, if it is displayed.
   */
  @Deprecated
  public String getProductImageAlign(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginProductImageAlign() : getAuthProductImageAlign();
  }

  /**
   * Get the alignment for the product name, if it is displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The alignment for the product name, if it is displayed.
   */
  @Deprecated
  public String getProductNameAlign(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginProductNameAlign() : getAuthProductNameAlign();
  }

  /**
   * Get the alignment for the product version, if the product version is displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The alignment for the product version, if the product version is displayed.
   */
  @Deprecated
  public String getProductVersionAlign(boolean bIsLoginSelect /*unused*/)
  {
    return getLoginProductVersionAlign();
  }

  /**
   * Get the text color for the product name, if it is displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The text color for the product name, if it is displayed.
   */
  @Deprecated
  public String getProductNameTextColor(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginProductNameTextColor() : getAuthProductNameTextColor();
  }

  /**
   * Get the text color for the product version, if it is displayed.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The text color for the product version, if it is displayed.
   */
  @Deprecated
  public String getProductVersionTextColor(boolean bIsLoginSelect /*unused*/)
  {
    return getLoginProductVersionTextColor();
  }

  /**
   * Get an indication of whether the header should be hidden.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return An indication of whether the header should be hidden.
   */
  @Deprecated
  public boolean getHideHeader(boolean bIsLoginSelect)
  {
    // Auth pages always report false; only login pages consult the configured value.
    return bIsLoginSelect ? getLoginHideHeader() : false;
  }

  /**
   * Get an indication of whether the footer should be hidden.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return An indication of whether the footer should be hidden.
   */
  @Deprecated
  public boolean getHideFooter(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginHideFooter() : false;
  }

  /**
   * Get the normal login button background color.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the normal login button background color.
   */
  @Deprecated
  public String getButtonBkgdColor(boolean bIsLoginSelect)
  {
    // Auth pages always get BLACK; only login pages read the configured color.
    return bIsLoginSelect ? getLoginLoginButtonBkgdColor() : BLACK;
  }

  /**
   * Get the active login button background color.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the active login button background color.
   */
  @Deprecated
  public String getButtonBkgdColorActive(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginLoginButtonBkgdColorActive() : BLACK;
  }

  /**
   * Get the hover login button background color.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the hover login button background color.
   */
  @Deprecated
  public String getButtonBkgdColorHover(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginLoginButtonBkgdColorHover() : BLACK;
  }

  /**
   * Get the normal border color for login button.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the normal border color for login button.
   */
  @Deprecated
  public String getButtonBorderColor(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginLoginButtonBorderColor() : BLACK;
  }

  /**
   * Get the focus border color for login button.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the focus border color for login button.
   */
  @Deprecated
  public String getButtonBorderColorFocus(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginLoginButtonBorderColorFocus() : BLACK;
  }

  /**
   * Get an indication of whether in the logo area, the image should be shown above the text.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return An indication of whether in the logo area, the image should be shown above the text.
   */
  @Deprecated
  public boolean getProductImageAndNameStackVertically(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginProductImageAndNameStackVertically() : getAuthProductImageAndNameStackVertically();
  }

  /**
   * Get the browser title.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return The browser title.
   */
  public String getBrowserTitle(boolean bIsLoginSelect)
  {
    return bIsLoginSelect ? getLoginBrowserTitle() : getAuthBrowserTitle();
  }

  /**
   * Get the logout link title.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the logout link title.
   */
  public String getLogoutLinkTitle(boolean bIsLoginSelect /*unused*/)
  {
    return getAuthLogoutLinkTitle();
  }

  /**
   * Get the user name text color.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the user name text color.
   */
  @Deprecated
  public String getUserNameTextColor(boolean bIsLoginSelect /*unused*/)
  {
    return getAuthUserNameTextColor();
  }
  
  /**
   * Get the user name text size.
   * @param bIsLoginSelect Indicate whether this is a login select or login page.
   * @return the user name text size.
   */
  @Deprecated
  public int getUserNameTextSize(boolean bIsLoginSelect /*unused*/)
  {
    return getAuthUserNameTextSize();
  }

  /**
   * Obtain the list of CSS to be used for login pages.
   * @return The list of CSS to be used for login pages.
   */
  protected Collection<? extends String> getLoginCss()
  {
    // As with the other getters in this class, a defined request parameter takes precedence over
    // the value resolved when the instance was built.
    return getCssRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_CSS, m_loginCss);
  }

  /**
   * Get the minimum height of the customizable space (the area in which both the username/password prompts are displayed).
   * @return The minimum height of the customizable space.
   */
  @Deprecated
  protected int getLoginMinHeightCustomizableSpace()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.LOGIN_MIN_HEIGHT_CUSTOMIZABLE_SPACE, m_loginMinHeightCustomizableSpace);
  }

  /**
   * Get whether the banner background should or may be displayed.
   * @return Whether the banner background should or may be displayed.
   */
  @Deprecated
  protected boolean isLoginDisplayBannerBackground()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_BANNER_BACKGROUND_DISPLAY, m_loginDisplayBannerBackground);
    // Without a request or resource value the banner background is shown.
    return bRet != null ? bRet : true;
  }

  /**
   * Get whether the product name should be displayed.
   * @return Whether the product name should be displayed.
   */
  @Deprecated
  protected boolean isLoginDisplayProductName()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_DISPLAY, m_loginDisplayProductName);
    // Without a request or resource value the product name display flag is true.
    return bRet != null ? bRet : true;
  }

  /**
   * Get the product name that may be displayed.
   * @return The product name that may be displayed.
   */
  protected String getLoginProductName()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME, ALLOWED_TAGS, getReplacementHtml(), m_strLoginProductName);
  }

  /**
   * Get the file name for the image which may be displayed as the product image.
   * @return The file name for the image which may be displayed as the product image.
   */
  protected String getLoginProductImage()
  {
    return getImageRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE, m_strLoginProductImage);
  }

  /**
   * Get the width for the image which may be displayed as the product image.
   * @return The width for the image which may be displayed as the product image.
   */
  @Deprecated
  protected int getLoginProductImageWidth()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_WIDTH, m_loginProductImageWidth);
  }

  /**
   * Get the height for the image which may be displayed as the product image.
   * @return The height for the image which may be displayed as the product image.
   */
  @Deprecated
  protected int getLoginProductImageHeight()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_HEIGHT, m_loginProductImageHeight);
  }

  /**
   * Get the alignment for the product image, if it is displayed.
   * @return The alignment for the product image, if it is displayed.
   */
  @Deprecated
  protected String getLoginProductImageAlign()
  {
    return getDiscreteBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_ALIGN, ALIGN_VALUES, m_strLoginProductImageAlign);
  }

  /**
   * Get the alignment for the product name, if it is displayed.
   * @return The alignment for the product name, if it is displayed.
   */
  @Deprecated
  protected String getLoginProductNameAlign()
  {
    return getDiscreteBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_ALIGN, ALIGN_VALUES, m_strLoginProductNameAlign);
  }

  /**
   * Get the alignment for the product version, if the product version is displayed.
   * @return The alignment for the product version, if the product version is displayed.
   */
  @Deprecated
  protected String getLoginProductVersionAlign()
  {
    return getDiscreteBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_VERSION_ALIGN, ALIGN_VALUES, m_strLoginProductVersionAlign);
  }

  /**
   * Get the text color for the product name, if it is displayed.
   * @return The text color for the product name, if it is displayed.
   */
  @Deprecated
  protected String getLoginProductNameTextColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_NAME_TEXT_COLOR, m_strLoginProductNameTextColor);
  }

  /**
   * Get the text color for the product version, if it is displayed.
   * @return The text color for the product version, if it is displayed.
   */
  @Deprecated
  protected String getLoginProductVersionTextColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_VERSION_TEXT_COLOR, m_strLoginProductVersionTextColor);
  }

  /**
   * Get an indication of whether the header should be hidden.
   * @return An indication of whether the header should be hidden.
   */
  @Deprecated
  protected boolean getLoginHideHeader()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_HIDE_HEADER, m_bLoginHideHeader);
    return bRet != null ? bRet : false;
  }

  /**
   * Get an indication of whether the footer should be hidden.
   * @return An indication of whether the footer should be hidden.
   */
  @Deprecated
  protected boolean getLoginHideFooter()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_HIDE_FOOTER, m_bLoginHideFooter);
    return bRet != null ? bRet : false;
  }

  /**
   * Get the normal login button background color.
   * @return the normal login button background color.
   */
  @Deprecated
  protected String getLoginLoginButtonBkgdColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR, m_strLoginLoginButtonBkgdColor);
  }

  /**
   * Get the active login button background color.
   * @return the active login button background color.
   */
  @Deprecated
  protected String getLoginLoginButtonBkgdColorActive()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_ACTIVE, m_strLoginLoginButtonBkgdColorActive);
  }

  /**
   * Get the hover login button background color.
   * @return the hover login button background color.
   */
  @Deprecated
  protected String getLoginLoginButtonBkgdColorHover()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_HOVER, m_strLoginLoginButtonBkgdColorHover);
  }

  /**
   * Get the normal border color for login button.
   * @return the normal border color for login button.
   */
  @Deprecated
  protected String getLoginLoginButtonBorderColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR, m_strLoginLoginButtonBorderColor);
  }

  /**
   * Get the focus border color for login button.
   * @return the focus border color for login button.
   */
  @Deprecated
  protected String getLoginLoginButtonBorderColorFocus()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR_FOCUS, m_strLoginLoginButtonBorderColorFocus);
  }

  /**
   * Get an indication of whether in the logo area, the image should be shown above the text.
   * @return An indication of whether in the logo area, the image should be shown above the text.
   */
  @Deprecated
  protected boolean getLoginProductImageAndNameStackVertically()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY, m_bLoginProductImageAndNameStackVertically);
    return bRet != null ? bRet : false;
  }

  /**
   * Get the browser title.
   * @return The browser title.
   */
  protected String getLoginBrowserTitle()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.LOGIN_PAGES_BROWSER_TITLE, ALLOWED_TAGS, getReplacementHtml(), m_strLoginBrowserTitle);
  }
  
  /**
   * This gives the auth-page CSS list, with request CSS taking precedence over the configured list
   * under the same local-href filtering as login pages.
   */
  protected Collection<? extends String> getAuthCss()
  {
    return getCssRequestValue(OIDPEndUserResDesc.AUTH_PAGES_CSS, m_authCss);
  }

  /**
   * Get whether the banner background should or may be displayed.
   * @return Whether the banner background should or may be displayed.
   */
  @Deprecated
  protected boolean isAuthDisplayBannerBackground()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.AUTH_PAGES_BANNER_BACKGROUND_DISPLAY, m_authDisplayBannerBackground);
    return bRet != null ? bRet : true;
  }

  /**
   * Get whether the product name should be displayed.
   * @return Whether the product name should be displayed.
   */
  @Deprecated
  protected boolean isAuthDisplayProductName()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME_DISPLAY, m_authDisplayProductName);
    return bRet != null ? bRet : true;
  }

  /**
   * Get the product name that may be displayed.
   * @return The product name that may be displayed.
   */
  protected String getAuthProductName()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME, ALLOWED_TAGS, getReplacementHtml(), m_strAuthProductName);
  }

  /**
   * Get the file name for the image which may be displayed as the product image.
   * @return The file name for the image which may be displayed as the product image.
   */
  protected String getAuthProductImage()
  {
    return getImageRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE, m_strAuthProductImage);
  }

  /**
   * Get the width for the image which may be displayed as the product image.
   * @return The width for the image which may be displayed as the product image.
   */
  @Deprecated
  protected int getAuthProductImageWidth()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_WIDTH, m_authProductImageWidth);
  }

  /**
   * Get the height for the image which may be displayed as the product image.
   * @return The height for the image which may be displayed as the product image.
   */
  @Deprecated
  protected int getAuthProductImageHeight()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_HEIGHT, m_authProductImageHeight);
  }

  /**
   * Get the alignment for the product image, if it is displayed.
   * @return The alignment for the product image, if it is displayed.
   */
  @Deprecated
  protected String getAuthProductImageAlign()
  {
    return getDiscreteBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_ALIGN, ALIGN_VALUES, m_strAuthProductImageAlign);
  }

  /**
   * Get the alignment for the product name, if it is displayed.
   * @return The alignment for the product name, if it is displayed.
   */
  @Deprecated
  protected String getAuthProductNameAlign()
  {
    return getDiscreteBoundRequestValue(OIDPEndUserResDesc.AUTH_PRODUCT_NAME_ALIGN, ALIGN_VALUES, m_strAuthProductNameAlign);
  }

  /**
   * Get the text color for the product name, if it is displayed.
   * @return The text color for the product name, if it is displayed.
   */
  @Deprecated
  protected String getAuthProductNameTextColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_NAME_TEXT_COLOR, m_strAuthProductNameTextColor);
  }

  /**
   * Get the user name text color.
   * @return the user name text color.
   */
  @Deprecated
  protected String getAuthUserNameTextColor()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_USERNAME_TEXT_COLOR, m_strAuthUserNameTextColor);
  }

  /**
   * Get the user name text size.
   * @return the user name text size.
   */
  @Deprecated
  protected int getAuthUserNameTextSize()
  {
    return getNumericBoundRequestValue(OIDPEndUserResDesc.AUTH_PAGES_USER_NAME_TEXT_SIZE, m_authUserNameTextSize);
  }

  /**
   * Get the logout link title.
   * @return the logout link title.
   */
  protected String getAuthLogoutLinkTitle()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.AUTH_PAGES_LOGOUT_LINK_TITLE, ALLOWED_TAGS, getReplacementHtml(), m_strAuthLogoutLinkTitle);
  }

  /**
   * Get an indication of whether in the logo area, the image should be shown above the text.
   * @return An indication of whether in the logo area, the image should be shown above the text.
   */
  @Deprecated
  protected boolean getAuthProductImageAndNameStackVertically()
  {
    Boolean bRet = getBooleanRequestValue(OIDPEndUserResDesc.AUTH_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY, m_bAuthProductImageAndNameStackVertically);
    return bRet != null ? bRet : false;
  }

  /**
   * Get the browser title.
   * @return The browser title.
   */
  protected String getAuthBrowserTitle()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.AUTH_PAGES_BROWSER_TITLE, ALLOWED_TAGS, getReplacementHtml(), m_strAuthBrowserTitle);
  }

  /**
   * Get the version.
   * @return the version.
   */
  public String getCommonVersion()
  {
    // This falls back to the server short version when neither the resource nor the request
    // defines COMMON_PRODUCT_VERSION.
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.COMMON_PRODUCT_VERSION, ALLOWED_TAGS, getReplacementHtml(), m_strCommonVersion);
  }

  /**
   * Get the background color for the entire page.
   * @return the background color for the entire page.
   */
  @Deprecated
  public String getCommonBkgdColorEntirePage()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_ENTIRE_PAGE, m_strCommonBkgdColorEntirePage);
  }

  /**
   * Get the background color for the one customizable space.
   * @return the background color for the one customizable space.
   */
  @Deprecated
  public String getCommonBkgdColorOneCustomizableSpace()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_ONE_CUSTOMIZABLE_SPACE, m_strCommonBkgdColorOneCustomizableSpace);
  }

  /**
   * Get the background color for the two customizable space.
   * @return the background color for the two customizable space.
   */
  @Deprecated
  public String getCommonBkgdColorTwoCustomizableSpace()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_TWO_CUSTOMIZABLE_SPACE, m_strCommonBkgdColorTwoCustomizableSpace);
  }

  /**
   * Get the background color for the non-customizable space.
   * @return the background color for the non-customizable space.
   */
  @Deprecated
  public String getCommonBkgdColorNonCustomizableSpace()
  {
    return getColorBoundRequestValue(OIDPEndUserResDesc.COMMON_BKGD_COLOR_NONCUSTOMIZABLE_SPACE, m_strCommonBkgdColorNonCustomizableSpace);
  }

  /**
   * Get the favicon image.
   * @return the favicon image.
   */
  public String getCommonFavIconImage()
  {
    return getImageRequestValue(OIDPEndUserResDesc.COMMON_FAVICON_IMAGE, m_commonFavIconImage);
  }
  
  /**
   * Get the copyright notice.
   * @return the copyright notice.
   */
  public String getCopyrightNotice()
  {
    return m_copyrightNotice;
  }

  /**
   * Get the product version.
   * @return the product version.
   */
  public String getProductVersion()
  {
    return getLimitedHTMLRequestValue(OIDPEndUserResDesc.PRODUCT_VERSION, ALLOWED_TAGS, getReplacementHtml(), m_strProductVersion);
  }

  /**
   * Tests if any captcha related properties are defined.
   * @return true if any captcha related properties are defined; otherwise false
   */
  public boolean haveCaptchaConfig()
  {
    // A definition from either the request or the resource counts for each of the three settings.
    return StringUtil.isDefined(this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA_THEME, m_recaptchaTheme)) ||
        StringUtil.isDefined(this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA2_DATATYPE, m_recaptcha2DataType)) ||
        StringUtil.isDefined(this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA2_DATASIZE, m_recaptcha2DataSize));
  }

  /**
   * Get the reCAPTCHA theme.
   * @param captchaConfig captcha configuration.
   * @return the reCAPTCHA theme.
   */
  public String getRecaptchaTheme(CFGCaptcha captchaConfig)
  {
    String theme = this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA_THEME, m_recaptchaTheme);
    // The request or resource value wins. The captcha configuration's common theme is used only
    // when neither is defined, and captchaConfig must be non-null.
    if (!StringUtil.isDefined(theme) && captchaConfig.getReCaptchaCommon() != null)
    {
      theme = captchaConfig.getReCaptchaCommon().getTheme();
    }
    return theme;
  }
  
  /**
   * Get the reCAPTCHA v2 data type.
   * @param captchaConfig captcha configuration.
   * @return the reCAPTCHA v2 data type.
   */
  public CFGCaptcha.CFGReCaptcha2.DataType getRecaptcha2DataType(CFGCaptcha captchaConfig)
  {
    CFGCaptcha.CFGReCaptcha2.DataType retDataType = CFGCaptcha.CFGReCaptcha2.DataType.DEFAULT;
    
    String dataTypeString = this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA2_DATATYPE, m_recaptcha2DataType);
    // A defined request or resource string is parsed with fromXml. Otherwise the configured value
    // applies, and DEFAULT is used when the configuration has no second-version section.
    if (StringUtil.isDefined(dataTypeString))
    {
      retDataType = CFGCaptcha.CFGReCaptcha2.DataType.DEFAULT.fromXml(dataTypeString);
    }
    else if (captchaConfig.getReCaptcha2() != null)
    {
      retDataType = captchaConfig.getReCaptcha2().getDataType();
    }
    return retDataType;
  }

  /**
   * Get the reCAPTCHA v2 data size.
   * @param captchaConfig captcha configuration.
   * @return the reCAPTCHA v2 data size.
   */
  public CFGCaptcha.CFGReCaptcha2.DataSize getRecaptcha2DataSize(CFGCaptcha captchaConfig)
  {
    CFGCaptcha.CFGReCaptcha2.DataSize retDataSize = CFGCaptcha.CFGReCaptcha2.DataSize.DEFAULT;
    
    String dataSizeString = this.getUnboundRequestValue(OIDPEndUserResDesc.RECAPTCHA2_DATASIZE, m_recaptcha2DataSize);
    // Resolution follows the same order as the data type: request or resource string first, then
    // configuration, then DEFAULT.
    if (StringUtil.isDefined(dataSizeString))
    {
      retDataSize = CFGCaptcha.CFGReCaptcha2.DataSize.DEFAULT.fromXml(dataSizeString);
    }
    else if (captchaConfig.getReCaptcha2() != null)
    {
      retDataSize = captchaConfig.getReCaptcha2().getDataSize();
    }
    return retDataSize;
  }

  /**
   * Get a request parameter value.  Checks for a match without regard to case.
   * @param name The parameter name.
   * @return The parameter value.
   */
  @SuppressWarnings("deprecation")
  protected String getRequestParameter(String name)
  {
    String sRet = null;
    final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
    // Without a request context there is nothing to override, so null is returned and callers use
    // their defaults. The true argument asks for a case-insensitive name match.
    if (requestContext != null)
      sRet = requestContext.getParameter(name, true);
    return sRet;
  }

  /**
   * Obtain a resource value that cannot be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getUnboundResourceValue(String name, String defaultValue)
  {
    String value = defaultValue;

    // A resource that exists but is blank yields null, not defaultValue. The default applies only
    // when the resource is absent. For example, a YEAR resource of "  " gives null, which then
    // leads to the calendar year.
    if (existsResource(name))
    {
      value = getResource(name).trim();
      if (!StringUtil.isDefined(value))
        value = null;
    }

    return value;
  }
  
  /**
   * Obtain an image resource value qualified with a full HREF.
   * @param tenant The tenant.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getImageResourceValue(OSPTenant tenant, String name, String defaultValue)
  {
    // The image name is qualified once, when the instance is built, using the tenant given to the
    // constructor.
    return qualifyImageValue(getUnboundResourceValue(name, defaultValue), tenant);
  }

  /**
   * Obtain an image resource value that can be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getImageRequestValue(String name, String defaultValue)
  {
    final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
    String value = getUnboundRequestValue(name, null);
    // A request value that is missing or not local is ignored in favour of the constructor value,
    // which was already qualified. Re-qualifying that value leaves it unchanged because it starts
    // with "/".
    if (value == null || !isLocalHref(value))
      value = defaultValue;
    return qualifyImageValue(value, requestContext.getTenant());
  }

  /**
   * Determine whether an href refers to this server rather than to another host.
   * @param href The href.
   * @return true, if the href is a local path or a relative reference.
   */
  private static boolean isLocalHref(String href)
  {
    // Tabs, carriage returns and line feeds are removed before the prefix test, because URL
    // parsers drop them. Without this step, "/\t/host" would pass the test and then be read as
    // "//host".
    String stripped = href.replaceAll("[\\t\\n\\r]", "");
    // Only the host-escaping prefixes "//", "/\" and "\" are rejected. Relative names and
    // single-slash paths count as local.
    return !(stripped.startsWith("//") || stripped.startsWith("/\\") || stripped.startsWith("\\"));
  }

  /**
   * Qualify a relative image value with the context path and tenant images folder.
   * @param value The value.
   * @param tenant The tenant.
   * @return The value.
   */
  protected String qualifyImageValue(String value, OSPTenant tenant)
  {
    // Only relative names are qualified. Null values, a null tenant, and values starting with "/"
    // pass through unchanged. For example, with context "/osp" and tenant "t1", "logo.png" becomes
    // "/osp/t1/images/logo.png".
    if (value != null && tenant != null && !value.startsWith("/"))
    {
      StringBuilder sb = new StringBuilder();
      String context = ((OSPServletContext)OSPContext.getOSPContext()).getServletContext().getContextPath();
      // A root context path "" becomes "/", so the result always starts with "/" and a second
      // qualification leaves it as is.
      if (!context.endsWith("/"))
        context += "/";

      sb.append(context).append(tenant.getId()).append("/images/").append(value);
      value = sb.toString();
    }

    return value;
  }

  /**
   * Obtain a delimited value that can be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Collection<? extends String> getDelimitedRequestValue(String name, Collection<? extends String> defaultValue)
  {
    Collection<? extends String> value = defaultValue;
    String raw = getUnboundRequestValue(name, null);

    // The request list fully replaces the default, and the split is wrapped as unmodifiable.
    if (StringUtil.isDefined(raw))
      value = Collections.unmodifiableCollection(StringUtil.fromSingleString(raw, DELIMITER, true));

    return value;
  }

  /**
   * Obtain a delimited value that cannot be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Collection<? extends String> getDelimitedResourceValue(String name, String defaultValue)
  {
    // A blank resource yields null from getUnboundResourceValue, and that null is handed to
    // fromSingleString rather than defaultValue.
    String raw = getUnboundResourceValue(name, defaultValue);
    return Collections.unmodifiableCollection(StringUtil.fromSingleString(raw, DELIMITER, true));
  }

  /**
   * Obtain a delimited CSS value, with a custom CSS href appended when one is configured in the tenant
   * properties, tenant named values, system properties or environment.
   * @param tenant The tenant.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Collection<? extends String> getCssResourceValue(OSPTenant tenant, String name, String defaultValue)
  {
    // The custom CSS href is looked up in this order, and the first defined value wins: tenant
    // configuration properties, tenant named values, JVM system property, then environment
    // variable. It is always appended after the resource-file list.
    Collection<? extends String> cssFromResourceFile = getDelimitedResourceValue(name, defaultValue);

    String cssCustomHref = null;
    // Tenant properties may be null, so that lookup is skipped, while the named-values lookup
    // still runs for any non-null tenant.
    if (tenant != null && tenant.getTenantConfiguration().getProperties() != null)
    {
      cssCustomHref = tenant.getTenantConfiguration().getProperties().getProperty(PROP_CUSTOM_CSS_HREF);
    }
    if (!StringUtil.isDefined(cssCustomHref) && tenant != null)
    {
      cssCustomHref = tenant.getTenantConfiguration().getNamedValues().get(PROP_CUSTOM_CSS_HREF);
    }
    if (!StringUtil.isDefined(cssCustomHref))
    {
      cssCustomHref = System.getProperty(PROP_CUSTOM_CSS_HREF);
    }
    if (!StringUtil.isDefined(cssCustomHref))
    {
      cssCustomHref = System.getenv(PROP_CUSTOM_CSS_HREF);
    }
    if (StringUtil.isDefined(cssCustomHref))
    {
      // The extended list is rebuilt as a new unmodifiable collection, so the list returned by
      // getDelimitedResourceValue is not changed.
      Collection<String> combinedCss = new ArrayList<>(cssFromResourceFile.size() + 1);
      combinedCss.addAll(cssFromResourceFile);
      combinedCss.add(cssCustomHref);
      cssFromResourceFile = Collections.unmodifiableCollection(combinedCss);
    }
    
    return cssFromResourceFile;
  }

  /**
   * Obtain a delimited CSS value that can be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Collection<? extends String> getCssRequestValue(String name, Collection<? extends String> defaultValue)
  {
    // Each request-supplied CSS entry is filtered through isLocalHref. If no entry survives, the
    // configured list is used instead. For example, "a.css,//host/b.css" yields [a.css], and
    // "//host/b.css" alone yields the default.
    Collection<? extends String> value = getDelimitedRequestValue(name, null);

    if (value != null)
    {
      Collection<String> localValues = new ArrayList<>(value.size());
      for (String cssRef : value)
      {
        if (isLocalHref(cssRef))
          localValues.add(cssRef);
      }
      if (!localValues.isEmpty())
        return Collections.unmodifiableCollection(localValues);
    }

    return defaultValue;
  }
  
  /**
   * Qualify a css name with the context.
   * @param value The css file name
   * @return qualified css name with context
   */
  public String qualifyCss(String value)
  {
    return CollectionUtil.getFirst(qualifyCss(Collections.singleton(value), getTenant()));
  }
  
  /**
   * Qualify relative CSS values with the context path and tenant css folder.
   * @param listOfCssValues The list of values.
   * @param tenant The tenant.
   * @return The list of values.
   */
  protected Collection<? extends String> qualifyCss(Collection<? extends String> listOfCssValues, OSPTenant tenant)
  {
    Collection<? extends String> qualifiedCssValues;
    // An empty input is returned as the same collection, not a copy. Any non-empty input becomes a
    // new unmodifiable list in the same order.
    if (!listOfCssValues.isEmpty())
    {
      Collection<String> values = new ArrayList<>(listOfCssValues.size());
      String context = ((OSPServletContext)OSPContext.getOSPContext()).getServletContext().getContextPath();
      if (!context.endsWith("/"))
        context += "/";
      StringBuilder sb = null;
      for (String cssRef : listOfCssValues)
      {
        // Relative entries gain the context, tenant ID and "/css/" prefix, and the tenant must be
        // non-null when any entry is relative. For example, "uistyles.css" with context "/osp" and
        // tenant "t1" becomes "/osp/t1/css/uistyles.css".
        if (!cssRef.startsWith("/"))
        {
          // One builder is reused across entries and cleared before each relative one.
          if (sb == null)
            sb = new StringBuilder();
          else
            sb.setLength(0);

          sb.append(context).append(tenant.getId()).append("/css/").append(cssRef);
          cssRef = sb.toString();
        }

        values.add(cssRef);
      }
      qualifiedCssValues = Collections.unmodifiableCollection(values);
    }
    else
    {
      qualifiedCssValues = listOfCssValues;
    }
    return qualifiedCssValues;
  }
  
  /**
   * Qualify a relative JS file with the context path and tenant js folder.
   * @param valueWithoutDirectory The value.
   * @param tenant The tenant.
   * @return The value.
   */
  protected String qualifyJs(String valueWithoutDirectory, OSPTenant tenant)
  {
    String value;
    // Absolute names are kept. Relative ones become context plus tenant ID plus "/js/" plus the
    // name, so tenant must be non-null for them.
    if (valueWithoutDirectory.startsWith("/"))
    {
      value = valueWithoutDirectory;
    }
    else
    {
      String context = ((OSPServletContext)OSPContext.getOSPContext()).getServletContext().getContextPath();
      if (!context.endsWith("/"))
        context += "/";
      StringBuilder sb = new StringBuilder();
      sb.append(context).append(tenant.getId()).append("/js/").append(valueWithoutDirectory);
      value = sb.toString();
    }

    return value;
  }

  /**
   * Obtain a resource value that can be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getUnboundRequestValue(String name, String defaultValue)
  {
    String value;
    String raw = getRequestParameter(name);

    // A blank or missing request parameter yields defaultValue; any other value is returned
    // trimmed.
    if (StringUtil.isDefined(raw))
      value = raw.trim();
    else
      value = defaultValue;

    return value;
  }

  /**
   * Obtain a boolean resource value that cannot be overridden by the request.  Only 'true' or 'false' will yield a
   * anything other than the default value.  Checks for a match without regard to case.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Boolean getBooleanResourceValue(String name, Boolean defaultValue)
  {
    Boolean value = defaultValue;

    if (existsResource(name))
    {
      String bound = getResource(name).trim();
      // Only "true" or "false", in any letter case and after trimming, change the result. Any
      // other text, such as "yes", keeps defaultValue, and the result may be null when
      // defaultValue is null.
      if (bound.equalsIgnoreCase(Boolean.TRUE.toString()))
        value = Boolean.TRUE;
      else if (bound.equalsIgnoreCase(Boolean.FALSE.toString()))
        value = Boolean.FALSE;
    }

    return value;
  }

  /**
   * Obtain a boolean resource value that can be overridden by the request.  Only 'true' or 'false' will yield a
   * anything other than the default value.  Checks for a match without regard to case.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected Boolean getBooleanRequestValue(String name, Boolean defaultValue)
  {
    Boolean value = defaultValue;
    String raw = getRequestParameter(name);

    // Matching follows the same rule as the resource variant: only "true" or "false",
    // case-insensitively. Everything else returns defaultValue unchanged.
    if (StringUtil.isDefined(raw))
    {
      String bound = raw.trim();
      if (Boolean.TRUE.toString().equalsIgnoreCase(bound))
        value = Boolean.TRUE;
      else if (Boolean.FALSE.toString().equalsIgnoreCase(bound))
        value = Boolean.FALSE;
    }

    return value;
  }

  /**
   * Obtain a numeric resource value that cannot be overridden by the request.  The resource value is expected to
   * be an integer in the valid integer range.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected int getNumericBoundResourceValue(String name, int defaultValue)
  {
    if (existsResource(name))
    {
      String raw = getResource(name).trim();
      if (StringUtil.isDefined(raw))
      {
        String bound = raw.trim();
        // The isNumericPlus check screens out non-numeric text. The catch below still handles
        // numbers that overflow int, for example "3000000000" returns defaultValue.
        if (StringUtil.isNumericPlus(bound, null))
        {
          try
          {
            return Integer.parseInt(bound);
          }
          catch (NumberFormatException e)
          {
            // fall back to the default value
          }
        }
      }
    }

    return defaultValue;
  }
  
  /**
   * Obtain a numeric resource value that can be overridden by the request.  The resource value is expected to
   * be an integer in the valid integer range.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected int getNumericBoundRequestValue(String name, int defaultValue)
  {
    // This reads the parameter through getParameter(name) rather than getRequestParameter. A
    // thread-local request context must therefore exist when this is called.
    String raw = OSPRequestContext.getThreadLocal().getParameter(name);

    if (StringUtil.isDefined(raw))
    {
      String bound = raw.trim();
      if (StringUtil.isNumericPlus(bound, null))
      {
        try
        {
          return Integer.parseInt(bound);
        }
        catch (NumberFormatException e)
        {
          // fall back to the default value
        }
      }
    }

    return defaultValue;
  }

  /**
   * Obtain an alpha-numeric resource value that cannot be overridden by the request.
   * @param name The resource name.
   * @param stringRules The characters legal for string parsing.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getAlphaNumericBoundResourceValue(String name, char[] stringRules, String defaultValue)
  {
    if (existsResource(name))
    {
      String raw = getResource(name).trim();
      // Only non-empty trimmed values whose characters pass isAlphaNumericPlus with the given
      // extra characters are accepted; anything else yields defaultValue.
      if (0 != raw.length())
      {
        if (StringUtil.isAlphaNumericPlus(raw, stringRules))
          return raw;
      }
    }

    return defaultValue;
  }
  
  /**
   * Obtain an alpha-numeric resource value that can be overridden by the request.
   * @param name The resource name.
   * @param stringRules The characters legal for string parsing.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getAlphaNumericBoundRequestValue(String name, char[] stringRules, String defaultValue)
  {
    String raw = getRequestParameter(name);

    if (StringUtil.isDefined(raw))
    {
      String bound = raw.trim();
      if (!bound.isEmpty())
      {
        if (StringUtil.isAlphaNumericPlus(bound, stringRules))
          return bound;
      }
    }

    return defaultValue;
  }

  /**
   * Obtain a color value for a resource that cannot be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getColorBoundResourceValue(String name, String defaultValue)
  {
    // When the resource exists, whatever fixColor returns is the result, even if it is empty.
    // defaultValue applies only when the resource is absent, and the raw value is passed without
    // trimming.
    if (existsResource(name))
    {
      String raw = getResource(name);
      return HtmlUtil.fixColor(raw);
    }
    else
    {
      return defaultValue;
    }
  }

  /**
   * Obtain a color value for a resource that can be overridden by the request.
   * @param name The resource name.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getColorBoundRequestValue(String name, String defaultValue)
  {
    String raw = getRequestParameter(name);

    // Unlike the resource variant, this trims the value and falls back to defaultValue when
    // fixColor yields nothing defined.
    if (StringUtil.isDefined(raw))
    {
      String colorValue = raw.trim();
      colorValue = HtmlUtil.fixColor(colorValue);
      if (StringUtil.isDefined(colorValue))
        return colorValue;
    }

    return defaultValue;
  }

  /**
   * Obtain a discrete value for a resource that cannot be overridden by the request.
   * @param name The resource name.
   * @param rules The values admissible to be bound by the resource.
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getDiscreteBoundResourceValue(String name, String[] rules, String defaultValue)
  {
    if (existsResource(name))
    {
      String raw = getResource(name).trim();
      // A resource value that is not among the rules keeps defaultValue.
      if (StringUtil.isDefined(raw) && StringUtil.isStringIn(raw, rules, false))
        return raw;
    }

    return defaultValue;
  }

  /**
   * Obtain a discrete value for a resource that can be overridden by the request.
   * @param name The resource name.
   * @param rules The values admissible to be bound by the request .
   * @param defaultValue The default value.
   * @return The resource value.
   */
  protected String getDiscreteBoundRequestValue(String name, String[] rules, String defaultValue)
  {
    String raw = getRequestParameter(name);

    if (StringUtil.isDefined(raw))
    {
      String bound = raw.trim();
      if (StringUtil.isStringIn(bound, ALIGN_VALUES, false))
        return bound;
    }

    return defaultValue;
  }

  /**
   * Obtain a simplified HTML resource value that cannot be overridden by the request.
   * @param name The resource name.
   * @param allowed The allowed HTML when the default value is used.
   * @param replacement The replacement HTML when the default value is used.
   * @param defaultValueAllowedDisallowed The default value compatible with allowed and disallowed strings.
   * @param parameters Optional substitute string.
   * @return The resource value.
   */
  protected String getLimitedHTMLResourceValue(String name, String[] allowed, String[] replacement, String defaultValueAllowedDisallowed, String ... parameters)
  {
    String value = defaultValueAllowedDisallowed;

    // The existing resource text, trimmed and with the optional parameters substituted, replaces
    // the default. The default is used only when the resource is absent.
    if (existsResource(name))
      value = getResource(name, parameters).trim();

    // An empty value skips tag processing and is returned as the empty string.
    if (!value.isEmpty())
    {
      // The replacement and tag arrays are passed to replaceSubStrings and fixTaggedString in
      // opposite argument orders. Both calls rely on the two arrays being index-aligned.
      value = StringUtil.replaceSubStrings(value, replacement, allowed);
      value = HtmlUtil.fixTaggedString(value, allowed, replacement);
    }

    return value;
  }

  /**
   * Obtain a simplified HTML resource value that can be overridden by the request.
   * @param name The resource name.
   * @param allowed The allowed HTML when the default value is used.
   * @param replacement The replacement HTML when the default value is used.
   * @param defaultValueAllowedDisallowed The default value compatible with allowed and disallowed strings.
   * @return The resource value.
   */
  protected String getLimitedHTMLRequestValue(String name, String[] allowed, String[] replacement, String defaultValueAllowedDisallowed)
  {
    String value = defaultValueAllowedDisallowed;
    String raw = getRequestParameter(name);

    if (StringUtil.isDefined(raw))
    {
      value = raw.trim();
      if (!value.isEmpty())
      {
        value = StringUtil.replaceSubStrings(value, getReplacementHtml(), ALLOWED_TAGS);
        value = HtmlUtil.fixTaggedString(value, ALLOWED_TAGS, getReplacementHtml());
      }
    }

    return value;
  }

  /**
   * Write out the UIBranding attributes.
   * @param stream The stream to which the values should be written.
   * @throws XMLStreamException Thrown if an issue occurs while writing the XML.
   */
  @Override
  public void toXml(XMLStreamWriter stream) throws XMLStreamException
  {
    final Namespace ns = Namespace.NULL;

    XMLUtil.startElementNS(stream, ns, "Branding");
    // This reports the resource-level injection setting as a ternary, without the tenant fallback
    // or request override used by isInjectBranding.
    XMLUtil.setNS(stream, ns, "BrandingInjection", TernaryValue.UNDEFINED.fromXml(getUnboundResourceValue(OIDPEndUserResDesc.BRANDING_INJECTION, null)).toXml());
    XMLUtil.setNS(stream, ns, "LoginCss", StringUtil.toSingleString(getLoginCss(), DELIMITER));
    XMLUtil.setNS(stream, ns, "LoginMinHeightCustomizableSpace", Integer.toString(getLoginMinHeightCustomizableSpace()));
    XMLUtil.setNS(stream, ns, "LoginBannerBackgroundDisplay", Boolean.toString(isLoginDisplayBannerBackground()));
    XMLUtil.setNS(stream, ns, "LoginProductNameDisplay", Boolean.toString(isLoginDisplayProductName()));
    XMLUtil.startElementNS(stream, ns, "LoginProductName");
    // Values that may hold HTML produced by tag replacement are written as base64 of their UTF-8
    // bytes, marked with an encoding attribute. The remaining values are written as plain text.
    XMLUtil.setAttributeNS(stream, ns, "encoding", EncodingType.BASE64);
    stream.writeCharacters(Base64Util.encode(StringUtil.toUTF8Bytes(getLoginProductName())));
    XMLUtil.endElementNS(stream);
    XMLUtil.setNS(stream, ns, "LoginProductImage", getLoginProductImage());
    XMLUtil.setNS(stream, ns, "LoginProductImageWidth", Integer.toString(getLoginProductImageWidth()));
    XMLUtil.setNS(stream, ns, "LoginProductImageHeight", Integer.toString(getLoginProductImageHeight()));
    XMLUtil.setNS(stream, ns, "LoginProductImageAlign", getLoginProductImageAlign());
    XMLUtil.setNS(stream, ns, "LoginProductNameAlign", getLoginProductNameAlign());
    XMLUtil.setNS(stream, ns, "LoginProductVersionAlign", getLoginProductVersionAlign());
    XMLUtil.setNS(stream, ns, "LoginProductNameTextColor", getLoginProductNameTextColor());
    XMLUtil.setNS(stream, ns, "LoginProductVersionTextColor", getLoginProductVersionTextColor());
    XMLUtil.setNS(stream, ns, "LoginHideHeader", Boolean.toString(getLoginHideHeader()));
    XMLUtil.setNS(stream, ns, "LoginHideFooter", Boolean.toString(getLoginHideFooter()));
    XMLUtil.setNS(stream, ns, "LoginLoginButtonBkgdColor", getLoginLoginButtonBkgdColor());
    XMLUtil.setNS(stream, ns, "LoginLoginButtonBkgdColorActive", getLoginLoginButtonBkgdColorActive());
    XMLUtil.setNS(stream, ns, "LoginLoginButtonBkgdColorHover", getLoginLoginButtonBkgdColorHover());
    XMLUtil.setNS(stream, ns, "LoginLoginButtonBorderColor", getLoginLoginButtonBorderColor());
    XMLUtil.setNS(stream, ns, "LoginLoginButtonBorderColorFocus", getLoginLoginButtonBorderColorFocus());
    XMLUtil.setNS(stream, ns, "LoginProductImageAndNameStackVertically", Boolean.toString(getLoginProductImageAndNameStackVertically()));
    XMLUtil.startElementNS(stream, ns, "LoginBrowserTitle");
    XMLUtil.setAttributeNS(stream, ns, "encoding", EncodingType.BASE64);
    stream.writeCharacters(Base64Util.encode(StringUtil.toUTF8Bytes(getLoginBrowserTitle())));
    XMLUtil.endElementNS(stream);
    XMLUtil.setNS(stream, ns, "AuthCss", StringUtil.toSingleString(getAuthCss(), DELIMITER));
    XMLUtil.setNS(stream, ns, "AuthBannerBackgroundDisplay", Boolean.toString(isAuthDisplayBannerBackground()));
    XMLUtil.setNS(stream, ns, "AuthProductNameDisplay", Boolean.toString(isAuthDisplayProductName()));
    XMLUtil.startElementNS(stream, ns, "AuthProductName");
    XMLUtil.setAttributeNS(stream, ns, "encoding", EncodingType.BASE64);
    stream.writeCharacters(Base64Util.encode(StringUtil.toUTF8Bytes(getAuthProductName())));
    XMLUtil.endElementNS(stream);
    XMLUtil.setNS(stream, ns, "AuthProductImage", getAuthProductImage());
    XMLUtil.setNS(stream, ns, "AuthProductImageWidth", Integer.toString(getAuthProductImageWidth()));
    XMLUtil.setNS(stream, ns, "AuthProductImageHeight", Integer.toString(getAuthProductImageHeight()));
    XMLUtil.setNS(stream, ns, "AuthProductImageAlign", getAuthProductImageAlign());
    XMLUtil.setNS(stream, ns, "AuthProductNameAlign", getAuthProductNameAlign());
    XMLUtil.setNS(stream, ns, "AuthProductNameTextColor", getAuthProductNameTextColor());
    XMLUtil.setNS(stream, ns, "AuthUserNameTextColor", getAuthUserNameTextColor());
    XMLUtil.setNS(stream, ns, "AuthUserNameTextSize", Integer.toString(getAuthUserNameTextSize()));
    XMLUtil.startElementNS(stream, ns, "AuthLogoutLinkTitle");
    XMLUtil.setAttributeNS(stream, ns, "encoding", EncodingType.BASE64);
    stream.writeCharacters(Base64Util.encode(StringUtil.toUTF8Bytes(getAuthLogoutLinkTitle())));
    XMLUtil.endElementNS(stream);
    XMLUtil.setNS(stream, ns, "AuthProductImageAndNameStackVertically", Boolean.toString(getAuthProductImageAndNameStackVertically()));
    XMLUtil.startElementNS(stream, ns, "AuthBrowserTitle");
    XMLUtil.setAttributeNS(stream, ns, "encoding", EncodingType.BASE64);
    stream.writeCharacters(Base64Util.encode(StringUtil.toUTF8Bytes(getAuthBrowserTitle())));
    XMLUtil.endElementNS(stream);
    XMLUtil.setNS(stream, ns, "CommonVersion", getCommonVersion());
    XMLUtil.setNS(stream, ns, "CommonBkgdColorEntirePage", getCommonBkgdColorEntirePage());
    XMLUtil.setNS(stream, ns, "CommonBkgdColorOneCustomizableSpace", getCommonBkgdColorOneCustomizableSpace());
    XMLUtil.setNS(stream, ns, "CommonBkgdColorTwoCustomizableSpace", getCommonBkgdColorTwoCustomizableSpace());
    XMLUtil.setNS(stream, ns, "CommonBkgdColorNonCustomizableSpace", getCommonBkgdColorNonCustomizableSpace());
    XMLUtil.setNS(stream, ns, "ProductVersion", getProductVersion());
    XMLUtil.endElementNS(stream);
  }

  /**
   * Generate the JSON representation of this object.
   * @param handler Used to write JSON.
   * @throws IOException If there is an issue writing to the handler.
   */
  @Override
  public void toJson(JSONHandler handler) throws IOException
  {
    handler.startObject();

    // This uses the same field names as toXml, but every string, including the HTML-bearing ones,
    // is written directly without base64.
    handler.name("BrandingInjection"); handler.stringValue(TernaryValue.UNDEFINED.fromXml(getUnboundResourceValue(OIDPEndUserResDesc.BRANDING_INJECTION, null)).toXml());
    handler.name("LoginCss").stringValue(StringUtil.toSingleString(getLoginCss(), DELIMITER));
    handler.name("LoginMinHeightCustomizableSpace"); handler.numberValue(Integer.toString(getLoginMinHeightCustomizableSpace()));
    handler.name("LoginBannerBackgroundDisplay").booleanValue(isLoginDisplayBannerBackground());
    handler.name("LoginProductNameDisplay").booleanValue(isLoginDisplayProductName());
    handler.name("LoginProductName"); handler.stringValue(getLoginProductName());
    handler.name("LoginProductImage"); handler.stringValue(getLoginProductImage());
    handler.name("LoginProductImageWidth"); handler.numberValue(Integer.toString(getLoginProductImageWidth()));
    handler.name("LoginProductImageHeight"); handler.numberValue(Integer.toString(getLoginProductImageHeight()));
    handler.name("LoginProductImageAlign"); handler.stringValue(getLoginProductImageAlign());
    handler.name("LoginProductNameAlign"); handler.stringValue(getLoginProductNameAlign());
    handler.name("LoginProductVersionAlign"); handler.stringValue(getLoginProductVersionAlign());
    handler.name("LoginProductNameTextColor"); handler.stringValue(getLoginProductNameTextColor());
    handler.name("LoginProductVersionTextColor"); handler.stringValue(getLoginProductVersionTextColor());
    handler.name("LoginHideHeader"); handler.booleanValue(getLoginHideHeader());
    handler.name("LoginHideFooter"); handler.booleanValue(getLoginHideFooter());
    handler.name("LoginLoginButtonBkgdColor"); handler.stringValue(getLoginLoginButtonBkgdColor());
    handler.name("LoginLoginButtonBkgdColorActive"); handler.stringValue(getLoginLoginButtonBkgdColorActive());
    handler.name("LoginLoginButtonBkgdColorHover"); handler.stringValue(getLoginLoginButtonBkgdColorHover());
    handler.name("LoginLoginButtonBorderColor"); handler.stringValue(getLoginLoginButtonBorderColor());
    handler.name("LoginLoginButtonBorderColorFocus"); handler.stringValue(getLoginLoginButtonBorderColorFocus());
    handler.name("LoginProductImageAndNameStackVertically"); handler.booleanValue(getLoginProductImageAndNameStackVertically());
    handler.name("LoginBrowserTitle"); handler.stringValue(getLoginBrowserTitle());
    handler.name("AuthCss").stringValue(StringUtil.toSingleString(getAuthCss(), DELIMITER));
    handler.name("AuthBannerBackgroundDisplay").booleanValue(isAuthDisplayBannerBackground());
    handler.name("AuthProductNameDisplay").booleanValue(isAuthDisplayProductName());
    handler.name("AuthProductName"); handler.stringValue(getAuthProductName());
    handler.name("AuthProductImage"); handler.stringValue(getAuthProductImage());
    handler.name("AuthProductImageWidth"); handler.numberValue(Integer.toString(getAuthProductImageWidth()));
    handler.name("AuthProductImageHeight"); handler.numberValue(Integer.toString(getAuthProductImageHeight()));
    handler.name("AuthProductImageAlign"); handler.stringValue(getAuthProductImageAlign());
    handler.name("AuthProductNameAlign"); handler.stringValue(getAuthProductNameAlign());
    handler.name("AuthProductNameTextColor"); handler.stringValue(getAuthProductNameTextColor());
    handler.name("AuthUserNameTextColor"); handler.stringValue(getAuthUserNameTextColor());
    handler.name("AuthUserNameTextSize"); handler.numberValue(Integer.toString(getAuthUserNameTextSize()));
    handler.name("AuthLogoutLinkTitle"); handler.stringValue(getAuthLogoutLinkTitle());
    handler.name("AuthProductImageAndNameStackVertically"); handler.booleanValue(getAuthProductImageAndNameStackVertically());
    handler.name("AuthBrowserTitle"); handler.stringValue(getAuthBrowserTitle());
    handler.name("CommonVersion"); handler.stringValue(getCommonVersion());
    handler.name("CommonBkgdColorEntirePage"); handler.stringValue(getCommonBkgdColorEntirePage());
    handler.name("CommonBkgdColorOneCustomizableSpace"); handler.stringValue(getCommonBkgdColorOneCustomizableSpace());
    handler.name("CommonBkgdColorTwoCustomizableSpace"); handler.stringValue(getCommonBkgdColorTwoCustomizableSpace());
    handler.name("CommonBkgdColorNonCustomizableSpace"); handler.stringValue(getCommonBkgdColorNonCustomizableSpace());
    handler.name("ProductVersion").stringValue(getProductVersion());

    handler.endObject();
  }

  /**
   * Resolve a resource key.
   * @param key The key for the resource.
   * @return The bundle resource.  Will return null if the key is null.
   */
  private String getResource(String key)
  {
    // A null key resolves to null without calling the resource manager.
    if (key == null)
      return null;
    return ResourceManager.getInstance().getString(m_resourceResolver, key, m_locale);
  }

  /**
   * Resolve a resource key.
   * @param key The key for the resource.
   * @param parameters The parameters to add to the message.
   * @return The bundle resource.  Will return null if the key is null.
   */
  private String getResource(String key, String ... parameters)
  {
    if (key == null)
      return null;
    return ResourceManager.getInstance().getString(m_resourceResolver, key, m_locale, parameters);
  }

  /**
   * Determine whether a specific resource exists.
   * @param key The key for the resource.
   * @return true, if the resource exists.
   */
  private boolean existsResource(String key)
  {
    // A null key is never treated as an existing resource.
    if (key == null)
      return false;
    return ResourceManager.getInstance().existsString(m_resourceResolver, key, m_locale);
  }

  /**
   * A hashable key to the UI branding cache.
   */
  private static class InstanceKey
  {
    private final String m_tenantId;
    private final Locale m_locale;
    private final int m_hashCode;

    /**
     * Create an instance.
     * @param tenantId The tenant ID.
     * @param locale The locale.
     */
    InstanceKey(String tenantId, Locale locale)
    {
      m_tenantId = tenantId;
      m_locale = locale;
      // The hash is computed once, since both fields are final. Tenant ID and locale must be
      // non-null because equals and toString dereference them.
      m_hashCode = HashCodeUtil.hash(HashCodeUtil.hash(0, getTenantId()), getLocale());
    }

    /**
     * Get the tenant ID.
     * @return The tenant ID.
     */
    public String getTenantId()
    {
      return m_tenantId;
    }

    /**
     * Get the locale.
     * @return The locale.
     */
    public Locale getLocale()
    {
      return m_locale;
    }

    /**
     * Get the hash code for this instance.
     * @return The hash code.
     */
    @Override
    public int hashCode()
    {
      return m_hashCode;
    }

    /**
     * Determine if two key instances are equal.
     * @param o The object to be tested for equality.
     * @return true, if the object is another instance and equals this instance in value.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      else if (o instanceof InstanceKey)
        return getTenantId().equals(((InstanceKey)o).getTenantId()) && getLocale().equals(((InstanceKey)o).getLocale());
      else
        return false;
    }

    /**
     * Return a string representation of the key.
     * @return The string representation.
     */
    @Override
    public String toString()
    {
      // The result has the form tenantId:locale, for example "t1:en_US".
      return getTenantId() + ':' + getLocale().toString();
    }
  }

  /**
   * A resolver that never resolves a key.
   */
  private static class NullResourceResolver implements IResourceKeyResolver
  {
    /**
     * Get a null resource descriptor.
     * @return null.
     */
    @Override
    public ResDesc resolve(String key)
    {
      // Returning null for every key leaves each setting to whatever the resource manager gives
      // for an unresolved key, which in turn governs whether the defaults in this class apply.
      return null;
    }
  }
}
