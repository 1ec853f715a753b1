/*
 * Holds what SAML 2 SSO descriptors share, layered on RoleDescriptor: artifact resolution
 * endpoints, single logout endpoints, NameID formats and an optional introduction URL. Each
 * constructor builds the containers, seeds the persistent and transient NameID formats and chooses
 * the artifact resolution factories. The element constructor then fills these from parsed XML. The
 * endpoint setters take their names from the subclass's setEndpointName, so a subclass controls
 * the prefix of every generated endpoint. createElement, validate and buildString each run the
 * parent's version first and then handle this class's data, and subclasses call them before adding
 * their own.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.HttpDomain;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for the SSO descriptor elements of SAML 2 metadata.
 */
public abstract class SSODescriptor extends RoleDescriptor {
    /**
     * Null until setIntroUrl assigns it. It appears in buildString but is not written by
     * createElement.
     */
    private String m_introUrl;
    private final IndexedEndpointContainer m_artifactResolutionServices;
    private final EndpointContainer m_singleLogoutServices;
    /**
     * A HashSet, so duplicate formats collapse and the order of the NameIDFormat output is not
     * fixed.
     */
    private final Collection<String> m_nameIDFormats;

    /**
     * One or two factories chosen at construction. Their order decides which artifact endpoint
     * gets index 0 and the default flag.
     */
    private final Collection<IndexedEndpointFactory<ArtifactResolutionService>> m_artifactResolutionServiceFactories;

    private final EndpointFactory<SLOService> m_sloServiceFactory;

    /**
     * Creates a new SSO descriptor without any endpoint data
     */
    protected SSODescriptor(final OSPKeys keyStore,
                            final String base,
                            final String baseSoapUrl,
                            final Collection<? extends String> protocols,
                            final String elemname,
                            final NIDPAuthenticationService service,
                            final Properties securityProperties,
                            final boolean oldSigningKey,
                            final CFGProtocolEncryptableBase.OmitEncryptionMethods methods,
                            final boolean soapEnabled) {
        super(keyStore, base, baseSoapUrl, protocols, elemname, service, securityProperties, oldSigningKey, methods);
        m_artifactResolutionServices = new IndexedEndpointContainer(this, "Artifact Resolution Service");
        m_singleLogoutServices = new EndpointContainer(this, "Single Logout Service");
        // Every new descriptor starts with the persistent and transient NameID formats.
        m_nameIDFormats = new HashSet<String>(Arrays.asList("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));

        m_artifactResolutionServiceFactories = constructArtifactResolutionServiceFactories(soapEnabled);
        m_sloServiceFactory = SLOService.getFactory(getBaseUrlFactory(), getNamespace());
    }

    protected SSODescriptor(final OSPKeyDescriptor keyDescriptor,
                            final String base,
                            final String baseSoapUrl,
                            final Collection<? extends String> protocols,
                            final String elemname,
                            final NIDPAuthenticationService service,
                            final Properties securityProperties,
                            final CFGProtocolEncryptableBase.OmitEncryptionMethods methods,
                            final boolean soapEnabled) {
        super(keyDescriptor, base, baseSoapUrl, protocols, elemname, service, securityProperties, methods);
        m_artifactResolutionServices = new IndexedEndpointContainer(this, "Artifact Resolution Service");
        m_singleLogoutServices = new EndpointContainer(this, "Single Logout Service");
        m_nameIDFormats = new HashSet<String>(Arrays.asList("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));

        m_artifactResolutionServiceFactories = constructArtifactResolutionServiceFactories(soapEnabled);
        m_sloServiceFactory = SLOService.getFactory(getBaseUrlFactory(), getNamespace());
    }

    protected SSODescriptor(Element source, String providerID, NIDPAuthenticationService service, Properties securityProperties) {
        super(source, service, securityProperties);

        m_artifactResolutionServices = new IndexedEndpointContainer(this, "Artifact Resolution Service");
        m_singleLogoutServices = new EndpointContainer(this, "Single Logout Service");
        m_nameIDFormats = new HashSet<String>(Arrays.asList("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));

        // Parsing always passes true here, so only the SOAP-URL factory exists, and
        // CollectionUtil.getFirst below picks that factory.
        m_artifactResolutionServiceFactories = constructArtifactResolutionServiceFactories(true);
        m_sloServiceFactory = SLOService.getFactory(getBaseUrlFactory(), getNamespace());

        // The provider ID is set before any child elements are parsed.
        setProviderID(providerID);

        setSingleLogoutServices(this.<SLOService>newEndpoints(source, getSLOServiceFactory()));
        setArtifactResolutionServices(this.<ArtifactResolutionService>newIndexedEndpoints(source, CollectionUtil.getFirst(getArtifactResolutionServiceFactories())));
        // Reads the NameIDFormat children in the descriptor's namespace and hands them to
        // setNameIDFormats.
        setNameIDFormats(XMLUtil.getAllNS(source, getNamespace(), "NameIDFormat"));
    }

    /**
     * With SOAP enabled, the result is a single factory on the base SOAP URL. Otherwise the base
     * URL and the base SOAP URL are compared as strings. If they are equal, the result is one
     * base-URL factory. If they differ, it is a list with the base-URL factory first and the
     * SOAP-URL factory second.
     */
    private Collection<IndexedEndpointFactory<ArtifactResolutionService>> constructArtifactResolutionServiceFactories(boolean soapEnabled) {
        Collection<IndexedEndpointFactory<ArtifactResolutionService>> rslt;

        if(soapEnabled) {
             rslt = Collections.singleton(ArtifactResolutionService.getFactory(getBaseSoapUrlFactory(), getNamespace()));
        } else {
            // Each newInstance call builds a URI here only so that it can be compared.
            String normal = getBaseUrlFactory().newInstance().toString();
            IndexedEndpointFactory<ArtifactResolutionService> normal_factory = ArtifactResolutionService.getFactory(getBaseUrlFactory(), getNamespace());

            // If the Base URL and Base SOAP URL are redundant, we prefer the default endpoint.
            boolean redundant = normal.equals(getBaseSoapUrlFactory().newInstance().toString());
            if(redundant) {
                rslt = Collections.singleton(normal_factory);
            } else {
                Collection<IndexedEndpointFactory<ArtifactResolutionService>> factories;
                // A list keeps insertion order, so the base-URL factory stays first and later
                // receives index 0.
                factories = new ArrayList<IndexedEndpointFactory<ArtifactResolutionService>>(2);
                factories.add(normal_factory);
                factories.add(ArtifactResolutionService.getFactory(getBaseSoapUrlFactory(), getNamespace()));
                rslt = factories;
            }
        }
        return rslt;
    }

    protected Collection<? extends IndexedEndpointFactory<ArtifactResolutionService>> getArtifactResolutionServiceFactories() {
        return m_artifactResolutionServiceFactories;
    }

    protected EndpointFactory<SLOService> getSLOServiceFactory() {
        return m_sloServiceFactory;
    }

    public IndexedEndpointContainer getArtifactResolutionServices() {
        return m_artifactResolutionServices;
    }

    /**
     * Appends to the existing container; it does not replace the container's contents.
     */
    protected void setArtifactResolutionServices(IndexedEndpointContainer resolutionServices) {
        m_artifactResolutionServices.addAll(resolutionServices);
    }

    public EndpointContainer getSingleLogoutServices() {
        return m_singleLogoutServices;
    }

    protected void setSingleLogoutServices(EndpointContainer logoutServices) {
        m_singleLogoutServices.addAll(logoutServices);
    }

    /**
     * With a domain, the URL takes its scheme and path components from the base URL factory's
     * string, its host from the domain, its port only when the domain's port is valid, and file as
     * the last path component. Base path components a and b with file f give path a, b, f. Without
     * a domain, base is used when it is non-null. When both are null, the previous value stays.
     */
    public void setIntroUrl(HttpDomain domain, final String base, final String file) {
        if (domain != null) {
            GenericURI u = new GenericURI(getBaseUrlFactory().toString());
            GenericURI i = new GenericURI();

            i.setScheme(u.getScheme());
            i.setHost(domain.getHost());

            if (domain.isPortValid()) {
                i.setPort(domain.getPort());
            }

            i.appendPath(u.getPathComponents());
            i.appendPathComponent(file);

            m_introUrl = i.toString();
        }
        else {
            if (base != null) {
                m_introUrl = base;
            }
        }
    }

    public String getIntroUrl() {
        return m_introUrl;
    }

    /**
     * Adds one SOAP endpoint per factory, named by setEndpointName("soap"). The first endpoint
     * gets index 0 and the default flag, and later ones get 1, 2 and so on. With two factories, an
     * SP gets "spsoap" at index 0 through the base URL factory and again at index 1 through the
     * SOAP URL factory.
     */
    public void setArtifactResolutionService() {
        int i = 0;
        for (IndexedEndpointFactory<ArtifactResolutionService> factory : getArtifactResolutionServiceFactories()) {
            getArtifactResolutionServices().add(factory.newMappedInstance(setEndpointName("soap"), null, i, (0 == i),
                                                                          "urn:oasis:names:tc:SAML:2.0:bindings:SOAP"));
            i += 1;
        }

    }

    public boolean supportsSingleLogoutServicePost() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST") != null;
    }

    public boolean supportsSingleLogoutServiceRedirect() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect") != null;
    }

    public boolean supportsSingleLogoutServiceArtifact() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact") != null;
    }

    /**
     * Location and response location both come from setEndpointName("slo"); the POST and Artifact
     * setters below differ only in the binding.
     */
    public void setSingleLogoutServiceRedirect() {
        getSingleLogoutServices().add(
                getSLOServiceFactory().newMappedInstance(setEndpointName("slo"), setEndpointName("slo"),
                                                         "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));
    }

    public void setSingleLogoutServicePost() {
        getSingleLogoutServices().add(
                getSLOServiceFactory().newMappedInstance(setEndpointName("slo"), setEndpointName("slo"),
                                                         "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
    }

    public void setSingleLogoutServiceArtifact() {
        getSingleLogoutServices().add(
                getSLOServiceFactory().newMappedInstance(setEndpointName("slo"), setEndpointName("slo"),
                                                         "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"));
    }

    public boolean supportsSLOViaSOAP() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:SOAP") != null;
    }

    /**
     * Returns true as soon as any artifact resolution endpoint exists, whatever its binding or
     * index.
     */
    public boolean supportsArtifactResolution() {
        return (!m_artifactResolutionServices.isEmpty());
    }

    public boolean supportsSLOViaArtifact() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact") != null;
    }

    public boolean supportsSLOViaPost() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST") != null;
    }

    public boolean supportsSLOViaRedirect() {
        return m_singleLogoutServices.get("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect") != null;
    }

    public Endpoint getSingleLogoutServiceEndpoint(String binding) {
        // Here get(binding) yields a collection, and the first endpoint it contains is returned.
        return (Endpoint) CollectionUtil.getFirst(m_singleLogoutServices.get(binding));
    }

    /**
     * Unlike the consumer lookup in subclasses, this has no fallback to index 0 for a missing
     * index.
     */
    public Endpoint getArtifactResolutionServiceEndpoint(final int index) {
        return m_artifactResolutionServices.get(index);
    }

    public String getArtifactResolutionServiceUrl(final int index) {

        Endpoint ep = getArtifactResolutionServiceEndpoint(index);
        return (ep != null) ? ep.getLocation() : null;
    }

    /**
     * Takes the first endpoint in the container's iteration order, or returns null when the
     * container is empty; no index is checked.
     */
    public String getArtifactResolutionServiceUrl() {
        Iterator<? extends Endpoint> it = m_artifactResolutionServices.iterator();

        if (it.hasNext()) {
            return it.next().getLocation();
        }

        return null;
    }

    public void addNameIDFormat(String format) {
        // Null or undefined formats are ignored, and the set drops duplicates.
        if (StringUtil.isDefined(format)) {
            m_nameIDFormats.add(format);
        }
    }

    public Collection<String> getNameIDFormats() {
        // A read-only view of the live set.
        return Collections.unmodifiableCollection(m_nameIDFormats);
    }

    public void setNameIDFormats(Collection<? extends String> formats) {
        CollectionUtil.copy(m_nameIDFormats, formats);
    }

    @Override
    public void validate(ValidationMessages messages) {
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            validate(context, getArtifactResolutionServices());
            validate(context, getSingleLogoutServices());
        }
    }

    @Override
    public Element createElement(Document document) {
        // Children are appended in the order ArtifactResolutionService, SingleLogoutService,
        // NameIDFormat, ahead of anything a subclass appends.
        final Element element = super.createElement(document);
        append(element, getArtifactResolutionServices());
        append(element, getSingleLogoutServices());
        XMLUtil.setAllNS(element, getNamespace(), "NameIDFormat", getNameIDFormats());
        return element;
    }

    /**
     * Named like a setter, but it returns the endpoint name a subclass derives from a default
     * name; every endpoint setter in this class uses it.
     */
    protected abstract String setEndpointName(String defaultName);

    @Override
    public StringBuilder buildString(StringBuilder result, int indent) {
        result = super.buildString(result, indent);
        StringUtil.toString(result, "Introduction URL", getIntroUrl(), indent + 1);
        StringUtil.toString(result, (HasBuildString) getArtifactResolutionServices(), indent + 1);
        StringUtil.toString(result, (HasBuildString) getSingleLogoutServices(), indent + 1);
        StringUtil.toStringLabeled(result, "NameID formats", getNameIDFormats(), indent + 1);

        return result;
    }
}
