/*
 * Shows each OAuth 2.0 client application registered with the "oauth2" protocol descriptor as a
 * read-only data object keyed by its client id. The static ATTR_READERS map links each attribute
 * name, matched without regard to case, to a reader that turns one application setting into string
 * values. getAttributesImpl looks up the application, runs the reader for each requested name, and
 * keeps only non-empty results. The map's key set is also the list of native attribute names that
 * the authentication source registers. The id attribute is both the GUID attribute and the only
 * naming attribute.
 */
package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2ClientDataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.source.DataSourceImpl;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

public class OAuth2ClientDataSource extends DataSourceImpl<CFGOAuth2ClientDataSource> implements IDataSource, HasSecurityProperties {

	//
	//  Constants
	//

	private static final String ATTR_ID_NAME = "{$id}";
	/**
	 * The id attribute is the only naming attribute.
	 */
	private static final Collection<? extends String> ATTR_ID_NAMES = Collections.singleton(ATTR_ID_NAME);
	/**
	 * Keys are compared without regard to case, so a requested name in any case finds its reader;
	 * names without a reader are skipped in getAttributesImpl.
	 */
	private static final Map<? extends String,? extends AttrReader> ATTR_READERS =

		CollectionUtil.finalTreeMap(

			StringUtil.CASE_IGNORE_COMPARATOR,

			new Map.Entry[] {
						CollectionUtil.newEntry(ATTR_ID_NAME, new IdReader())
					,   CollectionUtil.newEntry("{$type}", new TypeReader())
					,   CollectionUtil.newEntry("{$access-token-ttl}", new AccessTokenTTLReader())
					,   CollectionUtil.newEntry("{$refresh-token-ttl}", new RefreshTokenTTLReader())
					,   CollectionUtil.newEntry("{$use-token-revocation}", new UseTokenRevocationReader())
					,   CollectionUtil.newEntry("{$use-session-token-revocation}", new UseSessionTokenRevocationReader())
					,   CollectionUtil.newEntry("{$session-revocation-ttl}", new SessionRevocationTTLReader())
					,   CollectionUtil.newEntry("{$supports-refresh-tokens}", new SupportsRefreshTokensReader())
					,   CollectionUtil.newEntry("{$grant-types}", new GrantTypesReader())
					,   CollectionUtil.newEntry("{$scripted-mode}", new ScriptedModeReader())
					,   CollectionUtil.newEntry("{$secondary-naming-attr}", new SecondaryNamingAttrReader())
					,   CollectionUtil.newEntry("{$redirect-urls}", new RedirectUrlsReader())
					,   CollectionUtil.newEntry("{$redirect-url-parts}", new RedirectUrlPartsReader())
					,   CollectionUtil.newEntry("{$auth-grants}", new AuthGrantsReader())
					,   CollectionUtil.newEntry("{$open-id-connect}", new OpenIdConnectReader())
					,   CollectionUtil.newEntry("{$hmac-algorithm}", new HmacAlgoReader())
					,   CollectionUtil.newEntry("{$hmac-key-id}", new HmacKeyReader())
					,   CollectionUtil.newEntry("{$encryption-key-id}", new EncKeyReader())
			}
		);

	/**
	 * Create a OAuth2ClientDataSource.
	 *
	 * @param ds the CFGOAuth2ClientDataSource.
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param securityProperties security properties of the service.
	 *
	 */
	public OAuth2ClientDataSource(CFGOAuth2ClientDataSource ds, NIDPAuthenticationService service, Properties securityProperties) {
		super(ds, service, securityProperties);
	}

	@Override	// IDataSource
	public String getPrincipalGuidAttrName() {
		// The GUID attribute is the id attribute, whose value IdReader takes from the client id.
		return ATTR_ID_NAME;
	}

	@Override
	public Collection<? extends String> getPrincipalNamingAttrNames() {
		// Naming by the same id attribute makes the client id both the GUID and the name.
		return ATTR_ID_NAMES;
	}

	/**
	 * Get the non-schema attribute names
	 *
	 * @return the non-schema attribute names
	 */
	public static Collection<? extends String> getNativeAttrNames() {
		// Returns the reader keys in the case-ignoring comparator's order; the authentication
		// source passes them on as its native attribute names.
		return ATTR_READERS.keySet();
	}

	/**
	 * Translate a native attribute name into a local name.
	 *
	 * @param name The native attribute name.
	 *
	 * @return The corresponding local name.
	 */
	public static String toLocalName(String name) {

		// Drops the first two characters and the last one, so a six-character name "xyabcz"
		// becomes "abc"; null, undefined and names of three characters or fewer are returned
		// unchanged.
		if (StringUtil.isDefined(name) && name.length() > 3) {
			return name.substring(2, name.length() - 1);
		}

		return name;
	}

	/**
	 * Returns null when the "oauth2" descriptor is missing or holds no application for the client
	 * id.
	 */
	private CFGOAuth2Application getApplication(String clientId) {

		// get the protocol descriptor
		OAuth2Protocol protocol = (OAuth2Protocol) this.getService().getDescriptor("oauth2");
		if (protocol != null) {
			return protocol.getApplication(clientId);
		}

		return null;
	}

	@Override	// IDataSource
	public String getStoreIdentifier() throws CoreExceptionWithOutcome {
		// The class name is the store identifier, so every instance of this source reports the
		// same one.
		return this.getClass().getName();
	}

	@Override	// DataSourceImpl
	protected IdentitySchema getNativeIdentitySchema() {
		// No native schema: attribute values come only from the readers, not from schema
		// definitions.
		return NullIdentitySchema.INSTANCE;
	}

	@Override	// DataSourceImpl
	protected DataObject getAttributesImpl(DataSourceContext context, ObjectIdentifier ref, Collection<? extends String> attributes) throws CoreException {

		// we only understand string references
		if (ref == null || !ref.hasStringIdentifier()) {
			throw new CoreException(new LoggableMessage("Unsupported object identifier", Level.SEVERE));
		}

		// find the corresponding application
		CFGOAuth2Application app = getApplication(ref.getStringIdentifier());
		// An unknown client id returns null rather than throwing, and the authentication source
		// then builds no principal.
		if (app == null) {
			return null;
		}

		// get the native attributes
		Map<String, Collection<? extends String>> map = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
		// The requested names must not be null; requested names without a reader are ignored.
		for (String attr : attributes) {
			AttrReader reader = ATTR_READERS.get(attr);
			if (reader != null) {
				Collection<? extends String> values = reader.getAttrValue(app);
				// An empty reader result, such as no enabled redirect URLs, leaves the attribute
				// out of the object entirely.
				if (!values.isEmpty()) {
					map.put(attr, values);
				}
			}
		}

		// Attribute-name case sensitivity is taken from the base class, even though the map itself
		// ignores case.
		return new DataObjectImpl(ref, map, areAttributeNamesCaseSensitive());
	}

	//
	//  Types
	//

	private static abstract class AttrReader {
		/**
		 * Implementations return a non-null collection, and an empty one means the attribute is
		 * absent.
		 */
		public abstract Collection<? extends String> getAttrValue(CFGOAuth2Application app);
	}
	private static class IdReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(app.getClientId());
		}
	}
	private static class TypeReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(app.getClientType().toXml());
		}
	}
	private static class HmacAlgoReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(app.getHMacAlgorithm().toXml());
		}
	}
	private static class HmacKeyReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			// The key reference id is reported as a decimal string.
			return Collections.singleton(Integer.toString(app.getMacSymmetricKeyRefNId()));
		}
	}
	private static class EncKeyReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Integer.toString(app.getEncSymmetricKeyRefNId()));
		}
	}
	private static class AccessTokenTTLReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			// Numeric settings are reported as decimal strings, for example a value of 3600
			// becomes "3600".
			return Collections.singleton(Long.toString(app.getAccessTokenTimeToLive()));
		}
	}
	private static class RefreshTokenTTLReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Long.toString(app.getRefreshTokenTimeToLive()));
		}
	}
	private static class UseTokenRevocationReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			// Boolean settings are reported as "true" or "false".
			return Collections.singleton(Boolean.toString(app.getUseTokenRevocation()));
		}
	}
	private static class UseSessionTokenRevocationReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Boolean.toString(app.getUseSessionTokenRevocation()));
		}
	}
	private static class SessionRevocationTTLReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Long.toString(app.getSessionRevocationTokenTimeToLive()));
		}
	}
	private static class SupportsRefreshTokensReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Boolean.toString(app.getSupportsRefreshTokens()));
		}
	}
	private static class GrantTypesReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {

			// Grant types are listed in a fixed order; an application that supports authorization
			// code and client credentials gives ["code", "client_credentials"], and one supporting
			// none gives an empty list, so the attribute is omitted.
			Collection<String> set = new ArrayList<>();
			if (app.getSupportsAuthorizationCode()) {
				set.add("code");
			}
			if (app.getSupportsImplicit()) {
				set.add("token");
			}
			if (app.getSupportsROCredentials()) {
				set.add("password");
			}
			if (app.getSupportsClientCredentials()) {
				set.add("client_credentials");
			}

			return set;
		}
	}
	private static class ScriptedModeReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(Boolean.toString(app.getScriptedMode()));
		}
	}
	private static class SecondaryNamingAttrReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			return Collections.singleton(app.getSecondaryNamingAttr());
		}
	}
	private static class RedirectUrlsReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {

			Collection<? extends CFGOUrl> urls;
			// A missing redirect list, or one with no enabled URLs, gives an empty result and the
			// attribute is left out.
			CFGRedirectUrlList rul = app.getRedirectUrlList();

			// get the urls
			urls = rul != null ? rul.getEnabledUrls() : null;

			// no urls so leave
			if (CollectionUtil.isEmpty(urls)) {
				// not defined
				return Collections.emptyList();
			}

			// get the values
			Collection<String> values = new ArrayList<>(urls.size());
			for(CFGOUrl url : urls) {
				// Only enabled URLs are reported, each as its URL string.
				values.add(url.getUrl());
			}

			// done
			return values;
		}
	}
	private static class RedirectUrlPartsReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {

			Collection<? extends CFGOUrlParts> urlParts;
			CFGRedirectUrlList rul = app.getRedirectUrlList();

			// get the urls
			urlParts = rul != null ? rul.getEnabledUrlParts() : null;

			// no parts so leave
			if (CollectionUtil.isEmpty(urlParts)) {
				// not defined
				return Collections.emptyList();
			}

			// get the values
			Collection<String> values = new ArrayList<>(urlParts.size());
			// One builder is reused and cleared with setLength(0) before each part, so every value
			// holds only its own short form.
			StringBuilder sb = null;
			for(CFGOUrlParts uParts : urlParts) {
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.setLength(0);
				}
				// Each enabled URL-parts entry writes its short string form into the cleared
				// builder.
				uParts.appendShortString(sb);
				values.add(sb.toString());
			}

			// done
			return values;
		}
	}
	private static class AuthGrantsReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {

			// When no scope definition is enabled, the attribute is left out.
			if (!app.isAnyScopeDefinitionEnabled(true)) {
				return Collections.emptyList();
			}

			// get the values
			Collection<String> values = new ArrayList<>();
			for(HasScopeDefinition sd : app.getEnabledScopes(true)) {
				// Each enabled scope is reported by its numeric id as a decimal string.
				values.add(Integer.toString(sd.getNId()));
			}

			// done
			return values;
		}
	}
	private static class OpenIdConnectReader extends AttrReader {

		@Override	// AttrReader
		public Collection<? extends String> getAttrValue(CFGOAuth2Application app) {
			// Reports whether the OpenID Connect setting is enabled, as "true" or "false".
			return Collections.singleton(Boolean.toString(app.getOpenIdConnect().isEnabled()));
		}

	}
}
