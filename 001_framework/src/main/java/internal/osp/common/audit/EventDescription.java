package internal.osp.common.audit;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

/**
 * Describes an auditable event: its taxonomy, its name and its
 * (human-readable) description.
 */
public interface EventDescription {
    /**
     * Returns the XDAS taxonomy of the event.
     *
     * @return taxonomy
     */
    XdasTaxonomy getTaxonomy();

    /**
     * Returns the event name.
     *
     * @return event name
     */
    String getEventName();

    /**
     * Returns the event description.
     *
     * @return event description
     */
    String getEventDescription();
}
