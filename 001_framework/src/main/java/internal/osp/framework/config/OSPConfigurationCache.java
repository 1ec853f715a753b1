package internal.osp.framework.config;

public class OSPConfigurationCache {
}
