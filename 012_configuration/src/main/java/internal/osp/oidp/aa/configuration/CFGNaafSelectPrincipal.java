package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.auth.CFGPrincipalSelection;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration for NAAF principal selection user authentication method.
 * 
 */
public class CFGNaafSelectPrincipal
    extends
        CFGPrincipalSelection
{
  /**
   * These parameter names are public so other code can look them up; this class only holds the
   * flag saying whether event-level CAPTCHA parameters apply.
   */
  public static final String PARAMETER_RECAPTCHA_ENABLE = "internal.osp.oidp.aa.recaptcha-enable";
  public static final String PARAMETER_RECAPTCHA_SITE_KEY = "internal.osp.oidp.aa.recaptcha-site-key";
  public static final String PARAMETER_RECAPTCHA_SECRET_KEY = "internal.osp.oidp.aa.recaptcha-secret-key";

  private static final String TAG_NAME = "NaafSelectPrincipal";
  private static final String ATTR_USE_EVENT_CAPTCHA_PARAMETERS = "useEventCaptchaParameters";
  private static final String ATTR_ALLOW_FAILED_PRINCIPAL = "allowFailedPrincipal";
  private boolean m_allowFailedPrincipal = false;

  private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.aa.auth.NaafSelectPrincipal";

  /**
   * The factory maps elements named by TAG_NAME to instances through the private element
   * constructor.
   */
  private static final XMLBaseFactory<CFGNaafSelectPrincipal> FACTORY = new CFGFactoryBase<CFGNaafSelectPrincipal>(
      TAG_NAME) {

    @Override
    public CFGNaafSelectPrincipal newInstance(Element e)
    {
      return new CFGNaafSelectPrincipal(e);
    }
  };

  /**
   * Gets the factory for parsing XML configuration elements into configuration
   * objects.
   * 
   * @return the factory for parsing XML configuration elements into
   *         configuration objects
   */
  public static XMLBaseFactory<CFGNaafSelectPrincipal> getFactory()
  {
    return FACTORY;
  }

  private boolean m_useEventCaptchaParams;

  /**
   * Creates a new instance with ID <code>configID</code> and the given
   * description.
   * 
   * @param configID
   *          the unique namespace ID
   * @param description
   *          the long description
   */
  public CFGNaafSelectPrincipal(String configID, String description)
  {
    super(configID, description, TAG_NAME);
  }

  /**
   * Creates a new instance that is copied from the parameter.
   * 
   * @param that
   *          the object to copy from
   */
  public CFGNaafSelectPrincipal(CFGNaafSelectPrincipal that)
  {
    super(that);

    // The copy constructor carries both flags explicitly because super(that) only copies state
    // known to the base class; a flag added here must also be copied here.
    setUseEventCaptchaParams(that.isUseEventCaptchaParams());
    setAllowFailedPrincipal(that.isAllowFailedPrincipal());
  }

  /**
   * Creates a new instance from an XML element (parsed from a configuration
   * document).
   * 
   * @param element
   *          the XML element to parse
   */
  private CFGNaafSelectPrincipal(Element element)
  {
    super(element);

    // A missing attribute reads as false, matching the validation default and the default that
    // createElement omits.
    setUseEventCaptchaParams(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_EVENT_CAPTCHA_PARAMETERS,
        false));
    setAllowFailedPrincipal(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOW_FAILED_PRINCIPAL, false));
  }

  public String getJavaClass()
  {
    return IMPLEMENTATION_CLASS;
  }

  /**
   * Whether to use reCAPTCHA parameters.
   * 
   * @return {@code true} if the set up for this event indicates to use reCAPTCHA
   *         parameters even if they are not set at the program level
   */
  public boolean isUseEventCaptchaParams()
  {
    return m_useEventCaptchaParams;
  }

  /**
   * Sets whether to use reCAPTCHA parameters.
   * 
   * @param useEventCaptchaParams
   *          {@code true} if the set up for this event indicates to use reCAPTCHA
   *          parameters even if they are not set at the program level
   */
  public void setUseEventCaptchaParams(boolean useEventCaptchaParams)
  {
    m_useEventCaptchaParams = useEventCaptchaParams;
  }

  /**
   * Sets whether to allow failed principal selection.
   * 
   * @param allowFailedPrincipal
   *          {@code true} if a failed principal selection is allowed
   */
  public void setAllowFailedPrincipal(boolean allowFailedPrincipal)
  {
    m_allowFailedPrincipal = allowFailedPrincipal;
  }

  /**
   * Returns whether to allow failed principal selection.
   * 
   * @return {@code true} if a failed principal selection is allowed
   */
  public boolean isAllowFailedPrincipal()
  {
    return m_allowFailedPrincipal;
  }

  /**
   * Both defaults must stay equal to the defaults used when parsing and when writing, or a round
   * trip through XML changes the value.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
      new AttrDefBoolean[] {
          new AttrDefBoolean(ATTR_USE_EVENT_CAPTCHA_PARAMETERS).defaultValue(false),
          new AttrDefBoolean(ATTR_ALLOW_FAILED_PRINCIPAL).defaultValue(false) });

  @Override
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
  {
    Collection<ValidationItem> result = super.getValidationItems(into);

    // The base class may return null, in which case nothing is added and null is passed on to the
    // caller.
    if (result != null) {
      result.addAll(VALIDATION_ITEMS);
    }

    return result;
  }

  @Override
  public Element createElement(Document doc)
  {
    Element e = super.createElement(doc);

    // The last argument is the default; an attribute holding it is presumably left out of the
    // written element, so only true values appear in the XML.
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_USE_EVENT_CAPTCHA_PARAMETERS, isUseEventCaptchaParams(), false);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ALLOW_FAILED_PRINCIPAL, isAllowFailedPrincipal(), false);

    return e;
  }

  @Override
  public StringBuilder buildString(StringBuilder buildInto, int indent)
  {
    StringBuilder sb = super.buildString(buildInto, indent);

    StringUtil.toString(sb, "Use event CAPTCHA parameters", isUseEventCaptchaParams(), indent + 1);
    StringUtil.toString(sb, "Allow failed principal", isAllowFailedPrincipal(), indent + 1);

    return sb;
  }
}
