/*
 * Prompts for a password and lets the user choose a contract. The constructor resolves the
 * configured contract reference IDs into contracts once. doAuthenticate runs the base password
 * flow. When that flow shows a page, contract-select attributes built from those contracts are
 * added to it, on the "loginselect" page by default.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.configuration.auth.CFGPasswordWithContractSelectAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Class used to prompt user for password and optionally select the contract to use
 * 
 * 
 */
public class PasswordWithContractSelectClass extends PasswordClassBase<CFGPasswordWithContractSelectAuthentication,PasswordClassBaseContext>
{
	/**
	 * Resolved contracts, in the order of the configured reference IDs, fixed at construction.
	 */
	private final Collection<? extends AuthenticationContract> m_specifiedContracts;


	protected Collection<? extends AuthenticationContract> getSpecifiedContracts()
	{
		return m_specifiedContracts;
	}

	public PasswordWithContractSelectClass(CFGPasswordWithContractSelectAuthentication config, 
			NIDPAuthenticationService serv,Properties textRes,
			Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		super(config, serv, textRes,sourceDefs);
		Collection<AuthenticationContract> specifiedContracts=new ArrayList<>();

		for (String referenceId : config.getContractRefIds())
		{
			AuthenticationContract authCard=serv.getConfigurationManager().getAuthenticationContract(referenceId);
			// Any ID that fails to resolve aborts construction, so the list never holds a null
			// contract.
			if (null==authCard)
			{
				throw new IllegalArgumentException("Contract referenced by "+referenceId+" cannot be resolved.");
			}
			specifiedContracts.add(authCard);

		}
		m_specifiedContracts=specifiedContracts;
	}
	
	@Override
	protected String getDefaultPageName() {
		return "loginselect";
	}
	

	@Override
	protected PasswordClassBaseContext createClassContext(AuthClassContext ctx)
	{
		// A PasswordClassBaseContext gives the base password handling a place to store the posted
		// password.
		return new PasswordClassBaseContext(ctx, this);
	}
		
	@Override
	protected AuthState doAuthenticate(PasswordClassBaseContext request)
	{
		AuthState authState;
		NIDPLogging logger=request.getService().getLogging();
		authState=super.doAuthenticate(request);
		// Only a page to be shown gets contract attributes; any other state is returned untouched.
		if (authState==AuthState.SHOW_PAGE)
		{
			try (LogMessageBuilder vlm = new LogMessageBuilder(Level.FINER, Level.FINEST, logger))
			{
				// Each property key and value is cast to String when added to the page.
				Map<?,?> csprops=ContractSelectAuthenticationClass.buildContractSelectProperties(request, getSpecifiedContracts(),vlm,0);
				for (Map.Entry<?,?> property : csprops.entrySet())
				{
					request.getPageToShow().addAttribute((String)property.getKey(), (String)property.getValue());
				}
				// The flag is added as "true" only when configured; otherwise it is absent from
				// the page.
				if (getConfig().isShowContractSelectOnly())
				{
					request.getPageToShow().addAttribute("showContractSelectOnly",Boolean.TRUE.toString());
				}
			}
			catch (Exception e)
			{
				PageToShow pts=new PageToShow("err");
				pts.addAttribute("usermessage", e.toString());
				request.setPageToShow(pts);
			}
		}
		return authState;
	}

}
