/*
 * Provides one shared, lazily allocated entity resolver for the SAML2 protocol. It is set up with
 * a fixed list of SAML, XML signature, XML encryption and xml.xsd schema file names under
 * "/schemas/". register() hands the lazy holder to the shared XML parser pool, keyed by this
 * class.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.osp.oidp.service.protocol.protocol.ProtocolEntityResolver;

import java.util.Collection;

/**
 * SAML2 entity resolver.
 */
public class SAML2EntityResolver extends ProtocolEntityResolver {

  // Lazily allocated shared instance
  private static final LazyAllocator<SAML2EntityResolver>
    INSTANCE = new LazyAllocator<SAML2EntityResolver>(new LazyAllocator.HasAllocate<SAML2EntityResolver>() {
      @Override
      public SAML2EntityResolver allocate() {
        try {
          return new SAML2EntityResolver();
        }
        catch(final CoreException ce) {
          // allocate cannot throw the checked CoreException from the constructor, so the error is
          // rethrown unchecked.
          throw new IllegalStateException(ce);
        }
      }
    });

  /**
   * Registers the SAML2EntityResolver.
   *
   * @throws CoreException  if error occurs
   */
  public static void register()
  throws CoreException {
    // The holder is registered rather than a built instance.
    XMLParserPoolInstance.getPool().registerResolver(SAML2EntityResolver.class, INSTANCE);
  }

  private static final String SSTC_SAML  = "sstc-saml-schema-";
  /**
   * Built by concatenation, for example "sstc-saml-schema-" plus "metadata-2.0.xsd".
   */
  private static final String XSD_METADATA  = SSTC_SAML + "metadata-2.0.xsd";
  private static final String XSD_ASSERTION = SSTC_SAML + "assertion-2.0.xsd";
  private static final String XSD_PROTOCOL  = SSTC_SAML + "protocol-2.0.xsd";
  private static final String XSD_METADATA1x  = "sstc-saml1x-metadata.xsd";

  /**
   * Eight schema file names, including the SAML 1.x metadata schema alongside the SAML2 ones.
   */
  private static final Collection<? extends String> SCHEMA_NAMES = CollectionUtil.finalCollection(
      XSD_METADATA,
      XSD_ASSERTION,
      XSD_PROTOCOL,
      XSD_METADATA1x,
      "xmldsig-core-schema.xsd",
      "xenc-schema.xsd",
      "xenc-schema-11.xsd",
      "xml.xsd"
  );

  /**
   * Default constructor of the instance.
   *
   * @throws CoreException if error occurs
   */
  private SAML2EntityResolver() throws CoreException {
    super(SAML2Protocol.getProtocolId(), "/schemas/", SCHEMA_NAMES, null);
  }
}
