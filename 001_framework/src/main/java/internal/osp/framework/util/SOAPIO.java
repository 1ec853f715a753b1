/*
 * Posts a SOAP body to a URL and returns the response body with its envelope removed. The public
 * overloads fill in defaults and funnel into the full doSOAPRequest. That method turns a BASIC
 * security policy into HTTP Basic credentials, has sendSOAPRequest build and issue the HTTP POST,
 * then checks the reply for a SOAP 1.1 or 1.2 fault and peels the envelope. The throwErrors flag
 * picks between throwing typed exceptions and returning null for an unparsable, faulted or
 * malformed reply. Transport failures are thrown either way.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreSOAPException;
import internal.atlaslite.jcce.exception.CoreSOAPFaultException;
import internal.atlaslite.jcce.exception.CoreSOAPResponseInvalidException;
import internal.atlaslite.jcce.exception.CoreSOAPResponseUnavailableException;
import internal.atlaslite.jcce.exception.CoreURLConnectionException;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.DocumentResponseReader;
import internal.atlaslite.jcce.net.soap.SOAPContentWriter;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.util.SOAPUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.authentication.SOAPSecurityPolicy;
import internal.osp.framework.configuration.SoapSecurityMethod;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class used to execute a SOAP request to a URL, as a client.
 */
public class SOAPIO
{
    /**
     * When this system property parses as true (case-insensitive), sendSOAPRequest logs the
     * exchange at FINER and FINEST.
     */
    public static final String PROP_DEBUG_SOAP = "internal.osp.framework.util.SOAPIO.debug";

    /**
     * Defaults to no extra headers, no hostname verifier, a validating parse and throwing on
     * errors.
     */
    public static Document doSOAPRequest(String url, Node soapElem, SOAPSecurityPolicy policy)
    throws CoreURLConnectionException, CoreSOAPException
    {
        return doSOAPRequest(url, soapElem, policy, Collections.<Map.Entry<String,String>>emptyList(), (HostnameVerifier)null, true, true);
    }

    /**
     * Same defaults as the three-argument form, except that the caller chooses whether the
     * response is validated.
     */
    public static Document doSOAPRequest(String url, Node soapElem, SOAPSecurityPolicy policy, boolean validating)
    throws CoreURLConnectionException, CoreSOAPException
    {
        return doSOAPRequest(url, soapElem, policy, Collections.<Map.Entry<String,String>>emptyList(), (HostnameVerifier)null, validating, true);
    }

    /**
     * Returns the peeled body document. Null is returned when the HTTP layer yields no document,
     * or when throwErrors is false and the reply was unparsable, carried a fault or lacked the
     * envelope elements.
     */
    public static Document doSOAPRequest(String url, Node soapElem, SOAPSecurityPolicy policy, Collection<? extends Map.Entry<String, String>> extraHeaders, HostnameVerifier hostnameVerifier, boolean validating, boolean throwErrors)
    throws CoreURLConnectionException, CoreSOAPException
    {
        Document doc = null;
        // Declared outside the try so the finally block can close it whatever path the request
        // takes.
        PasswordHolder password = null;
        try
        {
            HttpUtil.HttpAuthorization auth = null;
            // A null policy or any method other than BASIC sends no Authorization header.
            if (policy != null && policy.getSecurityMethod() == SoapSecurityMethod.BASIC)
            {
                String username = policy.getBasicSendUsername();
                try
                {
                    password = policy.getBasicSendPassword();
                }
                catch (CryptoException e)
                {
                    // The checked CryptoException is rethrown unchecked, so callers only ever see
                    // the declared SOAP and connection exceptions.
                    throw new IllegalStateException("Unexpected error obtaining password for SOAP basic auth", e);
                }
                // Credentials are attached only when both username and password are present;
                // otherwise the request still goes out, just without authorization.
                if (StringUtil.isDefined(username)
                && password != null && password.getPassword() != null)
                {
                    auth = HttpUtil.newBasicAuthorization(username, password);
                }
            }

            doc = sendSOAPRequest(url, soapElem, auth, extraHeaders, hostnameVerifier, validating, throwErrors);
        }
        catch (IOException | HttpException | CoreInitializationException e)
        {
            // A parse failure that arrives wrapped in a transport exception is reported as an
            // unavailable response rather than a connection error, and it honours throwErrors.
            if (e.getCause() instanceof XmlException)
            {
                if (throwErrors)
                {
                    throw new CoreSOAPResponseUnavailableException(Level.WARNING, (XmlException)e.getCause());
                }
                return null;
            }
            throw new CoreURLConnectionException(Level.SEVERE, url, HttpUtil.HttpMethod.POST, e);
        }
        finally
        {
            // The password holder is closed here whether the request succeeded or threw.
            if (password != null)
            {
                password.close();
            }
        }

        if (doc == null)
        {
            return null;
        }

        // The first fault element in the SOAP 1.1 namespace wins; the SOAP 1.2 namespace is
        // searched only if none is found.
        Element fault = XMLUtil.getFirstElementByTagNameNS(doc, SOAPUtil.QNAME_FAULT_11);
        if (fault == null)
        {
            fault = XMLUtil.getFirstElementByTagNameNS(doc, SOAPUtil.QNAME_FAULT_12);
        }

        if (fault != null)
        {
            if (throwErrors)
            {
                String faultstring = XMLUtil.getNS(fault, SOAPUtil.QNAME_FAULTSTRING);
                String faultcode = XMLUtil.getNS(fault, SOAPUtil.QNAME_FAULTCODE);
                String faultactor = XMLUtil.getNS(fault, SOAPUtil.QNAME_FAULTACTOR);
                throw new CoreSOAPFaultException(Level.SEVERE, faultcode, faultactor, faultstring);
            }
            return null;
        }

        // peel off the soap envelope
        try
        {
            // peelEnvelope works on doc itself, so the same Document object is returned after it.
            SOAPUtil.peelEnvelope(doc);
            return doc;
        }
        catch (XmlElementMissingException e)
        {
            if (throwErrors)
            {
                throw new CoreSOAPResponseInvalidException(Level.SEVERE, e);
            }
            return null;
        }
    }

    /**
     * Assembles the XML writer, response reader and optional debug logger, then issues a POST
     * through the OSP SSL socket factory and the given hostname verifier.
     */
    private static Document sendSOAPRequest(String url,
                                            Node soapElem,
                                            HttpUtil.HttpAuthorization auth,
                                            Collection<? extends Map.Entry<String, String>> extraHeaders,
                                            HostnameVerifier hostnameVerifier,
                                            boolean validating,
                                            boolean throwErrors)
    throws IOException, CoreInitializationException, HttpException
    {
        SOAPContentWriter writer = new SOAPContentWriter(soapElem);
        writer.setMediaType(MediaType.TEXT_XML);

        DocumentResponseReader reader = new DocumentResponseReader();
        reader.setValidating(validating);

        LogMessageBuilder bldr = LogMessageBuilder.NULL_INSTANCE;
        // With debug on, the current thread's tenant logger is used when a request context with a
        // tenant exists; otherwise output goes to a console logger.
        if (Boolean.parseBoolean(System.getProperty(PROP_DEBUG_SOAP)))
        {
            OSPRequestContext reqCtx = OSPRequestContext.getThreadLocal();
            if (reqCtx != null && reqCtx.tenantExists())
            {
                bldr = new LogMessageBuilder(Level.FINER, Level.FINEST, reqCtx.getTenant().getLogging());
            }
            else
            {
                bldr = new LogMessageBuilder(Level.FINER, Level.FINEST, new ConsoleCommonLogger(Level.FINER, true));
            }
        }

        try
        {
            // The label is logged at indent 0 and the request's own log lines at indent 1, so they
            // nest under it.
            StringUtil.labelTerse(bldr, "Send SOAP request", 0);
            HttpRequest request = new HttpRequest(HttpUtil.HttpMethod.POST, url, reader, writer, null, null, OSP_SSLSocketFactory.getInstance(), hostnameVerifier);
            request.setLogMessageBuilder(bldr);
            request.setLogIndentLevel(1);
            // Unauthenticated requests ask the server to close the connection after the response,
            // while authenticated ones leave connection reuse to HttpRequest.
            if (auth != null)
            {
                request.setAuthorization(auth);
            }
            else
            {
                request.addRequestHeader("Connection", "close");
            }
            if (!CollectionUtil.isEmpty(extraHeaders))
            {
                // Extra headers are added after authorization and Connection, in the collection's
                // iteration order.
                for (Map.Entry<String, String> extraHeader : extraHeaders)
                {
                    request.addRequestHeader(extraHeader.getKey(), extraHeader.getValue());
                }
            }
            // The cast relies on the DocumentResponseReader producing a DOM Document.
            return (Document)request.issue();
        }
        finally
        {
            // Closed in finally so the log builder is released even when issue throws.
            bldr.close();
        }
    }
}
