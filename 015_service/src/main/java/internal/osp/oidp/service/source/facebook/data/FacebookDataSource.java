/*
 * OAuth2 data source for Facebook's Graph API. It hands the base class one profile URL template
 * and four attribute schemas, each keyed by the scope that releases its attributes. It also
 * overrides a few hooks: a comma as scope separator, the picture attribute name, and the
 * replacement of the Graph version tag with the configured effective version. Before each
 * attributes request, adjustAttributesUrl cuts the "fields" query down to the top-level names of
 * the requested attributes. getAttributesImpl turns any supported identifier into an
 * OAuth2ObjectIdentifier that carries the version tag, then lets the base class do the fetch.
 */
package internal.osp.oidp.service.source.facebook.data;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase;
import internal.osp.oidp.configuration.datasource.oauth2.CFGFacebookDataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchema;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchemaEntry;
import internal.osp.oidp.configuration.xml.schema.CFGIdentityData;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;
import internal.osp.oidp.service.source.oauth2.OAuth2ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Facebook Data Source for a Facebook account.
 */
public class FacebookDataSource extends OAuth2DataSourceBase<CFGFacebookDataSource> {

  /**
   * Tag will be replaced by the configured API version.
   */
  public static final String WELL_KNOWN_ATTRIBUTE_GRAPH_API_VERSION = "{$graphApiVersion}";
  /**
   * Id under which the built-in profile URL is registered, written in the same {$...} form as the
   * tags inside URL values.
   */
  private static final String PROFILE_URL_DEFAULT_ID  = "{$profile-url}";
  /**
   * The version tag in this template is filled from getReplacementTags or from the tag added in
   * getAttributesImpl; the {$accessToken} tag is not replaced anywhere in this class.
   */
  private static final String PROFILE_URL_VALUE = "https://graph.facebook.com/" + WELL_KNOWN_ATTRIBUTE_GRAPH_API_VERSION + "/me?access_token={$accessToken}";
  /**
   * The only URL handed to the base constructor, typed "ProfileUrl" and named auto-profile-url.
   */
  private static final CFGOUrl PROFILE_URL = new CFGOUrl(PROFILE_URL_DEFAULT_ID, "auto-profile-url", PROFILE_URL_VALUE).setType("ProfileUrl");
  /**
   * Shared by the picture schema entry and getPictureUrlAttrName, so the two stay in step if the
   * name changes.
   */
  private static final String PICTURE_URL_ATTR_NAME = "picture";

  private static final String PUBLIC_PROFILE_SCOPE = "public_profile";
  /**
   * Attributes released by the public_profile scope. An entry with a data path reads a nested
   * field, for example picture.data.url, and any other entry reads the field with its own name.
   * The age range object is split into two INTEGER attributes taken from age_range.min and
   * age_range.max.
   */
  private static final Collection<? extends CFGOAuth2AttributeSchemaEntry> PUBLIC_PROFILE_ATTRS = CollectionUtil.finalCollection(new CFGOAuth2AttributeSchemaEntry[] {
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("preferred_username").setIdentityData(new CFGIdentityData(IdentityDataType.SYSTEM, IdentityDataSubtype.PREFERRED_NAME, 11)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("id").setIdentityData(new CFGIdentityData(IdentityDataType.SYSTEM, IdentityDataSubtype.GUID, 11)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("name").setIdentityData(new CFGIdentityData(IdentityDataType.NAME, IdentityDataSubtype.FULL_NAME, 11)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("first_name").setIdentityData(new CFGIdentityData(IdentityDataType.NAME, IdentityDataSubtype.GIVEN_NAME, 12)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("middle_name").setIdentityData(new CFGIdentityData(IdentityDataType.NAME, IdentityDataSubtype.MIDDLE_NAME, 13)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("last_name").setIdentityData(new CFGIdentityData(IdentityDataType.NAME, IdentityDataSubtype.FAMILY_NAME, 14)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("age_range_lo").setDataPath("age_range.min").setValueType(CFGOAuthAttrEntryBase.ValueType.INTEGER),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("age_range_hi").setDataPath("age_range.max").setValueType(CFGOAuthAttrEntryBase.ValueType.INTEGER),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("link").setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT, IdentityDataSubtype.PAGE_URI)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("gender").setIdentityData(new CFGIdentityData(IdentityDataType.STATUS, IdentityDataSubtype.SEX)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("locale").setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT, IdentityDataSubtype.LOCALE)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry(PICTURE_URL_ATTR_NAME).setDataPath("picture.data.url").setIdentityData(new CFGIdentityData(IdentityDataType.IMAGE, IdentityDataSubtype.IMAGE_URI)),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("timezone").setValueType(CFGOAuthAttrEntryBase.ValueType.INTEGER),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("updated_time").setValueType(CFGOAuthAttrEntryBase.ValueType.DATE),
    // Default: Required Scope: (public_profile)
    new CFGOAuth2AttributeSchemaEntry("verified").setValueType(CFGOAuthAttrEntryBase.ValueType.BOOLEAN)
    });
  private static final CFGOAuth2AttributeSchema PUBLIC_PROFILE_SCHEMA = new CFGOAuth2AttributeSchema(PUBLIC_PROFILE_SCOPE, (Collection) PUBLIC_PROFILE_ATTRS);


  private static final String EMAIL_SCOPE = "email";
  /**
   * The email scope releases a single attribute, mapped to a contact e-mail.
   */
  private static final Collection<? extends CFGOAuth2AttributeSchemaEntry> EMAIL_ATTRS = CollectionUtil.finalCollection(new CFGOAuth2AttributeSchemaEntry[] {
    // Scope: (email)
    new CFGOAuth2AttributeSchemaEntry("email").setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL))
    });
  private static final CFGOAuth2AttributeSchema EMAIL_SCHEMA = new CFGOAuth2AttributeSchema(EMAIL_SCOPE, (Collection) EMAIL_ATTRS);



  private static final String BIRTHDAY_SCOPE = "user_birthday";
  /**
   * The user_birthday scope releases only the birthday, mapped to a birth date.
   */
  private static final Collection<? extends CFGOAuth2AttributeSchemaEntry> BIRTHDAY_ATTRS = CollectionUtil.finalCollection(new CFGOAuth2AttributeSchemaEntry[] {
    // Scope: (user_birthday)
    new CFGOAuth2AttributeSchemaEntry("birthday").setIdentityData(new CFGIdentityData(IdentityDataType.STATUS, IdentityDataSubtype.BIRTHDATE))
    });
  private static final CFGOAuth2AttributeSchema BIRTHDAY_SCHEMA = new CFGOAuth2AttributeSchema(BIRTHDAY_SCOPE, (Collection) BIRTHDAY_ATTRS);


  private static final String LOCATION_SCOPE = "user_location";
  /**
   * The user_location scope releases the location, read from its nested location.name field and
   * mapped to a region.
   */
  private static final Collection<? extends CFGOAuth2AttributeSchemaEntry> LOCATION_ATTRS = CollectionUtil.finalCollection(new CFGOAuth2AttributeSchemaEntry[] {
    // Scope: (user_location)
    new CFGOAuth2AttributeSchemaEntry("location").setDataPath("location.name").setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.REGION, 1))
    });
  private static final CFGOAuth2AttributeSchema LOCATION_SCHEMA = new CFGOAuth2AttributeSchema(LOCATION_SCOPE, (Collection) LOCATION_ATTRS);

  /**
   * All four schemas, each pairing a scope name with its attributes, passed together to the base
   * constructor.
   */
  private static final Collection<? extends CFGOAuth2AttributeSchema> PROFILE_SCHEMAS = CollectionUtil.finalCollection(new CFGOAuth2AttributeSchema[] {
    PUBLIC_PROFILE_SCHEMA,
    EMAIL_SCHEMA,
    BIRTHDAY_SCHEMA,
    LOCATION_SCHEMA
    });

  /**
   * Any CoreException from the base class setup passes straight through to the caller.
   */
  public FacebookDataSource (CFGFacebookDataSource config, NIDPAuthenticationService service, Properties runtimeProperties) throws CoreException {
    super(config, service, runtimeProperties, Collections.singleton(PROFILE_URL), PROFILE_SCHEMAS);
  }


  @Override
  public String getScopeSeparator () {
    // Multiple scope values must be comma delimited.
    return ",";
  }

  /**
   * Returns "picture", the same name the public_profile schema uses for the nested
   * picture.data.url entry.
   */
  @Override
  public String getPictureUrlAttrName () {
    return PICTURE_URL_ATTR_NAME;
  }

  /**
   * A one-entry map from the Graph version tag to the configuration's effective version, used when
   * an identifier is rebuilt from its string form.
   */
  protected Map<String,String> getReplacementTags () {
    return Collections.singletonMap(WELL_KNOWN_ATTRIBUTE_GRAPH_API_VERSION, getConfig().getEffectiveGraphApiVersion());
  }

  /**
   * If attributes is null or empty, the URI is returned untouched. Otherwise the one "fields"
   * query item is set on the same URI object, which is then returned. For example, picture
   * (picture.data.url), age_range_lo (age_range.min), age_range_hi (age_range.max) and email (no
   * path) give the names picture, age_range and email, joined with commas.
   */
  @Override
  protected UriConstructor adjustAttributesUrl (UriConstructor uri, Collection<? extends CFGOAuth2AttributeSchemaEntry> attributes) {
    // Restrict the requested fields to the top-level names of the requested attributes.
    if (!CollectionUtil.isEmpty(attributes)) {
      // The set drops duplicates, such as the two entries that both come from age_range. HashSet
      // iteration order is not fixed, so the order of names in the query may vary.
      Collection<String> fields = new HashSet<> ();
      for (CFGOAuth2AttributeSchemaEntry attribute : attributes) {
        if (StringUtil.isDefined(attribute.getDataPath())) {
          String dataPath = attribute.getDataPath();
          int start = dataPath.indexOf('.');
          // A data path with no dot, or one that starts with a dot (index 0), is used whole; only
          // a dot after the first character cuts it.
          if (start > 0) {
            dataPath = dataPath.substring(0, start);
          }
          fields.add(dataPath);
        } else {
          fields.add(attribute.getName());
        }
      }

      // A single name gives the same text as the join below would, so this branch only skips
      // building the string.
      if (fields.size() == 1) {
        uri.setQueryItem("fields", new String[] { CollectionUtil.getFirst(fields) });
      } else {
        // A comma goes before every name except the first, so the names a, b and c become "a,b,c".
        StringBuilder fieldNames = new StringBuilder();
        boolean     first   = true;
        for (String fieldName : fields) {
          if (first) {
            first = false;
          } else {
            fieldNames.append(',');
          }
          fieldNames.append(fieldName);
        }
        uri.setQueryItem("fields", new String[] { fieldNames.toString() });
      }
    }
    return uri;
  }

  /**
   * Every identifier is changed into an OAuth2ObjectIdentifier that carries the Graph version tag
   * before the base class sees it. A null identifier, or one with no string form, ends in a
   * CoreException.
   */
  @Override
  protected DataObject getAttributesImpl (DataSourceContext context, ObjectIdentifier id, Collection<? extends String> attributeNames) throws CoreException {
    if (id == null) {
      throw new CoreException(new LoggableMessage("No object identifier", Level.SEVERE));
    } else {
      OAuth2ObjectIdentifier oid;
      if (id instanceof OAuth2ObjectIdentifier) {
        // A new identifier is built with the same access and refresh tokens, and the version tag
        // is added to the tags the given identifier carries.
        oid = new OAuth2ObjectIdentifier(((OAuth2ObjectIdentifier)id).getAccessToken(), ((OAuth2ObjectIdentifier)id).getRefreshToken(),
                                         addReplacementTag(((OAuth2ObjectIdentifier)id).getReplacementTags(), WELL_KNOWN_ATTRIBUTE_GRAPH_API_VERSION, getConfig().getEffectiveGraphApiVersion()));
      } else if (id.hasStringIdentifier()) {
        // The string form and its isCompositeForm result go to the constructor together with
        // getReplacementTags, so this branch also supplies the version tag.
        oid = new OAuth2ObjectIdentifier(id.getStringIdentifier(), OAuth2ObjectIdentifier.isCompositeForm(id.getStringIdentifier()),
                                         getReplacementTags());
      } else {
        // The message names the identifier's class, which shows which kind of identifier could not
        // be used.
        throw new CoreException(new LoggableMessage("Unsupported object identifier: " + id.getClass().getName(), Level.SEVERE));
      }
      // The base class does the actual attribute fetch, using the rebuilt identifier in place of
      // the caller's.
      return super.getAttributesImpl(context, oid, attributeNames);
    }
  }
}
