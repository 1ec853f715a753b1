// Replaces outside code: the form-encoded URI fragment (#name=value&...) of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

/**
 * A URI fragment that holds form-encoded items, as used to return parameters after '#'.
 */
public class FormFragment extends FormQuery
{
    public FormFragment()
    {
    }

    public FormFragment(FormFragment other)
    {
        super(other);
    }
}
