/*
 * Small static helpers for web requests: form URL encoding and decoding, adding a query item to a
 * URL, parsing XML from a stream, escaping quote and angle characters in URLs, and rebuilding the
 * browser's request URL. The XML parser reports, under verbose logging, whether a failed document
 * is merely invalid or not well formed. The two certificate getters form a chain: servlet request
 * attributes first, then the container's external-resources support, and finally, in the
 * two-argument form, certificates carried in a named request header.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.TeeInputStream;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.PercentCodex;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlValidationException;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.logging.Level;

import org.w3c.dom.Document;

public class URLUtil
{

    /**
     * Character-reference replacements used by scrubURL; SQUOT is the hexadecimal numeric
     * reference for an apostrophe.
     */
    private static final String GT = "&gt;";
    private static final String LT = "&lt;";
    private static final String QUOT = "&quot;";
    private static final String SQUOT = "&#x27;";

    /**
     * Both attribute names are checked because a container stores the client chain under either
     * the javax or the jakarta prefix.
     */
    private static final String JAVAX_CERTIFICATES_ATTR = "javax.servlet.request.X509Certificate";
    private static final String JAKARTA_CERTIFICATES_ATTR = "jakarta.servlet.request.X509Certificate";

    /**
     * Form-style encoding, so spaces become '+': "a b&c" gives "a+b%26c". Every Java platform must
     * support UTF-8, so the catch only converts a checked exception that cannot occur.
     */
    public static String urlEncode(String value)
    {
        try
        {
            return URLEncoder.encode(value, StringUtil.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException ("Got UnsupportedEncodingException with UTF-8", e);
        }
    }

    /**
     * Inverse of urlEncode, so '+' becomes a space; malformed percent sequences make URLDecoder
     * throw IllegalArgumentException.
     */
    public static String urlDecode(String value)
    {
        try
        {
            return URLDecoder.decode(value, StringUtil.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("Got UnsupportedEncodingException with UTF-8", e);
        }
    }

    /**
     * Adds a new name/value property to a URL.
     *
     * @param  url    A URL string that may or may not already have a set of properties
     * @param  name   The name of the property to add
     * @param  value  The value of the property
     * @return the URL with the new property appended
     */
    public static String appendParmToURL(String url, String name, String value)
    {
        // A null URL or name returns the URL unchanged, so null in means null out.
        if (url == null || name == null)
        {
            return url;
        }

        String baseURL;

        // GenericURI parses the URL and rebuilds it in toString, so the result is the reassembled
        // URI rather than simple text concatenation.
        GenericURI uri = new GenericURI(url);
        uri.setQueryItem(name, new String[] {value});

        baseURL = uri.toString();

        return baseURL;
    }

    /**
     * Parses the stream as UTF-8 with a pooled parser and returns null for a null stream. bldr
     * must not be null, because it is queried before parsing starts.
     */
    public static Document getDocumentFromInputStream(InputStream in, boolean validating, LogMessageBuilder bldr, int indentLevels)
    throws XmlException
    {
        if (in == null)
            return null;

        MemoryOutputStream memOut = null;
        try
        {
            // The stream cannot be rewound, so under verbose logging every byte the parser reads
            // is copied into an in-memory buffer (starting at 2048 bytes) for a later re-parse.
            if (bldr.isLoggableVerbose())
            {
                memOut = new MemoryOutputStream(2048);
                in = new TeeInputStream(in, memOut);
            }

            // The reader fixes the charset to UTF-8, so the encoding named in an XML declaration
            // does not change how the bytes are decoded.
            return XMLParserPoolInstance.getPool().parse(new InputStreamReader(in, StringUtil.UTF_8), validating);
        }
        catch (XmlParseException e)
        {
            // Only when validating under verbose logging are the captured bytes re-parsed without
            // validation. If that also fails, that error propagates; if it succeeds, the document
            // is logged and an XmlValidationException separates invalid from malformed input. In
            // every other case the original exception is rethrown.
            if (validating && bldr.isLoggableVerbose())
            {
                Document doc;
                try
                {
                    InputStream logIn = new MemoryInputStream(memOut.toByteArray());
                    doc = XMLParserPoolInstance.getPool().parse(new InputStreamReader(logIn, StringUtil.UTF_8), false);
                }
                catch (XmlParseException e2)
                {
                    throw e2;
                }
                StringUtil.messageVerbose(bldr, "XML document failed validation but parsed successfully without validation", indentLevels);
                StringUtil.toStringVerbose(bldr, "Error", e.toString(), indentLevels + 1);
                XMLUtil.appendPrettyString(bldr, doc, indentLevels + 1, XMLDisplayFilterInstances.getInstance().getAllFilters());
                throw new XmlValidationException(new LoggableMessage("XML document from input stream failed validation but parsed successfully without validation", Level.WARNING), e);
            }
            throw e;
        }
    }

    /**
     * Utility method to scrub constructed  URLs for injection of malicious code.
     *
     * @param url The URL in question
     * @return the scrubbed URL
     */
    public static String scrubURL(String url)
    {
        // The builder is created lazily at the first character needing replacement. "a<b" creates
        // it at index 1 holding "a", appends "&lt;", then "b", giving "a&lt;b"; with no
        // replacements the original string object is returned.
        StringBuilder buffer = null;
        if (StringUtil.isDefined(url))
        {
            char ch;
            int len = url.length();
            String replacement;
            for (int i = 0; i < len; i++)
            {
                replacement = null;
                ch = url.charAt(i);
                switch (ch)
                {
                    // Only these four characters are replaced; every other character is copied as
                    // it is.
                    case '\'':
                        replacement = SQUOT;
                        break;
                    case '"':
                        replacement = QUOT;
                        break;
                    case '<':
                        replacement = LT;
                        break;
                    case '>':
                        replacement = GT;
                        break;
                    default:
                        break;
                }
                if (replacement != null)
                {
                    if (buffer == null)
                    {
                        // Doubling the length leaves room for several multi-character replacements
                        // before the builder must grow.
                        buffer = new StringBuilder(len * 2);
                        buffer.append(url, 0, i);
                    }
                    buffer.append(replacement);
                }
                else if (buffer != null)
                {
                    buffer.append(ch);
                }
            }
        }
        return (buffer != null) ? buffer.toString() : url;
    }

   /**
     * Given a HttpServletRequest reconstitute the URL that the user browser used to reach the server
     * This is not a simple task since any query parameters on the browser request have to be appended.
     *
     * @param req The client request
     * @return a URL used by the browser
     */
    public static String reconstructRequestUrl(HttpServletRequest req)
    {
        StringBuffer urlBfr = req.getRequestURL();
        if (req.getQueryString() != null)
        {
            urlBfr.append('?').append(req.getQueryString());
        }
        return urlBfr.toString();
    }

    /**
     * Looks up the javax attribute, then the jakarta one, and only if both are empty asks the
     * container's external-resources support. The OSP context must be an OSPServletContext for
     * that cast to succeed, and the result may still be null or empty.
     */
    public static X509Certificate[] getTLSClientCertificates(HttpServletRequest req)
    {
        X509Certificate[] certs;
        certs = (X509Certificate[]) req.getAttribute(JAVAX_CERTIFICATES_ATTR);
        if (ArrayUtil.isEmpty(certs))
        {
            certs = (X509Certificate[]) req.getAttribute(JAKARTA_CERTIFICATES_ATTR);
        }
        if (ArrayUtil.isEmpty(certs))
        {
            certs = ExternalResourcesSupportFactory.getInstance(((OSPServletContext) OSPContext.getOSPContext()).getServletContext()).getTLSClientCertificates(req);
        }
        return certs;
    }

    // Falls back on certificates encoded as PEM or DER in a request header
    public static X509Certificate[] getTLSClientCertificates(HttpServletRequest req, String headerName)
    throws CoreRequestException
    {
        X509Certificate[] certs = URLUtil.getTLSClientCertificates(req);
        // The header is consulted only when the attribute and container lookups found nothing and
        // a header name was given.
        if (ArrayUtil.isEmpty(certs) && StringUtil.isDefined(headerName))
        {
            Enumeration<String> headers = req.getHeaders(headerName);
            if (headers.hasMoreElements())
            {
                Collection<X509Certificate> extractedCerts = new ArrayList<>();
                while (headers.hasMoreElements())
                {
                    String certValue = headers.nextElement();
                    // Percent-decoding is applied only when the value contains '%', so a plain PEM
                    // or DER value passes through unchanged.
                    if (certValue.indexOf('%') >= 0)
                    {
                        certValue = PercentCodex.decode(certValue);
                    }
                    try
                    {
                        // One header value may yield several certificates, and every header
                        // occurrence is read in order. A single unreadable value aborts the whole
                        // lookup with an invalid-input request exception.
                        extractedCerts.addAll(CertificateUtil.fromDERorPEM(certValue));
                    }
                    catch (CertificateException e)
                    {
                        throw new CoreRequestException("Error reading PEM X.509 certificate from HTTP header '" + headerName + "' value.",
                                                       XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
                    }
                }
                // When the header is absent, certs keeps whatever the first lookup returned, which
                // may be null or empty.
                certs = extractedCerts.toArray(new X509Certificate[extractedCerts.size()]);
            }
        }
        return certs;
    }
}
