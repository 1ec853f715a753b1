package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;

public class EndpointContainer extends Endpoints<Endpoint> {

    /**
     * Endpoints are grouped by binding. The initial capacity is sized for about three bindings.
     */
    private final Map<String, Collection<Endpoint>> m_endpoints = new HashMap<>(CollectionUtil.getHashInitialCapacity(3));
    /**
     * This count is kept by hand and has to move with every add and every remove. size() relies on
     * it rather than counting the groups.
     */
    private int m_endpointCount;

    /**
     * Requires: A non-null owner, a non-null description.
     *
     * @param owner       A non-null owner.
     * @param description A non-null description.
     */
    public EndpointContainer(final HasValidation owner, final String description) {
        super(owner, description);
    }//end constructor

    @Override
    public boolean isEmpty() {
        return m_endpoints.isEmpty();
    }//end isEmpty

    @Override
    public int size() {
        return m_endpointCount;
    }//end size

    @Override
    public void addAll(final Endpoints<? extends Endpoint> endpoints) {
        if (endpoints != null) {
            for (final Endpoint endpoint : endpoints) {
                add(endpoint);
            }//end for
        }//end if
    }//end addAll

    @Override
    public void add(final Endpoint endpoint) {
        if (endpoint == null) {
            return;
        }//end if

        // A null binding is a valid key in the HashMap, so endpoints without a binding are grouped
        // together.
        Collection<Endpoint> bindingEndpoints = m_endpoints.get(endpoint.getBinding());

        if (bindingEndpoints == null) {
            bindingEndpoints = new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(2));
            m_endpoints.put(endpoint.getBinding(), bindingEndpoints);
        }//end if

        // Because each group is a set, a duplicate endpoint (one that is equal by binding and
        // locations) is not stored again and is not counted.
        if (bindingEndpoints.add(endpoint)) {
            m_endpointCount++;
        }//end if
    }//end add

    /**
     * Requires: A non-null binding.
     *
     * @param binding A non-null binding.
     * @return The endpoints with the binding, or null if none.
     */
    public Collection<? extends Endpoint> get(final String binding) {
        // The returned collection is the live internal set, so adding to it directly would leave
        // the count stale.
        return m_endpoints.get(binding);
    }//end get

    /**
     * Requires: A non-null binding.
     *
     * @param binding A non-null binding.
     * @return The removed endpoints with the binding, or null if none.
     */
    public Collection<? extends Endpoint> remove(final String binding) {
        final Collection<Endpoint> removed = m_endpoints.remove(binding);

        if (removed != null) {
            // Removing a binding takes away its whole group. For example, if there are 5 endpoints
            // and 2 of them use the removed binding, the count drops to 3.
            m_endpointCount -= removed.size();
        }//end if
        return removed;
    }//end remove

    @Override
    public Iterator<Endpoint> iterator() {
        return new Iterator<Endpoint>() {
            /*
             * First-level iteration through the endpoints grouped by binding.
             */
            private final Iterator<Collection<Endpoint>> m_byBinding = m_endpoints.values().iterator();

            /**
             * Iteration through the current binding's endpoints, or null if none is loaded.
             */
            private Iterator<Endpoint> m_bindingEndpoints = null;

            // Groups are never empty, because one is created only when an endpoint is added, so
            // loading a single group always finds an element.
            @Override
            public boolean hasNext() {
                //Load the group.
                if (m_bindingEndpoints == null && m_byBinding.hasNext()) {
                    m_bindingEndpoints = m_byBinding.next().iterator();
                }//end if
                return m_bindingEndpoints != null && m_bindingEndpoints.hasNext();
            }//end hasNext

            @Override
            public Endpoint next() {
                if (hasNext()) {
                    final Endpoint retVal = m_bindingEndpoints.next();

                    // The group iterator is dropped once it runs out, so the next hasNext call
                    // moves on to the next binding.
                    if (!m_bindingEndpoints.hasNext()) {
                        m_bindingEndpoints = null;
                    }//end if
                    return retVal;
                }//end if
                throw new NoSuchElementException();
            }//end next
        };
    }//end iterator


    /**
     * @param messages A non-null messages.
     */
    public void validate(final ValidationMessages messages) {
        try (final ValidationMessages pushedMessages = messages.pushContext(getOwner())) {
            for (Endpoint endpoint : this) {
                endpoint.validate(pushedMessages);
            }//end for
        }//end try
    }//end validate


}//end class EndpointContainer
