package internal.osp.common.xml.w3c;

public class LibraryKeyResolver {
}
