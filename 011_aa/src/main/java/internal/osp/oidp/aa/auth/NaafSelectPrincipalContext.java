package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.CFGCaptcha;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClass;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;

/**
 * Context data for {@link NaafSelectPrincipal}.
 *
 */
class NaafSelectPrincipalContext
    extends PrincipalSelectionAuthClassContext {

  private final CFGCaptcha m_captchaConfig;

  /**
   * Creates a new instance.
   *
   * @param ac
   *          the parent authentication context
   * @param cl
   *          the parent authentication class
   * @param captchaConfig
   *          the captcha's configuration, never null
   */
  public NaafSelectPrincipalContext(final AuthClassContext ac, final PrincipalSelectionAuthClass<?, ?> cl,
      final CFGCaptcha captchaConfig) {
    super(ac, cl);
    // Held as given; createClassContext always passes a value.
    m_captchaConfig = captchaConfig;
  }

  /**
   * @return captchaConfig
   */
  public CFGCaptcha getCaptchaConfig() {
    return m_captchaConfig;
  }

  @Override
  public StringBuilder buildString(final StringBuilder sb, final int indent) {
    StringBuilder buf = super.buildString(sb, indent);
    // Appends the captcha configuration after the parent's fields, one level deeper.
    StringUtil.toString(buf, getCaptchaConfig(), indent + 1);
    return buf;
  }
}
