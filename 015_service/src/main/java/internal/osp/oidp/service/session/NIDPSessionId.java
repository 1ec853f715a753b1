package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.encoding.ObfuscatedString;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.session.OSPSessionId;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class NIDPSessionId extends OSPSessionId
  {
  /**
   * Short section keys under which the key reference, the algorithm and the MAC itself are stored
   * in the identifier string.
   */
  private static final String MAC_KEY_SECTION="A";
  private static final String MAC_ALGORITHM_SECTION="B";
  private static final String MAC_SECTION="C";

  public NIDPSessionId(NIDPAuthenticationService service)
    {
    super(service.getTenant(),service.getId());
    
    // "X" is the unsigned marker; it is kept when signing is off, so section C is always present.
    String base64Mac="X";
    HmacAlgorithm macAlg=service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMacAlgorithm();
    int nKeyRefNID=service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMACSymmetricKeyRefNId();
    if (macAlg!=HmacAlgorithm.NONE && nKeyRefNID>=0)
      {
      byte[] signedMac=calculateMac(service,nKeyRefNID,macAlg);
      
      // The Base64 output has '=' replaced by '~' and '+' by '@'; the decode in the parsing
      // constructor reverses the same pairs.
      base64Mac=Base64Util.encode(signedMac,Base64Util.EncoderType.Basic,new char[] {'=','+'},new char[] {'~','@'});
      // The key reference and algorithm travel with the id, so a reader can validate it with the
      // key and algorithm it was signed with.
      addServiceSection(MAC_KEY_SECTION,ObfuscatedString.fromClearText(Integer.toString(nKeyRefNID)).getCipherText());
      addServiceSection(MAC_ALGORITHM_SECTION,ObfuscatedString.fromClearText(macAlg.toXml()).getCipherText());
      }
    
    addServiceSection(MAC_SECTION,base64Mac);
    
    return;
    }
  
  public NIDPSessionId(NIDPAuthenticationService service,String nidpSessionIdString) throws DigestException
    {
    super(nidpSessionIdString);
    
    String base64Mac=getMacBase64();
    String signatureKeyRefNIdStr=getMacKeyNId();
    String signatureAlgStr=getMacAlgorithm();
    
    // An identifier with no MAC section at all is rejected before any configuration is consulted.
    if (!StringUtil.isDefined(base64Mac))
      throw new DigestException("Possible OIDP session identifier tampering: No MAC value.");
    
    if (base64Mac.equals("X"))
      {
      HmacAlgorithm macAlg=service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMacAlgorithm();
      int nKeyRefNID=service.getConfigurationManager().getConfiguration().getCluster().getClusterCookie().getHMACSymmetricKeyRefNId();
      // The "X" marker is accepted only when sections A and B are both absent and the current
      // configuration does not sign. For example, with a non-NONE algorithm and key reference 3,
      // an "X" id throws the Empty MAC error.
      if (!StringUtil.isDefined(signatureKeyRefNIdStr) && !StringUtil.isDefined(signatureAlgStr) && (macAlg==HmacAlgorithm.NONE || nKeyRefNID<0))
        return;  // cookie isn't signed.
      else
        throw new DigestException("Possible OIDP session identifier tampering: Empty MAC value.");
      }
    else if (!StringUtil.isDefined(signatureKeyRefNIdStr) || !StringUtil.isDefined(signatureAlgStr))
      throw new DigestException("Possible OIDP session identifier tampering: Missing MAC key or algorithm.");
    else
      {
      // cookie is signed and needs to be validated      
      HmacAlgorithm alg=HmacAlgorithm.NONE.fromXml(ObfuscatedString.fromCipherText(signatureAlgStr).getClearText());
      // A key reference that does not parse becomes -1, which is passed on to validation
      // unchanged.
      int nKeyRefNID=StringUtil.parseInt(ObfuscatedString.fromCipherText(signatureKeyRefNIdStr).getClearText(),-1);
            
      // Validation uses the algorithm and key reference read from the id itself, not the current
      // configuration.
      if (!validateMac(service,nKeyRefNID,alg,Base64Util.decode(base64Mac,Base64Util.EncoderType.Basic,new char[] {'~','@'},new char[] {'=','+'})))
        throw new DigestException("Possible OIDP session identifier tampering: MAC mismatch.");
      }
    
    return;
    }

  protected String getMacKeyNId()
    {
    return getServiceSection(MAC_KEY_SECTION);
    }

  protected String getMacAlgorithm()
    {
    return getServiceSection(MAC_ALGORITHM_SECTION);
    }

  protected String getMacBase64()
    {
    return getServiceSection(MAC_SECTION);
    }
  
  /**
   * The signed bytes are the UTF-8 form of prefix, tenant id and service id joined with no
   * separator.
   */
  private byte[] getMacInput()
    {
    StringBuilder builder=new StringBuilder(128);
  
    builder.append(getStaticPrefix());
    builder.append(getTenantId());
    builder.append(getServiceId());
    
    return StringUtil.toUTF8Bytes(builder);
    }

  /**
   * Signing failures are rethrown unchecked, so the building constructor declares no security
   * exceptions.
   */
  private byte[] calculateMac(NIDPAuthenticationService service,int keyRefNID,HmacAlgorithm alg)
    {
    byte[] bytesToSign=getMacInput();
    try
      {
      CryptoProvider provider=service.getTenant().getCryptoProvider();
      
      return provider.sign(bytesToSign,keyRefNID,alg);
      }
    catch (GeneralSecurityException e) {throw new RuntimeException(e);}
    }
  
  /**
   * An unknown key, an invalid key or an unknown algorithm yields false. A normal return from
   * validateSignature is taken as a match.
   */
  private boolean validateMac(NIDPAuthenticationService service,int keyRefNID,HmacAlgorithm alg,byte[] mac)
    {
    byte[] bytesToSign=getMacInput();
    CryptoProvider provider=service.getTenant().getCryptoProvider();
    
    try {provider.validateSignature(bytesToSign,mac,keyRefNID,alg);}
    catch (NoSuchKeyException nske) {return false;}
    catch (InvalidKeyException ike) {return false;}
    catch (NoSuchAlgorithmException nsae) {return false;}    
    return true;
    }
  
  @Override
  public StringBuilder buildString(StringBuilder builder, int depth)
    {
    builder=super.buildString(builder,depth);
    
    StringUtil.toString(builder,"MAC",getMacBase64(),depth+1);
    if (null!=getMacKeyNId())
      {
      try {StringUtil.toString(builder,"MAC key identifier",ObfuscatedString.fromCipherText(getMacKeyNId()).getClearText(),depth+1);}
      catch (Exception e) {StringUtil.toStringSimpleClass(builder,"MAC key identifier: Exception de-obfuscating",e,depth+1);}
      }
    if (null!=getMacAlgorithm())
      {
      try {StringUtil.toString(builder,"MAC algorithm",ObfuscatedString.fromCipherText(getMacAlgorithm()).getClearText(),depth+1);}
      catch (Exception e) {StringUtil.toStringSimpleClass(builder,"MAC algorithm: Exception de-obfuscating",e,depth+1);}
      }
    
    return builder;
    }
  }
