package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ContentVerifierProviderBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * <p>
 * Processor for issuing data requests and responses according to the Online
 * Certificate Status Protocol (OCSP) as defined in RFC 6960
 * (http://tools.ietf.org/html/rfc6960).
 * </p>
 */
class OCSPProcessor
{
   //////////////////////////////////////////////////////////////////////////////////////
   // Inner Classes
   //////////////////////////////////////////////////////////////////////////////////////
   public static enum OCSPStatusCode
   {
      UNKNOWN( -1, "Unknown" ), SUCCESSFUL( 0, "successful" ), MALFORMED_REQUEST( 1, "malformedRequest" ),
      INTERNAL_ERROR( 2, "internalError" ), TRY_LATER( 3, "tryLater" ), SIG_REQUIRED( 5, "sigRequired" ),
      UNAUTHORIZED( 6, "unauthorized" );

      private final int m_status;
      private final String m_message;

      /**
       * Create a new <code>OCSPStatusCode</code> instance.
       * 
       * @param status
       *           status code
       * @param message
       *           description of status
       */
      OCSPStatusCode( int status, String message )
      {
         m_status = status;
         m_message = message;
      }

      /**
       * @return the status of this OCSP status code
       */
      public int getStatus()
      {
         return m_status;
      }

      /**
       * @return the descriptive message associated with this OCSP status code
       */
      public String getMessage()
      {
         return m_message;
      }

      /**
       * Obtain the <code>OCSPStatusCode</code> instance associated with the specified
       * status code.
       * 
       * @param status
       *           status code to retrieve
       * @return the <code>OCSPStatusCode</code> instance associated with the specified
       *         status code, or this instance if no such code exists
       */
      private OCSPStatusCode fromStatus( int status )
      {
         // Starts from the receiver so an unmatched number returns the constant this was called
         // on; callers pick the fallback by choosing the receiver.
         OCSPStatusCode code = this;
         for ( OCSPStatusCode v : values() )
         {
            if ( v.getStatus() == status )
            {
               code = v;
               break;
            }
         }
         return code;
      }
   }

   /**
    * Reason that an OCSP response was invalid.
    */
   public static enum OCSPInvalidResponseReason
   {
      /**
       * Certificate path of response signer did not validate with the provided truststore
       */
      UNTRUSTED,
      /**
       * Response signature is not valid
       */
      BAD_SIGNATURE,
      /**
       * Response identifier does not match the expected information
       */
      RESPONSE_ID_MISMATCH,
      /**
       * Response does not contain any data
       */
      NO_RESPONSES,
      /**
       * The current date is before the response
       */
      NOT_YET_VALID,
      /**
       * The current date is after the response
       */
      NO_LONGER_VALID,
      /**
       * Response contains information for a certificate that was not requested
       */
      UNREQUESTED_CERT,
   }

   /**
    * Base exception for OCSP request issue.
    */
   abstract static class OCSPRequestException extends Exception
   {
      private static final long serialVersionUID = -2774768155986961658L;

      /**
       * Create a new <code>OCSPRequestException</code> instance.
       * 
       * @param message
       *           message
       */
      protected OCSPRequestException( String message )
      {
         this( message, null );
      }

      /**
       * Create a new <code>OCSPRequestException</code> instance.
       * 
       * @param message
       *           message
       * @param cause
       *           cause
       */
      protected OCSPRequestException( String message, Throwable cause )
      {
         super( message, cause );
      }
   }

   /**
    * Exception thrown when an internal error occurs while issuing a request.
    */
   static class OCSPRequestInternalException extends OCSPRequestException
   {
      private static final long serialVersionUID = 5035920316783478614L;

      /**
       * Create a new <code>OCSPRequestInternalException</code> instance.
       * 
       * @param message
       *           message
       */
      private OCSPRequestInternalException( String message )
      {
         this( message, null );
      }

      /**
       * Create a new <code>OCSPRequestInternalException</code> instance.
       * 
       * @param message
       *           message
       * @param cause
       *           cause
       */
      private OCSPRequestInternalException( String message, Throwable cause )
      {
         super( message, cause );
      }
   }

   /**
    * Exception thrown when a communication error occurs while issuing the request.
    */
   static class OCSPRequestCommunicationException extends OCSPRequestException
   {
      private static final long serialVersionUID = -7520928789583338893L;

      /**
       * Create a new <code>OCSPRequestCommunicationException</code> instance.
       * 
       * @param message
       *           message
       */
      private OCSPRequestCommunicationException( String message )
      {
         this( message, null );
      }

      /**
       * Create a new <code>OCSPRequestCommunicationException</code> instance.
       * 
       * @param message
       *           message
       * @param cause
       *           cause
       */
      private OCSPRequestCommunicationException( String message, Throwable cause )
      {
         super( message, cause );
      }
   }

   /**
    * Base exception type for problems processing responses.
    */
   abstract static class OCSPResponseException extends Exception
   {
      private static final long serialVersionUID = -2491998256258815573L;

      /**
       * Create a new <code>OCSPResponseException</code> instance.
       * 
       * @param message
       *           message
       */
      protected OCSPResponseException( String message )
      {
         this( message, null );
      }

      /**
       * Create a new <code>OCSPResponseException</code> instance.
       * 
       * @param message
       *           message
       * @param cause
       *           cause
       */
      protected OCSPResponseException( String message, Throwable cause )
      {
         super( message, cause );
      }
   }

   /**
    * Exception thrown when an internal error occurs attempting to process a response.
    */
   static class OCSPResponseInternalException extends OCSPResponseException
   {
      private static final long serialVersionUID = 8045466210244795391L;

      /**
       * Create a new <code>OCSPResponseInternalException</code> instance.
       * 
       * @param message
       *           message
       */
      private OCSPResponseInternalException( String message )
      {
         this( message, null );
      }

      /**
       * Create a new <code>OCSPResponseInternalException</code> instance.
       * 
       * @param message
       *           message
       * @param cause
       *           cause
       */
      private OCSPResponseInternalException( String message, Throwable cause )
      {
         super( message, cause );
      }
   }

   /**
    * Exception thrown when the response appeared to be invalid.
    */
   static class OCSPResponseInvalidException extends OCSPResponseException
   {
      private static final long serialVersionUID = 6389205825664105239L;

      private final OCSPInvalidResponseReason m_reason;

      /**
       * Create a new <code>OCSPResponseInvalidException</code> instance.
       * 
       * @param message
       *           message
       * @param reason
       *           reason for the validation failure
       */
      private OCSPResponseInvalidException( String message, OCSPInvalidResponseReason reason )
      {
         this( message, reason, null );
      }

      /**
       * Create a new <code>OCSPResponseInvalidException</code> instance.
       * 
       * @param message
       *           message
       * @param reason
       *           reason for the validation failure
       * @param cause
       *           cause
       */
      private OCSPResponseInvalidException( String message, OCSPInvalidResponseReason reason, Throwable cause )
      {
         super( message, cause );
         m_reason = reason;
      }

      /**
       * @return the reason for the validation failure
       */
      public OCSPInvalidResponseReason getReason()
      {
         return m_reason;
      }
   }

   /**
    * Exception thrown when the response had a status other than success.
    */
   static class OCSPResponseStatusException extends OCSPResponseException
   {
      private static final long serialVersionUID = 5284035489182758644L;

      private final OCSPStatusCode m_code;

      /**
       * Create a new <code>OCSPResponseStatusException</code> instance.
       * 
       * @param message
       *           message
       * @param code
       *           response code
       */
      private OCSPResponseStatusException( String message, OCSPStatusCode code )
      {
         this( message, code, null );
      }

      /**
       * Create a new <code>OCSPResponseStatusException</code> instance.
       * 
       * @param message
       *           message
       * @param code
       *           response code
       * @param cause
       *           cause
       */
      private OCSPResponseStatusException( String message, OCSPStatusCode code, Throwable cause )
      {
         super( message, cause );
         m_code = code;
      }

      /**
       * @return the response code of the response
       */
      public OCSPStatusCode getCode()
      {
         return m_code;
      }
   }

   /**
    * Extension of a digest calculator which provides access to a SHA-1 based digest.
    */
   private static class OCSPDigestCalculator implements DigestCalculator
   {
      private final MemoryOutputStream m_os = new MemoryOutputStream( 1024 );

      private final MessageDigest m_digest = MessageDigest.getInstance( "SHA-1" );

      /**
       * Create a new <code>OCSPDigestCalculator</code> instance.
       * 
       * @throws NoSuchAlgorithmException
       *            if a SHA-1 digest implementation could not be found
       */
      OCSPDigestCalculator() throws NoSuchAlgorithmException
      {}

      /**
       * {@inheritDoc}
       * 
       * @see org.bouncycastle.operator.DigestCalculator#getAlgorithmIdentifier()
       */
      @Override
      public AlgorithmIdentifier getAlgorithmIdentifier()
      {
         return RespID.HASH_SHA1;
      }

      /**
       * {@inheritDoc}
       * 
       * @see org.bouncycastle.operator.DigestCalculator#getOutputStream()
       */
      @Override
      public OutputStream getOutputStream()
      {
         return m_os;
      }

      /**
       * {@inheritDoc}
       * 
       * @see org.bouncycastle.operator.DigestCalculator#getDigest()
       */
      @Override
      public byte[] getDigest()
      {
         // The calculator buffers everything written to its stream and hashes it only when the
         // digest is requested. Both the digest and the buffer are then reset, so the same
         // instance can be reused for the next value without earlier input leaking into it.
         byte[] data = m_os.toByteArray();
         m_digest.update( data );
         byte[] result = m_digest.digest();
         m_digest.reset();
         try
         {
            m_os.reset();
         }
         catch ( IOException e )
         {
            throw new IllegalStateException( "Unexpected exception", e );
         }
         return result;
      }
   }

   static class OCSPStatus
   {
      private final CertificateStatus m_status;

      private OCSPStatus( CertificateStatus status )
      {
         m_status = status;
      }

      public X509Client.RevocationStatus getStatus()
      {
         // A null certificate status is the library's encoding of "good", so null maps to
         // NOT_REVOKED; anything other than null or unknown is treated as revoked.
         X509Client.RevocationStatus status = X509Client.RevocationStatus.REVOKED;
         if ( m_status == null )
         {
            status = X509Client.RevocationStatus.NOT_REVOKED;
         }
         else if ( m_status instanceof UnknownStatus )
         {
            status = X509Client.RevocationStatus.UNKNOWN;
         }
         return status;
      }

      public Date getRevocationTime()
      {
         Date date = null;
         if ( m_status instanceof RevokedStatus )
         {
            date = ( ( RevokedStatus ) m_status ).getRevocationTime();
         }
         return date;
      }

      public String getRevocationReason()
      {
         // -1 is passed when there is no revoked status or the revocation carries no reason code.
         int reason = -1;
         if ( m_status instanceof RevokedStatus && ( ( RevokedStatus ) m_status ).hasRevocationReason() )
         {
            reason = ( ( RevokedStatus ) m_status ).getRevocationReason();
         }
         return X509Util.getReasonFromCRLCode( reason );
      }
   }

   /**
    * <code>ContentWriter</code> for writing OCSP request data directly to a stream.
    */
   private static class OCSPRequestWriter implements ContentWriter
   {
      private final byte[]        m_data;

      /**
       * Create a new <code>OCSPRequestWriter</code> instance.
       * 
       * @param data
       *           request data to write
       */
      OCSPRequestWriter( byte[] data )
      {
         m_data = data;
      }

      /**
       * @return the request data to be written
       */
      protected byte[] getData()
      {
         return m_data;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public MediaType getMediaType()
      {
         return MediaType.APPLICATION_OCSP_REQUEST;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public Charset getEncoding()
      {
         // The body is binary DER, so this charset does not affect the bytes that are written.
         return StringUtil.UTF_8;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void writeContent( OutputStream stream ) throws IOException
      {
         stream.write( getData() );
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public StringBuilder buildString( StringBuilder builder, int tabLevel )
      {
         StringUtil.toStringSimpleClass( builder, this, tabLevel );
         StringUtil.toString( builder, "Data length", Integer.valueOf( getData().length ), tabLevel + 1 );
         return builder;
      }
   }

   /**
    * <code>ResponseReader</code> for extracting the OCSP response from an HTTP
    * response.
    */
   private static class OCSPResponseReader implements ResponseReader<OCSPResp>
   {

      /**
       * {@inheritDoc}
       */
      @Override
      public Collection<? extends MediaType> getSupportedMediaTypes()
      {
         return Collections.singleton( MediaType.APPLICATION_OCSP_RESPONSE );
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public OCSPResp constructResponse( InputStream stream, Charset charset ) throws IOException
      {
         return new OCSPResp( stream );
      }
   }

   //////////////////////////////////////////////////////////////////////////////////////
   // Variables
   //////////////////////////////////////////////////////////////////////////////////////
   private final X509Env                      m_env;

   private final Collection<? extends X509Certificate> m_certificates;
   private final X509Certificate               m_issuerCert;
   private final KeyStore                     m_ocspTruststore;

   private final PrivateKey                   m_signingKey;
   private final X509Certificate               m_signingCert;
   private final String                       m_signatureAlgorithm;

   private final Map<CertificateID, X509Certificate>   m_requestCerts;

   //////////////////////////////////////////////////////////////////////////////////////
   // Constructors
   //////////////////////////////////////////////////////////////////////////////////////
   /**
    * Create a new <code>OCSPProcessor</code> instance.
    * 
    * @param env
    *           environment
    * @param cert
    *           X.509 certificate with which to sign OCSP requests
    * @param key
    *           private key with which to sign OCSP requests
    * @param certificates
    *           certificates to validate
    * @param issuerCert
    *           issuer of the certificates
    * @param ocspTruststore
    *           truststore containing trusted certificates for signing OCSP responses
    * @throws CoreInitializationException
    *            if one or more of the parameters is uninitialized
    */
   OCSPProcessor( final X509Env env, final X509Certificate cert, final Key key, final X509Certificate[] certificates,
         final X509Certificate issuerCert, final KeyStore ocspTruststore )
      throws CoreInitializationException
   {
      this( env, cert, key, null, certificates, issuerCert, ocspTruststore );
   }

   /**
    * Create a new <code>OCSPProcessor</code> instance.
    * 
    * @param env
    *           environment
    * @param cert
    *           X.509 certificate with which to sign OCSP requests
    * @param key
    *           private key with which to sign OCSP requests
    * @param signatureAlgorithm
    *           the name of the signature algorithm to use to sign the request (e.g.
    *           SHA256withRSA)
    * @param certificates
    *           certificates to validate
    * @param issuerCert
    *           issuer of the certificates
    * @param ocspTruststore
    *           truststore containing trusted certificates for signing OCSP responses
    * @throws CoreInitializationException
    *            if one or more of the parameters is uninitialized
    */
   OCSPProcessor( final X509Env env, final X509Certificate cert, final Key key, final String signatureAlgorithm, final X509Certificate[] certificates,
                  final X509Certificate issuerCert, final KeyStore ocspTruststore )
      throws CoreInitializationException
   {
      this( env, certificates, issuerCert, ocspTruststore, cert, key, signatureAlgorithm );

      // This check runs only after the delegated constructor has finished, so with a null cert but
      // a non-null key, that constructor fails first with a NullPointerException while choosing a
      // default algorithm.
      if ( cert == null || key == null )
      {
         throw new CoreInitializationException( "At least one parameter of OCSPProcessor was uninitialized." );
      }
   }

   /**
    * Create a new <code>OCSPProcessor</code> instance.
    * 
    * @param env
    *           environment
    * @param certificates
    *           certificates to validate
    * @param issuerCert
    *           issuer of the certificates
    * @param ocspTruststore
    *           truststore containing trusted certificates for signing OCSP responses
    * @throws CoreInitializationException
    *            if one or more of the parameters is uninitialized
    */
   OCSPProcessor( final X509Env env, final X509Certificate[] certificates, final X509Certificate issuerCert, final KeyStore ocspTruststore )
      throws CoreInitializationException
   {
      this( env, certificates, issuerCert, ocspTruststore, null, null, null );
   }

   /**
    * Create a new <code>OCSPProcessor</code> instance.
    * 
    * @param env
    *           environment
    * @param certificates
    *           certificates to validate
    * @param issuerCert
    *           issuer of the certificates
    * @param ocspTruststore
    *           truststore containing trusted certificates for signing OCSP responses
    * @param signingCert
    *           certificate with which to sign OCSP requests, or <code>null</code>
    * @param signingKey
    *           private key with which to sign OCSP requests, or <code>null</code>
    * @param signatureAlgorithm
    *           the name of the signature algorithm, or <code>null</code> to choose one
    *           from the signing key type
    * @throws CoreInitializationException
    *            if one or more of the parameters is uninitialized
    */
   protected OCSPProcessor( final X509Env env, final X509Certificate[] certificates, final X509Certificate issuerCert, final KeyStore ocspTruststore, final X509Certificate signingCert,
                            final Key signingKey, final String signatureAlgorithm )
      throws CoreInitializationException
   {
      m_env = env;

      // Signing inputs may be null here; only the certificates to check, their issuer and the
      // truststore are required.
      if ( ArrayUtil.isEmpty( certificates ) || issuerCert == null || ocspTruststore == null )
      {
         throw new CoreInitializationException( "At least one parameter of OCSPProcessor was uninitialized." );
      }

      m_ocspTruststore = ocspTruststore;

      // Copy into an unmodifiable collection
      Collection<X509Certificate> haveCerts = new ArrayList<>( certificates.length );
      for ( X509Certificate cert : certificates )
      {
         haveCerts.add( cert );
      }
      m_certificates = Collections.unmodifiableCollection( haveCerts );

      m_issuerCert = issuerCert;

      // This map holds the certificates still awaiting a response and is filled while the request
      // is built.
      m_requestCerts = new HashMap<>( CollectionUtil.getHashInitialCapacity( certificates.length ) );

      m_signingCert = signingCert;
      // The cast throws ClassCastException if a key other than a private key is passed.
      m_signingKey = ( PrivateKey ) signingKey;

      String algorithm = signatureAlgorithm;
      // Signing is decided by the key alone, and the default algorithm is taken from the
      // certificate's public key, so a key without a certificate cannot get a default. For
      // example, a key algorithm of "RSA" selects SHA256withRSA and "EC" selects SHA256withECDSA.
      // The match is a substring test on the upper-cased name, so any name containing "RSA" or
      // "EC" counts.
      if ( isSign() && !StringUtil.isDefined( signatureAlgorithm ) )
      {
         String keyAlgorithm = getSigningCert().getPublicKey().getAlgorithm().toUpperCase();
         if ( keyAlgorithm.contains( "RSA" ) )
         {
            algorithm = "SHA256withRSA";
         }
         else if ( keyAlgorithm.contains( "EC" ) )
         {
            algorithm = "SHA256withECDSA";
         }
         else
         {
            // No default algorithm for other key types
            throw new IllegalStateException( "No default signing algorithm for " + getSigningCert().getPublicKey().getAlgorithm() );
         }
      }

      m_signatureAlgorithm = algorithm;
   }

   //////////////////////////////////////////////////////////////////////////////////////
   // Methods
   //////////////////////////////////////////////////////////////////////////////////////
   /**
    * @return <code>true</code> if requests are signed
    */
   public boolean isSign()
   {
      // A request is signed exactly when a signing key was supplied.
      return getSigningKey() != null;
   }

   /**
    * @return the environment
    */
   protected X509Env getEnv()
   {
      return m_env;
   }

   /**
    * @return the certificates to be validated
    */
   protected Collection<? extends X509Certificate> getCertificates()
   {
      return m_certificates;
   }

   /**
    * @return the issuer of the certificates to be validated
    */
   protected X509Certificate getIssuerCert()
   {
      return m_issuerCert;
   }

   /**
    * @return the truststore containing trusted certificates for signing OCSP responses
    */
   protected KeyStore getOCSPTruststore()
   {
      return m_ocspTruststore;
   }

   /**
    * @return the key with which the request will be signed, or <code>null</code> if the
    *         request is unsigned
    */
   protected PrivateKey getSigningKey()
   {
      return m_signingKey;
   }

   /**
    * @return the certificate with which the request will be signed, or <code>null</code>
    *         if the request is unsigned
    */
   protected X509Certificate getSigningCert()
   {
      return m_signingCert;
   }

   /**
    * @return the name of the signature algorithm to use to sign requests
    */
   protected String getSignatureAlgorithm()
   {
      return m_signatureAlgorithm;
   }

   /**
    * @return map of requested certificates
    */
   protected Map<CertificateID, X509Certificate> getRequestCerts()
   {
      return m_requestCerts;
   }

   /**
    * Obtain the request to be sent to the OCSP server.
    * 
    * @return the DER-encoded form of the OCSP request
    * @throws OCSPRequestInternalException
    *            if an internal error occurs generating the request
    */
   private byte[] getRequest() throws OCSPRequestInternalException
   {
      OCSPReqBuilder reqBuilder = new OCSPReqBuilder();

      // Add the requests
      for ( X509Certificate cert : getCertificates() )
      {
         // Create the CertificateID object
         JcaCertificateID certId;
         try
         {
            // The identifier hashes the issuer's name and key with SHA-1 and adds the
            // certificate's serial number, so two requested certificates with the same serial
            // number under this issuer give equal identifiers and the later one replaces the
            // earlier one in the request map.
            certId = new JcaCertificateID( new OCSPDigestCalculator(), getIssuerCert(), cert.getSerialNumber() );
         }
         catch ( CertificateEncodingException | NoSuchAlgorithmException | OCSPException e )
         {
            throw new OCSPRequestInternalException( "Error creating certificate identifier", e );
         }

         // Recording each identifier lets the response be mapped back to the certificate it
         // describes, since responses carry only the identifier and not the certificate itself.
         getRequestCerts().put( certId, cert );

         // Request this certificate
         reqBuilder.addRequest( certId );
      }

      // Sign/generate the request
      try
      {
         byte[] data;

         if ( isSign() )
         {
            // Sign the request
            // Use the signing certificate's subject DN as the requestor name
            X500Name name =  JcaX500NameUtil.getSubject( getSigningCert() );
            reqBuilder.setRequestorName( new GeneralName( name ) );

            ContentSigner signer = new JcaContentSignerBuilder( getSignatureAlgorithm() ).build( getSigningKey() );
            // The null argument means no certificate chain is attached to the signed request.
            OCSPReq req = reqBuilder.build( signer, null ); // No extensions

            // Encoding the request gives us the DER-encoded data to be sent to the server
            data = req.getEncoded();
         }
         else
         {
            // Generate an unsigned request
            OCSPReq req = reqBuilder.build();

            // Encoding the request gives us the DER-encoded data to be sent to the server
            data = req.getEncoded();
         }

         return data;
      }
      catch ( IllegalArgumentException | OperatorCreationException | OCSPException e )
      {
         throw new OCSPRequestInternalException( "Error signing request", e );
      }
      catch ( IOException e )
      {
         throw new OCSPRequestInternalException( "Error generating request DER representation.", e );
      }
   }

   /**
    * Send the data to the OCSP server and get the response to the request.
    * 
    * @param url
    *           URL of the OCSP server
    * @param builder
    *           logging message builder for logging request/response info
    * @param flags
    *           flags of which data should be written to the log
    * @return an unmodifiable Map containing the status of the certificates indicated in
    *         the OCSP request (as constructed with the certificates passed to the
    *         constructor). Keys to the Map are requested certificates and values are
    *         {@link OCSPStatus} instances indicating the status of that certificate.
    * @throws OCSPResponseStatusException
    *            if the OCSP server returned a code other than success
    * @throws OCSPRequestInternalException
    *            if an internal error occurs generating the request
    * @throws OCSPRequestCommunicationException
    *            if an error occurs communicating with the OCSP server
    * @throws OCSPResponseInternalException
    *            if an error occurs parsing the response
    * @throws OCSPResponseInvalidException
    *            if the response does not validate properly
    */
   Map<? extends X509Certificate, ? extends OCSPStatus> issueRequest( String url, LogMessageBuilder builder, int flags )
      throws OCSPRequestInternalException, OCSPRequestCommunicationException, OCSPResponseStatusException, OCSPResponseInternalException, OCSPResponseInvalidException
   {
      // Get the generated request
      byte[] data = getRequest();

      // Send the request
      OCSPResp response = sendRequest( url, data );

      // Process the response
      return processResponse( response, builder, flags );
   }

   /**
    * Send the request to the specified URL and receive a response.
    * 
    * @param url
    *           URL of the server to interact with
    * @param data
    *           DER bytes of the OCSP request data to send
    * @return the OCSP response extracted from the HTTP response
    * @throws OCSPRequestCommunicationException
    *            if an error occurs communicating with the OCSP server
    */
   private OCSPResp sendRequest( String url, byte[] data ) throws OCSPRequestCommunicationException
   {
      OSP_SSLSocketFactory sslFactory = null;
      GenericURI uri = new GenericURI( url );
      // A socket factory is supplied only for https; plain http URLs pass null and use the
      // request's default connection.
      if ( "https".equalsIgnoreCase( uri.getScheme() ) )
      {
         sslFactory = OSP_SSLSocketFactory.getInstance();
      }


      //
      // Issue the request
      //
      try
      {
         // OCSP over HTTP posts the DER-encoded request body and expects the OCSP response media
         // type back.
         HttpRequest<OCSPResp> request = new HttpRequest<>( HttpUtil.HttpMethod.POST, url, new OCSPResponseReader(), new OCSPRequestWriter( data ),
                                                            HttpRequest.DEFAULT_EXCEPTION_FACTORY, null, sslFactory, null );

         return request.issue();
      }
      catch ( IOException | HttpException e )
      {
         throw new OCSPRequestCommunicationException( "Error sending or receiving OCSP data.", e );
      }
   }

   /**
    * Process the response from the OCSP server.
    * 
    * @param response
    *           response from the OCSP server
    * @param builder
    *           logging message builder for logging request/response info
    * @param flags
    *           flags of which data should be written to the log
    * @return an unmodifiable Map containing the status of the certificates indicated in
    *         the OCSP request (as constructed with the certificates passed to the
    *         constructor). Keys to the Map are requested certificates and values are
    *         {@link OCSPStatus} instances indicating the status of that certificate.
    * @throws OCSPResponseStatusException
    *            if the OCSP server returned a code other than success
    * @throws OCSPResponseInternalException
    *            if an error occurs parsing the response
    * @throws OCSPResponseInvalidException
    *            if the response does not validate properly
    */
   private Map<? extends X509Certificate, ? extends OCSPStatus> processResponse( OCSPResp response, LogMessageBuilder builder, int flags )
      throws OCSPResponseInternalException, OCSPResponseStatusException, OCSPResponseInvalidException
   {
      Date now = new Date();

      //
      // Confirm the response status
      //
      OCSPStatusCode code = OCSPStatusCode.UNKNOWN.fromStatus( response.getStatus() );
      if ( code != OCSPStatusCode.SUCCESSFUL )
      {
         throw new OCSPResponseStatusException( "A status other than success was received from the server.", code );
      }

      //
      // Get the response itself
      //
      BasicOCSPResp basicResponse = null;
      try
      {
         // Only the basic response type is handled; any other type surfaces as a cast failure and
         // is reported as an internal error.
         basicResponse = ( BasicOCSPResp ) response.getResponseObject();
      }
      catch ( ClassCastException e )
      {
         throw new OCSPResponseInternalException( "Unexpected OCSP response type received (not a basic response)", e );
      }
      catch ( Throwable e )
      {
         throw new OCSPResponseInternalException( "An unexpected error occurred parsing the OCSP response", e );
      }
      if ( basicResponse == null )
      {
         throw new OCSPResponseInternalException( "No OCSP valid response could be parsed from the server-supplied data." );
      }


      Map<X509Certificate, OCSPStatus> certStatuses = new HashMap<>( CollectionUtil.getHashInitialCapacity( getCertificates().size() ) );

      //
      // Extract certificate chain (if supplied); the response must be signed with the
      // first certificate in the chain.
      //
      X509CertificateHolder[] holders = basicResponse.getCerts();
      if ( !ArrayUtil.isEmpty( holders ) )
      {
         // Build the chain which the server sent us
         Collection<X509Certificate> respCertChain = new ArrayList<>();
         try
         {
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );

            for ( int i = 0; i < holders.length; i++ )
            {
               X509CertificateHolder holder = holders[ i ];

               // Skip self-signed certs other than the response signer
               if ( i > 0 && holder.getIssuer().equals( holder.getSubject() ) )
               {
                  continue;
               }

               try( InputStream encoded = new MemoryInputStream( holder.getEncoded() ) )
               {
                  respCertChain.add( ( X509Certificate ) cf.generateCertificate( encoded ) );
               }
            }
         }
         catch ( CertificateException | IOException e )
         {
            throw new OCSPResponseInternalException( "Error building certificate chain", e );
         }


         // Validate the chain
         if ( !X509Util.buildAndValidateCertPath( getEnv(), respCertChain.toArray( new X509Certificate[ respCertChain.size() ] ), getOCSPTruststore(), null, builder, flags ) )
         {
            throw new OCSPResponseInvalidException( "Untrusted certificate chain from response.", OCSPInvalidResponseReason.UNTRUSTED );
         }
      }
      else
      {
         // No certificates were supplied, so the issuer of the requested certificates is
         // expected to have signed the response directly.
         try
         {
            holders = new X509CertificateHolder[] { new JcaX509CertificateHolder( getIssuerCert() ) };
         }
         catch ( CertificateEncodingException e )
         {
            throw new OCSPResponseInternalException( "Error reading issuer certificate", e );
         }
      }


      //
      // Confirm that the response id matches that of the first certificate
      //
      RespID serverId = basicResponse.getResponderId();

      RespID certId;
      try
      {
         // The key-hash form of the responder identifier is derived from the first certificate's
         // public key with SHA-1, the same digest the request identifiers use. When the server
         // sent no certificates, holders[0] is the issuer certificate set above.
         certId = new RespID( holders[ 0 ].getSubjectPublicKeyInfo(), new OCSPDigestCalculator() );
      }
      catch ( NoSuchAlgorithmException | OCSPException e )
      {
         throw new OCSPResponseInternalException( "Unable to calculate response identifier", e );
      }


      // The responder may identify itself either by a hash of the signing key or by the signer's
      // subject name, so a match on either form is accepted; anything else means the response was
      // not produced by the certificate that is about to verify its signature.
      if ( !serverId.equals( certId ) && !serverId.equals( new RespID( holders[ 0 ].getSubject() ) ) )
      {
         throw new OCSPResponseInvalidException( "The response identifier did not match the returned certificate data.", OCSPInvalidResponseReason.RESPONSE_ID_MISMATCH );
      }

      //
      // Validate the signature
      //
      try
      {
         // The signature is checked against the first returned certificate (or the issuer when
         // none was returned), whose identity was just matched to the responder identifier and,
         // when returned, whose chain was validated against the truststore.
         if ( !basicResponse.isSignatureValid( new JcaX509ContentVerifierProviderBuilder().build( holders[ 0 ] ) ) )
         {
            throw new OCSPResponseInvalidException( "The response signature is invalid.", OCSPInvalidResponseReason.BAD_SIGNATURE );
         }
      }
      catch ( OperatorCreationException | OCSPException e )
      {
         throw new OCSPResponseInternalException( "Unable to create certificate verifier.", e );
      }


      //
      // Collect the status data for the requested certificates only
      //
      SingleResp[] responses = basicResponse.getResponses();
      // An empty array passes this check and yields an empty result; certificates that got no
      // answer are simply absent from the returned map.
      if ( responses == null )
      {
         throw new OCSPResponseInvalidException( "No certificate status data was found in the response.", OCSPInvalidResponseReason.NO_RESPONSES );
      }

      for ( SingleResp response1 : responses )
      {
         // Entries whose identifier was not in this request are ignored rather than rejected,
         // because the identifier is the map key and an unrequested one simply is not found.
         if ( getRequestCerts().containsKey( response1.getCertID() ) )
         {
            //
            // Check validity
            //
            if ( now.before( response1.getThisUpdate() ) )
            {
               throw new OCSPResponseInvalidException( "The response data indicates it is not yet valid (now: " + now + "; response update time: " + response1.getThisUpdate()
                                                         + ")", OCSPInvalidResponseReason.NOT_YET_VALID );
            }
            Date expires = response1.getNextUpdate();
            // A missing next-update time means the responder gave no expiry, so the entry is
            // treated as current.
            if ( expires != null && now.after( expires ) )
            {
               throw new OCSPResponseInvalidException( "The response data indicates it is no longer valid (now: " + now + "; response next update time: " + expires + ")",
                                                         OCSPInvalidResponseReason.NO_LONGER_VALID );
            }


            // Removing the entry means a second response for the same certificate no longer finds
            // its key and is skipped, so the first matching entry wins. The map is not refilled,
            // so a second call on the same instance sees only the identifiers left over from
            // earlier calls plus those added by a fresh request.
            X509Certificate x509Cert = getRequestCerts().remove( response1.getCertID() );
            // Cannot be true after the containsKey check above unless the map changes between the
            // two calls.
            if ( x509Cert == null )
            {
               throw new OCSPResponseInvalidException( "Response contains information for a certificate that was not requested", OCSPInvalidResponseReason.UNREQUESTED_CERT );
            }

            OCSPStatus status = new OCSPStatus( response1.getCertStatus() );

            certStatuses.put( x509Cert, status );
         }
      }

      return Collections.unmodifiableMap( certStatuses );
   }
}
