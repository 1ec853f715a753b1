/*
 * A FIDO logon method built on LocalServiceBase. It supplies the FIDO id, the FIDO_* resource keys
 * and a factor parsed into FidoAuthData. When execute is called with no factor, it builds one
 * whose only member, appId, is the request interface base URL taken from the current thread's
 * request context, and then delegates to the base class. It also exposes two public version tag
 * strings.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.FidoAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Uses a FIDO key to authenticate.
 */
public class NaafFido
    <T extends LogonSession>
    extends LocalServiceBase<T>
{
    /**
     * @param session_type
     *  The type of the session.
     */
    public NaafFido(Class<? extends T> session_type)
    {
        // The session class is passed unchanged to LocalServiceBase.
        super(session_type);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#constructFactor(java.lang.String)
     */
    @Override
    protected AuthFactor constructFactor(String data)
        throws IOException
    {
        // Undefined data becomes an empty string before the factor is built, and the factor is
        // tagged with this method's id.
        return new FidoFactor((StringUtil.isDefined(data)?data:""),getId());
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id has no instance name and keys this method in NaafChainMethodFactory.
        return NaafMethodInstance.getInstance(NaafAuthMethod.FIDO);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        // This getter and the four after it return FIDO_* keys from NaafEndUserResDesc.
        return NaafEndUserResDesc.FIDO_PAGE_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.FIDO_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceErrorResourceKey()
     */
    @Override
    public String getLocalServiceErrorResourceKey()
    {
        return NaafEndUserResDesc.FIDO_SERVICE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
     */
    @Override
    public String getLocalServiceResponseErrorResourceKey()
    {
        return NaafEndUserResDesc.FIDO_SERVICE_RESPONSE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getDeviceNotConnectedResourceKey()
     */
    @Override
    public String getDeviceNotConnectedResourceKey()
    {
        return NaafEndUserResDesc.FIDO_DEVICE_NOT_CONNECTED;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#execute(internal.osp.oidp.aa.configuration.CFGNaafMethod, internal.osp.oidp.aa.auth.NaafMethodParameters, internal.osp.oidp.aa.NaafPrincipal, internal.osp.oidp.service.authentication.classes.AuthClassContext, internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate)
     */
    @Override
    public NaafAuthResult<T> execute(
        CFGNaafMethod                    auth_method,
        NaafMethodParameters             method_parms,
        NaafPrincipal                    naaf_principal,
        AuthClassContext                 auth_class_context,
        IAuthenticationSourceHasAuthenticate auth_info)
        throws Exception
    {
        // A factor is built only when none was supplied, and it is stored into the caller's
        // method_parms. A factor the caller supplied is passed through unchanged.
        if (method_parms.getFactor() == null) { method_parms.setFactor(buildDoLogonFactor()); }
        return super.execute(auth_method,method_parms,naaf_principal,auth_class_context,auth_info);
    }
    /**
     * @return String
     */
    private String buildDoLogonFactor()
        throws IOException
    {
        // Reads the base URL from the OSPRequestContext bound to the current thread, so the
        // default factor depends on the request being handled on that thread. The integer argument
        // is passed as is.
        UriConstructor rbase_url =
            OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(11);
        // The serializer writes into a new StringWriter, which is read back as the result.
        JSONSerializer json = new JSONSerializer(new StringWriter());
        // { "appId":"https://host.example" }
        json.startObject();
        json.name("appId"); json.stringValue(rbase_url.toString());
        json.endObject();
        return json.getWriter().toString();
    }
    /**
     * Factor of type Other whose data is bound to FidoAuthData.
     */
    protected static class FidoFactor
        extends NaafAuthFactor
    {
        /**
         * @param data
         * @param method_id
         */
        public FidoFactor(
            String              data,
            NaafMethodInstance  method_id)
            throws IOException
        {
            super(AuthFactor.Type.Other,data,method_id);
        }
        /**
         * @see internal.osp.oidp.aa.auth.NaafAuthFactor#getAuthData(java.lang.String)
         */
        @Override
        protected IAuthData getAuthData(String data)
            throws IOException
        {
            // Malformed JSON surfaces as IOException from the Jackson mapper.
            return (IAuthData)ObjectMapperFactory.getMapperInstance().readValue(data,FidoAuthData.class);
        }
    }
    /**
     * Public constants holding the version tags "u2f" and "fido2"; being static, they can be read
     * without an instance.
     */
    public static final String U2F_VERSION   = "u2f";
    public static final String FIDO2_VERSION = "fido2";
}
