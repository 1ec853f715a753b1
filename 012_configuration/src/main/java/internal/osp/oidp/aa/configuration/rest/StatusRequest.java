package internal.osp.oidp.aa.configuration.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.common.net.content.ObjectReaderContent;

import java.io.IOException;

/**
 * A class for issuing HTTP Status REST API calls.
 * 
 */
public class StatusRequest extends AafRequestBase
{

    /**
     * The Status API path. Hardcoded.
     */
    private static final String STATUS_PATH = "api/v1/status";

    /**
     * public constructor that accepts the base URL.
     * 
     * @param baseUrl
     *            the base URL
     */
    public StatusRequest(String baseUrl)
    {
        super(baseUrl);
    }

    /**
     * Builds and issues the status request.
     * 
     * @return the Status parsed from the server's response.
     * @throws IOException
     *             If an IOException occurs while sending the request.
     * @throws HttpException
     *             If the HTTP request fails.
     * @throws NaafRestException
     *             If the server returns an error response.
     */
    public Status issueRequest() throws IOException, HttpException, NaafRestException
    {
        // The status path is appended to the base URL. Any path already in the base URL stays in
        // front of it.
        GenericURI uri = new GenericURI(getBaseUrl());
        uri.appendPath(STATUS_PATH);

        // The response body is read into a Status, and error responses are turned into
        // NaafRestException. The certificate subject check is skipped only when the base class is
        // set to ignore it.
        JsonRequest request = new JsonRequest(HttpUtil.HttpMethod.GET,
                uri.toString(), new ObjectReaderContent(Status.class),
                NaafRestException.getFactory(), getSslSocketFactory(),
                isIgnoreCertSubject() ? IGNORE_SUBJECT : null);
        // This must run before issue so that the shared request settings take effect.
        configureRequest(request);

        // The cast holds because the content reader was built for Status.class.
        return (Status) request.issue();
    }

}
