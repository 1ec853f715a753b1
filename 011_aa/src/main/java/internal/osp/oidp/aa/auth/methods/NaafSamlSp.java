/*
 * Binds the PasswordBase flow to the SAMLSP method id, and returns SAMLSP_PAGE_HEADER as the
 * subheader key and SAMLSP_FACTOR_KEY as the label key. The protected constructor limits creation
 * to this package and to subclasses.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;

/**
 * NaafSamlSp class.
 *
 */
public class NaafSamlSp<T extends LogonSession> extends PasswordBase<T> {
	protected NaafSamlSp(Class<? extends T> sessionClass) {
		super(sessionClass);
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.SAMLSP );
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.SAMLSP_PAGE_HEADER;
	}

	@Override
	public String getFactorLabelKey() {
		return NaafEndUserResDesc.SAMLSP_FACTOR_KEY;
	}
}
