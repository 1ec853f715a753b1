package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * This class represents the authentication portion of a User object in the SSO session
 */
public abstract class NIDPAuthentication
        extends CoreIdentifiers
        implements HasBuildString, HasToXmlConcise
{

    private static final String LEGACY_ATTR_IDENTITY_ID = "IdentityID";
    private static final String ATTR_IDENTITY_ID = "iid";

    private static final String LEGACY_ATTR_DISPLAY_TEXT = "DisplayText";
    private static final String ATTR_DISPLAY_TEXT = "dt";

    private static final String LEGACY_ATTR_CONSUMED = "Consumed";
    private static final String ATTR_CONSUMED = "cd";

    private final boolean m_consumed;

    private final NIDPAuthenticationService m_service;
    private final List<NIDPAuthnContext> m_authnContexts = new ArrayList<>();

    public abstract String getTypeName();

    protected abstract NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder();

    protected NIDPAuthentication(
            final NIDPAuthenticationService service,
            final boolean consumed,
            final String identityID,
            final String displayText)
    {
        this( service, consumed, identityID, displayText, null, 0 );
    }

    protected NIDPAuthentication(
            final NIDPAuthenticationService service,
            final boolean consumed,
            final String identityID,
            final String displayText,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        super( identityID, displayText );
        this.m_service = service;
        this.m_consumed = consumed;

        // Without a verbose caller builder, creation is logged only when the service logging is at
        // finest, through a locally owned builder that is closed afterwards.
        if( (null == builder) || (!builder.isLoggableVerbose()) ) {
            if( !this.m_service.getLogging().isLoggableFinest() ) {
                return;
            }

            try( LogMessageBuilder localBuilder = new LogMessageBuilder(
                    Level.FINER, Level.FINEST, this.m_service.getLogging() ) )
            {
                this.logCreation( localBuilder, 0 );
            }
        }
        else {
            this.logCreation( builder, indentLevel );
        }
    }


    private void logCreation( final LogMessageBuilder builder, final int indentLevel ) {
        StringUtil.labelVerbose(builder, "Created new authentication", indentLevel );
        StringUtil.toStringVerbose( builder, "Class", this.getClass().getSimpleName(), indentLevel + 1 );
        StringUtil.toStringVerbose( builder, "Type", this.getTypeName(), indentLevel + 1 );
        StringUtil.toStringVerbose( builder, "Origin", (this.isConsumed() ? "consumed" : "provided"), indentLevel + 1 );
    }

    protected NIDPAuthentication(
            final NIDPAuthenticationService service,
            final Element xml,
            final boolean consumed,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        this(
                service,
                xml,
                consumed,
                XMLUtil.getAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_DISPLAY_TEXT ),
                builder,
                indentLevel
        );
    }

    protected NIDPAuthentication( final NIDPAuthenticationService service, final Element xml, final boolean consumed, final boolean dummy, final LogMessageBuilder builder, final int indentLevel ) {
        this(
                service,
                xml,
                consumed,
                dummy,
                getDisplayText( xml ),
                builder,
                indentLevel);
    }

    /**
     * Prefers the concise display text attribute and falls back to the identity ID, matching
     * toXmlConcise, which omits the display text when it equals the identity ID.
     */
    private static String getDisplayText( final Element xml ) {
        String text = XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_DISPLAY_TEXT);
        if( text == null ) {
            text = XmlConciseUtil.getAttributeNS( xml, Namespace.NULL, ATTR_IDENTITY_ID);
        }

        return text;
    }

    /*
     * Reconstruct an NIDPAuthentication.
     */
    protected NIDPAuthentication(
            final NIDPAuthenticationService service,
            final Element xml,
            final boolean consumed,
            final boolean dummy,
            final String displayText,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        // Concise form: the consumed flag comes only from the XML attribute, defaulting to false;
        // the consumed constructor argument is ignored here.
        super( XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_IDENTITY_ID), displayText );
        StringUtil.labelTerse(builder, "Constructing authentication object from serialized form", indentLevel );

        this.m_service = service;
        this.m_consumed = XmlConciseUtil.getBooleanAttributeNS( xml, Namespace.NULL, ATTR_CONSUMED, false );
        // Contexts pass through addAuthnContext, so duplicates in the serialized form are dropped
        // rather than stored twice.
        for( NIDPAuthnContext context : NIDPAuthnContext.fromXmlConciseMultiple( this.m_service, xml, this.getAuthnContextBuilder() ) ) {
            this.addAuthnContext( context, builder, indentLevel + 1 );
        }
    }

    /**
     * Reconstruct an NIDPAuthentication.
     * @param service - The NIDPAuthenticationService.
     * @param xml The xml to reconstruct the object from.
     * @param consumed Used if the consumed value is not present in the {@code xml} argument.
     * @param displayText The display text of this authentication.
     * @param builder - A logging parameter
     * @param indentLevel - A logging parameter
     */
    protected NIDPAuthentication( final NIDPAuthenticationService service, final Element xml, final boolean consumed, final String displayText, final LogMessageBuilder builder, final int indentLevel )
    {
        super( XMLUtil.getAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_IDENTITY_ID ), displayText);
        StringUtil.labelTerse(builder, "Constructing authentication object from serialized form", indentLevel );

        this.m_service = service;
        final String consumedStr = XMLUtil.getAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_CONSUMED );
        // The legacy attribute wins when present; the consumed argument is used only when it is
        // absent or empty.
        final boolean consumedBool = StringUtil.isDefined( consumedStr )
                    ? Boolean.parseBoolean( consumedStr )
                    : consumed;

        this.m_consumed = consumedBool;

        for( NIDPAuthnContext context : NIDPAuthnContext.fromXml( xml, service, this.getAuthnContextBuilder() ) ) {
            this.addAuthnContext( context, builder, indentLevel + 1 );
        }
    }

    /**
     * Get the NIDPAuthenticationService associated with this logged in OSP instance.
     * @return the NIDPAuthenticationService.
     */
    protected NIDPAuthenticationService getService()
    {
        return this.m_service;
    }

    protected AuthenticationManager getAuthManager()
    {
        return getService().getAuthenticationManager();
    }

    /**
     * Get the Display Text for this instance.  This value may be null.
     * @return The Display Text field.
     */
    @Override
    public String getDisplayName() {
        return this.getName();
    }

    /**
     * Get the Identity ID for this instance.  This value may be null.
     * @return The Identity ID field.
     */
    public String getIdentityID()
    {
        return this.getId();
    }

    /**
     * Returns whether this object was originated from this node or consumed from another node.
     * @return {@code true} if this context was constructed from an OSP, otherwise {@code false}.
     */
    public boolean isProvided()
    {
        return !this.isConsumed();
    }

    /**
     * Returns whether this object was originated from this node or consumed from another node.
     * @return {@code true} if this context was consumed from another node, otherwise {@code false}.
     */
    protected boolean isConsumed()
    {
        return this.m_consumed;
    }

    /**
     * Set the LastUsedTime attribute of all the NIDPAuthnContext objects managed by this object
     * to {@code now} (or whatever time the system currently is).
     */
    public void setLastUsedTime()
    {
        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            context.setLastUsedTime();
        }
    }

    // ===============================================================
    //                        AUTHENTICATIONS
    // ===============================================================

    /**
     * Update this object with information from another instance.
     *
     * @param newAuthn A newer authentication object which may contain additional authentication
     *             contexts.
     */
    public void update(
            final NIDPAuthentication newAuthn,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        StringUtil.labelTerse( builder, "Update authentication", indentLevel );
        StringUtil.toStringTerse( builder, "Old", this.getClass().getSimpleName(), indentLevel + 1 );
        StringUtil.toStringTerse( builder, "New", newAuthn.getClass().getSimpleName(), indentLevel + 1 );

        final Collection<? extends NIDPAuthnContext> newAuthnContexts = newAuthn.getAuthnContexts();
        StringUtil.toStringTerse( builder, "New authentication context count", Integer.valueOf( newAuthnContexts.size() ), indentLevel + 1 );
        // Note that the builder is dereferenced here, so a null builder is not accepted.
        if( builder.isLoggableVerbose() && !newAuthnContexts.isEmpty() ) {
            StringUtil.labelVerbose( builder, "Evaluating new authentication contexts", indentLevel + 1 );
        }

        for( NIDPAuthnContext context : newAuthnContexts ) {
            StringUtil.toStringVerbose( builder, "Context", context.getClass().getSimpleName(), indentLevel + 2 );
            StringUtil.toStringLogDateVerbose( builder, "Authn instant", context.getAuthnInstant(), indentLevel + 3 );
            // Only contexts not already matched by isContextAuthenticated are added;
            // addAuthnContext repeats the same check.
            if( !this.isContextAuthenticated( context ) ) {
                this.addAuthnContext( context, builder, indentLevel + 3 );
            }
        }
    }

    public boolean isAuthenticatedUri( final String uri )
    {
        return null != this.getContextByStatement( uri );
    }

    /**
     * Find out whether this authentication (or one similar enough) has already been authenticated.
     * @param contextParam The authentication context to compare.
     * @return {@code true} if it has been authenticated, and {@code false} otherwise.
     */
    public boolean isContextAuthenticated(final NIDPAuthnContext contextParam)
    {
        return null != this.getAuthenticatedContext( contextParam, LogMessageBuilder.NULL_INSTANCE, 0 );
    }

    /**
     * Returns the first existing context that matches by statement URI, or by auth class reference
     * when neither side has a URI; null for a null subject or a subject without a sub-context.
     */
    protected NIDPAuthnContext getAuthenticatedContext(
            final NIDPAuthnContext subjectContext,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        builder.append( StringUtil.getSpaces( indentLevel ) ).append( "Get authenticated context:\n" );
        StringUtil.toStringVerbose( builder, "Context parameter exists", Boolean.valueOf( null != subjectContext ), indentLevel + 1 );
        if( null == subjectContext ) {
            return null;
        }

        final AuthnContext contextParam = subjectContext.getContext();
        StringUtil.toStringVerbose( builder, "Sub-context parameter exists", Boolean.valueOf( null != contextParam ), indentLevel + 1 );
        if( null == contextParam ) {
            return null;
        }

        StringUtil.toStringVerbose( builder, "Existing NIDPAuthnContext instances", Integer.valueOf( this.getAuthnContexts().size() ), 1 );
        if( !this.getAuthnContexts().isEmpty() ) {
            builder.append( StringUtil.getSpaces( 1 ) ).append( "Examining existing context instances:\n" );
            int i = 0;
            for( NIDPAuthnContext authContext : this.getAuthnContexts() ) {
                final AuthnContext compareContext = authContext.getContext();
                StringUtil.toStringVerbose( builder, "Candidate number", Integer.valueOf( i ), 2 );

                if( builder.isLoggableVerbose() ) {
                    if( compareContext != null ) {
                        StringUtil.toStringVerbose( builder, "Sub-context type", compareContext.getClass().getSimpleName(), 3 );
                    } else {
                        builder.append( StringUtil.getSpaces( 3 ) ).append( "Sub-context does not exist.\n" );
                    }
                }

                if( null != compareContext ) {
                    // When either side carries a statement URI, only a URI match counts
                    if( (null != contextParam.getStatementURI()) || (null != compareContext.getStatementURI()) ) {
                        if( (null != contextParam.getStatementURI())
                                && (null != compareContext.getStatementURI())
                                && contextParam.getStatementURI().equals( compareContext.getStatementURI() ) )
                        {
                            StringUtil.toStringVerbose( builder, "URI match", Boolean.valueOf( true ), 3 );
                            return authContext;
                        }

                        // A URI on either side rules out the class reference comparison, so a URI
                        // context never matches a class-only context.
                        continue;
                    }

                    final String contextParamRef = contextParam.getProtocolAuthClassType();
                    final String compareContextRef = compareContext.getProtocolAuthClassType();

                    // A null class reference on the subject never matches, even against another
                    // null reference.
                    if( (null != contextParamRef) && StringUtil.areReferencesEqual( contextParamRef, compareContextRef ) ) {
                        StringUtil.toStringVerbose( builder, "Class reference match", Boolean.valueOf( true ), 3 );
                        return authContext;
                    }
                }

                ++i;
            }

            if( builder.isLoggableVerbose() ) {
                StringUtil.toStringVerbose( builder, "Match", Boolean.valueOf( false ), 1 );
            }
        }

        return null;
    }

    public boolean addAuthnContext( final NIDPAuthnContext context )
    {
        return this.addAuthnContext( context, LogMessageBuilder.NULL_INSTANCE, 0 );
    }

    /**
     * Add a new authentication context.
     * @param context the authentication context to add.
     * @return true if successful; false if otherwise.
     */
    public boolean addAuthnContext(
            final NIDPAuthnContext context,
            final LogMessageBuilder builder,
            final int indentLevel)
    {
        // Cannot authenticate if the context is not new.
        if( this.isContextAuthenticated( context ) ) {
            return false;
        }

        StringUtil.labelTerse(builder, "Adding authentication context", indentLevel );

        this.m_authnContexts.add( context );
        StringUtil.toStringVerbose( builder, context, indentLevel + 1 );
        return true;
    }

    /**
     * Get all the contained authentication contexts.
     * @return Get the contained authentication contexts.  This collection will be empty if there is no authentication.
     */
    public List<? extends NIDPAuthnContext> getAuthnContexts()
    {
        // Callers get a read-only view; changes must go through addAuthnContext or remove.
        return Collections.unmodifiableList( this.m_authnContexts );
    }

    /**
     * Remove the passed in authentication context.
     * @param context the context to remove.
     * @return The authentication context removed, or {@code null} if the object passed in was not valid.
     */
    public NIDPAuthnContext remove(final NIDPAuthnContext context)
    {
        if (this.m_authnContexts.remove (context)) {
            return context;
        }

        return null;
    }

    /**
     * Get the first added NIDPAuthnContext object.
     * @return the value previously discussed.  If no value could be returned, or there is a {@code null} value, then {@code null} is returned.
     */
    public NIDPAuthnContext getFirstContext()
    {
        // Returns the earliest added context, since contexts are appended in insertion order.
        if( this.m_authnContexts.size() == 0 ) {
            return null;
        }

        return this.getAuthnContexts().iterator().next();
    }

    /**
     * Obtain an NIDPAuthnContext instance that is backed by a statement URI.
     * @return the first NIDPAuthnContext instance that contains a statement URI, or {@code null}.
     */
    public NIDPAuthnContext getFirstContextStatement()
    {
        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            if( context.getContext().getStatementURI() != null ) {
                return context;
            }
        }

        return null;
    }

    /**
     * Obtain the NIDPAuthnContext instance that possesses the statement URI attached.
     * @return the NIDPAuthnContext instance with the given statement URI, or {@code null}.
     */
    public NIDPAuthnContext getByStatementUri(final String uri)
    {
        if( (null != uri) && (null != this.m_authnContexts) ) {
            for( NIDPAuthnContext context : this.m_authnContexts ) {
                if( uri.equals( context.getStatementURI() ) ) {
                    return context;
                }
            }
        }

        return null;
    }

    /**
     * Get an {@link NIDPAuthnContext} object associated with the statement URI argument.  If not possessing an identical match, this will return an
     * attained authentication with a higher or equal trust level.
     * 
     * @param statementUri The statement URI to match against existing objects.
     * @return A context, a null value if one was not discovered.
     */
    public NIDPAuthnContext getContextByStatement( final String statementUri )
    {
        boolean needToCheckTrustLevel = false;
        int lowestTrustLevel = 0;
        NIDPAuthnContext bestMatch = null;

        // Trust level checking applies only when the requested URI has a registered contract that
        // asks for it.
        AuthenticationContract contract = this.getAuthManager().getContract( statementUri );
        if( contract != null ) {
            needToCheckTrustLevel = contract.checkTrustLevel();
            lowestTrustLevel = contract.getTrustLevel();
        }

        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            // The special any-authentication URI matches the first context present, so with no
            // contexts it still yields null.
            if( statementUri.equals( "/uri/anyauthentication" ) ) {
                return context;
            }

            final String compareStatement = context.getContext().getStatementURI();
            if( (compareStatement != null) && compareStatement.equals( statementUri ) ) {
                return context;
            }

            // After one acceptable higher-trust match, trust checks stop but exact URI matches are
            // still searched; an exact match returns immediately in place of the derived context.
            if( !needToCheckTrustLevel ) {
                continue;
            }

            final AuthenticationContract existingContract = this.getAuthManager().getContract( compareStatement );
            if( existingContract == null ) {
                continue;
            }

            // For example, a required level of 3 is met by an existing context of level 3 or 4,
            // which is then re-created under the requested contract.
            if( existingContract.getTrustLevel() >= lowestTrustLevel ) {
                bestMatch = context.create( contract );
                needToCheckTrustLevel = false;
            }
        }

        return bestMatch;
    }

    /**
     * Get an NIDPAuthnContext object associated with one of the passed in authentication classes.   If a context is not found, then methods of comparison
     * without referencing a class shall be used (currently, this means the statement URI argument).
     *
     * @param classes Collection of authentication class types; can be null.
     * 
     * @param statementUri Another method of attempting to reference a context.
     * 
     * @return A context, a null value if one was not discovered.
     */
    public NIDPAuthnContext getContextByClass(
            final Collection<? extends AuthClassType> classes,
            final String statementUri)
    {
        // With a null URI the first context is returned, or null if there are no contexts.
        if( statementUri == null ) {
            return this.getFirstContext();
        }

        final AuthenticationManager authManager = this.getAuthManager();
        final AuthenticationContract contract = authManager.getContract( statementUri );

        // With no classes, only a context whose URI equals the requested contract's URI is
        // accepted.
        if( CollectionUtil.isEmpty( classes ) ) {
            if( contract != null ) {
                for( NIDPAuthnContext context : this.getAuthnContexts() ) {
                    final String existingUri = context.getContext().getStatementURI();
                    if( (existingUri != null) && existingUri.equals( contract.getStatementURI() ) ) {
                        return context;
                    }
                }
            }

            return null;
        }

        // Classes are tried in the given order; for each, a direct class match, the class
        // contract's URI, and then the requested contract's URI are accepted.
        for( AuthClassType classType : classes ) {
            final AuthenticationContract classContract = authManager.getContractFromType( classType );
            for( final NIDPAuthnContext context : this.getAuthnContexts() ) {
                final AuthnContext compareContext = context.getContext();
                if( compareContext.isAuthClassType( classType ) ) {
                    return context;
                }

                final String existingUri = compareContext.getStatementURI();
                if( existingUri == null ) {
                    continue;
                }

                if( (classContract != null) && existingUri.equals( classContract.getStatementURI() ) ) {
                    return context;
                }

                if( (contract != null) && existingUri.equals( contract.getStatementURI() ) ) {
                    return context;
                }
            }
        }

        return null;
    }

    /**
     * Check all the embedded authentication contexts to make sure that they have valid
     * paired AuthenticationContract objects.  Invalid authentication contexts are removed.
     *
     * @return {@code true} if at least one valid authentication context remains, otherwise {@code false}.
     */
    public boolean validateAuthnContexts()
    {
        final AuthenticationManager authManager = this.getAuthManager();
        final Iterator<NIDPAuthnContext> iter = this.m_authnContexts.iterator();

        while( iter.hasNext() ) {
            final NIDPAuthnContext authnContext = iter.next();
            // Assumes every sub-context is an AuthenticationContract; contexts whose contract is
            // no longer registered are removed in place.
            final AuthenticationContract contract = (AuthenticationContract) authnContext.getContext();
            final AuthenticationContract contractDup = authManager.getContract( contract.getUri() );
            if( contractDup == null ) {
                iter.remove();
            }
        }

        return this.m_authnContexts.size() > 0;
    }

    /**
     * Get the latest expiration of all NIDPAuthnContext objects.  If there are no contexts, then {@code -1} is returned.
     * @return the latest expiration of all NIDPAuthnContext objects.  If there are no contexts, then {@code -1} is returned.
     */
    public long getExpiration()
    {
        // Result is -1 with no contexts; otherwise the maximum across all contexts.
        long latestExpiration = -1;

        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            long expires = context.getExpiration();

            if( expires > latestExpiration ) {
                latestExpiration = expires;
            }
        }

        return latestExpiration;
    }

    /**
     * This method converts this object and all the embedded NIDPAuthnContext objects to XML.
     * @param xml Add the XML data to this object and return it.
     * @return The xml argument, with the newly added data attached.
     */
    public Element toXML(Element xml)
    {
        XMLUtil.setAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_IDENTITY_ID, this.getIdentityID() );
        XMLUtil.setAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_DISPLAY_TEXT, this.getDisplayName() );
        // The final false argument is passed together with the consumed flag when writing the
        // legacy attribute.
        XMLUtil.setAttributeNS( xml, Namespace.NULL, LEGACY_ATTR_CONSUMED, this.isConsumed(), false );

        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            context.toXML( xml );
        }

        return xml;
    }

    @Override
    public Element toXmlConcise( final Element xml) throws CoreException, XmlTransformException {
        XmlConciseUtil.setAttributeNS( xml, Namespace.NULL, ATTR_IDENTITY_ID, this.getIdentityID() );

        // Display text is written only when it differs from the identity ID, since the reader
        // falls back to the identity ID when it is absent.
        if(this.getIdentityID() == null || !this.getIdentityID().equals(this.getDisplayName()) ) {
            XmlConciseUtil.setAttributeNS( xml, Namespace.NULL, ATTR_DISPLAY_TEXT, this.getDisplayName() );
        }
        XmlConciseUtil.setAttributeNS( xml, Namespace.NULL, ATTR_CONSUMED, this.isConsumed(), false );

        for( NIDPAuthnContext context : this.getAuthnContexts() ) {
            context.toXmlConcise( xml );
        }

        return xml;
    }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int indentLevel)
    {
        StringUtil.toStringSimpleClass(builder, this, indentLevel );

        StringUtil.toString(builder, "Identity identifier", this.getIdentityID(), indentLevel + 1);
        StringUtil.toString(builder, "Display text", this.getDisplayName(), indentLevel + 1);
        StringUtil.toString(builder, "Consumed", Boolean.valueOf( this.isConsumed() ), indentLevel + 1);
        this.buildStringContexts( builder, indentLevel + 1 );

        return builder;
    }

    protected StringBuilder buildStringContexts(final StringBuilder builder, final int indentLevel)
    {
        if( !this.getAuthnContexts().isEmpty() ) {
            StringUtil.label( builder, "AuthnContext objects", indentLevel );
            StringUtil.toString( builder, this.getAuthnContexts(), indentLevel + 1 );
        }

        return builder;
    }
}
