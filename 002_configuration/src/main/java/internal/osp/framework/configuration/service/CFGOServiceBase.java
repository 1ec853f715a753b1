/*
 * Holds the settings shared by configured services: the enabled flag, a debug ternary, a cluster
 * upgrade flag, validation-error mitigation, a file location and an XML input source. Values come
 * from one of three constructors: defaults, a copy of another instance, or a DOM Element. The
 * Element constructor reads the same attribute names and defaults that createElement writes, so a
 * written element reads back to equal settings. The enabled flag lives in an XmlHasIsEnabledImpl
 * helper and mitigation in a TemplateBooleanValue, so reading, writing and printing them delegate
 * to those objects. Location and XML source are never read from or written to XML, and the copy
 * constructor does not copy them.
 */
package internal.osp.framework.configuration.service;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.w3c.ConfigHasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.io.File;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class CFGOServiceBase extends ConfigHasNamedValues implements CFGOService
	{
	/**
	 * One name is used by the Element constructor, the validation definitions and createElement,
	 * so the attribute stays consistent across reading, checking and writing.
	 */
	private static final String ATTR_CLUSTER_UPGRADE = "clusterUpgrade";

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	/**
	 * Never null, because setDebug maps null to UNDEFINED.
	 */
	private TernaryValue m_debug = TernaryValue.UNDEFINED;
	private File m_location;
	private boolean m_clusterUpgrade = false;
	private InputSource m_xmlSource;
	/**
	 * Keeps whether a value was set as well as the value itself, which
	 * isMitigateValidationErrorsSet reports.
	 */
	private final TemplateBooleanValue m_mitigateValidationErrors = new TemplateBooleanValue("mitigateValidationErrors", true);

	protected CFGOServiceBase(String id, String displayName, String localName, Namespace defaultNamespace)
		{
		super(id, displayName, localName, defaultNamespace);
		// New instances start with enabled passed as true.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
		}

	protected CFGOServiceBase(CFGOServiceBase source)
		{
		super(source);
		// The cast needs the source's helper to be a HasIsEnabledImpl.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) source.getIsEnabledImpl());
		setDebug(source.getDebug());
		setClusterUpgrade(source.isClusterUpgrade());
		// Copies into this instance's own value object rather than sharing the source's.
		getMitigateValidationErrorsValue().copy(source.getMitigateValidationErrorsValue());
		}

	protected CFGOServiceBase(Element source)
		{
		super(source);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, source);
		// A missing debug attribute gives UNDEFINED, and a missing clusterUpgrade attribute gives
		// false.
		setDebug(XMLUtil.getEnumAttributeNS(source, Namespace.NULL, "debug", TernaryValue.UNDEFINED));
		setClusterUpgrade(XMLUtil.getBooleanAttributeNS(source, Namespace.NULL, ATTR_CLUSTER_UPGRADE, false));
		// The value object reads its own attribute from the element.
		getMitigateValidationErrorsValue().set(source);
		}

	protected XmlHasIsEnabledImpl getIsEnabledImpl()
		{
		return m_isEnabledImpl;
		}

	protected TemplateBooleanValue getMitigateValidationErrorsValue()
		{
		return m_mitigateValidationErrors;
		}

	@Override
	public InputSource getXmlSource()
		{
		return m_xmlSource;
		}

	@Override
	public void setXmlSource(final InputSource xmlSource)
		{
		m_xmlSource = xmlSource;
		}

	public boolean getAutoAddNamespaceDeclaration()
		{
		return true;
		}

	public boolean isEnabled()
		{
		return getIsEnabledImpl().isEnabled();
		}

	@Override
	public void setEnabled(boolean enabled)
		{
		getIsEnabledImpl().setEnabled(enabled);
		}

	public TernaryValue getDebug()
		{
		return m_debug;
		}

	@Override
	public void setDebug(final TernaryValue debug)
		{
		// For example, setDebug(null) stores UNDEFINED, so getDebug never returns null.
		m_debug = (null != debug) ? debug : TernaryValue.UNDEFINED;
		}

	@Override
	public File getLocation()
		{
		return m_location;
		}

	@Override
	public void setLocation(File location)
		{
		m_location = location;
		}

	@Override
	public boolean isClusterUpgrade()
		{
		return m_clusterUpgrade;
		}

	public void setClusterUpgrade(boolean clusterUpgrade)
		{
		m_clusterUpgrade = clusterUpgrade;
		}

	public void setMitigateValidationErrors(boolean mitigateValidationErrors)
		{
		getMitigateValidationErrorsValue().set(mitigateValidationErrors);
		}

	@Override
	public boolean isMitigateValidationErrors()
		{
		return getMitigateValidationErrorsValue().get();
		}

	@Override
	public boolean isMitigateValidationErrorsSet()
		{
		return getMitigateValidationErrorsValue().isSet();
		}

	/**
	 * Declares the four attributes this class reads and writes. The debug and clusterUpgrade
	 * defaults match those used by the Element constructor.
	 */
	private final static Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[]{
		new AttrDefEnum("debug", TernaryValue.TRUE).defaultValue(TernaryValue.UNDEFINED),
		new AttrDefBoolean(ATTR_CLUSTER_UPGRADE).defaultValue(false),
		ATTR_DEF_MITIGATE_VALIDATION_ERRORS,
		ATTR_DEF_ENABLED_DEFAULT_TRUE});

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection)
		{
		// The base class may return null; in that case nothing is added and null is returned.
		collection = super.getValidationItems(collection);
		if(null != collection)
			collection.addAll(VALIDATION_DEFINITIONS);
		return collection;
		}

	@Override
	public Element createElement(Document document)
		{
		// The base element comes first, then the enabled, debug, clusterUpgrade and mitigation
		// attributes are added to it.
		Element root = super.createElement(document);
		getIsEnabledImpl().append(root);
		XMLUtil.setAttributeNS(root, Namespace.NULL, "debug", getDebug(), TernaryValue.UNDEFINED);
		XMLUtil.setAttributeNS(root, Namespace.NULL, ATTR_CLUSTER_UPGRADE, isClusterUpgrade(), false);
		getMitigateValidationErrorsValue().append(root);
		return root;
		}

	@Override
	public StringBuilder buildString(StringBuilder target, int tabLevel)
		{
		// Fields are printed one tab level deeper than the base class output, so they appear
		// nested under it.
		target = super.buildString(target, tabLevel);
		StringUtil.toString(target, getIsEnabledImpl(), tabLevel + 1);
		StringUtil.toString(target, "Debug", getDebug(), tabLevel + 1);
		StringUtil.toString(target, "Location", getLocation(), tabLevel + 1);
		StringUtil.toString(target, "Cluster upgrade", Boolean.valueOf(isClusterUpgrade()), Boolean.valueOf(false), tabLevel + 1);
		StringUtil.toString(target, "Mitigate validation errors", getMitigateValidationErrorsValue(), tabLevel + 1);
		return target;
		}
	}
