package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespaceContextImpl;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.datasource.saml.CFGSAML1DataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertionConstants;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.source.AbstractIDPDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.AssertionObjectIdentifier;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;

/**
 * SAML v1.x data store.
 *
 */
public class SAML1DataSource extends AbstractIDPDataSource<SAMLAssertion, SAMLPResponse, SAMLProtocol, CFGSAML1DataSource>
{
    /**
     * SAML Assertion QName.
     */
    private static final QName ASSERTION_QNAME = new QName("Assertion", SAMLAssertionConstants.SAML_NS);


    /** Template for the XPath expression to find a SAML v1.x assertion element */
    private static final String XPATH_FIND_ASSERTION_TEMPLATE = "descendant-or-self::{0}:{1}";

    /**
     * XPath expression to find a SAML v1.x assertion element
     */
    private static final XPathExpression EXP_FIND_ASSERTION;

    /**
     * Compiled once per class load and shared by all instances through getAssertionFinder.
     */
    static
    {
        // Any failure here becomes a RuntimeException, which makes class initialization fail and
        // leaves the class unusable.
        try
        {
            XPath xp;

            xp = XPathFactory.newInstance().newXPath();
            // The namespace context binds the SAML 1 constant, and the prefix in the expression
            // comes from the same constant; the expression only matches if that prefix is bound
            // by this context.
            xp.setNamespaceContext(new NamespaceContextImpl(new Namespace[] {SAMLAssertionConstants.SAML_NS}));
            // With prefix p the template yields "descendant-or-self::p:Assertion", which matches
            // the node itself or any descendant named Assertion in that namespace.
            EXP_FIND_ASSERTION = xp.compile(MessageFormat.format(
                    XPATH_FIND_ASSERTION_TEMPLATE, SAMLAssertionConstants.SAML_NS.getPrefix().getValue(), "Assertion"));
        }
        catch(Throwable e)
        {
            throw new RuntimeException("Error initializing SAML2 assertion XPATH expression", e);
        }
    }




    /**
     * 
     * @param config
     *            data source configuration
     * @param service
     *            service which requires the information managed by the data
     *            source object to be created
     * @param secProps
     *            security properties to be used in object construction
     * 
     * @throws CoreException
     *             on error creating the module
     */
    public SAML1DataSource(
                CFGSAML1DataSource config,
                NIDPAuthenticationService service,
                Properties secProps)
            throws CoreException
    {
        // The protocol class lets the base class resolve the provider returned by getProvider.
        super(config, service, secProps, SAMLProtocol.class);
    }


    /**
    * Get an object which can be used to find an assertion in the response
    * document.
    * 
    * @return assertion finder object
    */
    @Override
    protected XPathExpression getAssertionFinder()
    {
        return EXP_FIND_ASSERTION;
    }


    /**
     * Get the assertion validator to use to validate an assertion.
    * 
     * @param assertion     assertion
     * @param meProv        MeProvider object
     * @param replayOnly    replay-only flag
     * 
     * @return assertion validator
     */
    @Override
    protected AssertionValidator<SAMLAssertion> getValidator(
            SAMLAssertion assertion,
            MeProvider meProv,
            boolean replayOnly)
    {
        // Replay-only mode asks the assertion for its reduced validator; meProv is not used in the
        // choice.
        return replayOnly ? assertion.getReplayOnlyValidator() : 
            assertion.getDefaultValidator();

    }


    /**
    * Get the QName associated with an assertion, where the assertion may be
     * contained in a token.
    * 
    * @return assertion QName
    */
   @Override
    protected QName getAssertionQName()
   {
       return ASSERTION_QNAME;
   }


   /**
    * Get a factory used to construct response instances.
    * 
    * @param  partnerId
    *             provider ID
    * 
    * @return response factory
    */
   @Override
   protected XMLBaseFactory<? extends SAMLPResponse> getResponseFactory(String partnerId)
   {
       SAMLProtocol    prov;
       
       prov = getProvider();
       // The provider's own SP and the request interface both come from the thread-local request
       // context, so this must run on a request thread.
       return SAMLPResponse.getFactory(
                prov.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface()),
                OSPRequestContext.getThreadLocal().getRequestInterface(),
                getService(), prov.getSecurityProperties());
   }


   /**
    * Validate a response document.
    * 
    * @param  assProv
    *             assertion provider
    *  @param response
    *             response object containing a token element
    * 
    * @return  {@code true} if the response is valid, else {@code false}
    */
   @Override
   protected boolean validateResponse(
           MeProvider assProv,
           SAMLPResponse response)
   {
       try
       {
           // Only CoreInvalidObjectException is turned into false; any other runtime failure from
           // validate propagates.
           response.validate();
           return true;
       }
       catch(CoreInvalidObjectException e)
       {
           // Logged through the service's logging before reporting failure, so the reason is kept
           // even though the caller only sees false.
           StackUtil.logThrowable("Forwarded SAML 1.x response is invalid", e, getService().getLogging());
           return false;
       }
    }


    /**
     * Get a factory used to construct assertion instances.
     * 
     * @return assertion factory
     */
    @Override
    protected XMLBaseFactory<? extends SAMLAssertion> getAssertionFactory()
    {
        SAMLProtocol    prov;
        
        prov = getProvider();
        // Unlike the response factory, no request interface is passed beyond the one used to pick
        // the SP.
        return SAMLAssertion.getFactory(
                prov.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface()),
                getService(), prov.getSecurityProperties());
    }


    /**
     * Construct an identity instance from an assertion instance.
     * 
     * @param token     security token element
     * @param assertion assertion instance
     * 
     * @return  principal identity instance
     */
    @Override
    protected NIDPIdentity constructIdentity(Element token, SAMLAssertion assertion)
    {
        // Built only from the token element; the parsed assertion argument is not used.
        return NIDPIdentity.getFactory().newInstance(token);
    }


    /**
     * Returns a unique identifier for the data source protocol (SAML1, OIDC,
     * OAUTH20, etc.).
     * 
     * @return protocol ID
     */
    @Override
    public String getProtocolId()
    {
        return SAMLProtocol.getProtocolId();
    }

    /**
     * Get a set of attributes from the data store.
     * 
     * @param context
     *            data source context
     * @param objId
     *            object id
     * @param names
     *            collection of attribute names
     * 
     * @return attributes data object instance
     * 
     * @throws CoreException
     *             on error fetching attributes
     */
    @Override
    protected DataObject getAttributesImpl(
                DataSourceContext context,
                ObjectIdentifier objId,
                Collection<? extends String> names)
            throws CoreException
    {
        // Only assertion-based identifiers are served; any other identifier type throws
        // UnsupportedOperationException.
        if (objId instanceof AssertionObjectIdentifier)
        {
            return getAttributesFromAssertion(context, objId, names);
        }
        else
        {
            // TODO implement
            throw new UnsupportedOperationException("Not yet implemented");
        }
    }
}
