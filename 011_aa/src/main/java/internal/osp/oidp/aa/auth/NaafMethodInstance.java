/*
 * Pairs a NaafAuthMethod with an optional instance string and converts the pair to and from two
 * forms: the concatenated identifier string Jackson uses as its JSON value, and an
 * AuthContextMethod whose supplier is "aa". Each method without instance data has one shared
 * object, built into a static map when the class loads. Methods with instance data get a new
 * object on every call. Because fromAuthContextMethod can still create separate objects for the
 * same method, compare with equals rather than ==.
 */
package internal.osp.oidp.aa.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.configuration.auth.AuthContextMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines an immutable instance of {@link NaafAuthMethod}, optionally, with a user-defined instance.
 */
public class NaafMethodInstance implements HasBuildString {

  public static NaafMethodInstance getInstance(final NaafAuthMethod method) throws IllegalArgumentException {
    return getInstance(method, null);
  }

  /**
   * Rejects a null method, and a missing instance for methods that need one; for methods without
   * instance data the instance argument is ignored and the shared object from the map is returned.
   */
  public static NaafMethodInstance getInstance(final NaafAuthMethod method, final String instance)
      throws IllegalArgumentException {
    if (method == null) {
      throw new IllegalArgumentException("Method argument may not be null.");
    }
    if (method.hasInstance() && !StringUtil.isDefined(instance)) {
      throw new IllegalArgumentException("Missing instance identifier for method " + method.getMethodName());
    }
    if (!method.hasInstance()) {
      NaafMethodInstance singleton = INSTANCE_SINGLETONS.get(method);
      // The map holds an entry for every enum value lacking instance data, so this is reached only
      // if the map and the enum disagree.
      if (singleton == null) {
        throw new IllegalStateException("Unexpected error obtaining NaafInstanceData singleton");
      }
      return singleton;
    }
    return new NaafMethodInstance(method, instance);
  }

  @JsonCreator
  public static NaafMethodInstance getInstance(final String methodIdentifier) throws IllegalArgumentException {
    // Jackson builds objects from their JSON string through this; both the method and its instance
    // part are parsed out of the same identifier by NaafAuthMethod.
    if (!StringUtil.isDefined(methodIdentifier)) {
      throw new IllegalArgumentException("Method identifier argument may not be null or empty.");
    }
    NaafAuthMethod method = NaafAuthMethod.fromMethodIdentifier(methodIdentifier);
    if (!method.hasInstance()) {
      return getInstance(method);
    }
    return new NaafMethodInstance(method, NaafAuthMethod.getInstance(methodIdentifier));
  }

  private static final Map<? extends NaafAuthMethod, ? extends NaafMethodInstance> INSTANCE_SINGLETONS;
  static {
    // Sized for the count of all enum values, though only those without instance data are stored.
    Map<NaafAuthMethod, NaafMethodInstance> map = new HashMap<>(
        CollectionUtil.getHashInitialCapacity(NaafAuthMethod.values().length));
    for (NaafAuthMethod e : NaafAuthMethod.values()) {
      if (!e.hasInstance()) {
        map.put(e, new NaafMethodInstance(e));
      }
    }
    INSTANCE_SINGLETONS = map;
  }

  private final NaafAuthMethod m_method;
  private final String m_instance;

  private NaafMethodInstance(final NaafAuthMethod method) {
    this(method, null);
  }

  /**
   * Creates a new instance.
   * @param method the non-null method
   * @param instance can be null if the <tt>method</tt> does not have instance data
   */
  private NaafMethodInstance(final NaafAuthMethod method, final String instance) {
    m_method = method;
    m_instance = instance;
  }

  /**
   * @return the method
   */
  public NaafAuthMethod getMethod() {
    return m_method;
  }

  /**
   * @return the instance name or null if there is no instance
   */
  public String getInstance() {
    return m_instance;
  }

  /**
   * Jackson writes the object as this single string, produced by buildString.
   */
  @JsonValue
  public String getMethodIdentifier() {
    return toString();
  }

  /**
   * @return this as a {@link AuthContextMethod}
   */
  public AuthContextMethod toAuthContextMethod() {
    // Methods without instance data use the method's own conversion; only methods with instance
    // data get supplier bytes of their own.
    if (!getMethod().hasInstance()) {
      return getMethod().toAuthContextMethod();
    }
    byte[] data;
    try (MemoryOutputStream mos = new MemoryOutputStream(); ) {
      try (BinaryOutputStream bos = new BinaryOutputStream(mos); ) {
        // This layout is what fromAuthContextMethod reads back: the first byte holds the enum
        // ordinal, the rest holds the instance string.
        bos.write(getMethod().ordinal());
        bos.writeString(getInstance());
      } catch (IOException e) {
        throw new IllegalStateException("Unexpected error writing AA method instance data", e);
      }
      // The bytes are read only after the BinaryOutputStream has been closed by its try block.
      data = mos.toByteArray();
    }
    return new AuthContextMethod(getMethod().getGenericType(), "aa", data);
  }

  /**
   * @param authContextMethod can be null
   * @return {@link NaafMethodInstance} or null if <tt>authContextMethod</tt> is null or not a NAAF method
   */
  public static NaafMethodInstance fromAuthContextMethod(final AuthContextMethod authContextMethod) {
    if (authContextMethod == null || !"aa".equals(authContextMethod.getSupplier())
        || ArrayUtil.isEmpty(authContextMethod.getSupplierData())) {
      return null;
    }
    // Masking keeps the low seven bits, giving 0 to 127; a stored byte 0x05 yields ordinal 5,
    // which is then matched against each enum value.
    int methodOrdinal = authContextMethod.getSupplierData()[0] & 0x7F;
    NaafAuthMethod method = null;
    for (NaafAuthMethod e : NaafAuthMethod.values()) {
      if (methodOrdinal == e.ordinal()) {
        method = e;
        break;
      }
    }
    // An ordinal that matches no enum value is treated like a non-NAAF method and yields null.
    if (method == null) {
      return null;
    }
    if (!method.hasInstance()) {
      // Creates a fresh object instead of returning the shared one from the map, so callers must
      // rely on equals.
      return new NaafMethodInstance(method);
    }

    String instance;
    try (BinaryInputStream bis = new BinaryInputStream(new MemoryInputStream(authContextMethod.getSupplierData())); ) {
      // Skips the ordinal byte written by toAuthContextMethod before reading the instance string.
      bis.skipBytes(1);
      instance = bis.readString(); // should be defined
    } catch (IOException e) {
      throw new IllegalStateException("Unexpected error reading AA method instance data", e);
    }
    return new NaafMethodInstance(method, instance);
  }

  @Override
  public StringBuilder buildString(final StringBuilder builder, final int indent) {
    // No separator is written between the parts: method name X with instance abc gives Xabc, and
    // an undefined instance leaves just the name.
    builder.append(getMethod().getMethodName());
    if (StringUtil.isDefined(getInstance())) {
      builder.append(getInstance());
    }
    return builder;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, method first and then instance.
    return HashCodeUtil.hash(HashCodeUtil.hash(0, getMethod()), getInstance());
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof NaafMethodInstance) {
      // Methods are enum constants, so == is enough for them; instances are compared through
      // StringUtil.areReferencesEqual.
      return this.getMethod() == ((NaafMethodInstance) obj).getMethod()
          && StringUtil.areReferencesEqual(getInstance(), ((NaafMethodInstance) obj).getInstance());
    }
    return false;
  }

  @Override
  public String toString() {
    return buildString(new StringBuilder(), 0).toString();
  }

}
