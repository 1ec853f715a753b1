package internal.osp.oidp.service.source.data.idp;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

/**
 * Extension of the {@link StringObjectIdentifier} that contains a {@link #m_serializedIdentity serialized identity object}.
 */
public class AssertionObjectIdentifier extends StringObjectIdentifier {
  /**
   * The serialized form of the subject previously encoded in the assertion. The value may not be defined (ie. {@code null}).
   */
  private final String m_serializedIdentity;

  /**
   * Initializes a {@link AssertionObjectIdentifier}.
   * 
   * @param identifier the object identifier
   */
  public AssertionObjectIdentifier (String identifier) {
    // Delegates with no serialized identity, so getSerializedIdentity returns null for identifiers
    // built this way.
    this(identifier, null);
  }

  /**
   * Initializes a {@link AssertionObjectIdentifier}.
   * 
   * @param identifier the object identifier
   * @param serializedIdentity the serialized form of the subject to be used to perform a match
   */
  public AssertionObjectIdentifier (String identifier, String serializedIdentity) {
    super(identifier);
    // An undefined value (per StringUtil.isDefined) is stored as null, so callers only need a null
    // check, never an empty-string check.
    m_serializedIdentity = StringUtil.isDefined(serializedIdentity) ? serializedIdentity : null;
  }

  /**
   * The serialized form of the subject previously encoded in the assertion.
   * 
   * @return the serialized form of the subject, or {@code null} when not defined
   */
  public String getSerializedIdentity () {
    // Null when no identity was given or it was undefined, for example an empty string.
    return m_serializedIdentity;
  }
}
