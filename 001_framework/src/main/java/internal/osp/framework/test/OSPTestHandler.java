/*
 * Serves the test handler by asking one static handler map, built once from two test validators,
 * for an endpoint and wrapping it for request handling; it reports version 1 as the newest it
 * supports and falls back to XML as content type.
 */
package internal.osp.framework.test;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.handler.EndpointWrapper;
import internal.osp.framework.handler.HandlerMap;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;

/**
 * Test handler.
 */
public class OSPTestHandler extends OSPHandler {
	/** URL path token of the test handler. */
	public static final String URL_HANDLER_PATH_TOKEN = "_test_";

	/** Latest supported version. */
	private static final int MAX_VERSION = 1;

	/** Object used to retrieve the test endpoint. */
	private static final HandlerMap TEST_ENDPOINTS = new HandlerMap(
			new TestValidateOAuth2AccessToken(),
			new TestValidateOicIdToken());

	public OSPTestHandler() throws CoreRequestException {
	}

	@Override
	public int getMaxVersion() {
		return MAX_VERSION;
	}

	@Override
	protected HasRequestHandler resolveHandler() throws CoreRequestException {
		// A new wrapper is created on every call, while the map itself is shared by all handler
		// instances.
		return new EndpointWrapper(TEST_ENDPOINTS.getEndpoint());
	}

	@Override
	protected MediaType getDefaultContentType() {
		return MediaType.APPLICATION_XML;
	}

}
