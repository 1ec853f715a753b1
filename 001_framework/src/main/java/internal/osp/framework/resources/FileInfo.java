package internal.osp.framework.resources;

public class FileInfo {
}
