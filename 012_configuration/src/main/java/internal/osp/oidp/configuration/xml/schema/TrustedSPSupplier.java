package internal.osp.oidp.configuration.xml.schema;

import java.util.Collection;

import java.util.Collection;

/**
 * Supplies the trusted service providers and their templates.
 */
public interface TrustedSPSupplier<AS extends CFGAccessSettings<AS, ATS>, S extends CFGTrustedSP<AS, ATS>, T extends CFGTrustedSPTemplate<AS, ATS>, ATS extends CFGAttributeBase<ATS>>
{
    Collection<? extends S> getTrustedSPs();

    Collection<? extends T> getTrustedSPTemplates();

    /**
     * Retrieves the template with the given ID; <code>null</code> if none.
     */
    default T getTrustedSPTemplate(String id)
    {
        for (T template : getTrustedSPTemplates())
        {
            // A null id matches nothing, so the result is then null. Ids compare with case, and
            // the first template with a matching id wins.
            if (null != id && id.equals(template.getId()))
            {
                return template;
            }
        }
        return null;
    }

    /**
     * Creates a copy of a trusted service provider.
     */
    S duplicate(S trustedSP);
}
