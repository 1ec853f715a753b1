package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.json.HasToJson;

/**
 * Builds a request for evaluation against an authorization policy.
 */
public interface PolicyEvaluationRequestBuilder {

   /**
    * Returns a JSON object representing the request.
    */
   public abstract HasToJson getRequestDocument();
   
   /**
    * Returns a policy evaluation response controller.
    */
   public abstract PolicyEvaluationResponseAllow getResponseParser();
}
