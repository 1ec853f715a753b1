package internal.osp.oidp.configuration.xml.schema;

import java.util.Collection;

import java.util.Collection;

/**
 * Supplies the trusted service providers and their templates.
 */
public interface TrustedSPSupplier<AS extends CFGAccessSettings<AS, ATS>, S extends CFGTrustedSP<AS, ATS>, T extends CFGTrustedSPTemplate<AS, ATS>, ATS extends CFGAttributeBase<ATS>>
{
    Collection<? extends S> getTrustedSPs();

    /**
     * Retrieves the template with the given ID; <code>null</code> if none.
     */
    T getTrustedSPTemplate(String id);

    /**
     * Creates a copy of a trusted service provider.
     */
    S duplicate(S trustedSP);
}
