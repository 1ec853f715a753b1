/*
 * Holds a set of named claims, each as an ordered list of strings, and converts them between a JWT
 * claim set, a versioned binary stream form and JSON output under a claim name the subclass
 * chooses. Every input path goes through setClaim. setClaim looks up each name's JWTUtil
 * definition, refuses JSON-object claims and trims extra values for single-value claims.
 * Subclasses also supply a map from single-bit flags to common claim names. In the binary form a
 * common claim costs one flag bit and one string, and every other claim goes into a counted block.
 * The claim map keeps insertion order, so output follows the order in which claims were first set.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTStringOrStrings;
import internal.atlaslite.jcce.jwt.claims.JWTUtil;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasIsEmpty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ClaimsTransporter implements HasBuildString, HasIsEmpty, HasToJson
{
    /**
     * First byte of the binary form; the stream constructor rejects any other value with an
     * IOException.
     */
    protected static final int VERSION = 1;
    /**
     * High bit of the flags byte marks the counted block of non-common claims, so common flags
     * must be single bits below it; the reader checks 0x01 through 0x40.
     */
    protected static final int FLAG_OTHER_CLAIMS = 0x80;

    /**
     * Definition used for any claim name JWTUtil has no definition for.
     */
    private static final JWTClaimDefinition<?> DEFAULT_CLAIM_DEF = new JWTStringOrStrings("}default{");

    /**
     * Names with no values are removed rather than kept with an empty list, so every stored list
     * is non-empty.
     */
    private final Map<String, Collection<String>> m_claims = new LinkedHashMap<String, Collection<String>>();

    protected ClaimsTransporter()
    {

    }

    protected ClaimsTransporter(JWTClaims jwtClaims)
    {
        // A null claim set gives an empty instance.
        if (jwtClaims == null)
            return;

        for (String name : jwtClaims.getValueNames())
        {
            Collection<? extends String> values = jwtClaims.getArrayOfStringsValue(name);

            // A claim with no string-array form but a defined string form is stored as one value;
            // if neither form yields anything, the empty collection makes setClaim remove the
            // name.
            if ((CollectionUtil.isEmpty(values)) &&
                (StringUtil.isDefined(jwtClaims.getValueAsString(name))))
            {
                values = Collections.singleton(jwtClaims.getValueAsString(name));
            }

            // JSON-object claims make setClaim throw; they are skipped so the rest of the claim
            // set still loads.
            try
            {
                setClaim(name, values);
            }
            catch (UnsupportedOperationException ignore)
            {

            }
        }
    }

    protected ClaimsTransporter(BinaryInputStream stream) throws IOException
    {
        // Layout written by toStream: version byte, flags byte, one string per set common flag in
        // ascending bit order, an optional counted block of other claims, then a length-prefixed
        // trailer that is skipped.
        int version = stream.read() & 0xFF;
        if (version != VERSION)
            throw new IOException("Unsupported may_act binary version: " + version);

        int flags = stream.read() & 0xFF;

        // Bits are visited from 0x01 upward, so the writer must emit common strings in the same
        // ascending order; for MayAct, flags 0x05 reads the sub string then the iss string.
        for (int flag = 0x01; flag < FLAG_OTHER_CLAIMS; flag <<= 1)
        {
            if ((flags & flag) != 0)
            {
                String value = stream.readString();
                String valueName = getCommonClaimsMap().get(flag);
                // The string is consumed even for a bit the subclass map does not name, which
                // keeps the stream position aligned.
                if (valueName != null)
                    setClaim(valueName, value);
            }
        }

        if ((flags & FLAG_OTHER_CLAIMS) != 0)
        {
            int count = stream.readEncodedLength();
            for (int ii = 0; ii < count; ii++)
            {
                String name = stream.readString();
                // A count of zero builds an empty list, which setClaim treats as removal.
                int valueCount = stream.read() & 0xFF;

                if (valueCount == 1)
                    setClaim(name, stream.readString());
                else
                {
                    Collection<String> values = new ArrayList<String>(valueCount);
                    for (int jj = 0; jj < valueCount; jj++)
                        values.add(stream.readString());

                    setClaim(name, values);
                }
            }
        }

        // Skips as many bytes as the trailing length gives; toStream writes zero, so nothing is
        // skipped for its own output.
        stream.skipBytes(stream.readEncodedLength());
    }

    protected abstract String getClaimName();

    /**
     * Map of common claim flag -> claim name. Must be in small integer sorted order.
     */
    protected abstract Map<? extends Integer, ? extends String> getCommonClaimsMap();

    public Collection<? extends String> getClaimNames()
    {
        // Read-only view backed by the live map, so it reflects later changes.
        return Collections.unmodifiableCollection(m_claims.keySet());
    }

    public void setClaim(String claimName, String claimValue)
    {
        setClaim(claimName, (claimValue != null) ? Collections.singleton(claimValue) : null);
    }

    /**
     * Appends to existing values instead of replacing them; an undefined name is ignored and empty
     * input removes the claim.
     */
    public void setClaim(String claimName, Collection<? extends String> claimValues)
    {
        if (!StringUtil.isDefined(claimName))
            return;

        if (CollectionUtil.isEmpty(claimValues))
        {
            m_claims.remove(claimName);
            return;
        }

        JWTClaimDefinition<?> claimDef = JWTUtil.getClaimDefinition(claimName);
        if (claimDef == null)
            claimDef = DEFAULT_CLAIM_DEF;

        // JSON-object claims cannot be held as strings, so they are refused with an exception
        // callers must expect.
        if (claimDef.isJsonObject())
            throw new UnsupportedOperationException("JSON-object-format claims are not supported.");

        if (!claimDef.isJsonArray())
        {
            // When the definition is neither an array nor single-or-array, only the first supplied
            // value is kept; the trim applies to this call's input, not to values already stored.
            if ((!claimDef.isJsonSingleValueOrArray()) &&
                (claimValues.size() > 1))
            {
                claimValues = Collections.singleton(CollectionUtil.getFirst(claimValues));
            }
        }

        Collection<String> values = m_claims.get(claimName);
        if (values == null)
        {
            values = new ArrayList<String>();
            m_claims.put(claimName, values);
        }

        values.addAll(claimValues);
    }

    public String getClaimValue(String claimName)
    {
        // Works from the list getClaimValues returns, which is never null.
        return CollectionUtil.getFirst(getClaimValues(claimName));
    }

    public Collection<? extends String> getClaimValues(String claimName)
    {
        // Returns an unmodifiable view of the stored list, or an empty list for an undefined or
        // unknown name.
        if ((StringUtil.isDefined(claimName)) && (!CollectionUtil.isEmpty(m_claims)))
        {
            Collection<String> values = m_claims.get(claimName);
            if (values != null)
                return Collections.unmodifiableCollection(values);
        }

        return Collections.emptyList();
    }

    public JWTClaims createJwtClaims()
    {
        JWTClaims jwtClaims = GenericJWTClaimsFactory.getInstance().newInstance();

        // Each claim is typed by its definition. A string claim becomes a single string when it
        // has one value and the definition is not an array, and a string array otherwise. Boolean
        // and number claims take the first value that parses. Claims of other types, or with no
        // value that parses, are left out.
        if (!CollectionUtil.isEmpty(m_claims))
        {
            for (Entry<String, Collection<String>> claim : m_claims.entrySet())
            {
                JWTClaimDefinition<?> claimDef = JWTUtil.getClaimDefinition(claim.getKey());
                if (claimDef == null)
                    claimDef = DEFAULT_CLAIM_DEF;

                if (claimDef.isJsonString())
                {
                    if ((claim.getValue().size() == 1) &&
                        (!claimDef.isJsonArray()))
                    {
                        jwtClaims.setStringValue(claim.getKey(), CollectionUtil.getFirst(claim.getValue()));
                    }
                    else
                        jwtClaims.setArrayOfStringsValue(claim.getKey(), claim.getValue());
                }
                else if (claimDef.isJsonBoolean())
                {
                    for (String checkClaimValue : claim.getValue())
                    {
                        // The first value whose validBoolean result is not UNDEFINED decides the
                        // claim; later values are ignored.
                        TernaryValue booleanValue = StringUtil.validBoolean(checkClaimValue);
                        if (booleanValue != TernaryValue.UNDEFINED)
                        {
                            jwtClaims.setBooleanValue(claim.getKey(), booleanValue == TernaryValue.TRUE);
                            break;
                        }
                    }
                }
                else if (claimDef.isJsonNumber())
                {
                    for (String checkClaimValue : claim.getValue())
                    {
                        try
                        {
                            // Values ["abc", "42"] set 42; a value beyond the long range also
                            // throws NumberFormatException and is passed over.
                            long longValue = Long.parseLong(checkClaimValue);
                            jwtClaims.setLongValue(claim.getKey(), longValue);
                            break;
                        }
                        catch (NumberFormatException ignore)
                        {

                        }
                    }
                }
            }
        }

        // Null instead of an empty claim set, which toJson uses to write nothing.
        return (jwtClaims.isEmpty()) ? null : jwtClaims;
    }

    @Override
    public boolean isEmpty()
    {
        return CollectionUtil.isEmpty(m_claims);
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        // An instance whose claims all fail to convert writes nothing even though isEmpty is
        // false.
        JWTClaims jwtClaims = createJwtClaims();
        if (jwtClaims != null)
        {
            handler.name(getClaimName());
            jwtClaims.toJson(handler);
        }
    }

    public void toStream(BinaryOutputStream os) throws IOException
    {
        // Only the first value of each common claim is written, so its other values do not survive
        // a round trip. For example, a MayAct with sub "s", iss "i" and claim "x" = [a, b] writes
        // 1, flags 0x85, "s", "i", count 1, "x", 2, "a", "b", then trailer length 0.
        os.writeByte(VERSION);

        int flags = 0;
        int commonFlagCount = 0;

        for (Entry<? extends Integer, ? extends String> commonClaim : getCommonClaimsMap().entrySet())
        {
            // Uses the same test as the write loop below, so set bits and written strings always
            // match.
            if (StringUtil.isDefined(getClaimValue(commonClaim.getValue())))
            {
                flags |= commonClaim.getKey();
                commonFlagCount++;
            }
        }

        // If the claim map holds names outside the common map, the other-claims block is needed.
        // A common claim with an empty first value is written in neither place.
        int otherClaimCount = 0;
        for (String claimName : m_claims.keySet())
        {
            if (!getCommonClaimsMap().values().contains(claimName))
                otherClaimCount++;
        }
        if (otherClaimCount > 0)
            flags |= FLAG_OTHER_CLAIMS;

        os.writeByte(flags);

        // Iterates the same map in the same ascending order as the flag loop, which is the order
        // the reader expects.
        for (Entry<? extends Integer, ? extends String> commonClaim : getCommonClaimsMap().entrySet())
        {
            String commonClaimValue = getClaimValue(commonClaim.getValue());
            if (StringUtil.isDefined(commonClaimValue))
                os.writeString(commonClaimValue);
        }

        if ((flags & FLAG_OTHER_CLAIMS) != 0)
        {
            // This count covers the names outside the common map, matching the loop below.
            os.writeEncodedLength(otherClaimCount);

            for (Entry<String, Collection<String>> claim : m_claims.entrySet())
            {
                if (!getCommonClaimsMap().values().contains(claim.getKey()))
                {
                    os.writeString(claim.getKey());
                    // One byte for the value count, matching the reader's single-byte read.
                    os.write(claim.getValue().size());

                    for (String claimValue : claim.getValue())
                        os.writeString(claimValue);
                }
            }
        }

        // Empty trailer; the reader skips as many bytes as this length gives.
        os.writeEncodedLength(0);
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        // Writes a label with the class's simple name, then one line per claim, indented one level
        // more, with its values joined.
        StringUtil.label(sb, getClass().getSimpleName(), indent);

        if (!CollectionUtil.isEmpty(m_claims))
        {
            for (Entry<String, Collection<String>> claim : m_claims.entrySet())
                StringUtil.toString(sb, claim.getKey(), StringUtil.toSingleString(claim.getValue()), indent + 1);
        }

        return sb;
    }

    @Override
    public final String toString()
    {
        // Final, so subclasses change the text only through buildString.
        return buildString(new StringBuilder(64), 0).toString();
    }
}
