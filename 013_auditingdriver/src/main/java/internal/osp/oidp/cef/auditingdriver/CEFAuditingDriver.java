package internal.osp.oidp.cef.auditingdriver;

import internal.atlaslite.jcce.cef.CEFHeader;
import internal.atlaslite.jcce.cef.CEFMessageBuilder;
import internal.atlaslite.jcce.cef.CEFSender;
import internal.atlaslite.jcce.cef.CEFSeverity;
import internal.atlaslite.jcce.cef.arcsight.ArcSightExtensionDefinitions;
import internal.atlaslite.jcce.delivery.OctetStringElement;
import internal.atlaslite.jcce.delivery.SenderFactory;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.CustomFields;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.OutcomeFields;
import internal.atlaslite.jcce.logging.entry.schema.ProtocolFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.syslog.HasSyslogDestination;
import internal.atlaslite.jcce.syslog.HasToSyslog;
import internal.atlaslite.jcce.syslog.SyslogDefinitions;
import internal.atlaslite.jcce.syslog.SyslogFacility;
import internal.atlaslite.jcce.syslog.SyslogHeaderImpl;
import internal.atlaslite.jcce.syslog.SyslogMessageWriter;
import internal.atlaslite.jcce.syslog.SyslogSeverity;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.syslog.SyslogAuditingDriverBase;
import internal.osp.oidp.cef.auditingdriver.configuration.schema.CFGCEFAuditor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * 
 * Processes logEntrys and sends them to a syslog destination in
 * CEF format.
 *
 */
public class CEFAuditingDriver extends SyslogAuditingDriverBase<CFGCEFAuditor> implements
																		ArcSightExtensionDefinitions
{
	private static final String DEFAULT_DEVICE_VENDOR = "OpenText";
	private static final String DEFAULT_DEVICE_PRODUCT = "One SSO Provider";
	private static final String DEFAULT_DEVICE_CATEGORY = "IDM";

	/** Retrieves the full host name that belongs to a hostname field of a logEntry.
	 */
	protected static interface HasFQDN
	{
		/**
		 * For the full resolved host name, which is the Fully Qualified Domain Name (FQDN) of the
		 * respective host.
		 * @param logEntry The logEntry to retrieve the respective fqdn from
		 * @return The resolved FQDN.
		 */
		public String getFQDN(LogEntry logEntry);
	}
	
	/** This maps the logEntry field id to the function to retrieve the specific full host name. */
	private static final Map<? extends IField, ? extends HasFQDN> FIELD_FQDN_GETTERS
	= CollectionUtil
		.finalHashMap(	CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSYSNAME,
												(HasFQDN) (logEntry) -> logEntry.getObserverHost()),
						CollectionUtil.newEntry(InitiatorFields.FIELD_INITIATORSYSNAME,
												(HasFQDN) (logEntry) -> logEntry.getInitiatorHost()),
						CollectionUtil.newEntry(TargetFields.FIELD_TARGETSYSNAME,
												(HasFQDN) (logEntry) -> logEntry.getTargetHost())
					);
	
	/**
	 * This holds a CEF custom IPv6 field key, its label key, and the label text naming the IPv4
	 * field it replaces.
	 */
	private static class IPv6Field
	{
		private final String m_fieldKey;
		private final String m_labelKey;
		private final String m_label;
		
		IPv6Field(String fieldKey, String labelKey, String label)
		{
			m_fieldKey = fieldKey;
			m_labelKey = labelKey;
			m_label = label;
		}

		protected String getFieldKey() {
			return m_fieldKey;
		}

		protected String getLabelKey() {
			return m_labelKey;
		}

		protected String getLabel() {
			return m_label;
		}
		
		public void write(CEFMessageBuilder msgBuilder, String value)
		{
			msgBuilder.writeExtensionField(getFieldKey(), value);
			msgBuilder.writeExtensionField(getLabelKey(), getLabel());
		}
	}
	
	/**
	 * <p>The CEF standard's address fields are typed as IPv4 Address. IPv6 addresses are written
	 * to the custom IPv6 address fields instead, together with a label that names the address
	 * field they stand for.
	 * 
	 * For example, an IPv6 address for the field "src" is written as
	 * [c6a2="ffff::0001", c6a2Label="sourceAddress"]
	 */
	private static final Map<? extends String, ? extends IPv6Field> IPV4_TO_IPV6
	= CollectionUtil
		.finalHashMap(	CollectionUtil.newEntry("dvc",
												new IPv6Field("c6a1",
																"c6a1Label",
																"deviceAddress")),
						CollectionUtil.newEntry("src",
												new IPv6Field("c6a2",
																"c6a2Label",
																"sourceAddress")),
						CollectionUtil.newEntry("dst",
												new IPv6Field("c6a3",
																"c6a3Label",
																"destinationAddress"))
					);
	
	/**
	 * These are default labels for cs6 and cs5, used when the entry has no label value of its own.
	 * They are the two custom fields that also carry auth tracking ids.
	 */
	private static final Map<? extends String, ? extends String> CEF_CUSTOM_LABELS
	= CollectionUtil
		.finalHashMap(	CollectionUtil.newEntry("cs6", "AuthTrackingId"),
						CollectionUtil.newEntry("cs5", "OldAuthTrackingId")
					);
	
	/**
	 * This is an ordered collection, not a map, because some CEF keys repeat on purpose. Order
	 * decides which source wins; see MULTI_MAPPED_KEYS.
	 */
	private static final Collection<? extends Map.Entry<? extends String,? extends IField>> CEF_TO_LOG_ENTRY
	= CollectionUtil
		.finalCollection(CollectionUtil.newEntry(	"suid",
									InitiatorFields.FIELD_INITIATORID),
						CollectionUtil.newEntry(	"suser",
									InitiatorFields.FIELD_INITIATORNAME),
						CollectionUtil.newEntry(	"shost",
									InitiatorFields.FIELD_INITIATORSYSNAME),
						CollectionUtil.newEntry(	"sourceDnsDomain",
									InitiatorFields.FIELD_INITIATORDOMAIN),
						CollectionUtil.newEntry(	"src",
									InitiatorFields.FIELD_INITIATORSYSADDR),
						CollectionUtil.newEntry(	"smac",
									InitiatorFields.FIELD_INITIATORSYSMAC),
						CollectionUtil.newEntry(	"spt",
									InitiatorFields.FIELD_INITIATORPORT),
						CollectionUtil.newEntry(	"sourceServiceName",
									InitiatorFields.FIELD_INITIATORSVCNAME),
						CollectionUtil.newEntry(	"cs6",
									InitiatorFields.FIELD_INITIATORUSERAUTHID),
						CollectionUtil.newEntry(	"cs5",
									TargetFields.FIELD_TARGETUSERAUTHID),
						CollectionUtil.newEntry(	"deviceDnsDomain",
									ObserverFields.FIELD_OBSERVERDOMAIN),
						CollectionUtil.newEntry(	"dntdom",
									ObserverFields.FIELD_OBSERVERDOMAIN),
						CollectionUtil.newEntry(	"dvchost",
									ObserverFields.FIELD_OBSERVERSYSNAME),
						CollectionUtil.newEntry(	"dvc",
									ObserverFields.FIELD_OBSERVERSYSADDR),
						CollectionUtil.newEntry(	"dvcmac",
									ObserverFields.FIELD_OBSERVERSYSMAC),
						CollectionUtil.newEntry(	"deviceProcessName",
									ObserverFields.FIELD_OBSERVERSVCNAME),
						CollectionUtil.newEntry(	"deviceFacility",
									ObserverFields.FIELD_OBSERVERSVCCOMP),
						CollectionUtil.newEntry(	"fileType",
									TargetFields.FIELD_TARGETDATANAMESPACE),
						CollectionUtil.newEntry(	"filePath",
									TargetFields.FIELD_TARGETDATACONTAINER),
						CollectionUtil.newEntry(	"fname",
									TargetFields.FIELD_TARGETDATANAME),
						CollectionUtil.newEntry(	"destinationDnsDomain",
									TargetFields.FIELD_TARGETDOMAIN),
						CollectionUtil.newEntry(	"dhost",
									TargetFields.FIELD_TARGETSYSNAME),
						CollectionUtil.newEntry(	"dst",
									TargetFields.FIELD_TARGETSYSADDR),
						CollectionUtil.newEntry(	"dmac",
									TargetFields.FIELD_TARGETSYSMAC),
						CollectionUtil.newEntry(	"dpt",
									TargetFields.FIELD_TARGETPORT),
						CollectionUtil.newEntry(	"destinationServiceName",
									TargetFields.FIELD_TARGETSVCNAME),
						CollectionUtil.newEntry(	"duid",
									TargetFields.FIELD_TARGETID),
						CollectionUtil.newEntry(	"duser",
									TargetFields.FIELD_TARGETNAME),
						// we say that the observer is the destination of the logEntry.
						CollectionUtil.newEntry(	"destinationServiceName",
									ObserverFields.FIELD_OBSERVERSVCNAME),
						CollectionUtil.newEntry(	"msg",
									EventFields.FIELD_EVENTDESCRIPTION),
						CollectionUtil.newEntry(	"outcome",
									OutcomeFields.FIELD_XDAS_OUTCOME),
						CollectionUtil.newEntry(	"proto",
									ProtocolFields.FIELD_PROTOCOLNAME),
						CollectionUtil.newEntry(	"cs1",
									CustomFields.CUSTOM_1),
						CollectionUtil.newEntry(	"cs1Label",
									CustomFields.CUSTOM_1_LABEL),
						CollectionUtil.newEntry(	"cs2",
									CustomFields.CUSTOM_2),
						CollectionUtil.newEntry(	"cs2Label",
									CustomFields.CUSTOM_2_LABEL),
						CollectionUtil.newEntry(	"cs3",
									CustomFields.CUSTOM_3),
						CollectionUtil.newEntry(	"cs3Label",
									CustomFields.CUSTOM_3_LABEL),
						CollectionUtil.newEntry(	"cs4",
									CustomFields.CUSTOM_4),
						CollectionUtil.newEntry(	"cs4Label",
									CustomFields.CUSTOM_4_LABEL),
						CollectionUtil.newEntry(	"cs5",
									CustomFields.CUSTOM_5),
						CollectionUtil.newEntry(	"cs5Label",
									CustomFields.CUSTOM_5_LABEL),
						CollectionUtil.newEntry(	"cs6",
									CustomFields.CUSTOM_6),
						CollectionUtil.newEntry(	"cs6Label",
									CustomFields.CUSTOM_6_LABEL)
						);
	
	/**
	 * This contains the mapping of the subset of input fields that
	 * are mapped to more than one output field to bit flags in an
	 * integer value used to track which multiply mapped fields have already
	 * been processed.
	 */
	private static final Map<? extends String, ? extends Integer> MULTI_MAPPED_KEYS;

	/**
	 * Each key that appears more than once in CEF_TO_LOG_ENTRY gets its own bit, assigned in list
	 * order starting at 1, so the first repeated key gets 1, the next 2, then 4. Keys that appear
	 * once get no entry. The bits live in one int, so more than 31 repeated keys would overflow
	 * it.
	 */
	static
	{
		Map<String,Integer> mappedKeys = new TreeMap<>();
		int int_entryNo = 0;
		int int_bitValue = 1;
		// For each entry, this scans only the entries after it. A key is recorded when its first
		// occurrence finds a later duplicate, and the break stops a key from taking two bits. A
		// later occurrence can also reach put when a third copy follows it; in that case the first
		// bit it got is overwritten and the old bit goes unused.
		for (Map.Entry<? extends String,? extends IField> a_entry : CEF_TO_LOG_ENTRY)
		{
			String str_entryKey = a_entry.getKey();
			Iterator<? extends Map.Entry<? extends String,? extends IField>>
			entryIt = CEF_TO_LOG_ENTRY.iterator();
			// The skip counter starts at the entry's own index plus one, so the scan begins just
			// past the current entry. For example, at index 8 ("cs6"), nine entries are skipped,
			// and the search finds the second "cs6" near the end of the list.
			int int_skipCount = (int_entryNo + 1);
			while ((int_skipCount-- > 0) && entryIt.hasNext())
			{
				entryIt.next();
			}
			while (entryIt.hasNext())
			{
				if (str_entryKey.equals(entryIt.next().getKey()))
				{
					mappedKeys.put(str_entryKey,int_bitValue);
					int_bitValue <<= 1;
					break;
				}
			}
			int_entryNo++;
		}
		MULTI_MAPPED_KEYS = mappedKeys;
	}
	
	/**
	 * The message builder that writes logEntrys as syslog messages in the Common Event Format (CEF).
	 * 
	 * see CEFSyslogMessageBuilder
	 */
	private final HasToSyslog m_messageBuilder = new CEFSyslogMessageBuilder();
	
	/* configured header fields */
	private final String m_deviceVendor;
	private final String m_deviceProduct;
	private final String m_deviceVersion;
	private final String m_deviceCategory;
	private final String m_timezone;
	
	/**
	 * Construct.
	 * @param io_auditor The auditor configuration.
	 * @param i_context The driver context.
	 * @throws CoreInitializationException
	 */
	public CEFAuditingDriver(CFGCEFAuditor io_auditor, DriverContext i_context)
	throws CoreInitializationException
	{
		super(io_auditor,i_context);
		m_deviceVendor = fromConfig(getConfig().getDeviceVendor(),DEFAULT_DEVICE_VENDOR);
		m_deviceProduct = fromConfig(getConfig().getDeviceProduct(),DEFAULT_DEVICE_PRODUCT);
		// When no device version is configured, the service version is used as the default.
		m_deviceVersion = fromConfig(getConfig().getDeviceVersion(),OSPContext.getOSPContext().getServiceVersion());
		m_deviceCategory = fromConfig(getConfig().getDeviceEventCategory(),DEFAULT_DEVICE_CATEGORY);
		// The timezone is read once, at construction, so later changes to the JVM default are not
		// seen.
		m_timezone = TimeZone.getDefault().getID();
	}
	
	@Override
	protected SenderFactory<OctetStringElement> getSenderFactory() {
		return CEFSender.getFactory((HasSyslogDestination) getConfig(), getContext(), getRecorder());
	}
	
	/**
	 * Use str_value if it is not null or empty, else use str_defaultValue as the result. 
	 * @param str_value The configured value.
	 * @param str_defaultValue The default value to use if str_value is undefined or empty.
	 * @return as described.
	 */
	protected String fromConfig(String str_value, String str_defaultValue)
	{
		return StringUtil.isDefined(str_value) ? str_value : str_defaultValue;
	}

	@Override
	protected HasToSyslog getMessageBuilder() {
		return m_messageBuilder;
	}
	
	@Override
	protected String getDeviceVendor() {
		return m_deviceVendor;
	}

	@Override
	protected String getDeviceProduct() {
		return m_deviceProduct;
	}

	@Override
	protected String getDeviceVersion() {
		return m_deviceVersion;
	}

	@Override
	protected String getDeviceCategory() {
		return m_deviceCategory;
	}

	protected String getTimezone() {
		return m_timezone;
	}

	@Override
	protected boolean isFiltered(String i_loggerName, Level i_level)
	{
		// Levels below the configured level are dropped. The logger name is not used.
		return (i_level.intValue() < getConfig().getLevel().intValue());
	}

	@Override
	protected boolean isFiltered(LogEntry i_logEntry) {
		// An entry with no level is never filtered.
		return i_logEntry.getLevel() != null && isFiltered(null,i_logEntry.getLevel());
	}

	@Override
	protected SyslogMessageWriter newSyslogMessageWriter(OutputStream i_out) {
		return new SyslogMessageWriter(i_out);
	}
	
	/**
	 * Generates a syslog message in Common Event Format (CEF) format for the
	 * given logEntry.
	 */
	protected class CEFSyslogMessageBuilder implements HasToSyslog,
														SyslogDefinitions
	{
		@Override
		public void toSysLog(SyslogMessageWriter io_writer, LogEntry i_logEntry)
		throws IOException
		{
			// This time is taken once and used for "rt", the time the event was received, which is
			// separate from the entry's own time in the syslog header.
			long sl_recetTime = System.currentTimeMillis();
			
			SyslogHeaderImpl syslogHeader = new SyslogHeaderImpl();
			syslogHeader.setFacility(SyslogFacility.LOG_AUDIT).setSeverity(SyslogSeverity.fromLevel(i_logEntry.getLevel()));
			syslogHeader.setTimestamp(new Date(i_logEntry.getTime()));
			syslogHeader.setHostname(i_logEntry.getObserverHost());
			// When the observer host is undefined, the observer address is used instead as the
			// syslog hostname.
			if (!StringUtil.isDefined(syslogHeader.getHostname())) {
				syslogHeader.setHostname(i_logEntry.getObserverSysAddr());
			}
			if (getConfig().isSyslogAppName()) {
				syslogHeader.setAppName("CEF");
			}

			io_writer.writeHeader(syslogHeader);
			io_writer.writeEmptyStructuredData();

			CEFMessageBuilder cefMessageBuilder = new CEFMessageBuilder();
			cefMessageBuilder.writeHeader(new CEFHeaderImpl(i_logEntry));
			if (getConfig().isNumericTimestamps())
			{
				cefMessageBuilder.writeExtensionField("rt",sl_recetTime);
			}
			else
			{
				cefMessageBuilder.writeExtensionField("rt",new Date(sl_recetTime));
			}
			cefMessageBuilder.writeExtensionField("cat",getDeviceCategory());
			cefMessageBuilder.writeExtensionField("dtz",getTimezone());
			int bits_newFieldsInserted = 0;
			// This walks CEF_TO_LOG_ENTRY in list order, and that order sets priority among
			// repeated keys. The first entry of a repeated key that produces a value wins:
			// "destinationServiceName" uses the target service name before the observer one, and
			// "cs6" uses the initiator auth id before CUSTOM_6. Reordering the list changes which
			// value is sent.
			for (Map.Entry<? extends String, ? extends IField> cef_logEntry : CEF_TO_LOG_ENTRY)
			{
				if (	(CUSTOM_LABEL_FIELDS.contains(cef_logEntry.getKey())
					)
				)
				{
					// this is only written out in conjunction with the field they target.
					continue;
				}
				/* In most cases, a map entry key (CEF field id) is only mapped to a single logEntry field id.
				 * In the minority of case, a map entity key (CEF field id) is mapped to multiple logEntry fields,
				 * so that if a certain one of the several are defined, we use it. In this case, the key
				 * is in MULTI_MAPPED_KEYS, so we test MULTI_MAPPED_KEYS.get(cef_logEntry.getKey()) to retrieve the
				 * bit flag that indicates that the multi-mapped key has already been processed.
				 */
				Integer int_shiftAmount = MULTI_MAPPED_KEYS.get(cef_logEntry.getKey());
				// A zero flag means the key is written every time it has data. ORing zero into
				// bits_newFieldsInserted has no effect, so a single-mapped key never blocks
				// anything.
				int bits_fieldFoundFlag = (int_shiftAmount != null) ? int_shiftAmount : 0;
				if ((bits_fieldFoundFlag != 0)
				&& ((bits_newFieldsInserted & bits_fieldFoundFlag) != 0)
				)
				{
					// then it has already been inserted
					continue;
				}
				// A null value writes nothing and sets no bit, so a later entry with the same key
				// still gets its chance to fill the field.
				Object data = i_logEntry.get(cef_logEntry.getValue());
				if (data instanceof Enum<?>)
				{
					// Enum values are written by their constant name. This branch skips the FQDN
					// and IPv6 handling below.
					cefMessageBuilder.writeExtensionField(cef_logEntry.getKey(),((Enum<?>)data).name());
					bits_newFieldsInserted |= bits_fieldFoundFlag;
					continue;
				}
				if (data instanceof Map<?,?>)
				{
					// This cast is unchecked and assumes String keys and values. A map is written
					// as comma-joined key:value pairs, for example {a=1, b=2} becomes "a:1,b:2"
					// (order follows the map's iteration).
					Map<String,String> names = (Map<String,String>)data;
					Collection<String> values = new ArrayList<String>(names.size());
					for (Map.Entry<String, String> a_entry : names.entrySet()) {
						values.add(a_entry.getKey()+":"+a_entry.getValue());
					}
					cefMessageBuilder.writeExtensionField(cef_logEntry.getKey(),StringUtil.toSingleString(values,","));
					bits_newFieldsInserted |= bits_fieldFoundFlag;
					continue;
				}
				if (data != null)
				{
					// FQDN replacement applies only to the three host-name fields listed in
					// FIELD_FQDN_GETTERS. The replacement comes from the entry's host getter, not
					// from the field value, so it may be null, and then the field value is
					// kept.
					if (getConfig().isFqdnHostNames())
					{	// then resolve field id's data to a full host name.
						HasFQDN fqdnGetter = FIELD_FQDN_GETTERS.get(cef_logEntry.getValue());
						if (fqdnGetter != null) {
							String str_fqdn = fqdnGetter.getFQDN(i_logEntry);
							if (str_fqdn != null) {
								data = str_fqdn;
							}
						}
					}
					// Only "dvc", "src" and "dst" can be redirected. An IPv6 value goes to the
					// matching c6aN field plus its label and sets the found bit. Anything else
					// falls through and is written as-is.
					IPv6Field ipv6Field = IPV4_TO_IPV6.get(cef_logEntry.getKey());
					if ((ipv6Field != null))
					{
						// only if we get an ipv6 address do we write it to the ipv6 field, otherwise we
						// write it to the address field itself as an ipv4 address.
						if (NetAddressUtil.isIPv6(data.toString()))
						{
							ipv6Field.write(cefMessageBuilder,data.toString());
							bits_newFieldsInserted |= bits_fieldFoundFlag;
							continue;
						}
					}
					cefMessageBuilder.writeExtensionField(cef_logEntry.getKey(),data.toString());
					bits_newFieldsInserted |= bits_fieldFoundFlag;
					// The custom label is looked up after the value is written, so a label is only
					// sent for a field that has data. The label fields themselves are skipped at
					// the top of the loop.
					String str_label = CUSTOM_FIELDS_TO_LABELS.get(cef_logEntry.getKey());
					if (StringUtil.isDefined(str_label))
					{
						String str_labelValue = null;
						IField labelField = null;
						// The first mapping whose key equals the label key is used, so the label
						// comes from that log entry field. When that field is null, the fixed
						// default from CEF_CUSTOM_LABELS applies, for example "AuthTrackingId" for
						// cs6.
						for (Map.Entry<? extends String,? extends IField> entry : CEF_TO_LOG_ENTRY)
						{
							if (entry.getKey().equals(str_label))
							{
								labelField = entry.getValue();
								break;
							}
						}
						if (labelField != null)
						{
							str_labelValue = (String)i_logEntry.get(labelField);
						}
						if (str_labelValue == null)
						{
							str_labelValue = CEF_CUSTOM_LABELS.get(cef_logEntry.getKey());
						}
						if (StringUtil.isDefined(str_labelValue))
						{
							cefMessageBuilder.writeExtensionField(str_label,str_labelValue);
						}
					}
				}
			}
			io_writer.writeMsg(cefMessageBuilder.toString());
		}

		/**
		 * Unused. Writes multivalued fields as name=value entries in a syslog structured data
		 * element. Common Event Format (CEF) currently is always in an extension field, and is not
		 * in a structured data element.
		 * 
		 * @param i_writer The writer to write the structured data to.
		 * @param str_sectionName The name of the structured data element.
		 * @param i_names The name=value entries to write.
		 * @return the result of the writer.
		 * @throws IOException
		 */
		protected boolean writeMultivaluedStructedData(SyslogMessageWriter i_writer, String str_sectionName, Map<? extends String,? extends String> i_names)
		throws IOException
		{
			return i_writer.writeStructuredData(str_sectionName, i_names);
		}
	}
	
	/**
	 * Implements the Common Event Format (CEF) header;
	 */
	private class CEFHeaderImpl implements CEFHeader
	{
		private final LogEntry m_logEntry;
		
		CEFHeaderImpl(LogEntry i_logEntry)
		{
			m_logEntry = i_logEntry;
		}
		
		protected LogEntry getLogEntry() {
			return m_logEntry;
		}

		@Override
		public String getDeviceVendor() {
			return CEFAuditingDriver.this.getDeviceVendor();
		}
		@Override
		public String getDeviceProduct() {
			return CEFAuditingDriver.this.getDeviceProduct();
		}
		@Override
		public String getDeviceVersion() {
			return CEFAuditingDriver.this.getDeviceVersion();
		}
		@Override
		public String getDeviceEventClassId() {
			// Without a taxonomy, the event class id is "Unknown".
			if (getLogEntry().getXdasTaxonomy() != null) {
				return getLogEntry().getXdasTaxonomy().name();
			}
			//else
			return "Unknown";
		}
		@Override
		public String getName() {
			// An empty or undefined event log data gives the name "Unknown".
			if (StringUtil.isDefined(getLogEntry().getEventLogData())) {
				return getLogEntry().getEventLogData();
			}
			//else
			return "Unknown";
		}
		@Override
		public String getSeverity() {
			if (getConfig().isNumericSeverity())
			{
				// When the entry has no mappable level, this falls back to medium severity, the
				// numeric low end of its range in this case.
				return Integer.toString(CEFSeverity.fromLevel(getLogEntry().getLevel(),CEFSeverity.MEDIUM.getRangeLo()));
			}
			//else
			return CEFSeverity.fromLevel(getLogEntry().getLevel(),CEFSeverity.MEDIUM).toXml();
		}
	}
}
