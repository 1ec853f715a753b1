/*
 * Holds the configuration shared by syslog-style audit drivers: the destination host, port,
 * transport protocol and message framing, plus two helpers that handle control characters and
 * limit log entry byte size. Three constructors build the state from defaults, by copying another
 * instance, or by reading attributes from an XML element, and createElement writes the same
 * attributes and helper children back out. The protocol and framing setters replace null or
 * INVALID with fixed defaults, and every constructor calls both setters, so those fields are set
 * from construction on. Validation, equality, hashing, monitor data and string building each call
 * the superclass first and then add this class's fields and both helpers.
 */
package internal.osp.framework.syslog.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigAuditDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ControlCharacterAction;
import internal.atlaslite.jcce.logging.driver.configuration.ControlCharacterHelper;
import internal.atlaslite.jcce.logging.driver.configuration.ControlledLogEntryByteSizeHelper;
import internal.atlaslite.jcce.syslog.HasSyslogDestination;
import internal.atlaslite.jcce.syslog.SyslogMessageFraming;
import internal.atlaslite.jcce.syslog.SyslogProtocol;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.logging.CFGOBaseAuditDriver;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A base form of syslog (auditing) driver plugin, which encapsulates the
 * common plugins member data (hostname/port to send to, etc.)
 */
public abstract class CFGSyslogDriverBase
    extends CFGOBaseAuditDriver
    implements HasSyslogDestination, ConfigAuditDriver
{

    private static final String DEFAULT_FILENAME_TEMPLATE = "{0}-syslog-output.log";

    /**
     * These attribute names are used when reading the element, when writing it in createElement,
     * and in VALIDATION_DEFINITIONS, so renaming one changes the XML format in all three places.
     */
    private static final String ATTR_HOSTNAME = "hostName";
    private static final String ATTR_PORT = "port";
    private static final String ATTR_PROTOCOL = "protocol";
    public static final String ATTR_MESSAGE_FRAMING = "messageFraming";

    public static final long APPROXIMATE_AVERAGE_AUDIT_BYTESIZE = 1200;

    /**
     * Port value meaning "none set": it is the field's initial value, the fallback when the port
     * attribute is absent, and the default passed when the port is written back to XML.
     */
    public static final int NO_PORT = -1;

    /**
     * These defaults serve both the setters, which put them in place of null or INVALID, and the
     * XML read and write calls.
     */
    protected static final SyslogProtocol PROTOCOL_DEFAULT = SyslogProtocol.TCP;
    protected static final SyslogMessageFraming FRAMING_DEFAULT =  SyslogMessageFraming.TERMINATE_CR;

    protected CFGSyslogDriverBase(final String anId,
                                  final String aName,
                                  final String aLocalName)
    {
        // Every driver built here passes Level.ALL to the superclass; host stays null and port
        // stays NO_PORT until set.
        super(anId, aName, Level.ALL, aLocalName);
        m_controlCharacterHelper = new ControlCharacterHelper();
        m_controlledLogEntryByteSizeHelper = new ControlledLogEntryByteSizeHelper();
        // Passing null makes each setter store its default, so protocol and framing are set from
        // the start instead of left null.
        setSyslogProtocol(null);
        setSyslogMessageFraming(null);
    }

    protected CFGSyslogDriverBase(final CFGSyslogDriverBase aSource)
    {
        super(aSource);
        // copy-ctors
        m_controlCharacterHelper = new ControlCharacterHelper(aSource.getControlCharacterHelper());
        m_controlledLogEntryByteSizeHelper = new ControlledLogEntryByteSizeHelper(aSource.getControlledLogEntrySizeHelper());
        // setters
        setHost(aSource.getHost());
        setPort(aSource.getPort());
        setSyslogProtocol(aSource.getSyslogProtocol());
        setSyslogMessageFraming(aSource.getSyslogMessageFraming());
    }

    protected CFGSyslogDriverBase(final Element anElement)
    {
        super(anElement, Level.ALL);

        m_controlCharacterHelper = new ControlCharacterHelper(anElement);
        m_controlledLogEntryByteSizeHelper = new ControlledLogEntryByteSizeHelper(anElement);
        setHost(XMLUtil.getAttributeNS(anElement, Namespace.NULL, ATTR_HOSTNAME));
        // If the port attribute is missing, NO_PORT is used.
        setPort(XMLUtil.getIntegerAttributeNS(anElement, Namespace.NULL, ATTR_PORT, NO_PORT));
        // Whatever the enum lookup returns, the setter still turns a null or INVALID result into
        // the default.
        setSyslogProtocol(XMLUtil.getEnumAttributeNS(anElement,
                                                     Namespace.NULL,
                                                     ATTR_PROTOCOL,
                                                     PROTOCOL_DEFAULT));
        setSyslogMessageFraming(XMLUtil.getEnumAttributeNS(anElement, Namespace.NULL, ATTR_MESSAGE_FRAMING,
                                                           FRAMING_DEFAULT));

    }

    private ControlledLogEntryByteSizeHelper getControlledLogEntrySizeHelper()
    {
        return m_controlledLogEntryByteSizeHelper;
    }

    private ControlCharacterHelper getControlCharacterHelper()
    {
        return m_controlCharacterHelper;
    }

    /** {@inheritDoc} */
    public boolean isFileDestination()
    {
        // The FILE protocol marks a file destination; validate skips the host check in that case.
        return (getSyslogProtocol() == SyslogProtocol.FILE);
    }

    /** {@inheritDoc} */
    public String getDefaultFilename()
    {
        // MessageFormat puts the driver id in place of {0}; for an id of "audit1" this gives
        // "audit1-syslog-output.log".
        return MessageFormat.format(DEFAULT_FILENAME_TEMPLATE, getId());
    }

    /**
     * @return The host name or IP address to which to send log data.
     */
    public String getHost()
    {
        return m_host;
    }

    /** {@inheritDoc} */
    public void setHost(final String aHost)
    {
        m_host = aHost;
    }

    /** {@inheritDoc} */
    public int getPort()
    {
        return m_port;
    }

    /** {@inheritDoc} */
    public void setPort(final int aPort)
    {
        m_port = aPort;
    }

    /** {@inheritDoc} */
    public SyslogProtocol getSyslogProtocol()
    {
        return m_protocol;
    }

    /** {@inheritDoc} */
    public void setSyslogProtocol(final SyslogProtocol aProtocol)
    {
        // For example, setSyslogProtocol(SyslogProtocol.INVALID) stores TCP, so callers cannot
        // leave the protocol null or INVALID.
        m_protocol = (aProtocol == null || aProtocol == SyslogProtocol.INVALID) ?
                PROTOCOL_DEFAULT : aProtocol;
    }

    /** {@inheritDoc} */
    public SyslogMessageFraming getSyslogMessageFraming()
    {
        return m_messageFraming;
    }

    /** {@inheritDoc} */
    public void setSyslogMessageFraming(final SyslogMessageFraming aMessageFraming)
    {
        // Same rule as the protocol: null or INVALID becomes TERMINATE_CR.
        m_messageFraming = (aMessageFraming == null || aMessageFraming == SyslogMessageFraming.INVALID)
                ? FRAMING_DEFAULT
                : aMessageFraming;
    }

    @Override
    public void validate(final ValidationMessages aVM)
    {
        // A disabled driver is not validated at all, so it cannot report errors.
        if (isEnabled()) {
            // try-with-resources closes the pushed context when the block ends, even if a check
            // throws.
            try (ValidationMessages vmPlugin = aVM.pushEntityContext(this)) {
                super.validate(vmPlugin);
                // TODO validate host name?
                if (getSyslogProtocol() != SyslogProtocol.FILE) {
                    if (!StringUtil.isDefined(getHost())) {
                        vmPlugin.addError("Missing host name.");
                    }
                }
                // This runs after every check, so an error from the superclass or from the host
                // check disables the driver.
                ConfigUtil.disableIfError(this, vmPlugin);
            }
        }
    }

    /**
     * Attribute definitions for the four syslog attributes, built once and shared by every
     * instance through getValidationItems.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
    		new AttrDefString[] {
                new AttrDefString(ATTR_HOSTNAME, Required.REQUIRED),
                new AttrDefString(ATTR_PORT, Required.OPTIONAL),
                new AttrDefString(ATTR_PROTOCOL, Required.OPTIONAL),
                new AttrDefString(ATTR_MESSAGE_FRAMING, Required.OPTIONAL),
                }
        );

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> aParentItems)
    {
        // Each stage receives the collection built so far and returns the one the next stage
        // extends: parent items first, then the byte-size helper, then the control-character
        // helper.
        Collection<ValidationItem> theItems = super.getValidationItems(aParentItems);
        theItems = getControlledLogEntrySizeHelper().getValidationItems(theItems);
        theItems = getControlCharacterHelper().getValidationItems(theItems);
        // If a stage returns null, this class's definitions are skipped and null is returned.
        if (null != theItems) {
            theItems.addAll(VALIDATION_DEFINITIONS);
        }
        return theItems;
    }

    /** {@inheritDoc} */
    public int getMaxLogEntryDataSizeBytes()
    {
        // The size limit and the control-character settings below live in the helpers; these
        // methods only forward to them, so the helpers' rules apply unchanged.
        return getControlledLogEntrySizeHelper().getMaxLogEntryDataSizeBytes();
    }

    /** {@inheritDoc} */
    public void setMaxLogEntryDataSizeBytes(final int aMaxLogEntryDataSizeBytes)
    {
        getControlledLogEntrySizeHelper().setMaxLogEntryDataSizeBytes(aMaxLogEntryDataSizeBytes);
    }

    /** {@inheritDoc} */
    public String getLFReplacement()
    {
        return getControlCharacterHelper().getCRLFReplacement();
    }

    /** {@inheritDoc} */
    public void setLFReplacement(final String aLFReplacement)
    {
        getControlCharacterHelper().setCRLFReplacement(aLFReplacement);
    }

    /** {@inheritDoc} */
    public ControlCharacterAction getControlCharacterAction()
    {
        return getControlCharacterHelper().getControlCharacterAction();
    }

    /** {@inheritDoc} */
    public void setControlCharacterAction(final ControlCharacterAction aControlCharacterAction)
    {
        getControlCharacterHelper().setControlCharacterAction(aControlCharacterAction);
    }
    /** {@inheritDoc} */
    public String getControlCharacterActionHexFormat()
    {
        return getControlCharacterHelper().getControlCharacterActionHexFormat();
    }
    /** {@inheritDoc} */
    public void setControlCharacterActionHexFormat(final String aControlCharacterHexFormat)
    {
        getControlCharacterHelper().setControlCharacterActionHexFormat(aControlCharacterHexFormat);
    }

    @Override
    public void populateMonitorData(final Map<String,Object> aMap)
    {
        // Superclass entries go into the map first, then the control-character helper's, then the
        // byte-size helper's.
        super.populateMonitorData(aMap);
        getControlCharacterHelper().populateMonitorData(aMap);
        getControlledLogEntrySizeHelper().populateMonitorData(aMap);
    }

    @Override
    public Element createElement(final Document aDocument)
    {
        Element retval = super.createElement(aDocument);
        // Helper content is appended to the element before this class's own attributes are set.
        append(retval, getControlCharacterHelper());
        append(retval, getControlledLogEntrySizeHelper());
        XMLUtil.setAttributeNS(retval, Namespace.NULL, ATTR_HOSTNAME, getHost());
        // Each value is passed together with the default the element constructor falls back on.
        XMLUtil.setAttributeNS(retval, Namespace.NULL, ATTR_PORT, getPort(), NO_PORT);
        XMLUtil.setAttributeNS(retval, Namespace.NULL, ATTR_PROTOCOL, getSyslogProtocol(), PROTOCOL_DEFAULT);
        XMLUtil.setAttributeNS(retval, Namespace.NULL, ATTR_MESSAGE_FRAMING, getSyslogMessageFraming(),
                               FRAMING_DEFAULT);
        return retval;
    }

    @Override
    public int hashCode()
    {
        // Combines the same fields that equals compares, so objects that are equal also hash
        // alike.
        int retval = super.hashCode();
        retval = HashCodeUtil.hash(retval, getControlledLogEntrySizeHelper());
        retval = HashCodeUtil.hash(retval, getControlCharacterHelper());
        retval = HashCodeUtil.hash(retval, getHost());
        retval = HashCodeUtil.hash(retval, getPort());
        retval = HashCodeUtil.hash(retval, getSyslogProtocol());
        retval = HashCodeUtil.hash(retval, getSyslogMessageFraming());
        return retval;
    }

    @Override
    public boolean equals(final Object anOther)
    {
        boolean retval = false;
        if (this == anOther) {
            retval = true;
        } else if (super.equals(anOther) &&
                   anOther instanceof CFGSyslogDriverBase) {
            CFGSyslogDriverBase fae = (CFGSyslogDriverBase)anOther;
            // Host goes through StringUtil.areReferencesEqual, while port, protocol and framing
            // use ==, which suits an int and enum constants.
            retval = ( getControlledLogEntrySizeHelper().equals(fae.getControlledLogEntrySizeHelper()) &&
                       getControlCharacterHelper().equals(fae.getControlCharacterHelper()) &&
                       StringUtil.areReferencesEqual(getHost(), fae.getHost()) &&
                       getPort() == fae.getPort() &&
                       getSyslogProtocol() == fae.getSyslogProtocol() &&
                       getSyslogMessageFraming() == fae.getSyslogMessageFraming());

        }
        return retval;
    }

    /** {@inheritDoc} */
    @Override
    public boolean configEquals(final ConfigDriver aCfgDriver)
    {
        boolean retval = false;
        if (this == aCfgDriver) {
            retval = true;
        } else if (super.configEquals(aCfgDriver) &&
                   aCfgDriver instanceof CFGSyslogDriverBase) {
            CFGSyslogDriverBase fae = (CFGSyslogDriverBase)aCfgDriver;
            retval = (
                    getControlledLogEntrySizeHelper().equals(fae.getControlledLogEntrySizeHelper()) &&
                    getControlCharacterHelper().equals(fae.getControlCharacterHelper()) &&
                    StringUtil.areReferencesEqual(getHost(), fae.getHost()) &&
                    getPort() == fae.getPort() &&
                    getSyslogProtocol() == fae.getSyslogProtocol() &&
                    getSyslogMessageFraming() == fae.getSyslogMessageFraming()
            );
        }
        return retval;
    }

    @Override
    public StringBuilder buildString(final StringBuilder aSB,
                                     final int aDepth)
    {
        // Each field is written one level deeper than the superclass output, so it nests under the
        // driver's own entry.
        final StringBuilder retval = super.buildString(aSB, aDepth);
        StringUtil.toString(retval, "Hostname", getHost(), aDepth + 1);
        StringUtil.toString(retval, "Port", getPort(), aDepth + 1);
        StringUtil.toString(retval, "Protocol", getSyslogProtocol(), aDepth + 1);
        StringUtil.toString(retval, "Message framing", getSyslogMessageFraming(), aDepth + 1);
        StringUtil.toString(retval, getControlCharacterHelper(), aDepth + 1);
        StringUtil.toString(retval, getControlledLogEntrySizeHelper(), aDepth + 1);
        return retval;
    }

    /**
     * The host name or IP address to which to send log data.
     */
    private String m_host;
    /**
     * Both the element and copy constructors overwrite this starting value through setPort.
     */
    private int m_port = NO_PORT;
    private SyslogProtocol m_protocol;
    private SyslogMessageFraming m_messageFraming;

    /**
     * Final and created in every constructor, so the forwarding getters and setters never see a
     * missing helper.
     */
    private final ControlledLogEntryByteSizeHelper m_controlledLogEntryByteSizeHelper;
    private final ControlCharacterHelper m_controlCharacterHelper;

}
