package internal.osp.common.xml.w3c;

public abstract class XMLSignable {
}
