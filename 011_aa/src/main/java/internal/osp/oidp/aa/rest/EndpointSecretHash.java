package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.HasEndpointData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Proves knowledge of the endpoint secret without sending it: a fresh salt and the SHA-256 hash of
 * the salt followed by the secret. Sent as the body when an endpoint session is created, and as
 * headers on the requests that read or delete it.
 */
public class EndpointSecretHash implements HasToRequest
{
	private static final String FIELD_SALT = "salt";
	private static final String FIELD_ENDPOINT_SECRET_HASH = "endpoint_secret_hash";
	private static final String HEADER_SALT = "salt";
	private static final String HEADER_ENDPOINT_SECRET_HASH = "endpoint-secret-hash";

	/**
	 * Covers both forms of the same data: body members when the session is created, and headers on
	 * later reads and deletes.
	 */
	private static final List<String> SENSITIVE_CONTENT_NAMES = Arrays.asList(FIELD_SALT, FIELD_ENDPOINT_SECRET_HASH);
	private static final List<String> SENSITIVE_HEADER_NAMES = Arrays.asList(HEADER_SALT, HEADER_ENDPOINT_SECRET_HASH);

	private final String m_salt;
	private final String m_hash;

	/**
	 * @param endpoint the endpoint whose secret is hashed
	 * @param saltBitLength the salt length in bits (rounded up to whole bytes)
	 * @param saltSource the source of the salt
	 */
	public EndpointSecretHash(HasEndpointData endpoint, int saltBitLength, SaltSource saltSource)
	{
		// Rounds bits up to whole bytes. For example, 128 gives 16 bytes, 129 gives 17 bytes and 0
		// gives an empty salt.
		byte[] salt = saltSource.newSalt((saltBitLength + 7) / 8);
		// The hex text of the salt is both what is sent and what is hashed, so the server can
		// recompute the hash from the sent value.
		m_salt = HexUtil.bytesToHex(salt);
		// The holder is closed when hashing is done. A null resource is allowed here and is simply
		// not closed.
		try (PasswordHolder secret = endpoint.haveEndpointSecret() ? endpoint.getEndpointSecret() : null)
		{
			m_hash = hash(m_salt, secret);
		}
	}

	private static String hash(String salt, PasswordHolder secret)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The order is the UTF-8 hex salt first, then the secret. The receiver must hash in
			// the same order for the values to match.
			digest.update(StringUtil.toUTF8Bytes(salt));
			// Without a secret, the hash covers the salt alone.
			if (secret != null && secret.getPassword() != null)
				digest.update(StringUtil.toUTF8Bytes(secret.getPassword()));
			// A SHA-256 digest is 32 bytes, so this is 64 hex characters.
			return HexUtil.bytesToHex(digest.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is not available.", e);
		}
	}

	/**
	 * Names of the body members that must be masked in logs.
	 */
	public static Collection<? extends String> getSensitiveContentNames()
	{
		return SENSITIVE_CONTENT_NAMES;
	}

	/**
	 * Names of the request headers that must be masked in logs.
	 */
	public static Collection<? extends String> getSenstiveHeaderNames()
	{
		return SENSITIVE_HEADER_NAMES;
	}

	@JsonProperty(FIELD_SALT)
	public String getSalt()
	{
		return m_salt;
	}

	@JsonProperty(FIELD_ENDPOINT_SECRET_HASH)
	public String getHash()
	{
		return m_hash;
	}

	@Override
	public void toRequest(UriConstructor uriConstructor, NaafRestRequest.HttpHeaders headers)
	{
		headers.addHeader(HEADER_SALT, getSalt());
		headers.addHeader(HEADER_ENDPOINT_SECRET_HASH, getHash());
	}
}
