/*
 * A device-authentication logon method built on LocalServiceBase under the DEVICE_AUTH id. It
 * supplies its own page header, subheader and response-error keys, but reuses the PKI input label
 * and hint keys. It inherits the base class's service-error and device-not-connected keys, because
 * it does not override them. The factor type is Other.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.PkiAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * Authenticates the client device through a local service; the factor is
 * parsed as PKI auth data.
 */
public class NaafDeviceAuth
    <T extends LogonSession>
    extends LocalServiceBase<T>
{
    /**
     * @param session_type
     *  The class type of the logon session.
     */
    public NaafDeviceAuth(Class<? extends T> session_type)
    {
        // The session class is passed unchanged to LocalServiceBase.
        super(session_type);
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id carries no instance name and serves as this object's key in
        // NaafChainMethodFactory.
        return NaafMethodInstance.getInstance(NaafAuthMethod.DEVICE_AUTH);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        return NaafEndUserResDesc.DEVICE_AUTH_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.DEVICE_AUTH_SUB_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getFactorLabelKey()
     */
    @Override
    public String getFactorLabelKey()
    {
        // Uses the PKI_* label and hint keys rather than device-specific ones, so the input field
        // reads like the PKI method's.
        return NaafEndUserResDesc.PKI_INPUT_LABEL;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getHintResourceKey()
     */
    @Override
    public String getHintResourceKey()
    {
        return NaafEndUserResDesc.PKI_INPUT_HINT;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
     */
    @Override
    public String getLocalServiceResponseErrorResourceKey()
    {
        // The only error key overridden here; the other error keys come from LocalServiceBase.
        return NaafEndUserResDesc.DEVICE_AUTH_ERROR;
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
        return new DeviceAuthFactor((StringUtil.isDefined(data)?data:""),getId());
    }
    /**
     * Factor of type Other whose data is bound to PkiAuthData rather than to a device-specific
     * class.
     */
    protected static class DeviceAuthFactor
        extends NaafAuthFactor
    {
        /**
         * @param data
         * @param method_id
         */
        public DeviceAuthFactor(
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
            // Invalid JSON is thrown as IOException from the Jackson mapper.
            return (IAuthData)ObjectMapperFactory.getMapperInstance().readValue(data,PkiAuthData.class);
        }
    }
}
