package internal.osp.framework.util.net.client;

import internal.osp.framework.OSPContext;

/**
 * The timeout of the sockets that the framework's socket factories create: the TCP request
 * timeout of the system configuration.
 */
public final class SocketTimeout {

    private SocketTimeout() {
    }

    /**
     * @return timeout in milliseconds; 0 for none
     */
    public static int getTimeout() {
        // Not stored in this class; each call asks OSPContext again.
        return OSPContext.getTCPTimeoutREQUESTMillis();
    }
}
