/*
 * Shared state for the JOSE algorithm validator and the key selector: the OAuth2 protocol
 * configuration, the key library, the expected token type and the token's protected header, all
 * fixed at construction. Subclasses call getClient to find the client application named by the
 * header's key id.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;

abstract class OAuth2JOSEBase {

	private final OAuth2Protocol m_protocol;
	private final KeyLibrary m_keys;
	private final OAuth2Token.Type m_expectedType;
	private final JOSEHeader m_protectedHeader;
	
	protected OAuth2JOSEBase(OAuth2Protocol protocol, KeyLibrary keys, OAuth2Token.Type expectedType, JOSEHeader protectedHeader) {
		m_protocol = protocol;
		m_keys = keys;
		m_expectedType = expectedType;
		m_protectedHeader = protectedHeader;
	}
	
	protected OAuth2Protocol getProtocol() {
		return m_protocol;
	}
	
	protected KeyLibrary getKeys() {
		return m_keys;
	}
	
	protected OAuth2Token.Type getExpectedType() {
		return m_expectedType;
	}
	
	protected JOSEHeader getProtectedHeader() {
		return m_protectedHeader;
	}
	
	protected CFGOAuth2Application getClient() {
		CFGOAuth2Application client = null;
		// With no key id the method returns null without asking the protocol; otherwise it returns
		// whatever the protocol maps that id to.
		final String kid = getProtectedHeader().getKeyId();
		if (StringUtil.isDefined(kid))
			client = getProtocol().getApplication(kid);
		return client;
	}
}
