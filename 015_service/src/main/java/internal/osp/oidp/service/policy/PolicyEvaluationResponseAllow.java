package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.json.HasFromJson;

/**
 * Indicates whether or not the policy allows or denies the operation based 
 * on the authorization policy evaluation result.
 */
public interface PolicyEvaluationResponseAllow extends HasFromJson {

   
   /**
    * Returns <code>true</code> if allowed for authorization
    */
   public abstract boolean isAllowed();

}
