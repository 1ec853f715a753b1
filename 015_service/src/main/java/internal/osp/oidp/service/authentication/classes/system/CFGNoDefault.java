/*
 * Describes the NoDefaultClass authentication class by an id and a display name only. It is always
 * enabled, returns no validation items or references, and writes no XML. Its id also serves as its
 * validation and loggable name.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The configuration for the {@link NoDefaultClass} authentication class.
 */
public class CFGNoDefault extends XMLBase implements CFGContractExecutable {

	/**
	 * The ID.
	 */
	private final String m_id;

	/**
	 * The display name.
	 */
	private final String m_displayName;

	/**
	 * Constructor for CFGNoDefault.
	 * 
	 * @param id
	 *            the id
	 * @param displayName
	 *            the display name
	 */
	public CFGNoDefault(final String id, final String displayName) {
		// The element name "NoDefault" and the CFGO namespace are passed to XMLBase.
		super("NoDefault", CFGOConstants.CFGO_NS);
		m_id = id;
		m_displayName = displayName;
	}

	@Override
	public String getJavaClass() {
		// The NoDefaultClass name is returned as the Java class for this configuration.
		return NoDefaultClass.class.getName();
	}

	@Override
	public boolean isEnabled() {
		// No setting exists to disable this configuration, so it always reports enabled.
		return true;
	}

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * An empty list is returned and addTo is left untouched, so callers collecting items get none
	 * from here.
	 */
	public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> addTo) {
		return Collections.emptyList();
	}

	/**
	 * The id and display name are accepted as given, so no validation messages are ever added.
	 */
	@Override
	public void validate(final ValidationMessages validationMessages) {
	}

	@Override
	public String getValidationName() {
		return getId();
	}

	@Override
	public StringBuilder buildString(final StringBuilder sb, int nestLevel) {
		// The string form is built by StringUtil's simple-class helper for this object.
		StringUtil.toStringSimpleClass(sb, this, nestLevel);
		return sb;
	}

	@Override
	public Element append(Node parent) {
		// Nothing is appended to parent and null is returned, so this configuration produces no
		// XML element.
		return null;
	}

	@Override
	public String getLoggableName() {
		return getId();
	}

	@Override
	public Collection<? extends CFGOReference> getReferences() {
		return Collections.emptyList();
	}
	
	@Override
	public Collection<? extends CFGOReference> getReferences(final ReferenceType referenceType) {
		// No references exist for any reference type.
		return Collections.emptyList();
	}
}
