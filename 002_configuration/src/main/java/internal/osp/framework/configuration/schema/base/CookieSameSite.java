/*
 * Lists the SameSite choices a configuration may give for a cookie, each tied to its XML text.
 * NONE, LAX and STRICT reuse the text of the matching Cookie.SameSite values, while DEFAULT and
 * DO_NOT_SET carry their own.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

public enum CookieSameSite implements XMLEnum<CookieSameSite>
{
  DEFAULT("default"),
  DO_NOT_SET("do-not-set"),
  NONE(Cookie.SameSite.NONE.toXml()),
  LAX(Cookie.SameSite.LAX.toXml()),
  STRICT(Cookie.SameSite.STRICT.toXml());

  private final String m_xml;

  /**
   * Constructor.
   *
   * @param xml the XML value
   */
  CookieSameSite(String xml)
  {
    m_xml = xml;
  }

  @Override
  public CookieSameSite fromXml(String xml)
  {
    return XMLEnumImpl.fromXml(xml, this);
  }

  public String toXml()
  {
    return m_xml;
  }

  @Override
  public CookieSameSite[] enumValues()
  {
    return values();
  }
}

// end of file
