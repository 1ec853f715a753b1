/*
 * Binds the generic SPNEGO authentication source to its Kerberos types: the Kerberos source
 * configuration, the Kerberos data source configuration and KerberosDataSource, whose class object
 * the constructor passes up along with the service and configuration.
 */
package internal.osp.oidp.service.source.spnego;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.configuration.authsource.spnego.CFGKerberosAuthenticationSource;
import internal.osp.oidp.configuration.datasource.spnego.CFGKerberosDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;

public class KerberosAuthenticationSource extends SpnegoAuthenticationSource<CFGKerberosAuthenticationSource, CFGKerberosDataSource, KerberosDataSource> {
	//////////////////////////////////////////////////
	// Construction and Init
	//////////////////////////////////////////////////

	public KerberosAuthenticationSource(NIDPAuthenticationService auth, CFGKerberosAuthenticationSource config) throws CoreException {
		super(auth, config, KerberosDataSource.class);
	}
}
