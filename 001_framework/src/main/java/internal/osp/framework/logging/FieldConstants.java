/*
 * Declares one FieldIdentifiers constant per framework log field, each built once when the class
 * loads. The arguments follow the spelling order given in the class comment, so swapping two of
 * them would put a spelling into the wrong slot.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;

/**
 * The names of the framework's log fields, in the six spellings of {@link FieldIdentifiers}: id,
 * readable label, abbreviated label, parseable name, XML name and JSON name.
 */
public class FieldConstants
{
   public static final FieldIdentifiers FRAMEWORK_DEVICEID = new FieldIdentifiers(
      "deviceId", "Device Id", "DevId", "DeviceId", "deviceId", "deviceid");

   public static final FieldIdentifiers FRAMEWORK_TENANTID = new FieldIdentifiers(
      "tenantId", "Tenant Id", "TntId", "TenantId", "tenantId", "tenantid");

   public static final FieldIdentifiers FRAMEWORK_SERVICEID = new FieldIdentifiers(
      "serviceId", "Service Id", "SvcId", "ServiceId", "serviceId", "serviceid");

   /**
    * The id and the parseable, XML and JSON names spell this field as host IP, so a lookup by any
    * of those uses hostIp, not the constant's name.
    */
   public static final FieldIdentifiers FRAMEWORK_HOSTID = new FieldIdentifiers(
      "hostIp", "Host IP Address", "HstIp", "HostIp", "hostIp", "hostip");

   public static final FieldIdentifiers FRAMEWORK_DOMAIN = new FieldIdentifiers(
      "domain", "Domain", "Dmn", "Domain", "domain", "domain");

   public static final FieldIdentifiers FRAMEWORK_BASEURL = new FieldIdentifiers(
      "baseUrl", "Base URL", "BsUrl", "BaseUrl", "baseUrl", "baseurl");

   public static final FieldIdentifiers FRAMEWORK_REQUESTPARAMETERS = new FieldIdentifiers(
      "requestParameters", "Request Parameters", "ReqPrms", "RequestParameters", "requestParameters", "requestparameters");
}
