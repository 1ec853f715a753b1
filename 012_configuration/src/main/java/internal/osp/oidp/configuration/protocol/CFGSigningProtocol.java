package internal.osp.oidp.configuration.protocol;

/**
 * Configuration of a protocol that signs its messages and references its HTTP interfaces with
 * decorators (such as "tls_client_auth").
 */
public interface CFGSigningProtocol
        extends CFGProtocol
{
}
