package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.jwt.claims.JWTBoolean;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTNumericDate;
import internal.atlaslite.jcce.jwt.claims.JWTObject;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class ClaimDefinition<T>
    implements HasBuildString, HasLoggableName
  {
  public interface ValueConverter<T>
    {
    T convertValue(Collection<? extends String> values);

    default T convertComponentValues(Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> componentsToValues)
      {
      throw new UnsupportedOperationException("Not implemented by default.");
      }
    }//end interface ValueConverter

  private static class StringConverter
    implements ValueConverter<String>
    {
    private StringConverter()
      {
      super();
      }

    @Override
    public String convertValue(Collection<? extends String> values)
      {
      return CollectionUtil.getFirst(values);
      }
    }//end class StringConverter

  private static class NumericDateConverter
    implements ValueConverter<Long>
    {
    private NumericDateConverter()
      {
      super();
      }

    @Override
    public Long convertValue(Collection<? extends String> values)
      {
      String value = CollectionUtil.getFirst(values);
      if (StringUtil.isDefined(value))
        {
        Long result = DateTimeToNumber.DATE_TIME_CONVERTER.convert(value);
        if (result != null)
          {
          return result;
          }
        }
      return 0L;
      }
    }//end class NumericDateConverter

  private static class BooleanConverter
    implements ValueConverter<Boolean>
    {
    private BooleanConverter()
      {
      super();
      }

    @Override
    public Boolean convertValue(Collection<? extends String> values)
      {
      String value = CollectionUtil.getFirst(values);
      return StringUtil.parseBoolean(value,false);
      }
    }//end class BooleanConverter

  public static class AddressDefinition
      extends ClaimDefinition<Collection<? extends JWTClaim<?>>>
    {
    public static final ClaimDefinition<String> STREET_ADDRESS = newStringDefinition(new JWTString("street_address"), IdentityDataType.LOCATION, IdentityDataSubtype.STREET_ADDRESS);
    public static final ClaimDefinition<String> LOCALITY = newStringDefinition(new JWTString("locality"), IdentityDataType.LOCATION, IdentityDataSubtype.LOCALITY);
    public static final ClaimDefinition<String> REGION = newStringDefinition(new JWTString("region"), IdentityDataType.LOCATION, IdentityDataSubtype.REGION);
    public static final ClaimDefinition<String> POSTAL_CODE = newStringDefinition(new JWTString("postal_code"), IdentityDataType.LOCATION, IdentityDataSubtype.POSTAL_CODE);
    public static final ClaimDefinition<String> COUNTRY = newStringDefinition(new JWTString("country"), IdentityDataType.LOCATION, IdentityDataSubtype.COUNTRY);

    private static final Collection<? extends ClaimDefinition<String>> COMPONENTS = CollectionUtil.finalCollection(STREET_ADDRESS, LOCALITY, REGION, POSTAL_CODE, COUNTRY);

    AddressDefinition()
      {
      super(new JWTObject("address"), IdentityDataType.LOCATION, IdentityDataSubtype.MAILING_ADDRESS, new AddressConverter());
      }

    @Override
    public Collection<? extends ClaimDefinition<?>> getSubDefinitions()
      {
      return COMPONENTS;
      }

    @Override
    public JWTClaim<Collection<? extends JWTClaim<?>>> getClaimFromComponentValues(Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> componentsToValues)
      {
      return new JWTClaim<>(getDefinition(), getConverter().convertComponentValues(componentsToValues));
      }

    private static class AddressConverter
        implements ValueConverter<Collection<? extends JWTClaim<?>>>
      {
      @Override
      public Collection<? extends JWTClaim<?>> convertValue(Collection<? extends String> values)
        {
        if (CollectionUtil.isEmpty(values))
          {
          return Collections.emptyList();
          }
        else if (values.size() == 1)
          {
          String formattedAddress = CollectionUtil.getFirst(values);
          if (formattedAddress.indexOf('\n') > 0)
            {
            return Collections.singleton(new JWTClaim<>(new JWTString("formatted"), formattedAddress));
            }
          }
        Collection<JWTClaim<?>> result = new ArrayList<>(COMPONENTS.size());
        int nbrComponents = values.size();
        Iterator<? extends String> it = values.iterator();
        result.add(STREET_ADDRESS.getClaim(it.next()));
        if (it.hasNext()) result.add(LOCALITY.getClaim(it.next()));
        if (it.hasNext() && nbrComponents > 3) result.add(REGION.getClaim(it.next()));
        if (it.hasNext()) result.add(POSTAL_CODE.getClaim(it.next()));
        if (it.hasNext()) result.add(COUNTRY.getClaim(it.next()));
        return result;
        }

      @Override
      public Collection<? extends JWTClaim<?>> convertComponentValues(Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> componentsToValues)
        {
        if (CollectionUtil.isEmpty(componentsToValues))
          {
          return Collections.emptyList();
          }
        Collection<JWTClaim<?>> result = new ArrayList<>(COMPONENTS.size());
        for (ClaimDefinition<String> componentDefinition : COMPONENTS)
          {
          Collection<? extends String> values = componentsToValues.get(componentDefinition.getClassifier());
          if (!CollectionUtil.isEmpty(values))
            {
            result.add(componentDefinition.getClaim(values));
            }
          }
        return result;
        }
      }//end static class AddressConverter
    }//end static class AddressDefinition

  public static Collection<? extends ClaimDefinition<?>> getStandardClaims()
    {
    return CLAIMS_BY_NAME.values();
    }

  public static Collection<? extends String> getStandardClaimNames()
    {
    return CLAIMS_BY_NAME.keySet();
    }

  public static ClaimDefinition<?> getByName(String claimName)
    {
    return CLAIMS_BY_NAME.get(claimName);
    }

  public static String nameToAtom(String claimName)
    {
    String atom = NAME_TO_ATOM.get(claimName);
    if (atom == null)
      {
      atom = claimName;
      }
    return atom;
    }

  public static String atomToName(String atom)
    {
    String claimName = ATOM_TO_NAME.get(atom);
    if (claimName == null)
      {
      claimName = atom;
      }
    return claimName;
    }

  public static ClaimDefinition<String> newStringDefinition(JWTClaimDefinition<String> definition,
                                                            IdentityDataType type,
                                                            IdentityDataSubtype subType)
    {
    return new ClaimDefinition<>(definition,type,subType,STRING_VALUE_CONVERTER);
    }


  public static final ValueConverter<String> STRING_VALUE_CONVERTER = new StringConverter();
  public static final ValueConverter<Long> NUMERIC_DATE_CONVERTER= new NumericDateConverter();
  public static final ValueConverter<Boolean> BOOLEAN_VALUE_CONVERTER = new BooleanConverter();

  public static final ClaimDefinition<String> SUB = newStringDefinition(JWTClaimDefinition.SUBJECT, IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR);
  public static final ClaimDefinition<String> NAME = newStringDefinition(new JWTString("name"),IdentityDataType.NAME, IdentityDataSubtype.FULL_NAME);
  public static final ClaimDefinition<String> GIVEN_NAME = newStringDefinition(new JWTString("given_name"),IdentityDataType.NAME, IdentityDataSubtype.GIVEN_NAME);
  public static final ClaimDefinition<String> FAMILY_NAME = newStringDefinition(new JWTString("family_name"),IdentityDataType.NAME, IdentityDataSubtype.FAMILY_NAME);
  public static final ClaimDefinition<String> MIDDLE_NAME = newStringDefinition(new JWTString("middle_name"),IdentityDataType.NAME, IdentityDataSubtype.MIDDLE_NAME);
  public static final ClaimDefinition<String> NICKNAME = newStringDefinition(new JWTString("nickname"), IdentityDataType.NAME, IdentityDataSubtype.NICKNAME);
  public static final ClaimDefinition<String> PREFERRED_USERNAME = newStringDefinition(new JWTString("preferred_username"), IdentityDataType.SYSTEM, IdentityDataSubtype.PREFERRED_NAME);
  public static final ClaimDefinition<String> PROFILE = newStringDefinition(new JWTString("profile"), IdentityDataType.CONTACT, IdentityDataSubtype.PROFILE_URI);
  public static final ClaimDefinition<String> PICTURE = newStringDefinition(new JWTString("picture"), IdentityDataType.IMAGE, IdentityDataSubtype.IMAGE_URI);
  public static final ClaimDefinition<String> WEBSITE = newStringDefinition(new JWTString("website"), IdentityDataType.CONTACT, IdentityDataSubtype.PAGE_URI);
  public static final ClaimDefinition<String> EMAIL= newStringDefinition(new JWTString("email"), IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL);
  public static final ClaimDefinition<Boolean> EMAIL_VERIFIED = new ClaimDefinition<>(new JWTBoolean("email_verified"),IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL_VERIFIED, BOOLEAN_VALUE_CONVERTER);
  public static final ClaimDefinition<String> GENDER= newStringDefinition(new JWTString("gender"),IdentityDataType.STATUS, IdentityDataSubtype.SEX);
  public static final ClaimDefinition<String> BIRTHDATE = newStringDefinition(new JWTString("birthdate"),IdentityDataType.STATUS, IdentityDataSubtype.BIRTHDATE);
  public static final ClaimDefinition<String> ZONEINFO = newStringDefinition(new JWTString("zoneinfo"),IdentityDataType.LOCATION, IdentityDataSubtype.TIMEZONE);
  public static final ClaimDefinition<String> LOCALE = newStringDefinition(new JWTString("locale"),IdentityDataType.CONTACT, IdentityDataSubtype.LOCALE);
  public static final ClaimDefinition<String> PHONE_NUMBER = newStringDefinition(new JWTString("phone_number"),IdentityDataType.CONTACT, IdentityDataSubtype.TELEPHONE);
  public static final ClaimDefinition<Boolean> PHONE_NUMBER_VERIFIED = new ClaimDefinition<>(new JWTBoolean("phone_number_verified"),IdentityDataType.CONTACT, IdentityDataSubtype.PHONE_NUMBER_VERIFIED,BOOLEAN_VALUE_CONVERTER);
  public static final ClaimDefinition<Collection<? extends JWTClaim<?>>> ADDRESS = new AddressDefinition();
  public static final ClaimDefinition<Long> UPDATED_AT =
      new ClaimDefinition<>(new JWTNumericDate("updated_at"), IdentityDataType.STATUS, IdentityDataSubtype.UPDATE_TIME, NUMERIC_DATE_CONVERTER);

  public static final ClaimDefinition<String> ACR = newStringDefinition(new JWTString("acr"), IdentityDataType.NONE, IdentityDataSubtype.NONE);
  public static final ClaimDefinition<String> NONCE = newStringDefinition(new JWTString("nonce"), IdentityDataType.NONE, IdentityDataSubtype.NONE);


  private static final Map<? extends String, ? extends ClaimDefinition<?>> CLAIMS_BY_NAME =
      CollectionUtil.finalHashMap(
          CollectionUtil.newEntry(SUB.getName(), SUB),
          CollectionUtil.newEntry(NAME.getName(), NAME),
          CollectionUtil.newEntry(GIVEN_NAME.getName(), GIVEN_NAME),
          CollectionUtil.newEntry(FAMILY_NAME.getName(), FAMILY_NAME),
          CollectionUtil.newEntry(MIDDLE_NAME.getName(), MIDDLE_NAME),
          CollectionUtil.newEntry(NICKNAME.getName(), NICKNAME),
          CollectionUtil.newEntry(PREFERRED_USERNAME.getName(), PREFERRED_USERNAME),
          CollectionUtil.newEntry(PROFILE.getName(), PROFILE),
          CollectionUtil.newEntry(PICTURE.getName(), PICTURE),
          CollectionUtil.newEntry(WEBSITE.getName(), WEBSITE),
          CollectionUtil.newEntry(EMAIL.getName(), EMAIL),
          CollectionUtil.newEntry(EMAIL_VERIFIED.getName(), EMAIL_VERIFIED),
          CollectionUtil.newEntry(GENDER.getName(), GENDER),
          CollectionUtil.newEntry(BIRTHDATE.getName(), BIRTHDATE),
          CollectionUtil.newEntry(ZONEINFO.getName(), ZONEINFO),
          CollectionUtil.newEntry(LOCALE.getName(), LOCALE),
          CollectionUtil.newEntry(PHONE_NUMBER.getName(), PHONE_NUMBER),
          CollectionUtil.newEntry(PHONE_NUMBER_VERIFIED.getName(), PHONE_NUMBER_VERIFIED),
          CollectionUtil.newEntry(ADDRESS.getName(), ADDRESS),
          CollectionUtil.newEntry(UPDATED_AT.getName(), UPDATED_AT),
          CollectionUtil.newEntry(ACR.getName(), ACR),
          CollectionUtil.newEntry(NONCE.getName(), NONCE)
          );

  // Map claim names to short single-character atoms
  private static final Map<? extends String, ? extends String> NAME_TO_ATOM =
      CollectionUtil.finalHashMap(
          CollectionUtil.newEntry(SUB.getName(), "\u0001"),
          CollectionUtil.newEntry(NAME.getName(), "\u0002"),
          CollectionUtil.newEntry(GIVEN_NAME.getName(), "\u0003"),
          CollectionUtil.newEntry(FAMILY_NAME.getName(), "\u0004"),
          CollectionUtil.newEntry(MIDDLE_NAME.getName(), "\u0005"),
          CollectionUtil.newEntry(NICKNAME.getName(), "\u0006"),
          CollectionUtil.newEntry(PREFERRED_USERNAME.getName(), "\u0007"),
          CollectionUtil.newEntry(PROFILE.getName(), "\b"),
          CollectionUtil.newEntry(PICTURE.getName(), "\t"),
          CollectionUtil.newEntry(WEBSITE.getName(), "\n"),
          CollectionUtil.newEntry(EMAIL.getName(), "\u000B"),
          CollectionUtil.newEntry(EMAIL_VERIFIED.getName(), "\f"),
          CollectionUtil.newEntry(GENDER.getName(), "\r"),
          CollectionUtil.newEntry(BIRTHDATE.getName(), "\u000E"),
          CollectionUtil.newEntry(ZONEINFO.getName(), "\u000F"),
          CollectionUtil.newEntry(LOCALE.getName(), "\u0010"),
          CollectionUtil.newEntry(PHONE_NUMBER.getName(), "\u0011"),
          CollectionUtil.newEntry(PHONE_NUMBER_VERIFIED.getName(), "\u0012"),
          CollectionUtil.newEntry(ADDRESS.getName(), "\u0013"),
          CollectionUtil.newEntry(UPDATED_AT.getName(), "\u0014"),
          CollectionUtil.newEntry(ACR.getName(), "\u0015"),
          CollectionUtil.newEntry(NONCE.getName(), "\u0016")
          );

  private static final Map<? extends String, ? extends String> ATOM_TO_NAME =
      CollectionUtil.finalReverseMap(NAME_TO_ATOM);

  private final JWTClaimDefinition<T> m_definition;
  private final IdentityDataClassifier m_classifier;
  private final ValueConverter<T> m_converter;

  public ClaimDefinition(JWTClaimDefinition<T> definition,
                         IdentityDataType type,
                         IdentityDataSubtype subtype,
                         ValueConverter<T> converter)
    {
    m_definition= definition;
    if ((type == null) ||
        (type == IdentityDataType.UNKNOWN) ||
        (subtype == null)||
        (subtype == IdentityDataSubtype.UNKNOWN))
      {
      m_classifier = null;
      }
    else
      {
      m_classifier = new IdentityDataClassifier(type,subtype);
      }
    if (converter == null)
      {
      //noinspection unchecked
      converter = (ValueConverter<T>) STRING_VALUE_CONVERTER;
      }
    m_converter = converter;
    }

  protected ValueConverter<T> getConverter()
    {
    return m_converter;
    }

  public JWTClaimDefinition<T> getDefinition()
    {
    return m_definition;
    }

  public String getName()
    {
    return getDefinition().getClaimName();
    }

  public IdentityDataClassifier getClassifier()
    {
    return m_classifier;
    }

  public Collection<? extends ClaimDefinition<?>> getSubDefinitions()
    {
    return Collections.emptyList();
    }

  public JWTClaim<T> getClaim(String value)
    {
    return getClaim(Collections.singleton(value));
    }

  public JWTClaim<T> getClaim(Collection<? extends String> values)
    {
    return new JWTClaim<>(getDefinition(), getConverter().convertValue(values));
    }

  public JWTClaim<T> getClaimFromComponentValues(Map<? extends IdentityDataClassifier, ? extends Collection<? extends String>> componentsToValues)
    {
    throw new UnsupportedOperationException("Not implemented by default.");
    }

  @Override
  public String getLoggableName()
    {
    return toString();
    }

  @Override
  public int hashCode()
    {
    return HashCodeUtil.hash(HashCodeUtil.hash(0,getName()),getClassifier());
    }

  @Override
  public boolean equals(Object other)
    {
    if (this == other)
      {
      return true;
      }
    else if (other instanceof ClaimDefinition)
      {
      return getName().equals(((ClaimDefinition<?>)other).getName()) &&
             ObjectUtil.areReferencesEqual(getClassifier(),((ClaimDefinition<?>)other).getClassifier());
      }
    return false;
    }

  @Override
  public StringBuilder buildString(StringBuilder out,int indent)
    {
    out.append(StringUtil.getSpaces(indent)).append(getName()).append(':').append(getClassifier().getLoggableName());
    return out;
    }

  @Override
  public final String toString()
    {
    return buildString(new StringBuilder(),0).toString();
    }
  }
