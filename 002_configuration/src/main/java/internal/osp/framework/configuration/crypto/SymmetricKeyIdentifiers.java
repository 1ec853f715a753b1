package internal.osp.framework.configuration.crypto;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;
import java.util.Map;

/**
 *  The SymmetricKeyIdentifiers interface defines the identifiers of symmetric keys provided from a configuration.
 * @see javax.crypto.SecretKey
 * @see javax.crypto.spec.SecretKeySpec
 */
public interface SymmetricKeyIdentifiers
{
/**
 * The maximum possible ID assigned to a symmetric key
 */
    public static final int MAX_ID = 127;

/**
 * The minimum possible ID assigned to a symmetric key
 */
    public static final int MIN_ID = 1;

/**
 * The maximum ID available to be assigned to a symmetric key.
 * IDs larger than this are reserved for OSP reserved use.
 */
    public static final int MAX_AVAILABLE_ID = 63;

/**
 * The id of a key currently used for digital signing of a 128 bit strength or stronger.
 */
    public static final int RESERVED_ID_SIGNING_128BIT = 127;

/**
 * The id of a key currently used for digital signing of a 192 bit strength or stronger.
 */
    public static final int RESERVED_ID_SIGNING_192BIT = 126;

/**
 * The id of a key currently used for digital signing of a 256 bit strength or stronger.
 */
    public static final int RESERVED_ID_SIGNING_256BIT = 125;

/**
 * The id of the key currently used for digital signing of the strongest strength available.
 */
    public static final int RESERVED_ID_SIGNING_STRONGEST = 124;

/**
 * The id of a key currently used for encryption of a 128 bit strength or stronger.
 */
    public static final int RESERVED_ID_ENCRYPTION_128BIT = 123;

/**
 * The id of a key currently used for encryption of a 192 bit strength or stronger.
 */
    public static final int RESERVED_ID_ENCRYPTION_192BIT = 122;

/**
 * The id of a key currently used for encryption of a 256 bit strength or stronger.
 */
    public static final int RESERVED_ID_ENCRYPTION_256BIT = 121;

/**
 * The id of the key currently used for encryption of the strongest strength available.
 */
    public static final int RESERVED_ID_ENCRYPTION_STRONGEST = 120;

/**
 * The id of a key currently used for transport layer encryption of a 128 bit strength or stronger.
 */
    public static final int RESERVED_ID_TLS_128BIT = 119;

/**
 * The id of a key currently used for transport layer encryption of a 192 bit strength or stronger.
 */
    public static final int RESERVED_ID_TLS_192BIT = 118;

/**
 * The id of a key currently used for transport layer encryption of a 256 bit strength or stronger.
 */
    public static final int RESERVED_ID_TLS_256BIT = 117;

/**
 * The id of the key currently used for transport layer encryption of the strongest strength available.
 */
    public static final int RESERVED_ID_TLS_STRONGEST = 116;

/**
 * The id of a key currently used for digital signing of a 384 bit strength or stronger.
 */
    public static final int RESERVED_ID_SIGNING_384BIT = 115;

/**
 * The id of a key currently used for digital signing of a 512 bit strength or stronger.
 */
    public static final int RESERVED_ID_SIGNING_512BIT = 114;

/**
 * All keys with an id at or above this value are reserved for internal use.
 */
    public static final int RESERVED_KEY_MIN = RESERVED_ID_SIGNING_512BIT;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_STRONGEST
 */
    public static final int AGED_ID_SIGNING_STRONGEST = 89;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_128BIT
 */
    public static final int AGED_ID_SIGNING_128BIT = 88;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_192BIT
 */
    public static final int AGED_ID_SIGNING_192BIT = 87;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_256BIT
 */
    public static final int AGED_ID_SIGNING_256BIT = 86;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_384BIT
 */
    public static final int AGED_ID_SIGNING_384BIT = 85;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_SIGNING_512BIT
 */
    public static final int AGED_ID_SIGNING_512BIT = 84;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_ENCRYPTION_STRONGEST
 */
    public static final int AGED_ID_ENCRYPTION_STRONGEST = 79;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_ENCRYPTION_128BIT
 */
    public static final int AGED_ID_ENCRYPTION_128BIT = 78;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_ENCRYPTION_192BIT
 */
    public static final int AGED_ID_ENCRYPTION_192BIT = 77;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_ENCRYPTION_256BIT
 */
    public static final int AGED_ID_ENCRYPTION_256BIT = 76;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_TLS_STRONGEST
 */
    public static final int AGED_ID_TLS_STRONGEST = 69;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_TLS_128BIT
 */
    public static final int AGED_ID_TLS_128BIT = 68;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_TLS_192BIT
 */
    public static final int AGED_ID_TLS_192BIT = 67;

/**
 * The ID of a reserved key before it was collapsed to the default ID of the current key reserved for that purpose.
 * @see #RESERVED_ID_TLS_256BIT
 */
    public static final int AGED_ID_TLS_256BIT = 66;


/**
 * This internal map holds the reserved key ids and associates them with the collapsed default id for the type of key.
 */
    @SuppressWarnings ("unchecked")
    static final Map<? extends Integer, ? extends Integer> RESERVED_TO_AGED = CollectionUtil.finalHashMap(CollectionUtil.newEntry(RESERVED_ID_SIGNING_STRONGEST, AGED_ID_SIGNING_STRONGEST), CollectionUtil.newEntry(RESERVED_ID_SIGNING_128BIT, AGED_ID_SIGNING_128BIT), CollectionUtil.newEntry(RESERVED_ID_SIGNING_192BIT, AGED_ID_SIGNING_192BIT), CollectionUtil.newEntry(RESERVED_ID_SIGNING_256BIT, AGED_ID_SIGNING_256BIT), CollectionUtil.newEntry(RESERVED_ID_SIGNING_384BIT, AGED_ID_SIGNING_384BIT), CollectionUtil.newEntry(RESERVED_ID_SIGNING_512BIT, AGED_ID_SIGNING_512BIT), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_STRONGEST, AGED_ID_ENCRYPTION_STRONGEST), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_128BIT, AGED_ID_ENCRYPTION_128BIT), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_192BIT, AGED_ID_ENCRYPTION_192BIT), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_256BIT, AGED_ID_ENCRYPTION_256BIT), CollectionUtil.newEntry(RESERVED_ID_TLS_STRONGEST, AGED_ID_TLS_STRONGEST), CollectionUtil.newEntry(RESERVED_ID_TLS_128BIT, AGED_ID_TLS_128BIT), CollectionUtil.newEntry(RESERVED_ID_TLS_192BIT, AGED_ID_TLS_192BIT), CollectionUtil.newEntry(RESERVED_ID_TLS_256BIT, AGED_ID_TLS_256BIT));

    /**
     * Signing IDs listed from 512-bit down to 128-bit; the reserved IDs run 114, 115, 125, 126,
     * 127, so the set spans both ends of the reserved block and skips the encryption and TLS IDs
     * in between. Interface fields are implicitly public, static and final, so the leading
     * modifier only restates that.
     */
    static
    // This collection holds all valid signing indices.
    @SuppressWarnings ("unchecked")
    final Collection<Integer> SIGNING_INDEXES = CollectionUtil.finalCollection(RESERVED_ID_SIGNING_512BIT, RESERVED_ID_SIGNING_384BIT, RESERVED_ID_SIGNING_256BIT, RESERVED_ID_SIGNING_192BIT, RESERVED_ID_SIGNING_128BIT);

    /**
     * Each aged ID here pairs with the reserved ID at the same position in SIGNING_INDEXES, for
     * example 84 with 114 and 88 with 127; reordering one list without the other breaks that
     * pairing for any code that walks them together.
     */
    static
    // This collection holds a list of aged signing indexes.
    @SuppressWarnings ("unchecked")
    final Collection<? extends Integer> AGED_SIGNING_INDEXES = CollectionUtil.finalCollection(AGED_ID_SIGNING_512BIT, AGED_ID_SIGNING_384BIT, AGED_ID_SIGNING_256BIT, AGED_ID_SIGNING_192BIT, AGED_ID_SIGNING_128BIT);

    /**
     * Only the fixed-strength encryption IDs 121, 122 and 123 are listed;
     * RESERVED_ID_ENCRYPTION_STRONGEST (120) is left out, as are the strongest IDs in the signing
     * and TLS sets.
     */
    static
    // This collection contains all the valid encryption indices.
    @SuppressWarnings ("unchecked")
    final Collection<Integer> ENCRYPTION_INDEXES = CollectionUtil.finalCollection(RESERVED_ID_ENCRYPTION_256BIT, RESERVED_ID_ENCRYPTION_192BIT, RESERVED_ID_ENCRYPTION_128BIT);

    /**
     * Kept in the same order as ENCRYPTION_INDEXES, so 76 pairs with 121, 77 with 122 and 78 with
     * 123, matching the entries in RESERVED_TO_AGED.
     */
    static
    // This collection contains a list of aged encryption indices.
    @SuppressWarnings ("unchecked")
    final Collection<? extends Integer> AGED_ENCRYPTION_INDEXES = CollectionUtil.finalCollection(AGED_ID_ENCRYPTION_256BIT, AGED_ID_ENCRYPTION_192BIT, AGED_ID_ENCRYPTION_128BIT);

    /**
     * TLS IDs 117, 118 and 119 in descending strength; RESERVED_ID_TLS_STRONGEST (116) has no
     * fixed size and is not included.
     */
    static
    // This collection contains a list of valid network TLS encryption indexes.
    @SuppressWarnings ("unchecked")
    final Collection<? extends Integer> TLS_INDEXES = CollectionUtil.finalCollection(RESERVED_ID_TLS_256BIT, RESERVED_ID_TLS_192BIT, RESERVED_ID_TLS_128BIT);

    /**
     * Position-matched to TLS_INDEXES: 66 with 117, 67 with 118 and 68 with 119.
     */
    static
    // This collection contains a list of aged TLS encryption indexes.
    @SuppressWarnings ("unchecked")
    final Collection<? extends Integer> AGED_TLS_INDEXES = CollectionUtil.finalCollection(AGED_ID_TLS_256BIT, AGED_ID_TLS_192BIT, AGED_ID_TLS_128BIT);

    /**
     * Only fixed-strength reserved IDs have an entry; the four STRONGEST IDs (116, 120, 124) and
     * every aged ID have no bit size here, so a lookup for them finds no entry. Each value equals
     * the strength named in the constant, for example 114 maps to 512.
     */
    static
    // This structure is initialized with sizes in bits for the corresponding keys.
    @SuppressWarnings ("unchecked")
    final Map<? extends Integer, ? extends Integer> BIT_SIZES = CollectionUtil.finalHashMap(CollectionUtil.newEntry(RESERVED_ID_SIGNING_512BIT, 512), CollectionUtil.newEntry(RESERVED_ID_SIGNING_384BIT, 384), CollectionUtil.newEntry(RESERVED_ID_SIGNING_256BIT, 256), CollectionUtil.newEntry(RESERVED_ID_SIGNING_192BIT, 192), CollectionUtil.newEntry(RESERVED_ID_SIGNING_128BIT, 128), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_256BIT, 256), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_192BIT, 192), CollectionUtil.newEntry(RESERVED_ID_ENCRYPTION_128BIT, 128), CollectionUtil.newEntry(RESERVED_ID_TLS_256BIT, 256), CollectionUtil.newEntry(RESERVED_ID_TLS_192BIT, 192), CollectionUtil.newEntry(RESERVED_ID_TLS_128BIT, 128));

} // End SymmetricKeyIdentifiers interface.
