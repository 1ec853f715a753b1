package internal.osp.oidp.configuration.expression;

/**
 * Attribute names of the request source object used in expressions.
 */
public interface RequestSourceObjectAttrNames
{

}
