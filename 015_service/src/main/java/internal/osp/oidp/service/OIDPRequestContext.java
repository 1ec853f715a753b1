package internal.osp.oidp.service;

import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;

/**
 * The cookie names here get a per-tenant, per-service suffix, so several services on one host keep
 * separate cookies. Each method needs a thread-local request context.
 */
public class OIDPRequestContext {

  /**
   * This is the common Session name.
   */
  public static final String SESSION = "OIDPSESSION";

  /**
   * Base name for the HTTP session cookie
   */
  private static final String COOKIE_NAME = "x-oidp-session";

  /**
   * Base name for the HTTP contract cookie
   */
  private static final String CONTRACT_COOKIE_NAME = "x-oidp_contract";

  /**
   * @return the cookie name
   */
  public static String getCookieName() {
    return COOKIE_NAME + OSPRequestContext.getThreadLocal().getTenantAndServiceUniqueId();
  }

  /**
   * @return the contract cookie name
   */
  public static String getContractCookieName() {
    return CONTRACT_COOKIE_NAME + OSPRequestContext.getThreadLocal().getTenantAndServiceUniqueId();
  }

  /**
   * @return the contract cookie value
   */
  public static String getContractCookieValue() {
    return StringUtil.notEmpty(OSPRequestContext.getThreadLocal().getRequestCookie(getContractCookieName()));
  }

  /**
   * This always builds the contract cookie, not the session cookie. The path and the other
   * properties come from the current request context.
   */
  private static Cookie createCookie(final String cookieValue, final int maxAge) {
    final OSPRequestContext threadCtx = OSPRequestContext.getThreadLocal();

    final Cookie cookie = new Cookie().setName(getContractCookieName()).setValue(cookieValue);

    cookie.setMaxAge(maxAge);
    cookie.setPath(threadCtx.getEffectiveCookiePath(null));

    threadCtx.setCookieProperties(cookie);

    return cookie;
  }

  public static void setContractCookieValue(final String cookieValue) {
    // set the expiration value of the cookie to 3650 days (10 years)
    final Cookie cookie = createCookie(cookieValue, (10 * 365 * 24 * 60 * 60));

    OSPRequestContext.getThreadLocal().addCookie(cookie);
  }

  public static void clearContractCookieValue() {
    // An empty value with max-age 0 asks the browser to delete the cookie. The path matches the
    // one used when the cookie was set.
    final Cookie cookie = createCookie("", 0);

    OSPRequestContext.getThreadLocal().addCookie(cookie);
  }
}
