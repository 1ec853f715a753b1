package internal.osp.framework.health;

public class OSPHealthCheckPolicies {
}
