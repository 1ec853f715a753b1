/*
 * Shared password authentication from an HTTP Authorization header using the Basic scheme.
 * doAuthenticate reads the header through getBasicCredentials, Base64-decodes it and splits the
 * user name and password at the first colon. It then verifies them either by a configured
 * principal filter query or directly against the principal store. Success returns AUTHENTICATED
 * and password expiry exceptions map to their own states. Every other outcome sets a 401 challenge
 * or a 403 through setFailedResponse and reports the request as handled. Subclasses supply the
 * configuration type and the context factory.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGBasicAuthBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.PasswordAuthenticationClass;
import internal.osp.oidp.service.authentication.classes.PrincipalFinder;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiringException;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public abstract class BasicClassBase<G extends CFGBasicAuthBase, C extends PrincipalSelectionAuthClassContext> extends PasswordAuthenticationClass<G, C>
{
    

    protected BasicClassBase(G theConfig, NIDPAuthenticationService theService, Properties theSubstitutionProperties, Collection<? extends AuthenticationSourceReference> theAuthenticationSources)
    {
        super(theConfig, theService, theSubstitutionProperties, theAuthenticationSources);
    }
    
    
    



    /**
     * Classified as a password class, as it verifies a user name and password itself.
     */
    public static AuthClassType getType()
    {
        return AuthClassType.PASSWORD;
    }
    

    /**
     * Get the realm to use in WWW-Authenticate headers
     */
    protected String getChallengeRealm(C theContext)
    {
        // A Realm property on the context wins; otherwise the servlet context path is used as the
        // realm.
        String realm = theContext.getProperty("Realm");
        if (!StringUtil.isDefined(realm))
        {
            realm = theContext.getRequest().getContextPath();
        }
        
        return realm;
    }
    
    /**
     * Set the failure response.
     */
    protected void setFailedResponse(C theContext)
    {
        // A challenge is only issued when sources are configured to check credentials against;
        // with none, the request is refused with 403 and no WWW-Authenticate header.
        if (!getAuthenticationSources().isEmpty())
        {
            theContext.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            ServletHttpUtil.addBasicAuthenticate(theContext.getResponse(), getChallengeRealm(theContext));
        }
        else
        {
            theContext.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }
    
    protected String getBasicCredentials(C theContext)
    {
        String credentials = null;
        HttpUtil.HttpAuthorization authHeader = ServletHttpUtil.getAuthorization( theContext.getRequest() );
        
        // Only the Basic scheme, matched in any letter case, yields a value; another scheme or an
        // absent header gives null. The returned value is still Base64 encoded.
        if (authHeader.hasCredentials())
        {
            Map.Entry<String, String> types = authHeader.parseCredentials();
            
            if (null != types)
            {
                if ("Basic".equalsIgnoreCase(types.getKey()))
                {
                    credentials = types.getValue();
                }
            }
        }
        
        if (theContext.getService().getLogging().isLoggableTrace())
        {
            // Only the presence of credentials is traced, never their value.
            theContext.getService().getLogging().logTrace("Basic Authorization header found: "+Boolean.valueOf(credentials!=null).toString());
        }
        
        return credentials;
    }
    
    @Override
    protected AuthState doAuthenticate(
            C theContext)
    {
        // The builder gathers FINER trace lines below and is closed on every return path.
        try(LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, theContext.getService().getLogging()))
        {
            logger.append("Basic auth:\n");
            String credentials = getBasicCredentials(theContext);
            
            if (credentials != null)
            {
                String username = null;
                String pwd = null;
                
                // Try to parse the username and password from the credentials.
                // We don't enforce a format, but this is the most common
                try
                {
                    // Any decoding failure is only logged; username and pwd then stay null.
                    String decodedAuth = new String(Base64Util.decode(credentials));
                    username = getValue(decodedAuth, true);
                    pwd = getValue(decodedAuth, false);
                }
                catch (Exception ex)
                {
                    StringUtil.toString( logger, "Exception decoding basic auth header values", ex, 1 );
                }
                
                // A configured fixed username overrides the supplied one
                if (StringUtil.isDefined(getFixedUserName()))
                {
                    username = getFixedUserName();
                }
                
                StringUtil.toString( logger, "Username", username, 1 );
                StringUtil.toStringSensitive( logger, "Password", pwd, 1);
                
                // Proceeds when at least one part is present; "alice:" gives user alice and an
                // empty password.
                if ((username != null)
                    || (pwd != null))
                {
                    // Create a source values to be used in expressions with this username.
                    SourceAttrValues value = new OneAttrValue( username );
                    
                    // Check to see if we have been given a filter expression to be used first
                    PrincipalFinder filter = checkForFilter( theContext, value );
                    
                    StringUtil.toStringAbbreviated( logger, "Filter property", filter, 1 );
                    
                    boolean authenticated = false;
                    try
                    {
                        
                        if (filter != null)
                        {
                            // If we have a filter, execute it to do the query and
                            // password authentication.
                            authenticated = authenticateWithQuery( theContext, filter, value, pwd, null );
                        }
                        else
                        {
                            // No filter is using the Java API of the principal store
                            // to authenticate.
                            authenticated = authenticateWithPassword( theContext, username, pwd, null );
                        }
                        
                        if (authenticated)
                        {
                            return AuthState.AUTHENTICATED;
                        }
                    }
                    catch (Exception ex)
                    {
                        StringUtil.toString( logger, "Exception performing basic auth", ex, 1 );
                        
                        // These two exceptions become their own states; any other exception falls
                        // through to the failure response.
                        if (ex instanceof PasswordExpiringException)
                        {
                            // Handling of these exceptions is reversed.  The principal account is
                            // authenticated, but needs to change the password.
                            return AuthState.PWD_EXPIRING;
                        }
                        else if (ex instanceof PasswordExpiredException)
                        {
                            return AuthState.PWD_EXPIRED;
                        }
                    }
                    finally
                    {
                        // Runs on each exit with authenticated still false, including the two
                        // expiry returns, so those are audited as failed attempts too.
                        if (!authenticated)
                        {
                            theContext.auditFailedAuthentication( this, username );
                        }
                    }
                }
            }
            
            // Reached with no Basic header, with nothing usable decoded, or after failed
            // verification.
            setFailedResponse(theContext);
            return AuthState.HANDLED_REQUEST;
        }
    }

    /**
     * Splits at the first colon, so a password may itself contain colons: "alice:pa:ss" gives
     * "alice" and "pa:ss". Without a colon both parts are null.
     */
    private String getValue(String decodedAuth, boolean isFirst)
    {
        int pwdDelimIndex = decodedAuth.indexOf(':');
        
        // No delimiter? No value.
        if( pwdDelimIndex < 0)
        {
            return null;
        }
        
        return isFirst ? decodedAuth.substring( 0, pwdDelimIndex ) : decodedAuth.substring( pwdDelimIndex + 1 );
    }
    
    /**
     * Presents the single user name to filter expressions whatever source type is asked for. A
     * null name becomes an empty collection, so expressions see no value rather than null.
     */
    private static class OneAttrValue implements SourceAttrValues
    {
        private final Collection<? extends String> m_value;

        OneAttrValue( String theValue)
        {
            m_value = (theValue != null) ? Collections.singleton( theValue ) : Collections.emptyList();
        }
        
        @Override
        public Collection<? extends String> getValues(
                String theSourceType)
        {
            return m_value;
        }
        
    }
    
}
