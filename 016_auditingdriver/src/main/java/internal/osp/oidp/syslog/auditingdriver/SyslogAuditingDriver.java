/*
 * Sends log entries to a syslog server, one message per entry. The driver filters entries by the
 * configured level, creates a writer that carries a fixed numeric identifier, and chooses one
 * message builder per instance from a configuration flag. For each entry the builder writes a
 * header, then structured-data elements for a fixed, ordered list of fields, then the entry's
 * event log data as the MSG part. Room for MSG is reserved before any structured data is written,
 * and any bytes lost are reported in a "dropped" element. The legacy builder differs only in
 * writing map-valued fields as one element per key.
 */
package internal.osp.oidp.syslog.auditingdriver;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.CorrelationFields;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.OutcomeFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.syslog.HasToSyslog;
import internal.atlaslite.jcce.syslog.SyslogDefinitions;
import internal.atlaslite.jcce.syslog.SyslogFacility;
import internal.atlaslite.jcce.syslog.SyslogHeaderImpl;
import internal.atlaslite.jcce.syslog.SyslogMessageWriter;
import internal.atlaslite.jcce.syslog.SyslogSeverity;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.syslog.SyslogAuditingDriverBase;
import internal.osp.oidp.service.logging.ContractFields;
import internal.osp.oidp.service.logging.EntityFields;
import internal.osp.oidp.service.logging.IdentityFields;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.syslog.auditingdriver.configuration.schema.CFGSysLogAuditor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Auditing driver that sends all received log entries to a Syslog server.
 */
public class SyslogAuditingDriver
    extends SyslogAuditingDriverBase<CFGSysLogAuditor>
{

  //====================================================================================================================
  private static final Collection<? extends Map.Entry<? extends String, ? extends IField>> STRUCTURED_DATA_FIELDS =
      CollectionUtil
      .<Map.Entry<? extends String, ? extends IField>>finalCollection(
                   CollectionUtil.newEntry("preamble",                   PreambleFields.FIELD_PREAMBLE),
                   CollectionUtil.newEntry("txn",                        PreambleFields.FIELD_AUTH_TRACKING),
                   CollectionUtil.newEntry("eventDescription",           EventFields.FIELD_EVENTDESCRIPTION),
                   CollectionUtil.newEntry("eventGuid",                  EventFields.FIELD_EVENTGUID),
                   CollectionUtil.newEntry("eventName",                  EventFields.FIELD_EVENTNAME),
                   CollectionUtil.newEntry("EventData",                  EventFields.FIELD_EVENTDATA),
                   CollectionUtil.newEntry("observerId",                 ObserverFields.FIELD_OBSERVERID),
                   CollectionUtil.newEntry("observerName",               ObserverFields.FIELD_OBSERVERNAME),
                   CollectionUtil.newEntry("observerDomain",             ObserverFields.FIELD_OBSERVERDOMAIN),
                   CollectionUtil.newEntry("observerSysName",            ObserverFields.FIELD_OBSERVERSYSNAME),
                   CollectionUtil.newEntry("observerSysAddr",            ObserverFields.FIELD_OBSERVERSYSADDR),
                   CollectionUtil.newEntry("observerSvcName",            ObserverFields.FIELD_OBSERVERSVCNAME),
                   CollectionUtil.newEntry("observerSvcComp",            ObserverFields.FIELD_OBSERVERSVCCOMP),
                   CollectionUtil.newEntry("initiatorId",                InitiatorFields.FIELD_INITIATORID),
                   CollectionUtil.newEntry("initiatorName",              InitiatorFields.FIELD_INITIATORNAME),
                   CollectionUtil.newEntry("initiatorDomain",            InitiatorFields.FIELD_INITIATORDOMAIN),
                   CollectionUtil.newEntry("initiatorSysName",           InitiatorFields.FIELD_INITIATORSYSNAME),
                   CollectionUtil.newEntry("initiatorSysAddr",           InitiatorFields.FIELD_INITIATORSYSADDR),
                   CollectionUtil.newEntry("initiatorSvcName",           InitiatorFields.FIELD_INITIATORSVCNAME),
                   CollectionUtil.newEntry("initiatorSvcComp",           InitiatorFields.FIELD_INITIATORSVCCOMP),
                   CollectionUtil.newEntry("InitiatorAssertions",        InitiatorFields.FIELD_INITIATORASSERTION),
                   CollectionUtil.newEntry("targetId",                   TargetFields.FIELD_TARGETID),
                   CollectionUtil.newEntry("targetName",                 TargetFields.FIELD_TARGETNAME),
                   CollectionUtil.newEntry("targetDomain",               TargetFields.FIELD_TARGETDOMAIN),
                   CollectionUtil.newEntry("targetSysName",              TargetFields.FIELD_TARGETSYSNAME),
                   CollectionUtil.newEntry("targetSysAddr",              TargetFields.FIELD_TARGETSYSADDR),
                   CollectionUtil.newEntry("targetSvcName",              TargetFields.FIELD_TARGETSVCNAME),
                   CollectionUtil.newEntry("targetSvcComp",              TargetFields.FIELD_TARGETSVCCOMP),
                   CollectionUtil.newEntry("Target",                     TargetFields.FIELD_TARGETDATA),
                   CollectionUtil.newEntry("correlationId",              CorrelationFields.FIELD_CORRELATIONID),
                   CollectionUtil.newEntry("Correlation",                CorrelationFields.FIELD_CORRELATIONDATA),
                   CollectionUtil.newEntry("outcome",                    OutcomeFields.FIELD_XDAS_OUTCOME),
                   CollectionUtil.newEntry("baseUrl",                    FrameworkFields.OSP_FIELD_BASEURL),
                   CollectionUtil.newEntry("sessionId",                  SessionFields.OIDP_FIELD_SESSIONID),
                   CollectionUtil.newEntry("trustedProviderId",          EntityFields.OIDP_FIELD_TRUSTEDPROVIDERID),
                   CollectionUtil.newEntry("trustedProviderName",        EntityFields.OIDP_FIELD_TRUSTEDPROVIDERNAME),
                   CollectionUtil.newEntry("trustedProviderProviderId",
                                           EntityFields.OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID),
                   CollectionUtil.newEntry("meEntityId",                 EntityFields.OIDP_FIELD_ENTITYID),
                   CollectionUtil.newEntry("meEntityName",               EntityFields.OIDP_FIELD_ENTITYNAME),
                   CollectionUtil.newEntry("meEntityProviderId",         EntityFields.OIDP_FIELD_ENTITYPROVIDERID),
                   CollectionUtil.newEntry("authContractUri",            ContractFields.OIDP_FIELD_AUTHCONTRACTURI),
                   CollectionUtil.newEntry("authContractId",             ContractFields.OIDP_FIELD_AUTHCONTRACTID),
                   CollectionUtil.newEntry("authContractName",           ContractFields.OIDP_FIELD_AUTHCONTRACTNAME),
                   CollectionUtil.newEntry("authMethodId",               ContractFields.OIDP_FIELD_AUTHMETHODID),
                   CollectionUtil.newEntry("authMethodName",             ContractFields.OIDP_FIELD_AUTHMETHODNAME),
                   CollectionUtil.newEntry("authClassId",                ContractFields.OIDP_FIELD_AUTHCLASSID),
                   CollectionUtil.newEntry("authClassName",              ContractFields.OIDP_FIELD_AUTHCLASSNAME),
                   CollectionUtil.newEntry("nameIdentifier",
                                           IdentityFields.OIDP_FIELD_NAMEIDENTIFIER));

  //====================================================================================================================
  private static final int NETIQ_PRIVATE_ENTERPRISE_NUMBER = 1691;

  //====================================================================================================================
  private final HasToSyslog m_messageBuilder;

  //====================================================================================================================
  public SyslogAuditingDriver(final CFGSysLogAuditor config,
                              final DriverContext context) throws CoreInitializationException {
    super(config, context);
    // The builder is chosen once here and kept in a final field, so a configuration change after
    // construction does not switch formats for this instance.
    if(getConfig().isUseLegacyStructuredDataFormat()) {
      m_messageBuilder = new LegacySyslogMessageBuilder();
    } else {
      m_messageBuilder = new SyslogMessageBuilder();
    }
  }

  //====================================================================================================================
  @Override
  protected HasToSyslog getMessageBuilder() {
    // The same instance is returned on every call; neither builder class has fields, so sharing it
    // across entries carries no per-entry state.
    return m_messageBuilder;
  }

  //====================================================================================================================
  @Override
  protected boolean isFiltered(final String msg,
                               final Level level) {
    // Filtered means the level is strictly below the configured one. With the configured level
    // INFO (800), FINE (500) is filtered and WARNING (900) is kept; a level equal to the
    // configured one passes.
    return level.intValue() < getConfig().getLevel().intValue();
  }

  //====================================================================================================================
  @Override
  protected boolean isFiltered(final LogEntry entry) {
    // An entry without a level is never filtered. The message argument is passed as null because
    // the level-only check above does not read it.
    return entry.getLevel() != null
           && isFiltered(null,
                         entry.getLevel());
  }

  //====================================================================================================================
  @Override
  protected SyslogMessageWriter newSyslogMessageWriter(final OutputStream os) {
    // Every writer this driver creates gets the same class constant as its second argument.
    return new SyslogMessageWriter(os,
                                   NETIQ_PRIVATE_ENTERPRISE_NUMBER);
  }

  //====================================================================================================================
  /**
   * Prints driver information when run from the command line.
   */
  public static void main(String args[]) {

    // The arguments are ignored, and the process exits with status 0 after printing.
    System.out.println("Syslog Audit auditing driver");
    System.out.println("Sends all audited entries to a Syslog Server.");
    System.out.println("Configuration Parameters:");

    System.exit(0);
  }

  //====================================================================================================================
  protected static class SyslogMessageBuilder
      implements HasToSyslog,
                 SyslogDefinitions
  {

    @Override
    public void toSysLog(final SyslogMessageWriter writer,
                         final LogEntry entry) throws IOException {

      // Order matters in this method: the header is written first, room for MSG is then reserved,
      // structured data fills what remains, the full limit is restored, and the dropped marker and
      // MSG come last.
      SyslogHeaderImpl header = new SyslogHeaderImpl();

      // Facility is always USER; only the severity depends on the entry, derived from its level.
      header.setFacility(SyslogFacility.USER)
            .setSeverity(SyslogSeverity.fromLevel(entry.getLevel()));

      header.setTimestamp(new Date(entry.getTime()));
      header.setHostname(entry.getObserverHost());
      // When no observer host is defined, the observer system address is used as the hostname
      // instead.
      if(!StringUtil.isDefined(header.getHostname())) {
        header.setHostname(entry.getObserverSysAddr());
      }

      Object appId = null;
      // These casts throw ClassCastException if either field holds a non-String value.
      final String serviceId = (String) entry.get(FrameworkFields.OSP_FIELD_SERVICEID);
      final String tenantId = (String) entry.get(FrameworkFields.OSP_FIELD_TENANTID);

      String appName;
      // The app name joins tenant and service. Tenant "t1" with service "svc" gives "t1:svc",
      // tenant alone gives "t1", and with no tenant the service ID is used as it is, even if it is
      // undefined.
      if(StringUtil.isDefined(tenantId)) {
        appName = tenantId;
        if(StringUtil.isDefined(serviceId)) {
          appName += ':' + serviceId;
        }
      } else {
        appName = serviceId;
      }

      header.setAppName(appName);

      // The message ID is set only when the entry has a taxonomy; otherwise the header keeps
      // whatever default it holds.
      if(entry.getXdasTaxonomy() != null) {
        header.setMsgId(entry.getXdasTaxonomy()
                             .toString());
      }

      // The header goes out first so that getMessageLen() below already counts its bytes when the
      // space left for structured data is computed.
      writer.writeHeader(header);

      // The original limit is saved so it can be restored once the structured data is written.
      int maxMessageLen = writer.getMaxMessageLen();
      byte[] eventLogDataMSGSection = null;

      final String eventLogData = entry.getEventLogData();

      boolean proceed = true;

      if(StringUtil.isDefined(eventLogData)) {

        // The initial capacity is only an estimate: the character count plus 3. Multi-byte UTF-8
        // characters make the real byte length larger.
        MemoryOutputStream moStream = new MemoryOutputStream(eventLogData.length() + /* estimate */
                                                             3);
        // The BOM is written before the UTF-8 text, so it is counted in the MSG byte length used
        // for the space reservation.
        moStream.write(BOM);

        // The writer is flushed and closed before the bytes are read, so no encoded characters
        // remain buffered.
        try (Writer moWriter = new OutputStreamWriter(moStream,
                                                      StandardCharsets.UTF_8)) {
          moWriter.write(eventLogData);
          moWriter.flush();
        }

        eventLogDataMSGSection = moStream.toByteArray();

        // reserve space for MSG section
        final int reservedBytes = maxMessageLen
                                  - eventLogDataMSGSection.length;

        // Example: limit 2048 and MSG 500 bytes give reservedBytes 1548. If the header already
        // takes 1600 bytes, 1548 − 1600 ≤ 0 and all structured data is skipped. Otherwise the
        // limit drops to 1548, so structured-data writes cannot use the room kept for MSG.
        if(reservedBytes -
           writer.getMessageLen() <= /* no space left for SD section */
           0) {
          proceed = false;
        } else {
          writer.setMaxMessageLen(reservedBytes);
        }

      }

      if(proceed) {

        // Fields are written in the order of the static list. When space runs out, fields earlier
        // in the list are kept and later ones are lost.
        final Iterator<? extends Map.Entry<? extends String, ? extends IField>> fieldIter = STRUCTURED_DATA_FIELDS.iterator();
        boolean moreData = true;

        // Once a write returns false, no later field is attempted.
        while(moreData && fieldIter.hasNext()) {
          final Map.Entry<? extends String, ? extends IField> sdField = fieldIter.next();

          final Object data = entry.get(sdField.getValue());
          // Map values go through the overridable multi-valued path, whose format depends on the
          // builder class. Null values are skipped, and any other value is written with toString()
          // under the parameter name "value".
          if(data instanceof Map) {

            @SuppressWarnings({"rawtypes", "unchecked"})
            final Map<? extends String, ? extends String> multiMap = (Map) data;
            moreData = writeMultivaluedStructedData(writer,
                                                    sdField.getKey(),
                                                    multiMap);
          } else if(data != null) {
            moreData = writer.writeStructuredData(sdField.getKey(),
                                                  "value",
                                                  data.toString());
          }
        }

      }

      // The full limit is restored before the dropped marker and MSG are written, so both may use
      // the room reserved earlier.
      writer.setMaxMessageLen(maxMessageLen);

      // The count starts from the octets the writer dropped while writing structured data.
      int droppedBytesCount = writer.getDroppedOctetsCount();
      // Example: limit 2048 and 1700 bytes written leave 348 free. A 500-byte MSG then adds 152 to
      // the dropped count; if 600 or more bytes were free, nothing is added.
      if(eventLogDataMSGSection != null) {
        // real free space should be larger because reserved space is not used
        final int realFreeSpace = writer.getMaxMessageLen() - writer.getMessageLen();

        // there is too much data
        if(realFreeSpace < eventLogDataMSGSection.length) {
          droppedBytesCount += eventLogDataMSGSection.length - realFreeSpace;
        }

      }

      if(!proceed) {
        // When structured data was skipped entirely, a fixed 42 is added (1 + 7 + 10 + 19 + 5), as
        // listed in the inline terms.
        droppedBytesCount += 1 /* no space */ + 7 /* [NQ */ + 10 /* MSG_ID */ + 19 /* @ */ + 5 /* dropped */;
      }

      // The "dropped" element is written only for a positive count, and its return value is
      // ignored, so it may itself be cut short.
      if(droppedBytesCount > 0) {
        writer.writeStructuredData("dropped",
                                   "value",
                                   Integer.toString(droppedBytesCount));
      }

      // MSG is written last because syslog places MSG after all structured data; the bytes include
      // the BOM written above.
      if(eventLogDataMSGSection != null) {
        writer.writeMsg(eventLogDataMSGSection);
      }

    }

    /**
     * The default form passes the whole map to the writer in one call under the field's ID. Its
     * boolean result feeds the caller's moreData flag.
     */
    protected boolean writeMultivaluedStructedData(final SyslogMessageWriter writer,
                                                   final String id,
                                                   final Map<? extends String, ? extends String> multiFieldData)
      throws IOException {
      return writer.writeStructuredData(id,
                                        multiFieldData);

    }

  }

  //====================================================================================================================
  protected static class LegacySyslogMessageBuilder
      extends SyslogMessageBuilder
  {

    /**
     * Legacy form: each map entry becomes its own element named id:key with a single "value"
     * parameter, so ID "Target" with key "a" gives "Target:a". The loop stops at the first write
     * that returns false and passes that false back, which ends the caller's field loop too. An
     * empty map writes nothing and returns true.
     */
    @Override
    protected boolean writeMultivaluedStructedData(final SyslogMessageWriter writer,
                                                   final String id,
                                                   final Map<? extends String, ? extends String> multiFieldData)
      throws IOException {

      boolean moreData = true;
      for(Map.Entry<?,?> multiField : multiFieldData.entrySet()) {
        final String sdDataName = id + ":" + multiField.getKey();
        moreData = writer.writeStructuredData(sdDataName,
                                              "value",
                                              (String) multiField.getValue());
        if(!moreData) {
          break;
        }
      }

      return moreData;
    }

  }

}
