package internal.osp.framework.resources;

public interface PluginResourceFactory {
}
