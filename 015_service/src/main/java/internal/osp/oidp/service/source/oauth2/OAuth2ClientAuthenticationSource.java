/*
 * Authenticates OAuth 2.0 client applications with a password factor checked against the
 * application's stored client secret hash, and turns client ids into principals. getPrincipal
 * reads the client's attributes through the configured data source and wraps them in an
 * OAuth2ClientPrincipal whose unique identifier is the client id. authenticate finds the
 * application through the "oauth2" protocol descriptor. toPrincipalEncoding writes that identifier
 * as one binary string. The fromPrincipalEncoding overloads read it back into a one-entry map, and
 * the session variant passes it to getPrincipal again to rebuild the principal.
 */
package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.oauth2.CFGOAuth2ClientAuthenticationSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class OAuth2ClientAuthenticationSource
			extends AuthenticationSourceBase<CFGOAuth2ClientAuthenticationSource, IDataSource>
			implements IAuthenticationSourceHasAuthenticate {

	// constants
	public static final String DEFAULT_ID = "{$oauth}-auth-source";

	public OAuth2ClientAuthenticationSource(NIDPAuthenticationService service, CFGOAuth2ClientAuthenticationSource source) throws CoreException {
		// Registers the client data source's reader keys as this source's native attribute names.
		super(service, source, null, OAuth2ClientDataSource.getNativeAttrNames());
	}

	@Override		// AuthenticationSourceBase
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier ref) {

		OAuth2ClientPrincipal principal = null;
		try {

			// When the source is OAuth2ClientDataSource, a null result means no application is
			// registered under the identifier, and no principal is built.
			DataObject dao = getSource().getAttributes(null, ref, AttributesUtil.getNativeSearchReadAttrs(this));
			if (dao != null) {
				// The reference's string id becomes the principal's user name, and so its unique
				// identifier, which authenticate and toPrincipalEncoding later rely on.
				principal = new OAuth2ClientPrincipal(getService(), getId(), ref.getStringIdentifier());
				principal.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(dao, this, getSource(), this.getSchema()));
			}

		} catch (Throwable t) {
			// Every Throwable is logged and swallowed, so a lookup failure returns null just like
			// an unknown client; fromPrincipalEncoding reports both as principal-not-found.
			StackUtil.logThrowable("Error while getting attributes from OAuth2 application", t, getService().getLogging());
		}

		return principal;
	}

	@Override		// IAuthenticationSourceHasAuthenticate
	public boolean authenticate(NIDPSession session, NIDPPrincipal principal, Collection<? extends AuthFactor> factors) throws Exception, CoreException {

		// Any other principal type, including null, falls through to false.
		if (principal instanceof OAuth2ClientPrincipal) {

			// find the password factor
			AuthFactor factor = null;
			for (AuthFactor f: factors) {
				// Only the first Password-type factor is used; any later ones and all other factor
				// types are ignored.
				if (f.getType() == AuthFactor.Type.Password) {
					factor = f;
					break;
				}
			}

			// factor not found
			if (factor == null) {
				return false;
			}

			// get the protocol descriptor
			OAuth2Protocol protocol = (OAuth2Protocol) getService().getDescriptor("oauth2");
			// Without the "oauth2" descriptor no application can be found, so authentication
			// fails.
			if (protocol != null) {

				// get the application
				CFGOAuth2Application app = protocol.getApplication(principal.getUniqueIdentifier());
				// An unknown client, or an application with no client secret hash, cannot
				// authenticate here and gets false.
				if (app != null && app.hasClientSecretHash()) {
					// The factor bytes are turned into characters for the holder, and
					// try-with-resources closes the holder once the check is done.
					try (PasswordHolder ph = new PasswordHolder(ArrayUtil.toCharArray(factor.getData()))) {
						return app.authenticate(ph);
					}
				}
			}
		}

		return false;
	}

	@Override		// IAuthenticationSourceHasAuthenticate
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors() {
		return Collections.singleton(AuthFactorDescription.PASSWORD_DESCRIPTION);
	}

	/**
	 * The memory stream is left out of try-with-resources because its bytes are read after the
	 * binary stream is closed.
	 */
	@SuppressWarnings("resource")
	@Override		// IAuthenticationSourceHasAuthenticate
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome {

		if (principal instanceof OAuth2ClientPrincipal) {

			MemoryOutputStream mos = new MemoryOutputStream();
			try (BinaryOutputStream bos = new BinaryOutputStream(mos)) {

				// The encoding is only the unique identifier, which is the client id.
				bos.writeString(principal.getUniqueIdentifier());

			} catch (IOException e) {
				throw new CoreExceptionWithOutcome("Unexpected error encoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
			}

			// Read only after the try block has closed the binary stream.
			return mos.toByteArray();
		}

		// A null principal also ends here, reported as "null".
		throw new CoreExceptionWithOutcome("Unsupported principal type " + (principal != null ? principal.getClass().getName() : "null"), XdasOutcome.XDAS_OUT_SERVICE_ERROR);
	}

	@Override		// IAuthenticationSourceHasAuthenticate
	public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] bytes) throws CoreExceptionWithOutcome {

		// get the identifier and validate it
		Map<String,String> map = fromPrincipalEncoding(bytes);
		String identifier = map.get("{$PrincipalUserId}");
		// An empty map from the decoder, where no defined identifier was stored, lands here as
		// missing data.
		if (!StringUtil.isDefined(identifier)) {
			throw new OSPMissingRequiredDataException(Level.INFO, "Identifier", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
		}

		// ok so get the user
		NIDPPrincipal principal = getPrincipal(session, new StringObjectIdentifier(identifier));
		// An unknown client id or a failed attribute read both give null from getPrincipal.
		if (principal == null) {
			throw new OSPPrincipalNotFoundException(Level.INFO, identifier);
		}

		// we found it
		return principal;
	}

	@Override		// IAuthenticationSourceHasAuthenticate
	public Map<String,String> fromPrincipalEncoding(byte[] bytes) throws CoreExceptionWithOutcome {

		Map<String,String> map = new HashMap<>();
		// Any IOException while reading is turned into a decoding error with an invalid-identity
		// outcome.
		try (BinaryInputStream bis = new BinaryInputStream(new MemoryInputStream(bytes))) {

			// read then return the user identifier
			String identifier = bis.readString();
			// An undefined string leaves the map empty instead of storing it.
			if (StringUtil.isDefined(identifier)) {
				map.put("{$PrincipalUserId}", identifier);
			}

		} catch (IOException e) {
			throw new CoreExceptionWithOutcome("Error decoding principal data", XdasOutcome.XDAS_OUT_INVALID_IDENTITY, e);
		}

		return map;
	}

	@Override		// IAuthenticationSourceHasAuthenticate
	public Collection<? extends String> toStringPrincipalEncoding(byte[] bytes) throws CoreExceptionWithOutcome {

		Map<String,String> map = fromPrincipalEncoding(bytes);
		if (!map.isEmpty()) {
			// For example, a decoded identifier "app1" gives a single string made of the key, ": "
			// and "app1"; an empty map gives an empty list.
			return Collections.singleton("{$PrincipalUserId}"  + ": "+ map.get("{$PrincipalUserId}"));
		} else {
			return Collections.emptyList();
		}
	}
}
