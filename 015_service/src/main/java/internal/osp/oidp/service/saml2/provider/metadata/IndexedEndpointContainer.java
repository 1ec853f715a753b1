package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents IndexedEndpoint objects; these are SAML endpoints where
 * a pool of available endpoints can be used to fulfill the request.
 * IndexedEndpoint objects are indexed by numeric ID and grouped by binding.
 *
 */    
public class IndexedEndpointContainer extends Endpoints<IndexedEndpoint>
{
    /**
    * Container for endpoints, keyed by binding.
    */
    private final Map<String, List<IndexedEndpoint >> byBinding = new HashMap<String, List<IndexedEndpoint >>();

    /**
    * Container for endpoints, keyed by index.
    */
    private final Map<Integer, IndexedEndpoint> byIndex = new HashMap<Integer, IndexedEndpoint>();

    /**
     * Constructs an empty container.
     * @param owner owner
     * @param description container description
     */
    public IndexedEndpointContainer(HasValidation owner, String description)
    {
        super(owner, description);
    }

    @Override
    public boolean isEmpty()
    {
        // Emptiness and size come from the by-index map, so endpoints shadowed by a repeated index
        // are not counted.
        return byIndex.isEmpty();
    }

    public int size()
    {
        return byIndex.size();
    }

    /**
     * Replaces the contents of the container.
     * @param candidates candidate entries to populate the container with 
     */
    public void addAll(Endpoints< ? extends IndexedEndpoint> candidates)
    {
        // Both maps are cleared first, so passing null or an empty source empties the container.
        byBinding.clear();
        byIndex.clear();

        if (candidates != null)
        {
            //add each candidate to container
            for (IndexedEndpoint candidate : candidates)
            {
                add(candidate);
            }
        }
    }

    /**
     * @param candidate the candidate endpoint to add to the container
     */
    public void add(IndexedEndpoint candidate)
    {
        if (candidate == null)
        {
            return;
        }

        List<IndexedEndpoint> bindingList = byBinding.get(candidate.getBinding());
        if (bindingList == null)
        {
            bindingList = new ArrayList<IndexedEndpoint>();
            byBinding.put(candidate.getBinding(),bindingList);
        }

        bindingList.add(candidate);
        // A repeated index replaces the earlier entry here, but the earlier one stays in its
        // binding list, so the two maps can then disagree on size and content.
        byIndex.put(candidate.getIndex(), candidate);
    }

    /**
     * @param index index value
     * @return the endpoint with index matching the given value, null if none exists
     */
    public IndexedEndpoint get(int index)
    {
        return byIndex.get(index);
    }

    /**
     * @param binding the binding parameter for the endpoint
     * @param index the position within the endpoints of the given binding
     * @return the endpoint at that position for the given binding, null if none exists
     */
    public IndexedEndpoint get(String binding, int index)
    {
        List<? extends IndexedEndpoint> endpoints = byBinding.get(binding);
        // The index here is the position within this binding's list, in insertion order, not the
        // endpoint's own numeric index; out-of-range or negative positions give null.
        return (endpoints == null || index < 0 || index >= endpoints.size()) ? null : endpoints.get(index);
    }

    /**
     * @param index index value
     * @return the value of the endpoint removed, null if not found
     */
    public IndexedEndpoint remove(int index)
    {
        // Removal is driven by index; the binding list is then searched by identity so an equal
        // but distinct endpoint under the same binding is kept.
        IndexedEndpoint candidate = byIndex.remove(index);

        if (candidate != null)
        {
            List<? extends IndexedEndpoint> endpoints = byBinding.get(candidate.getBinding());
            if (endpoints != null)
            {
                for (Iterator<? extends IndexedEndpoint> itr = endpoints.iterator(); itr.hasNext();)
                {
                    if (itr.next() == candidate)
                    {
                        itr.remove();
                        break;
                    }
                }

                // Empty binding lists are dropped so a later get by binding returns null rather
                // than finding an empty list.
                if (endpoints.isEmpty())
                {
                    byBinding.remove(candidate.getBinding());
                }
            }
        }

        return candidate;
    }

    public Iterator<IndexedEndpoint> iterator()
    {
        // Iteration follows the by-index map, so order is that of the hash map, not insertion
        // order, and callers cannot remove through the iterator.
        return Collections.unmodifiableCollection(byIndex.values()).iterator();
    }

    public void validate(ValidationMessages messages)
    {
        // Each endpoint reports its messages inside the owner's context, which is closed when the
        // loop ends, even on an exception.
        try (ValidationMessages innerMessages = messages.pushContext(getOwner()))
        {
            for (IndexedEndpoint endpoint : this)
            {
                endpoint.validate(innerMessages);
            }
        }
    }

    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        if (CollectionUtil.isEmpty(byIndex))
        {
            StringUtil.toString(sb, getDescription(), "empty", indent);
        }
        else
        {
            StringUtil.label(sb, getDescription() + " endpoints", indent);

            for (Map.Entry<Integer, IndexedEndpoint> entry : byIndex.entrySet())
            {
                StringUtil.toString(sb, entry.getValue(), indent + 1);
            }
        }

        return sb;
    }
}
