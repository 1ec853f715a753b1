/*
 * Serves a GET livenessCheck probe with no required authorization, which judges the JVM by its
 * free heap percentage against a configured threshold. When the livenessCheck configuration
 * section is missing or not enabled, the probe answers 404. Otherwise it answers 400 below the
 * threshold, 300 from the threshold to ten points above it, and a no-content response beyond that.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.RequestEndpointImpl;

/**
 * This class represents the logic that governs how to perform the liveness check
 */

public class SystemLivenessCheck extends RequestEndpointImpl {

    public static final String SYSTEM_LIVENESS_DESCRIPTION = "Check the health of the system based on memory usage.";

    private static final String LIVENESS_CHECK = "livenessCheck";

    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("livenessCheck")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                    .setEventName("LivenessCheck")
                    .setEventDescription(SYSTEM_LIVENESS_DESCRIPTION)
                    .setRequiredAuthorization(null)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {
        CFGOOSP config = OSPContext.getOSPContext().getConfig();

        // check if config includes livenessCheck
        if (config.getLivenessCheck() == null || config.getLivenessCheck().isEnabled() != true) {
            UIResponder.errorResponse(null, 404);
            return;
        }
        int livenessThreshold = config.getLivenessCheck().getThreshold();

        // get the free memory percentage:   free memory / total memory * 100
        float memStatus = (float) Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory() * 100;

        // Example with threshold 20: 15% free gives 400, anything from 20% to 30% inclusive gives
        // 300, and 30.5% gives no content.
        if (memStatus < livenessThreshold ) {
            UIResponder.errorResponse(null, 400);
        } else if (memStatus >= livenessThreshold && memStatus <= livenessThreshold + 10) {
            // the memory status is between the threshold and 10 percent beyond it
            UIResponder.errorResponse(null, 300);
        } else {
            UIResponder.noContentResponse();
        }
    }
}
