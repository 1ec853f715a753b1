package internal.osp.oidp.service.profile.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * The UserIDProfile should be the base class for any profile that provides Principal functionality to the NIDPAuthenticationService.
 */
public abstract class UserIDProfile extends Profile implements HasToXmlConcise {

    private static final QName LEGACY_TAG_NAME = new QName("UIDPF", Namespace.NULL);

    private static final QName QNAME_PRINCIPAL = new QName("Principal", Namespace.NULL);

    /**
     * Sorts all credentials are in alphabetical order by name.
     */
    private static final Comparator<? super AttributeSourceValue> CREDENTIAL_COMPARATOR = new Comparator<AttributeSourceValue>() {

        @Override
        public int compare(
                final AttributeSourceValue credential1,
                final AttributeSourceValue credential2) {

            final String name1 = credential1.getName();
            final String name2 = credential2.getName();
            return name1.compareTo(name2);
        }
    };

    private final Collection<AttributeSourceValue> m_Credentials = new TreeSet<AttributeSourceValue>(CREDENTIAL_COMPARATOR);

    /**
     * Constructs a UserIDProfile instance with the given NIDPAuthenticationService.
     * 
     * @param service
     *            The owning {@link NIDPAuthenticationService} instance.
     */
    protected UserIDProfile(
            final NIDPAuthenticationService service) {

        super(service);
    }

    /**
     * Constructs as UserIDProfile instance using the given NIDPAuthenticationService and contract element. Any previous principal and
     * credential information in the element is restored.
     * 
     * @param service
     *            The owning {@link NIDPAuthenticationService} instance.
     * @param profileElementWAC
     *            The contract element.
     * @throws CoreReflectionException
     */
    protected UserIDProfile(
            final NIDPAuthenticationService service,
            final Element profileElementWAC)
        throws CoreReflectionException {

        this(service);

        {
            // restore credentials
            final Element elementWA = XMLUtil.getFirstElementByTagNameNS(profileElementWAC, LEGACY_TAG_NAME);

            // An element with no legacy tag restores nothing and leaves the principal and
            // credentials empty.
            if (null != elementWA) {
                final Element elementPrincipal = XMLUtil.getChildElementNS(elementWA, QNAME_PRINCIPAL);

                if (null != elementPrincipal) {
                    // construct principal instance
                    final String principalJavaClass = XMLUtil.getAttributeNS(elementPrincipal, Namespace.NULL, "javaClass");
                    // The principal class is named in the element and must offer a public
                    // (service, Element) constructor; anything else fails as a reflection error.
                    final Class<? extends NIDPPrincipal> extPrincipalClass = ClassUtil.getClassFromName(this,
                            principalJavaClass,
                            NIDPPrincipal.class);

                    try {
                        // try to construct the element
                        final Constructor<? extends NIDPPrincipal> constructor = extPrincipalClass.getConstructor(
                                NIDPAuthenticationService.class,
                                Element.class);
                        final NIDPPrincipal principal = constructor.newInstance(getService(), elementPrincipal);
                        setPrincipal(principal);
                    } catch (final InvocationTargetException | NoSuchMethodException | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException e) {
                        throw new CoreReflectionException("Error constructing principal instance.", e);
                    }
                }

                // add each credential to the credentials collection

                for (final Element elementAV : (Collection<Element>) (Collection) XMLUtil.getChildElements(elementWA, "AV")) {
                    final AttributeSourceValue credenial = new AttributeSourceValue(elementAV);
                    m_Credentials.add(credenial);
                }
            }
        }
    }

    /**
     * Constructs a UserIDProfile instance with the given NIDPAuthenticationService and reads the principal and credential information
     * from the concise contract element.
     * 
     * @param service
     *            The security profile provider.
     * @throws CoreException
     */
    protected UserIDProfile(
            final NIDPAuthenticationService service,
            final Element contractElement,
            final boolean concise)
        throws CoreException {

        this(service);
        // The concise form restores the principal and all credentials from one contract element.
        setPrincipal(NIDPPrincipal.fromXmlConcise(service, contractElement));

        for (final AttributeSourceValue credential : AttributeSourceValue.fromXmlConciseMultiple(getService(), contractElement)) {
            m_Credentials.add(credential);
        }
    }

    /**
     * Gets the list of credentials for this profile instance. Any changes to the returned collection will not effect this profile's
     * collection.
     * 
     * @return returns an unmodifable collection of credentials.
     */
    protected Collection<? extends AttributeSourceValue> getCredentials() {

        // Callers get a read-only view; the profile's own credentials are changed only through
        // setCredentials.
        return Collections.unmodifiableCollection(m_Credentials);
    }

    /**
     * If the user is authenticated to the session with the attempting thread, set the logged in user to be the principal used to login.
     * Otherwise, if the user has not logged in, set the temporary principal used to represent an unknown user.
     * 
     * @param logMessageBuilder
     *            The {@link LogMessageBuilder} to which log messages are appended.
     * @param level
     *            level of detail to which log messages are appended.
     */
    protected void setDefaultPrincipal(
            final LogMessageBuilder logMessageBuilder,
            final int level) {

        StringUtil.toStringVerbose(logMessageBuilder, "Setting default principal", getSession().checkAuthenticated(), level);

        // An unauthenticated session always replaces any existing principal with the configured
        // temporary one.
        if (getSession().isAuthenticated(logMessageBuilder, level)) {
            // If the user has already authenticated, set the current
            setPrincipal(getSession().getPrincipal());
        }
        // we didn't have a successful identification
        else {
            // Change the principal to anonymous, even if a principal was already set.
            setPrincipal(getTemporaryPrincipal());
        }
    }

    /**
     * Gets the temporary principal which represents a user who has not logged in or is an unknown user.
     * 
     * @return The temporary principal.
     */
    protected NIDPPrincipal getTemporaryPrincipal() {

        return getService().getConfigurationManager().getTemporaryPrincipal();
    }

    /**
     * Validate that, if the user is authenticated,the user identifyable in this profile and the user currently logged in are the same
     * user.
     * 
     * @param logMessageBuilder
     *            The {@link LogMessageBuilder} to which log messages are appended.
     * @param level
     *            level of detail to which log messages are appended.
     * @throws Exception
     */
    protected void validateIdentifiedPrincipal(
            final LogMessageBuilder logMessageBuilder,
            final int level)
        throws Exception {

        boolean alreadyLoggedIn = false;
        NIDPPrincipal loginPrincipal = null;
        boolean sameThreadSameAuthority = false;

        // If the session data is already authenticated then keep track of it
        if (getSession().checkAuthenticated()) {
            alreadyLoggedIn = true;

            loginPrincipal = getSession().getPrincipal();

            sameThreadSameAuthority = loginPrincipal.isSamePrincipal(getPrincipal());
        }

        if (!alreadyLoggedIn) {
            StringUtil.messageVerbose(logMessageBuilder, "Session not authenticated; principal considered valid", level);
            return;
        }
        // The principal represented by this session and the current principal match, so the user is the same
        else if (sameThreadSameAuthority) {
            StringUtil.messageVerbose(logMessageBuilder, "The federated principal and the current principal match; principal considered valid", level);
            return;
        }

        // If we've gotten here, the federated principal and the current principal don't match.

        StringUtil.messageVerbose(logMessageBuilder, "The identified principal conflicts with current principal", level);

        // Overwrite only if the logged in principal has no authority, the identified one has one and overwriting is enabled;
        // otherwise log out.
        if (null != loginPrincipal.getAuthority() || null == getPrincipal().getAuthority() || !getService().getUserOverwrite()) {
            // logout
            getSession().doIDPLogout(getRequest(), getResponse());
            getSession().clearShowLogout();

            StringUtil.messageVerbose(logMessageBuilder, "Logged out conflicting principal", level + 1);
        } else {
            // take over the identified principal into the logged in principal
            StringUtil.messageVerbose(logMessageBuilder, "Principal overwritten", level + 1);

            // The logged-in principal takes on the identified one and is then kept, so the
            // session's principal object stays the same.
            loginPrincipal.become(getPrincipal());
            setPrincipal(loginPrincipal);
        }
    }

    /**
     * Adds the given credentials to the credential collection of this profile instance.
     * 
     * @param credentials
     *            The collection of credentials.
     */
    protected void setCredentials(
            final Collection<? extends AttributeSourceValue> credentials) {

        // This adds to the existing credentials instead of replacing them; a name already present
        // keeps its earlier value.
        m_Credentials.addAll(credentials);
    }

    /**
     * Add the contract elements.
     */
    public void toXML(
            final Element parentElementProfile) {

        // create contract element
        final Element elementWA = XMLUtil.appendChildNS(parentElementProfile, LEGACY_TAG_NAME);

        if (null != getPrincipal()) {
            // write out principal
            final Element elementPrincipal = XMLUtil.appendChildNS(elementWA, QNAME_PRINCIPAL);
            // The class name is stored so the element constructor can rebuild the same principal
            // type.
            XMLUtil.setAttributeNS(elementPrincipal, Namespace.NULL, "javaClass", getPrincipal().getClass().getName());
            getPrincipal().toXML(elementPrincipal, getSecurityProperties());
        }

        // write out credentials
        for (final AttributeSourceValue credential : getCredentials()) {
            credential.toXML(elementWA);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * internal.osp.oidp.service.xml.HasToXmlConcise#toXmlConcise(org.w3c.dom.Element)
     */
    @Override
    public Element toXmlConcise(
            final Element profileElement)
        throws CoreException,
            XmlTransformException {

        // If there's anything to output
        if (getPrincipal() != null || !CollectionUtil.isEmpty(getCredentials())) {

            // Save the Principal
            if (null != getPrincipal()) {
                // write out principal
                getPrincipal().toXmlConcise(profileElement, false);
            }

            // write out credentials
            for (final AttributeSourceValue credential : getCredentials()) {
                credential.toXmlConcise(profileElement);
            }
        }
        return profileElement;
    }
}
