/*
 * Holds a reCAPTCHA challenge and response on a filter authentication context and carries them
 * through duplicate-principal resolution. When the base asks for resolution data, the inner
 * subclass is built either from the context, copying its two current values, or from a request
 * context. When data is posted back, dataFromPost copies the values from the resolution data onto
 * the context. Both types add the two values to their string dumps.
 */
package internal.osp.oidp.service.authentication.classes;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;

import java.security.GeneralSecurityException;

public class PrincipalSelectionAuthClassContext extends FilterAuthClassContext {

	/**
	 * Data used to resolve duplicate principals.
	 */
	protected class PrincipalSelectionDuplicateResolutionData extends DuplicateResolutionData {

		/**
		 * Serialized under the JSON names given on the getters, so renaming those names changes
		 * the posted format.
		 */
		private String m_recaptchaChallenge;
		private String m_recaptchaResponse;

		protected PrincipalSelectionDuplicateResolutionData() {
			super();
			// Reads the enclosing context's values at construction time, so later changes to the
			// context are not reflected here.
			setReCaptchaChallenge(PrincipalSelectionAuthClassContext.this.getReCaptchaChallenge());
			setReCaptchaResponse(PrincipalSelectionAuthClassContext.this.getReCaptchaResponse());
		}

		/**
		 * Assigns neither reCAPTCHA field itself; any values come from the superclass constructor.
		 */
		protected PrincipalSelectionDuplicateResolutionData(OSPRequestContext requestContext) throws GeneralSecurityException {
			super(requestContext);
		}

		/**
		 * @return The recaptchaChallenge
		 */
		@JsonProperty("recaptchCh")
		public String getReCaptchaChallenge() {
			return m_recaptchaChallenge;
		}

		/**
		 * @param recaptchaChallenge
		 *            The recaptchaChallenge to set
		 */
		public void setReCaptchaChallenge(String recaptchaChallenge) {
			m_recaptchaChallenge = StringUtil.notEmpty(recaptchaChallenge);
		}

		/**
		 * @return The recaptchaResponse
		 */
		@JsonProperty("recaptchRe")
		public String getReCaptchaResponse() {
			return m_recaptchaResponse;
		}

		/**
		 * @param recaptchaResponse
		 *            The recaptchaResponse to set
		 */
		public void setReCaptchaResponse(String recaptchaResponse) {
			m_recaptchaResponse = StringUtil.notEmpty(recaptchaResponse);
		}

		@Override
		public StringBuilder buildString(StringBuilder str, int options) {
			str = super.buildString(str, options);
			// Appended after the superclass output, one level deeper in options than the call
			// received.
			StringUtil.toString(str, "Recaptcha challenge", getReCaptchaChallenge(), options + 1);
			StringUtil.toString(str, "Recaptcha response", getReCaptchaResponse(), options + 1);

			return str;
		}
	}

	private String m_reCaptchaChallenge;

	private String m_reCaptchaResponse;

	public PrincipalSelectionAuthClassContext(AuthClassContext parent, PrincipalSelectionAuthClass<?, ?> authClass) {
		super(parent, authClass);
	}

	public String getReCaptchaChallenge() {
		return m_reCaptchaChallenge;
	}

	public void setReCaptchaChallenge(String oReCaptchaChallenge) {
		m_reCaptchaChallenge = StringUtil.notEmpty(oReCaptchaChallenge);
	}

	public String getReCaptchaResponse() {
		return m_reCaptchaResponse;
	}

	public void setReCaptchaResponse(String reCaptchaResponse) {
		m_reCaptchaResponse = StringUtil.notEmpty(reCaptchaResponse);
	}

	@Override
	protected DuplicateResolutionData newDuplicateResolutionData() {
		// Returns the inner subtype, so the resolution data starts with this context's current
		// reCAPTCHA values.
		return new PrincipalSelectionDuplicateResolutionData();
	}

	@Override
	protected DuplicateResolutionData newDuplicateResolutionData(OSPRequestContext requestContext) throws GeneralSecurityException {
		return new PrincipalSelectionDuplicateResolutionData(requestContext);
	}

	@Override
	protected DuplicateResolutionData dataFromPost() throws GeneralSecurityException {
		// The cast expects the superclass to produce the data through one of these overrides, both
		// of which return this subtype; otherwise a ClassCastException is thrown.
		PrincipalSelectionDuplicateResolutionData data = (PrincipalSelectionDuplicateResolutionData) super.dataFromPost();
		// Copies the posted values back so later steps can read them from the context rather than
		// from the data.
		setReCaptchaChallenge(data.getReCaptchaChallenge());
		setReCaptchaResponse(data.getReCaptchaResponse());

		return data;
	}

	@Override
	public StringBuilder buildString(StringBuilder str, int options) {

		str = super.buildString(str, options);
		StringUtil.toString(str, "reCAPTCHA challenge", getReCaptchaChallenge(), options + 1);
		// The response goes through the sensitive variant, unlike the challenge.
		StringUtil.toStringSensitive(str, "reCAPTCHA response", getReCaptchaResponse(), options + 1);
		return str;
	}
}
