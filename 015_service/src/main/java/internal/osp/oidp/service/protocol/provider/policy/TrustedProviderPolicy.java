package internal.osp.oidp.service.protocol.provider.policy;

import internal.osp.framework.authentication.SOAPSecurityPolicy;

/**
 * A SOAP security policy that also serves as the entity policy for trusted providers.
 */
public class TrustedProviderPolicy extends SOAPSecurityPolicy implements EntityPolicy
{
   
}
