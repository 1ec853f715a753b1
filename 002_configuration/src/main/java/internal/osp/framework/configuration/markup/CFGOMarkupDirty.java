package internal.osp.framework.configuration.markup;

import internal.atlaslite.jcce.markup.MarkupItem;

/**
 * This markup indicates that the associated configuration or subtree contains changes that should be updated
 * in lieu of the data associated with this markup prior to processing items in a hierarchy.
 */
public class CFGOMarkupDirty
    extends    MarkupItem
{
    /** The version id associated with this class. */
    public  static final long   serialVersionUID             = 11122008001L;

    /** The markup item identification string. */
    public  static final String CONFIGURATION_MARKUP_DIRTY   = "CFGOMkpDirty";

/**
 * Creates a new instance of dirty markup data.
 */
    public CFGOMarkupDirty()
    {
        // The identification string is passed to the base class so the markup item can be
        // recognised by name.
        super(CONFIGURATION_MARKUP_DIRTY);

    } // End constructor.

    /**
     * Returning true limits a container to one dirty marker, so marking an already dirty
     * configuration again does not add a second item.
     */
    public boolean singleObjectPerContainer()
    {
        return true;
    }

} // End class CFGOMarkupDirty.
