/*
 * Base for syslog auditing drivers: it turns each audit record into size-bounded syslog bytes,
 * sets up the sender and its status recorder, and reports the destination for monitoring.
 * Subclasses supply record filtering, the message builder and the writer, and toAuditData calls
 * both of the latter for every record. newRecorder reads getErrorLogFrequencies, so a subclass
 * overriding that map changes how send errors are throttled in the log. getSenderFactory passes
 * the current recorder and casts the config to HasSyslogDestination, so the config type must
 * implement that interface.
 */
package internal.osp.framework.syslog;

import internal.atlaslite.jcce.delivery.OctetStringElement;
import internal.atlaslite.jcce.delivery.SenderFactory;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.ThrottledCommonLogger;
import internal.atlaslite.jcce.logging.driver.IAuditingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.shared.impl.AbstractAuditingDriver;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusRecorder;
import internal.atlaslite.jcce.logging.driver.shared.impl.StatusSnapshot;
import internal.atlaslite.jcce.syslog.HasSyslogDestination;
import internal.atlaslite.jcce.syslog.HasToSyslog;
import internal.atlaslite.jcce.syslog.SyslogMessageWriter;
import internal.atlaslite.jcce.syslog.SyslogProtocol;
import internal.atlaslite.jcce.syslog.sender.SyslogSender;
import internal.atlaslite.jcce.syslog.sender.SyslogStatusRecorder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.syslog.configuration.schema.CFGSyslogDriverBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.logging.Level;

public abstract class SyslogAuditingDriverBase<C extends CFGSyslogDriverBase>
extends
AbstractAuditingDriver<C, Integer, StatusSnapshot>
implements
IAuditingDriverEx
{
    /**
     * Intervals in milliseconds per exception class: 1000*60*5 = 300000 (five minutes) for unknown
     * hosts and missing local files, and 1000*60 = 60000 (one minute) for every other entry.
     */
    private static final Map<? extends Class<? extends Throwable>, ? extends Long> DEFAULT_ERROR_LOG_FREQUENCIES
    = CollectionUtil.finalHashMap(CollectionUtil.newEntry(UnknownHostException.class, 1000L * 60L * 5L)
    , CollectionUtil.newEntry(ConnectException.class, 1000L * 60L)
    , CollectionUtil.newEntry(NoRouteToHostException.class, 1000L * 60L)
    , CollectionUtil.newEntry(PortUnreachableException.class, 1000L * 60L)
    , CollectionUtil.newEntry(SocketTimeoutException.class, 1000L * 60L)
    , CollectionUtil.newEntry(FileNotFoundException.class, 1000L * 60L * 5L) // for when we're writing to a local syslog device
    , CollectionUtil.newEntry(IOException.class, 1000L * 60L));

    protected SyslogAuditingDriverBase(C config, DriverContext context)
    throws CoreInitializationException
    {
        super(config, context);
    }

    @Override
    protected StatusRecorder<Integer, StatusSnapshot> newRecorder()
    {
        // Each entry of getErrorLogFrequencies is registered on a new throttled wrapper of the
        // context logger, and that wrapper is handed to the recorder.
        final ThrottledCommonLogger
            logger = new ThrottledCommonLogger(this.getContext().getLogger());

        for (final Map.Entry<? extends Class<? extends Throwable>, ? extends Long>
            freq: this.getErrorLogFrequencies().entrySet())
        {
            logger.registerFrequency(freq.getKey(), freq.getValue());
        }

        return new SyslogStatusRecorder(logger);
    }

    @Override
    protected SenderFactory<OctetStringElement> getSenderFactory()
    {
        return SyslogSender.getFactory((HasSyslogDestination) this.getConfig(), this.getContext(), this.getRecorder());
    }

    protected Map<? extends Class<? extends Throwable>, ? extends Long> getErrorLogFrequencies()
    {
        return DEFAULT_ERROR_LOG_FREQUENCIES;
    }

    /**
     * Two filtering hooks: one by application id and level, one by the whole record.
     */
    protected abstract boolean isFiltered(String applicationId, Level auditRecordLevel);
    protected abstract boolean isFiltered(LogEntry auditRecord);
    protected abstract HasToSyslog getMessageBuilder();
    /**
     * Called once per record by toAuditData; the returned writer must write into the given stream,
     * whose contents become the audit data.
     */
    protected abstract SyslogMessageWriter newSyslogMessageWriter(OutputStream os);

    @Override
    public boolean isShareable(ConfigDriver config)
    {
        // The driver can be shared only when the other configuration is equal to this one under
        // configEquals.
        return this.getConfig().configEquals(config);
    }

    @Override
    protected byte[] toAuditData(LogEntry auditRecord)
    throws IOException
    {
        // The same configured maximum sizes the buffer and caps the writer's message length;
        // try-with-resources closes the stream after toByteArray returns.
        try (final MemoryOutputStream os = new MemoryOutputStream(this.getConfig().getMaxLogEntryDataSizeBytes()))
        {
            final SyslogMessageWriter
                nos = this.newSyslogMessageWriter(os);

            nos.setMaxMessageLen(this.getConfig().getMaxLogEntryDataSizeBytes());

            // Control-character handling and the line-feed replacement are set before toSysLog, so
            // the record is written with them in effect.
            nos.setControlCharacterAction(this.getConfig().getControlCharacterAction());
            nos.setNewlineReplacement(this.getConfig().getLFReplacement());
            this.getMessageBuilder().toSysLog(nos, auditRecord);
            return os.toByteArray();
        }
    }

    @Override
    protected void addMonitorData(Map<String, Object> data, StatusSnapshot status)
    {
        // For the FILE protocol the host field is reported as a file path with no port; every
        // other protocol is reported as host:port plus the protocol name.
        if (SyslogProtocol.FILE == this.getConfig().getSyslogProtocol())
        {
            data.put("Destination", "File system file: " + this.getConfig().getHost() + " on protocol " + this.getConfig().getSyslogProtocol().toString());
        }
        else
        {
            data.put("Destination", "Syslog server at " + this.getConfig().getHost() + ":" + this.getConfig().getPort() + " via protocol " + this.getConfig().getSyslogProtocol().toString());
        }
    }

}
