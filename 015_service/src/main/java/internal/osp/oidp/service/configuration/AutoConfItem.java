package internal.osp.oidp.service.configuration;

import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.service.logging.NIDPLogging;

/**
 * Each item is checked with wantAutoConfigure before autoConfigure, so the check must turn false
 * once the item has been applied.
 */
public interface AutoConfItem {

	/**
	 * Quick check whether this item still needs to be auto-configured
	 * for the given authentication service.
	 */
	public abstract boolean wantAutoConfigure(CFGAuthenticationService authenticationService);
	
	/**
	 * Adds the configuration this item provides to the authentication
	 * service, logging the reason if it cannot be done.
	 */
	public abstract void autoConfigure(CFGAuthenticationService authenticationService, NIDPLogging logger);

}
