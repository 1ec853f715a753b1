package internal.osp.oidp.service.policy;

import internal.osp.oidp.service.principal.NIDPPrincipal;

/**
 * Provides the effective principal.
 */
public interface HasEffectivePrincipal {
   
   /**
    * Returns the effective principal.
    */
   public abstract NIDPPrincipal getEffectivePrincipal();
}
