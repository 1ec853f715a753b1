/*
 * Defines the naming constants for the service's log entry fields. Each field gets six strings,
 * one name per format, and a FieldIdentifiers object that bundles them in a fixed argument order.
 * The entries are grouped under authentication contract, federated entity, federated identity and
 * session headings. The enum field types in this package build their metadata from these bundles:
 * IdentityFields uses the name identifier and SessionFields uses the session id. Apart from
 * building each bundle once when the class initialises, nothing here runs.
 */
package internal.osp.oidp.service.logging;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;

/**
 * Holds only static members, so callers read the constants directly and never need an instance.
 * Each String constant is a compile-time constant, which Java copies into every class that
 * references it. Changing a value here therefore means recompiling those classes too. The
 * FieldIdentifiers objects, by contrast, are read at run time.
 */
public class FieldConstants
{
   // ******************************** Authentication Context Fields *******************************

   // AuthContractUri
   public static final String CONTRACT_CONTRACTURI_ID = "authContractUri";
   /**
    * The readable form is free text with spaces and is not derived from the id; here it spells the
    * words of the id out in full.
    */
   public static final String CONTRACT_CONTRACTURI_READABLE = "Authentication Contract URI";
   /**
    * Abbreviated forms are hand-chosen short labels, not computed from the other names. All
    * abbreviations in this class are distinct, so a new field needs its own label that does not
    * repeat an existing one.
    */
   public static final String CONTRACT_CONTRACTURI_READABLE_ABBREVIATED = "AthCtrUri";
   /**
    * The parseable form is the id with its first letter upper-cased, so "authContractUri" becomes
    * "AuthContractUri"; every entry in this class follows that rule.
    */
   public static final String CONTRACT_CONTRACTURI_PARSEABLE = "AuthContractUri";
   /**
    * In every entry of this class the XML form is identical to the id string.
    */
   public static final String CONTRACT_CONTRACTURI_XML = "authContractUri";
   /**
    * The JSON form is the id lower-cased, so "authContractUri" becomes "authcontracturi". Because
    * case is lost, two ids that differ only in case would share one JSON name; the JSON names here
    * are all distinct.
    */
   public static final String CONTRACT_CONTRACTURI_JSON = "authcontracturi";
   /**
    * Argument order is id, readable, abbreviated, parseable, XML, JSON. Every argument is a plain
    * String, so swapping two of them still compiles but pairs a name with the wrong format when
    * the bundle is later asked for a format.
    */
   public static final FieldIdentifiers CONTRACT_CONTRACTURI = new FieldIdentifiers(
      FieldConstants.CONTRACT_CONTRACTURI_ID,
      FieldConstants.CONTRACT_CONTRACTURI_READABLE,
      FieldConstants.CONTRACT_CONTRACTURI_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_CONTRACTURI_PARSEABLE,
      FieldConstants.CONTRACT_CONTRACTURI_XML,
      FieldConstants.CONTRACT_CONTRACTURI_JSON);

   // AuthContractId
   public static final String CONTRACT_CONTRACTID_ID = "authContractId";
   public static final String CONTRACT_CONTRACTID_READABLE = "Authentication Contract Id";
   /**
    * Authentication abbreviations follow one pattern: "Ath", then "Ctr", "Mtd", "Cls" or "Src" for
    * the middle word, then "Uri", "Id" or "Nm" for the last word.
    */
   public static final String CONTRACT_CONTRACTID_READABLE_ABBREVIATED = "AthCtrId";
   public static final String CONTRACT_CONTRACTID_PARSEABLE = "AuthContractId";
   public static final String CONTRACT_CONTRACTID_XML = "authContractId";
   public static final String CONTRACT_CONTRACTID_JSON = "authcontractid";
   /**
    * Created once during class initialisation; every reader of this constant gets the same bundle
    * object.
    */
   public static final FieldIdentifiers CONTRACT_CONTRACTID = new FieldIdentifiers(
      FieldConstants.CONTRACT_CONTRACTID_ID,
      FieldConstants.CONTRACT_CONTRACTID_READABLE,
      FieldConstants.CONTRACT_CONTRACTID_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_CONTRACTID_PARSEABLE,
      FieldConstants.CONTRACT_CONTRACTID_XML,
      FieldConstants.CONTRACT_CONTRACTID_JSON);

   // AuthContractName
   public static final String CONTRACT_CONTRACTNAME_ID = "authContractName";
   public static final String CONTRACT_CONTRACTNAME_READABLE = "Authentication Contract Name";
   public static final String CONTRACT_CONTRACTNAME_READABLE_ABBREVIATED = "AthCtrNm";
   public static final String CONTRACT_CONTRACTNAME_PARSEABLE = "AuthContractName";
   public static final String CONTRACT_CONTRACTNAME_XML = "authContractName";
   public static final String CONTRACT_CONTRACTNAME_JSON = "authcontractname";
   public static final FieldIdentifiers CONTRACT_CONTRACTNAME = new FieldIdentifiers(
      FieldConstants.CONTRACT_CONTRACTNAME_ID,
      FieldConstants.CONTRACT_CONTRACTNAME_READABLE,
      FieldConstants.CONTRACT_CONTRACTNAME_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_CONTRACTNAME_PARSEABLE,
      FieldConstants.CONTRACT_CONTRACTNAME_XML,
      FieldConstants.CONTRACT_CONTRACTNAME_JSON);

   // AuthMethodId
   public static final String CONTRACT_METHODID_ID = "authMethodId";
   /**
    * The readable names in this group all start with the full word "Authentication", while the ids
    * start with "auth".
    */
   public static final String CONTRACT_METHODID_READABLE = "Authentication Method Id";
   public static final String CONTRACT_METHODID_READABLE_ABBREVIATED = "AthMtdId";
   public static final String CONTRACT_METHODID_PARSEABLE = "AuthMethodId";
   public static final String CONTRACT_METHODID_XML = "authMethodId";
   public static final String CONTRACT_METHODID_JSON = "authmethodid";
   public static final FieldIdentifiers CONTRACT_METHODID = new FieldIdentifiers(
      FieldConstants.CONTRACT_METHODID_ID,
      FieldConstants.CONTRACT_METHODID_READABLE,
      FieldConstants.CONTRACT_METHODID_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_METHODID_PARSEABLE,
      FieldConstants.CONTRACT_METHODID_XML,
      FieldConstants.CONTRACT_METHODID_JSON);

   // AuthMethodName
   public static final String CONTRACT_METHODNAME_ID = "authMethodName";
   public static final String CONTRACT_METHODNAME_READABLE = "Authentication Method Name";
   public static final String CONTRACT_METHODNAME_READABLE_ABBREVIATED = "AthMtdNm";
   public static final String CONTRACT_METHODNAME_PARSEABLE = "AuthMethodName";
   public static final String CONTRACT_METHODNAME_XML = "authMethodName";
   public static final String CONTRACT_METHODNAME_JSON = "authmethodname";
   public static final FieldIdentifiers CONTRACT_METHODNAME = new FieldIdentifiers(
      FieldConstants.CONTRACT_METHODNAME_ID,
      FieldConstants.CONTRACT_METHODNAME_READABLE,
      FieldConstants.CONTRACT_METHODNAME_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_METHODNAME_PARSEABLE,
      FieldConstants.CONTRACT_METHODNAME_XML,
      FieldConstants.CONTRACT_METHODNAME_JSON);

   // AuthClassId
   public static final String CONTRACT_CLASSID_ID = "authClassId";
   public static final String CONTRACT_CLASSID_READABLE = "Authentication Class Id";
   public static final String CONTRACT_CLASSID_READABLE_ABBREVIATED = "AthClsId";
   public static final String CONTRACT_CLASSID_PARSEABLE = "AuthClassId";
   public static final String CONTRACT_CLASSID_XML = "authClassId";
   public static final String CONTRACT_CLASSID_JSON = "authclassid";
   public static final FieldIdentifiers CONTRACT_CLASSID = new FieldIdentifiers(
      FieldConstants.CONTRACT_CLASSID_ID,
      FieldConstants.CONTRACT_CLASSID_READABLE,
      FieldConstants.CONTRACT_CLASSID_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_CLASSID_PARSEABLE,
      FieldConstants.CONTRACT_CLASSID_XML,
      FieldConstants.CONTRACT_CLASSID_JSON);

   // AuthClassName
   public static final String CONTRACT_CLASSNAME_ID = "authClassName";
   public static final String CONTRACT_CLASSNAME_READABLE = "Authentication Class Name";
   public static final String CONTRACT_CLASSNAME_READABLE_ABBREVIATED = "AthClsNm";
   public static final String CONTRACT_CLASSNAME_PARSEABLE = "AuthClassName";
   public static final String CONTRACT_CLASSNAME_XML = "authClassName";
   public static final String CONTRACT_CLASSNAME_JSON = "authclassname";
   public static final FieldIdentifiers CONTRACT_CLASSNAME = new FieldIdentifiers(
      FieldConstants.CONTRACT_CLASSNAME_ID,
      FieldConstants.CONTRACT_CLASSNAME_READABLE,
      FieldConstants.CONTRACT_CLASSNAME_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_CLASSNAME_PARSEABLE,
      FieldConstants.CONTRACT_CLASSNAME_XML,
      FieldConstants.CONTRACT_CLASSNAME_JSON);

   // AuthSourceId
   public static final String CONTRACT_SOURCEID_ID = "authSourceId";
   public static final String CONTRACT_SOURCEID_READABLE = "Authentication Source Id";
   public static final String CONTRACT_SOURCEID_READABLE_ABBREVIATED = "AthSrcId";
   public static final String CONTRACT_SOURCEID_PARSEABLE = "AuthSourceId";
   public static final String CONTRACT_SOURCEID_XML = "authSourceId";
   public static final String CONTRACT_SOURCEID_JSON = "authsourceid";
   public static final FieldIdentifiers CONTRACT_SOURCEID = new FieldIdentifiers(
      FieldConstants.CONTRACT_SOURCEID_ID,
      FieldConstants.CONTRACT_SOURCEID_READABLE,
      FieldConstants.CONTRACT_SOURCEID_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_SOURCEID_PARSEABLE,
      FieldConstants.CONTRACT_SOURCEID_XML,
      FieldConstants.CONTRACT_SOURCEID_JSON);

   // AuthSourceName
   public static final String CONTRACT_SOURCENAME_ID = "authSourceName";
   public static final String CONTRACT_SOURCENAME_READABLE = "Authentication Source Name";
   public static final String CONTRACT_SOURCENAME_READABLE_ABBREVIATED = "AthSrcNm";
   public static final String CONTRACT_SOURCENAME_PARSEABLE = "AuthSourceName";
   public static final String CONTRACT_SOURCENAME_XML = "authSourceName";
   public static final String CONTRACT_SOURCENAME_JSON = "authsourcename";
   public static final FieldIdentifiers CONTRACT_SOURCENAME = new FieldIdentifiers(
      FieldConstants.CONTRACT_SOURCENAME_ID,
      FieldConstants.CONTRACT_SOURCENAME_READABLE,
      FieldConstants.CONTRACT_SOURCENAME_READABLE_ABBREVIATED,
      FieldConstants.CONTRACT_SOURCENAME_PARSEABLE,
      FieldConstants.CONTRACT_SOURCENAME_XML,
      FieldConstants.CONTRACT_SOURCENAME_JSON);

   // ******************************** Federated Entity Fields *************************************

   // TrustedProviderId
   public static final String ENTITY_TRUSTEDPROVIDERID_ID = "trustedProviderId";
   /**
    * Readable names in the entity group drop the "Authentication" prefix and use plain words, as
    * in "Trusted Provider Id".
    */
   public static final String ENTITY_TRUSTEDPROVIDERID_READABLE = "Trusted Provider Id";
   /**
    * Entity abbreviations start with "TrPr" for the trusted-provider entries and "Me" for the
    * meEntity entries, then end in "Id" or "Nm".
    */
   public static final String ENTITY_TRUSTEDPROVIDERID_READABLE_ABBREVIATED = "TrPrId";
   public static final String ENTITY_TRUSTEDPROVIDERID_PARSEABLE = "TrustedProviderId";
   public static final String ENTITY_TRUSTEDPROVIDERID_XML = "trustedProviderId";
   public static final String ENTITY_TRUSTEDPROVIDERID_JSON = "trustedproviderid";
   public static final FieldIdentifiers ENTITY_TRUSTEDPROVIDERID = new FieldIdentifiers(
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_ID,
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_READABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_PARSEABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_XML,
      FieldConstants.ENTITY_TRUSTEDPROVIDERID_JSON);

   // TrustedProviderProviderId
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_ID = "trustedProviderProviderId";
   /**
    * The readable text repeats "Trusted Provider", and the abbreviation "TrPrTrPrId" follows it.
    * The id, parseable, XML and JSON forms spell "ProviderProvider" instead, so here the readable
    * and abbreviated forms do not follow the id word for word.
    */
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_READABLE = "Trusted Provider Trusted Provider Id";
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_READABLE_ABBREVIATED = "TrPrTrPrId";
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_PARSEABLE = "TrustedProviderProviderId";
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_XML = "trustedProviderProviderId";
   public static final String ENTITY_TRUSTEDPROVIDERPROVIDERID_JSON = "trustedproviderproviderid";
   public static final FieldIdentifiers ENTITY_TRUSTEDPROVIDERPROVIDERID = new FieldIdentifiers(
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_ID,
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_READABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_PARSEABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_XML,
      FieldConstants.ENTITY_TRUSTEDPROVIDERPROVIDERID_JSON);

   // TrustedProviderName
   public static final String ENTITY_TRUSTEDPROVIDERNAME_ID = "trustedProviderName";
   public static final String ENTITY_TRUSTEDPROVIDERNAME_READABLE = "Trusted Provider Name";
   public static final String ENTITY_TRUSTEDPROVIDERNAME_READABLE_ABBREVIATED = "TrPrNm";
   public static final String ENTITY_TRUSTEDPROVIDERNAME_PARSEABLE = "TrustedProviderName";
   public static final String ENTITY_TRUSTEDPROVIDERNAME_XML = "trustedProviderName";
   public static final String ENTITY_TRUSTEDPROVIDERNAME_JSON = "trustedprovidername";
   public static final FieldIdentifiers ENTITY_TRUSTEDPROVIDERNAME = new FieldIdentifiers(
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_ID,
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_READABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_PARSEABLE,
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_XML,
      FieldConstants.ENTITY_TRUSTEDPROVIDERNAME_JSON);

   // MeEntityId
   public static final String ENTITY_MEID_ID = "meEntityId";
   /**
    * The readable form uses "My" where the id uses "me". Editing this label leaves the other five
    * strings of the entry untouched.
    */
   public static final String ENTITY_MEID_READABLE = "My Entity Id";
   public static final String ENTITY_MEID_READABLE_ABBREVIATED = "MeId";
   public static final String ENTITY_MEID_PARSEABLE = "MeEntityId";
   public static final String ENTITY_MEID_XML = "meEntityId";
   public static final String ENTITY_MEID_JSON = "meentityid";
   public static final FieldIdentifiers ENTITY_MEID = new FieldIdentifiers(
      FieldConstants.ENTITY_MEID_ID,
      FieldConstants.ENTITY_MEID_READABLE,
      FieldConstants.ENTITY_MEID_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_MEID_PARSEABLE,
      FieldConstants.ENTITY_MEID_XML,
      FieldConstants.ENTITY_MEID_JSON);

   // MeEntityProviderId
   public static final String ENTITY_MEPROVIDERID_ID = "meEntityProviderId";
   public static final String ENTITY_MEPROVIDERID_READABLE = "My Entity Provider Id";
   public static final String ENTITY_MEPROVIDERID_READABLE_ABBREVIATED = "MePrId";
   public static final String ENTITY_MEPROVIDERID_PARSEABLE = "MeEntityProviderId";
   public static final String ENTITY_MEPROVIDERID_XML = "meEntityProviderId";
   public static final String ENTITY_MEPROVIDERID_JSON = "meentityproviderid";
   public static final FieldIdentifiers ENTITY_MEPROVIDERID = new FieldIdentifiers(
      FieldConstants.ENTITY_MEPROVIDERID_ID,
      FieldConstants.ENTITY_MEPROVIDERID_READABLE,
      FieldConstants.ENTITY_MEPROVIDERID_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_MEPROVIDERID_PARSEABLE,
      FieldConstants.ENTITY_MEPROVIDERID_XML,
      FieldConstants.ENTITY_MEPROVIDERID_JSON);

   // MeEntityProviderName
   public static final String ENTITY_MEPROVIDERNAME_ID = "meEntityProviderName";
   public static final String ENTITY_MEPROVIDERNAME_READABLE = "My Entity Provider Name";
   public static final String ENTITY_MEPROVIDERNAME_READABLE_ABBREVIATED = "MePrNm";
   public static final String ENTITY_MEPROVIDERNAME_PARSEABLE = "MeEntityProviderName";
   public static final String ENTITY_MEPROVIDERNAME_XML = "meEntityProviderName";
   public static final String ENTITY_MEPROVIDERNAME_JSON = "meentityprovidername";
   public static final FieldIdentifiers ENTITY_MEPROVIDERNAME = new FieldIdentifiers(
      FieldConstants.ENTITY_MEPROVIDERNAME_ID,
      FieldConstants.ENTITY_MEPROVIDERNAME_READABLE,
      FieldConstants.ENTITY_MEPROVIDERNAME_READABLE_ABBREVIATED,
      FieldConstants.ENTITY_MEPROVIDERNAME_PARSEABLE,
      FieldConstants.ENTITY_MEPROVIDERNAME_XML,
      FieldConstants.ENTITY_MEPROVIDERNAME_JSON);

   // ******************************** Federated Identity Fields ***********************************

   // NameIdentifier
   public static final String IDENTITY_NAMEIDENTIFIER_ID = "nameIdentifier";
   /**
    * The identity group has only this entry, and IdentityFields.OIDP_FIELD_NAMEIDENTIFIER is built
    * from its bundle.
    */
   public static final String IDENTITY_NAMEIDENTIFIER_READABLE = "Name Identifier";
   public static final String IDENTITY_NAMEIDENTIFIER_READABLE_ABBREVIATED = "NmId";
   public static final String IDENTITY_NAMEIDENTIFIER_PARSEABLE = "NameIdentifier";
   public static final String IDENTITY_NAMEIDENTIFIER_XML = "nameIdentifier";
   public static final String IDENTITY_NAMEIDENTIFIER_JSON = "nameidentifier";
   /**
    * IdentityFields passes this bundle to FieldMetadataFactory.create together with String.class.
    */
   public static final FieldIdentifiers IDENTITY_NAMEIDENTIFIER = new FieldIdentifiers(
      FieldConstants.IDENTITY_NAMEIDENTIFIER_ID,
      FieldConstants.IDENTITY_NAMEIDENTIFIER_READABLE,
      FieldConstants.IDENTITY_NAMEIDENTIFIER_READABLE_ABBREVIATED,
      FieldConstants.IDENTITY_NAMEIDENTIFIER_PARSEABLE,
      FieldConstants.IDENTITY_NAMEIDENTIFIER_XML,
      FieldConstants.IDENTITY_NAMEIDENTIFIER_JSON);

   // ******************************** Session Fields **********************************************

   // SessionId
   public static final String SESSION_ID_ID = "sessionId";
   /**
    * The session group also has a single entry, used by SessionFields.OIDP_FIELD_SESSIONID.
    */
   public static final String SESSION_ID_READABLE = "Session Id";
   /**
    * Unlike the three-letter pieces of the contract abbreviations, "SessId" keeps four letters of
    * "Session".
    */
   public static final String SESSION_ID_READABLE_ABBREVIATED = "SessId";
   public static final String SESSION_ID_PARSEABLE = "SessionId";
   public static final String SESSION_ID_XML = "sessionId";
   /**
    * Applying the rules above, the id "sessionId" gives parseable "SessionId", XML "sessionId" and
    * JSON "sessionid".
    */
   public static final String SESSION_ID_JSON = "sessionid";
   /**
    * Like every bundle here, it names each string by its qualified name,
    * FieldConstants.SESSION_ID_ID and so on. A new field follows the same layout of six strings
    * plus one bundle.
    */
   public static final FieldIdentifiers SESSION_ID = new FieldIdentifiers(
      FieldConstants.SESSION_ID_ID,
      FieldConstants.SESSION_ID_READABLE,
      FieldConstants.SESSION_ID_READABLE_ABBREVIATED,
      FieldConstants.SESSION_ID_PARSEABLE,
      FieldConstants.SESSION_ID_XML,
      FieldConstants.SESSION_ID_JSON);
}
