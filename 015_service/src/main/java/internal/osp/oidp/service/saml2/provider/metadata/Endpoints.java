package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Iterator;

public abstract class Endpoints<T extends Endpoint> implements HasValidation, HasBuildString, Iterable<T> {

    private final HasValidation m_owner;

    private final String description;

    /**
     * Requires: A non-null owner, a non-null description.
     *
     * @param owner       A non-null owner.
     * @param description A non-null description.
     */
    protected Endpoints(final HasValidation owner, final String description) {
        m_owner = owner;
        this.description = description;
    }//end constructor

    public String getDescription() {
        return description;
    }//end getDescription

    /**
     * @return The owner.
     */
    protected HasValidation getOwner() {
        return m_owner;
    }//end getOwner

    /**
     * @return True if this container is empty (no endpoints).
     */
    public abstract boolean isEmpty();

    /**
     * @return The number of endpoints in the container.
     */
    public abstract int size();

    /**
     * Requires: Possibly-null endpoints.
     *
     * @param endpoints Possibly-null endpoints to add.
     */
    public abstract void addAll(final Endpoints<? extends T> endpoints);

    /**
     * Requires: A non-null endpoint.
     *
     * @param endpoint A non-null endpoint.
     */
    public abstract void add(final T endpoint);

    @Override
    public abstract Iterator<T> iterator();

    @Override
    public String getValidationName() {
        // Validation messages for the container are named after its owner.
        return getOwner().getValidationName();
    }//end getValidationName

    /**
     * The container adds no items of its own and returns the collection it was given unchanged.
     */
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> retVal) {
        return retVal;
    }//end getValidationItems

    @Override
    public StringBuilder buildString(final StringBuilder result, final int indent) {
        // An empty container prints as a single "description: empty" line instead of a labelled
        // list.
        if (!isEmpty()) {
            StringUtil.label(result, getDescription() + " endpoints", indent);
            StringUtil.toString(result, (Iterable) this, indent + 1);
        } else {
            StringUtil.toString(result, getDescription(), "empty", indent);
        }//end if
        return result;
    }//end buildString

    public final String toString(final int indent) {
        return buildString(new StringBuilder(), indent).toString();
    }//end toString

    @Override
    public final String toString() {
        return toString(0);
    }//end toString

}//end class Endpoints
