/*
 * Models a SAML 2 LogoutResponse. It is built either to answer a given SAML2LogoutRequest, reusing
 * that request's ID, remote provider and binding, or from an incoming XML element through the
 * factory. The response is always marked as needing a signature, and its destination is the
 * endpoint's ResponseLocation, with the plain Location as fallback.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * SAML logout response.
 */
public final class SAML2LogoutResponse extends SAML2Response
{
    public static XMLBaseFactory<SAML2LogoutResponse> getFactory(
            final MeProvider me,
            final String binding,
            final NIDPAuthenticationService service,
            final Properties security)
    {
        // The factory reaches the private element constructor and passes along the binding
        // captured here.
        return new SAML2PFactoryBase<SAML2LogoutResponse>("LogoutResponse", me, service, security)
        {
            @Override
            public SAML2LogoutResponse newInstance(Element source)
            {
                return new SAML2LogoutResponse(source, getMeProvider(), binding, getService(), getSecurityProperties());
            }
        };
    }
    /**
     * Constructor
     *
     * @param requestId      匹配SAML2请求的ID
     * @param provider       远程实体 (IDP/SP)
     * @param providerId     ID of the remote entity
     * @param endpointResponse  响应URL
     * @param binding        SAML2请求即来自的绑定
     * @param meProviderEntity            本地IDP/SP实体
     */
    public SAML2LogoutResponse(
            String requestId,
            SAML2TrustedProvider provider,
            String providerId,
            Endpoint endpointResponse,
            String binding,
            MeProvider meProviderEntity,
            NIDPAuthenticationService service,
            Properties security)
    {
        super("LogoutResponse", requestId, provider, providerId, binding, meProviderEntity, service, security);
        setEndpoint(endpointResponse);
    }

    /**
     * Constructor
     *
     * @param request 引起响应的原始请求
     * @param meProviderEntity   本地IDP/SP实体，响应是由这个来构建，还有签名
     * @param endpoint  响应地址
     */
    public SAML2LogoutResponse(SAML2LogoutRequest request, MeProvider meProviderEntity, Endpoint endpoint,
            NIDPAuthenticationService service, Properties security)
    {
        // Copies the request's ID, provider, provider ID and binding, so the answer refers to that
        // request and uses the same binding.
        this(request.getId(), request.getProvider(), request.getProviderID(), endpoint, request.getBinding(), meProviderEntity, service, security);
    }

    /**
     * Constructor from existing document.
     *
     * @param xmlRoot XML root element for this response
     * @param meProviderEntity  父节点请参考这个实体，这可能是一个IDP或者SP的实体，这取决于客户端确认代理
     */
    private SAML2LogoutResponse(Element xmlRoot, MeProvider meProviderEntity, String binding, NIDPAuthenticationService service, Properties security)
    {
        super(xmlRoot, meProviderEntity, binding, service, security);
    }

    @Override
    public String getEndpointUrl()
    {
        // Prefers ResponseLocation and falls back to Location when that is null or empty. For
        // example, an endpoint with an empty ResponseLocation and the Location /slo yields /slo.
        // With no endpoint, the result is null.
        String r = null;
        if(getEndpoint() != null)
            r = getEndpoint().getResponseLocation();
        if((r == null || r.length() == 0) && getEndpoint() != null)
            r = getEndpoint().getLocation();
        return r;
    }

    @Override
    protected boolean mustBeSigned()
    {
        // logout response must be signed always!
        return true;
    }

    @Override
    public String getLocation(MeProvider me, String binding)
    {
        // Unlike getEndpointUrl, this method has no fallback to Location, so metadata that gives
        // only a Location yields null.
        Endpoint ep = ((SSODescriptor)me.getMetadata()).getSingleLogoutServiceEndpoint(binding);
        return (ep != null ? ep.getResponseLocation() : null);
    }
}
