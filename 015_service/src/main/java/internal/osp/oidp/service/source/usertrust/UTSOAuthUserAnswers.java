/*
 * Keeps a collection of OAuth user answers and stores it as one XML element whose children are
 * parsed by the answer factory. Lookup and removal scan the answers by client id. The
 * instance-data methods take their name and qualified name from the static factory and serialize
 * through createElement.
 */
package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.principal.store.InstanceData;
import internal.osp.oidp.service.principal.store.InstanceDataFactory;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UTSOAuthUserAnswers
	extends ConfigXmlCollection<UTSOAuthUserAnswer>
	implements InstanceData<UTSOAuthUserAnswers>
{
	private static final String TAG_NAME = "OAuthUserAnswers";

	private static final UTSInstanceDataFactory<UTSOAuthUserAnswers> FACTORY = new UTSInstanceDataFactory<UTSOAuthUserAnswers>(
		TAG_NAME,
		UTSOAuthUserAnswers.class
		)
	{
		@Override
		public UTSOAuthUserAnswers newInstance(
			final Element elt
			)
		{
			return new UTSOAuthUserAnswers(
				elt
				);
		}
	};
	public static UTSInstanceDataFactory<UTSOAuthUserAnswers> getFactory(
		)
	{
		return FACTORY;
	}

	public UTSOAuthUserAnswers(
		)
	{
		// The cast selects the collection overload over the protected element constructor, passing
		// no initial answers.
		this(
			(Collection<? extends UTSOAuthUserAnswer>)null
			);
	}
	public UTSOAuthUserAnswers(
		final Collection<? extends UTSOAuthUserAnswer> values
		)
	{
		super(
			values,
			TAG_NAME,
			UTSConstants.UTS_NS
			);
	}

	protected UTSOAuthUserAnswers(
		final Element elt
		)
	{
		super(
			elt
			);
	}

	protected XMLBaseFactory<UTSOAuthUserAnswer> getItemFactory(
		)
	{
		return UTSOAuthUserAnswer.getFactory(
			);
	}

	public int getAnswerCount(
		)
	{
		return size(
			);
	}

	public Collection<? extends UTSOAuthUserAnswer> getAnswers(
		)
	{
		return getValues(
			);
	}
	public void setAnswers(
		final Collection<? extends UTSOAuthUserAnswer> answers
		)
	{
		setValues(
			answers
			);
	}

	public UTSOAuthUserAnswer getAnswer(
		final String clientId
		)
	{
		// Linear scan that returns the first answer whose client id equals the argument, or null
		// if none does. Every stored answer needs a non-null client id, since equals is called on
		// it.
		for (final UTSOAuthUserAnswer oidcUserAnswer : getValues(
			))
		{
			if (oidcUserAnswer.getClientId(
				).equals(
					clientId
					))
			{
				return oidcUserAnswer;
			}
		}

		// The given client identifier doesn't have an answer.
		return null;
	}
	public UTSOAuthUserAnswer removeAnswer(
		final String clientId
		)
	{
		for (final UTSOAuthUserAnswer oidcUserAnswer : getValues(
			))
		{
			if (oidcUserAnswer.getClientId(
				).equals(
					clientId
					))
			{
				// Only the first match is removed, and the method returns at once without stepping
				// further through the values.
				removeValue(
					oidcUserAnswer
					);

				return oidcUserAnswer;
			}
		}

		return null;
	}

	@Override
	public InstanceDataFactory<? extends UTSOAuthUserAnswers> getInstanceFactory(
		)
	{
		return getFactory(
			);
	}

	@Override
	public String getDataName(
		)
	{
		return getFactory(
			).getDataName(
				);
	}

	@Override
	public QName getXmlName(
		)
	{
		return getFactory(
			).getQName(
				);
	}

	@Override
	public Element toXml(
		final Document doc
		)
	{
		// The stored form is the element built by createElement, which the factory's element
		// constructor reads back.
		return createElement(
			doc
			);
	}
}
