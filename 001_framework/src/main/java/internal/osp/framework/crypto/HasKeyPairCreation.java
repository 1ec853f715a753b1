package internal.osp.framework.crypto;

public interface HasKeyPairCreation {
}
