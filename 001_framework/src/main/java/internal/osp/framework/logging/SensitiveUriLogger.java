/*
 * Turns URIs into log strings through a template GenericURI that the fluent setters configure with
 * a fragment style and sensitive parameter names.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.uri.FormFragment;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.osp.common.logging.HasUriLogString;

public class SensitiveUriLogger implements HasUriLogString
{
	private final GenericURI m_parser = new GenericURI();

	public SensitiveUriLogger setFormFragment()
	{
		m_parser.setFragmentImpl(new FormFragment());
		return this;
	}

	public SensitiveUriLogger addSensitiveName(String name)
	{
		m_parser.addSensitiveName(name);
		return this;
	}

	@Override
	public String uriToLogString(String fullUri)
	{
		// Each call works on a copy of the template, so parsing one URI leaves the shared parser
		// unchanged between calls.
		GenericURI parser = new GenericURI(m_parser);
		parser.set(fullUri);
		return parser.toLogString();
	}
}
