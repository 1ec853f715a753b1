// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ConfigAuditDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.delivery.HasDeliveryConfiguration;

/**
 * The configuration of an auditing driver; it says how audit records are delivered.
 */
public interface ConfigAuditDriver extends ConfigDriver, HasDeliveryConfiguration
{
}
