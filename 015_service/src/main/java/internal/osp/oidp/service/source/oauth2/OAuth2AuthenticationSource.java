package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.oauth2.CFGOAuth2AuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.exceptions.OSPMismatchedRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.LocalNamespaceSchema;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Specific subclass of authentication source that uses a OAuth2 source.
 */
public class OAuth2AuthenticationSource extends AuthenticationSourceBase<CFGOAuth2AuthenticationSource, IOAuth2DataSource> implements IOAuth2AuthenticationSource
{
    
    private final String m_guidAttrName;
    private final String m_usernameAttrName;
    
    /**
     * The identity schema determines how the attributes are presented to a
     * configured service provider.
     */
    private final IdentitySchema m_identitySchema;

    
    
    /**
     * Version written into the principal encoding.
     */
    private static final int VERSION = 1;
    
    /**
     * Offsets in the principal encoding used when decoding it.
     */
    private static final int VERSION_IDX = 0;
    /**
     * The header holds three 2-byte integers, version at 0, token length at 2 and guid length at
     * 4, followed by 24 reserved bytes; AVAILABLE_IDX is 6 and ACCESS_TOKEN_IDX is 30.
     */
    private static final int ACCESS_TOKEN_LENGTH_IDX = VERSION_IDX + 2;
    private static final int GUID_LENGTH_IDX = ACCESS_TOKEN_LENGTH_IDX + 2;
    private static final int AVAILABLE_IDX = GUID_LENGTH_IDX + 2;
    
    /**
     * The writer puts the access token right after the 6-byte header plus 24 reserved bytes, at
     * offset 30, as laid out in toPrincipalEncoding.
     */
    private static final int ACCESS_TOKEN_IDX = AVAILABLE_IDX + 24;
    
    /**
     * The name/value pair key in the Map returned by 
     * IAuthenticationSource.getPrincipalAttribute to decode the encoded
     * version into a name/value pair.
     */
    public static final String OAUTH2_PRINCIPAL_ENCODED_ACCESS_TOKEN = "{$PrincipalAccessToken}";

    
    
    /**
     * Constructor
     * 
     * @param cfgSvc    • The parent service
     */
    public OAuth2AuthenticationSource(NIDPAuthenticationService cfgSvc, CFGOAuth2AuthenticationSource cfgSource)
    throws CoreException
    {
        super(cfgSvc, cfgSource, Collections.singleton(IOAuth2DataSource.class));
        
        // Both names are read once here; the naming attribute is the first configured one, so
        // extra naming attributes are ignored.
        m_guidAttrName = getSource().getPrincipalGuidAttrName();
        m_usernameAttrName = CollectionUtil.getFirst(getSource().getPrincipalNamingAttrNames());

        //
        // Check if the map needs variables added
        //
        if (null == getAttributeMap().getEntry("{$authsource.GuidAttr}")
                && StringUtil.isDefined(getGuidAttrName()))
        {
            getAttributeMap().putEntry(
                    "{$authsource.GuidAttr}", getGuidAttrName(), true, false, false, false);
        }
        if (null == getAttributeMap().getEntry("{$authsource.NamingAttr}")
                && StringUtil.isDefined(getUsernameAttrName()))
        {
            getAttributeMap().putEntry(
                    "{$authsource.NamingAttr}", getUsernameAttrName(), true, false, false, false);
        }
        if (null == getAttributeMap().getEntry(WELL_KNOWN_ATTRIBUTE_PICTUREURL)
                && StringUtil.isDefined(getSource().getPictureUrlAttrName()))
        {
            // Unlike the GUID and naming entries, the picture URL entry passes false as its first
            // flag.
            getAttributeMap().putEntry(WELL_KNOWN_ATTRIBUTE_PICTUREURL, getSource().getPictureUrlAttrName(), false, false, false, false);
        }
        
        // The schema is built after the variables above are added, so they are visible through it.
        m_identitySchema = new LocalNamespaceSchema(getAttributeMap(), getSource().getSchema());
    }
    

    /**
     * @return  The username attribute name.
     */
    protected String getUsernameAttrName()
    {
        return m_usernameAttrName;
    }
    
    
    /**
     * @return  The GUID attribute name.
     */
    protected String getGuidAttrName()
    {
        return m_guidAttrName;
    }
    
    
    /**
     * @return  The scope values.
     */
    protected Collection<? extends String> getScopeValues()
    {
        return getConfig().getScopeValues();
    }
    
    
    /**
     * @return  URL to obtain an auth code.
     */
    protected String getGetAuthCodeUrl()
    {
        return getConfig().getGetAuthCodeUrl();
    }
    
    
    /**
     * @return  URL to resolve the auth code.
     */
    protected String getResolveAuthCodeUrl()
    {
        return getConfig().getResolveAuthCodeUrl();
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public UriConstructor buildGetAuthCodeUrl(Collection<? extends String> scopes)
    {
        final GenericURI ucGetAuthCode = new GenericURI(getGetAuthCodeUrl());
        ucGetAuthCode.setQueryItem("response_type", "code");
        ucGetAuthCode.setQueryItem("client_id", getSource().getClientId());
        
        //
        // Add the scopes. 
        // 
        // This is a little tricky because the the authentication source
        // can have "permissions" that can match the needed attributes, but
        // it can also have "permissions" that are scopes that will be 
        // applied to all attribute requests.
        // 
        final Collection<? extends String> srcScopesPerms;
        // Configured scope values replace the data source's per-attribute scopes completely; the
        // two are never merged.
        if (!CollectionUtil.isEmpty(getScopeValues()))
        {
            // 
            // Authentication source has configured scope values.
            // 
            srcScopesPerms = getScopeValues();
        }
        else
        {
            // 
            // Ask the data source for the scopes needed by the
            // attribute requests.
            // 
            srcScopesPerms = getSource().getScopeValues(AttributesUtil.getNativeSearchReadAttrs(this));
        }
        
        // 
        // Check if there is a list of additional scopes that have been 
        // provided by the caller.
        // 
        if (!CollectionUtil.isEmpty(srcScopesPerms) || !CollectionUtil.isEmpty(scopes))
        {
            final StringBuilder sb = new StringBuilder();
            boolean first = true;
            
            final Iterable<? extends String> itSources;
            // Caller scopes are appended after the source scopes; with neither present, no scope
            // parameter is sent at all.
            if (CollectionUtil.isEmpty(scopes))
            {
                itSources = srcScopesPerms;
            }
            else
            {
                itSources = CollectionUtil.aggregate(srcScopesPerms, scopes);
            }
            
            for (String item : itSources)
            {
                if (!first)
                {
                    sb.append(getSource().getScopeSeparator());
                }
                
                sb.append(item);
                
                first = false;
            }
            
            //
            // Add the scope to the url constructor.
            //
            ucGetAuthCode.setQueryItem("scope", sb.toString());
        }
        
        return ucGetAuthCode;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public UriConstructor buildResolveAuthCodeUrl()
    {
        return new GenericURI(getResolveAuthCodeUrl());
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public FormUrlEncodedContentWriter buildResolveAuthCodeContent(String authCode, String redirectUri)
    {
        final FormUrlEncodedContentWriter content = new FormUrlEncodedContentWriter();
        content.addValue("grant_type", "authorization_code");
        // Client credentials come from the data source, which decides how they appear in the form.
        getSource().addClientCredentials(content);
        content.addValue("redirect_uri", redirectUri);
        content.addValue("code", authCode);
        return content;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public IdentitySchema getSchema()
    {
        return m_identitySchema;
    }
    

    /**
     * Add operational mode attributes to the attribute names.
     * 
     * @param nameAttrs       • The attribute names.
     * 
     * @return  The resulting attributes.
     */
    protected Collection<? extends String> addOperationalAttrNames(Collection<? extends String> nameAttrs)
    {
        Collection<String> add = null;
        // The GUID and username attributes are always requested so a principal can be built; the
        // input collection is returned unchanged when both are already present or undefined.
        if (StringUtil.isDefined(getGuidAttrName()) && !nameAttrs.contains(getGuidAttrName()))
        {
            // Capacity covers the original names plus up to two added ones.
            add = new HashSet<>(CollectionUtil.getHashInitialCapacity(nameAttrs.size()+2));
            add.add(getGuidAttrName());
        }
        if (StringUtil.isDefined(getUsernameAttrName()) && !nameAttrs.contains(getUsernameAttrName()))
        {
            if (null == add)
            {
                add = new HashSet<>(CollectionUtil.getHashInitialCapacity(nameAttrs.size()+2));
            }
            add.add(getUsernameAttrName());
        }
        
        if (null != add)
        {
            add.addAll(nameAttrs);
            return add;
        }
        return nameAttrs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OAuth2Principal getPrincipal(NIDPSession nidpSession, ObjectIdentifier oob)
    throws CoreExceptionWithOutcome
    {
        try (LogMessageBuilder mb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            // 
            // If an access token is by itself, extract it. If there is more 
            // information as a composition of access token + other information
            // then handle that scenario.
            // 
            final String accessToken;
            // A token may come as a typed identifier, a composite string holding token plus other
            // data, or a bare token string.
            if (oob instanceof OAuth2ObjectIdentifier)
            {
                accessToken = ((OAuth2ObjectIdentifier)oob).getAccessToken();
            }
            else if (null == oob || !oob.hasStringIdentifier())
            {
                throw new IllegalArgumentException("Invalid object identifier.");
            }
            else if (OAuth2ObjectIdentifier.isCompositeForm(oob.getStringIdentifier()))
            {
                final OAuth2ObjectIdentifier ooobAt = new OAuth2ObjectIdentifier(oob.getStringIdentifier(), true);
                accessToken = ooobAt.getAccessToken();
            }
            else
            {
                accessToken = oob.getStringIdentifier();
            }
            
            //
            // Try and get the user information
            //
            try
            {
                final Collection<? extends String> searchAttrs = addOperationalAttrNames(AttributesUtil.getNativeSearchReadAttrs(this));
                final DataObject dataObject = getSource().getAttributes(null, new OAuth2ObjectIdentifier(accessToken), searchAttrs);
                         
                //
                // Get the GUID and Username from the attributes
                //
                String userGuid = CollectionUtil.getFirst(dataObject.getAttributes().get(getGuidAttrName()));
                if (!StringUtil.isDefined(userGuid))
                {
                    // Without a GUID attribute the access token itself stands in as the GUID, so
                    // the principal still has a non-empty id.
                    userGuid = accessToken; 
                }
                String userName = CollectionUtil.getFirst(dataObject.getAttributes().get(getUsernameAttrName()));
                // A missing username becomes "Unnamed User" rather than failing.
                if (!StringUtil.isDefined(userName)) { userName = "Unnamed User"; }

                mb.append("Get principal:\n");
                StringUtil.toStringTerse(mb, "Username", userName, 1);
                StringUtil.toStringTerse(mb, "GUID", userGuid, 1);
                
                //
                // Create a new principal to represent the user
                //
                final OAuth2Principal principal = new OAuth2Principal(
                  getService(),
                  getId(),
                  userGuid, 
                  userName,
                  accessToken);
                
                StringUtil.toStringVerbose(mb, "Type", principal.getClass().getSimpleName(), 1);
                StringUtil.toStringAbbreviatedVerbose(mb, "Auth source", this, 1);
                
                // 
                // Add the access token to the attribute source of the principal
                // 
                final String sAccessTokenVar = "{$accessToken}";
                principal.getAttributeSource().addAttribute(
                        sAccessTokenVar, 
                        new AttributeSourceValue(sAccessTokenVar, accessToken), 
                        mb, 
                        1);
                
                //
                // Add the attribute source values to the attribute source
                //
                final Collection<? extends AttributeSourceValue> transformed = 
                        AttributesUtil.toAttributeSourceValues(
                                dataObject, 
                                this, 
                                getSource(), 
                                getSchema());
                principal.getAttributeSource().addAttributes(transformed, mb, 1); 
                return principal;
            }
            catch (Throwable t)
            {
                // Any failure while fetching attributes or building the principal, including
                // runtime errors, is wrapped as a failure outcome.
                throw new CoreExceptionWithOutcome(
                        "Error creating principal from access token", 
                        XdasOutcome.XDAS_OUT_FAILURE, 
                        t);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends AttributeSourceValue> getAttributes(
            NIDPSession nidpSession, 
            NIDPPrincipal principal,
            Collection<? extends String> attrSchemaNames)
    {
        //
        // Check we have the correct type of principal
        //
        if (principal instanceof OAuth2Principal)
        {
            final OAuth2Principal oauthPrincipal = (OAuth2Principal)principal;

            //
            // Map the attribute names back to native names
            //
            final Collection<String> nativeAttrNames = new HashSet<>(attrSchemaNames.size()*100/75);
            for (String schemaAttrName : attrSchemaNames)
            {
                final UserStoreMapEntry entry = getAttributeMap().getEntry(schemaAttrName);
                if (null != entry)
                {
                    nativeAttrNames.add(entry.getNativeName());
                }
                else
                {
                    // Names without a map entry are passed through as native names.
                    nativeAttrNames.add(schemaAttrName);
                }
            }

            //
            // Get the attributes from the source using native attribute names
            //
            try
            {
                final DataObject dataObject = getSource().getAttributes(
                        null, 
                        oauthPrincipal.getObjectIdentifier(), 
                        nativeAttrNames);
                
                return AttributesUtil.toAttributeSourceValues(
                        dataObject, 
                        attrSchemaNames,
                        this, 
                        getSource(), 
                        getSchema());
            }
            catch (Throwable t)
            {
                // Errors are logged and the method falls through to an empty list, so callers
                // cannot tell failure from no attributes.
                StackUtil.logThrowable(
                        "Error attempting to get attributes.", 
                        t, 
                        getService().getLogging());
            }
        }
        // Principals of other types get an empty list.
        return Collections.emptyList();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toPrincipalEncoding(NIDPSession nidpSession, NIDPPrincipal principal)
    throws CoreExceptionWithOutcome
    {
        //
        // Check we have the correct type of principal
        //
        if (!(principal instanceof OAuth2Principal))
        {
            throw new CoreExceptionWithOutcome(
                    "Invalid Principal Type: Expected: " + OAuth2Principal.class.getSimpleName() 
                  + ", Got: " + ((null != principal) ? principal.getClass().getSimpleName() : "null"),
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }
        
        //
        // Convert the input
        //
        OAuth2Principal oauthPrincipal = (OAuth2Principal)principal;
        String principalUserGuid = oauthPrincipal.getGuid();
        // Each length is written into two bytes, so token and GUID encodings are assumed to fit
        // within that range.
        final byte[] btAccessToken = StringUtil.toUTF8Bytes(oauthPrincipal.getAccessToken());
        final byte[] btGuid = StringUtil.toUTF8Bytes(principalUserGuid);

        //
        // Assemble the following encoding
        //
        //    0..1      2 bytes - version                    an integer
        //    2..3      2 bytes - length of access token     an integer
        //    4..5      2 bytes - length of guid             an integer
        //    6..29    24 bytes - reserved
        //    30..              access token                 bytes
        //     ..               guid                         bytes
        //

        final byte [] intBytes = new byte[2];
        // Three zero 8-byte writes fill the 24 reserved bytes after the 6-byte header.
        byte [] longBytes = new byte[8];
        try (MemoryOutputStream bos = new MemoryOutputStream())
        {
            // Version
            ByteUtil.putIntToTwoBytes(intBytes, 0, 1);
            bos.write(intBytes);

            // Length of access token
            ByteUtil.putIntToTwoBytes(intBytes, 0, btAccessToken.length);
            bos.write(intBytes);
            
            // Length of guid
            ByteUtil.putIntToTwoBytes(intBytes, 0, btGuid.length);
            bos.write(intBytes);
            
            // reserved for future use
            ByteUtil.putLongToEightBytes(longBytes, 0, 0);
            bos.write(longBytes);
            ByteUtil.putLongToEightBytes(longBytes, 0, 0);
            bos.write(longBytes);
            ByteUtil.putLongToEightBytes(longBytes, 0, 0);
            bos.write(longBytes);

            // access token
            bos.write(btAccessToken);
            
            // guid
            bos.write(btGuid);
            
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            throw new CoreExceptionWithOutcome(
                    "Unexpected error encoding principal.", 
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                    e);
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> fromPrincipalEncoding(final byte[] encodedPrincipal)
    {
        //
        // Get version, length of access token, length of guid
        //
        final int version = ByteUtil.getIntFromTwoBytes(encodedPrincipal, VERSION_IDX);
        // Lengths are read unchecked; a truncated or foreign array makes the extract calls below
        // read past its data.
        final int accessTokenLength = ByteUtil.getIntFromTwoBytes(encodedPrincipal, ACCESS_TOKEN_LENGTH_IDX);
        final int guidLength = ByteUtil.getIntFromTwoBytes(encodedPrincipal, GUID_LENGTH_IDX);
        
        //
        // Assemble the values
        //
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("{$Version}", "" + version);
        // A zero length leaves the key absent rather than mapped to an empty string.
        if (0 != accessTokenLength)
        {
            attributes.put(OAUTH2_PRINCIPAL_ENCODED_ACCESS_TOKEN, StringUtil.toUTF8String(ByteUtil.extract(
                    encodedPrincipal, 
                    ACCESS_TOKEN_IDX,
                    accessTokenLength)));
        }
        if (0 != guidLength)
        {
            attributes.put("{$PrincipalUserGUID}", StringUtil.toUTF8String(ByteUtil.extract(
                    encodedPrincipal, 
                    ACCESS_TOKEN_IDX+accessTokenLength,
                    guidLength)));
        }
        
        return attributes;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NIDPPrincipal fromPrincipalEncoding(final NIDPSession nidpSession, final byte[] encodedPrincipal)
    throws CoreExceptionWithOutcome
    {
        final Map<String, String> strings = fromPrincipalEncoding(encodedPrincipal);
        
        //
        // Verify the required values are present
        //
        String accessToken = strings.get(OAUTH2_PRINCIPAL_ENCODED_ACCESS_TOKEN);
        if (!StringUtil.isDefined(accessToken))
        {
            throw new OSPMissingRequiredDataException(Level.INFO, "Token", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
        }
        String principalUserGuid = strings.get("{$PrincipalUserGUID}");
        if (!StringUtil.isDefined(principalUserGuid))
        {
            throw new OSPMissingRequiredDataException(Level.INFO, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
        }
        
        //
        // Re-create the OAuth2 principal 
        //
        final OAuth2Principal principal = getPrincipal(nidpSession, new OAuth2ObjectIdentifier(accessToken));
        if (null == principal)
        {
            throw new OSPPrincipalNotFoundException(Level.INFO, principalUserGuid);
        }

        //
        // Verify the GUID matches what was input.
        //
        final String guid2 = principal.getGuid();
        // The GUID check is case-insensitive; a mismatch means the token now resolves to another
        // user than the one encoded.
        if (!guid2.equalsIgnoreCase(principalUserGuid))
        {
            throw new OSPMismatchedRequiredDataException(Level.INFO, principalUserGuid, guid2, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
        }
        
        return principal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends String> toStringPrincipalEncoding(byte[] encodedPrincipal)
    {
        // Only keys that decoding produced are listed, in a fixed order: version, token, then
        // GUID.
        final Map<String, String> strings = fromPrincipalEncoding(encodedPrincipal);
        
        final List<String> standardPairs = new ArrayList<>();
        
        String val;
        if (null != (val = strings.get("{$Version}")))
        {
            standardPairs.add("{$Version}" + ": " + val);
        }
        if (null != (val = strings.get(OAUTH2_PRINCIPAL_ENCODED_ACCESS_TOKEN)))
        {
            standardPairs.add(OAUTH2_PRINCIPAL_ENCODED_ACCESS_TOKEN + ": " + val);
        }
        if (null != (val = strings.get("{$PrincipalUserGUID}")))
        {
            standardPairs.add("{$PrincipalUserGUID}" + ": " + val);
        }
        
        return standardPairs;
    }
}
