package internal.osp.oidp.aa.auth.methods;

import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * Supports logon via OIDP Voice authentication.
 */
class NaafVoice<T extends LogonSession> extends WaitForAuthBase<T>
{
	/**
	 * @param logonClass The logon session class.
	 */
	public NaafVoice(Class<? extends T> logonClass)
	{
		super(logonClass);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getId()
	 */
	@Override
	public NaafMethodInstance getId()
	{
		// Voice has one fixed instance, unlike verification, which takes its instance from the
		// caller.
		return NaafMethodInstance.getInstance(NaafAuthMethod.VOICE);
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getPageHeaderResourceKey()
	 */
	@Override
	public String getPageHeaderResourceKey()
	{
		return NaafEndUserResDesc.VOICE_PAGE_HEADER;
	}

	/**
	 * @see internal.osp.oidp.aa.auth.methods.WaitForAuthBase#getPageSubHeaderResourceKey()
	 */
	@Override
	public String getPageSubHeaderResourceKey()
	{
		// Reads the configuration that WaitForAuthBase.execute stored for this request. It is only
		// present if execute ran on this thread and showed a page.
		CFGNaafMethod method = 
			OSPRequestContext.getThreadLocal().getServiceObject(
				METHOD_CONFIG, CFGNaafMethod.class);
		
		// The threshold is checked against the configured interval, default 2, so the plain header
		// is used when polling is fast. For example, 2 gives VOICE_PAGE_SUBHEADER, while 6, 0 or a
		// negative value gives the "click continue" header.
		int pollingInterval = getPollingInterval(method);
		
		// If the polling interval is too long, we'll go ahead and provide the "click continue"
		// header.
		return ((pollingInterval > 0) && (pollingInterval < 6)) ?
			NaafEndUserResDesc.VOICE_PAGE_SUBHEADER :
			NaafEndUserResDesc.VOICE_PAGE_SUBHEADER_CONTINUE;
	}
}
