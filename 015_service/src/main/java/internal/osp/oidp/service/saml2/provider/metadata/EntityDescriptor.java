/*
 * Models a SAML 2 metadata EntityDescriptor, which can be built in code from an entity ID plus
 * role descriptors, or parsed from a DOM element through the factory from getFactory. When
 * parsing, the entityID attribute becomes the provider ID, and child elements are turned into an
 * organization, an IDP role, an SP role and an attribute-authority role; the IDP and SP factories
 * receive that provider ID. The static getDescriptor/getDescriptorFromMetadata path fetches
 * metadata bytes, parses them, and accepts either a lone EntityDescriptor root or an
 * EntitiesDescriptor collection. It then picks one entity with a DescriptorFilter, validates it
 * and records the raw bytes on it and its IDP and SP roles. validate and createElement both walk
 * the attribute-authority, IDP, SP, organization and contact children.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidObjectException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.OctetStringResponseReader;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class EntityDescriptor extends SignableDescriptor
{

    /**
     * Default filter applied when an EntitiesDescriptor root is parsed and the caller gave no
     * filter. It returns the first entity in the collection's iteration order, so for entities A
     * then B it yields A.
     */
    public static final DescriptorFilter SELECT_FIRST=new DescriptorFilter() {

        public EntityDescriptor select(Collection<? extends EntityDescriptor> list)
        {
             return CollectionUtil.getFirst(list);
        }
    };

    /**
     * Each call builds a new factory for elements named "EntityDescriptor". Its newInstance runs
     * the private element constructor with the factory's own service and security properties,
     * which is how nested parsing reaches that constructor.
     */
    public static XMLBaseFactory<EntityDescriptor> getFactory(NIDPAuthenticationService service,
                                                              Properties properties)
    {
        return new SAML2MDBaseFactory<EntityDescriptor>("EntityDescriptor",
                                                        service,properties) {
            public EntityDescriptor newInstance(Element element) {
                return new EntityDescriptor(element,getService(),getSecurityProperties());
            }
        };
    }

    private static final String ATTR_ENTITY_ID="entityID";

    /**
     * Read and written only through getDescriptors, setDescriptors and buildString; parsing does
     * not fill it and createElement does not write it.
     */
    private final Collection<Entity> m_descriptors=new ArrayList<Entity>();
    private String m_entityID;
    private AffiliationDescriptor m_affiliation;
    private SAML2Organization m_organization;
    private SAML2ContactPerson m_contactPerson;
    private IDPSSODescriptor m_idpDescriptor;
    private SPSSODescriptor m_spDescriptor;
    private AttributeAuthorityDescriptor m_attrDescriptor;

    /**
     * Affiliation form: the owner goes to a new AffiliationDescriptor and no IDP, SP or attribute
     * role is set, so getRoleDescriptors returns an empty list until roles are set.
     */
    public EntityDescriptor(String entityID,
                            String owner,
                            NIDPAuthenticationService service,
                            Properties properties) throws Exception
    {
        super("EntityDescriptor",service,properties);
        setAffiliation(new AffiliationDescriptor(owner,service,properties));
        setEntityID(entityID);
    }

    public EntityDescriptor(String entityID,
                            IDPSSODescriptor idpsso,
                            SPSSODescriptor spsso,
                            NIDPAuthenticationService service,
                            Properties properties)
    {
        super("EntityDescriptor",service,properties);
        setEntityID(entityID);
        setIDPDescriptor(idpsso);
        setSPDescriptor(spsso);
    }

    /**
     * Parsing constructor reached only through the factory. It fills the provider ID from
     * entityID, while m_entityID stays unset.
     */
    private EntityDescriptor(Element element,
                             NIDPAuthenticationService service,
                             Properties properties)
    {
        super(element,service,properties);
        setProviderID(XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_ENTITY_ID));
        setOrganization(newInstance(element,SAML2Organization.getFactory()));
        // Runs after setProviderID on purpose: the IDP and SP factories capture getProviderID() at
        // creation, so moving this above the earlier line would give the roles a different ID.
        setIDPDescriptor(newInstance(element,IDPSSODescriptor.
            getFactory(this.getProviderID(),getService(),getSecurityProperties())));
        setSPDescriptor(newInstance(element,SPSSODescriptor.
            getFactory(this.getProviderID(),getService(),getSecurityProperties())));
        setAttributeDescriptor(newInstance(element,AttributeAuthorityDescriptor.
            getFactory(getService(),getSecurityProperties())));
    }

    protected String getEntityID(){ return m_entityID; }

    protected void setEntityID(String entityID){ m_entityID=entityID; }

    /**
     * Returns a read-only view over the live list, so later setDescriptors calls show through it
     * but callers cannot change it.
     */
    public Collection<? extends Entity> getDescriptors(){ return Collections.unmodifiableCollection(m_descriptors); }

    public void setDescriptors(Collection<? extends Entity> entities)
    {
        CollectionUtil.copy(m_descriptors,entities);
    }

    protected AffiliationDescriptor getAffiliation(){ return m_affiliation; }

    protected void setAffiliation(AffiliationDescriptor descriptor){ m_affiliation=descriptor; }

    public void setOrganization(SAML2Organization value){ m_organization=value; }

    public void setContactPerson(SAML2ContactPerson value){ m_contactPerson=value; }

    public SAML2Organization getOrganization(){ return m_organization; }

    /**
     * Builds a fresh list on each call, sized for the three known roles, in IDP, SP,
     * attribute-authority order, with absent (null) roles left out. Changes to the returned list
     * do not reach this object.
     */
    public Iterable<? extends RoleDescriptor> getRoleDescriptors()
    {
        Collection<RoleDescriptor> descriptors=new ArrayList<RoleDescriptor>(3);

        //NOTE: Only publish known/understood roles (see the constructor).
        if (getIDPDescriptor()!=null) descriptors.add(getIDPDescriptor());
        if (getSPDescriptor()!=null) descriptors.add(getSPDescriptor());
        if (getAttributeDescriptor()!=null) descriptors.add(getAttributeDescriptor());
        return descriptors;
    }

    public SPSSODescriptor getSPDescriptor() { return m_spDescriptor; }

    public IDPSSODescriptor getIDPDescriptor(){ return m_idpDescriptor; }

    public AttributeAuthorityDescriptor getAttributeDescriptor(){ return m_attrDescriptor; }   

    public SAML2ContactPerson getContactPerson(){ return m_contactPerson; }

    protected void setIDPDescriptor(IDPSSODescriptor descriptor)
    {
        m_idpDescriptor=descriptor;
    }

    protected void setSPDescriptor(SPSSODescriptor descriptor)
    {
        m_spDescriptor=descriptor;
    }

    public void setAttributeDescriptor(AttributeAuthorityDescriptor descriptor){ m_attrDescriptor=descriptor; }

    protected String getEntityIDAttributeName() { return ATTR_ENTITY_ID; }

    public void validate(ValidationMessages messages)
    {
        // Pushing this object as context ties nested messages to it, and try-with-resources closes
        // that context even when a child check throws.
        try (ValidationMessages nestedMessages=messages.pushContext(this)) {
           super.validate(nestedMessages);
           validate(nestedMessages,getAttributeDescriptor());
           validate(nestedMessages,getSPDescriptor());
           validate(nestedMessages,getIDPDescriptor());
           validate(nestedMessages,getOrganization());
           validate(nestedMessages,getContactPerson());
        }
    }

    /**
     * Child order here is attribute authority, IDP, SP, organization, contact, which differs from
     * the order getRoleDescriptors returns.
     */
    public Element createElement(Document document)
    {
        Element element=super.createElement(document);
        XMLUtil.declareNamespace(element,getNamespace());
        XMLUtil.setAttributeNS(element,Namespace.NULL,getEntityIDAttributeName(),getProviderID());
        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_ENTITY_ID,getEntityID());

        append(element,getAttributeDescriptor());
        append(element,getIDPDescriptor());
        append(element,getSPDescriptor());
        append(element,getOrganization());
        append(element,getContactPerson());

        return element;
    }

    /**
     * Fetches the URL with an HTTP GET, reading the body as raw bytes over the OSP SSL socket
     * factory. I/O and HTTP failures are wrapped with the URL in the message, and the bytes are
     * then parsed without schema validation.
     */
    public static EntityDescriptor getDescriptor(String url,
                                                 NIDPAuthenticationService service,
                                                 Properties properties,
                                                 DescriptorFilter filter) throws CoreInitializationException
    {
        byte[] metadata=null;

        try {
            HttpRequest<byte[]> request=new HttpRequest<byte[]>(HttpUtil.HttpMethod.GET,url,
                                                                (ResponseReader)new OctetStringResponseReader(),
                                                                OSP_SSLSocketFactory.getInstance());
            metadata=request.issue();
        } catch (IOException | HttpException ex) { throw new CoreInitializationException("Error reading metadata from \""+url+"\"",ex); }

        return getDescriptorFromMetadata(service,metadata,false,properties,filter);
    }

    /**
     * Parses from an in-memory stream through the shared parser pool; the stream is closed by
     * try-with-resources. Parse, invalid-object and I/O errors are rewrapped as "Error loading
     * provider metadata".
     */
    public static EntityDescriptor getDescriptorFromMetadata(NIDPAuthenticationService service,
                                                             byte[] metadata,
                                                             boolean validating,
                                                             Properties properties,
                                                             DescriptorFilter filter) throws CoreInitializationException
    {
        try (InputStream input=new MemoryInputStream(metadata)){
            EntityDescriptor descriptor=getDescriptor(XMLParserPoolInstance.getPool().parse(input,validating),
                                                      service,properties,filter);
            // A null result means the root matched neither factory, the collection was empty, or
            // the filter returned null. This exception is not in the catch list, so it propagates
            // with its own message.
            if (descriptor==null)
                throw new CoreInitializationException("Failed to load descriptor from metadata.");
            // Raw bytes are stored on the entity and on its IDP and SP roles, but not on the
            // attribute-authority role.
            descriptor.setSourceMetadata(metadata);
            if (descriptor.getIDPDescriptor()!=null)
                descriptor.getIDPDescriptor().setSourceMetadata(metadata);
            if (descriptor.getSPDescriptor()!=null)
                descriptor.getSPDescriptor().setSourceMetadata(metadata);
            return descriptor;
        } catch (XmlParseException | CoreInvalidObjectException | IOException e){
            throw new CoreInitializationException("Error loading provider metadata",e);
        }
    }

    /**
     * Returns null for a null document or for a root that is neither an EntityDescriptor nor an
     * EntitiesDescriptor. Whatever entity is chosen is validated before it is returned.
     */
    private static EntityDescriptor getDescriptor(Document document,
                                                  NIDPAuthenticationService service,
                                                  Properties properties,
                                                  DescriptorFilter filter) throws CoreInvalidObjectException
    {
        EntityDescriptor entityDescriptor = null;

        if (document != null) {
            Element element = document.getDocumentElement();

            XMLBaseFactory<EntityDescriptor> factory = getFactory(service,properties);
            if (factory.matches(element)) {
                entityDescriptor = factory.newInstance(element);
                // A lone entity still passes through a supplied filter, wrapped as a one-element
                // set, so the filter can reject it by returning null.
                if (filter!=null) entityDescriptor = filter.select(Collections.singleton(entityDescriptor));
            }
            else {
                XMLBaseFactory<SAML2EntitiesDescriptor> collection = SAML2EntitiesDescriptor.getFactory(service,properties);
                if (collection.matches(element)) {
                    SAML2EntitiesDescriptor entitiesDescriptor = collection.newInstance(element);
                    Collection<? extends EntityDescriptor> descriptors=entitiesDescriptor.getDescriptors();

                    // An empty collection skips the filter entirely and leaves the result null.
                    // Replacing a null filter with SELECT_FIRST only changes the local parameter.
                    if (!descriptors.isEmpty()) {
                        if (filter==null) filter=SELECT_FIRST;
                        entityDescriptor = filter.select(descriptors);
                    }
                }
            }
            // Only the selected entity is validated; entities the filter did not pick are never
            // checked.
            if (entityDescriptor != null) entityDescriptor.validate();
        }

        return entityDescriptor;
    }

    public boolean getAutoAddNamespaceDeclaration(){ return true; }

    /**
     * Nested descriptors are printed only by class name, two levels deeper, under a "Descriptors"
     * label that is omitted when the list is empty. Organization and contact use the abbreviated
     * form.
     */
    public StringBuilder buildString(StringBuilder builder,int tabs)
    {
        StringBuilder sb=super.buildString(builder,tabs);
        StringUtil.toString(sb,"Entity identifier",getEntityID(),tabs+1);
        if (!CollectionUtil.isEmpty(getDescriptors())) {
            StringUtil.label(sb,"Descriptors",tabs+1);
            for (Entity entity : getDescriptors())
                StringUtil.message(sb,entity.getClass().getName(),tabs+2);
        }
        StringUtil.toString(sb,getAffiliation(),tabs+1);
        StringUtil.toStringAbbreviated(sb,"Organization",getOrganization(),tabs+1);
        StringUtil.toStringAbbreviated(sb,"Contact",getContactPerson(),tabs+1);
        StringUtil.toString(sb,getIDPDescriptor(),tabs+1);
        StringUtil.toString(sb,getSPDescriptor(),tabs+1);
        StringUtil.toString(sb,getAttributeDescriptor(),tabs+1);

        return sb;
    }

    //// Inner classes.

    public interface DescriptorFilter
    {
        /**
         * Receives a one-element set for a lone EntityDescriptor root or the whole list for an
         * EntitiesDescriptor root. Returning null makes getDescriptorFromMetadata throw.
         */
        EntityDescriptor select(Collection<? extends EntityDescriptor> list);
    }
}
