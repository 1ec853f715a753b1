/*
 * Presents a SPNEGO authentication configuration as a name/password configuration. Identity,
 * enablement, display name, validation, string building, XML append and redirect settings are
 * forwarded to the wrapped CFGSpnegoAuthentication. Password-form settings are fixed: both length
 * limits are 512, the continue button is on, and hints and password caching are off. The show/hide
 * settings return shared default constants. The display-link members always report an empty list
 * and ignore every change. The class is package-private and needs a delegate at construction.
 */
package internal.osp.oidp.service.authentication.classes.spnego;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.auth.CFGDuplicateResolution;
import internal.osp.oidp.configuration.auth.NamePasswordAuthentication;
import internal.osp.oidp.configuration.auth.spnego.CFGSpnegoAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.configuration.xml.schema.HasDisplayLinks;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DefaultAuthenticationConfig
extends		XMLBase
implements	NamePasswordAuthentication,
			CFGContractExecutable,
			HasDisplayLinks
{
	/**
	 * Assigned once and never null-checked, so each forwarding method needs a non-null delegate.
	 */
	private final CFGSpnegoAuthentication m_delegate;

	DefaultAuthenticationConfig(CFGSpnegoAuthentication delegate)
	{
		// The element name and namespace go to XMLBase. Append below still writes the delegate's
		// element, not one under this name.
		super("DefaultAuthenticationConfig", CFGOConstants.CFGO_NS);
		m_delegate = delegate;
	}

	protected CFGSpnegoAuthentication getDelegate()
	{
		return m_delegate;
	}

	@Override
	public String getId()
	{
		return getDelegate().getId();
	}

	@Override
	public int getMaxPrincipalNameLen()
	{
		// The raw and effective limits are the same constant, so no configured value can change
		// either one.
		return 512;
	}

	@Override
	public int getEffectiveMaxPrincipalNameLen()
	{
		return 512;
	}

	@Override
	public boolean isUseContinueButton()
	{
		return true;
	}

	@Override
	public boolean isUseHints()
	{
		return false;
	}

	@Override
	public CFGDuplicateResolution getDuplicateResolution()
	{
		// Returns null instead of a resolution object, so callers of this interface method must
		// accept null.
		return null;
	}

	@Override
	public String getCaptchaConfigRefId()
	{
		// No captcha configuration is referenced, so null is returned.
		return null;
	}

	public int getMaxPasswordLen()
	{
		// The password limits match the principal name limit of 512.
		return 512;
	}

	public int getEffectiveMaxPasswordLen()
	{
		return 512;
	}

	public TernaryValue getAllowShowHide()
	{
		// Returns the shared default constant instead of a configured choice.
		return ALLOW_SHOW_HIDE_DEFAULT;
	}

	public AuthFactorVisibility getShowHideInitialState()
	{
		return SHOW_HIDE_INITIAL_STATE_DEFAULT;
	}

	@Override
	public boolean isCachePassword()
	{
		return false;
	}

	@Override
	public String getJavaClass()
	{
		return getDelegate().getJavaClass();
	}

	@Override
	public boolean isEnabled()
	{
		return getDelegate().isEnabled();
	}

	@Override
	public String getDisplayName()
	{
		return getDelegate().getDisplayName();
	}

	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		// Validation and the validation name come from the SPNEGO configuration, so its messages
		// describe that object.
		return getDelegate().getValidationItems(items);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		getDelegate().validate(messages);
	}

	@Override
	public String getValidationName()
	{
		return getDelegate().getValidationName();
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel)
	{
		return getDelegate().buildString(builder, indentLevel); 
	}

	@Override
	public Element append(Node parent)
	{
		// The serialized output is the delegate's own XML, appended under the given parent.
		return getDelegate().append(parent);
	}

	@Override
	public String getLoggableName()
	{
		return getDelegate().getLoggableName();
	}

	public String getRedirectPage()
	{
		return getDelegate().getRedirectPage();
	}

	public int getRedirectDelay()
	{
		return getDelegate().getRedirectDelay();
	}

	public String getFallbackContractId()
	{
		return getDelegate().getFallbackContractId();
	}

	public boolean isEnforceHttps()
	{
		return getDelegate().isEnforceHttps();
	}

	public Collection<? extends CFGDisplayLinkBase> getDisplayLinks()
	{
		// Collections.emptyList is immutable, so callers cannot add links through the returned
		// collection.
		return Collections.emptyList();
	}

	public void setDisplayLinks(Collection<? extends CFGDisplayLinkBase> displayLinks)
	{
		// Setting and adding links do nothing. The remove and replace methods below return null,
		// as when no link matched.
		return;
	}

	public void addDisplayLink(CFGDisplayLinkBase displayLink)
	{
		return;
	}

	public CFGDisplayLinkBase removeDisplayLink(String linkId)
	{
		return null;
	}

	public CFGDisplayLinkBase removeDisplayLink(CFGDisplayLinkBase displayLink)
	{
		return null;
	}

	public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase displayLink)
	{
		return null;
	}

	public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase oldDisplayLinkId, CFGDisplayLinkBase newDisplayLink)
	{
		return null;
	}
}
