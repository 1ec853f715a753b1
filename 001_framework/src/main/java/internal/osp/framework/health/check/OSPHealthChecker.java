package internal.osp.framework.health.check;

public class OSPHealthChecker {
}
