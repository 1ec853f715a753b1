/*
 * Represents the ArtifactResolutionService indexed endpoint. All constructors are private, so new
 * objects come from the factory returned by getFactory or from copy. The factory's anonymous
 * subclass builds an instance either by parsing a DOM element in the factory's namespace or from a
 * location, response location, index, default flag and binding.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.w3c.dom.Element;

public final class ArtifactResolutionService extends IndexedEndpoint
{
    public static IndexedEndpointFactory<ArtifactResolutionService> getFactory(
        UriConstructorFactory baseFactory, Namespace namespace)
    {
        // The factory is tied to the tag name, the base URI factory and the namespace it is given.
        return new IndexedEndpointFactory<ArtifactResolutionService>(baseFactory, "ArtifactResolutionService", namespace) {
            @Override
            public ArtifactResolutionService newInstance(Element root)
            {
                // Elements are parsed with the namespace the factory was created with.
                return new ArtifactResolutionService(root, getNamespace());
            }

            @Override
            protected ArtifactResolutionService newInstance(
                String location, String responseLocation, int index, boolean isDefault,
                String binding)
            {
                // Values built from parts go to the private constructor, which adds the fixed tag
                // name.
                return new ArtifactResolutionService(
                    location, responseLocation, index,
                    isDefault, binding);
            }

            @Override
            public String getDescription()
            {
                return DESCRIPTION;
            }
        };
    }

    private ArtifactResolutionService(
        String location, String responseLocation, int index, boolean isDefault,
        String binding)
    {
        super(
        "ArtifactResolutionService", location, responseLocation, index, isDefault,
        binding);
    }

    private ArtifactResolutionService(ArtifactResolutionService endpoint)
    {
        super(endpoint);
    }

    private ArtifactResolutionService(Element root, Namespace namespace)
    {
        super(root, namespace);
    }

    @Override
    public Endpoint copy()
    {
        // The copy constructor keeps the concrete subclass, so a copy is still an
        // ArtifactResolutionService.
        return new ArtifactResolutionService(this);
    }

    /**
     * Text the factory returns from getDescription.
     */
    public static final String DESCRIPTION = "Artifact Resolution Service";
}
