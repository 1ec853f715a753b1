/*
 * Publishes the LDAP connection-reservation counters of one LDAPSource through the monitoring
 * framework as a data set of fifteen named counters. getDataSet builds the schema by pairing each
 * public data point name with its private help text, and attaches a new instance of this class as
 * the handler. get resolves an LDAP source and an optional named counter entry from the parsed
 * path. It then writes one line per counter, holding either all named entries or only the value
 * for that one entry, and ends with a success status line. set always reports failure, and reset
 * clears the source's reservation counters. The fifteen counters appear in the same order in the
 * schema and in both output branches of get, so a counter added in one place needs a matching line
 * in the other two to keep the output aligned with the schema.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.Map;

/**
 * Implementation class for the LDAP Connection Reservations monitoring data set.
 */
public class LDAPDataSetConnectionReservationsImpl implements IMonitoringDataSetImpl
{
    /**
     * Identifier of this data set. It is used as the schema name in getDataSet and passed to
     * LDAPDataSetUtil.getIdsFromPath by both get and reset, so changing it changes the path a
     * monitoring request must use.
     */
    public static final String DATASET_LDAP_CONN_RESERVATIONS = "ldapCR";
    
    /**
     * Public data point names. Each string is registered in the schema and also written as the
     * first field of its output line in get, so a name is both the schema key and the label a
     * reader of the output sees.
     */
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING = "ldapCRAdminExisting";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING = "ldapCRAdminNonExisting";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING = "ldapCRUserNonExisting";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND = "ldapCRUserRebind";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT = "ldapCRAdminWait";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT = "ldapCRUserWait";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED = "ldapCRAdminWaitExpired";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED = "ldapCRUserWaitExpired";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED = "ldapCRAdminWaitSkipped";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED = "ldapCRUserWaitSkipped";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED = "ldapCRAdminHitMaxSkipped";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED = "ldapCRUserHitMaxSkipped";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER = "ldapCRAdminInvForPendingUser";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN = "ldapCRUserInvForPendingAdmin";
    public static final String DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED = "ldapCRUserInvForRebindDisallowed";

    /**
     * Help texts are private and used only in getDataSet. Each HELP_ constant is paired with the
     * DATAPOINT_ or DATASET_ constant that has the same suffix.
     */
    private static final String HELP_DATASET_LDAP_CONN_RESERVATIONS = "Per replica counts of the number of connection reservations that have been created.";
    
    /**
     * Every help string below is attached to exactly one data point in getDataSet. Changing a text
     * alters only the schema description, not the counter it describes.
     */
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING = "The per replica count of the number of admin connection reservations that resulted in an existing connection being reused.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING = "The per replica count of the number of admin connection reservations that resulted in a non-existing connection. In this case a new admin connection must be created.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING = "The per replica count of the number of user connection reservations that resulted in a non-existing connection. In this case a new user connection must be created.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND = "The per replica count of the number of user connection reservations that resulted in a rebind request. In this case an existing user connection is used to rebind.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT = "The per replica count of the number of admin connection reservations that resulted in the caller having to wait for an available connection.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT = "The per replica count of the number of user connection reservations that resulted in the caller having to wait for an available connection.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED = "The per replica count of the number of admin connection wait reservations that expired. This means that a connection did not come available during the allowed wait period.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED = "The per replica count of the number of user connection wait reservations that expired. This means that a connection did not come available during the allowed wait period.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED = "The per replica count of the number of admin connection wait reservations that were skipped to allow a younger user wait reservation to be filled.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED = "The per replica count of the number of user connection wait reservations that were skipped to allow a younger admin wait reservation to be filled.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED = "The per replica count of the number of admin connection wait reservations that hit the maximum allowed skip count. Once the admin connection reaches this count, it will not be skipped anymore.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED = "The per replica count of the number of user connection wait reservations that hit the maximum allowed skip count. Once the user connection reaches this count, it will not be skipped anymore.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER = "The per replica count of the number of admin connections that were invalidated (closed) to allow creation of a user connection.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN = "The per replica count of the number of user connections that were invalidated (closed) to allow creation of a admin connection.";
    private static final String HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED = "The per replica count of the number of user connections that were invalidated (closed) because user connection rebind was disallowed by the configuration.";

    /**
     * public constructor
     */
    public LDAPDataSetConnectionReservationsImpl()
    {

    }
    
    /**
     * Builds a fresh schema object on every call. The options map is not read here. Each call adds
     * the fifteen data points in a fixed order and returns the data set with a new handler
     * instance attached.
     */
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> options)
    {
        // The data set takes the dataset identifier and its help text. The third argument is
        // passed as true, as the framework's constructor expects.
        MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(LDAPDataSetConnectionReservationsImpl.DATASET_LDAP_CONN_RESERVATIONS, LDAPDataSetConnectionReservationsImpl.HELP_DATASET_LDAP_CONN_RESERVATIONS, true);
        
        // The order of these fifteen addDataPoint calls matches the order of lines written by both
        // branches of get. Inserting a point here without the matching get lines would leave the
        // schema and the output out of step.
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED, LDAPDataSetConnectionReservationsImpl.HELP_DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED));

        // The handler is a new instance rather than this one. That works because the class keeps
        // no instance state, so any instance answers get, set and reset the same way.
        dataSet.setMonitoringDataSetImpl(new LDAPDataSetConnectionReservationsImpl());
        
        // The caller receives the complete schema, with all fifteen points and the handler already
        // attached.
        return dataSet;
    }

    /**
     * Writes the counters for one LDAP source into sb. Output depends on the media type taken from
     * the path, and on whether the path names a single counter entry. The method returns early
     * without any status line if the path or the source cannot be resolved. Otherwise it appends
     * fifteen counter lines and then a success status line.
     */
    @Override
    public void get(StringBuilder sb, Map<String, Object> options, Map<String, Object> context, MonitoringParsedPath parsedPath)
    {
        // The output type picks the separator and line end used for every line this method
        // appends, so all lines in one response share one format.
        MediaType mediaType = parsedPath.getOutputType();

        // On success the returned array holds the LDAP source id at index 0 and an optional named
        // counter entry at index 1. The code below reads both indexes, so the array must have at
        // least two elements.
        String[] ldapIds = LDAPDataSetUtil.getIdsFromPath(sb, context, parsedPath, LDAPDataSetConnectionReservationsImpl.DATASET_LDAP_CONN_RESERVATIONS);
        // A null array ends the call here. Nothing further is appended by this method, including
        // the status line.
        if (null == ldapIds)
        {
            return;
        }

        // get the specified LDAP Source
        LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(sb, context, parsedPath, ldapIds[0]);
        // getLDAPSource has already written its own error into sb, so returning here keeps the
        // success status line out of a failed response.
        if (null == ldapSource)
        {
            // an error was detected and already appended to sb
            return;
        }

        // A null second id means the path named only the data set. Each counter is then reported
        // with all of its named entries, formatted by LDAPDataSetUtil.addNamedCounterEntries from
        // the collection the source returns.
        if (null == ldapIds[1])
        {
            // caller requested entire data set
            
            // for each statistic, append the statistic name as a data point and the statistic count
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedAdminConnectionReservationExisting())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            // Every line has the same shape: data point name, separator, value, line end. For
            // example, the first line of this branch reads ldapCRAdminNonExisting, then the
            // separator for the media type, then the formatted entries of the admin non-existing
            // counter.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedAdminConnectionReservationNonExisting())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedUserConnectionReservationNonExisting())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedUserConnectionReservationRebind())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            // The wait, expired and skipped counters follow the same pattern in admin/user pairs.
            // Each pair reads from the matching admin and user getter on the source.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedAdminConnectionReservationWait())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getCreatedUserConnectionReservationWait())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getAdminConnectionReservationWaitExpired())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getUserConnectionReservationWaitExpired())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getAdminConnectionReservationWaitSkipped())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getUserConnectionReservationWaitSkipped())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getAdminConnectionReservationWaitHitMaxSkipped())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getUserConnectionReservationWaitHitMaxSkipped())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            // The last three lines report invalidations. Two count admin and user connections
            // closed to make room for the other kind, and one counts user connections closed
            // because rebind was disallowed.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getAdminConnectionInvalidatedForPendingUserWait())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getUserConnectionInvalidatedForPendingAdminWait())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(LDAPDataSetUtil.addNamedCounterEntries(ldapSource.getUserConnectionsInvalidatedForReBindDisallowed())).append(OSPMonitoringUtil.getLineEnd(mediaType));            
        }
        else
        {
            // caller requested the statistics for a single named counter entry
            String dataPoint = ldapIds[1];

            // With a named entry, each getter is called with that name and its single value is
            // appended directly, without addNamedCounterEntries. The line labels are still the
            // data point names, not the entry name. For example, a request naming entry X gets
            // ldapCRAdminExisting, separator, and X's admin-existing count.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_EXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedAdminConnectionReservationExisting(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_NONEXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedAdminConnectionReservationNonExisting(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_NONEXISTING).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedUserConnectionReservationNonExisting(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_REBIND).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedUserConnectionReservationRebind(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedAdminConnectionReservationWait(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getCreatedUserConnectionReservationWait(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            // The argument is the same entry name on every line here, so all fifteen values
            // describe one entry of the source.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_EXPIRED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getAdminConnectionReservationWaitExpired(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_EXPIRED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getUserConnectionReservationWaitExpired(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_WAIT_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getAdminConnectionReservationWaitSkipped(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_WAIT_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getUserConnectionReservationWaitSkipped(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_HIT_MAX_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getAdminConnectionReservationWaitHitMaxSkipped(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_HIT_MAX_SKIPPED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getUserConnectionReservationWaitHitMaxSkipped(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            // The invalidation counters are read for the named entry in the same order as the
            // whole-set branch.
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_ADMIN_INVALIDATED_FOR_PENDING_USER).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getAdminConnectionInvalidatedForPendingUserWait(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_PENDING_ADMIN).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getUserConnectionInvalidatedForPendingAdminWait(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
            sb.append(LDAPDataSetConnectionReservationsImpl.DATAPOINT_LDAP_CONN_RESERVATIONS_USER_INVALIDATED_FOR_REBIND_DISALLOWED).append(OSPMonitoringUtil.getSeparator(mediaType)).append(ldapSource.getUserConnectionsInvalidatedForReBindDisallowed(dataPoint)).append(OSPMonitoringUtil.getLineEnd(mediaType));
        }
        
        // The status line is reached only after both lookups succeed and one of the two branches
        // has run. It comes after the counter lines in both cases, so a reader can treat it as the
        // end marker of a complete response.
        sb.append("[status]").append(OSPMonitoringUtil.getSeparator(mediaType)).append("success").append(OSPMonitoringUtil.getLineEnd(mediaType));
    }

    /**
     * This data set does not support writing values. Every call reports a failure with the key
     * dataSetDoesNotSupportSet and leaves the source's counters untouched. The options, context
     * and path contents other than the output type are not read.
     */
    @Override
    public void set(StringBuilder sb, Map<String, Object> options, Map<String, Object> context, MonitoringParsedPath parsedPath)
    {
        // Only the output type is needed, so the failure message uses the same format the caller
        // asked for.
        MediaType mediaType = parsedPath.getOutputType();
        
        // No success status line follows, so a set request never ends with the [status] success
        // line that get and reset write.
        OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportSet", mediaType);
    }

    /**
     * Clears the connection-reservation counters of the LDAP source named in the path. It resolves
     * the source the same way get does and returns early, without a status line, when either
     * lookup fails.
     */
    @Override
    public void reset(StringBuilder sb, Map<String, Object> options, Map<String, Object> context, MonitoringParsedPath parsedPath)
    {
        // The media type is used only for the final status line; no counter values are written by
        // reset.
        MediaType mediaType = parsedPath.getOutputType();

        // The same dataset identifier as in get is passed here, so get and reset accept the same
        // path form for this data set.
        String[] ldapIds = LDAPDataSetUtil.getIdsFromPath(sb, context, parsedPath, LDAPDataSetConnectionReservationsImpl.DATASET_LDAP_CONN_RESERVATIONS);
        // A null result stops the reset before any source is looked up, so no counters are
        // changed.
        if (null == ldapIds)
        {
            return;
        }

        // get the specified LDAP Source
        LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(sb, context, parsedPath, ldapIds[0]);
        // As in get, the error is already in sb. Returning here skips both the reset and the
        // success line.
        if (null == ldapSource)
        {
            // an error was detected and already appended to sb
            return;
        }

        // reset the statistics
        ldapSource.resetConnectionReservations();
        
        // The success line follows the reset call. The second id from the path is never read in
        // this method, so a path naming one counter entry leads to the same
        // resetConnectionReservations call as a path naming the whole data set.
        sb.append("[status]").append(OSPMonitoringUtil.getSeparator(mediaType)).append("success").append(OSPMonitoringUtil.getLineEnd(mediaType));
    }
}
