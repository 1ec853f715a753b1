/*
 * Describes an OIDC scope as a name plus the nonempty collection of claims it releases. Five
 * standard scopes are fixed constants indexed by name. getDefinition falls back to a per-service
 * cache on the OAuth2 descriptor, then to a one-claim scope named after a known claim. nameToAtom
 * and atomToName swap standard scope names, plus "openid", with short atom strings and pass any
 * other value through unchanged. The static fields must stay in their order, because each map
 * reads constants declared above it.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("nls")
public class ScopeDefinition
    implements HasBuildString, HasLoggableName
{
    public static final ScopeDefinition PROFILE =
            new ScopeDefinition("profile",
                         ClaimDefinition.NAME,
                         ClaimDefinition.FAMILY_NAME,
                         ClaimDefinition.GIVEN_NAME,
                         ClaimDefinition.MIDDLE_NAME,
                         ClaimDefinition.NICKNAME,
                         ClaimDefinition.PREFERRED_USERNAME,
                         ClaimDefinition.PROFILE,
                         ClaimDefinition.PICTURE,
                         ClaimDefinition.WEBSITE,
                         ClaimDefinition.GENDER,
                         ClaimDefinition.BIRTHDATE,
                         ClaimDefinition.ZONEINFO,
                         ClaimDefinition.LOCALE,
                         ClaimDefinition.UPDATED_AT);

    public static final ScopeDefinition EMAIL =
            new ScopeDefinition("email",
                         ClaimDefinition.EMAIL,
                         ClaimDefinition.EMAIL_VERIFIED);

    public static final ScopeDefinition ADDRESS =
            new ScopeDefinition("address",
                         ClaimDefinition.ADDRESS);

    public static final ScopeDefinition PHONE =
            new ScopeDefinition("phone",
                         ClaimDefinition.PHONE_NUMBER,
                         ClaimDefinition.PHONE_NUMBER_VERIFIED);

    /**
     * Its single claim is built from a JWTString of the scope name, with NONE as both identity
     * data type and subtype.
     */
    public static final ScopeDefinition OFFLINE_ACCESS =
            new ScopeDefinition("offline_access",
                    ClaimDefinition.newStringDefinition(
                            (JWTClaimDefinition) new JWTString("offline_access"),
                            IdentityDataType.NONE, IdentityDataSubtype.NONE));

    /**
     * Holds only the five scope constants. "openid" is absent, so isStandardScope("openid") is
     * false and getDefinition does not find it here.
     */
    @SuppressWarnings("cast")
    private static final Map<? extends String, ? extends ScopeDefinition> STANDARD_SCOPES =
            CollectionUtil.finalHashMap(
                    (Map.Entry<? extends String, ? extends ScopeDefinition>[])
                    new Map.Entry[]
                    {
                        CollectionUtil.newEntry(
                                PROFILE.getName(),
                                ScopeDefinition.PROFILE),
                        CollectionUtil.newEntry(
                                EMAIL.getName(),
                                ScopeDefinition.EMAIL),
                        CollectionUtil.newEntry(
                                ADDRESS.getName(),
                                ScopeDefinition.ADDRESS),
                        CollectionUtil.newEntry(
                                PHONE.getName(),
                                ScopeDefinition.PHONE),
                        CollectionUtil.newEntry(
                                OFFLINE_ACCESS.getName(),
                                ScopeDefinition.OFFLINE_ACCESS)
                    });

    /**
     * Unlike STANDARD_SCOPES this includes "openid", which has an atom but no ScopeDefinition.
     */
    @SuppressWarnings("cast")
    private static final Map<? extends String, ? extends String> STANDARD_SCOPE_TO_ATOM =
                    CollectionUtil.finalHashMap(
                            (Map.Entry<? extends String, ? extends String>[])
                            new Map.Entry[]
                            {
                                CollectionUtil.newEntry(
                                        "openid",
                                        "\1"),
                                CollectionUtil.newEntry(
                                        PROFILE.getName(),
                                        "\2"),
                                CollectionUtil.newEntry(
                                        EMAIL.getName(),
                                        "\3"),
                                CollectionUtil.newEntry(
                                        ADDRESS.getName(),
                                        "\4"),
                                CollectionUtil.newEntry(
                                        PHONE.getName(),
                                        "\5"),
                                CollectionUtil.newEntry(
                                        OFFLINE_ACCESS.getName(),
                                        "\6")
                            });

    /**
     * The six atoms above are all distinct, so each atom maps back to exactly one name.
     */
    private static final Map<? extends String, ? extends String> ATOM_TO_STANDARD_SCOPE =
                    CollectionUtil.finalReverseMap(
                            STANDARD_SCOPE_TO_ATOM);

    /**
     * Only the five standard scopes; definitions created and cached by getDefinition are not
     * included.
     */
    public static Collection<? extends ScopeDefinition> getStandardScopeDefinitions()
    {
        return STANDARD_SCOPES.values();
    }

    public static boolean isStandardScope(String a_name)
    {
        return STANDARD_SCOPES.containsKey(a_name);
    }

    /**
     * Lookup order is standard constants, then the descriptor's cached definitions, then
     * ClaimDefinition.getByName. A name that is neither a scope nor a claim yields null and is not
     * cached. When a claim matches, the new one-claim scope goes to setCachedScopeDefinition, and
     * whatever that call returns is the result.
     */
    public static ScopeDefinition getDefinition(NIDPAuthenticationService a_service,
                                                String a_name)
    {
        ScopeDefinition result = STANDARD_SCOPES.get(a_name);
        if (result == null)
        {
            // The OAuth2 descriptor is looked up only for names that are not standard scopes.
            OAuth2Protocol desc = (OAuth2Protocol)a_service.getDescriptor(OAuth2Protocol.getProtocolId());
            result = desc.getCachedScopeDefinition(a_name);
            if (result == null)
            {
                ClaimDefinition<?> claim = ClaimDefinition.getByName(a_name);
                if (claim != null)
                {
                    result = desc.setCachedScopeDefinition(a_name, new ScopeDefinition(a_name, claim));
                }
            }
        }

        return result;
    }

    /**
     * "email" becomes "\3" and "openid" becomes "\1", while a custom scope such as "billing" is
     * returned unchanged. atomToName reverses this, so a name that is not itself an atom string
     * survives a round trip.
     */
    public static String nameToAtom(String a_name)
    {
        String result = STANDARD_SCOPE_TO_ATOM.get(a_name);
        return result == null ? a_name : result;
    }

    public static String atomToName(String a_atom)
    {
        String result = ATOM_TO_STANDARD_SCOPE.get(a_atom);
        return result == null ? a_atom : result;
    }

    /**
     * The required first claim guarantees a nonempty claim collection, which getLoggableName
     * relies on when it calls next without checking.
     */
    ScopeDefinition(String a_name, ClaimDefinition<?> a_claim,
                    ClaimDefinition<?>... a_claims)
    {
        m_name = a_name;

        Collection<ClaimDefinition<?>> claims;
        if (a_claims == null || a_claims.length == 0)
        {
            // With no extra claims the singleton holds just a_claim; ADDRESS ends up with one
            // claim and EMAIL with two in an ArrayList.
            claims = Collections.singleton(a_claim);
        }
        else
        {
            claims = new ArrayList<ClaimDefinition<?>>(1 +
                    a_claims.length);
            claims.add(a_claim);
            claims.addAll(Arrays.asList(a_claims));
        }
        m_claims =
            Collections.<ClaimDefinition<?>> unmodifiableCollection(claims);
    }

    /**
     * Rejects input that CollectionUtil.isEmpty reports as empty. Wraps the caller's collection as
     * an unmodifiable view without copying it, so later changes made by the caller show through.
     */
    ScopeDefinition(String a_name, Collection<? extends ClaimDefinition<?>> a_claims)
    {
        m_name = a_name;
        if (CollectionUtil.isEmpty(a_claims))
        {
            throw new IllegalArgumentException("Must be at least one claim.");
        }
        m_claims = Collections.unmodifiableCollection(a_claims);
    }

    public String getName()
    {
        return m_name;
    }

    public Collection<? extends ClaimDefinition<?>> getClaims()
    {
        return m_claims;
    }

    /**
     * Lists at most four claim names and then ",..." if more remain. For PROFILE, with fourteen
     * claims, it prints "profile:", the first four names and ",..."; for EMAIL it prints both
     * names and no ellipsis.
     */
    @Override
    public String getLoggableName()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getName()).append(':');
        Iterator<? extends ClaimDefinition<?>> iter = getClaims().iterator();
        buf.append(iter.next().getName());
        // count-- is evaluated only while claims remain, so at most three names follow the first.
        int count = 3;
        while (iter.hasNext() && count-- > 0)
        {
            buf.append(',');
            buf.append(iter.next().getName());
        }
        if (iter.hasNext())
        {
            buf.append(",...");
        }
        return buf.toString();
    }

    @Override
    public StringBuilder buildString(StringBuilder a_builder, int a_level)
    {
        a_builder.
        append(StringUtil.getSpaces(a_level)).
        append("OpenID Connect scope '").
        append(getName()).
        append("':\n");
        StringUtil.toStringLabeled(a_builder, "Claims", getClaims(),
            a_level + 1);
        return a_builder;
    }
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }

    // Members
    private final String m_name;
    private final Collection<? extends ClaimDefinition<?>> m_claims;
}
