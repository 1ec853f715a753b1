package internal.osp.oidp.service.protocol.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * AuthnRequest for the OSP IDP.
 */
public interface AuthnRequest
		extends HasBuildString, HasLoggableName, HasToXmlConcise
{

	/**
	 * Gets the protocol identifier associated with this authentication request.
	 *
	 * @return The protocol associated with this authentication request.
	 */
	public String getProtocolId();

	/**
	 * Gets the target for this request.
	 *
	 * @return This request's target (null if it doesn't have one).
	 */
	public String getTarget();

	/**
	 * Sets the target for this request.
	 *
	 * @param target This request's target (null if it doesn't have one).
	 */
	public void setTarget( String target );

	/**
	 * The authenticating provider's entity ID
	 *
	 * @return The provider ID.
	 */
	public String getProviderID();

	/**
	 * Request identifier.
	 *
	 * @return A request identifier, if this protocol has one. Otherwise, null.
	 */
	public String getRequestID();

	/**
	 * Get a URI for the requested contract(s).
	 *
	 * @return Contract URI.
	 */
	public String getContractURI();

	/**
	 * Should authentication be forced?
	 *
	 * @return {@link true} if authentication is to be forced; {@link #FALSE}
	 * if it is not to be forced.
	 */
	public boolean isForceAuthn();

	/**
	 * Sets whether authentication should be forced.
	 *
	 * @param yes true if authentication is to be forced; false if it is not
	 * to be forced.
	 */
	public void setForceAuthn( boolean yes );

	/**
	 * Determines if this request includes an indication that authentication
	 * should be passive.
	 *
	 * @return {@link #TRUE} if the system should attempt passive
	 * authentication; otherwise {@link #FALSE}.
	 */
	public boolean isPassive();

	/**
	 * Returns true if this authn request refers to a class.
	 */
	public boolean refersToClass();

	/**
	 * Returns true if this authn request requests the "exact" context.
	 */
	default public boolean isRequestForExact()
	{
		// Default for implementations that never see an "exact" comparison; callers read false as
		// "not requested", not as "unknown".
		return false;
	}

	/**
	 * Returns true if this authn request requests the "better" context.
	 */
	default public boolean isRequestForBetter()
	{
		// Default when the protocol carries no "better" comparison, so a caller checking this
		// alone never sees a better-context request.
		return false;
	}

	/**
	 * Returns true if this authn request requests the "minumum" context.
	 */
	default public boolean isRequestForMinimum()
	{
		// Default when no "minimum" comparison is present; implementations that parse a comparison
		// value override this.
		return false;
	}

	/**
	 * Returns true if this authn request requests the "maximum" context.
	 */
	default public boolean isRequestForMaximum()
	{
		// Default when no "maximum" comparison is present; without an override this request never
		// reports a maximum context.
		return false;
	}

	/**
	 * Returns true if this authn request requests a context.
	 */
	default public boolean hasRequestedContext()
	{
		// Default of false means the four comparison checks above carry no meaning unless an
		// implementation overrides this as well.
		return false;
	}

	/**
	 * Returns true if this authn request is for a refresh.
	 */
	public boolean isRefresh();

	/**
	 * Returns the references in this authn request.
	 */
	public Collection<? extends String> getReferences();

	/**
	 * Returns the classes requested in this authn request.
	 */
	public Collection<? extends AuthClassType> getRequestedClasses();

	/**
	 * Returns the Provider IDs contained in the proxy list.
	 */
	public Collection<? extends String> getProxyIDPs();

	/**
	 * The requesting provider
	 *
	 * @return The provider's deployment representation.
	 */
	public TrustedProvider getProvider();

	/**
	 * The IDP representation of the requesting provider (could be an IDP proxy
	 * or an SP)
	 *
	 * @return The IDP's representation of the provider.
	 */
	public MeProvider getMeProvider();

	/**
	 * Gets the descriptor for this request's provider protocol and interface.
	 *
	 * @return This request's protocol descriptor.
	 */
	public TrustedProviderProtocol<?, ?, ?, ?, ?> getMeDescriptor();

	/**
	 * Returns the number of times this IDP is listed as a proxy in the proxy
	 * list; 0 indicates that the current request is not proxied;
	 * {@link Integer#MAX_VALUE} indicate that the proxy count is not available.
	 *
	 * @return The number of times this IDP is listed as a proxy for the
	 * current request.
	 */
	public int getProxyCount();

	/**
	 * The card selected for this request.
	 *
	 * @return The selected card.
	 */
	public IDPAuthenticationCard getCard();

	/**
	 * Sets the authenticated context.
	 *
	 * Prior to the authn request being made, this is the context that the user
	 * claims. It is sufficient to satisfy the requesting application, that is,
	 * either the context is "exactly" as claimed, it is "better" than claimed
	 * or has a context that is "at least as strong" as the claimed. During
	 * authn response processing, this is replaced with the asserted context.
	 *
	 * @param context The user's claimed context.
	 */
	public void setAuthenticatedContext( NIDPAuthnContext context );

	/**
	 * Gets the authenticated context.
	 *
	 * @see #setAuthenticatedContext(NIDPAuthnContext)
	 *
	 * @return The authenticated context.
	 */
	public NIDPAuthnContext getAuthenticatedContext();

	/**
	 * Write this request out as an XML segment.
	 *
	 * @param parent XML parent node.
	 */
	public void toXML(
			Element parent );

	/**
	 * Reprocess the deserialized auth request (this is only needed when
	 * deserializing, since the constructor has a mechanism to process).
	 * Subclasses must implement this function by parsing any un-parsed data
	 * contained within them.
	 *
	 * @param session The current session.
	 */
	public void reprocess(
			NIDPSession session )
					throws Exception;
}
