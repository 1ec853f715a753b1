package internal.osp.framework.crypto;

public class OSPKeyManager {
}
