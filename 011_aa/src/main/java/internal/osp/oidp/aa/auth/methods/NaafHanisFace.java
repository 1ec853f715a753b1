/*
 * Provides face verification through the local-service flow of LocalServiceBase, identified as
 * HANIS_FACE. It supplies the page resource keys and two extra hint keys for lighting and
 * obstruction. It also builds a FaceFactor from the submitted data, which parses that data as JSON
 * into FaceAuthData when its auth data is requested.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.FaceAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * HANIS face.
 *
 */
public class NaafHanisFace<T extends LogonSession> extends LocalServiceBase<T> {
	/**
	 * Constructor.
	 *
	 * @param a_sessionClass The session class.
	 */
	public NaafHanisFace(Class<? extends T> a_sessionClass) {
		super(a_sessionClass);
	}

	public NaafMethodInstance getId() {
		return NaafMethodInstance.getInstance(NaafAuthMethod.HANIS_FACE);
	}

	@Override
	public String getPageHeaderResourceKey() {
		return NaafEndUserResDesc.HANIS_FACE_PAGE_HEADER;
	}

	@Override
	public String getPageSubHeaderResourceKey() {
		return NaafEndUserResDesc.HANIS_FACE_PAGE_SUBHEADER;
	}

	@Override
	public String getLocalServiceErrorResourceKey() {
		return NaafEndUserResDesc.HANIS_FACE_PAGE_LOCAL_SERVICE_ERROR;
	}

	@Override
	public String getHintResourceKey() {
		return NaafEndUserResDesc.HANIS_FACE_PAGE_HINT;
	}

	/**
	 * Not an override: the lighting and obstruction hints are extra keys this method offers beyond
	 * the shared set.
	 */
	public String getLightingHint() {
		return NaafEndUserResDesc.HANIS_FACE_LIGHTING;
	}

	public String getObstructionHint() {
		return NaafEndUserResDesc.HANIS_FACE_OBSTRUCTION;
	}

	@Override
	protected AuthFactor constructFactor(String base64Data) throws IOException {
		// Input that StringUtil.isDefined rejects is replaced by an empty string before the factor
		// is built.
		return new FaceFactor((StringUtil.isDefined(base64Data)) ? base64Data : "", getId());
	}

	protected static class FaceFactor extends NaafAuthFactor {
		/**
		 * Constructor.
		 *
		 * @param a_factor the factor value.
		 * @param a_id the method instance that generated this factor.
		 */
		public FaceFactor(String a_factor, NaafMethodInstance a_id) throws IOException {
			// This factor is typed Biometric, whereas the other local-service factors in this
			// package use Other.
			super(AuthFactor.Type.Biometric, a_factor, a_id);
		}

		protected IAuthData getAuthData(String data) throws IOException {
			// Jackson's readValue raises an IOException for malformed JSON, and that exception
			// passes on to the caller.
			return ObjectMapperFactory.getMapperInstance().readValue(data, FaceAuthData.class);
		}
	}
}
