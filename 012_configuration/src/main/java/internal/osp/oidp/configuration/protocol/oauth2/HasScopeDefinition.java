package internal.osp.oidp.configuration.protocol.oauth2;

/**
 * A scope (or authorization grant) that a client may request: its identity, whether it is
 * mandatory or needs the owner's permission, and the attributes it releases to the client.
 */
public interface HasScopeDefinition
{
    /**
     * Retrieves the scope name as requested by clients.
     */
    String getName();

    /**
     * Retrieves the numeric ID of the scope, used in compact token encodings (0 to 255).
     */
    int getNId();

    /**
     * Indicates whether the scope is always granted.
     */
    boolean isMandatory();

    /**
     * Indicates whether the resource owner must consent to the scope.
     */
    boolean isRequireOwnerPermission();

    /**
     * Retrieves the ID of the localized description of the scope.
     */
    String getDescResourceId();

    /**
     * Retrieves the ID of the localized display name of the scope.
     */
    String getNameResourceId();

    /**
     * Retrieves the attributes released to the client with the scope, by local attribute name.
     */
    CFGOAuth2AttributeMapping getClientAttributes();

    /**
     * Indicates whether the scope releases the attribute with the given local name.
     */
    boolean contains(String localAttrName);
}
