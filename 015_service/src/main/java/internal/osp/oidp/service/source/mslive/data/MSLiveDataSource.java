/*
 * Configures an OAuth2 data source with a fixed profile URL template and four attribute schemas,
 * one per requested scope, which describe how fields of the returned profile map to identity data
 * types. The constructor hands the URL and the schema collection to OAuth2DataSourceBase, then
 * registers a picture pseudo-attribute whose value is a fixed image URL rather than a profile
 * field. The two overrides supply the comma scope separator and the name of that picture
 * attribute, so both stay tied to the constants here.
 */
package internal.osp.oidp.service.source.mslive.data;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase;
import internal.osp.oidp.configuration.datasource.oauth2.CFGMSLiveDataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchema;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchemaEntry;
import internal.osp.oidp.configuration.xml.schema.CFGIdentityData;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.data.CompositeAttribute;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class MSLiveDataSource	extends	OAuth2DataSourceBase<CFGMSLiveDataSource>
{
	//----------------------------------------------------------
	// Profile URL
	//----------------------------------------------------------

	private	static	final	String					PROFILE_URL_DEFAULT_ID	=	"{$profile-url}";
	/**
	 * The template carries an {$accessToken} placeholder inside its query string; {$profile-url}
	 * is the id under which this URL is registered, with type ProfileUrl.
	 */
	private	static	final	String					PROFILE_URL_VALUE		=	"https://apis.live.net/v5.0/me?access_token={$accessToken}";
	private	static	final	CFGOUrl					PROFILE_URL				=	new CFGOUrl(PROFILE_URL_DEFAULT_ID, "auto-profile-url", PROFILE_URL_VALUE)
													.setType("ProfileUrl");
	
	//----------------------------------------------------------

	private	static	final	String					PICTURE_URL_ATTR_NAME	=	"picture";
	/**
	 * Fixed value of the picture pseudo-attribute added in the constructor; it is a constant
	 * string, not something read from the profile response.
	 */
	private	static	final	String					PICTURE_URL_ATTR_VALUE	=	"https://apis.live.net/v5.0/me/picture";

	//----------------------------------------------------------

	private	static	final	String					PUBLIC_PROFILE_SCOPE	=	"wl.basic";
	/**
	 * Fields of the basic scope; entries with identity data classify the field, while timezone,
	 * updated_time and verified only declare integer, date and boolean value types and carry no
	 * identity classification.
	 */
	private	static	final	Collection<? extends CFGOAuth2AttributeSchemaEntry>	PUBLIC_PROFILE_ATTRS	=
			CollectionUtil.finalCollection
			(	new CFGOAuth2AttributeSchemaEntry("id")				.setIdentityData(new CFGIdentityData(IdentityDataType.SYSTEM,	IdentityDataSubtype.GUID,				11)),
				new CFGOAuth2AttributeSchemaEntry("name")			.setIdentityData(new CFGIdentityData(IdentityDataType.NAME,		IdentityDataSubtype.FULL_NAME,			11)),
				new CFGOAuth2AttributeSchemaEntry("first_name")	.setIdentityData(new CFGIdentityData(IdentityDataType.NAME,		IdentityDataSubtype.GIVEN_NAME,			12)),
				new CFGOAuth2AttributeSchemaEntry("last_name")		.setIdentityData(new CFGIdentityData(IdentityDataType.NAME,		IdentityDataSubtype.FAMILY_NAME,		14)),
				new CFGOAuth2AttributeSchemaEntry("link")			.setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT,	IdentityDataSubtype.PAGE_URI			)),
				new CFGOAuth2AttributeSchemaEntry("gender")		.setIdentityData(new CFGIdentityData(IdentityDataType.STATUS,		IdentityDataSubtype.SEX					)),
				new CFGOAuth2AttributeSchemaEntry("locale")		.setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT,	IdentityDataSubtype.LOCALE				)),
				new CFGOAuth2AttributeSchemaEntry("timezone")		.setValueType(CFGOAuthAttrEntryBase.ValueType.INTEGER),
				new CFGOAuth2AttributeSchemaEntry("updated_time")	.setValueType(CFGOAuthAttrEntryBase.ValueType.DATE),
				new CFGOAuth2AttributeSchemaEntry("verified")		.setValueType(CFGOAuthAttrEntryBase.ValueType.BOOLEAN)
			);
	/**
	 * The cast to raw Collection drops the wildcard element type so the collection can be passed
	 * to the schema constructor; the same cast is used for each schema below.
	 */
	private	static	final	CFGOAuth2AttributeSchema	PUBLIC_PROFILE_SCHEMA	=
			new CFGOAuth2AttributeSchema(PUBLIC_PROFILE_SCOPE, (Collection) PUBLIC_PROFILE_ATTRS);

	private	static	final	String					EMAIL_SCOPE		=	"wl.emails";
	/**
	 * The email attribute reads the nested path emails.account rather than a top-level field named
	 * email.
	 */
	private	static	final	Collection<? extends CFGOAuth2AttributeSchemaEntry>	EMAIL_ATTRS		=
			CollectionUtil.finalCollection
			(	new CFGOAuth2AttributeSchemaEntry("email")			.setDataPath("emails.account")
																	.setIdentityData(new CFGIdentityData(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL))
			);
	private	static	final	CFGOAuth2AttributeSchema	EMAIL_SCHEMA	=
			new CFGOAuth2AttributeSchema(EMAIL_SCOPE, (Collection) EMAIL_ATTRS);
	private	static	final	String					LOCATION_SCOPE	=	"wl.postal_addresses";
	/**
	 * All five location fields come from the personal address only, and country is read from the
	 * region field, so a business address is not mapped by this schema.
	 */
	private	static	final	Collection<? extends CFGOAuth2AttributeSchemaEntry>	LOCATION_ATTRS	=
			CollectionUtil.finalCollection
			(	new CFGOAuth2AttributeSchemaEntry("street")			.setDataPath("addresses.personal.street")
														.setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.STREET_ADDRESS)),
				new CFGOAuth2AttributeSchemaEntry("city")			.setDataPath("addresses.personal.city")
														.setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.LOCALITY)),
				new CFGOAuth2AttributeSchemaEntry("state")			.setDataPath("addresses.personal.state")
														.setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.REGION)),
				new CFGOAuth2AttributeSchemaEntry("postal_code")	.setDataPath("addresses.personal.postal_code")
														.setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.POSTAL_CODE)),
				new CFGOAuth2AttributeSchemaEntry("country")		.setDataPath("addresses.personal.region")
														.setIdentityData(new CFGIdentityData(IdentityDataType.LOCATION, IdentityDataSubtype.COUNTRY))
			);
	private	static	final	CFGOAuth2AttributeSchema	LOCATION_SCHEMA	=
			new CFGOAuth2AttributeSchema
			(	LOCATION_SCOPE, (Collection) LOCATION_ATTRS	);
	private	static	final	String					PHONE_SCOPE		=	"wl.phone_numbers";
	/**
	 * The phone attribute takes the personal number from phones.personal and classifies it under
	 * the STATUS type with a TELEPHONE subtype.
	 */
	private	static	final	Collection<? extends CFGOAuth2AttributeSchemaEntry>	PHONE_ATTRS		=
			CollectionUtil.finalCollection
			(	new CFGOAuth2AttributeSchemaEntry("phone")			.setDataPath("phones.personal")
																	.setIdentityData(new CFGIdentityData(IdentityDataType.STATUS, IdentityDataSubtype.TELEPHONE))
			);
	private	static	final	CFGOAuth2AttributeSchema	PHONE_SCHEMA	=
			new CFGOAuth2AttributeSchema
			(	PHONE_SCOPE, (Collection) PHONE_ATTRS	);
	/**
	 * Schemas in the order basic, emails, postal addresses, phone numbers; this is the collection
	 * passed to the superclass.
	 */
	private	static	final	Collection<? extends CFGOAuth2AttributeSchema>	PROFILE_SCHEMAS	=
			CollectionUtil.finalCollection
			(	PUBLIC_PROFILE_SCHEMA,
				EMAIL_SCHEMA,
				LOCATION_SCHEMA,
				PHONE_SCHEMA
			);
	//----------------------------------------------------------

	public MSLiveDataSource(CFGMSLiveDataSource config, NIDPAuthenticationService	authentication, Properties webProperties)
							throws	CoreException
	{
		// The superclass receives a single profile URL and all four schemas; the pseudo-attribute
		// can only be added after this call, because Java requires the super call to come first.
		super(	config, authentication, webProperties,
				Collections.singleton(PROFILE_URL),
				PROFILE_SCHEMAS	);
		// The picture attribute is a CompositeAttribute with one fixed value classified as an
		// image URI, and its name matches what getPictureUrlAttrName returns.
		addPseudoAttribute
		(	new CompositeAttribute
			(	PICTURE_URL_ATTR_NAME,
				Collections.singleton(PICTURE_URL_ATTR_VALUE),
				new IdentityDataClassifier(IdentityDataType.IMAGE, IdentityDataSubtype.IMAGE_URI)
			)
		);
	}

	@Override
	public String	getScopeSeparator()
	{
		// A comma, so two scopes read as wl.basic,wl.emails.
		return ",";
	}

	@Override
	public String	getPictureUrlAttrName()
	{
		return PICTURE_URL_ATTR_NAME;
	}
}
