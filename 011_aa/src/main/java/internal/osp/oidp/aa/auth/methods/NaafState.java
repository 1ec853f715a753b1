package internal.osp.oidp.aa.auth.methods;

import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.source.factor.AuthFactorBase;

/**
 * NaafState is an authentication factor holding a state value.
 *
 */
public class NaafState extends AuthFactorBase {
	/**
	 * NaafState identifier 
	 */
	public static final String IDENTIFIER = NaafState.class.getName();

	/**
	 * Constructor
	 * 
	 * @param state
	 *            the state value
	 */
	public NaafState(String state) {
		// The state value is stored as an Other-type factor.
		super( AuthFactor.Type.Other, state );
	}
	
	@Override
	public String getIdentifier() {
		return IDENTIFIER;
	}
}
