/*
 * Declares the cookieSameSite configuration attribute, which defaults to DEFAULT, and a helper
 * that applies a configured CookieSameSite to a Cookie.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;

public interface HasCookieSameSite
{
  String ATTR_COOKIE_SAME_SITE = "cookieSameSite";
  public static final ValidationItem ATTR_DEF_COOKIE_SAME_SITE = new AttrDefEnum(ATTR_COOKIE_SAME_SITE, CookieSameSite.DEFAULT).defaultValue(CookieSameSite.DEFAULT);

  CookieSameSite getCookieSameSite();

  static void setSameSite(Cookie cookie, CookieSameSite cookieSameSite, Browser browser)
  {
    switch (cookieSameSite)
    {
    case DO_NOT_SET:
      cookie.setSameSite(Cookie.SameSite.NOT_SET);
      break;
    case NONE:
      // For a known browser flagged not to be sent SameSite=None, the attribute is left unset
      // instead. A null browser still gets NONE.
      if (browser != null && browser.isDoNotSendSameSiteNone())
      {
        cookie.setSameSite(Cookie.SameSite.NOT_SET);
        break;
      }
      cookie.setSameSite(Cookie.SameSite.NONE);
      break;
    case LAX:
      cookie.setSameSite(Cookie.SameSite.LAX);
      break;
    case STRICT:
      cookie.setSameSite(Cookie.SameSite.STRICT);
      break;
    // DEFAULT, and any unlisted value, leaves the cookie's SameSite untouched.
    case DEFAULT:
    default:
      break;
    }
  }
}

// end of file
