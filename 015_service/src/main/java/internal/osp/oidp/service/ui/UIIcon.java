/*
 * Builds one icon for a login page, either from a run of numbered end-user resource strings in the
 * current locale or from a plain image string. Its getters and setters expose the fields, and
 * toXml, toJson, getLoggableName and buildString each turn them into output. The XML and JSON
 * writers use the same attribute-name constants at the bottom of the class, in the same order. In
 * both of them and in buildString, the tag set is joined back into one comma-separated string.
 */
package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class UIIcon implements HasBuildString, HasLoggableName, HasToJson, HasToXmlStream
{
	////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////

	private static final String TAGS_SEPARATOR = ",";

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	private final String m_strIconImage;

	/**
	 * Tags are kept sorted and de-duplicated by StringUtil.CASE_IGNORE_COMPARATOR, so two tags the
	 * comparator treats as equal are stored once.
	 */
	private final Collection<String> m_tags = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);

	private String m_strIconUrl;
	/**
	 * The alt-text and title resource keys are kept next to their resolved texts, so that callers
	 * can look them up again through getAltTextResourceId and getTitleResourceId; the setters
	 * change only the texts.
	 */
	private final String m_altTextResId;
	private String m_strIconAltText;

	private final String m_titleResId;
	private String m_strIconTitle;

	private String m_strIconLinkTarget;

	private String m_strAuthorizationPolicyRefId;

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	public UIIcon(NIDPAuthenticationService service, HttpServletRequest request, int index) throws Exception
	{
		// > Icon Image
		ResDesc resDesc = service.getOIDPResourceManager().getEndUserResDesc();
		// The locale comes from the thread-local request context, so this constructor must run on
		// a thread that carries one.
		Locale locale = OSPRequestContext.getThreadLocal().getLocale();

		String resPrefix = resDesc.getTagPrefix() + ".";

		// build resource identifiers
		String resIdImage = resPrefix + (index + 0);
		// Each icon takes seven consecutive keys after the prefix. With prefix "p" and index 10
		// they are: image "p.10", url "p.11", title "p.12", alt text "p.13", target "p.14", tags
		// "p.15" and policy "p.16". Note that title is at +2 and alt text is at +3.
		String resIdUrl = resPrefix + (index + 1);
		String resIdAltText = resPrefix + (index + 3);
		String resIdTitle = resPrefix + (index + 2);
		String resIdTarget = resPrefix + (index + 4);
		String resIdTags = resPrefix + (index + 5);
		String resIdAuthPolicy = resPrefix + (index + 6);

		// check if resource exists.
		if (ResourceManager.getInstance().existsString(resDesc, resIdImage, locale, (String) null))
		{
			// The image is the only required key, and its absence ends construction with
			// InvalidParameterException.
			m_strIconImage = ResourceManager.getInstance().getString(resDesc, resIdImage, locale);
		}
		else
		{
			throw new InvalidParameterException("No custom login jsp icon defined at this resource key.");
		}

		// all others optional resources.
		if (ResourceManager.getInstance().existsString(resDesc, resIdUrl, locale, (String) null))
		{
			// Each optional field stays null when its key is missing for this locale.
			m_strIconUrl = ResourceManager.getInstance().getString(resDesc, resIdUrl, locale);
		}

		m_altTextResId = resIdAltText;
		if (ResourceManager.getInstance().existsString(resDesc, m_altTextResId, locale, (String) null))
		{
			m_strIconAltText = ResourceManager.getInstance().getString(resDesc, m_altTextResId, locale);
		}

		m_titleResId = resIdTitle;
		if (ResourceManager.getInstance().existsString(resDesc, m_titleResId, locale, (String) null))
		{
			m_strIconTitle = ResourceManager.getInstance().getString(resDesc, m_titleResId, locale);
		}

		if (ResourceManager.getInstance().existsString(resDesc, resIdTarget, locale, (String) null))
		{
			m_strIconLinkTarget = ResourceManager.getInstance().getString(resDesc, resIdTarget, locale);
		}

		if (ResourceManager.getInstance().existsString(resDesc, resIdTags, locale, (String) null))
		{
			// The tags resource is one string split on TAGS_SEPARATOR, then stored through
			// setTags.
			setIconTags(ResourceManager.getInstance().getString(resDesc, resIdTags, locale));
		}

		if (ResourceManager.getInstance().existsString(resDesc, resIdAuthPolicy, locale, (String) null))
		{
			m_strAuthorizationPolicyRefId = ResourceManager.getInstance().getString(resDesc, resIdAuthPolicy, locale);
		}
	}

	/**
	 * Builds an icon from an image string alone, which StringUtil.isDefined must accept; all other
	 * fields start null or empty.
	 */
	public UIIcon(String iconImage) throws Exception
	{
		m_strIconImage = iconImage;

		if (!StringUtil.isDefined(m_strIconImage))
		{
			throw new InvalidParameterException("A required string parameter is null or empty.");
		}
		
		// There are no resource keys here, so both getters for them return null for icons built
		// this way.
		m_altTextResId = null;
		m_titleResId = null;
	}

	////////////////////////////////////////////////////////////////////////////
	// Accessor methods
	////////////////////////////////////////////////////////////////////////////

	public String getIconUrl()
	{
		return m_strIconUrl;
	}

	public String getIconImage()
	{
		return m_strIconImage;
	}

	public String getAltTextResourceId()
	{
		return m_altTextResId;
	}

	public String getIconAltText()
	{
		return m_strIconAltText;
	}

	public void setIconAltText(String altText)
	{
		m_strIconAltText = altText;
	}

	public String getTitleResourceId()
	{
		return m_titleResId;
	}

	public String getIconTitle()
	{
		return m_strIconTitle;
	}

	public void setIconTitle(String title)
	{
		m_strIconTitle = title;
	}

	public String getIconLinkTarget()
	{
		return m_strIconLinkTarget;
	}

	public void setIconLinkTarget(String linkTarget)
	{
		m_strIconLinkTarget = linkTarget;
	}

	/**
	 * Splits a comma-separated string and replaces the whole tag set with the pieces.
	 */
	public void setIconTags(String tags)
	{
		setTags(StringUtil.fromSingleString(tags, TAGS_SEPARATOR));
	}

	/**
	 * Returns a read-only view of the live set, so later calls to setTags show through it.
	 */
	public Collection<? extends String> getTags()
	{
		return Collections.unmodifiableCollection(m_tags);
	}

	public void setTags(Collection<? extends String> tags)
	{
		// The old tags are always dropped first, so an empty input leaves the icon with no tags.
		m_tags.clear();
		if (!CollectionUtil.isEmpty(tags))
		{
			m_tags.addAll(tags);
		}
	}

	public String getAuthorizationPolicyRefId()
	{
		return m_strAuthorizationPolicyRefId;
	}

	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////

	public void toXml(XMLStreamWriter writer) throws XMLStreamException
	{
		// Writes a single UIIcon element in the null namespace, with each field as an attribute.
		XMLUtil.startElementNS(writer, Namespace.NULL, UIICON_ELEMENT);

		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_IMAGE_ATTRIBUTE, getIconImage());
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_URL_ATTRIBUTE, getIconUrl());
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_ALTTEXT_ATTRIBUTE, getIconAltText());
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_TITLE_ATTRIBUTE, getIconTitle());
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_LINKTARGET_ATTRIBUTE, getIconLinkTarget());
		// Tags go out in the set's comparator order; for example, {"b","A"} is written as "A,b".
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_TAGS_ATTRIBUTE, StringUtil.toSingleString(getTags(), TAGS_SEPARATOR));
		XMLUtil.setAttributeNS(writer, Namespace.NULL, UIICON_AUTHORIZATION_POLICY_ATTRIBUTE, getAuthorizationPolicyRefId());

		XMLUtil.endElementNS(writer); // <UIIcon/>
	}

	@Override
	public void toJson(JSONHandler handler) throws IOException
	{
		// Writes one JSON object with the same names and values as toXml's attributes.
		handler.startObject();

		{
			handler.name(UIICON_IMAGE_ATTRIBUTE).stringValue(getIconImage());
			handler.name(UIICON_URL_ATTRIBUTE).stringValue(getIconUrl());
			handler.name(UIICON_ALTTEXT_ATTRIBUTE).stringValue(getIconAltText());
			handler.name(UIICON_TITLE_ATTRIBUTE).stringValue(getIconTitle());
			handler.name(UIICON_LINKTARGET_ATTRIBUTE).stringValue(getIconLinkTarget());
			handler.name(UIICON_TAGS_ATTRIBUTE).stringValue(StringUtil.toSingleString(getTags(), TAGS_SEPARATOR));	
			handler.name(UIICON_AUTHORIZATION_POLICY_ATTRIBUTE).stringValue(getAuthorizationPolicyRefId());
		}

		handler.endObject();
	}

	////////////////////////////////////////////////////////////////////////////
	// HasLoggableName implementation
	////////////////////////////////////////////////////////////////////////////

	@Override
	public String getLoggableName()
	{
		// Joins the URL and the alt text. With url "u" and alt "a" the result is "u[alt=a]", and
		// with only alt "a" it is "a".
		StringBuilder result = new StringBuilder();

		boolean isFirstPartDefined = false;

		if (StringUtil.isDefined(getIconUrl()))
		{
			result.append(getIconUrl());
			isFirstPartDefined = true;
		}

		if (StringUtil.isDefined(getIconAltText()))
		{
			if (isFirstPartDefined)
			{
				result.append("[alt=");
			}
			result.append(getIconAltText());
			if (isFirstPartDefined)
			{
				result.append(']');
			}
		}

		if (result.length() == 0)
		{
			// When neither the URL nor the alt text is defined, the name comes from the image
			// through StringUtil.toStringEllipsis instead.
			StringUtil.toStringEllipsis(result, getIconImage());
		}

		return result.toString();
	}

	////////////////////////////////////////////////////////////////////////////
	// HasBuildString implementation
	////////////////////////////////////////////////////////////////////////////

	@Override
	public StringBuilder buildString(StringBuilder result, int indentDepth)
	{
		// Adds the class header at indentDepth and each field one level deeper, including the
		// resource identifiers left out of XML and JSON.
		StringUtil.toStringSimpleClass(result, this, indentDepth);
		StringUtil.toString(result, "Icon Image", getIconImage(), indentDepth + 1);
		StringUtil.toString(result, "Icon Url", getIconUrl(), indentDepth + 1);
		StringUtil.toString(result, "Alt text resource identifier", getAltTextResourceId(), indentDepth + 1);
		StringUtil.toString(result, "Icon Alt Text", getIconAltText(), indentDepth + 1);
		StringUtil.toString(result, "Title resource identifier", getTitleResourceId(), indentDepth + 1);
		StringUtil.toString(result, "Icon Title", getIconTitle(), indentDepth + 1);
		StringUtil.toString(result, "Icon Link Target", getIconLinkTarget(), indentDepth + 1);
		StringUtil.toString(result, "Icon Tags", StringUtil.toSingleString(getTags(), TAGS_SEPARATOR), indentDepth + 1);
		StringUtil.toString(result, "Auth Policy ref Id", getAuthorizationPolicyRefId(), indentDepth + 1);
		return result;
	}

	public final String toString(int indentDepth)
	{
		return buildString(new StringBuilder(), indentDepth).toString();
	}

	@Override
	public final String toString()
	{
		return toString(0);
	}

	////////////////////////////////////////////////////////////////////////////
	// Public Static constants
	////////////////////////////////////////////////////////////////////////////

	public static final String UIICON_ELEMENT = "UIIcon";

	public static final String UIICON_IMAGE_ATTRIBUTE = "image";
	public static final String UIICON_URL_ATTRIBUTE = "url";
	public static final String UIICON_ALTTEXT_ATTRIBUTE = "altText";
	public static final String UIICON_TITLE_ATTRIBUTE = "title";
	public static final String UIICON_LINKTARGET_ATTRIBUTE = "linkTarget";
	public static final String UIICON_TAGS_ATTRIBUTE = "tags";
	public static final String UIICON_AUTHORIZATION_POLICY_ATTRIBUTE = "apolicy";
}
