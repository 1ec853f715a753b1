/*
 * A Bluetooth-based logon method built on LocalServiceBase. It supplies its method id, the
 * BLUETOOTH_* end-user resource keys and a factor class that parses the factor's JSON into
 * BluetoothESecAuthData. When execute is called with no factor, it first stores the default body
 * {"version":1} in the method parameters and then hands everything to the base class.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.BluetoothESecAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;

import java.io.IOException;
import java.io.StringWriter;

public class NaafBluetoothESec
    <T extends LogonSession>
    extends LocalServiceBase<T>
{
    /**
     * JSON member name and value of the default factor; the value is written with numberValue, so
     * it appears unquoted as 1 rather than as the string "1".
     */
    private static final String VERSION_NAME = "version";
    private static final String VERSION_VALUE = "1";
    
    /**
     * @param session_type
     *  The type of the session.
     */
    public NaafBluetoothESec(Class<? extends T> session_type)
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
        // Data that StringUtil.isDefined rejects, such as null, is replaced by an empty string, so
        // the factor is always built from a non-null string; it is tagged with this method's id.
        return new BluetoothESecFactor((StringUtil.isDefined(data)?data:""),getId());
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id carries only the BLUETOOTH_ESEC method and no instance name;
        // NaafChainMethodFactory keys its shared instance of this class by this value.
        return NaafMethodInstance.getInstance(NaafAuthMethod.BLUETOOTH_ESEC);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        // This getter and the four after it each return a BLUETOOTH_* key from NaafEndUserResDesc,
        // one for each page text or error message the base class asks for.
        return NaafEndUserResDesc.BLUETOOTH_PAGE_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.BLUETOOTH_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceErrorResourceKey()
     */
    @Override
    public String getLocalServiceErrorResourceKey()
    {
        return NaafEndUserResDesc.BLUETOOTH_SERVICE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
     */
    @Override
    public String getLocalServiceResponseErrorResourceKey()
    {
        return NaafEndUserResDesc.BLUETOOTH_SERVICE_RESPONSE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getDeviceNotConnectedResourceKey()
     */
    @Override
    public String getDeviceNotConnectedResourceKey()
    {
        return NaafEndUserResDesc.BLUETOOTH_DEVICE_NOT_CONNECTED;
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
        // A factor is filled in only when the caller sent none, and it is written into the
        // caller's method_parms object. A factor that is already present, even an empty one,
        // reaches the base class untouched.
        if (method_parms.getFactor() == null) { method_parms.setFactor(buildDoLogonFactor()); }
        return super.execute(auth_method,method_parms,naaf_principal,auth_class_context,auth_info);
    }
    /**
     * @return String
     */
    private String buildDoLogonFactor()
        throws IOException
    {
        // The serializer writes into a fresh StringWriter, and that same writer is read back at
        // the end to return the text.
        JSONSerializer json = new JSONSerializer(new StringWriter());
        // { "version":1 }
        json.startObject();
        // Produces the member "version" with the number 1.
        json.name(VERSION_NAME); json.numberValue(VERSION_VALUE);
        json.endObject();
        // Returns everything the serializer has written so far, which is the complete object.
        return json.getWriter().toString();
    }
    /**
     * Factor of type Other whose getAuthData turns the stored JSON text into
     * BluetoothESecAuthData.
     */
    protected static class BluetoothESecFactor
        extends NaafAuthFactor
    {
        /**
         * @param data
         * @param method_id
         */
        public BluetoothESecFactor(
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
            // Uses the shared Jackson mapper; malformed JSON or fields the mapper cannot bind
            // surface as an IOException, since Jackson's processing exceptions extend it.
            return (IAuthData)ObjectMapperFactory.getMapperInstance().readValue(data,BluetoothESecAuthData.class);
        }
    }
}
