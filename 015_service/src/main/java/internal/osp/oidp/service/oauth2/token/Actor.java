/*
 * Holds the act claim of a delegated token as a ClaimsTransporter, with fluent accessors for five
 * common string claims and an optional chained actor that can nest to any depth. An Actor is built
 * from JWT claims, where each nested act becomes a chained Actor, or read from a binary stream. It
 * converts back through createJwtClaims and toStream. The stream form is the base fields, one flag
 * byte, the chained actor if flagged, then a length-prefixed extensions section, and reader and
 * writer must keep that order in step.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.jwt.GenericJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

/*
 * The "act" claim: describes the actor of a delegation. It can be nested
 * through a chained actor. The common claims describing it are "sub",
 * "email", "iss", "txn" and "client_id".
 */



public class Actor extends ClaimsTransporter
{
    /**
     * Bit values paired with the common claim names in COMMON_CLAIMS, one bit per claim.
     */
    private static final int FLAG_SUBJECT = 0x01;
    private static final int FLAG_EMAIL = 0x02;
    private static final int FLAG_ISSUER = 0x04;
    private static final int FLAG_TRACKING_ID = 0x08;
    private static final int FLAG_CLIENT_ID = 0x10;

    /**
     * Bit in the flag byte that toStream writes and the stream constructor reads after the base
     * fields.
     */
    private static final int FLAG_CHAINED_ACTOR = 0x01;
    
    
    /**
     * Handed to the base class through getCommonClaimsMap; the comparator is plain integer order,
     * so entries run from 0x01 (sub) to 0x10 (client_id).
     */
    private static final Map<? extends Integer, ? extends String> COMMON_CLAIMS =
        CollectionUtil.finalTreeMap(
            new Comparator<Integer>()
            {
                @Override
                public int compare(final Integer first, final Integer second)
                {
                    return first.compareTo(second);
                }
            },
            CollectionUtil.newEntry(FLAG_SUBJECT, "sub"),
            CollectionUtil.newEntry(FLAG_EMAIL, "email"),
            CollectionUtil.newEntry(FLAG_ISSUER, "iss"),
            CollectionUtil.newEntry(FLAG_TRACKING_ID, "txn"),
            CollectionUtil.newEntry(FLAG_CLIENT_ID, "client_id")
    );

    
    /**
     * Null when no further actor stands behind this one.
     */
    private Actor m_chainedActor;
    
    
    
    
    public Actor()
    {
        super();
    }
    
    /**
     * Recurses once per nesting level, so claims whose act holds another act give an Actor whose
     * chained Actor has its own chained Actor, until getActor returns null.
     */
    public Actor(final JWTClaims jwtClaims)
    {
        super(jwtClaims);

        if (jwtClaims != null)
        {
            final JWTClaims jwtChainedClaims = jwtClaims.getActor();

            if (jwtChainedClaims != null)
            {
                // note: this does generate subsequent calls to the super-constructor
                setChainedActor(new Actor(jwtChainedClaims));
            }
        }
    }
    
    /**
     * Must read exactly what toStream wrote, in the same order; the final skip passes over any
     * extension bytes by their encoded length.
     */
    public Actor(final BinaryInputStream stream) throws IOException
    {
        super(stream);
        
        // read flags, determining optional field presence
        final int flags = (stream.read() & 0xFF);
        
        // process chained actor, if any
        if ((flags & FLAG_CHAINED_ACTOR) != 0)
        {
            setChainedActor(new Actor(stream));
        }
        
        // future extensions section
        stream.skipBytes(stream.readEncodedLength());
    }
    
    
    
    
    @Override
    protected String getClaimName()
    {
        return "act";
    }
    
    @Override
    protected Map<? extends Integer, ? extends String> getCommonClaimsMap()
    {
        return COMMON_CLAIMS;
    }
    
    
    
    
    public String getSubject()
    {
        return getClaimValue("sub");
    }
    
    public Actor setSubject(final String v)
    {
        setClaim("sub", v);
        return this;
    }
    
    public String getEmail()
    {
        return getClaimValue("email");
    }
    
    public Actor setEmail(final String v)
    {
        setClaim("email", v);
        return this;
    }
    
    public String getIssuer()
    {
        return getClaimValue("iss");
    }
    
    public Actor setIssuer(final String v)
    {
        setClaim("iss", v);
        return this;
    }
    
    public String getClientId()
    {
        return getClaimValue("client_id");
    }
    
    public Actor setClientId(final String v)
    {
        setClaim("client_id", v);
        return this;
    }
    
    public String getTrackingId()
    {
        return getClaimValue("txn");
    }
    
    public Actor setTrackingId(final String v)
    {
        setClaim("txn", v);
        return this;
    }
    
    
    
    
    public Actor getChainedActor()
    {
        return m_chainedActor;
    }
    
    /**
     * Accepts null to drop the chain, and returns this so calls can be chained.
     */
    public Actor setChainedActor(final Actor actor)
    {
        m_chainedActor = actor;
        return this;
    }
    
    
    
    
    /**
     * When the base class yields no claims but a non-empty chained actor exists, a generic claims
     * object is created to hold only the nested act; for example, an actor with no claims of its
     * own whose chained actor has sub u1 gives {act:{sub:u1}}. A null or empty chained actor is
     * left out in both branches.
     */
    @Override
    public JWTClaims createJwtClaims()
    {
        JWTClaims jwtClaims = super.createJwtClaims();

        if (jwtClaims != null)
        {
            if ((getChainedActor() != null) && !getChainedActor().isEmpty())
            {
                jwtClaims.setActor(getChainedActor().createJwtClaims());
            }
        }
        else if ((getChainedActor() != null) && !getChainedActor().isEmpty())
        {
            jwtClaims = GenericJWTClaimsFactory.getInstance().newInstance();

            jwtClaims.setActor(getChainedActor().createJwtClaims());
        }

        return jwtClaims;
    }

    
    /**
     * Unlike createJwtClaims, this writes a chained actor whenever it is non-null, even if empty.
     * The closing length 0 marks an empty extensions section for the reader's skipBytes.
     */
    @Override
    public void toStream(final BinaryOutputStream stream) throws IOException
    {
        super.toStream(stream);

        // determine flag position
        int flags = 0;

        if (getChainedActor() != null)
        {
            flags |= FLAG_CHAINED_ACTOR;
        }
        
        // write flags, determining optional field presence
        stream.writeByte(flags);
        
        // write chained actor, if any
        if (getChainedActor() != null)
        {
            getChainedActor().toStream(stream);
        }
        
        // future extensions section
        stream.writeEncodedLength(0);
    }
    
    
    
    
    /**
     * Appends the chained actor after the base output at level + 1, one level deeper than this
     * actor.
     */
    @Override
    public StringBuilder buildString(final StringBuilder buffer, final int level)
    {
        final StringBuilder builder;

        builder = super.buildString(buffer, level);

        StringUtil.toStringLabeled(builder, "Chained actor", getChainedActor(), level + 1);

        return builder;
    }
}
