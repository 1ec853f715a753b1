/*
 * Runs the out-of-band method through the shared wait-for-auth flow of WaitForAuthBase. When the
 * result asks for another round and a page is set, it adds the polling interval and the server
 * message to that page and keeps the continuation URL in a per-thread slot that getUrl reads. It
 * also puts the method config into the request context under METHOD_CONFIG, so code later in the
 * same request can read it.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

/**
 * OOB class.
 *
 */
public class NaafOOB<T extends LogonSession> extends WaitForAuthBase<T> {
	/**
	 * Holds, per request thread, the URL taken from the last continuing result's hints. It stays null
	 * until execute has produced a CONTRACT_CONTINUE result with a page to show.
	 */
	private final ThreadLocal<String> m_url = new ThreadLocal<String>();
	
	protected NaafOOB(Class<? extends T> sessionClass) {
		super(sessionClass);
	}
	
	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.OOB );
	}
	
	@Override
	public String getPageSubHeaderResourceKey() {
		return null;
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.OOB_PAGE_HEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return null;
	}

	@Override
	public NaafAuthResult< T> execute( CFGNaafMethod method, 
			NaafMethodParameters parameters,
			NaafPrincipal user,
			AuthClassContext authContext,
			IAuthenticationSourceHasAuthenticate as ) throws Exception {
		// Clears this thread's URL first, so after a call that does not continue, getUrl returns
		// null rather than a value left by an earlier call on the same thread.
		setUrl( null );
		NaafAuthResult< T> authResult = 
			super.execute(method, parameters, user, authContext, as );
		// Page attributes are set only for a continuing result that has a page to show; success,
		// failure or a missing page return the base result untouched.
		if ( authResult.getStatus() == AuthState.CONTRACT_CONTINUE 	
			&& ( authContext.getPageToShow() != null ) ) {
			
			// A continuing result must carry data with hints here, because both are dereferenced
			// without a null check.
			setUrl( authResult.getData().getHints().getUrlInCurrentSite() );
			// nfpf receives the polling interval derived from this method config, boxed so the
			// page attribute holds an Integer.
			authContext.getPageToShow().addAttribute("nfpf", Integer.valueOf( getPollingInterval( method ) ) );
			authContext.getPageToShow().addAttribute("nfmsg", authResult.getData().getMessage() );
			
			// Subheader lookups of other wait-for-auth methods read the config back from this key
			// through getPollingInterval.
			OSPRequestContext.getThreadLocal().putServiceObject(METHOD_CONFIG, method );
		}
		
		return authResult;
	}

	public String getUrl() {
		return m_url.get();
	}

	public void setUrl(String url) {
		m_url.set( url );
	}
}
