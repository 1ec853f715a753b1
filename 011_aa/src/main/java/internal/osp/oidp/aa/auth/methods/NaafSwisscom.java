/*
 * Binds the wait-for-auth flow of WaitForAuthBase to the SWISSCOM method id and header. The
 * subheader is chosen from the polling interval of the method config stored in this thread's
 * request context under METHOD_CONFIG.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

public class NaafSwisscom< T extends LogonSession> extends WaitForAuthBase<T> {
	public NaafSwisscom(Class<? extends T> sessionClass) {
		super(sessionClass);
	}
	
	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.SWISSCOM );
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.SWISSCOM_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		// Starts from the continue subheader, which is kept unless the interval is short and
		// positive.
		String result = NaafEndUserResDesc.SWISSCOM_PAGE_SUBHEADER_CONTINUE;
		CFGNaafMethod currentMethod =
			OSPRequestContext.getThreadLocal().getServiceObject(
				METHOD_CONFIG, CFGNaafMethod.class );
		int duration = getPollingInterval( currentMethod );
		// Example: an interval of 3 gives SWISSCOM_PAGE_SUBHEADER, while 0 or 10 keeps
		// SWISSCOM_PAGE_SUBHEADER_CONTINUE.
		if ( ( duration > 0 ) && ( duration < 6 ) ) { // at most 5 seconds
			result = NaafEndUserResDesc.SWISSCOM_PAGE_SUBHEADER;
		}
		
		return result;
	}
}
