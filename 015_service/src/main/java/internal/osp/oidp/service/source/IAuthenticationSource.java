package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.identity.HasIdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.util.Collection;
import java.util.Map;

public interface IAuthenticationSource extends HasId, HasDisplayName, HasLoggableName, HasEscapeValue, HasBuildString, HasIdentitySchema, IAttributeSource {
    /**
     * The next three constants are placeholder local names, written in "{$...}" form, that stand
     * for the source's naming, class and GUID attributes.
     */
    public static final String NAMING_ATTR_LOCAL_NAME = "{$authsource.NamingAttr}";
    public static final String CLASS_ATTR_LOCAL_NAME = "{$authsource.ObjectNameAttr}";
    public static final String GUID_ATTR_LOCAL_NAME = "{$authsource.GuidAttr}";

    /**
     * Values for the findAll argument of the search methods, so call sites read as intent and not
     * as a bare boolean.
     */
    public static final boolean FIND_ALL_PRINCIPALS = true;
    public static final boolean FIND_FIRST_PRINCIPAL = false;

    /**
     * Placeholder keys used when a principal is turned into its byte encoding.
     */
    public static final String PRINCIPAL_ENCODING_VERSION = "{$Version}";
    public static final String PRINCIPAL_ENCODING_USER_ID = "{$PrincipalUserId}";
    public static final String PRINCIPAL_ENCODING_USER_GUID = "{$PrincipalUserGUID}";

    /**
     * Get the name of the class of object represented by
     * NIDPPrincipal objects provisioned from this source.
     * @return a non-null name of the class name of the object
     */
    public String getUserClassName();

    /**
     * Determine if this source is the same as a other provided.
     * @param other not null
     * @return true if equal
     */
    public boolean isSameAs(IAuthenticationSource other);

    /**
     * Should return a human readable name for this authentication
     * source which ideally is suitable to use to reference the
     * store with administrators.
     * @return a non-null name referencing this user store
     * @throws CoreExceptionWithOutcome if the name is not already known
     * and it could not  be determined
     */
    @Override
    public String getStoreIdentifier() throws CoreExceptionWithOutcome;

    /**
     * Get the GUID of the provided object.  If it is a binary
     * GUID a 16-byte byte array should be returned, or a String
     * containing a UUID if it is string.  This may be null if it is
     * not known.
     * @param objectName a name of an object
     * @return the GUID of the object
     */
    Object getGUID(String objectName);

    /**
     * Store that holds the instance data of this source.
     */
    InstanceDataStore getInstanceDataStore();

    @Override
    public UserStoreAttributeMap getAttributeMap();

    /**
     * Resolves an identifier to a principal; a session may be given or not.
     */
    NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier identifier) throws CoreExceptionWithOutcome;


    /**
     * The identifier is escaped with escapeValue before it is wrapped, so the result is safe to
     * use in this source's own query syntax.
     */
    default ObjectIdentifier getObjectIdentifier(String identifier) {
        return new StringObjectIdentifier(escapeValue(identifier));
    }

    /**
     * Convert the MatchingExpression to a compiled expression using
     * this source's schema.
     * @param e the expression to compile
     * @return not null
     * @throws ExpressionException if the expression cannot be compiled for the
     * given source.
     */
    public CompiledMatchingExpression compile(MatchingExpression e) throws ExpressionException;

    /**
     * Convert the provided principal to a byte array that can later be used
     * to convert to a NIDPPrincipal object (using {@link #fromPrincipalEncoding(NIDPSession, byte[])}.
     * @param session a session is not set for all use cases (e.g. of the user has not logged on)
     * @param principal not null
     * @return a non-null byte array encoding
     * @throws CoreExceptionWithOutcome if the encoding cannot be created.
     */
    public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome;

    /**
     * Convert the provided byte encoding to a principal.
     * @param session a session is not set for all use cases (e.g. of the user has not logged on)
     * @param encoding a byte encoding of a principal (previously created using {@link #toPrincipalEncoding(NIDPSession, NIDPPrincipal)}.
     * @return not null
     * @throws CoreExceptionWithOutcome if the encoding is not understood (e.g. it is corrupt or is not of the appropriate class)
     */
    public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] encoding) throws CoreExceptionWithOutcome;

    /**
     * Convert the provided byte encoding to a map of attributes and their
     * native values.
     * @param encoding a byte encoding of a principal (previously created using {@link #toPrincipalEncoding(NIDPSession, NIDPPrincipal)}.
     * @return not null
     * @throws CoreExceptionWithOutcome if the encoding is not understood (e.g. it is corrupt or is not of the appropriate class)
     */
    public Map<String, String> fromPrincipalEncoding(byte[] encoding) throws CoreExceptionWithOutcome;

    /**
     * Convert a principal encoding to a set of strings that
     * contain name=value pairs.  This is used to audit the identity
     * of a principal by logging the attributes of the identity, so
     * only the non-null attributes should be included.
     * @param encoding the encoding to convert
     * @return not null
     */
    public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding) throws CoreExceptionWithOutcome;
}
