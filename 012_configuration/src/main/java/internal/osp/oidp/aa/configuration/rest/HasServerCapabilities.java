package internal.osp.oidp.aa.configuration.rest;

/**
 * Describes the conditional features supported by an AA web server.
 */
public interface HasServerCapabilities
{
}
