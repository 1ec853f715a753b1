package internal.osp.framework.monitoring.datasetimpl.tenant;

import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.framework.monitoring.datasetimpl.osp.OSPDataSetHttpInActiveImpl;
import internal.osp.framework.monitoring.datasetimpl.osp.OSPDataSetHttpInImpl;
import internal.osp.framework.monitoring.datasetimpl.osp.OSPDataSetLoggingDriversImpl;

import java.util.Map;

/**
 * Root of the tenant monitoring tree; it carries no values of its own, so get, set and reset
 * always report a failure and only the child datasets hold data.
 */
public class TenantDataSetRootImpl implements IMonitoringDataSetImpl
{
  /**
   * The root dataset name
   */
  public static final String DATASET_TENANT_ROOT = "Tenant";

  /**
   * Help text shown with the root dataset in the schema output.
   */
  private static final String HELP_DATASET_TENANT_ROOT = "Contains all data pertaining to the Tenant.";


  /**
   * Get the schema for the dataset
   *
   * @return The schema the defines the structure, type, etc. of this dataset
   */
  @Override
  public MonitoringSchemaDataSet getDataSet(Map<String, Object> dataStore)
  {
    // Create the dataset
    MonitoringSchemaDataSet itemDataSet = new MonitoringSchemaDataSet(DATASET_TENANT_ROOT, HELP_DATASET_TENANT_ROOT);

    // Add Data Set for HTTP traffic
    itemDataSet.addDataSet(new OSPDataSetHttpInImpl().getDataSet(dataStore));
    // Each call builds a fresh child implementation, so the schema reflects the tenant map passed
    // in on every request rather than a cached copy.
    itemDataSet.addDataSet(new OSPDataSetHttpInActiveImpl().getDataSet(dataStore));

    // Add Data Set for OSP Logger Drivers
    itemDataSet.addDataSet(new OSPDataSetLoggingDriversImpl().getDataSet(dataStore));

    // Children appear in the order added: HTTP in, HTTP in active, then logging drivers.
    return itemDataSet;
  }

  /**
   * (NOT IMPLEMENTED) Gets a dataset
   *
   * @param buffer      The builder receiving the output
   * @param params      The input parameters to the GET
   * @param queryParams The plane query params (before path removed from them)
   * @param path        Parsed path from which to get dataset
   */
  @Override
  public void get(StringBuilder buffer, Map<String, Object> params, Map<String, Object> queryParams, MonitoringParsedPath path)
  {
    // There isn't anything to get at this time
    OSPMonitoringUtil.showFailure(buffer, "dataSetDoesNotSupportGet", path.getOutputType());
  }

  /**
   * (NOT IMPLEMENTED) Sets the values of the dataset
   *
   * @param buffer      The builder receiving the output
   * @param params      The input parameters to the SET
   * @param queryParams The plane query params (before path removed from them)
   * @param path        Parsed path from which to get dataset
   */
  @Override
  public void set(StringBuilder buffer, Map<String, Object> params, Map<String, Object> queryParams, MonitoringParsedPath path)
  {
    // Let's return an error because there is nothing to set
    OSPMonitoringUtil.showFailure(buffer, "dataSetDoesNotSupportSet", path.getOutputType());
  }

  /**
   * (NOT IMPLEMENTED) Resets the values of the dataset
   *
   * @param buffer      The builder receiving the output
   * @param params      The input parameters to the RESET
   * @param queryParams The plane query params (before path removed from them)
   * @param path        Parsed path from which to get dataset
   */
  @Override
  public void reset(StringBuilder buffer, Map<String, Object> params, Map<String, Object> queryParams, MonitoringParsedPath path)
  {
    // Let's return an error because there is nothing to reset
    OSPMonitoringUtil.showFailure(buffer, "dataSetDoesNotSupportReset", path.getOutputType());
  }
}
