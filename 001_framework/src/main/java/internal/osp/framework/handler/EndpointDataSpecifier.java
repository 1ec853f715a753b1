/*
 * A concrete builder for EndpointData binds the self type to itself so that chained setters return
 * EndpointDataSpecifier; each constructor only forwards to the matching base constructor.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.common.audit.EventDescription;

/**
 * Builder for plain {@link EndpointData}.
 */
public class EndpointDataSpecifier
        extends AbstractEndpointDataSpecifier<EndpointDataSpecifier> {
    public EndpointDataSpecifier() {
        super();
    }

    public EndpointDataSpecifier(EndpointDataSpecifier toCopy) {
        super(toCopy);
    }

    public EndpointDataSpecifier(EndpointData data)
            throws CoreRequestException {
        super(data);
    }

    public EndpointDataSpecifier(EventDescription eventDesc) {
        super(eventDesc);
    }
}
