/*
 * Models a SAML metadata AffiliationDescriptor on top of SAML2Descriptor. It holds an owner ID, a
 * members collection and a key descriptor collection, and the two collections are exposed only as
 * read-only views. New descriptors are built from an owner ID and tagged with TAG_NAME. The
 * private constructor hands an existing DOM element to the base class. buildString extends the
 * base debug text with the owner and the two collection sizes.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * <element name="AffiliationDescriptor" type="md:AffiliationDescriptorType"/>
 * <complexType name="AffiliationDescriptorType">
 *    <sequence>
 *       <element ref="md:Extensions" minOccurs="0"/>
 *       <element ref="md:AffiliateMember" maxOccurs="unbounded"/>
 *       <element ref="md:KeyDescriptor" minOccurs="0" maxOccurs="unbounded"/>
 *    </sequence>
 *    <attribute name="affiliationOwnerID" type="md:entityIDType"
 *       use="required"/>
 *    <attribute name="validUntil" type="xs:dateTime" use="optional"/>
 *    <attribute name="cacheDuration" type="xs:duration" use="optional"/>
 *    <attribute name="ID" type="xs:ID" use="optional"/>
 *    <attribute ref="ds:Signature" minOccurs="0"/>
 * </complexType>
 */
public final class AffiliationDescriptor extends SAML2Descriptor
{
    /**
     * Element name handed to the base class when a new descriptor is built.
     */
    private static final String TAG_NAME = "AffiliationDescriptor";



    /* **************************************************************** */
    /* Constructor
    /* **************************************************************** */
    public AffiliationDescriptor(
        String affiliationOwnerID,
        NIDPAuthenticationService authService,
        Properties secinfo)
        throws Exception
    {
        // The base class must be constructed first, so the owner can only be recorded after this
        // call.
        super(TAG_NAME, authService, secinfo);
        // The owner maps to the required affiliationOwnerID attribute in the schema above. No null
        // or empty check is done.
        setOwner(affiliationOwnerID);
    }

    /**
     * Builds from an existing DOM element, leaving parsing of that element to SAML2Descriptor.
     */
    private AffiliationDescriptor(
        Element eltRoot,
        NIDPAuthenticationService authService,
        java.util.Properties secinfo)
        throws Exception
    {
        super(eltRoot, authService, secinfo);
    }



    /* **************************************************************** */
    /* Protected
    /* **************************************************************** */
    // Required Attributes
    protected String         getOwner()           { return m_owner; }
    /**
     * Stores the given owner ID as is.
     */
    protected void           setOwner(String s)   { this.m_owner = s; }
    private String m_owner;

    // Required OneOrMore
    protected Collection<?> getMembers()         { return Collections.unmodifiableCollection(m_members); }
    protected void        setMembers(Collection<?> members){ }
    private final Collection<?> m_members =
                                new ArrayList<>();

    /**
     * Callers get a read-only view, so changes can only go through this class.
     */
    protected Collection<?> getKeyDescriptors()
    {
        return Collections.unmodifiableCollection(
            m_keyDescriptors);
    }

    protected void setKeyDescriptors(
        Collection<?> keyDescriptors)
    {
    }

    private final Collection<?> m_keyDescriptors =
                                new ArrayList<>();


    @Override
    public StringBuilder buildString(StringBuilder sb, int level)
    {
        // The base text is written first. This class's entries follow one indent level deeper.
        StringBuilder s = super.buildString(sb, level);
        StringUtil.toString(s, "Owner", getOwner(), level + 1);
        // Only the sizes of the two collections are written, not their contents.
        StringUtil.toString(s, "Members count", getMembers().size(), level + 1);
        StringUtil.toString(s, "Key descriptor count", getKeyDescriptors().size(), level + 1);
        // Returns the builder returned by the base call, so calls can be chained.
        return s;
    }
}
