/*
 * Binds the PasswordBase flow to the RADIUS method id and to its own subheader and input label
 * keys. The page header and the whole authentication step are inherited unchanged from the base
 * class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

class NaafRadius< T extends LogonSession> extends PasswordBase< T> {

	public NaafRadius(Class<? extends T> sessionClass) {
		super(sessionClass);
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.RADIUS );
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.RADIUS_PASSWORD_PAGE_SUBHEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.RADIUS_PASSWORD_INPUT_LABEL;
	}
}
