package internal.osp.framework.system.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Root element for a system configuration validation request.
 */
public class SVRRequest
extends XMLBase
{
	/** Element name of configuration validation request. */
	private static final String ELEMENT_VALIDATION_REQUEST = "ValidationRequest";

	/** Configuration element instances. */
	private Collection<SVRConfiguration> cConfigurations = new ArrayList<SVRConfiguration>();
	/** Properties instances. */
	private Collection<SVRProperties> cProperties = new ArrayList<SVRProperties>();

	/** Factory instance that can instantiate elements of this type. */
	private static final XMLBaseFactory<SVRRequest> FACTORY = new XMLBaseFactoryImpl<SVRRequest>(
			CFGOConstants.CFGO_NS, ELEMENT_VALIDATION_REQUEST) {
		@Override
		public SVRRequest newInstance(Element element) {
			return new SVRRequest(element);
		}
	};

	/**
	 * Returns the factory instance that can instantiate elements of this type.
	 * 
	 * @return Factory instance that can instantiate elements of this type.
	 */
	public static XMLBaseFactory<SVRRequest> getFactory() {
		return FACTORY;
	}

	/** Constructor. */
	public SVRRequest(Collection<? extends SVRConfiguration> cConfigurations, Collection<? extends SVRProperties> cProperties) {
		// A null argument leaves that list empty instead of failing, although the setters
		// themselves document non-null input.
		super(ELEMENT_VALIDATION_REQUEST, CFGOConstants.CFGO_NS);

		if (null != cConfigurations) {
			setConfigurations(cConfigurations);
		}
		if (null != cProperties) {
			setProperties(cProperties);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param e
	 *            XML element.
	 */
	protected SVRRequest(Element e) {
		super(e);
		// Each factory collects only children with its own element name and namespace, so
		// Configuration and Properties children may appear in any order.
		setConfigurations(this.<SVRConfiguration>newCollection(e, SVRConfiguration.getFactory()));
		setProperties(this.<SVRProperties>newCollection(e, SVRProperties.getFactory()));
	}

	/**
	 * Returns the collection of configuration elements.
	 * 
	 * @return Collection of configuration elements. May be empty but never
	 *         null.
	 */
	public Collection<? extends SVRConfiguration> getConfigurations() {
		// Read-only view of the live list; later setter calls show through it.
		return Collections.unmodifiableCollection(cConfigurations);
	}

	/**
	 * Assigns the configurations to be submitted for validation.
	 * 
	 * @param cConfigurations
	 *            The configurations to be submitted for validation. May be
	 *            empty but not null.
	 */
	public void setConfigurations(Collection<? extends SVRConfiguration> cConfigurations) {
		// The caller's collection is only read from, never stored, so later changes to it do not
		// reach this request.
		CollectionUtil.copy(this.cConfigurations, cConfigurations);
	}

	/**
	 * Returns the collection of properties elements.
	 * 
	 * @return Collection of properties elements. May be empty but never null.
	 */
	public Collection<? extends SVRProperties> getProperties() {
		return Collections.unmodifiableCollection(cProperties);
	}

	/**
	 * Assigns the properties to be submitted for validation.
	 * 
	 * @param cProperties
	 *            The properties to be submitted for validation. May be empty
	 *            but not null.
	 */
	public void setProperties(Collection<? extends SVRProperties> cProperties) {
		CollectionUtil.copy(this.cProperties, cProperties);
	}

	/**
	 * Returns the properties with the specified id or null if such properties
	 * not exist in the current set.
	 * 
	 * @param strId
	 *            Identifier to locate.
	 * @return Properties with the specified id or null if such properties not
	 *         exist in the current set.
	 */
	public SVRProperties getProperties(String strId) {
		// Linear scan that returns the first match, so with duplicate ids only the first is found;
		// validate reports duplicates separately.
		if (null != strId) {
			for (SVRProperties sp : cProperties) {
				if (strId.equals(sp.getId())) {
					return sp;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element createElement(Document doc) {
		Element e = super.createElement(doc);
		// Configurations are always written before Properties, whatever order the source document
		// had.
		append(e, getConfigurations());
		append(e, getProperties());
		return e;
	}

	/** Validation definitions shared across instances. */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new ElementDefStaticChild[] {
			SVRProperties.ELEMENT_DEF_ZERO_OR_MORE,
			SVRConfiguration.ELEMENT_DEF_ZERO_OR_MORE});

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(
			Collection<ValidationItem> items) {
		Collection<ValidationItem> c = super.getValidationItems(items);
		if (null != c) {
			c.addAll(VALIDATION_DEFINITIONS);
		}
		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages vm) {

		// Closing the pushed context on exit keeps the messages below attributed to this request.
		try (ValidationMessages vmp = vm.pushContext(this)) {

			super.validate(vmp);

			validate(vmp, getConfigurations());
			validate(vmp, getProperties());

			{
				// Ensure all properties ids are unique.
				Set<String> set = new HashSet<String>();
				// Every ordered pair is compared, so the cost grows with the square of the count.
				// The set reports each duplicated id once: ids a, a, b give {a}. Properties
				// without an id are skipped, so any number of them may coexist.
				for (SVRProperties sp1 : cProperties) {
					String strId1 = sp1.getId();
					if (null != strId1) {
						for (SVRProperties sp2 : cProperties) {

							// Cannot compare this object to itself.
							if (sp1 == sp2) {
								continue;
							}

							if (strId1.equals(sp2.getId())) {
								set.add(strId1);
							}
						}
					}
				}
				if (0 != set.size()) {
					vmp.addError("Duplicate Properties ids not allowed. Offending ids: " + StringUtil.toSingleString(set));
				}
			}

			// Runs even when duplicates were found; a reference to a duplicated id counts as
			// resolved.
			for (SVRConfiguration sc : cConfigurations) {
				String strRefId = sc.getRefId();
				if ((null != strRefId) && (null == getProperties(strRefId))) {
					vmp.addError("Reference id '" + sc.getRefId() + "' not resolvable to a Properties element.");
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int nIndent) {
		sb = super.buildString(sb, nIndent);
		StringUtil.toString(sb, getConfigurations(), nIndent + 1);
		StringUtil.toString(sb, getProperties(), nIndent + 1);
		return sb;
	}
}
