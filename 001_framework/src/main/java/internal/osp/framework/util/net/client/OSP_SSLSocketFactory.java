package internal.osp.framework.util.net.client;

public class OSP_SSLSocketFactory {
}
