/*
 * Binds the generic password flow of PasswordBase to the PASSWORD method id and to its own
 * subheader and input label keys. Everything else, including the page header and execution, comes
 * from the base class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * NaafPassword class.
 *
 */
class NaafPassword< T extends LogonSession> extends PasswordBase< T> {
	public static final String CHANGE_PASSWORD = "naaf_password_reset";
	
	public NaafPassword(Class<? extends T> sessionClass) {
		super(sessionClass);
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.PASSWORD );
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.NAAF_PASSWORD_PAGE_SUBHEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.NAAF_PASSWORD_INPUT_LABEL;
	}
}
