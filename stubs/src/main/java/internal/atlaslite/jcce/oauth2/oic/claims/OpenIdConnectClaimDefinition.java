// Replaces outside code: the OpenID Connect claim definitions (OpenID Connect Core 1.0 sections 2 and 5.1) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic.claims;

import internal.atlaslite.jcce.jwt.claims.JWTArrayOfStrings;
import internal.atlaslite.jcce.jwt.claims.JWTBoolean;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTNumericDate;
import internal.atlaslite.jcce.jwt.claims.JWTObject;
import internal.atlaslite.jcce.jwt.claims.JWTString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Definitions of the ID token claims and the standard user claims of OpenID Connect.
 *
 * @param <T> The Java type of the claim's value.
 */
public interface OpenIdConnectClaimDefinition<T> extends JWTClaimDefinition<T>
{
    JWTClaimDefinition<Long>             AUTH_TIME             = new JWTNumericDate("auth_time");
    JWTClaimDefinition<String>           NONCE                 = new JWTString("nonce");
    JWTClaimDefinition<String>           ACR                   = new JWTString("acr");
    JWTClaimDefinition<Collection<? extends String>> AMR       = new JWTArrayOfStrings("amr");
    JWTClaimDefinition<String>           AZP                   = new JWTString("azp");
    JWTClaimDefinition<String>           AT_HASH               = new JWTString("at_hash");
    JWTClaimDefinition<String>           C_HASH                = new JWTString("c_hash");
    JWTClaimDefinition<String>           SID                   = new JWTString("sid");
    JWTClaimDefinition<Long>             UPDATED_AT            = new JWTNumericDate("updated_at");
    JWTClaimDefinition<Boolean>          EMAIL_VERIFIED        = new JWTBoolean("email_verified");
    JWTClaimDefinition<Boolean>          PHONE_NUMBER_VERIFIED = new JWTBoolean("phone_number_verified");
    JWTObject                            ADDRESS               = new JWTObject("address");
    /** RFC 8693 actor and may-act claims. */
    JWTObject                            ACT                   = new JWTObject("act");
    JWTObject                            MAY_ACT               = new JWTObject("may_act");
    /** RFC 7800 confirmation claim. */
    JWTObject                            CNF                   = new JWTObject("cnf");

    /** The registered JWT claims, the ID token claims and the standard user claims. */
    Collection<JWTClaimDefinition<?>>    STANDARD_CLAIMS       = Collections.unmodifiableList(Arrays.<JWTClaimDefinition<?>>asList(
        ISSUER, SUBJECT, AUDIENCE, EXPIRATION_TIME, NOT_BEFORE, ISSUED_AT, JWT_ID, CLIENT_ID, SCOPE,
        AUTH_TIME, NONCE, ACR, AMR, AZP, AT_HASH, C_HASH, SID, ACT, MAY_ACT, CNF,
        new JWTString("name"), new JWTString("given_name"), new JWTString("family_name"), new JWTString("middle_name"),
        new JWTString("nickname"), new JWTString("preferred_username"), new JWTString("profile"), new JWTString("picture"),
        new JWTString("website"), new JWTString("email"), EMAIL_VERIFIED, new JWTString("gender"), new JWTString("birthdate"),
        new JWTString("zoneinfo"), new JWTString("locale"), new JWTString("phone_number"), PHONE_NUMBER_VERIFIED, ADDRESS,
        UPDATED_AT));

    /** True if the name is a standard claim whose value is a NumericDate. */
    static boolean isKnownNumericDate(String name)
    {
        for (JWTClaimDefinition<?> definition : STANDARD_CLAIMS)
        {
            if (definition instanceof JWTNumericDate && definition.getClaimName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

}
