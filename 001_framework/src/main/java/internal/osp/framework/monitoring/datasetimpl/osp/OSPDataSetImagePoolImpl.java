/*
 * Publishes the platform-wide image pool as a read-only monitoring data set. getDataSet builds the
 * schema, pairing each data point name with its help text and attaching a new instance of this
 * class as the handler. get reads the singleton OSPImagePool, walking clients, then each client's
 * image sets, then each set's images, and writes one name, separator, value line per data point,
 * with dotted indices added to the name to tell entries apart; it ends with a status line. set and
 * reset only write a failure message, and the class keeps no fields, so all state it reports lives
 * in the image pool.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.osp.common.imagepool.Image;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class OSPDataSetImagePoolImpl implements IMonitoringDataSetImpl {

    //********************************************
    //DataSet
    //********************************************

    public static final String DATASET_IMAGEPOOL = "imagepool";

    /**
     * Besides naming schema entries, each data point name is the key prefix written by get, which
     * adds a suffix of one index (client), two indices (client and image set) or three indices
     * (client, image set and image).
     */
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_COUNT = "imagepoolClientCount";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_ID = "imagepoolClientId";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_COUNT = "imagepoolClientImageSetCount";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_ID = "imagepoolClientImageSetId";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_DISPLAYNAME = "imagepoolClientImageSetDisplayName";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_HEIGHT = "imagepoolClientImageSetHeight";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_WIDTH = "imagepoolClientImageSetWidth";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_COUNT = "imagepoolClientImageSetImageCount";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_TYPE = "imagepoolClientImageSetImageType";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_URL = "imagepoolClientImageSetImageUrl";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LABEL = "imagepoolClientImageSetImageLabel";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_ALTTEXT = "imagepoolClientImageSetImageAltText";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LOCALE = "imagepoolClientImageSetImageLocale";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_MEDIATYPE = "imagepoolClientImageSetImageMediaType";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILENAME = "imagepoolClientImageSetImageFileName";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEEXTENSTION = "imagepoolClientImageSetImageFileExtension";
    public static final String DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEPATH = "imagepoolClientImageSetImageFilePath";

    /**
     * Each help text is paired with the data point of the same suffix in getDataSet and only
     * appears in the schema, never in get's output.
     */
    public static final String HELP_DATASET_IMAGEPOOL = "The image pool used for the entire OSP platform. Includes all images for all tenants and services.";

    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_COUNT = "The number of distinct clients currently using the image pool.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_ID = "The id of a client currently using the image pool.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_COUNT = "The number of distinct image sets associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_ID = "The image set id of an image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_DISPLAYNAME = "The display name of the image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_HEIGHT = "The pixel height of all images in the image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_WIDTH = "The pixel width of all images in the image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_COUNT = "The number of images in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_TYPE = "The type (EMBEDDED, EXTERNAL, TRANSIENT) of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_URL = "The URL of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LABEL = "The text label of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_ALTTEXT = "The alternate text of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LOCALE = "The locale(s) of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_MEDIATYPE = "The media type(s) of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILENAME = "The file name of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEEXTENSTION = "The file extension of the current image in the containing image set associated with the containing client.";
    public static final String HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEPATH = "The file path of the current image in the containing image set associated with the containing client.";

    //********************************************
    //Constructor
    //********************************************

    public OSPDataSetImagePoolImpl(Map<String, Object> environmentProperties) {
        // The environment map is accepted but not read, and the class has no fields, so every
        // instance behaves the same.
        super();
    }
    
    //********************************************
    //Schema
    //********************************************
    
    @Override
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> environmentProperties) {
        
        // The data set name is the identifier under which this set's values are grouped; the help
        // text describes it to schema readers.
        MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_IMAGEPOOL, HELP_DATASET_IMAGEPOOL);

        // Data points are registered in the order listed here, which matches get's output order
        // except that the file extension entry is added before the file name entry.
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_COUNT, HELP_DATAPOINT_IMAGEPOOL_CLIENT_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_ID, HELP_DATAPOINT_IMAGEPOOL_CLIENT_ID));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_COUNT, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_ID, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_ID));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_DISPLAYNAME, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_DISPLAYNAME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_HEIGHT, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_HEIGHT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_WIDTH, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_WIDTH));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_COUNT, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_TYPE, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_TYPE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_URL, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_URL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LABEL, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LABEL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_ALTTEXT, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_ALTTEXT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LOCALE, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LOCALE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_MEDIATYPE, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_MEDIATYPE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEEXTENSTION, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEEXTENSTION));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILENAME, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILENAME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEPATH, HELP_DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEPATH));

        // The schema carries its own handler, so requests that resolve to this data set are
        // answered by a new instance rather than by this one.
        dataSet.setMonitoringDataSetImpl(new OSPDataSetImagePoolImpl(environmentProperties));
        
        return dataSet;

    }
    
    //********************************************
    //REST
    //********************************************

    @Override
    public void get(
        StringBuilder output, 
        Map<String, Object> environmentProperties, 
        Map<String, Object> localProperties, 
        MonitoringParsedPath parsedPath) {
                
        // The output media type picks the separator and line end for every line below, so one walk
        // can produce different formats.
        MediaType outputType = parsedPath.getOutputType();

        // The pool is fetched once per request through its singleton accessor, and every lookup
        // below uses this same instance.
        OSPImagePool imagePool = OSPImagePool.getInstance();
        // The request is only dereferenced while building image URLs, so the local properties must
        // hold it under the HttpServletRequest class name whenever any image set has at least one
        // image; otherwise getContextPath is called on null.
        HttpServletRequest servletRequest = this.getHttpServletRequest(localProperties);
        
        // The client count line comes first and is the collection's size, so it equals the number
        // of imagepoolClientId lines that follow.
        Collection<String> clientIds = imagePool.getClientIds();
            
        output.append(DATAPOINT_IMAGEPOOL_CLIENT_COUNT).append(OSPMonitoringUtil.getSeparator(outputType)).append(clientIds.size()).append(OSPMonitoringUtil.getLineEnd(outputType));

        // Starting at -1 and incrementing at the top of the loop gives the first client index 0;
        // for two clients the keys are imagepoolClientId.0 and imagepoolClientId.1.
        int i = -1;
        for (String clientId : clientIds) {
            
            i++;
            
            output.append(DATAPOINT_IMAGEPOOL_CLIENT_ID).append(".").append(i).append(OSPMonitoringUtil.getSeparator(outputType)).append(clientId).append(OSPMonitoringUtil.getLineEnd(outputType));
            
            // Image set ids are looked up by the full client id, while the image set itself is
            // later looked up by the tenant and service ids derived from that client id.
            Collection<String> imageSetIds = imagePool.getImageSetIds(clientId);
            
            // This count uses only the client index, for example imagepoolClientImageSetCount.0,
            // and is written before any image set lines for that client.
            output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(outputType)).append(imageSetIds.size()).append(OSPMonitoringUtil.getLineEnd(outputType));

            // Same pattern as the client index: j restarts at -1 for each client, so the first
            // image set of client 1 is written as imagepoolClientImageSetId.1.0.
            int j = -1;
            for (String imageSetId : imageSetIds) {
                
                j++;
                // The id line is written before the lookup, so an id still appears even when no
                // image set is found for it.
                output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_ID).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(outputType)).append(imageSetId).append(OSPMonitoringUtil.getLineEnd(outputType));

                ImageSet imageSet = imagePool.getImageSet(OSPImagePool.getTenantId(clientId), OSPImagePool.getServiceId(clientId), imageSetId);
                // When the lookup returns null, the id line stands alone and no display name, size
                // or image lines are written for that j index.
                if (null != imageSet) {
                
                    output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_DISPLAYNAME).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(outputType)).append(imageSet.getDisplayName()).append(OSPMonitoringUtil.getLineEnd(outputType));
                    output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_HEIGHT).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(outputType)).append(imageSet.getHeight()).append(OSPMonitoringUtil.getLineEnd(outputType));
                    output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_WIDTH).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(outputType)).append(imageSet.getWidth()).append(OSPMonitoringUtil.getLineEnd(outputType));
                   
                    // Images are keyed by a locale string, so the map holds one image per key and
                    // its size is the image count reported just below.
                    Map<String, Image> images = imageSet.getImages();
                    
                    output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_COUNT).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(outputType)).append(images.size()).append(OSPMonitoringUtil.getLineEnd(outputType));

                    // Unlike i and j, k starts at 0 and is incremented at the end of the body;
                    // both forms give the first image index 0, as in
                    // imagepoolClientImageSetImageUrl.0.0.0.
                    int k = 0;
                    for (String locale : images.keySet()) {
                    
                        // The loop variable is only used as a map key here; the image's own locale
                        // is reported separately through getLocale.
                        Image image = images.get(locale);
                        // The URL is built from the request's context path plus the tenant,
                        // service and image set ids, and is passed a null Locale rather than the
                        // loop's locale key, so the same URL and file path are computed for every
                        // image in a set.
                        String url = imagePool.getImageUrl(new GenericURI(servletRequest.getContextPath()), OSPImagePool.getTenantId(clientId), OSPImagePool.getServiceId(clientId), imageSetId, (Locale)null);
                        String filePath = imagePool.getImageFilePath(OSPImagePool.getTenantId(clientId), OSPImagePool.getServiceId(clientId), imageSetId, (Locale)null);

                        // The type shown is the simple name of the image's runtime class, so the
                        // value depends on which Image subclass the pool stored.
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_TYPE).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getClass().getSimpleName()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_URL).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(url).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LABEL).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getLabel()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_ALTTEXT).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getAltText()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        // Values are written with StringBuilder.append, so a null locale, label or
                        // other field appears as the text null instead of being left out.
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_LOCALE).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getLocale()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_MEDIATYPE).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getMediaType()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILENAME).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getFileName()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEEXTENSTION).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(image.getFileExtension()).append(OSPMonitoringUtil.getLineEnd(outputType));
                        output.append(DATAPOINT_IMAGEPOOL_CLIENT_IMAGESET_IMAGE_FILEPATH).append(".").append(i).append(".").append(j).append(".").append(k).append(OSPMonitoringUtil.getSeparator(outputType)).append(filePath).append(OSPMonitoringUtil.getLineEnd(outputType));

                        // Incrementing after writing all nine image lines keeps all of them on the
                        // same k index.
                        k++;
                                
                    }
                
                }
            
            }
        
        }

        // The status line is written only once the full walk has finished; an exception during the
        // walk stops before it, so a missing status line means the output is incomplete.
        output.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).append("success").append(OSPMonitoringUtil.getLineEnd(outputType));

    }

    /**
     * This data set is read-only: a set request writes a failure with the dataSetDoesNotSupportSet
     * key in the requested output format and leaves the pool unchanged.
     */
    @Override
    public void set(
        StringBuilder output, 
        Map<String, Object> environmentProperties, 
        Map<String, Object> localProperties, 
        MonitoringParsedPath parsedPath) {

        OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportSet", parsedPath.getOutputType());

    }
    
    /**
     * Reset is rejected the same way as set, using the dataSetDoesNotSupportReset key, so nothing
     * in the image pool can be cleared through this data set.
     */
    @Override
    public void reset(
        StringBuilder output, 
        Map<String, Object> environmentProperties, 
        Map<String, Object> localProperties, 
        MonitoringParsedPath parsedPath) {
                                            
        OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportReset", parsedPath.getOutputType()); 

    }

    //********************************************
    //Utility
    //********************************************

    private HttpServletRequest getHttpServletRequest(Map<String, Object> localProperties) {

        // The request is stored under the fully qualified class name as its key; a missing entry
        // yields null, and the cast cannot fail on null.
        return (HttpServletRequest)localProperties.get(HttpServletRequest.class.getName());

    }

}
