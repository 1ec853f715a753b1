/*
 * Serves a certificate chain over HTTP GET in a format the client picks. handle gets the system
 * chain and, when the request has a tenant, the tenant chain from the subclass, packs them as a
 * pair with empty arrays standing for absent chains, and answers 404 when both are empty. It then
 * picks a media type from the "output" parameter, or else from the Accept header, and looks up a
 * builder for it. The builder turns the pair into bytes plus an optional Content-Disposition
 * header. Builders read the same thread-local request context as handle, so they only work on the
 * request thread.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Subclasses supply the certificate use label and the two chains; all format selection, encoding
 * and error handling live here.
 */
public abstract class CertHandlerBase extends RequestEndpointImpl
{
  // Constants
  private static final String PARAM_OUTPUT = "output";
  /**
   * Used both to load the empty PKCS#12 store and to store it, so the downloaded file opens with
   * this same value.
   */
  private static final char[] KEYSTORE_PASSWORD = "password".toCharArray();
  /**
   * Fills the slot of an absent chain so the pair always has two elements and builders can test
   * emptiness instead of null.
   */
  private static final Certificate[] EMPTY_CERT_CHAIN = new Certificate[0];
  /**
   * Alias of the system certificate in the PKCS#12 output and key id of the system key in the JWKS
   * output; tenant entries use the tenant id.
   */
  private static final String DEFAULT_CHAIN_ALIAS = "osp";

  /**
   * MessageFormat patterns for download file names: {0} is the certificate use, so use "x" gives
   * "osp_x_client.pem".
   */
  private static final String SYSTEM_PEM_TEMPLATE     = "osp_{0}_client.pem";
  private static final String SYSTEM_CER_TEMPLATE     = "osp_{0}_client.cer";
  private static final String SYSTEM_PKCS12_TEMPLATE  = "osp_{0}_client.pkcs12";
  private static final String SYSTEM_JWK_TEMPLATE     = "osp_{0}_client.jwk";
  private static final String SYSTEM_JWKS_TEMPLATE    = "osp_{0}_client.jwks";
  /**
   * Tenant patterns put the tenant id ({1}) before the use ({0}); use "x" and tenant "t1" give
   * "osp_t1_x_client.pem".
   */
  private static final String TENANT_PEM_TEMPLATE     = "osp_{1}_{0}_client.pem";
  private static final String TENANT_CER_TEMPLATE     = "osp_{1}_{0}_client.cer";
  private static final String TENANT_PKCS12_TEMPLATE  = "osp_{1}_{0}_client.pkcs12";
  private static final String TENANT_JWK_TEMPLATE     = "osp_{1}_{0}_client.jwk";
  private static final String TENANT_JWKS_TEMPLATE    = "osp_{1}_{0}_client.jwks";

  // Messages
  private static final String MSG_UNEXPECTED_ERROR                    = "Unexpected error getting {0} certificate chain";
  /**
   * {0} is the certificate use, {1} the format label such as "PEM" or "JWKS".
   */
  private static final String MSG_UNEXPECTED_ENCODING_ERROR           = "Unexpected error encoding {0} certificate chain to {1}";

  // Members
  private final HasBuildResponse m_pemBuilder = new PemBuilder();
  /**
   * Builders are stateless, so one instance of each serves every request; they are declared above
   * the map so it sees them already set.
   */
  private final HasBuildResponse m_cerBuilder = new CerBuilder();
  private final HasBuildResponse m_pkcs12Builder = new PKCS12Builder();
  private final HasBuildResponse m_jwkBuilder = new JWKBuilder();
  private final HasBuildResponse m_jwksBuilder = new JWKSBuilder();
  /**
   * Maps each accepted media type to its builder; several types share one, e.g. text/plain and
   * octet-stream both get PEM, and plain JSON gets the key set.
   */
  private final Map<? extends MediaType, ? extends HasBuildResponse> m_responseBuilders =
      CollectionUtil.finalHashMap(
          CollectionUtil.newEntry(MediaType.APPLICATION_X_PEM_FILE, m_pemBuilder),
          CollectionUtil.newEntry(MediaType.APPLICATION_OCTET_STREAM, m_pemBuilder),
          CollectionUtil.newEntry(MediaType.TEXT_PLAIN, m_pemBuilder),
          CollectionUtil.newEntry(MediaType.APPLICATION_X_JAVA_KEYSTORE, m_pkcs12Builder),
          CollectionUtil.newEntry(MediaType.APPLICATION_PKIX_CERT, m_cerBuilder),
          CollectionUtil.newEntry(MediaType.APPLICATION_JSON, m_jwksBuilder),
          CollectionUtil.newEntry(MediaType.APPLICATION_JWK, m_jwkBuilder),
          CollectionUtil.newEntry(MediaType.APPLICATION_JWK_SET, m_jwksBuilder));

  /**
   * Case-insensitive, so output=PEM and output=pem both resolve to the PEM file type.
   */
  private static final Map<? extends String, ? extends MediaType> OUTPUT_TO_MEDIA_TYPE =
      CollectionUtil.finalTreeMap(
          StringUtil.CASE_IGNORE_COMPARATOR,
          CollectionUtil.newEntry("pem", MediaType.APPLICATION_X_PEM_FILE),
          CollectionUtil.newEntry("b64", MediaType.APPLICATION_X_PEM_FILE),
          CollectionUtil.newEntry("base64", MediaType.APPLICATION_X_PEM_FILE),
          CollectionUtil.newEntry("text", MediaType.APPLICATION_X_PEM_FILE),
          CollectionUtil.newEntry("der", MediaType.APPLICATION_PKIX_CERT),
          CollectionUtil.newEntry("cer", MediaType.APPLICATION_PKIX_CERT),
          CollectionUtil.newEntry("pkcs12", MediaType.APPLICATION_X_JAVA_KEYSTORE),
          CollectionUtil.newEntry("jwk", MediaType.APPLICATION_JWK),
          CollectionUtil.newEntry("jwks", MediaType.APPLICATION_JWK_SET),
          CollectionUtil.newEntry("json", MediaType.APPLICATION_JSON));

  /**
   * Label of the certificate, fed into file names and error messages.
   */
  private final String          m_certUse;

  private final EndpointData    m_endpointData;

  // Constructors
  protected CertHandlerBase(String certUse, String name, String eventName, String eventDescription)
  {
    m_certUse = certUse;
    // Only GET is allowed; the endpoint is registered as a configuration query for auditing.
    m_endpointData = new EndpointData(new EndpointDataSpecifier()
        .setName(name)
        .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
        .setEventName(eventName)
        .setEventDescription(eventDescription)
      .setAllowedMethods(HttpUtil.HttpMethod.GET));
  }

  protected String getCertUse()
  { return m_certUse; }

  /**
   * Either method may return null or an empty array to mean "no chain"; element 0 is taken as the
   * leaf and is the one compared and exported.
   */
  protected abstract Certificate[] getSystemChain();
  protected abstract Certificate[] getTenantChain();

  @Override
  public EndpointData getEndpointData()
  {  return m_endpointData; }

  // Public methods
  @Override
  public void handle()
  throws CoreRequestException
  {
    // Any failure below other than CoreRequestException is logged and wrapped, so callers see one
    // exception type.
    try
    {
      // The result is a DeuceSet of two chains: the first is the system chain, the second the tenant chain.
      // The tenant chain is only looked up if a tenant exists, and it is dropped if it matches the system chain.
      // A missing chain is represented by an empty array.
      Collection<Certificate[]> chains = null;

      OSPRequestContext context = OSPRequestContext.getThreadLocal();

      Certificate[] systemChain = getSystemChain();
      Certificate[] tenantChain = null;

      // Without a tenant the tenant chain is never fetched and its slot stays empty.
      if (context.tenantExists())
      {
        tenantChain = getTenantChain();

        // When both chains share the same leaf, the tenant chain is dropped so the same
        // certificate is not served twice.
        if (!ArrayUtil.isEmpty(systemChain) && !ArrayUtil.isEmpty(tenantChain) && CertificateUtil.equals(systemChain[0], tenantChain[0]))
          tenantChain = null;
      }

      // Null means absent; an empty but non-null system array still yields a pair, which the
      // emptiness check below turns into a 404.
      if (systemChain != null)
        if (tenantChain == null)
          chains = new DeuceSet<>(systemChain, EMPTY_CERT_CHAIN);
        else
          chains = new DeuceSet<>(systemChain, tenantChain);
      else
        if (tenantChain != null)
          chains = new DeuceSet<>(EMPTY_CERT_CHAIN, tenantChain);

      // Past this check at least one slot is non-empty, and without a tenant it is the system
      // slot, so a builder falling back to the system chain always finds element 0.
      if (CollectionUtil.isEmpty(chains) || (ArrayUtil.isEmpty(CollectionUtil.getFirst(chains)) && ArrayUtil.isEmpty(CollectionUtil.getNth(1, chains))))
      {
        UIResponder.errorResponse(null, 404);
        return;
      }

      // Now try to retrieve accepted output format from request.

      String outputType = context.getParameter(PARAM_OUTPUT);
      HasBuildResponse builder = null;

      Collection<MediaType> acceptTypes = null;

      if (StringUtil.isDefined(outputType))
      {
        // Known short names are tried first; e.g. "der" becomes the PKIX cert type.
        MediaType outType = OUTPUT_TO_MEDIA_TYPE.get(outputType);

        if (outType != null)
          acceptTypes = Collections.singleton(outType);
        else
        {
          // Otherwise the value is parsed as a media type name; anything it does not recognise
          // comes back as UNSUPPORTED and is refused with 406.
          outType = MediaType.UNSUPPORTED.fromXml(outputType);

          if (outType == MediaType.UNSUPPORTED)
          {
            UIResponder.errorResponse(null, 406); // Unknown type
            return;
          }
          else
            acceptTypes = Collections.singleton(outType);
        }
      }
      else
        acceptTypes = HttpUtil.getAcceptTypes(context.getRequest().getHeaders("Accept"));

      MediaType outType = null;

      // No Accept header and no parameter: PEM is served, and outType stays null so the PEM
      // builder's own type is used.
      if (CollectionUtil.isEmpty(acceptTypes))
        builder = m_pemBuilder; // Default builder.
      else
        for (MediaType acceptType : acceptTypes)
        {
          builder = m_responseBuilders.get(acceptType);

          if (builder != null)
          {
            outType = acceptType;
            break;
          }
        }

      if (builder == null)
      {
        UIResponder.errorResponse(null, 406); // Server doesn't produce acceptable type.
        return;
      }

      // Builders take the certificate use from here but read the tenant from the request context
      // themselves.
      Response response = builder.getResponse(getCertUse(), chains);
      String contentDispositionHeader = response.getContentDispositionHeader();

      if (StringUtil.isDefined(contentDispositionHeader))
        UIResponder.setResponseHeader("Content-Disposition", contentDispositionHeader);

      // Success!!! Send it back.
      UIResponder.byteResponse(response.getContent(),  outType != null ? outType : builder.getMediaType());
      return;
    }
    catch (CoreRequestException cre)
    { throw cre; }
    catch (final Throwable t)
    {
      // This exception is not something used in the expected program flow. It's some sort of system error or
      // corruption of the underlying data. Log it.
      // Use the tenant logger if a tenant exists, otherwise the common logger.
      OSPCommonLogger logger = OSPLogging.getLogger();
      // Log with the tenant's logger when a tenant exists, otherwise the common one.
      if (OSPRequestContext.getThreadLocal().tenantExists())
        logger = OSPRequestContext.getThreadLocal().getTenant().getLogging();
    
      String message = MessageFormat.format(MSG_UNEXPECTED_ERROR, getCertUse());
      StackUtil.logThrowable(message, t, logger);
      throw new CoreRequestException(message, t);
    }
  }

  /**
   * Immutable pair of encoded body and header value; a null header means none is sent.
   */
  private class Response
  {
    private final byte[] m_content;
    private final String m_contentDispositionHeader;

    Response(byte[] content, String contentDispositionHeader)
    {
      m_content = content;
      m_contentDispositionHeader = contentDispositionHeader;
    }

    public byte[] getContent()
    { return m_content; }

    public String getContentDispositionHeader()
    { return m_contentDispositionHeader; }
  }

  private interface HasBuildResponse
  {
    MediaType getMediaType();
    /**
     * chains holds the system chain first and the tenant chain second, neither null, as packed by
     * handle.
     */
    Response getResponse(String certUse, Collection<? extends Certificate[]> chains) throws CoreRequestException;
  }

  /**
   * Encodes one whole chain as PEM text in UTF-8.
   */
  private class PemBuilder
  implements HasBuildResponse
  {
    @Override
    public Response getResponse(String certUse, Collection<? extends Certificate[]> chains) throws CoreRequestException
    {
      try
      {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        // Prefer the tenant chain if a tenant exists, otherwise fall back to the system chain.
        Certificate[] chain = null;
        String contentDispositionHeader = null;

        if (context.tenantExists())
        {
          // Tenant chain wins when present; the header names the tenant file.
          chain = CollectionUtil.getNth(1, chains);

          if (!ArrayUtil.isEmpty(chain))
            contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(TENANT_PEM_TEMPLATE, certUse, context.getTenantId()));
        }

        // Covers both no tenant and an empty tenant slot, replacing any header set above.
        if (ArrayUtil.isEmpty(chain))
        {
          chain = CollectionUtil.getFirst(chains);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(SYSTEM_PEM_TEMPLATE, certUse));
        }

        return new Response(StringUtil.toUTF8Bytes(CertificateUtil.toPEM(chain)), contentDispositionHeader);
      }
      catch (CertificateEncodingException cee)
      {
        throw new CoreRequestException(MessageFormat.format(MSG_UNEXPECTED_ENCODING_ERROR, getCertUse(), "PEM"), cee);
      }
    }

    @Override
    public MediaType getMediaType()
    {  return MediaType.APPLICATION_X_PEM_FILE; }
  }


  /**
   * Like the PEM builder, but returns only the leaf certificate in DER form.
   */
  private class CerBuilder
  implements HasBuildResponse
  {
    @Override
    public Response getResponse(String certUse, Collection<? extends Certificate[]> chains) throws CoreRequestException
    {
      try
      {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        // Prefer the tenant chain if a tenant exists, otherwise fall back to the system chain.
        Certificate[] chain = null;
        String contentDispositionHeader = null;

        if (context.tenantExists())
        {
          chain = CollectionUtil.getNth(1, chains);

          if (!ArrayUtil.isEmpty(chain))
            contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(TENANT_CER_TEMPLATE, certUse, context.getTenantId()));
        }

        if (ArrayUtil.isEmpty(chain))
        {
          chain = CollectionUtil.getFirst(chains);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(SYSTEM_CER_TEMPLATE, certUse));
        }

        // Element 0 exists here because of the emptiness check in handle.
        return new Response(chain[0].getEncoded(), contentDispositionHeader);
      }
      catch (CertificateEncodingException cee)
      {
        throw new CoreRequestException(MessageFormat.format(MSG_UNEXPECTED_ENCODING_ERROR, getCertUse(), "DER"), cee);
      }
    }

    @Override
    public MediaType getMediaType()
    {  return MediaType.APPLICATION_X_PEM_FILE; }
  }

  /**
   * Builds a fresh in-memory PKCS#12 store holding leaf certificates as trusted entries, one per
   * available chain.
   */
  private class PKCS12Builder
  implements HasBuildResponse
  {
    @Override
    public MediaType getMediaType()
    {  return MediaType.APPLICATION_X_JAVA_KEYSTORE; }

    @Override
    public Response getResponse(String certUse, Collection<? extends Certificate[]> chains) throws CoreRequestException
    {
      try
      {
        String contentDispositionHeader = null;

        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store; it must be loaded before entries can be set.
        keystore.load(null, KEYSTORE_PASSWORD);

        // Put system cert in store under DEFAULT_CHAIN_ALIAS
        Certificate[] chain = CollectionUtil.getFirst(chains);

        if (!ArrayUtil.isEmpty(chain))
        {
          keystore.setCertificateEntry(DEFAULT_CHAIN_ALIAS, chain[0]);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(false, MessageFormat.format(SYSTEM_PKCS12_TEMPLATE, certUse));
        }

        // Put tenant cert in store under tenant id, if we are in tenant realm.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        chain = CollectionUtil.getNth(1, chains);

        // The tenant slot is checked only with a tenant present; when both entries are added the
        // file name switches to the tenant pattern.
        if (context.tenantExists() && !ArrayUtil.isEmpty(chain))
        {
          keystore.setCertificateEntry(context.getTenantId(), chain[0]);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(false, MessageFormat.format(TENANT_PKCS12_TEMPLATE, certUse, context.getTenantId()));
        }

        // Write the PKCS12 keystore to a byte array and return it
        try (MemoryOutputStream mos = new MemoryOutputStream())
        {
          // Serialised with the same password it was loaded with.
          keystore.store(mos, KEYSTORE_PASSWORD);
          return new Response(mos.toByteArray(), contentDispositionHeader);
        }
      }
      catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
      {
        throw new CoreRequestException(MessageFormat.format(MSG_UNEXPECTED_ENCODING_ERROR, getCertUse(), "PKCS#12"), e);
      }
    }
  }

  private static abstract class JWKBuilderBase
  implements HasBuildResponse
  {
    /**
     * Throws ClassCastException on a non-X.509 element; the JWK builders catch it and wrap it with
     * the format name.
     */
    protected static X509Certificate[] toX509(Certificate[] certChain)
    throws ClassCastException
    {
      X509Certificate[] chain = new X509Certificate[certChain.length];

      for (int i = 0; i < certChain.length; ++i)
        chain[i] = (X509Certificate) certChain[i];

      return chain;
    }

    /**
     * Pretty-prints with two-space indentation into UTF-8 bytes.
     */
    protected static byte[] toJson(HasToJson json)
    throws IOException
    {
      try (MemoryOutputStream mos = new MemoryOutputStream())
      {
        Writer writer = new OutputStreamWriter(mos, StringUtil.UTF_8);
        JSONSerializer serializer = new JSONSerializer(writer);
        serializer.setIndent(true);
        serializer.setWhitespace("  ");
        json.toJson(serializer);
        // The writer buffers characters, so it must be flushed before the bytes are read or output
        // would be cut short.
        writer.flush();

        return mos.toByteArray();
      }
    }
  }

  /**
   * Emits a single JWK built from one whole chain, preferring the tenant chain.
   */
  private class JWKBuilder
  extends JWKBuilderBase
  {
    @Override
    public MediaType getMediaType()
    { return MediaType.APPLICATION_JWK; }

    @Override
    public Response getResponse(String certUse, Collection<? extends Certificate[]> chains) throws CoreRequestException
    {
      try
      {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        // Prefer the tenant chain if a tenant exists, otherwise fall back to the system chain.
        Certificate[] chain = null;
        String contentDispositionHeader = null;

        if (context.tenantExists())
        {
          chain = CollectionUtil.getNth(1, chains);

          // The tenant slot is never null after handle, so this header is set even for an empty
          // slot and is then replaced by the system branch below.
          if (chain != null)
            contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(TENANT_JWK_TEMPLATE, certUse, context.getTenantId()));
        }

        if (ArrayUtil.isEmpty(chain))
        {
          chain = CollectionUtil.getFirst(chains);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(SYSTEM_JWK_TEMPLATE, certUse));
        }

        JWKey key = new JWKey(toX509(chain));

        // Now serialize to JSON
        return new Response(toJson(key), contentDispositionHeader);
      }
      catch (ClassCastException | IOException e)
      {
        throw new CoreRequestException(MessageFormat.format(MSG_UNEXPECTED_ENCODING_ERROR, getCertUse(), "JWK"), e);
      }
    }
  }

  /**
   * Emits a key set with up to two keys, keyed "osp" for the system chain and the tenant id for
   * the tenant chain.
   */
  private class JWKSBuilder
  extends JWKBuilderBase
  {
    @Override
    public MediaType getMediaType()
    { return MediaType.APPLICATION_JWK_SET; }

    @Override
    public Response getResponse(String certUse, Collection<? extends Certificate[]> chains)
    throws CoreRequestException
    {
      try
      {
        JWKeySet keySet = JWKeySetFactory.getInstance().newInstance();
        String contentDispositionHeader = null;

        // Put system cert in JWKS under DEFAULT_CHAIN_ALIAS
        Certificate[] chain = CollectionUtil.getFirst(chains);

        // An empty system slot adds no key, so a tenant-only set holds just the tenant key.
        if (!ArrayUtil.isEmpty(chain))
        {
          JWKey key = new JWKey(toX509(chain));
          key.setKeyId(DEFAULT_CHAIN_ALIAS);
          keySet.addKey(key);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(SYSTEM_JWKS_TEMPLATE, certUse));
        }

        // Put tenant cert in JWKS under tenant id, if we are in tenant realm.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        chain = CollectionUtil.getNth(1, chains);

        // When both keys are added, the tenant file name overrides the system one.
        if (context.tenantExists() && !ArrayUtil.isEmpty(chain))
        {
          JWKey key = new JWKey(toX509(chain));
          key.setKeyId(context.getTenantId());
          keySet.addKey(key);
          contentDispositionHeader = HttpUtil.getContentDispositionHeader(true, MessageFormat.format(TENANT_JWKS_TEMPLATE, certUse, context.getTenantId()));
        }

        // Now serialize to JSON
        return new Response(toJson(keySet), contentDispositionHeader);
      }
      catch (IOException | ClassCastException e)
      {
        throw new CoreRequestException(MessageFormat.format(MSG_UNEXPECTED_ENCODING_ERROR, getCertUse(), "JWKS"), e);
      }
    }
  }
}
