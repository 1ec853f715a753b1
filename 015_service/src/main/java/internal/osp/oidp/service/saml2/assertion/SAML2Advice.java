/*
 * Models the SAML Advice element as a collection of nested SAML2Assertion items. It is either
 * built empty for output, taking assertions through addAssertion, or parsed from a DOM element by
 * the factory from getFactory. When parsed, the MeProvider travels inside the security properties
 * under KEY_ME_PROVIDER. getItemFactory reads it from there and hands it to the SAML2Assertion
 * factory for each child.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.common.util.PropertiesAdder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Properties;

import org.w3c.dom.Element;

public final class SAML2Advice extends ConfigXmlCollection<SAML2Assertion>
{
  /**
   * Resolves to "SAML2Advice.MeProvider" from the two simple class names.
   */
  private static final String KEY_ME_PROVIDER = SAML2Advice.class.getSimpleName() + '.' + MeProvider.class.getSimpleName();

  public static XMLBaseFactory<SAML2Advice> getFactory(final MeProvider meProvider,
                                                       final NIDPAuthenticationService service,
                                                       final Properties securityProperties)
  {
    return new SAML2BaseFactory<SAML2Advice>("Advice", service, securityProperties)
    {
      @Override
      public SAML2Advice newInstance(final Element element)
      {
        return new SAML2Advice(element, meProvider, getService(), getSecurityProperties());
      }
    };
  }

  private final NIDPAuthenticationService m_service;

  /**
   * Constructs a {@code SAML2Advice} element capable of being marshalled to XML.
   *
   * @param service The service providing this assertion
   * @todo  Is the service needed for marshalling to XML?
   */
  public SAML2Advice(final NIDPAuthenticationService service)
  {
    super("Advice", SAML2AssertionConstants.SAML_NS);
    m_service = service;
  }

  private SAML2Advice(final Element element, final MeProvider meProvider, final NIDPAuthenticationService service,
                      final Properties securityProperties)
  {
    // Stores the MeProvider among the security properties passed up, where getItemFactory reads it
    // back.
    super(element, new PropertiesAdder(securityProperties).add(KEY_ME_PROVIDER, meProvider));
    m_service = service;
  }

  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }

  @Override
  protected XMLBaseFactory<SAML2Assertion> getItemFactory()
  {
    // Nested assertions are built with the same service and security properties as this Advice.
    return SAML2Assertion.getFactory((MeProvider) getSecurityProperties().get(KEY_ME_PROVIDER), getService(),
                                     getSecurityProperties());
  }

  public void addAssertion(final SAML2Assertion assertion)
  {
    addValue(assertion);
  }
}
