/*
 * Starts a FIDO2 usernameless logon by sending a GET to fido2/usernameless-logon and reading the
 * reply into Fido2StartLoginData. That reply carries the challenge, the logon process id and the
 * relying party. The tenant name given at construction is added as the tenant_name query item only
 * when it is defined. Fido2UsernamelessResponse later appends the returned logon process id to the
 * same path.
 */
package internal.osp.oidp.aa.rest.fido2;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.rest.EndpointSession;
import internal.osp.oidp.aa.rest.NaafRestRequest;

import java.io.IOException;
import java.util.Collection;

/**
 * Implements the AAF usernameless logon REST API for fido2.
 * 
 *
 */
public class Fido2UsernamelessLogon extends NaafRestRequest<Fido2StartLoginData> {

    /** the fido2 */
    private static final String FIDO2 = "fido2"; //$NON-NLS-1$
    /** the usernamelessLogon */
    private static final String USERNAMELESS_LOGON = "usernameless-logon"; //$NON-NLS-1$
    /** the tenant_name query parameter name */
    private static final String TENANT_NAME = "tenant_name"; //$NON-NLS-1$

    /** the tenant name */
    private final String m_tenantName;

    /**
     * Constructor.
     * 
     * @param srv the server
     * @param tenantName the aaf tenant name
     */
    public Fido2UsernamelessLogon(NaafRestServer srv, String tenantName) {

        super(srv);
        // constructRequest checks this value with StringUtil.isDefined before using it, so an
        // undefined tenant name only leaves out the query item.
        m_tenantName = tenantName;
    }

    /**
     * Get the tenant name.
     * 
     * @return the tenant name
     */
    private String getAafTenantName() {

        return m_tenantName;
    }

    @Override
    protected void getSensitiveRequestHeaderNames(Collection<String> result) {

        super.getSensitiveRequestHeaderNames(result);
        // Reports the endpoint session's header names as sensitive too, because toRequest below
        // lets that session write request headers.
        result.addAll(EndpointSession.getSensitiveHeaderNames());
    }

    @Override
    protected void constructRequest(UriConstructor uc, HttpHeaders hdrs)
            throws NaafRestException, HttpException, IOException {

        uc.appendPathComponent(FIDO2);
        uc.appendPathComponent(USERNAMELESS_LOGON);
        // With tenant acme the request goes to fido2/usernameless-logon?tenant_name=acme;
        // otherwise it uses the bare path.
        if (StringUtil.isDefined(getAafTenantName())) {
            uc.setQueryItem(TENANT_NAME, getAafTenantName());
        }
        getServer().getEndpointSession().toRequest(uc, hdrs);
    }

    @Override
    public Fido2StartLoginData issueRequest()
            throws HttpException, NaafRestException, IOException, JSONParseException {

        return issueGet(new ObjectReaderContent<>(Fido2StartLoginData.class));
    }
}
