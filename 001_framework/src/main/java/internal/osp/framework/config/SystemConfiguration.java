package internal.osp.framework.config;

public class SystemConfiguration {
}
