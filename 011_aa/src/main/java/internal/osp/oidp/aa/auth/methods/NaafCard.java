/*
 * A card-based logon method built on LocalServiceBase. It provides the CARD method id, the CARD_*
 * page and error resource keys, and a factor class that reads the factor's JSON as CardAuthData.
 * It does not override execute, so a missing factor is not filled in here.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.authdata.CardAuthData;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;

import java.io.IOException;

public class NaafCard
    <T extends LogonSession>
    extends LocalServiceBase<T>
{
    /**
     * @param session_type
     *  The type of the session.
     */
    public NaafCard(Class<? extends T> session_type)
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
        // Undefined data, such as null, becomes an empty string before the factor is built, and
        // the factor is tagged with this method's id.
        return new CardFactor((StringUtil.isDefined(data)?data:""),getId());
    }
    /**
     * @see internal.osp.oidp.aa.auth.NaafMethod#getId()
     */
    @Override
    public NaafMethodInstance getId()
    {
        // The id has no instance name, which matches how NaafChainMethodFactory registers its
        // fixed methods.
        return NaafMethodInstance.getInstance(NaafAuthMethod.CARD);
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageHeaderResourceKey()
     */
    @Override
    public String getPageHeaderResourceKey()
    {
        // This getter and the four after it return CARD_* keys from NaafEndUserResDesc.
        return NaafEndUserResDesc.CARD_PAGE_HEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getPageSubHeaderResourceKey()
     */
    @Override
    public String getPageSubHeaderResourceKey()
    {
        return NaafEndUserResDesc.CARD_PAGE_SUBHEADER;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceErrorResourceKey()
     */
    @Override
    public String getLocalServiceErrorResourceKey()
    {
        return NaafEndUserResDesc.CARD_SERVICE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getLocalServiceResponseErrorResourceKey()
     */
    @Override
    public String getLocalServiceResponseErrorResourceKey()
    {
        return NaafEndUserResDesc.CARD_SERVICE_RESPONSE_ERROR;
    }
    /**
     * @see internal.osp.oidp.aa.auth.methods.LocalServiceBase#getDeviceNotConnectedResourceKey()
     */
    @Override
    public String getDeviceNotConnectedResourceKey()
    {
        return NaafEndUserResDesc.CARD_DEVICE_NOT_CONNECTED;
    }
    /**
     * Factor of type Other that parses its data with the shared Jackson mapper into CardAuthData.
     */
    protected static class CardFactor
        extends NaafAuthFactor
    {
        /**
         * @param data
         * @param method_id
         */
        public CardFactor(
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
            // Parse failures are thrown as IOException, because Jackson's processing exceptions
            // extend it.
            return (IAuthData)ObjectMapperFactory.getMapperInstance().readValue(data,CardAuthData.class);
        }
    }
}
