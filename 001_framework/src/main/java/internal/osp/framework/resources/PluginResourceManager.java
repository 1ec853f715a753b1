package internal.osp.framework.resources;

public class PluginResourceManager {
}
