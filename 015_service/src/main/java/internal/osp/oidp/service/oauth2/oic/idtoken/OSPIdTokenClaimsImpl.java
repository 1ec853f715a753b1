/*
 * Stores the extra ID token claims in the base OpenID Connect claims object, and each accessor
 * reads or writes one claim definition through the typed helpers of AbstractOpenIdConnectClaims.
 * The version claim uses Integer.MIN_VALUE as its not-set marker, which the getter turns into -1,
 * and validate depends on that to require the claim. validate runs the base checks first, then
 * requires the version and the four other xnetiq claims, and leaves the tracking ID optional.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.oauth2.oic.AbstractOpenIdConnectClaims;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

class OSPIdTokenClaimsImpl extends AbstractOpenIdConnectClaims<OSPIdTokenClaims, OSPIdTokenClaimsFactory>
    implements OSPIdTokenClaims
{
    OSPIdTokenClaimsImpl(final OSPIdTokenClaimsFactory factory)
    {
        super(factory);
    }
    
    
    
    
    @Override
    public int getNetIQVersion()
    {
        final int ver;

        ver = getIntClaim(OSPIdTokenClaimDefinition.XNETIQ_VER);

        // Maps the stored marker to -1, so callers and validate see any unset or negative version
        // as below zero.
        if (ver == Integer.MIN_VALUE)
            return -1;
        else
            return ver;
    }

    @Override
    public void setNetIQVersion(final int ver)
    {
        // Negative input is stored as Integer.MIN_VALUE rather than as given, so
        // setNetIQVersion(-5) reads back as -1 and fails validate, while setNetIQVersion(0) reads
        // back as 0 and passes.
        if (ver >= 0)
            setIntClaim(OSPIdTokenClaimDefinition.XNETIQ_VER, ver);
        else
            setIntClaim(OSPIdTokenClaimDefinition.XNETIQ_VER, Integer.MIN_VALUE);
    }

    @Override
    public String getNetIQAuthSourceId()
    {
        return getStringClaim(OSPIdTokenClaimDefinition.XNETIQ_ASID);
    }

    @Override
    public void setNetIQAuthSourceId(final String id)
    {
        setStringClaim(OSPIdTokenClaimDefinition.XNETIQ_ASID, id);
    }

    @Override
    public String getNetIQPrincipalUniqueId()
    {
        return getStringClaim(OSPIdTokenClaimDefinition.XNETIQ_UGUID);
    }

    @Override
    public void setNetIQPrincipalUniqueId(final String id)
    {
        setStringClaim(OSPIdTokenClaimDefinition.XNETIQ_UGUID, id);
    }

    @Override
    public byte[] getNetIQPrincipalEncoding()
    {
        return getByteArrayClaim(OSPIdTokenClaimDefinition.XNETIQ_PENC);
    }

    @Override
    public void setNetIQPrincipalEncoding(final byte[] enc)
    {
        setByteArrayClaim(OSPIdTokenClaimDefinition.XNETIQ_PENC, enc);
    }

    @Override
    public String getNetIQClientId()
    {
        return getStringClaim(OSPIdTokenClaimDefinition.XNETIQ_CID);
    }

    @Override
    public void setNetIQClientId(final String id)
    {
        setStringClaim(OSPIdTokenClaimDefinition.XNETIQ_CID, id);
    }

    @Override
    public String getTrackingId()
    {
        return getStringClaim(OAuth2Claims.TRACKING_ID);
    }

    @Override
    public void setTrackingId(final String id)
    {
        setStringClaim(OAuth2Claims.TRACKING_ID, id);
    }

    @Override
    public void validate() throws JWValidationException
    {
        super.validate();

        // Checks run in a fixed order and stop at the first missing claim, so the exception names
        // only that claim; for example, a missing client ID is reported only once the other four
        // are present.
        if (getNetIQVersion() < 0)
        {
            throw new JWMissingFieldsException(OSPIdTokenClaimDefinition.XNETIQ_VER.getClaimName());
        }

        if (!StringUtil.isDefined(getNetIQAuthSourceId()))
        {
            throw new JWMissingFieldsException(OSPIdTokenClaimDefinition.XNETIQ_ASID.getClaimName());
        }

        if (!StringUtil.isDefined(getNetIQPrincipalUniqueId()))
        {
            throw new JWMissingFieldsException(OSPIdTokenClaimDefinition.XNETIQ_UGUID.getClaimName());
        }

        if (ArrayUtil.isEmpty(getNetIQPrincipalEncoding()))
        {
            throw new JWMissingFieldsException(OSPIdTokenClaimDefinition.XNETIQ_PENC.getClaimName());
        }

        if (!StringUtil.isDefined(getNetIQClientId()))
        {
            throw new JWMissingFieldsException(OSPIdTokenClaimDefinition.XNETIQ_CID.getClaimName());
        }
    }
}
