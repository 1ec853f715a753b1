/*
 * Extends an authentication class context with a duplicate-resolution state, its form data and the
 * principal's primary identifier, and carries that identifier across a page round trip. Setting a
 * page to show attaches the state, the form data while in the SECONDARY stage, and an encrypted
 * blob holding the primary id; setFromPostedData later reads the state and the blob back from the
 * posted request. The blob is five random bytes, the JSON, five more random bytes and an
 * eight-byte millisecond timestamp, encrypted with the tenant's strongest reserved key and then
 * Base64 encoded.
 */
package internal.osp.oidp.service.authentication.classes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.NoSuchKeyException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class FilterAuthClassContext
  extends AuthClassContextWrapper
{
  /**
   * Byte counts of the random padding before and after the JSON and of the trailing timestamp;
   * encoder and decoder both rely on these three values.
   */
  private static final int FRONT_NONCE_BYTE_COUNT = 5;
  private static final int BACK_NONCE_BYTE_COUNT = 5;
  private static final int TIME_BYTE_COUNT = Long.BYTES;

  private DuplicateResolutionState m_duplicateResolutionState;
  private final FilterAuthenticationClass.DuplicateResolutionFormData m_duplicateResolutionFormData;
  private String m_principalPrimaryIdentifier;

  public FilterAuthClassContext(
    AuthClassContext p_ac, FilterAuthenticationClass<?,?> p_ac2)
  {
    super(p_ac);

    DuplicateResolutionState drs = DuplicateResolutionState.OFF;
    FilterAuthenticationClass.DuplicateResolutionFormData frda = null;
    // With a duplicate configuration the context starts in PRIMARY and has form data; without one
    // it stays OFF and the form data stays null for the life of the context.
    if (p_ac2.getDuplicateConfig() != null)
    {
      drs = DuplicateResolutionState.PRIMARY;
      frda = new FilterAuthenticationClass.DuplicateResolutionFormData(this,p_ac2.getDuplicateConfig());
    }
    m_duplicateResolutionState = drs;
    m_duplicateResolutionFormData = frda;
  }

  public DuplicateResolutionState getDuplicateResolutionState()
  {
    return m_duplicateResolutionState;
  }

  public void setDuplicateResolutionState(
    DuplicateResolutionState p_drs)
  {
    // Null maps to OFF, so callers such as setFromPostedData can call getValue on the state
    // without a null check.
    m_duplicateResolutionState = (p_drs != null) ? p_drs : DuplicateResolutionState.OFF;
  }

  public String getPrincipalPrimaryId()
  {
    return m_principalPrimaryIdentifier;
  }

  public void setPrincipalPrimaryId(
    String p_id)
  {
    m_principalPrimaryIdentifier = p_id;
  }

  public FilterAuthenticationClass.DuplicateResolutionFormData getDuplicateResolutionFormData()
  {
    return m_duplicateResolutionFormData;
  }

  /**
   * Snapshots the current primary id for writing to a page.
   */
  protected DuplicateResolutionData newDuplicateResolutionData()
  {
    return new DuplicateResolutionData();
  }

  protected DuplicateResolutionData newDuplicateResolutionData(
    OSPRequestContext p_orc) throws GeneralSecurityException
  {
    return new DuplicateResolutionData(p_orc);
  }

  @Override
  public void setPageToShow(
    PageToShow p_pts)
  {
    super.setPageToShow(p_pts);
    if (p_pts != null)
    {
      p_pts.addAttribute(FilterAuthenticationClass.ATTR_DUPLICATE_RESOLUTION_STATE,getDuplicateResolutionState());
      if (getDuplicateResolutionState() == DuplicateResolutionState.SECONDARY)
      {
        p_pts.addAttribute(FilterAuthenticationClass.ATTR_DUPLICATE_RESOLUTION_FORM_DATA,
          getDuplicateResolutionFormData());
      }
      // Encryption and serialization errors are rethrown unchecked because this override declares
      // no checked exceptions.
      try
      {
        newDuplicateResolutionData().addToPage(p_pts);
      }
      catch (CryptoException | JsonProcessingException | NoSuchKeyException x)
      {
        throw new RuntimeException(x);
      }
    }
  }

  public final void setFromPostedData()
    throws GeneralSecurityException
  {
    // A missing state parameter keeps the current state's code; an unrecognized code becomes OFF
    // through fromValue.
    DuplicateResolutionState drs = DuplicateResolutionState.fromValue(OSPRequestContext.getThreadLocal().getIntegerParameter(
      FilterAuthenticationClass.ATTR_DUPLICATE_RESOLUTION_STATE,getDuplicateResolutionState().getValue()));
    setDuplicateResolutionState(drs);
    dataFromPost();
  }

  protected DuplicateResolutionData dataFromPost()
    throws GeneralSecurityException
  {
    DuplicateResolutionData frd = newDuplicateResolutionData(OSPRequestContext.getThreadLocal());
    // Overwrites the primary id with the posted value, or with null when the request carried no
    // blob.
    setPrincipalPrimaryId(frd.getPrimaryId());

    return frd;
  }

  @Override
  public StringBuilder buildString(
    StringBuilder p_b, int p_indent)
  {
    super.buildString(p_b,p_indent);
    StringUtil.toString(p_b,"Duplicate resolution state",getDuplicateResolutionState(),p_indent + 1);
    StringUtil.toString(p_b,"Principal primary identifier",getPrincipalPrimaryId(),p_indent + 1);
    StringUtil.toString(p_b,getDuplicateResolutionFormData(),p_indent + 1);

    return p_b;
  }

  protected class DuplicateResolutionData
    implements HasBuildString
  {
    private String m_primaryId;

    protected DuplicateResolutionData()
    {
      m_primaryId = FilterAuthClassContext.this.getPrincipalPrimaryId();
    }

    protected DuplicateResolutionData(
      OSPRequestContext p_orc)
      throws GeneralSecurityException
    {
      // An absent or empty parameter leaves the primary id null rather than failing.
      String eb64 = p_orc.getParameter(FilterAuthenticationClass.ATTR_DUPLICATE_RESOLUTION_DATA);
      if (! StringUtil.isDefined(eb64))
      {
        return;
      }

      byte[] frda = Base64Util.decode(eb64);
      frda = OSPRequestContext.getThreadLocal().getTenant().getCryptoProvider().decrypt(frda,SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
      // The timestamp is read from the last eight bytes of the decrypted data.
      long instant = ByteUtil.getLongFromEightBytes(frda,frda.length - TIME_BYTE_COUNT);
      // Data older than 600000 ms (ten minutes) is rejected with a SecurityException.
      if (System.currentTimeMillis() - instant > 600000L)
      {
        throw new SecurityException("Encrypted password replay attack. Ignoring.");
      }

      // The variable is reused here for the trailer length, 5 + 8 = 13 bytes.
      instant = BACK_NONCE_BYTE_COUNT + TIME_BYTE_COUNT;
      // Strips both pads and the timestamp: for 38 decrypted bytes, bytes 5 to 24 (20 bytes) are
      // the JSON.
      frda = Arrays.copyOfRange(frda,FRONT_NONCE_BYTE_COUNT,frda.length - (int) instant);
      // Reads the JSON into this instance in place, so only the properties present in it are set.
      ObjectReader or = ObjectMapperFactory.newReaderInstance(getClass()).withValueToUpdate(this);
      try
      {
        or.readValue(StringUtil.toUTF8String(frda));
      }
      catch (IOException e)
      {
        // Malformed JSON is reported as a security failure; the cause is not attached.
        throw new GeneralSecurityException("Invalid JSON encountered when reading duplicate resolution data.");
      }
    }

    protected final void addToPage(
      PageToShow p_pts)
      throws CryptoException,JsonProcessingException,NoSuchKeyException
    {
      OSPRequestContext orc = OSPRequestContext.getThreadLocal();

      // The JSON holds the primaryId property, taken from the context when this object was
      // created.
      byte[] frda = StringUtil.toUTF8Bytes(ObjectMapperFactory.newWriterInstance().writeValueAsString(this));
      byte[] front = RandomUtil.generateRandomByteArray(FRONT_NONCE_BYTE_COUNT);
      byte[] back = RandomUtil.generateRandomByteArray(BACK_NONCE_BYTE_COUNT);
      frda = ArrayUtil.concat(front,frda);
      frda = ArrayUtil.concat(frda,back);
      byte[] instant = new byte[TIME_BYTE_COUNT];
      ByteUtil.putLongToEightBytes(instant,0,System.currentTimeMillis());
      frda = ArrayUtil.concat(frda,instant);
      // Must use the same tenant crypto provider and key id as the decrypt in the posting
      // constructor, or the data cannot be read back.
      frda = orc.getTenant().getCryptoProvider().encrypt(frda,SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);

      String eb64 = Base64Util.encode(frda,Base64Util.EncoderType.Basic);
      p_pts.addAttribute(FilterAuthenticationClass.ATTR_DUPLICATE_RESOLUTION_DATA,eb64);
    }

    @JsonProperty("primaryId")
    public String getPrimaryId()
    {
      return m_primaryId;
    }

    public void setPrimaryId(
      String p_val)
    {
      m_primaryId = p_val;
    }

    @Override
    public StringBuilder buildString(
      StringBuilder p_b, int p_indent)
    {
      StringUtil.toStringSimpleClass(p_b,this,p_indent);
      StringUtil.toString(p_b,"Primary identifier",getPrimaryId(),p_indent + 1);

      return p_b;
    }

    @Override
    public final String toString()
    {
      return buildString(new StringBuilder(),0).toString();
    }
  }
}
