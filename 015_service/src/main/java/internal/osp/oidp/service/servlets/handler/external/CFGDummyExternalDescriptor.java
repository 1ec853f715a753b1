/*
 * Supplies a fixed CFGProtocol configuration for the "external" protocol, with no XML content of
 * its own behind it. Every getter returns a constant: enabled, id and type "external", no auth
 * cards, interface or storage references, a zero token lifetime, and no referrer-policy header.
 * Setters and add or remove calls change nothing, and validation reports nothing. getJavaClass
 * names DummyExternalDescriptor, which takes this object as its configuration.
 */
package internal.osp.oidp.service.servlets.handler.external;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CFGDummyExternalDescriptor 
	extends XMLBase
	implements CFGProtocol
{
	public CFGDummyExternalDescriptor()
	{
		super("DummyExternalDescriptor", CFGOConstants.CFGO_NS);
	}
	
	@Override
	public String getJavaClass()
	{
		// The canonical class name points the protocol built from this configuration at
		// DummyExternalDescriptor.
		return DummyExternalDescriptor.class.getCanonicalName();
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public String getId()
	{
		// Matches the id returned by DummyExternalDescriptor and the path command that
		// ExternalHandler uses.
		return "external";
	}

	@Override
	public String getDisplayName()
	{
		return "Dummy protocol configuration for external handler";
	}

	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		return items;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		// Nothing to validate
	}

	@Override
	public String getValidationName()
	{
		return getDisplayName();
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int nIndent)
	{
		StringUtil.toStringSimpleClass(sb, this, nIndent);
		return sb;
	}

	@Override
	public Element append(Node node)
	{
		// Writes nothing to the given node and returns null, so this configuration has no XML
		// form.
		return null;
	}

	@Override
	public String getLoggableName()
	{
		return getDisplayName();
	}

	public void validate(ReferenceResolver rr, ValidationMessages messages)
	{
	}

	public Iterable<? extends CFGAuthCard> getAllAuthCards()
	{
		return Collections.emptyList();
	}

	@Override
	public String getType()
	{
		return "external";
	}

	public String getInterfaceRefId()
	{
		return null;
	}

	/**
	 * Every setter here discards its argument, so later reads still return null or empty
	 * collections.
	 */
	public void setInterfaceRefId(String sRefId)
	{
	}

	public Collection<? extends String> getInterfaceRefIds()
	{
		return Collections.emptyList();
	}

	public void setInterfaceRefIds(Collection<? extends String> ids)
	{
	}

	@Override
	public String getPersistentStorageRefId()
	{
		return null;
	}

	public void setPersistentStorageRefId(String sRefId)
	{
	}

	@Override
	public int getSingleUseTokenMaxLifetime()
	{
		// The lifetime is always zero, whatever else is configured.
		return 0;
	}

	@Override
	public boolean isValidateMessagesSchema()
	{
		return false;
	}

	@Override
	public boolean isReferrerPolicySet()
	{
		return false;
	}

	@Override
	public ReferrerPolicy getReferrerPolicy()
	{
		// NO_HEADER agrees with isReferrerPolicySet returning false.
		return ReferrerPolicy.NO_HEADER;
	}

	public Collection<? extends CFGOReference> getInterfaceReferences()
	{
		return Collections.emptyList();
	}

	@Override
	public CFGOReference getInterfaceReference(String id)
	{
		// Returns null for every id, including ids that were passed to addInterfaceReference.
		return null;
	}

	public void setInterfaceReferences(Collection<? extends CFGOReference> refs)
	{
	}

	public void addInterfaceReference(CFGOReference reference)
	{
	}

	public boolean removeInterfaceReference(String refId)
	{
		// Both removal overloads report false because nothing is ever stored.
		return false;
	}

	public boolean removeInterfaceReference(CFGOReference ref)
	{
		return false;
	}


}
