/*
 * Contract for one AA authentication method: it names its method type, supplies the resource keys
 * and factor description for its pages, and performs the step in execute. NaafFactor gets
 * instances from NaafMethodFactory, calls execute, and acts on the returned status, state and
 * data.
 */
package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

public interface NaafMethod<T extends LogonSession> extends NaafPageData
{
	public NaafMethodInstance getId();
	/**
	 * NaafFactor reaches the method type through getId().getMethod() to find the method's config.
	 */
	public default NaafAuthMethod getNameId() { return getId().getMethod(); }
	public String getPageHeaderResourceKey();
	public String getPageSubHeaderResourceKey();
	public String getHintResourceKey();
	public String getLocalServiceErrorResourceKey();
	public String getLocalServiceResponseErrorResourceKey();
	public String getDeviceNotConnectedResourceKey();
	public String getFactorLabelKey();
	public String getOfflineOTPLabelKey();
	public AuthFactorDescription getAuthFactorDescription();
	public AuthFactorVisibility getShowHideDefault();
	/**
	 * Runs one step with the method config, request parameters, AA user and source; the result
	 * status decides whether NaafFactor shows a page, succeeds or restarts.
	 */
	public NaafAuthResult<T> execute(CFGNaafMethod methodConfig, NaafMethodParameters parameters, NaafPrincipal principal, AuthClassContext context, IAuthenticationSourceHasAuthenticate as) throws CoreException, Exception;
}
