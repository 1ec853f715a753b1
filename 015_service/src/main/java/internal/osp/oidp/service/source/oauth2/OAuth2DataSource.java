/*
 * Adds two things to OAuth2DataSourceBase: a scope separator that the configuration can override,
 * and the name of the schema attribute classified as an image URI. The picture attribute name is
 * looked up once in the constructor and then only returned.
 */
package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2DataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

public class OAuth2DataSource extends OAuth2DataSourceBase<CFGOAuth2DataSource> implements IOAuth2DataSource {

	//
	//  Constants
	//

	private static final IdentityDataClassifier IMAGE_URI_CLASSIFIER =
			new IdentityDataClassifier(IdentityDataType.IMAGE, IdentityDataSubtype.IMAGE_URI);


	//
	//  Instance Variables
	//

	private final String m_pictureUrlAttrName;

	/**
	 * Create an OAuth2DataSource
	 *
	 * @param src the configuration representation
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param securityProperties security properties of the service
	 *
	 * @throws CoreException
	 *
	 */
	public OAuth2DataSource(CFGOAuth2DataSource src, NIDPAuthenticationService service, Properties securityProperties) throws CoreException {

		// The base class must be built first so that getSchema is available for the classifier
		// lookup below.
		super(src, service, securityProperties);

		// Takes the first schema attribute classified as an image URI; the name is fixed for the
		// life of this instance.
		m_pictureUrlAttrName = CollectionUtil.getFirst(getSchema().getAttributes(IMAGE_URI_CLASSIFIER));
	}

	// IOAuth2DataSource
	@Override
	public String getScopeSeparator() {

		// from the configuration
        if (getConfig().getScopeSeparator() != null) {
            // A separator set in the configuration takes priority; otherwise the base class
            // default applies.
            return getConfig().getScopeSeparator();
        }

        // default
        return super.getScopeSeparator();
	}

	@Override
	public String getPictureUrlAttrName() {
		// Returns the name chosen in the constructor.
		return m_pictureUrlAttrName;
	}
}
