package internal.osp.oidp.service.source.reflect;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

/**
 * Interface specifying that an {@link IAuthenticationSource} has formed an extended form of the
 * {@link ObjectIdentifier} which is usable by its {@link DataSource} implementation.
 */
public interface HasObjectIdentifierTransformation {
   /**
    * Applies any necessary transformations to the passed {@link NIDPPrincipal}'s
    * {@link ObjectIdentifier} in order to use the {@link DataSource} returned from this
    * {@link IAuthenticationSource} implementation.
    *
    * @param objectIdentifier
    * @param principal {@link NIDPPrincipal} The Overall principal in which to be used.
    * @return {@link ObjectIdentifier}
    */
   public ObjectIdentifier transformObjectIdentifier(ObjectIdentifier objectIdentifier, NIDPPrincipal principal);
}
