package internal.osp.common.imagepool;

public class ImagePool {
}
