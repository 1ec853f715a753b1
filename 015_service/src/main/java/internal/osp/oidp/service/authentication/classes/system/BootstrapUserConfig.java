/*
 * Stores a first user in a bootstrap users file and shows a create-user page until that file holds
 * one. The constructor takes the users file and password hash algorithm from the file data source
 * named in the configuration. doAuthenticate reads the first record and returns AUTHENTICATED once
 * it has two fields. Otherwise it calls handlePostedData, which checks a POST's username, password
 * and confirmation in turn and writes one record of username and hashed password. Read, write and
 * other failures are logged and end on the create-user page with a provisioning error message.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.file.dsv.DsvReader;
import internal.atlaslite.jcce.io.file.dsv.DsvWriter;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGBootstrapUserConfig;
import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.file.FileSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * An auth class that, while the bootstrap users file of the referenced file data source holds no user, shows a page
 * to create one and stores the posted username and hashed password in that file.
 */
public class BootstrapUserConfig extends ContractExecutableBase<CFGBootstrapUserConfig, AuthClassContext> {

	/**
	 * The key for the prior provided password.
	 */
	public static final String PREVIOUS_PASSWORD = "PreviousPassword";

	/**
	 * The name of the file for the page to show.
	 */
	private static final String CREATE_USER_PAGE = "bootstrap_user_config";

	/**
	 * The configuration.
	 */
	private final CFGBootstrapUserConfig m_config;

	/**
	 * The bootstrap users file.
	 */
	private final File m_file;
	
	/**
	 * The algorithm for password hashing.
	 */
	private final HashAlgorithm m_hashAlgorithm;

	/**
	 * Constructor. Caches the users file and the password hash algorithm of the referenced file data source.
	 * 
	 * @param config
	 *            the configuration
	 * @param service
	 *            the associated service
	 * @param properties
	 *            any properties
	 * @param sourceReferences
	 *            the authentication source references
	 * @throws CoreInitializationException
	 *             if the data source reference is not a file data source
	 */
	public BootstrapUserConfig(final CFGBootstrapUserConfig config, final NIDPAuthenticationService service, final Properties properties, final Collection<? extends AuthenticationSourceReference> sourceReferences)
			throws CoreInitializationException {
		// The base constructor runs before any field here is set, so it cannot see m_file or
		// m_hashAlgorithm.
		super(config, service, properties, sourceReferences);
		m_config = config;

		try {
			// The cast fails with ClassCastException when the referenced data source is not a
			// FileSource; that is turned into a CoreInitializationException below.
			final FileSource fds = (FileSource) service.getConfigurationManager().getDataSourceManager().get(config.getDataSourceRefId());
			final CFGFileDataSource.CFGField password = fds.getPasswordField();
			m_file = fds.getFile();
			// The hash algorithm comes from the data source's password field definition, and
			// handlePostedData uses it to hash the password before saving.
			m_hashAlgorithm = password.getHashAlgorithm();			
		} catch (final ClassCastException cce) {
			throw new CoreInitializationException("Invalid reference to file data source", cce);
		}
	}

	@Override
	protected CFGBootstrapUserConfig getConfig() {
		return m_config;
	}

	/**
	 * @return the user/password file.
	 */
	protected File getFile() {
		return m_file;
	}

	/**
	 * @return the algorithm to use when hashing passwords
	 */
	protected HashAlgorithm getHashAlgorithm() {
		return m_hashAlgorithm;
	}

	@Override
	public AuthClassContext createClassContext(final AuthClassContext source) {
		// No separate context is built; the caller's context is passed back unchanged.
		return source;
	}

	@Override
	public AuthState doAuthenticate(final AuthClassContext authContext) {
		String errorMessage = null;
		PageToShow pageToShow = null;

		try {
			try {
				// A missing file counts as having no saved user, so the read below is skipped.
				boolean noSaved = !getFile().exists();
				
				if (!noSaved) {
					try (InputStream is = new BufferedInputStream(new FileInputStream(getFile()))) {
						final DsvReader dsvReader = new DsvReader(is); 
						final Collection<String> values = dsvReader.getRecord();
						// Only the first record is read and it must hold at least two values, the
						// username and the hash; a record with a single value still counts as no
						// saved user and shows the page.
						noSaved = values.isEmpty() || values.size() < 2;
					} catch (final IOException ioe) {
						// The cause is kept so the inner catch logs it and falls through to the
						// error page instead of rethrowing.
						throw new IllegalStateException("Error attempting to read bootstrap users file", ioe);
					}
				}
				
				if (!noSaved) {
					// all set; auth if present
					return AuthState.AUTHENTICATED;
				}
				
				// no saved user, show the page (which posts back here)
				pageToShow = handlePostedData(authContext);
				
				if (pageToShow == null) {
					// nothing to show; we're good to go
					return AuthState.AUTHENTICATED;
				}
			} catch (final IllegalStateException ise) {
				// An IllegalStateException without a cause is rethrown and reaches the outer
				// catch, which logs it under the generic unexpected-error message.
				if (ise.getCause() == null) {
					throw ise;
				}
				
				StackUtil.logThrowable(ise.getMessage(), ise.getCause(), authContext.getService().getLogging());
				errorMessage = "Error processing bootstrap users file";
			}
		} catch (final Throwable t) {			
			// This also catches NoSuchAlgorithmException and IOException from handlePostedData;
			// the page is still shown, with an error message, instead of the request failing.
			errorMessage = "Unexpected error processing bootstrap user configuration";
			StackUtil.logThrowable(errorMessage, t, authContext.getService().getLogging());
		}

		// Only the error paths leave pageToShow null, so they get a fresh page with no previous
		// username or password.
		if (pageToShow == null) {
			pageToShow = new PageToShow(CREATE_USER_PAGE);
		}
		
		// The return URL is set on every page shown, whether it came from handlePostedData or was
		// built just above.
		pageToShow.addAttribute("url", authContext.getReturnUrl());

		// errorMessage is set only by the two catch blocks, so validation messages from
		// handlePostedData are not joined by a provisioning error.
		if (StringUtil.isDefined(errorMessage)) {
			authContext.addMessages(new LocalizableMessage(authContext.getService().getOIDPResourceManager().getEndUserResDesc(), OIDPEndUserResDesc.PROVISIONING_ERROR),
					new LoggableMessage(errorMessage, Level.INFO));
		}

		if (getConfig().isUseContinueButton()) {
			pageToShow.addAttribute("oidp.use-continue-button", Boolean.TRUE);
		}

		if (getConfig().isUseHints()) {
			pageToShow.addAttribute("oidp.use-hints", Boolean.TRUE);
		}

		pageToShow.addAttribute("oidp.allow-show-hide", getConfig().getAllowShowHide());
		pageToShow.addAttribute("oidp.show-hide-initial-state", getConfig().getShowHideInitialState());

		// Both limits go to the page as strings and match the limits handlePostedData enforces.
		pageToShow.addAttribute("MaximumUserNameLength", Integer.toString(getConfig().getMaxPrincipalNameLen()));
		pageToShow.addAttribute("MaximumPasswordLength", Integer.toString(getConfig().getEffectiveMaxPasswordLen()));

		authContext.setPageToShow(pageToShow);

		// Every path that reaches here shows the page, so authentication cannot complete until a
		// user is saved.
		return AuthState.SHOW_PAGE;
	}

	public static AuthClassType getType() {
		return AuthClassType.VALIDATION;
	}

	/**
	 * Process the data posted.
	 *
	 * @param authContext
	 *            the authentication state
	 * @throws NoSuchAlgorithmException
	 *             if the requested algorithm is not found
	 * @throws IOException 
	 *            if an I/O error occurs
	 * @return a new page to show or null if all's good
	 */
	protected PageToShow handlePostedData(final AuthClassContext authContext) throws NoSuchAlgorithmException, IOException {
		// This default page is returned for any non-POST request and for any POST that fails a
		// check.
		PageToShow pageToShow = new PageToShow(CREATE_USER_PAGE);
		final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		final HttpUtil.HttpMethod httpMethod = requestContext.getRequestType();
		
		if (httpMethod == HttpUtil.HttpMethod.POST) {
			final String qualifiedUsername = requestContext.getParameter("Ecom_User_ID");
			final String password = requestContext.getParameter("Ecom_Password");
			final String confirmedPassword = requestContext.getParameter("confirm-password");
			
			// The checks run in order (username, then password, then confirmation) and only the
			// first failure adds a message.
			if (!StringUtil.isDefined(qualifiedUsername)) {
				authContext.addMessages(new LocalizableMessage(authContext.getService().getOIDPResourceManager().getEndUserResDesc(), OIDPEndUserResDesc.PROVISIONING_MISSING_USERNAME),
						new LoggableMessage("Missing username", Level.INFO));
			} else if (qualifiedUsername.length() > getConfig().getMaxPrincipalNameLen()) {
				authContext.addMessages(new LocalizableMessage(authContext.getService().getOIDPResourceManager().getEndUserResDesc(), OIDPEndUserResDesc.PROVISIONING_USERNAME_LENGTH,
						requestContext.getLocale(), new String[] { Integer.toString(getConfig().getMaxPrincipalNameLen()) }), new LoggableMessage("Username too long.", Level.INFO));
			} else {
				// The username is echoed back only after it passes its checks, so a corrected form
				// keeps it.
				pageToShow.addAttribute("PreviousUserName", qualifiedUsername);
				// The password must have 1 to the effective maximum characters; with a maximum of
				// 64, a 65-character password is rejected.
				if (!StringUtil.isDefined(password) || password.length() > getConfig().getEffectiveMaxPasswordLen()) {
					authContext.addMessages(new LocalizableMessage(authContext.getService().getOIDPResourceManager().getEndUserResDesc(),
							OIDPEndUserResDesc.PROVISIONING_PASSWORD_LENGTH, requestContext.getLocale(), new String[] { Integer.toString(1), Integer.toString(getConfig().getEffectiveMaxPasswordLen()) }),
							new LoggableMessage("Invalid password length.", Level.INFO));
				} else {
					pageToShow.addAttribute(PREVIOUS_PASSWORD, password);
					// The confirmation must equal the password exactly; its own length check keeps
					// a too-long confirmation from being compared.
					if (!StringUtil.isDefined(confirmedPassword) || confirmedPassword.length() > getConfig().getEffectiveMaxPasswordLen() || !confirmedPassword.equals(password)) {
						authContext.addMessages(new LocalizableMessage(authContext.getService().getOIDPResourceManager().getEndUserResDesc(), OIDPEndUserResDesc.PROVISIONING_PASSWORDS_NOMATCH),
								new LoggableMessage("Confirmation does not match password.", Level.INFO));
					} else {					
						// save it
						if (!getFile().exists()) {
							try {
								// A missing file is created before writing so the output stream
								// below has an existing file to open.
								getFile().createNewFile();
							} catch (final IOException ioe) {
								throw new IllegalStateException("Error attempting to create new bootstrap users file", ioe);
							}
						}
						
						final Collection<String> values = new ArrayList<>(2);
						values.add(qualifiedUsername);
						// The password is stored only as a digest made with the data source's hash
						// algorithm.
						values.add(HashDigests.hashDigest(password, getHashAlgorithm()));
						
						// FileOutputStream opens without append, so any earlier content is
						// truncated and the file ends up holding only this record.
						try (DsvWriter dsvWriter = new DsvWriter(new BufferedOutputStream(new FileOutputStream(getFile())))) {
							dsvWriter.appendRecord(values);
						}
						
						// Null tells doAuthenticate that a user was saved, and it returns
						// AUTHENTICATED.
						return null;
					}
				}
			}
		}

		return pageToShow;
	}
}
