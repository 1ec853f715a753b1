/*
 * Publishes the system-event log held by a MonitorSystemEvents object as the sysEvents monitoring
 * data set. getDataSet builds the schema of data point names and help texts and attaches a new
 * instance of this class to it. get looks up the MonitorSystemEvents stored in the monitored-data
 * map and writes one key/value line per data point, walking through components, then each
 * component's events, then each event's comments. Keys carry zero-based position suffixes so that
 * repeated points stay distinct. set always writes a failure, and reset clears the underlying
 * event store through MonitorSystemEvents.reset.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getLineEnd;
import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getSeparator;
import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.showFailure;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.statistics.events.MonitoredEvents;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;

import java.util.Collection;
import java.util.Map;

public class OSPDataSetSystemEventsImpl implements IMonitoringDataSetImpl
{
    /**
     * Data set name. The DATAPOINT_ constants below are the keys that get writes, and each key is
     * followed by position suffixes added at write time.
     */
    static public final String DATASET_SYSEVENTS      = "sysEvents";
    
    /**
     * Top-level points: the number of components, and, once per component, its name suffixed by
     * the component index.
     */
    static public final String DATAPOINT_SYSEVENTS_COMPONENT_COUNT  = "sysEventsComponentCount";
    static public final String DATAPOINT_SYSEVENTS_COMPONENT        = "sysEventsComponent";
    // Per SystemEvents instance
    static public final String DATAPOINT_SYSEVENTS_MAX_COUNT                 = "sysEventsMaxCount";  
    /**
     * Counts of retired events for each severity level, read from the component's MonitoredEvents
     * and written once per component.
     */
    static public final String DATAPOINT_SYSEVENTS_RETIRED_MONITORED_COUNT   = "sysEventsRetMon";
    static public final String DATAPOINT_SYSEVENTS_RETIRED_INFORMATION_COUNT = "sysEventsRetInfo";
    static public final String DATAPOINT_SYSEVENTS_RETIRED_WARNING_COUNT     = "sysEventsRetWarn";
    static public final String DATAPOINT_SYSEVENTS_RETIRED_FUNCTIONALLOSS_COUNT  = "sysEventsRetFuncLoss";
    static public final String DATAPOINT_SYSEVENTS_EVENT_COUNT               = "sysEventsEventCount";
    // Per event instance
    static public final String DATAPOINT_SYSEVENTS_TYPE                      = "sysEventsType";
    static public final String DATAPOINT_SYSEVENTS_LEVEL                     = "sysEventsLevel";
    static public final String DATAPOINT_SYSEVENTS_CREATION_TIME             = "sysEventsCreationTime";
    static public final String DATAPOINT_SYSEVENTS_OCCURRENCE_COUNT          = "sysEventsOccurrenceCount";
    static public final String DATAPOINT_SYSEVENTS_LAST_OCCURRENCE_TIME      = "sysEventsLastOccurrenceTime";
    static public final String DATAPOINT_SYSEVENTS_RESOLUTION_TIME           = "sysEventsResolutionTime";
    static public final String DATAPOINT_SYSEVENTS_COMMENT_COUNT             = "sysEventsCommentCount";
    static public final String DATAPOINT_SYSEVENTS_COMMENT                   = "sysEventsComment";

    /**
     * Help texts go into the schema through getDataSet only; get never writes them.
     */
    static private final String HELP_DATASET_SYSEVENTS =  "System events that have been logged by the system, tenants, and services.";

    static private final String HELP_DATAPOINT_SYSEVENTS_COMPONENT_COUNT = "The total number of components under which system events have been logged.";
    static private final String HELP_DATAPOINT_SYSEVENTS_COMPONENT = "The component name for the system event.";
    
    // Per SystemEvents instance
    static private final String HELP_DATAPOINT_SYSEVENTS_MAX_COUNT = "The maximum number of system events to be maintained for each event component.";
    static private final String HELP_DATAPOINT_SYSEVENTS_RETIRED_MONITORED_COUNT   = "The number of retired system events of level \"monitored\"";
    static private final String HELP_DATAPOINT_SYSEVENTS_RETIRED_INFORMATION_COUNT = "The number of retired system events of level \"information\"";
    static private final String HELP_DATAPOINT_SYSEVENTS_RETIRED_WARNING_COUNT     = "The number of retired system events of level \"warning\"";
    static private final String HELP_DATAPOINT_SYSEVENTS_RETIRED_FUNCTIONALLOSS_COUNT  = "The number of retired system events of level \"functional loss\"";
    static private final String HELP_DATAPOINT_SYSEVENTS_EVENT_COUNT = "The number of events logged under the current component.";
    
    // Per event instance
    static private final String HELP_DATAPOINT_SYSEVENTS_TYPE = "The type of event. This is a URI value that is namespaced to uniquely define the type of event";
    static private final String HELP_DATAPOINT_SYSEVENTS_LEVEL = "The severity level of a specific system event. From lowest to highest severity: monitored, information, warning, functional loss";
    static private final String HELP_DATAPOINT_SYSEVENTS_CREATION_TIME = "The time when the specific system event originally took place. It may have had subsequent occurrences since then.";
    static private final String HELP_DATAPOINT_SYSEVENTS_OCCURRENCE_COUNT = "The number of times this event has been repeated between the creation time and the last occurrence time.";
    static private final String HELP_DATAPOINT_SYSEVENTS_LAST_OCCURRENCE_TIME = "The last time this event occurred.";
    static private final String HELP_DATAPOINT_SYSEVENTS_RESOLUTION_TIME = "The time when a resolution to this event was completed.";
    static private final String HELP_DATAPOINT_SYSEVENTS_COMMENT_COUNT = "The number of comments for this current event.";
    static private final String HELP_DATAPOINT_SYSEVENTS_COMMENT = "Descriptive comment detailing a specific system event.";

    /**
     * Written in the resolution-time slot while isResolved is false, so that slot holds either
     * this word or a number.
     */
    static private final String RESOLUTION_TIME_UNRESOLVED = "UnResolved";
    
    /**
     * Data points are registered in the same order that get emits them: component-level points
     * first, then the per-component summary, then per-event and per-comment points. The parameters
     * map is not read.
     */
    @Override
    public MonitoringSchemaDataSet getDataSet(@SuppressWarnings("unused") Map<String,Object> parameters) {
        MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_SYSEVENTS, 
            HELP_DATASET_SYSEVENTS, true);
        
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_COMPONENT_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_COMPONENT_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_COMPONENT, 
            HELP_DATAPOINT_SYSEVENTS_COMPONENT));
        
        // Per MonitoredEvents instance
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_MAX_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_MAX_COUNT, true));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_RETIRED_MONITORED_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_RETIRED_MONITORED_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_RETIRED_INFORMATION_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_RETIRED_INFORMATION_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_RETIRED_WARNING_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_RETIRED_WARNING_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_RETIRED_FUNCTIONALLOSS_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_RETIRED_FUNCTIONALLOSS_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_EVENT_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_EVENT_COUNT));
        
        // Per MonitoredEvent instance
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_TYPE, 
            HELP_DATAPOINT_SYSEVENTS_TYPE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_LEVEL, 
            HELP_DATAPOINT_SYSEVENTS_LEVEL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_CREATION_TIME, 
            HELP_DATAPOINT_SYSEVENTS_CREATION_TIME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_OCCURRENCE_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_OCCURRENCE_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_LAST_OCCURRENCE_TIME, 
            HELP_DATAPOINT_SYSEVENTS_LAST_OCCURRENCE_TIME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_RESOLUTION_TIME, 
            HELP_DATAPOINT_SYSEVENTS_RESOLUTION_TIME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_COMMENT_COUNT, 
            HELP_DATAPOINT_SYSEVENTS_COMMENT_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSEVENTS_COMMENT, 
            HELP_DATAPOINT_SYSEVENTS_COMMENT));
        // The handler has no instance fields, so a new instance carries no state over from this
        // one.
        dataSet.setMonitoringDataSetImpl(new OSPDataSetSystemEventsImpl());
        return dataSet;
    }

    @Override
    public void get(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> parameters,
            Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        // The output media type sets the separator and line end used on every line below, so a
        // single response has one uniform format.
        MediaType outputType = parsedPath.getOutputType();
        // A missing or null MonitorSystemEvents entry in monitoredData yields null. The request
        // then fails with internalError and writes neither data points nor a success status.
        MonitorSystemEvents monitorSystemEvents = getMonitorSystemEvents(monitoredData);
        if (null == monitorSystemEvents) {
            showFailure(result, "internalError", outputType);
            return;
        }
        // Each entry pairs a component name with its MonitoredEvents. The collection is iterated
        // once, and its size is written first as the component count.
        Collection<Map.Entry<String, MonitoredEvents>> events = monitorSystemEvents.getEvents();
        
        // Zero-based component index used as the first suffix on every key below. It advances only
        // at the end of each component.
        int numComponent = 0;
        result.append(DATAPOINT_SYSEVENTS_COMPONENT_COUNT).append(getSeparator(outputType)).
            append(events.size()).append(getLineEnd(outputType));
        for (Map.Entry<String, MonitoredEvents> event : events) {
            String component = event.getKey();
            MonitoredEvents monitoredEvents = event.getValue();
                        
            // Example: the third component's name is written under sysEventsComponent.2, and every
            // point of that component carries the .2 suffix.
            result.append(DATAPOINT_SYSEVENTS_COMPONENT).
            append("." + numComponent).append(getSeparator(outputType)).
            append(component).
            append(getLineEnd(outputType));
            
            // Event summary
            result.append(DATAPOINT_SYSEVENTS_MAX_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(monitoredEvents.getMaxEvents()).
                append(getLineEnd(outputType));
            
            result.append(DATAPOINT_SYSEVENTS_RETIRED_MONITORED_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(monitoredEvents.getMonitoredRetiredCount()).
                append(getLineEnd(outputType));
            
            result.append(DATAPOINT_SYSEVENTS_RETIRED_INFORMATION_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(monitoredEvents.getInformationRetiredCount()).
                append(getLineEnd(outputType));

            result.append(DATAPOINT_SYSEVENTS_RETIRED_WARNING_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(monitoredEvents.getWarningRetiredCount()).
                append(getLineEnd(outputType));
            
            result.append(DATAPOINT_SYSEVENTS_RETIRED_FUNCTIONALLOSS_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(monitoredEvents.getFunctionalLossRetiredCount()).
                append(getLineEnd(outputType));
            
            // The event collection is fetched once, so the written event count and the events
            // enumerated below come from the same collection object.
            Collection<MonitoredEvent> componentEvents = monitoredEvents.getEvents();
            result.append(DATAPOINT_SYSEVENTS_EVENT_COUNT).
                append("." + numComponent).append(getSeparator(outputType)).
                append(componentEvents.size()).
                append(getLineEnd(outputType));
            
            // Zero-based event index within the current component. It restarts at 0 for each
            // component and forms the second suffix, for example sysEventsType.2.0 for the first
            // event of the third component.
            int numEvent = 0;
            for (MonitoredEvent componentEvent : componentEvents) {
                String type = componentEvent.getType();
                String levelName = componentEvent.getLevelDisplayName();
                // Times and counts are written as raw long values, with no formatting or unit
                // conversion.
                long creationTime = componentEvent.getCreationTime();
                long occurrenceCount = componentEvent.getOccurrenceCount();
                long lastOccurrenceTime = componentEvent.getLastOccurrenceTime();

                result.append(DATAPOINT_SYSEVENTS_TYPE).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(type).
                    append(getLineEnd(outputType));
                
                result.append(DATAPOINT_SYSEVENTS_LEVEL).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(levelName).
                    append(getLineEnd(outputType));
                 
                result.append(DATAPOINT_SYSEVENTS_CREATION_TIME).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(creationTime).
                    append(getLineEnd(outputType));
                
                result.append(DATAPOINT_SYSEVENTS_OCCURRENCE_COUNT).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(occurrenceCount).
                    append(getLineEnd(outputType));
                
                result.append(DATAPOINT_SYSEVENTS_LAST_OCCURRENCE_TIME).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(lastOccurrenceTime).
                    append(getLineEnd(outputType));
                
                // The value starts as the UnResolved marker. For a resolved event, the value from
                // getLastOccurrenceTime replaces it as a decimal string.
                String resolutionTime = RESOLUTION_TIME_UNRESOLVED;
                if (componentEvent.isResolved()) {
                    resolutionTime = Long.toString(componentEvent.getLastOccurrenceTime());
                }
                result.append(DATAPOINT_SYSEVENTS_RESOLUTION_TIME).
                    append("." + numComponent + "." + numEvent).append(getSeparator(outputType)).
                    append(resolutionTime).
                    append(getLineEnd(outputType));
                
                // The comment count comes before the comments, so a reader knows how many indexed
                // comment lines follow. An event with no comments yields a count of 0 and no
                // comment lines.
                Collection<String> comments = componentEvent.getComments();
                result.append(DATAPOINT_SYSEVENTS_COMMENT_COUNT).
                    append("." + numComponent + "." + numEvent)
                    .append(getSeparator(outputType)).append(comments.size()).
                    append(getLineEnd(outputType));
                // Third suffix: the second comment of the first event of the third component is
                // written as sysEventsComment.2.0.1.
                int numComment = 0;
                for (String comment : comments) {
                    result.append(DATAPOINT_SYSEVENTS_COMMENT).
                        append("." + numComponent + "." + numEvent + "." + numComment)
                        .append(getSeparator(outputType)).
                        append(comment).
                        append(getLineEnd(outputType));
                    numComment++;
                }
                numEvent++;
            }
            numComponent++;
        }
        // The success status is appended only after every component has been written; the early
        // failure return skips it.
        result.append("[status]").append(getSeparator(outputType)).append("success").append(getLineEnd(outputType));
    }

    /**
     * This data set cannot be written through set: the input is ignored and a
     * dataSetDoesNotSupportSet failure is written.
     */
    @Override
    public void set(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> inputData, 
        @SuppressWarnings("unused") Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        MediaType outputType = parsedPath.getOutputType();
        showFailure(result, "dataSetDoesNotSupportSet", outputType);
    }

    /**
     * Reset clears the event store rather than returning data. On success nothing is appended to
     * result; only a missing MonitorSystemEvents writes internalError.
     */
    @Override
    public void reset(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> inputData, 
        Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        MediaType outputType = parsedPath.getOutputType();
        MonitorSystemEvents monitorSystemEvents = getMonitorSystemEvents(monitoredData);
        if (null == monitorSystemEvents) {
            showFailure(result, "internalError", outputType);
            return;
        } 
        monitorSystemEvents.reset();
    }
    
    /**
     * The event store is registered in monitoredData under the fully qualified class name of
     * MonitorSystemEvents. A value of any other type raises ClassCastException at this cast.
     */
    private static MonitorSystemEvents getMonitorSystemEvents(Map<String,Object> monitoredData) {
        return (MonitorSystemEvents) monitoredData.get(MonitorSystemEvents.class.getName());
    } 
}
