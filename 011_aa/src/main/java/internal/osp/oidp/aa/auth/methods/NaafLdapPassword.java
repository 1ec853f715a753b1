/*
 * Plugs the LDAP_PASSWORD method into the password flow of PasswordBase, overriding only its
 * identifier, page subheader key and input label key.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * LDAP password.
 *
 */
class NaafLdapPassword<T extends LogonSession> extends PasswordBase<T> {

	/**
	 * Constructor.
	 * 
	 * @param a_sessionClass The session class.
	 */
	public NaafLdapPassword(Class<? extends T> a_sessionClass) {
		super(a_sessionClass);
	}
	


	/**
	 * {@inheritDoc}
	 */
	@Override
	public NaafMethodInstance getId() {
		// NaafMethodFactory keys its shared map by this identifier, so it must differ from the
		// identifier of every other listed method.
		return NaafMethodInstance.getInstance(NaafAuthMethod.LDAP_PASSWORD);
	}
	
	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.LDAP_PASSWORD_PAGE_SUBHEADER;
	}
	
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.LDAP_PASSWORD_INPUT_LABEL;
	}
}
