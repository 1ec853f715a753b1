/*
 * Implements the security-questions method on top of MethodBase. It selects the naaf_sq page and
 * parses submitted answers as SecurityQuestionsAuthData JSON. After the shared execute step, it
 * puts the questions carried in the result data onto the page whenever another round is needed.
 * The hint, factor label and offline OTP label keys are null. The factor description is built from
 * type Other and the identifier of this method.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.SecurityQuestionsAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;

/**
 * NaafSecQuestions class.
 *
 */
public class NaafSecQuestions<T extends LogonSession> extends MethodBase< T> {
	/**
	 * Returned by getJspName as the page name for this method.
	 */
	private final String JSP_NAME = "naaf_sq";

	/**
	 * Constructor
	 * 
	 * @param sessionClass
	 */
	public NaafSecQuestions(Class<? extends T> sessionClass) {
		super( sessionClass );
	}

	@Override
	protected String getJspName() {
		return JSP_NAME;
	}
	
	@Override
	protected AuthFactor constructFactor( String factorValueString )
											throws IOException {
		// An undefined answer string, such as null, becomes "" so the factor is never built from
		// null.
		return new SecurityQuestionsFactor(
			StringUtil.isDefined(factorValueString) ? factorValueString : "",
			getId() );
	}

	@Override
	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance( NaafAuthMethod.SECQUEST );
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.SQ_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.SQ_PAGE_SUBHEADER;
	}

	@Override
	public String getHintResourceKey() {
		return null;
	}

	@Override
	public String getFactorLabelKey() {
		return null;
	}

	@Override
	public String getOfflineOTPLabelKey() {
		return null;
	}
	
	@Override
	public AuthFactorDescription getAuthFactorDescription() {
		// Builds a new description on each call from type Other and the identifier taken from
		// getId.
		return new AuthFactorDescription(AuthFactor.Type.Other, getId().getMethodIdentifier());
	}

	@Override
	public NaafAuthResult<T> execute( CFGNaafMethod method, NaafMethodParameters parameters, NaafPrincipal principal,
			AuthClassContext context, IAuthenticationSourceHasAuthenticate as ) throws CoreException, Exception {
		// The shared flow runs first. This override only adds to the page and returns the base
		// result unchanged.
		NaafAuthResult<T> result = super.execute( method, parameters, principal, context, as );
		// Questions are shown only when the user must answer another round and a page exists.
		if ( ( result.getStatus() == AuthState.CONTRACT_CONTINUE ) && ( context.getPageToShow() != null ) ) {
			// For a continuing result, the data must be a DoLogonResult; any other type makes this
			// cast throw ClassCastException.
			DoLogonResult data = (DoLogonResult) result.getData();
			// Null data is accepted and leaves nfed unset on the page.
			if ( data != null ) {
				// nfed carries the questions from the result data for the page to render.
				context.getPageToShow().addAttribute("nfed", data.getQuestions() );
			}
		}
		
		return result;
	}
	
	/**
	 * SecurityQuestionsFactor class
	 */
	protected static class SecurityQuestionsFactor extends NaafAuthFactor {
		/**
		 * Constructor
		 * 
		 * @param factorValue
		 *            the security questions auth data as JSON
		 * @param sq
		 *            the security questions method
		 * @throws IOException 
		 */
		public SecurityQuestionsFactor(String factorValue,
				NaafMethodInstance sq) throws IOException {
			// Hands the answer JSON and the method instance to NaafAuthFactor unchanged, with type
			// Other.
			super( AuthFactor.Type.Other, factorValue, sq );
		}

		@Override
		protected IAuthData getAuthData(String factorValue) throws IOException {
			// Parses with the shared Jackson mapper into SecurityQuestionsAuthData; malformed JSON
			// surfaces as an IOException.
			return ObjectMapperFactory.getMapperInstance().readValue(
				factorValue, SecurityQuestionsAuthData.class);
		}
	}
}
