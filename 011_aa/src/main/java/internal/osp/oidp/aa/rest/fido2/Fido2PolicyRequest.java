/*
 * Fetches the effective FIDO2 method policy for the server's configured endpoint and returns it as
 * a Fido2MethodData object. constructRequest builds the path endpoints/{endpoint
 * id}/effective_policy/FIDO2Method and then lets the endpoint session add its data to the URI and
 * headers. issueRequest sends the request as a GET and maps the JSON reply with
 * ObjectReaderContent.
 */
package internal.osp.oidp.aa.rest.fido2;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.rest.EndpointSession;
import internal.osp.oidp.aa.rest.NaafRestRequest;

import java.io.IOException;
import java.util.Collection;

/**
 * Requests the effective FIDO2 method policy of the endpoint.
 * 
 *
 */
public class Fido2PolicyRequest extends NaafRestRequest<Fido2MethodData> {

    /** the endpoints */
    private static final String ENDPOINTS = "endpoints"; //$NON-NLS-1$
    /** the effective policy */
    private static final String EFFECTIVE_POLICY = "effective_policy"; //$NON-NLS-1$
    /** the fidoMethod component */
    private static final String COMPONENT = "FIDO2Method"; //$NON-NLS-1$
    
    /**
     * Constructs a Fido2PolicyRequest.
     * 
     * @param srv the server
     */
    public Fido2PolicyRequest(NaafRestServer srv) {

        super(srv);
    }

    @Override
    protected void getSensitiveRequestHeaderNames(Collection<String> result) {

        super.getSensitiveRequestHeaderNames(result);
        // Adds the endpoint session's header names to those the parent reports, because
        // constructRequest lets that session write request headers.
        result.addAll(EndpointSession.getSensitiveHeaderNames());
    }

    @Override
    protected void constructRequest(UriConstructor uc, HttpHeaders hdrs)
            throws HttpException, IOException {

        // Each call appends one path segment in order, so with endpoint id ep1 the path becomes
        // endpoints/ep1/effective_policy/FIDO2Method.
        uc.appendPathComponent(ENDPOINTS).appendPathComponent(getServer().getEndpointId());
        uc.appendPathComponent(EFFECTIVE_POLICY).appendPathComponent(COMPONENT);
        getServer().getEndpointSession().toRequest(uc, hdrs);
    }

    @Override
    public Fido2MethodData issueRequest() throws HttpException, IOException, JSONParseException {

        
        return issueGet(new ObjectReaderContent<>(Fido2MethodData.class));
    }

}
