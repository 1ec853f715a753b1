package internal.osp.oidp.service.authentication;

/**
 * Wrapper around an instance of {@link AuthRequestContext} that delegates all
 * requests to the wrapped instance.
 */
public class AuthRequestContextWrapper
  extends AuthRequestContextWrapperBase<AuthRequestContext>
{
  /**
   * Constructs a new instance.
   *
   * @param p_Delegate
   *            delegate. Never null.
   */
  protected AuthRequestContextWrapper (final AuthRequestContext p_Delegate)
  {
    // This class adds no behaviour of its own; subclasses override single methods to change them,
    // and every other call still goes to the delegate.
    super (p_Delegate);
  }
}
