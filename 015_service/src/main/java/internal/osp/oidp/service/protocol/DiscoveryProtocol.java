package internal.osp.oidp.service.protocol;

import internal.osp.oidp.service.protocol.profile.ProviderDiscoveryProfile;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * An object that creates and parses information for IDP-based discovery.
 *
 */
public interface DiscoveryProtocol
{

	/**
	 * @return a name for this protocol; used in log messages
	 */
	public String getIndicator();

	/**
	 * @return the name of the cookie used to save introduction tokens
	 */
	public String getIntroCookieName();

	/**
	 * Gets the introduction token from the cookie.
	 *
	 * @param cookie the cookie value
	 * @return the introduction token (not decoded)
	 */
	public String getIntroCookie( String cookie );

	/**
	 * Creates a cookie value containing introduction tokens.
	 *
	 * @param tokens the tokens
	 * @return the cookie value (usually the same as the token string)
	 */
	public String setIntroCookie( String tokens );

	/**
	 * Gets the IDP discovery profiles.
	 *
	 * @param sess the nidp session
	 *
	 * @return the discovery profile
	 * @throws Exception
	 *   an error trying to get the introductions
	 */
	public ProviderDiscoveryProfile getDiscoveryProfile( NIDPSession sess ) throws Exception;

}
