/*
 * Builds the logger driver factory for the syslog auditing driver. It passes the
 * ExecutableFactoryImpl base a collection whose one element is the CFGSysLogAuditor XML factory.
 */
package internal.osp.oidp.syslog.auditingdriver.configuration.factory;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;
import internal.osp.oidp.syslog.auditingdriver.configuration.schema.CFGSysLogAuditor;

import java.util.Collection;

public class SyslogDriverFactory extends ExecutableFactoryImpl<CFGOLogger> implements LoggerDriverFactory {
	/**
	 * Built once for the class and shared by every instance; another logger configuration type
	 * would need its factory added to this list.
	 */
	private static final Collection<? extends XMLBaseFactory<? extends CFGOLogger>> ITEM_FACTORIES = 
		CollectionUtil.finalCollection(
			CFGSysLogAuditor.getFactory()
		);

	
	public SyslogDriverFactory() {
		super(ITEM_FACTORIES);
	}
}
