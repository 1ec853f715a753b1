package internal.osp.oidp.service.saml.core.pbind;

/**
 * SAML Binding
 * <br><br>
 * Marker interface for SAML bindings.
 */
public interface SAMLBinding
{
}
