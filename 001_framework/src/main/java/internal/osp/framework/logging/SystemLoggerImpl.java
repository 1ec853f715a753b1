package internal.osp.framework.logging;

public class SystemLoggerImpl {
}
