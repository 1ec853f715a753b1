package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.delivery.DeliveryConfiguration;
import internal.atlaslite.jcce.delivery.ElementFactory;
import internal.atlaslite.jcce.delivery.HasDeliveryConfiguration;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.DestinationFileHelper;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.osp.framework.configuration.schema.base.CFGODelivery;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Audit driver configuration: adds a destination file helper and a delivery child to the base
 * logger, always with logging type AUDIT.
 */
public abstract class CFGOBaseAuditDriver extends CFGOBaseLogger implements HasDeliveryConfiguration
{
	private final DestinationFileHelper m_destinationFileHelper;
	private final CFGODelivery m_delivery;

	protected CFGOBaseAuditDriver(String id, String validationNameQualifier, String localName)
	{
		// Without an explicit level the driver defaults to WARNING.
		this(id, validationNameQualifier, Level.WARNING, localName);
	}

	protected CFGOBaseAuditDriver(String id, String validationNameQualifier, Level level, String localName)
	{
		super(id, validationNameQualifier, ConfigLogging.LoggingType.AUDIT, level, localName);

		m_delivery = new CFGODelivery(this);
		m_destinationFileHelper = new DestinationFileHelper();
	}

	protected CFGOBaseAuditDriver(CFGOBaseAuditDriver srcObject)
	{
		super(srcObject);

		// Copy constructor: the delivery is rebuilt with this object as owner, so the copy does
		// not share the source's delivery instance.
		m_delivery = new CFGODelivery(this, srcObject.getDelivery());
		m_destinationFileHelper = new DestinationFileHelper(srcObject.getDestinationFileHelper());
	}

	protected CFGOBaseAuditDriver(Element element)
	{
		this(element, Level.WARNING);
	}

	protected CFGOBaseAuditDriver(Element element, Level defaultLevel)
	{
		super(element, ConfigLogging.LoggingType.AUDIT, defaultLevel);

		// The delivery child is optional (zero or one in the validation items); without one the
		// defaults apply.
		CFGODelivery delivery = newInstance(element, CFGODelivery.getFactory(this));
		m_delivery = (delivery != null) ? delivery : new CFGODelivery(this);
		m_destinationFileHelper = new DestinationFileHelper(element);
	}

	protected DestinationFileHelper getDestinationFileHelper()
	{
		return m_destinationFileHelper;
	}

	public <T> DeliveryConfiguration getDeliveryConfiguration(ElementFactory<T> factory)
	{
		return getDelivery().getDeliveryConfiguration(factory);
	}

	public CFGODelivery getDelivery()
	{
		return m_delivery;
	}

	public abstract boolean isFileDestination();

	public abstract String getDefaultFilename();

	public String getDestinationFileName()
	{
		return getDestinationFileHelper().getDestinationFileName();
	}

	public void setDestinationFileName(String s)
	{
		getDestinationFileHelper().setDestinationFileName(s);
	}

	public String getDestinationFilePath()
	{
		return getDestinationFileHelper().getDestinationFilePath();
	}

	public void setDestinationFilePath(String s)
	{
		getDestinationFileHelper().setDestinationFilePath(s);
	}

	/**
	 * Resolves the output file. Name wins over path; a path naming a directory gets the default
	 * file name appended; with neither, the default name is used. Missing directories are created,
	 * and failure to create them throws.
	 */
	public File getDestinationFile(File defaultPathDir) throws CoreInitializationException
	{
		File retVal = null;
		String fileNameValue = getDestinationFileName();
		// 1. Get the destination file name or path/file to create a file. If the filename and path is specified,
		// use that. Otherwise, use the default name.
		if (!StringUtil.isDefined(fileNameValue))
		{
			fileNameValue = getDestinationFilePath();
			if (StringUtil.isDefined(fileNameValue))
			{

				File fileCheck = new File(fileNameValue);
				if (fileCheck.isDirectory())
				{
					// Example: path "logs" that exists as a directory becomes "logs/<default
					// filename>".
					fileNameValue = new File(fileCheck, this.getDefaultFilename()).getPath();
				}
			}
		}

		if (!StringUtil.isDefined(fileNameValue))
		{
			fileNameValue = this.getDefaultFilename();
		}
		retVal = new File(fileNameValue);

		// 2. Get the path value where the file will be saved. If the destination file/path combination isn't
		// specified, but the path is, then use the path. Otherwise use the default path (passed in).
		File filePathDir = retVal.getParentFile();
		// A bare name has no parent, so the directory comes from the configured path, then the
		// delivery cache path, then the caller's default directory, in that order.
		if (filePathDir == null)
		{
			// The path is skipped when it already became the file name itself, so it is not used
			// twice as both file and directory.
			if (!fileNameValue.equals(getDestinationFilePath()) && StringUtil.isDefined(getDestinationFilePath()))
			{
				filePathDir = new File(getDestinationFilePath());
			}
			else if (StringUtil.isDefined(getDelivery().getCacheFileConfig().getPath()))
			{
				filePathDir = new File(getDelivery().getCacheFileConfig().getPath());
			}
			else
			{
				filePathDir = defaultPathDir;
			}
		}
		else
		{
			// When the name already carries a directory, that parent is kept as filePathDir and
			// only the bare name is retained, so the join below does not repeat the directory.
			retVal = new File(retVal.getName());
		}

		/*
		 * If we have a return value (retVal) and we have a path to save the file (even if it's the default path passed
		 * in),
		 * then we can configure the path in the File instance (retVal)
		 */
		if (retVal != null)
		{
			// A null directory, possible only when the caller passes null, leaves the file
			// relative to the working directory.
			if ((filePathDir != null) && (!filePathDir.isDirectory()))
			{
				if (!filePathDir.mkdirs())
				{
					throw new CoreInitializationException(
							new LoggableMessage("Unable to create one or more directories in path " + filePathDir.getAbsolutePath(),
									Level.SEVERE));
				}
			}

			// Example: name "audit.log" with cache path "/var/cache" gives "/var/cache/audit.log".
			retVal = new File(filePathDir, retVal.getName());
		}
		return retVal;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		if (isEnabled())
		{
			try (ValidationMessages msgs = messages.pushEntityContext(this))
			{
				super.validate(msgs);

				// Helper and delivery are validated inside the pushed entity context, so their
				// messages are reported under this driver's name.
				validate(msgs, getDestinationFileHelper());
				// if the file name and path have not been configured and this is a file destination type,
				// add an error (or a warning when errors are mitigated)
				if (isFileDestination() && (!StringUtil.isDefined(getDestinationFileName()))
						&& (!StringUtil.isDefined(getDestinationFilePath())))
				{
					// In mitigation mode the missing destination is only a warning, because
					// getDestinationFile falls back to the default file name.
					if (msgs.isMitigateErrors())
					{
						msgs.addWarning("Missing destination file configuration. The following default file will be used: "
								+ getDefaultFilename());
					}
					else
					{
						msgs.addError("Missing destination file configuration.");
					}
				}

				validate(msgs, getDelivery());

				// Runs last so that errors from every step above, including the delivery, disable
				// this driver.
				ConfigUtil.disableIfError(this, msgs);
			}
		}
	}

	/**
	 * Built with a null owner only to read the delivery element's qualified name.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = //
			CollectionUtil.finalCollection(//
					new ElementDefStaticChild(CFGODelivery.getFactory(null).getQName(), Cardinality.ZEROORONE));

	/**
	 * @return the attributes and elements that can be present in a content object. Descendant interfaces that add
	 * attributes or child elements should override this method to augment the returned collection.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> appendTo)
	{
		Collection<ValidationItem> retItems = super.getValidationItems(appendTo);
		retItems = getDestinationFileHelper().getValidationItems(retItems);

		// The parent may return null, in which case nothing is appended.
		if (retItems != null)
		{
			retItems.addAll(VALIDATION_ITEMS);
		}

		return retItems;
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		append(element, getDestinationFileHelper());
		appendIfNotEmpty(element, getDelivery());

		return element;
	}

	@Override
	public int hashCode()
	{
		// Combines the same parts that equals compares, keeping hashCode consistent with equals.
		return HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getDelivery()), //
				getDestinationFileHelper());
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retval = super.equals(obj);
		// The superclass check runs first; a result is true only for another audit driver whose
		// helper and delivery also match.
		if (retval && obj instanceof CFGOBaseAuditDriver)
		{
			CFGOBaseAuditDriver auditObj = (CFGOBaseAuditDriver) obj;
			retval = ObjectUtil.areReferencesEqual(getDestinationFileHelper(), auditObj.getDestinationFileHelper());

			retval = retval && ObjectUtil.areReferencesEqual(getDelivery(), auditObj.getDelivery());
		}
		else
		{
			retval = false;
		}

		return retval;
	}

	@Override
	public boolean configEquals(ConfigDriver driverObj)
	{
		boolean retval = super.configEquals(driverObj);
		if (retval && driverObj instanceof CFGOBaseAuditDriver)
		{
			CFGOBaseAuditDriver auditObj = (CFGOBaseAuditDriver) driverObj;
			retval = ObjectUtil.areReferencesEqual(getDestinationFileHelper(), auditObj.getDestinationFileHelper());

			retval = retval && ObjectUtil.areReferencesEqual(getDelivery(), auditObj.getDelivery());
		}
		else
		{
			retval = false;
		}

		return retval;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel)
	{
		builder = super.buildString(builder, indentLevel);
		// The destination file helper is not written here; only the delivery is added to the text
		// form.
		StringUtil.toString(builder, getDelivery(), (indentLevel + 1));

		return builder;
	}

}
