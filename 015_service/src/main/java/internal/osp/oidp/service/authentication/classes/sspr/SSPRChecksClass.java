/*
 * Runs as a validation step in an authentication contract and may send an already identified user
 * through a configured logout URL and/or a self-service password check page before the pending
 * target. doAuthenticate resolves the principal, filters by authentication source, then pops the
 * session's pending target, wraps it as a query parameter of the logout or check URL, and pushes
 * the result back. needToCheck decides whether the check page is needed. It either returns true
 * outright or calls a status URL with the user's name and password as HTTP Basic credentials. It
 * then reads requiresInteraction from the JSON reply, which SsprResponse and its nested Data hold.
 */
package internal.osp.oidp.service.authentication.classes.sspr;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.sspr.CFGSSPRChecks;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class SSPRChecksClass extends ContractExecutableBase<CFGSSPRChecks, AuthClassContext>
{
    
    public SSPRChecksClass(
            CFGSSPRChecks theConfig,
            NIDPAuthenticationService theService,
            Properties theSubstitutionProperties,
            Collection<? extends AuthenticationSourceReference> theAuthenticationSources)
    {
        super(theConfig, theService, theSubstitutionProperties, theAuthenticationSources);
    }
    
    
    
    /**
     * Classified as a validation class, so it acts on a principal established earlier in the
     * contract rather than collecting credentials itself.
     */
    public static AuthClassType getType()
    {
        return AuthClassType.VALIDATION;
    }
    
    /**
     * Returns true when the user must be sent to the check page. With no status URL configured the
     * answer is always true. Otherwise it gathers a user name and password and returns true when
     * either is missing or the status reply asks for interaction. An error reply, a reply without
     * a data block or a transport failure leaves the result false, so the user proceeds without
     * the check.
     */
    private boolean needToCheck(
            AuthClassContext theContext)
    {
        if( !StringUtil.isDefined( getConfig().getStatusUrl() ) )
        {
            return true;
        }
        
        // Try to find login data
        // First check Ecom parameters
        String userName = OSPRequestContext.getThreadLocal().getParameter( "Ecom_User_ID" );
        // The login form parameter takes precedence; the principal from an earlier method, then
        // the authenticated session's principal, is only a fallback.
        if (!StringUtil.isDefined(userName))
        {
            // Then check principals
            NIDPPrincipal principal = theContext.getPrincipalFromPreviousMethod();
            if( (null == principal)
                    && theContext.getSession().checkAuthenticated())
            {
                principal = theContext.getSession().getPrincipal();
            }
        
            if(null != principal)
            {
                userName = principal.getUserName();
            }
        }

        // Try to find password
        String password = OSPRequestContext.getThreadLocal().getParameter( "Ecom_Password" );
        // Falls back to the first credential named UserPassword; if several carry that name, only
        // the first is used.
        if (!StringUtil.isDefined(password))
        {
            Collection<? extends AttributeSourceValue> attributeSourceValues = theContext.getCredentials();
            if( !CollectionUtil.isEmpty(attributeSourceValues))
            {
                for(AttributeSourceValue asv: attributeSourceValues)
                {
                    if("UserPassword".equals(asv.getName()))
                    {
                        password = asv.getDataItemValue();
                        break;
                    }
                }
            }
        }
        
        
        boolean forceIntervention = false;
        // Still undefined -> send to SSPR
        if (!StringUtil.isDefined(userName) || !StringUtil.isDefined(password))
        {
            forceIntervention = true;
        }
        else
        {
            // Request status from SSPR
            try
            {
                // Null leaves host name checking to the socket factory's default; the replacement
                // verifier below returns true for every host name.
                HostnameVerifier sslVerifier = null;
                
                if (getConfig().isIgnoreCertificateSubject())
                {
                    sslVerifier = new HostnameVerifier()
                    {
                        @Override
                        public boolean verify(String hostname, SSLSession session)
                        {
                            return true;
                        }
                    };
                }
                
                // The reply body is parsed straight into an SsprResponse bean; the GET
                // authenticates as the user with their own name and password.
                JsonRequest request = new JsonRequest(HttpUtil.HttpMethod.GET, getConfig().getStatusUrl(), (ResponseReader) new ObjectReaderContent(SsprResponse.class), null, null,
                        null, OSP_SSLSocketFactory.getInstance(), sslVerifier );
                request.setAuthorization( HttpUtil.newBasicAuthorization(userName, password) );
                SsprResponse response = (SsprResponse) request.issue();
                
                // An error reply is only logged and forceIntervention stays false, so the user is
                // not redirected to the check page.
                if (response.isError())
                {
                    // We do not know if the request was not successful because the exception requires intervention or due to a technical reason.
                    // We might end up in a situation that an exception results in a request for
                    // password even though we know the password is valid 
                    if (theContext.getService().getLogging().isLoggableWarning())
                    {
                        String msg = "Get status request to SSPR returned an error:\nCode: " +response.getErrorCode()+"\nMessage: "+response.getErrorMessage()+"\nDetail: "+response.getErrorDetail();
                        theContext.getService().getLogging().logWarning(msg);
                    }
                }
                else
                {
                    // If the reply has no data object, getData returns null and this call throws
                    // the NullPointerException handled below.
                    forceIntervention = response.getData().isRequiresInteraction();
                }
            }
            catch (NullPointerException ex)
            {
                String msg = "The JSON returned from the SSPR get status request was not well formed";
                StackUtil.logThrowable(msg, ex, theContext.getService().getLogging());
            }
            catch (HttpException | IOException ex)
            {
                String msg = "Error occurred in get status request to SSPR";
                StackUtil.logThrowable(msg, ex, theContext.getService().getLogging());
            }
        }
        
        return forceIntervention;
    }
    
    
    
    /**
     * No wrapping is needed; the incoming context is used as is.
     */
    @Override
    protected AuthClassContext createClassContext(
            AuthClassContext theContext)
    {
        return theContext;
    }

    /**
     * Returns NOT_AUTHENTICATED only when no principal can be found; every other path returns
     * AUTHENTICATED, and the only other effect is possibly replacing the session's pending target
     * with a redirect.
     */
    @Override
    protected AuthState doAuthenticate(
            AuthClassContext theContext)
    {
        // See if we were previous to this contract authenticated.
        if( theContext.getSession().checkAuthenticated()
            && theContext.getSession().getContractUris(
                theContext.getSession().getConsumedAuthentications().getLocalAuthentication()).contains(theContext.getContract().getUri()))
        {
            return AuthState.AUTHENTICATED;
        }
        
        // Same principal lookup as in needToCheck: an earlier method's principal first, else the
        // authenticated session's principal.
        NIDPPrincipal principal = theContext.getPrincipalFromPreviousMethod();
        if( (null == principal)
            && theContext.getSession().checkAuthenticated())
        {
            principal = theContext.getSession().getPrincipal();
        }
        
        if(null == principal)
        {
            NIDPLogging logging = theContext.getService().getLogging();
            
            if(logging.isLoggableSevere())
            {
                logging.logSevere( "No principal set by any previous methods in contract." );
            }
            
            return AuthState.NOT_AUTHENTICATED;
        }
        
        
        // if we have listed sources, only use this class if the principal used a source chain that included one of them.
        Collection<? extends AuthenticationSourceReference> sourceRefs = this.getAuthenticationSources();
        // Example: sources A and B are configured but the principal authenticated through C; the
        // class passes the user without any redirect.
        if( !CollectionUtil.isEmpty(sourceRefs)
            && (CollectionUtil.findById(principal.getAuthId(), sourceRefs) == null))
        {
            return AuthState.AUTHENTICATED;
        }
        
        // First try and figure out where we should be.
        String target = null;
        
        // If we have a logout, assume we should use it
        if( StringUtil.isDefined( getConfig().getLogoutUrl() ))
        {
            GenericURI uri = new GenericURI(getConfig().getLogoutUrl());
    
            // Once we have done the logout make sure we end up where we want
            if( StringUtil.isDefined( getConfig().getCheckUrl() )
                    && needToCheck( theContext ) )
            {
                GenericURI checkUrl = new GenericURI( getConfig().getCheckUrl() );
                // popTarget removes the pending target; the wrapped form is pushed back below.
                checkUrl.setQueryItem( getConfig().getForwardUrlParamName(), new String[] { theContext.getSessionData().popTarget() } );
                String url = checkUrl.toString();
                
                uri.setQueryItem( getConfig().getLogoutUrlParamName(), new String[] { url } );
            }
            else
            {
                uri.setQueryItem( getConfig().getLogoutUrlParamName(), new String[] { theContext.getSessionData().popTarget() } );
            }
            target = uri.toString();
        }
        else if( StringUtil.isDefined( getConfig().getCheckUrl() )
                 && needToCheck( theContext ) )
        {
            // No logout URL configured.
            // However we should check in SSPR.
            GenericURI uri = new GenericURI( getConfig().getCheckUrl() );
            uri.setQueryItem( getConfig().getForwardUrlParamName(), new String[] { theContext.getSessionData().popTarget() } );
            target = uri.toString();
        }
            
        // If a redirect was determined, go there next
        if (target != null)
        {
            theContext.getSessionData().pushTarget(target);
        }
        
        return AuthState.AUTHENTICATED;
    }
    
    protected static class SsprResponse implements HasBuildString
    {
    
        private static final String ERROR_TAG = "error";
        private static final String ERROR_CODE_TAG = "errorCode";
        private static final String ERROR_MESSAGE_TAG = "errorMessage";
        private static final String ERROR_DETAIL_TAG = "errorDetail";
        private static final String DATA_TAG = "data";
        private static final String REQUIRES_INTERACTION_TAG = "requiresInteraction";
    
        private boolean m_error;
        private int m_errorCode;
        private String m_errorMessage;
        private String m_errorDetail;
        /**
         * Null when the reply carries no data object; callers must check isError first.
         */
        private Data m_data;
    
        public SsprResponse()
        {
            super();
        }
    
        @JsonProperty(ERROR_TAG)
        public boolean isError()
        {
            return m_error;
        }

        public void setError(
                boolean theError)
        {
            m_error = theError;
        }

        @JsonProperty(ERROR_CODE_TAG)
        public int getErrorCode()
        {
            return m_errorCode;
        }

        public void setErrorCode(
                int theErrorCode)
        {
            m_errorCode = theErrorCode;
        }

        @JsonProperty(ERROR_MESSAGE_TAG)
        public String getErrorMessage()
        {
            return m_errorMessage;
        }

        public void setErrorMessage(
                String theErrorMessage)
        {
            m_errorMessage = theErrorMessage;
        }

        @JsonProperty(ERROR_DETAIL_TAG)
        public String getErrorDetail()
        {
            return m_errorDetail;
        }

        public void setErrorDetail(
                String theErrorDetail)
        {
            m_errorDetail = theErrorDetail;
        }

        @JsonProperty(DATA_TAG)
        public Data getData()
        {
            return m_data;
        }

        public void setData(
                Data theData)
        {
            m_data = theData;
        }

        /**
         * Writes the class name and then each field one indent level deeper, nesting Data's own
         * output under the Data label.
         */
        @Override
        public StringBuilder buildString(
                StringBuilder theBuilder,
                int theIndentLevel)
        {
            StringUtil.toStringSimpleClass(theBuilder, this, theIndentLevel);
            StringUtil.toString(theBuilder, "Data", getData(), theIndentLevel+1);
            StringUtil.toString(theBuilder, "Error", isError(), theIndentLevel+1);
            StringUtil.toString(theBuilder, "Error code", getErrorCode(), theIndentLevel+1);
            StringUtil.toString(theBuilder, "Error message", getErrorMessage(), theIndentLevel+1);
            StringUtil.toString(theBuilder, "Error detail", getErrorDetail(), theIndentLevel+1);
            return theBuilder;
        }

        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }
        
        
        /**
         * Holds the data object of the reply; only requiresInteraction is read, and it defaults to
         * false when absent.
         */
        protected static class Data implements HasBuildString
        {
            private boolean m_requiresInteraction;
            
            public Data()
            {
                super();
            }

            @JsonProperty(REQUIRES_INTERACTION_TAG)
            public boolean isRequiresInteraction()
            {
                return m_requiresInteraction;
            }

            public void setRequiresInteraction(
                    boolean theRequiresInteraction)
            {
                m_requiresInteraction = theRequiresInteraction;
            }

            @Override
            public StringBuilder buildString(
                    StringBuilder theBuilder,
                    int theIndentLevel)
            {
                StringUtil.toStringSimpleClass(theBuilder, this, theIndentLevel);
                StringUtil.toString(theBuilder, "Requires interaction", isRequiresInteraction(), theIndentLevel+1 );
                return theBuilder;
            }

            @Override
            public final String toString()
            {
                return buildString(new StringBuilder(), 0).toString();
            }
            
            
            
        }
        
    }


}
