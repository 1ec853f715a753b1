package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import java.util.Collection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * The authentication cards of the configuration.
 */
public interface CFGAuthCards
{
    StringBuilder buildString(StringBuilder builder, int indent);

    /**
     * Retrieves every card, enabled or not.
     */
    Iterable<? extends CFGAuthCard> getAllAuthCards();

    void validate(ValidationMessages messages);

    String getValidationName();

    /**
     * The resolver gives this overload a way to check references to other configuration objects;
     * the single-argument validate has none.
     */
    void validate(ReferenceResolver resolver, ValidationMessages messages);

    Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items);

    Element append(Node parent);

    /**
     * getAllAuthCards is the one documented to include disabled cards; use it where every card
     * must be seen.
     */
    Collection<? extends CFGAuthCard> getAuthCards();

    void setAuthCards(Collection<? extends CFGAuthCard> authCards);

    /**
     * Retrieves the card with the given ID; <code>null</code> if none.
     */
    CFGAuthCard getAuthCard(String id);

    void addAuthCard(CFGAuthCard authCard);

    CFGAuthCard removeAuthCard(String id);

    CFGAuthCard removeAuthCard(CFGAuthCard authCard);

    /**
     * Replaces the card with the same ID.
     *
     * @return the card replaced; <code>null</code> if none
     */
    CFGAuthCard replaceAuthCard(CFGAuthCard authCard);

    boolean isEmpty();

    int size();
}
