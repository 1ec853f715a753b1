package internal.osp.framework.image;

public class OSPImagePool {
}
