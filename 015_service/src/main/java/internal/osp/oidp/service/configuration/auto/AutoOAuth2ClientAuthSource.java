/*
 * Adds an OAuth2 client authentication source, and when needed its data source, to an
 * authentication service that has the OAuth2 protocol configured but no auth source of the OAuth2
 * client class. The check looks for that class on every auth source. Configuration reuses an
 * existing OAuth2 client data source before creating a new one.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.authsource.oauth2.CFGOAuth2ClientAuthenticationSource;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2ClientDataSource;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.service.configuration.AutoConfItem;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.OAuth2ClientDataSource;

import java.util.Collection;

public class AutoOAuth2ClientAuthSource implements AutoConfItem {

	/**
	 * Prepended to the protocol id when that id is already taken; for example, an id P already in
	 * use gives {$auto}-P.
	 */
	private static final String PREFIX_AUTO = "{$auto}-";
	private static final String AUTO_DATA_SOURCE_DISPLAY_NAME = "Automatically-generated OAuth2 Client Data Source";
	private static final String AUTO_AUTH_SOURCE_DISPLAY_NAME = "Automatically-generated OAuth2 Client Authentication Source";
	
	@Override
	public boolean wantAutoConfigure(CFGAuthenticationService svc) {
		// No authentication section, or no OAuth2 protocol entry, means there is nothing to attach
		// a client auth source to.
		if (svc.getAuthentication() == null || svc.getAuthentication().getProtocol(OAuth2Protocol.getProtocolId()) == null) {
			return false;
		}
		CFGAuthSource cfgAuthSource = svc.getAuthSource(OAuth2Protocol.getProtocolId());
		if (cfgAuthSource != null && OAuth2ClientAuthenticationSource.class.getName().equals(cfgAuthSource.getJavaClass())) {
			//Already exists
			return false;
		}
		/* It's possible the auth source ID may have been configured in advance with a different id than the protocol id */
		for (CFGAuthSource authSrc : svc.getAuthSources()) {
			// An auth source counts as existing by its configured Java class, whatever its id, so
			// a source of that class under any id suppresses auto-configuration.
			if (OAuth2ClientAuthenticationSource.class.getName().equals(authSrc.getJavaClass())) {
				return false;
			}
		}
		return true;
		
	}

	@Override
	public void autoConfigure(CFGAuthenticationService svc, NIDPLogging logger) {
		
		// The first data source whose Java class is the OAuth2 client data source is reused. A new
		// one is created only if none exists.
		CFGDataSource cfgDataSource = null;
		for (CFGDataSource ds : svc.getDataSources()) {
			if(OAuth2ClientDataSource.class.getName().equals(ds.getJavaClass())) {
				cfgDataSource = ds;
				break;
			}
		}
		if(cfgDataSource == null) {
			String id = OAuth2Protocol.getProtocolId();
			if(svc.getDataSource(id) != null) {
				//If the protocol is already used for the datastore we will prefix our new one.
				id = PREFIX_AUTO + id;
			}
			// The new data source is added to svc before the auth source is built, so the id
			// referenced below exists.
			cfgDataSource = new CFGOAuth2ClientDataSource(id, AUTO_DATA_SOURCE_DISPLAY_NAME);
			svc.addDataSource(cfgDataSource);
		}
		
		// The auth source id is chosen independently of the data source id, by the same rule of
		// prefixing only when the plain protocol id is taken.
		String authSrcId = OAuth2Protocol.getProtocolId();
		if(svc.getAuthSource(authSrcId) != null) {
			//If the protocol is already used for an auth source we will prefix our new one.
			authSrcId = PREFIX_AUTO + authSrcId;
		}
		
		CFGAuthSource cfgAuthSource = new CFGOAuth2ClientAuthenticationSource(authSrcId, AUTO_AUTH_SOURCE_DISPLAY_NAME);
		cfgAuthSource.setDataSourceRefId(cfgDataSource.getId());
		
		CFGAttributeMapping attrMapping = CFGAttributeMapping.newInstance(CFGAuthSource.class);
		// One entry is created per native attribute name reported by OAuth2ClientDataSource, with
		// its local name derived from that name. Every entry is marked not cacheable.
		for(String nativeAttribute : OAuth2ClientDataSource.getNativeAttrNames()) {
			CFGAttributeMapEntry mapEntry = attrMapping.newMapEntry(OAuth2ClientDataSource.toLocalName(nativeAttribute), nativeAttribute);
			mapEntry.setIsCacheable(false);
			attrMapping.addMapEntry(mapEntry);
		}
		cfgAuthSource.setAttributeMapping(attrMapping);
		svc.addAuthSource(cfgAuthSource);
	}

}
