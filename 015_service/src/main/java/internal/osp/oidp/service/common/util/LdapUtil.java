package internal.osp.oidp.service.common.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * Determine if a DN string is a valid ldap name with more than one RDN
 *
 */
public class LdapUtil {
	
	public static boolean isFullDN(String dn){
		
		try{
			// A null argument or malformed syntax ends in false rather than an exception for the
			// syntax case.
			LdapName ldapName = new LdapName(dn);
            
			// A single RDN such as "cn=admin" is rejected; "cn=admin,o=org" has two RDNs and
			// passes.
			return (ldapName.getRdns().size() > 1);
		}catch(InvalidNameException e){
			return false;
		}
		
	}

}
