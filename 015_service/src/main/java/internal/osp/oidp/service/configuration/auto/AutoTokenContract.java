/*
 * Adds a bearer token contract executable and a local contract with a fixed URI when the
 * configuration has neither a default token contract nor a contract with that URI. The contract
 * references the new executable, then every role mapping and role assignment executable already
 * present. autoConfigure uses the authentication section without a null check, and
 * wantAutoConfigure is what rules out a null section.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGBearerTokenAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthentication;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGRoleAssignment;
import internal.osp.oidp.configuration.xml.schema.CFGRoleMapping;
import internal.osp.oidp.service.configuration.AutoConfItem;
import internal.osp.oidp.service.logging.NIDPLogging;

public class AutoTokenContract implements AutoConfItem
{
    private static final String AUTO_CE_ID = "{$auto}-token-ce";
    private static final String AUTO_CE_DISPLAY_NAME = "Automatically-generated Bearer Token Contract Executable";
    private static final String AUTO_CONTRACT_ID = "{$auto}-token-contract";
    private static final String AUTO_CONTRACT_DISPLAY_NAME = "Automatically-generated Bearer Token Contract";

    /**
     * @see AutoConfItem#wantAutoConfigure(CFGAuthenticationService)
     */
    @Override
    public boolean wantAutoConfigure(CFGAuthenticationService ampService)
    {
        // Create a token-based contract if and only if no
        // default token session contract was specified by the admin
        // and no bearer token contract exists already.
        CFGAuthentication ampAuth = ampService.getAuthentication();
        // All three conditions must hold. A null authentication section makes this return false
        // without evaluating the other checks.
        if(ampAuth != null
           && !StringUtil.isDefined(ampAuth.getDefaultContractRefId(AuthClassType.TOKEN))
           && ampAuth.getAuthLocalContractByUri("urn:uiid:b1f60b0f-fef1-4072-9b97-a4ca6440d835") == null)
        {
            return true;
        }

        return false;
    }

    /**
     * @see AutoConfItem#autoConfigure(CFGAuthenticationService, NIDPLogging)
     */
    @Override
    public void autoConfigure(CFGAuthenticationService ampService, NIDPLogging logger)
    {
        // Create contract executable
        final CFGAuthentication ampAuth = ampService.getAuthentication();
        final CFGBearerTokenAuthentication contractExecutable =
            new CFGBearerTokenAuthentication(AUTO_CE_ID, AUTO_CE_DISPLAY_NAME);

        // The executable is registered before the contract refers to its id.
        ampAuth.addContractExecutable(contractExecutable);

        // Create Contract
        final CFGAuthContract contract =
            new CFGAuthContract(AUTO_CONTRACT_ID, AUTO_CONTRACT_DISPLAY_NAME, "urn:uiid:b1f60b0f-fef1-4072-9b97-a4ca6440d835");
        ampAuth.addAuthLocalContract(contract);
        // References are added after the contract is registered and go onto that same object.
        contract.addContractExecutableRefId(contractExecutable.getId());

        // Add existing role mapping and role assignment executables.
        for(final HasId hasId: CollectionUtil.aggregate(
            ampAuth.getContractExecutablesByType(CFGRoleMapping.class),
            ampAuth.getContractExecutablesByType(CFGRoleAssignment.class))) {
            // Only role executables that exist at this point are referenced, so ones added later
            // are not included.
            contract.addContractExecutableRefId(hasId.getId());
        }
    }
}
