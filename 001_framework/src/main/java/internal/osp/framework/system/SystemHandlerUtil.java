package internal.osp.framework.system;

public final class SystemHandlerUtil {
}
