package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.tree.DOMProducer;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTArrayOfStrings;
import internal.atlaslite.jcce.jwt.claims.JWTByteArray;
import internal.atlaslite.jcce.jwt.claims.JWTString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The claims of an OAuth 2 token issued as a JWT.
 */
public interface OAuth2Claims
        extends JWTClaims
{
    /** The scopes granted (RFC 8693 "scope"). */
    JWTArrayOfStrings SCOPE = new JWTArrayOfStrings("scope");

    /** The claims excluded from the token. */
    JWTArrayOfStrings EXCLUDED = new JWTArrayOfStrings("excluded");

    /** The encrypted private data of the token. */
    JWTByteArray PRIVATE = new JWTByteArray("_pvt");

    /** The revocation IDs of the token. */
    JWTArrayOfStrings REVOCATION_IDS = new JWTArrayOfStrings("_revids");

    /** The tracking ID of the transaction that issued the token. */
    JWTString TRACKING_ID = new JWTString("txn");

    /** The name of the confirmation claim (RFC 7800). */
    String CONFIRMATION = "cnf";

    /**
     * Retrieves the names of the claims present that are not known to the token type.
     */
    Collection<? extends String> getUnknownClaimNames();

    Collection<? extends String> getScope();

    void setScope(Collection<? extends String> scope);

    Collection<? extends String> getExcludedClaims();

    void setExcludedClaims(Collection<? extends String> excluded);

    byte[] getPrivateData();

    void setPrivateData(byte[] privateData);

    Collection<? extends String> getRevocationIds();

    void setRevocationIds(Collection<? extends String> revocationIds);

    String getTrackingId();

    void setTrackingId(String trackingId);

    /**
     * Retrieves the confirmation claim ("cnf", RFC 7800) as a tree; <code>null</code> if absent.
     */
    default JSONNode getConfirmation()
    {
        // When the claim is absent, nothing is serialized and null is returned.
        if (!hasValue(CONFIRMATION))
        {
            return null;
        }
        // To read this one member, the whole claim set is serialized into a JSON tree, so the cost
        // grows with the number of claims.
        DOMProducer producer = DOMProducer.newInstance();
        try
        {
            toJson(producer);
        }
        catch (IOException e)
        {
            // toJson declares IOException. It is rethrown unchecked so this default method needs
            // no throws clause.
            throw new UncheckedIOException(e);
        }
        JSONNode claims = producer.getJSONResult();
        // If the producer yields no tree, the claim is reported as absent.
        return (null != claims) ? claims.getChild(CONFIRMATION) : null;
    }

    /**
     * Adds (or replaces) a member of the confirmation claim ("cnf", RFC 7800), such as "x5t#S256"
     * or "jkt".
     */
    default void addToConfirmation(String name, HasToJson value)
    {
        // Existing members are kept only when "cnf" is a JSON object. Any other value is dropped
        // and replaced by a new object.
        JSONNode existing = getConfirmation();
        Map<String, HasToJson> members = new LinkedHashMap<>();
        if (null != existing && existing.isObject())
        {
            for (JSONNode member : existing.getChildren())
            {
                members.put(member.getName(), member);
            }
        }
        // Putting a name that is already present replaces its value but keeps its position. A new
        // name goes last. For example, {"jkt":a} plus ("x5t#S256", b) gives
        // {"jkt":a,"x5t#S256":b}.
        members.put(name, value);
        // The whole "cnf" object is rewritten from the merged members, not patched.
        setJWValue(CONFIRMATION, handler -> {
            handler.startObject();
            for (Map.Entry<String, HasToJson> member : members.entrySet())
            {
                handler.name(member.getKey());
                member.getValue().toJson(handler);
            }
            handler.endObject();
        });
    }
}
