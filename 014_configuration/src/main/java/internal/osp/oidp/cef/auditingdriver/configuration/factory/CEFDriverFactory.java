/*
 * Registers the CEF auditor logger element with the XML factory base by handing it a fixed
 * one-entry collection of item factories, so parsing that element yields a CFGCEFAuditor.
 */
package internal.osp.oidp.cef.auditingdriver.configuration.factory;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;
import internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor;

import java.util.Collection;

public class CEFDriverFactory extends ExecutableFactoryImpl<CFGOLogger> implements LoggerDriverFactory {
    /**
     * Holds only CFGCEFAuditor's factory; a logger element this class parses must have a factory
     * listed here.
     */
    private static final Collection<? extends XMLBaseFactory<? extends CFGOLogger>> ITEM_FACTORIES = CollectionUtil.finalCollection(new XMLBaseFactory[]{CFGCEFAuditor.getFactory()});

    public CEFDriverFactory() {
        // The raw cast is needed because the wildcard element type does not match the super
        // constructor's parameter type.
        super((Collection) ITEM_FACTORIES);
    }
}
