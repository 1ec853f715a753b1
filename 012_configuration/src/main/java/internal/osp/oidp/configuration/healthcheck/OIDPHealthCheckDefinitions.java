package internal.osp.oidp.configuration.healthcheck;

/**
 * Names of the identity service's health checks.
 */
public interface OIDPHealthCheckDefinitions
{

}
