/*
 * A face-recognition logon method built on LocalServiceBase. It provides the FACE id and the
 * FACE_* page and error resource keys. Its factor is parsed from JSON into FaceAuthData. Unlike
 * most factors in this package, which use the Other type, this one is declared Biometric.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.FaceAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

/**
 * Uses face recognition through a local service to authenticate.
 */
public class NaafFaceRecognition
    <T extends LogonSession>
    extends LocalServiceBase<T>
{
    /**
     * @param session_type
     *  The type of the session.
     */
    public NaafFaceRecognition(Class<? extends T> session_type)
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
        // Undefined data, such as null, is swapped for an empty string so the factor always gets a
        // non-null string.
        return new FaceFactor((StringUtil.isDefined(data)?data:""),getId());
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id carries no instance name and keys this method in NaafChainMethodFactory.
        return NaafMethodInstance.getInstance(NaafAuthMethod.FACE);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        // This getter and the four after it return FACE_* keys from NaafEndUserResDesc.
        return NaafEndUserResDesc.FACE_PAGE_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.FACE_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceErrorResourceKey()
     */
    @Override
    public String getLocalServiceErrorResourceKey()
    {
        return NaafEndUserResDesc.FACE_SERVICE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
     */
    @Override
    public String getLocalServiceResponseErrorResourceKey()
    {
        return NaafEndUserResDesc.FACE_SERVICE_RESPONSE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getDeviceNotConnectedResourceKey()
     */
    @Override
    public String getDeviceNotConnectedResourceKey()
    {
        return NaafEndUserResDesc.FACE_DEVICE_NOT_CONNECTED;
    }
    /**
     * Factor that binds its JSON data to FaceAuthData.
     */
    protected static class FaceFactor
        extends NaafAuthFactor
    {
        /**
         * @param data
         * @param method_id
         */
        public FaceFactor(
            String              data,
            NaafMethodInstance  method_id)
            throws IOException
        {
            // Declared as a Biometric factor, while the card, Bluetooth, device and FIDO factors
            // here use Other.
            super(AuthFactor.Type.Biometric,data,method_id);
        }
        /**
         * @see internal.osp.oidp.aa.auth.NaafAuthFactor#getAuthData(java.lang.String)
         */
        @Override
        protected IAuthData getAuthData(String data)
            throws IOException
        {
            // Parse errors from the shared Jackson mapper come out as IOException.
            return (IAuthData)ObjectMapperFactory.getMapperInstance().readValue(data,FaceAuthData.class);
        }
    }
}
