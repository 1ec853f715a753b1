// Replaces outside code: the library's support for signed XML messages and signed query strings, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Something that can be signed; offers the check of a signed query string (the SAML
 * HTTP-Redirect binding).
 */
public interface Signable
{
	/**
	 * Checks the Signature parameter of a query string. The signed text is the named parameters
	 * in the given order followed by the SigAlg parameter, which names the algorithm, as they
	 * appear in the query (still URL-encoded), joined by '&amp;'.
	 *
	 * @param query The raw query string (without '?').
	 * @param paramOrder The names of the signed parameters, in signing order.
	 * @param key The public key.
	 * @return Whether the signature is valid; false when Signature or SigAlg is missing.
	 * @throws NoSuchAlgorithmException When SigAlg names an unknown algorithm.
	 */
	static boolean verifyQueryString(String query, Collection<? extends String> paramOrder, PublicKey key)
		throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
	{
		if (query == null)
		{
			return false;
		}
		Map<String, String> raw = new HashMap<>();
		for (String pair : query.split("&"))
		{
			int idx = pair.indexOf('=');
			if (idx > 0)
			{
				raw.putIfAbsent(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
		String signatureText = raw.get("Signature");
		String sigAlg = raw.get("SigAlg");
		if (signatureText == null || sigAlg == null)
		{
			return false;
		}
		String algorithm = XmlDSig.toJava(URLDecoder.decode(sigAlg, StandardCharsets.UTF_8));
		if (algorithm == null)
		{
			throw new NoSuchAlgorithmException("Unknown signature algorithm " + URLDecoder.decode(sigAlg, StandardCharsets.UTF_8));
		}
		StringBuilder signed = new StringBuilder();
		for (String name : paramOrder)
		{
			String value = raw.get(name);
			if (value != null)
			{
				if (signed.length() > 0)
				{
					signed.append('&');
				}
				signed.append(name).append('=').append(value);
			}
		}
		signed.append(signed.length() > 0 ? "&" : "").append("SigAlg=").append(sigAlg);
		byte[] signatureBytes;
		try
		{
			signatureBytes = Base64.getMimeDecoder().decode(URLDecoder.decode(signatureText, StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
		return verifier.verify(signatureBytes);
	}
}
