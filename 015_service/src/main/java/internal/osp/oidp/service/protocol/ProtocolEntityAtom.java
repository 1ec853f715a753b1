package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.wsfed.WSFedProtocol;

import java.util.Map;

/**
 * Creates atom elements from protocol ID and entity ID pairs.  This atom can be used instead of
 * providing the entity ID explicitly. Where there is a small number of protocol/entity pairs the atom
 * may be significantly smaller than the entity ID.  An example would be "OAuth2" and "my_entity_id".  In this case
 * a smaller atom would be "OAuth2" and an integer index returned from the server.
 */
public class ProtocolEntityAtom implements HasBuildString
{
  private static final int FLAG_STRING = 0x8000; //Bit 15 (high order) flag for string/index

  //Reserved flag bits.
  private static final int FLAG_RESERVED_1 = 0x4000, FLAG_RESERVED_2 = 0x2000, FLAG_RESERVED_3 = 0x1000;

  /**
   * The upper four bits of the first entity byte are flags. Only bit 15 is tested, and the other
   * three are reserved.
   */
  private static final int FLAGS_MASK  = 0xF000; //4 upper bits flags mask
  private static final int MIN_ENTITY_ATOM_LENGTH = 2, MIN_ATOM_LENGTH = MIN_ENTITY_ATOM_LENGTH + 1;
  /**
   * Index values use the 12 bits below the flags, which gives 0x0FFF (4095).
   */
  public static final int MAX_INDEX = (~FLAGS_MASK) & 0xFFFF;
  /**
   * The string length must fit the same 12 bits, so at most 4095 UTF-8 bytes.
   */
  public static final int MAX_ENCODED_STRING_LENGTH = ((~FLAGS_MASK) & 0xFFF);
  /**
   * Each protocol ID maps to one byte that becomes atom byte 0. Existing values must not change or
   * be reused, or published atoms would decode to the wrong protocol.
   */
  private static final Map<? extends String, ? extends Byte> PROTOCOL_ID_TO_ATOM = CollectionUtil.finalHashMap(new Map.Entry[] {
    CollectionUtil.newEntry(SAMLProtocol.getProtocolId(),  (byte)1),
    CollectionUtil.newEntry(WSFedProtocol.getProtocolId(), (byte)2),
    CollectionUtil.newEntry(SAML2Protocol.getProtocolId(), (byte)3),
    CollectionUtil.newEntry(OAuth2Protocol.getProtocolId(), (byte)4),
  });

  private static final Map<? extends Byte, ? extends String> ATOM_TO_PROTOCOL_ID = CollectionUtil.finalReverseMap(PROTOCOL_ID_TO_ATOM);

  private final String m_protocolId, m_entityId;
  private final byte[] m_atom;

  /**
   * This builds the byte layout [protocol byte][entity part]. The entity part is a 2-byte index
   * when the descriptor knows the entity, otherwise a length-prefixed UTF-8 string.
   */
  private ProtocolEntityAtom(NIDPAuthenticationService us, String ifProtocolId, String ifEntityId) {
    m_protocolId = ifProtocolId;
    m_entityId = ifEntityId;

    ProtocolDescriptor pd = us.getDescriptor(ifProtocolId);
    if(pd == null) {
      throw new IllegalStateException("Protocol identified by \"" + ifProtocolId + "\" not found.");
    }

    int index = pd.getAtomIndexFromEntityId(ifEntityId);
    byte[] esString;
    // A negative index means the descriptor has no index for this entity, so the full ID is
    // embedded instead.
    if(index < 0) {
      esString = encodeString(ifEntityId); //Entity not found in MEs
    } else {
      esString = encodeIndex(index);
    }

    m_atom = new byte[esString.length + 1]; //Add one byte for the protocol Id specifier atom.
    // Throws NullPointerException if the protocol has a descriptor but no entry in
    // PROTOCOL_ID_TO_ATOM.
    m_atom[0] = PROTOCOL_ID_TO_ATOM.get(ifProtocolId).byteValue();
    System.arraycopy(esString, 0, m_atom, 1, esString.length);
  }

  /**
   * Decodes a published atom. It needs at least the protocol byte plus a 2-byte entity header.
   */
  private ProtocolEntityAtom(NIDPAuthenticationService us, byte[] ifAtom) {
    if(ifAtom == null || ifAtom.length < MIN_ATOM_LENGTH) {
      throw new IllegalArgumentException("Value is not an atom.");
    }

    m_atom =ifAtom;
    m_protocolId = ATOM_TO_PROTOCOL_ID.get(ifAtom[0]);
    if(getProtocolId() == null) {
      throw new IllegalArgumentException("Unknown protocol identifier from atom.");
    }

    ProtocolDescriptor pd = us.getDescriptor(getProtocolId());
    if(pd == null) {
      throw new IllegalStateException("Protocol identified by atom \"" + getProtocolId() + "\" not found.");
    }

    // The entity part starts at offset 1, after the protocol byte.
    if(isIndex(ifAtom, 1, ifAtom.length - 1)) {
      int index = decodeIndex(ifAtom, 1, ifAtom.length - 1);
      m_entityId = pd.getEntityIdFromAtomIndex(index);
      // An index the descriptor no longer resolves is treated as a server-state error, not as bad
      // input.
      if (!StringUtil.isDefined(getEntityId())) {
        throw new IllegalStateException("No entity identifier for index " + index + " from protocol \"" +
          getProtocolId() + "\".");
      }
    } else {
      m_entityId = decodeString(ifAtom, 1, ifAtom.length - 1);
    }
  }

  /**
   * Create a protocol/entity atom from the required information.
   * @param us The NIDPService object instance.
   * @param ifProtocolId The protocol identifier.
   * @param ifEntityId The entity identifier.
   * @return The atom.
   * @throws IllegalArgumentException If the atom could not be generated from the provided information.
   */
  public static ProtocolEntityAtom getAtom(NIDPAuthenticationService us, String ifProtocolId, String ifEntityId)
    throws IllegalArgumentException
  {
    return new ProtocolEntityAtom(us, ifProtocolId, ifEntityId);
  }


  /**
   * Create a protocol entity atom from its XML representation.
   * @param us The NIDPService object instance.
   * @param ifXMLRep The atom XML representation.
   * @return The atom.
   * @throws IllegalArgumentException If atom could not be decoded from the provided information.
   */
  public static ProtocolEntityAtom fromXML(NIDPAuthenticationService us, String ifXMLRep)
    throws IllegalArgumentException
  {
    if(!StringUtil.isDefined(ifXMLRep)) {
      throw new IllegalArgumentException("Invalid protocol entity atom: may not be null or empty");
    }

    // Decode failures inside the constructor are also IllegalArgumentException, so they are
    // re-reported here under the base64url message.
    try {
      return new ProtocolEntityAtom(us, Base64Url.decode(ifXMLRep));
    } catch(IllegalArgumentException iae) {
      throw new IllegalArgumentException("Invalid protocol entity atom: not base64url encoded.", iae);
    }
  }

  /**
   * Return the protocol identifier for the atom.
   * @return The protocol identifier.
   */
  public String getProtocolId() {
    return m_protocolId;
  }

  /**
   * Return the entity identifier for the atom.
   * @return The entity identifier.
   */
  public String getEntityId() {
    return m_entityId;
  }

  /**
   * Return the published value for the atom.
   * @return The value.
   */
  public byte[] getAtom()
  {
    return m_atom;
  }

  /**
   * Return the base64url encoded representation of the atom.
   * @return The atom value.
   */
  public String toXML() {
    return Base64Url.encode(getAtom());
  }

  /**
   * Check if the atom is an index.
   * @param ifAtoms The atom.
   * @return True if the atom is an index.
   */
  static boolean isIndex(byte[] ifAtoms) {
    return isIndex(ifAtoms, 0, ifAtoms != null ? ifAtoms.length : 0);
  }

  /**
   * Only the flag bit of the first byte is read. The length check guarantees the 2-byte header
   * exists.
   */
  static boolean isIndex(byte[] ifAtoms, int ifOffset, int ifLength) {
    if(ifAtoms == null || ifLength < MIN_ENTITY_ATOM_LENGTH) {
      throw new IllegalArgumentException("Value is not an atom");
    }

    return ((ifAtoms[ifOffset] & FLAG_STRING) == 0);
  }


  /**
   * Encode an index value to it binary format.
   * @param ifIndex The index value.
   * @return The encoded binary data;
   */
  static byte[] encodeIndex(int ifIndex) {
    // There is no lower-bound check. The constructor only calls this with index >= 0.
    if(ifIndex > MAX_INDEX) {
      throw new IllegalArgumentException("Index value is larger than maximum value of " + MAX_INDEX);
    }

    // Big-endian. Because MAX_INDEX is 0x0FFF, bit 15 stays clear and marks the value as an index,
    // e.g. 300 becomes 0x01 0x2C.
    return new byte[] {
      (byte)(ifIndex >> 8),
      (byte)(ifIndex & 0xFF),
    };
  }


  /**
   * Decode a binary value to it's integer index value.
   * @param ifAtoms The encoded value.
   * @return The index.
   */
  static int decodeIndex(byte[] ifAtoms) {
    int len = ifAtoms != null ? ifAtoms.length : 0;
    return decodeIndex(ifAtoms, 0, len);
  }


  static int decodeIndex(byte[] ifAtoms, int ifOffset, int ifLength) {
    if(ifAtoms == null || ifLength < MIN_ENTITY_ATOM_LENGTH) {
      throw new IllegalArgumentException("Value is not an atom");
    }

    if((ifAtoms[ifOffset] & FLAG_STRING) != 0) {
      throw new IllegalArgumentException("Atom is not an index");
    }

    // The high byte is sign-extended. The flag check above ensures bit 7 is clear, so the result
    // is non-negative.
    return (ifAtoms[ifOffset] << 8) | (ifAtoms[ifOffset + 1] & 0xFF);
  }

  /**
   * Check if the atom is a string.
   * @param atoms The atom.
   * @return True if the atom is a string.
   */
  static boolean isString(byte[] atoms) {
    return !isIndex(atoms);
  }


  static boolean isString(byte[] atoms, int ifOffset, int ifLength) {
    return !isIndex(atoms, ifOffset, ifLength);
  }


  /**
   * Encode a string into its binary representation.
   * @param ifEntityId The string value.
   * @return The binary data.
   */
  static byte[] encodeString(String ifEntityId) {
    // A null or empty ID encodes as a string header with length 0, which decodes back to "".
    if(!StringUtil.isDefined(ifEntityId)) {
      return new byte[] { (byte)0x80, (byte)0};
    }

    byte[] eib = StringUtil.toUTF8Bytes(ifEntityId);
    if(eib.length > MAX_ENCODED_STRING_LENGTH) {
      throw new IllegalArgumentException("Encoded length of string is larger than maximum length of " +
        MAX_ENCODED_STRING_LENGTH);
    }

    byte[] ret = new byte[eib.length + 2]; //Allocate two additional bytes for the header
    // The length is at most 0x0FFF, so its high nibble never collides with the flag. For example,
    // 20 bytes gives the header 0x80 0x14.
    ret[0] = (byte)((eib.length >> 8) | (FLAG_STRING >> 8)); //Length high order byte with most significant bit set
    ret[1] = (byte)(eib.length & 0xFF);
    System.arraycopy(eib, 0, ret, 2, eib.length); //Add the encoded data
    return ret;
  }


  /**
   * Decode a binary representation of a string to it's string value.
   * @param ifAtoms The binary data.
   * @return The string value.
   */
  static String decodeString(byte[] ifAtoms) {
    int len = ifAtoms != null ? ifAtoms.length : 0;
    return decodeString(ifAtoms, 0, len);
  }


  static String decodeString(byte[] ifAtoms, int ifOffset, int ifLength) {
    if(ifAtoms == null || ifLength < MIN_ENTITY_ATOM_LENGTH) {
      throw new IllegalArgumentException("Value is not an atom");
    }

    if((ifAtoms[ifOffset] & FLAG_STRING) == 0) {
      throw new IllegalArgumentException("Atom is not an encoded string.");
    }

    // The flag bits are stripped to leave a 12-bit length, e.g. 0x81 0x02 gives 258.
    int len = (ifAtoms[ifOffset] & 0xFF) & ~(FLAGS_MASK >> 8);
    len = (len << 8) | (ifAtoms[ifOffset + 1] & 0xFF);
    if(len == 0) {
      return "";
    }

    // The declared length is not checked against ifLength. The bytes are read directly from the
    // array.
    return StringUtil.toUTF8String(ifAtoms, ifOffset + 2, len);
  }

  @Override
  public StringBuilder buildString(StringBuilder io_sb, int ifIndentLevel)
  {
    StringUtil.toStringSimpleClass(io_sb, this, ifIndentLevel);
    StringUtil.toString(io_sb, "Protocol", getProtocolId(), ifIndentLevel + 1);
    StringUtil.toString(io_sb, "Entity", getEntityId(), ifIndentLevel + 1);
    return io_sb;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(128), 0).toString();
  }
}
