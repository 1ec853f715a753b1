/*
 * SAML2-metadata KeyDescriptor used for WS-Federation signing keys. It is built either from a
 * certificate plus key use or by parsing an element through one shared factory.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.common.crypto.KeyUse;
import internal.osp.oidp.service.protocol.provider.metadata.KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2MetadataConstants;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public final class WSFedKeyDescriptor extends KeyDescriptor
{
  /**
   * This single stateless instance is what WSFedDescriptor's parsing constructor uses to find and
   * parse the KeyDescriptor child of a RoleDescriptor.
   */
  private static final XMLBaseFactory<WSFedKeyDescriptor> FACTORY =
      new XMLBaseFactoryImpl<WSFedKeyDescriptor>(SAML2MetadataConstants.SAML2_NS_MD, "KeyDescriptor")
  {
    @Override
    public WSFedKeyDescriptor newInstance(Element element)
    {
      return new WSFedKeyDescriptor(element);
    }
  };

  public static XMLBaseFactory<WSFedKeyDescriptor> getFactory()
  {
    return FACTORY;
  }

  public WSFedKeyDescriptor(X509Certificate cert, KeyUse keyUse)
  {
    super(cert, "KeyDescriptor", SAML2MetadataConstants.SAML2_NS_MD, keyUse);
  }

  private WSFedKeyDescriptor(Element element)
  {
    super(element);
  }
}
